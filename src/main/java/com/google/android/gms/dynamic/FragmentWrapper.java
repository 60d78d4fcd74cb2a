/*
 * Exposes a framework android.app.Fragment through the IFragmentWrapper stub, so code holding only
 * that interface can read the fragment's state and drive it. Each method forwards to the wrapped
 * fragment. Objects such as the activity, resources and view are boxed with ObjectWrapper.wrap.
 * Parent and target fragments come back as new wrappers from the null-tolerant factory. View
 * arguments are unwrapped from IObjectWrapper and cast. The wrapper holds only the fragment
 * reference and keeps no state of its own.
 */
package com.google.android.gms.dynamic;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Suppresses lint's API-level check for the framework Fragment calls made throughout this class.
 */
@SuppressLint(value={"NewApi"})
public final class FragmentWrapper extends IFragmentWrapper.Stub {
    // The wrapped fragment, set once by the constructor and read by every method; the constructor
    // is private and is only reached through a(Fragment), which rejects null.
    private Fragment a;

    private FragmentWrapper(Fragment a) {
        this.a = a;
    }

    // Maps a null fragment to null instead of a wrapper, so d() and h() return null when there is
    // no parent or target fragment.
    private static FragmentWrapper a(Fragment fragment) {
        if (fragment == null) {
            return null;
        }
        return new FragmentWrapper(fragment);
    }

    public final IObjectWrapper a() {
        // The activity is boxed as it is, so the result may wrap null when the fragment is not
        // attached.
        return ObjectWrapper.wrap(this.a.getActivity());
    }

    public final Bundle b() {
        return this.a.getArguments();
    }

    public final int c() {
        return this.a.getId();
    }

    public final IFragmentWrapper d() {
        return a(this.a.getParentFragment());
    }

    public final IObjectWrapper e() {
        return ObjectWrapper.wrap(this.a.getResources());
    }

    public final boolean f() {
        return this.a.getRetainInstance();
    }

    public final String g() {
        return this.a.getTag();
    }

    public final IFragmentWrapper h() {
        return a(this.a.getTargetFragment());
    }

    public final int i() {
        return this.a.getTargetRequestCode();
    }

    public final boolean j() {
        return this.a.getUserVisibleHint();
    }

    public final IObjectWrapper k() {
        return ObjectWrapper.wrap(this.a.getView());
    }

    public final boolean l() {
        return this.a.isAdded();
    }

    public final boolean m() {
        return this.a.isDetached();
    }

    public final boolean n() {
        return this.a.isHidden();
    }

    public final boolean o() {
        return this.a.isInLayout();
    }

    public final boolean p() {
        return this.a.isRemoving();
    }

    public final boolean q() {
        return this.a.isResumed();
    }

    public final boolean r() {
        return this.a.isVisible();
    }

    // The unwrapped object is cast to View, so a wrapper around anything else fails here with
    // ClassCastException, as it does in b(IObjectWrapper).
    public final void a(IObjectWrapper iObjectWrapper) {
        this.a.registerForContextMenu((View) ObjectWrapper.unwrap(iObjectWrapper));
    }

    public final void a(Intent intent) {
        this.a.startActivity(intent);
    }

    public final void a(Intent intent, int i) {
        this.a.startActivityForResult(intent, i);
    }

    public final void a(boolean z) {
        this.a.setHasOptionsMenu(z);
    }

    public final void b(IObjectWrapper iObjectWrapper) {
        this.a.unregisterForContextMenu((View) ObjectWrapper.unwrap(iObjectWrapper));
    }

    public final void b(boolean z) {
        this.a.setMenuVisibility(z);
    }

    public final void c(boolean z) {
        this.a.setRetainInstance(z);
    }

    public final void d(boolean z) {
        this.a.setUserVisibleHint(z);
    }
}

/*
 * Implements the same IFragmentWrapper contract as the framework wrapper, but for a
 * support-library Fragment. Most getters read the fragment's public fields directly, such as
 * mArguments, mTag and mView, instead of calling accessors. Some answers are computed here
 * instead: q() from mState, r() from the added, hidden and view state, and a(Intent, int) through
 * mHost after an attachment check. Parent and target fragments return as fresh wrappers from the
 * null-tolerant factory.
 */
package com.google.android.gms.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public final class SupportFragmentWrapper extends IFragmentWrapper.Stub {
    /**
     * The wrapped support fragment, assigned once; only the factory below calls the private
     * constructor, and the factory never passes null.
     */
    private Fragment a;

    private SupportFragmentWrapper(Fragment a) {
        this.a = a;
    }

    /**
     * Returns null for a missing fragment, so d() and h() report an absent parent or target as
     * null.
     */
    private static SupportFragmentWrapper a(Fragment fragment) {
        if (fragment == null) {
            return null;
        }
        return new SupportFragmentWrapper(fragment);
    }

    public final IObjectWrapper a() {
        return ObjectWrapper.wrap(this.a.getActivity());
    }

    public final Bundle b() {
        // Returns the fragment's own arguments field, not a wrapped or rebuilt bundle.
        return this.a.mArguments;
    }

    public final int c() {
        return this.a.mFragmentId;
    }

    public final IFragmentWrapper d() {
        return a(this.a.mParentFragment);
    }

    public final IObjectWrapper e() {
        return ObjectWrapper.wrap(this.a.getResources());
    }

    public final boolean f() {
        return this.a.mRetainInstance;
    }

    public final String g() {
        return this.a.mTag;
    }

    public final IFragmentWrapper h() {
        return a(this.a.mTarget);
    }

    public final int i() {
        return this.a.mTargetRequestCode;
    }

    public final boolean j() {
        return this.a.mUserVisibleHint;
    }

    public final IObjectWrapper k() {
        return ObjectWrapper.wrap(this.a.mView);
    }

    public final boolean l() {
        return this.a.isAdded();
    }

    public final boolean m() {
        return this.a.mDetached;
    }

    public final boolean n() {
        return this.a.mHidden;
    }

    public final boolean o() {
        return this.a.mInLayout;
    }

    public final boolean p() {
        return this.a.mRemoving;
    }

    // State 4 is the resumed state of the fragment.
    public final boolean q() {
        // Because the test is >=, every state numbered 4 or higher counts; mState 5 gives true and
        // 3 gives false.
        return this.a.mState >= 4;
    }

    // Added, not hidden, and its view is attached to a window and visible.
    public final boolean r() {
        Fragment fragment = this.a;
        // The && chain short-circuits left to right, so mView is null-checked before
        // getWindowToken and getVisibility are called on it. A visibility of 0 is View.VISIBLE, so
        // INVISIBLE or GONE views give false.
        return fragment.isAdded() && !fragment.mHidden && fragment.mView != null && fragment.mView.getWindowToken() != null && fragment.mView.getVisibility() == 0;
    }

    /**
     * Registers by setting the fragment as the view's context-menu creation listener, so the
     * unwrapped object must be a View or the cast throws.
     */
    public final void a(IObjectWrapper iObjectWrapper) {
        ((View) ObjectWrapper.unwrap(iObjectWrapper)).setOnCreateContextMenuListener(this.a);
    }

    public final void b(IObjectWrapper iObjectWrapper) {
        Fragment.unregisterForContextMenu((View) ObjectWrapper.unwrap(iObjectWrapper));
    }

    public final void a(Intent intent) {
        this.a.startActivity(intent);
    }

    public final void a(Intent intent, int i) {
        Fragment fragment = this.a;
        // A null mHost means the fragment is not attached, and the call throws
        // IllegalStateException. Otherwise the fragment, intent and request code are passed to
        // mHost.a.
        if (fragment.mHost == null) {
            throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
        }
        fragment.mHost.a(fragment, intent, i);
    }

    public final void a(boolean z) {
        this.a.setHasOptionsMenu(z);
    }

    public final void b(boolean z) {
        this.a.setMenuVisibility(z);
    }

    public final void c(boolean z) {
        // Assigns the field directly, which is the same field that f() reads, so f() reflects the
        // new value at once.
        this.a.mRetainInstance = z;
    }

    public final void d(boolean z) {
        this.a.setUserVisibleHint(z);
    }
}

/*
 * Routes a preference activity's content views, menu inflater, title, configuration and lifecycle
 * events to a delegate of type f, which getDelegate creates on first use. Every lifecycle override
 * except onCreate runs the platform's super method first and then calls the delegate.
 * setContentView, addContentView, getMenuInflater and invalidateOptionsMenu go only to the
 * delegate and never reach the PreferenceActivity versions.
 */
package ccc71.utils.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.f;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DelegatePreferenceActivity extends PreferenceActivity {
    private f delegate;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both delegate calls come before super.onCreate, so the delegate runs ahead of the
        // platform's own creation work.
        getDelegate().j();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().c();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().f();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().e();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().h();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().g();
    }

    /**
     * The delegate is created once from this activity with a null second argument, then reused by
     * every override.
     */
    protected final f getDelegate() {
        if (delegate == null)
            delegate = f.a(this, null);
        return delegate;
    }

}

/*
 * Plain preference that can be locked by a flag. While it is locked, its row's widgets apart from
 * title and summary are disabled, its summary becomes the pro_version_only string, and a click
 * calls AppUtils.showFullScreenAds instead of the normal click handling. getSharedPreferences
 * returns the at_settings store when that has loaded, and otherwise the framework's.
 */
package ccc71.at.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.billing.AppUtils;
import ccc71.pmw2.R;

public class ProOnlyPreference extends Preference implements ProOnlyCapable {
    protected boolean proOnly = false;

    public ProOnlyPreference(Context context) {
        super(context);
    }

    public ProOnlyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        boolean enabled = isEnabled();
        // The row renders enabled only when the preference is enabled and the flag is clear.
        setEnabledRecursive(view, enabled && !proOnly);
    }

    /**
     * Recurses through nested groups, skipping children whose id is title or summary together with
     * their subtrees.
     */
    private void setEnabledRecursive(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0, sz = vg.getChildCount(); i < sz; i++) {
                //do not disable the title and summary views
                int id = vg.getChildAt(i).getId();
                if (id != android.R.id.title && id != android.R.id.summary)
                    setEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }

    @Override
    public void setProOnly(boolean proOnly) {
        this.proOnly = proOnly;
        // Clearing the flag keeps the replaced summary; notifyChanged prompts a rebind.
        if (this.proOnly) setSummary(R.string.pro_version_only);
        notifyChanged();
    }

    @Override
    protected void onClick() {
        if (proOnly) {
            AppUtils.showFullScreenAds(getContext());
            return;
        }
        super.onClick();
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        // load runs on each call, so the store returned reflects at_settings at that moment.
        at_settings.load(getContext());
        if (at_settings.prefs != null) {
            return at_settings.prefs;
        } else {
            return super.getSharedPreferences();
        }
    }
}

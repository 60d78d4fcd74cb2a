/*
 * Edit-text preference that can be locked by a flag. While it is locked, the row's widgets other
 * than title and summary are disabled, and a click calls AppUtils.showFullScreenAds instead of
 * opening the editor. Unlocked clicks build a ThemedAlertDialogBuilder dialog and wire it into
 * DialogPreference's private fields by reflection. Values go through at_settings when it has
 * storage, and otherwise through the framework's preferences.
 */
package ccc71.at.prefs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.billing.AppUtils;
import ccc71.pmw2.R;
import ccc71.utils.android.ThemedAlertDialogBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// A preference type that can display a text box for editing a string.
public class ProOnlyEditTextPreference extends EditTextPreference implements ProOnlyCapable {
    /**
     * Changed only through setProOnly; while it is false the class acts as an ordinary edit-text
     * preference.
     */
    protected boolean proOnly = false;

    public ProOnlyEditTextPreference(Context context) {
        super(context);
    }

    public ProOnlyEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View v) {
        super.onBindView(v);

        boolean enabled = isEnabled();
        // The row is enabled only if the preference is enabled and not locked; for example,
        // enabled plus proOnly gives false.
        setEnabledRecursive(v,enabled && !proOnly);
    }

    /**
     * Recursion reaches widgets at any depth; children with the title or summary id, and their
     * subtrees, keep whatever state they had.
     */
    private void setEnabledRecursive(View v, boolean enabled) {
        v.setEnabled(enabled);

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++) {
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
        // Clearing the flag leaves the pro_version_only summary in place; notifyChanged triggers a
        // rebind so onBindView applies the new state.
        if (this.proOnly) setSummary(R.string.pro_version_only);
        notifyChanged();
    }

    @Override
    protected void onClick() {
        if (proOnly) {
            AppUtils.showFullScreenAds(getContext());
            return;
        }

        //Builds and shows the dialog with the themed builder via reflection; falls back to the default dialog on failure
        try {
            ThemedAlertDialogBuilder builder = AppUtils.createDeviceHelper(getContext())
                    .setTitleText(getTitle())
                    .setPositive(android.R.string.ok, this)
                    .setNegative(android.R.string.cancel, this);

            // mBuilder is set first so that DialogPreference code reading that field finds the
            // themed builder instead of none.
            Field mBuilder = DialogPreference.class.getDeclaredField("mBuilder");
            mBuilder.setAccessible(true);
            mBuilder.set(this, builder);

            View contentView = onCreateDialogView();
            if (contentView != null) {
                onBindDialogView(contentView);
                builder.setViewWithPadding(contentView);
            }

            onPrepareDialogBuilder(builder);

            PreferenceManager preferenceManager = getPreferenceManager();
            // This mirrors the stock dialog path, so the dialog is dismissed when the activity is
            // destroyed.
            Method method = preferenceManager.getClass().getDeclaredMethod(
                    "registerOnActivityDestroyListener", PreferenceManager.OnActivityDestroyListener.class);
            method.setAccessible(true);
            method.invoke(preferenceManager, this);

            // Stores the dialog as the preference's dialog, so destroy and state saving can reach it.
            Field mDialog = DialogPreference.class.getDeclaredField("mDialog");
            mDialog.setAccessible(true);
            Dialog dialog = builder.createAndShow(true);
            mDialog.set(this, dialog);
            // DialogPreference's dismiss handling passes the pressed button on to onDialogClosed,
            // which is where the edited text gets saved.
            dialog.setOnDismissListener(this);
        } catch (Exception e) {
            super.onClick();
        }
    }

    @Override
    protected boolean persistString(String value) {
        if (value ==  getPersistedString(null))
            return true;

        SharedPreferences.Editor dataStore = at_settings.getEditor(getContext());
        if (dataStore != null) {
            dataStore.putString(getKey(), value);
            dataStore.apply();
            return true;
        } else {
            return super.persistString(value);
        }
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // load runs before every read so that prefs is current; persistString and
        // getSharedPreferences use this same store.
        at_settings.load(getContext());
        if (at_settings.prefs != null) {
            return at_settings.prefs.getString(getKey(), defaultReturnValue);
        } else {
            return super.getPersistedString(defaultReturnValue);
        }
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        at_settings.load(getContext());
        if (at_settings.prefs != null) {
            return at_settings.prefs;
        } else {
            return super.getSharedPreferences();
        }
    }


}

/*
 * Checkbox preference shown with a custom switch that reads and writes its value through
 * at_settings' shared preferences when those are loaded, otherwise through the default storage.
 * onBindView keeps the bound row and switch, and getView hands back that kept row after resyncing
 * title, summary and switch state. Row clicks go through onClick, which shows a full-screen ad
 * instead of toggling when proOnly is set. The switch reports toggles through onCheckedChanged,
 * which calls setChecked and the stored change listener.
 */
package ccc71.at.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ccc71.pmw2.R;
import app.billing.AppUtils;
import ccc71.utils.widgets.ccc71_switch_button;

public class at_switch_prefs extends CheckBoxPreference implements View.OnClickListener,
        ProOnlyCapable,
        ccc71_switch_button.OnCheckedChangeListener {

    private View itemView;
    private ccc71_switch_button switchButton;
    protected boolean proOnly = false;
    /**
     * Copy of the listener so onCheckedChanged can notify it directly when the switch toggles.
     */
    private Preference.OnPreferenceChangeListener changeListener;

    public at_switch_prefs(Context context){
        this(context, null);
    }

    public at_switch_prefs(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.at_switch_prefs);
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        boolean res = true;
        // Writes only when the value differs from the stored one; passing !value as the default
        // makes a missing key count as different, so the first save of a key always writes.
        if (value!=getPersistedBoolean(!value)) {
            // The at_settings editor is applied asynchronously and res stays true; only the
            // fallback path returns the base class result.
            SharedPreferences.Editor editor = at_settings.getEditor(getContext());
            if (editor!=null) {
                editor.putBoolean(getKey(), value);
                editor.apply();
            } else
                res = super.persistBoolean(value);
        }
        return res;
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        // Every read reloads settings first, then uses at_settings.prefs when it is set.
        at_settings.load(getContext());
        if (at_settings.prefs!=null) {
            return at_settings.prefs.getBoolean(getKey(), defaultReturnValue);
        } else {
            return super.getPersistedBoolean(defaultReturnValue);
        }
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        at_settings.load(getContext());
        if (at_settings.prefs!=null) {
            return at_settings.prefs;
        } else {
            return super.getSharedPreferences();
        }
    }

    @Override
    protected void onBindView(View view) {
        // Exceptions from the base binding are swallowed, so the switch and listeners below are
        // still wired.
        try {
            itemView = view;
            super.onBindView(view);
        } catch (Throwable e) {}
        
        switchButton = (ccc71_switch_button)view.findViewById(R.id.switch_pref);
        if (switchButton!=null) {
          switchButton.setTextOnOff(getContext().getString(R.string.text_on),getContext().getString(R.string.text_off));
          switchButton.setChecked(isChecked());
          switchButton.setOnCheckedChangeListener(this);
        }
        
        // The whole row routes clicks through onClick(View), which applies the proOnly check.
        view.setOnClickListener(this);
        
        TextView title = (TextView)view.findViewById(android.R.id.title);
        if (title!=null) {
            title.setMaxLines(2);
            title.setSingleLine(false);
        }
        
        TextView summary = (TextView)view.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setMaxLines(4);
        }
        
        boolean enabled = isEnabled();
        // With proOnly set, children other than title and summary are disabled even when the
        // preference itself is enabled.
        setChildrenEnabled(view, enabled & (!proOnly));
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        if (itemView != null) {
            TextView summary = (TextView)itemView.findViewById(android.R.id.summary);
            summary.setText(isChecked() ? getSummaryOn() : getSummaryOff());
            TextView title = (TextView)itemView.findViewById(android.R.id.title);
            title.setText(getTitle());
            if (switchButton ==null) {
              switchButton = (ccc71_switch_button)itemView.findViewById(R.id.switch_pref);              
            }
             // The listener is detached while syncing so this setChecked does not trigger
             // onCheckedChanged.
             switchButton.setOnCheckedChangeListener(null);
             switchButton.setChecked(isChecked());
             switchButton.setOnCheckedChangeListener(this);
            return itemView;
        } else {
            return super.getView(null, parent);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (switchButton!=null) {
            switchButton.setEnabled(enabled);
        }
        if (itemView!=null) {
            itemView.setEnabled(enabled & (!proOnly));
            View summary = itemView.findViewById(android.R.id.summary);
            if (summary!=null) {
                summary.setEnabled(enabled);
            }
            View title = itemView.findViewById(android.R.id.title);
            if (title!=null) {
                title.setEnabled(enabled);
            }
        }
    }

    /**
     * Recursive; title and summary are skipped, and a switch is enabled or disabled itself but its
     * own children are not visited.
     */
    private void setChildrenEnabled(View vg, boolean enabled) {
        if (vg instanceof ViewGroup) {
            ViewGroup vgroup = (ViewGroup)vg;
            for (int i = 0; i < vgroup.getChildCount(); ++i) {
                View ch = vgroup.getChildAt(i);
                int id = ch.getId();
                if (id==android.R.id.title || id==android.R.id.summary) {
                    continue;
                }
                ch.setEnabled(enabled);
                if (ch instanceof ccc71_switch_button) {
                    continue;
                }
                setChildrenEnabled(ch, enabled);
            }
        }
    }

    @Override
    public void setProOnly(boolean isPro) {
        proOnly = isPro;
        if (proOnly) {
            // Both summaries become the pro-only message; notifyChanged makes the list rebind the
            // row.
            setSummaryOn(R.string.pro_version_only);
            setSummaryOff(R.string.pro_version_only);
        }
        notifyChanged();
    }

    @Override
    protected void onClick() {
        if (proOnly) {
            AppUtils.showFullScreenAds(getContext());            
        } else {
            super.onClick();
        }
    }

    @Override
    public void onClick(View view) {
        onClick();
    }
    
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (switchButton!=null) {
            switchButton.setChecked(checked);
        }
    }
    
    @Override
    public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener newListener) {
        super.setOnPreferenceChangeListener(newListener);
        changeListener = newListener;
    }
    
    @Override
    public final void onCheckedChanged(ccc71_switch_button buttonView, boolean isChecked) {
        // only react to an actual change of state
        if (isChecked()!=isChecked) {        
            // setChecked also sets the switch, which now matches isChecked, so any re-entrant
            // callback does nothing; the listener's return value is ignored and cannot veto the
            // change.
            setChecked(isChecked);
            if (changeListener!=null) {
                changeListener.onPreferenceChange(this, isChecked);
            }
        }
    }
 
}

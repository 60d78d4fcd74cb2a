/*
 * Reads the scaling_governor sysfs value for CPU index 0 through SettingsReader and returns it as
 * text. The entry reports itself both hidden and disabled.
 */
package ccc71.widget;

import android.content.Context;

import app.support.SettingsReader;

public class CpuGovernorData extends WidgetData {

    public CpuGovernorData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
    }

    @Override
    public final String getText() {
        String settingName = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
        settingName = settingName.replace("cpu0", "cpu"+Integer.toString(0));

        String value = SettingsReader.getSetting(stats.cpuStats.context, settingName);
        // A null read is turned into an empty string, so this getText never returns null.
        if (value == null)
            return "";
        return value;
    }

    @Override
    public final boolean isVisible() {
        return false;
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }
}

/*
 * Reads CPU boot settings from the app's preferences, calling at_settings.load before each read so
 * that at_settings.prefs is filled. The thermal, MPD and voltage boot values each fall back to the
 * general CpuBoot value when their own key is missing or holds -1.
 */
package ccc71.at.prefs;

import android.content.Context;
import android.content.res.Resources;

import ccc71.cpu.TuningParams;
import ccc71.pmw2.R;

public final class CpuSettings {

	public static TuningParams getCpuSet(Context context) {
		at_settings.load(context);
		return new TuningParams(at_settings.prefs.getString("CpuSet", ""));
	}

	public static int getCpuBoot(Context context) {
		at_settings.load(context);
		// The value is stored as a string. A missing key gives 0, and a non-numeric string makes
		// parseInt throw NumberFormatException to the caller.
		return Integer.parseInt(at_settings.prefs.getString("CpuBoot", "0"));
	}

    public static int getThermalBoot(Context context) {
		at_settings.load(context);
		int ret = Integer.parseInt(at_settings.prefs.getString(context.getString(R.string.PREFSKEY_CPU_BOOT_THERMAL), "-1"));
		// -1 is the default for a missing key. An absent thermal key therefore returns
		// getCpuBoot's result, which is 0 if CpuBoot is also unset.
		if (ret==-1)
            return getCpuBoot(context);
        else
            return ret;
    }

    public static int getMpdBoot(Context context) {
		at_settings.load(context);
		int ret = Integer.parseInt(at_settings.prefs.getString(context.getString(R.string.PREFSKEY_CPU_BOOT_MPD), "-1"));
		if (ret==-1)
            return getCpuBoot(context);
        else
            return ret;
    }

    public static int getVoltageBoot(Context context) {
		at_settings.load(context);
		int ret = Integer.parseInt(at_settings.prefs.getString(context.getString(R.string.PREFSKEY_CPU_BOOT_VOLTAGE), "-1"));
		if (ret==-1)
            return getCpuBoot(context);
        else
            return ret;
    }

	public static boolean isRecordBoot(Context context) {
		at_settings.load(context);
		Resources res = context.getResources();
		return at_settings.prefs.getBoolean(res.getString(R.string.PREFSKEY_RECORD_BOOT), false);
	}
}

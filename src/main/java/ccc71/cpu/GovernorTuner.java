package ccc71.cpu;

import app.support.SettingsReader;

/**
 * CPU governor checks used to decide which shortcuts are offered.
 */
public final class GovernorTuner {
	/** True when the kernel offers the ondemand governor, whose tuning shortcuts need it. */
	public static boolean hasOnDemand() {
		String[] governors = SettingsReader.parseStringArray("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
		if (governors != null) {
			for (String governor : governors) {
				if ("ondemand".equals(governor))
					return true;
			}
		}
		return false;
	}
}

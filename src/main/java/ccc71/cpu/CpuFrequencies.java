package ccc71.cpu;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import app.support.SettingsReader;
import ccc71.at.at_application;

/**
 * Device figures read by the data widgets: the current frequency of each CPU core in kHz (0 when
 * a core is offline or unreadable), internal storage and memory use in percent, and the network
 * byte counters of /proc/net/dev.
 */
public final class CpuFrequencies {
	public static int[] frequencies = new int[0];
	public static long receivedBytes;
	public static long sentBytes;

	public CpuFrequencies(Context context) {
		refresh();
	}

	public static void refresh() {
		int count = Math.max(CpuTuner.cpuCount, 1);
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = SettingsReader.getIntSetting(at_application.getInstance(), "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq");
		}
		frequencies = values;
	}

	public static int getDiskPercent() {
		StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
		long total = stats.getTotalBytes();
		return total == 0 ? 0 : (int) ((total - stats.getAvailableBytes()) * 100 / total);
	}

	public static void getNetworkStats() {
		long received = 0, sent = 0;
		for (String line : SettingsReader.readLines("/proc/net/dev")) {
			int colon = line.indexOf(':');
			if (colon == -1 || line.substring(0, colon).trim().equals("lo"))
				continue;
			String[] fields = line.substring(colon + 1).trim().split("\\s+");
			if (fields.length > 8) {
				received += Long.parseLong(fields[0]);
				sent += Long.parseLong(fields[8]);
			}
		}
		receivedBytes = received;
		sentBytes = sent;
	}

	public static int getSysMemoryPercent() {
		KernelMemoryInfo memory = new KernelMemoryInfo();
		return memory.total == 0 ? 0 : (int) ((memory.total - memory.free) * 100 / memory.total);
	}
}

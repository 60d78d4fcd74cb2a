package tuner.at.data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Memory figures from /proc/meminfo (in KiB) and the time counters the process list compares
 * against (/proc/stat, /proc/uptime), read when the object is made.
 */
public class MemoryStats {
	/** Milliseconds per clock tick of /proc (USER_HZ is 100). */
	public static final long msPerTick = 10;

	public long total;
	public long used;
	public long free;

	public MemoryStats(Context context) {
		long memFree = 0, buffers = 0, cached = 0, available = -1;
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/meminfo"), 2048)) {
			String line;
			while ((line = in.readLine()) != null) {
				long value = parseKb(line);
				if (line.startsWith("MemTotal:"))
					total = value;
				else if (line.startsWith("MemFree:"))
					memFree = value;
				else if (line.startsWith("MemAvailable:"))
					available = value;
				else if (line.startsWith("Buffers:"))
					buffers = value;
				else if (line.startsWith("Cached:"))
					cached = value;
			}
		} catch (Exception e) {
			// no figures
		}
		free = available != -1 ? available : memFree + buffers + cached;
		used = total - free;
	}

	static long parseKb(String line) {
		String[] parts = line.trim().split("\\s+");
		try {
			return parts.length > 1 ? Long.parseLong(parts[1]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public long getTotal() {
		return total;
	}

	/** The reference time of the CPU-share sort: see getTotalJiffies. */
	public long getStats() {
		return getTotalJiffies();
	}

	/**
	 * CPU time counted since boot on one core, in milliseconds: the jiffies of the "cpu" line of
	 * /proc/stat divided by the number of cores. It is on the same scale as DataRecord.startTime.
	 */
	public long getTotalJiffies() {
		long jiffies = 0;
		int cores = 0;
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/stat"), 4096)) {
			String line;
			while ((line = in.readLine()) != null && line.startsWith("cpu")) {
				String[] parts = line.trim().split("\\s+");
				if (parts[0].equals("cpu")) {
					for (int i = 1; i < parts.length && i <= 8; i++)
						jiffies += Long.parseLong(parts[i]);
				} else
					cores++;
			}
		} catch (Exception e) {
			return getUptimeMs();
		}
		return cores == 0 ? jiffies * msPerTick : jiffies * msPerTick / cores;
	}

	/** Time since boot from /proc/uptime, in milliseconds. */
	public long getUptimeMs() {
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/uptime"), 100)) {
			String line = in.readLine();
			return (long) (Double.parseDouble(line.trim().split("\\s+")[0]) * 1000);
		} catch (Exception e) {
			return 0;
		}
	}
}

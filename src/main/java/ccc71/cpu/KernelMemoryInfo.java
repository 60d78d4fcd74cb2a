/*
 * Reads /proc/meminfo once, on construction, keeping the MemTotal and MemFree values; both stay 0
 * when the file can't be read or lacks those lines.
 */
package ccc71.cpu;

import app.support.SettingsReader;

/**
 * Kernel memory figures read from /proc/meminfo when created, in kB.
 */
public final class KernelMemoryInfo {
	public long total;
	public long free;

	public KernelMemoryInfo() {
		String[] lines = SettingsReader.readLines("/proc/meminfo");
		if (lines == null)
			return;
		for (String line : lines) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length < 2)
				continue;
			if (parts[0].equals("MemTotal:"))
				total = Long.parseLong(parts[1]);
			else if (parts[0].equals("MemFree:"))
				free = Long.parseLong(parts[1]);
		}
	}
}

package tuner.at.data;

import android.content.Context;

/**
 * Device memory in KiB (from /proc/meminfo, see MemoryStats): totalMemory/freeMemory for the
 * task manager bar, total/used for the widgets. Read when made and on each refresh.
 */
public class DeviceStats {
	public long totalMemory;
	public long freeMemory;
	public long total;
	public long used;

	public DeviceStats(Context context) {
		refresh();
	}

	public void refresh() {
		MemoryStats mem = new MemoryStats(null);
		totalMemory = total = mem.total;
		freeMemory = mem.free;
		used = mem.used;
	}

	public void update() {
		refresh();
	}

	/** Free memory in MiB, the unit that the memory plug-ins get the total in (totalMemory / 1024). */
	public int getFreeMemory() {
		return (int) (freeMemory / 1024);
	}
}

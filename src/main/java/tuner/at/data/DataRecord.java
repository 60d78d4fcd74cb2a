package tuner.at.data;

import android.graphics.drawable.Drawable;

/**
 * One process of the list kept by ProcessManager: identity from /proc/pid, its package when it
 * belongs to one, and the CPU, memory and network figures of the last refresh.
 */
public class DataRecord {
	public int pid;
	public String pidText;
	public String parentPid;
	public int uid;
	public String processName;
	public String packageName;
	public String[] packages;
	public String label;
	public String sourcePath;
	public Drawable icon;

	public boolean isKernel;
	public boolean isSystem;
	public boolean killListed;
	/** Set once the first stat line was read and the record appended to the list. */
	public boolean loaded;

	/** Milliseconds since boot at which the process started. */
	public long startTime;
	/** User plus system CPU time, in milliseconds. */
	public long cpuTime;
	/** CPU time used since the previous refresh, in milliseconds. */
	public long cpuTimeDelta;
	public int nice;
	public int oomAdj;

	/** Resident memory, in KiB. */
	public long memory;
	/** From /proc/pid/statm, in KiB. */
	public int vmSize;
	public int residentMemory;
	public int sharedMemory;
	public int dataMemory;

	public long rxBytes;
	public long txBytes;
	public long totalBytes;
	public long rxPackets;
	public long txPackets;
	public long totalPackets;
}

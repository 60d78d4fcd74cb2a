package tuner.at.data;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Storage figures from StatFs, in KiB: one path (update), the internal data partition
 * (refresh, updateInternal), the primary external storage (updateExternal, updateSd) and the
 * other mounted storages (updateMounts).
 */
public class FileSystemStats {
	public Context context;
	public at_mount_info mountInfo;

	public long total, used, free;
	public long pathTotalBytes, pathFreeBytes;
	public long totalBytes, freeBytes;
	public long internalTotal, internalUsed, internalFree;
	public long diskTotal, diskUsed;
	public long externalTotal, externalUsed;
	public long bufferTotal, bufferUsed;
	public long sdTotal, sdFree;

	public FileSystemStats(Context context) {
		this.context = context;
	}

	/** Total and free KiB of the file system holding path, or zeros when it can't be read. */
	static long[] read(String path) {
		try {
			StatFs fs = new StatFs(path);
			return new long[] { fs.getTotalBytes() / 1024, fs.getAvailableBytes() / 1024 };
		} catch (Exception e) {
			return new long[] { 0, 0 };
		}
	}

	public void update(String path) {
		long[] r = read(path);
		pathTotalBytes = total = r[0];
		pathFreeBytes = free = r[1];
		used = total - free;
	}

	public int getUsedPercent() {
		return total == 0 ? 0 : (int) (used * 100 / total);
	}

	public void refresh() {
		long[] r = read(Environment.getDataDirectory().getPath());
		totalBytes = r[0];
		freeBytes = r[1];
	}

	public void updateInternal() {
		long[] r = read(Environment.getDataDirectory().getPath());
		diskTotal = internalTotal = r[0];
		internalFree = r[1];
		diskUsed = internalUsed = r[0] - r[1];
	}

	public void updateExternal() {
		long[] r = read(at_mount_info.getExternalStorageDir(context).getPath());
		bufferTotal = externalTotal = r[0];
		bufferUsed = externalUsed = r[0] - r[1];
	}

	public void updateSd() {
		long[] r = read(at_mount_info.getExternalStorageDir(context).getPath());
		sdTotal = r[0];
		sdFree = r[1];
	}

	/** Sums the storages other than the primary one (secondary SD cards, USB). */
	public void updateMounts() {
		if (mountInfo == null)
			mountInfo = new at_mount_info(context);
		total = free = 0;
		for (String mount : mountInfo.getExternalMounts()) {
			long[] r = read(mount);
			total += r[0];
			free += r[1];
		}
		used = total - free;
	}

	/** Used percent of the storages summed by updateMounts. */
	public int getMountState() {
		return total == 0 ? 0 : (int) (used * 100 / total);
	}
}

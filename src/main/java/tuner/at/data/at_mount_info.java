package tuner.at.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * The storages the user can browse: the primary external storage and the other storages mounted
 * under /storage or /mnt/media_rw (SD cards, USB), read from /proc/mounts.
 */
public class at_mount_info {
	public Context context;
	public boolean hasExternalSd;
	public MountReceiver mountReceiver;
	private String[] externalMounts;

	public at_mount_info(Context context) {
		this.context = context;
		load();
	}

	/** Re-reads the mounts when media are mounted or unmounted. */
	public class MountReceiver extends BroadcastReceiver {
		final at_mount_info info;

		public MountReceiver(at_mount_info info) {
			this.info = info;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			info.load();
		}
	}

	final void load() {
		ArrayList<String> mounts = new ArrayList<String>();
		String primary = getExternalStorageDir(context).getPath();
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/mounts"), 4096)) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.split(" ");
				if (parts.length < 3)
					continue;
				String path = parts[1];
				if (!(path.startsWith("/storage/") || path.startsWith("/mnt/media_rw/")))
					continue;
				if (path.startsWith("/storage/emulated") || path.startsWith("/storage/self") || path.equals(primary))
					continue;
				if (!mounts.contains(path))
					mounts.add(path);
			}
		} catch (Exception e) {
			// no mount table
		}
		hasExternalSd = mounts.size() != 0;
		externalMounts = mounts.toArray(new String[mounts.size()]);
	}

	/** Storages other than the primary one. */
	public String[] getExternalMounts() {
		return externalMounts;
	}

	/** The primary storage first, then the others. */
	public String[] getMountPoints() {
		String[] points = new String[externalMounts.length + 1];
		points[0] = getExternalStorageDir(context).getPath();
		System.arraycopy(externalMounts, 0, points, 1, externalMounts.length);
		return points;
	}

	public static File getExternalStorageDir(Context context) {
		return Environment.getExternalStorageDirectory();
	}

	public static String getExternalDataPath(Context context) {
		return getExternalStorageDir(context).getPath() + "/Android/data";
	}

	public static String getCpuFreqDir(Context context) {
		return "/sys/devices/system/cpu/cpu0/cpufreq";
	}
}

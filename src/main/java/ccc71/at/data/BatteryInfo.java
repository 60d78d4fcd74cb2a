package ccc71.at.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;


/**
 * The auto-kill list: apps checked in at_auto_kill_configuration are enabled (auto-kill may stop
 * them), unchecked ones are excluded. A system app the user checked is kept as protected, so the
 * configuration screen does not disable it again. The static lookups answer from the last list
 * loaded or saved.
 */
public class BatteryInfo {
	private static final String storeName = "at_auto_kill";
	private static final String excludedKey = "excluded";
	private static final String protectedKey = "protected";

	private static HashSet<String> excludedApps = new HashSet<String>();
	private static HashSet<String> protectedApps = new HashSet<String>();

	private Context context;
	private final HashSet<String> excluded;
	private final HashSet<String> protectedSet;

	public BatteryInfo(Context context) {
		this.context = context.getApplicationContext();
		SharedPreferences store = this.context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
		excluded = new HashSet<String>(store.getStringSet(excludedKey, new HashSet<String>()));
		protectedSet = new HashSet<String>(store.getStringSet(protectedKey, new HashSet<String>()));
		synchronized (BatteryInfo.class) {
			excludedApps = new HashSet<String>(excluded);
			protectedApps = new HashSet<String>(protectedSet);
		}
	}

	public void enable(String packageName) {
		excluded.remove(packageName);
		protectedSet.add(packageName);
	}

	public void disable(String packageName) {
		excluded.add(packageName);
		protectedSet.remove(packageName);
	}

	public void save() {
		if (context == null)
			return;
		context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit()
				.putStringSet(excludedKey, new HashSet<String>(excluded))
				.putStringSet(protectedKey, new HashSet<String>(protectedSet))
				.apply();
		synchronized (BatteryInfo.class) {
			excludedApps = new HashSet<String>(excluded);
			protectedApps = new HashSet<String>(protectedSet);
		}
	}

	public void close() {
		context = null;
	}

	public static synchronized boolean isProtected(String packageName) {
		return protectedApps.contains(packageName);
	}

	public static synchronized boolean isExcluded(String packageName) {
		return excludedApps.contains(packageName);
	}

}

package ccc71.at.services;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Looks up a service among the running ones: by default the companion app's stats service
 * (ccc71.at.system), which watches the phone state when it runs.
 */
public class ServiceChecker {
	private final ComponentName component;

	public ServiceChecker() {
		this(new ComponentName("ccc71.at.system", "ccc71.at.at_gather_stats"));
	}

	public ServiceChecker(ComponentName component) {
		this.component = component;
	}

	private ActivityManager.RunningServiceInfo find(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null)
			return null;
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null)
			for (ActivityManager.RunningServiceInfo info : services)
				if (info != null && component.equals(info.service))
					return info;
		return null;
	}

	/** True when the service is running. */
	public boolean isRunning(Context context) {
		return find(context) != null;
	}

	/** True when the service is running and started (in the foreground or with clients). */
	public boolean isActive(Context context) {
		ActivityManager.RunningServiceInfo info = find(context);
		return info != null && (info.foreground || info.started || info.clientCount > 0);
	}
}

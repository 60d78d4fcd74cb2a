package ccc71.at.services;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

/**
 * Force-stops apps without root: the user enables this accessibility service (at_monitor sends
 * them to the accessibility settings); forceStop opens each package's app details page, and the
 * service presses its "Force stop" button and confirms the dialog.
 */
public class at_force_stop_service extends AccessibilityService {
	private static final ArrayList<String> pending = new ArrayList<String>();
	private static Context appContext = null;
	/** 0: waiting for the details page, 1: waiting for the confirmation dialog. */
	private static int step = 0;

	/** True when this service is among the enabled accessibility services. */
	public static boolean isServiceEnabled(Context context) {
		String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (enabled == null)
			return false;
		ComponentName self = new ComponentName(context, at_force_stop_service.class);
		for (String name : enabled.split(":")) {
			if (self.equals(ComponentName.unflattenFromString(name)))
				return true;
		}
		return false;
	}

	/** The same check under the name the shortcut list uses. */
	public static boolean isEnabled(Context context) {
		return isServiceEnabled(context);
	}

	/** Queues the package and opens its details page when nothing else is being stopped. */
	public static void forceStop(Context context, String packageName) {
		if (!isServiceEnabled(context)) {
			Log.w("android_tuner", "Cannot force-stop " + packageName + ": service not enabled");
			return;
		}
		boolean first;
		synchronized (pending) {
			if (pending.contains(packageName))
				return;
			pending.add(packageName);
			first = pending.size() == 1;
		}
		appContext = context.getApplicationContext();
		if (first)
			openDetails(appContext, packageName);
	}

	private static void openDetails(Context context, String packageName) {
		step = 0;
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Log.w("android_tuner", "Cannot open details of " + packageName, e);
			next();
		}
	}

	/** Done with the current package: goes back and opens the next one. */
	private static void next() {
		String packageName = null;
		synchronized (pending) {
			if (!pending.isEmpty())
				pending.remove(0);
			if (!pending.isEmpty())
				packageName = pending.get(0);
		}
		if (packageName != null && appContext != null)
			openDetails(appContext, packageName);
	}

	/** The first clickable node below root with that view id or, failing that, that text. */
	private static AccessibilityNodeInfo findButton(AccessibilityNodeInfo root, String id, String text) {
		AccessibilityNodeInfo node = find(root, id, null);
		return node != null ? node : find(root, null, text);
	}

	private static AccessibilityNodeInfo find(AccessibilityNodeInfo node, String id, String text) {
		if (node == null)
			return null;
		if (node.isClickable() && (id != null ? id.equals(node.getViewIdResourceName())
				: node.getText() != null && text.equalsIgnoreCase(node.getText().toString())))
			return node;
		for (int i = 0; i < node.getChildCount(); i++) {
			AccessibilityNodeInfo found = find(node.getChild(i), id, text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		synchronized (pending) {
			if (pending.isEmpty())
				return;
		}
		AccessibilityNodeInfo root = getRootInActiveWindow();
		if (root == null)
			return;
		if (step == 0) {
			AccessibilityNodeInfo button = findButton(root, "com.android.settings:id/force_stop_button", "Force stop");
			if (button == null)
				return;
			if (button.isEnabled()) {
				button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
				step = 1;
			} else {
				// already stopped
				performGlobalAction(GLOBAL_ACTION_BACK);
				next();
			}
		} else {
			AccessibilityNodeInfo ok = findButton(root, "android:id/button1", "OK");
			if (ok == null)
				return;
			ok.performAction(AccessibilityNodeInfo.ACTION_CLICK);
			performGlobalAction(GLOBAL_ACTION_BACK);
			next();
		}
	}

	@Override
	public void onInterrupt() {
	}
}

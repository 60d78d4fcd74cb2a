/*
 * Finds the foreground app packages and checks whether the screen is on, using a different system
 * API on each Android level. getTopPackage asks getTopPackages for a single name. getTopPackages
 * returns null when its chosen source gives no data.
 */
package ccc71.utils.android;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import app.billing.AppUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class TopAppUtils {
    public static String[] getTopPackages(Context context, ActivityManager am, int number) {
        // The usage stats path needs Lollipop MR1 or later and usage access for this app. Without
        // it, Lollipop falls back to reading process state, and older releases to the running task
        // list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && AppUtils.hasUsageStats(context)) {
            List<String> retVal = new ArrayList();
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            // The query window starts at 600000 ms and doubles after each pass while it stays
            // under 86400000 ms. That gives windows of 600000, 1200000 and so on up to 76800000
            // ms, at most eight queries. The loop stops early once enough packages are found.
            long timeSpan = 600000;
            long time = new Date().getTime();
            do {
                UsageEvents.Event event = new UsageEvents.Event();
                UsageEvents mEvents = mUsageStatsManager.queryEvents(time - timeSpan, time);
                while (mEvents.hasNextEvent()) {
                    mEvents.getNextEvent(event);
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        // Removing before inserting at the front keeps each package once. The
                        // package whose event is read last ends up first. Each wider window
                        // re-reads the earlier events and adds to the same list.
                        retVal.remove(event.getPackageName());
                        retVal.add(0, event.getPackageName());
                    }
                }
                timeSpan *= 2;
                if (retVal.size() >= number) {
                    break;
                }
            } while (timeSpan < 86400000);
            // This trims the list to the first number entries. For example, with five packages and
            // number 3, indexes 3 and 4 are removed.
            while (retVal.size() > number) {
                retVal.remove(number);
            }
            return retVal.toArray(new String[retVal.size()]);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Field processStateField;
            try {
                // The process state field is read by reflection. If it can't be reached, or a
                // value can't be read, the whole call returns null rather than a partial list.
                processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
                processStateField.setAccessible(true);
            }
            catch (Exception e2) {
                Log.e("android_tuner", "Failed to get processState field", e2);
                return null;
            }
            List<String> applist = new ArrayList();
            List<ActivityManager.RunningAppProcessInfo> running_list = am.getRunningAppProcesses();
            if (running_list == null) {
                Log.w("android_tuner", "No running app processes returned!");
                return null;
            } else if (running_list.size() == 0) {
                Log.w("android_tuner", "No running app processes returned!");
                return null;
            } else {
                for (ActivityManager.RunningAppProcessInfo info : running_list) {
                    if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        Integer processState;
                        try {
                            processState = Integer.valueOf(processStateField.getInt(info));
                        }
                        catch (Exception e1) {
                            Log.e("android_tuner", "Failed to read processState field", e1);
                            return null;
                        }
                        Log.d("android_tuner", "Checking possible top app: " + info.processName + " containing " + info.pkgList[0] + " state = " + processState);
                        // Only foreground processes whose state reads as 2 are collected, in the
                        // order the system lists them.
                        if (processState.intValue() == 2) {
                            // A single requested name returns at the first match without building
                            // the list.
                            if (number == 1) {
                                return new String[]{info.processName};
                            }
                            // Once number names are gathered, the loop stops. The list never grows
                            // past number, and it may be empty if nothing matched.
                            if (applist.size() >= number) {
                                break;
                            }
                            applist.add(info.processName);
                        }
                    }
                }
                return applist.toArray(new String[applist.size()]);
            }
        } else {
            Log.w("android_tuner", "Checking top packages running deprecated API!");
            // The oldest path asks for at most number tasks and reports each task's base activity
            // package in the order returned.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(number);
            if (tasks == null) {
                return null;
            }
            String[] packages = new String[tasks.size()];
            for (int i = 0; i < packages.length; i++) {
                ActivityManager.RunningTaskInfo task = tasks.get(i);
                packages[i] = task.baseActivity.getPackageName();
            }
            return packages;
        }
    }

    public static boolean isScreenOn2(Context context) {
        // From KitKat Watch on, when the default display exists, the screen counts as on only if
        // that display's state is on and the device is also interactive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (display != null) {
                Log.v("android_tuner", "Screen state: " + (display.getState() == Display.STATE_ON) + " interactive: " + powerManager.isInteractive());
            }
            if (display != null) {
                return display.getState() == Display.STATE_ON && powerManager.isInteractive();
            }
        }
        // This line is reached on older releases, or when no default display is returned, and uses
        // the older power manager screen check.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    public static String getTopPackage(Context context, ActivityManager am) {
        String[] tmp = getTopPackages(context, am, 1);
        // Any result other than exactly one name, including null or an empty array, gives null.
        if (tmp == null || tmp.length != 1) {
            return null;
        }
        return tmp[0];
    }
}

/*
 * Finds which app packages are in the foreground and whether the screen is on. getRunningPackages
 * picks one of three sources by platform level: usage events on API 22 and later when usage stats
 * access is granted, the processState field of running processes on Lollipop, or the running task
 * list on older versions. Some failures return null rather than an empty array.
 * getForegroundPackage asks it for a single name.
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

public abstract class ProcessUtils {
    
    public static String[] getRunningPackages(Context context,
            ActivityManager activityManager, int max) {
        // Both API 22 and usage stats access are needed; without access even newer devices fall
        // through to the process-list path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && AppUtils.hasUsageStats(context)) {
            //USE the usagestats manager here!
            List<String> packages = new ArrayList<String>();
            // Context.USAGE_STATS_SERVICE in API 22 (LOLLIPOP MR1)
            UsageStatsManager mUsageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = new Date().getTime();
            long offset = 10*60*1000;
            UsageEvents.Event event;
            UsageEvents events;
            // The window starts 10 minutes back and doubles after each pass. It queries 10, 20, 40
            // ... 1280 minutes, until max names are found or the window reaches 24 hours. The list
            // is cleared at the start of each pass, since every window includes the previous one.
            do {
                packages.clear();
                event = new UsageEvents.Event();
                events = mUsageStatsManager.queryEvents(time-offset, time);
                while(events.hasNextEvent()) {

                    events.getNextEvent(event);
                    // A package that moves to the foreground again is moved to the front, so each
                    // package appears once, with the most recent first.
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        packages.remove(event.getPackageName());
                        packages.add(0,event.getPackageName());
                    }
                }
                offset *= 2;
            } while (packages.size() < max && offset < 24 * 60 * 60 * 1000);

            // Trims the list to max names; a shorter list is returned as is when 24 hours of
            // events do not yield enough.
            while (packages.size() > max)
                packages.remove(max);
            return packages.toArray(new String[packages.size()]);
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Field processStateField = null;
     
            try {
                // processState is not public, so it is read by reflection; any failure here or
                // when reading it returns null for the whole call.
                processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
                processStateField.setAccessible(true);
            }
            catch (Exception e) {
                Log.e("android_tuner","Failed to get processState field",e);
                return null;
            }
            
            List<String> packages = new ArrayList<String>();
            
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            // A null or empty process list returns null, not an empty array.
            if (processes == null) return null;
           
            int numPackages = processes.size();
            if (numPackages == 0) return null;
            for (ActivityManager.RunningAppProcessInfo process: processes) {
                if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    continue;
                }
      
                int state = 0;
     
                try {
                    state = processStateField.getInt(process);
                }
                catch (Exception e) {
                    Log.e("android_tuner","Failed to read processState field",e);
                    return null;
                }
     
                // keep only processes whose hidden processState is 2 (top)
                if(state != 2) {
                    continue;
                }
      
                // With max 1 the first top process is returned at once; getForegroundPackage uses
                // this single-name case.
                if (max == 1)
                    return new String[] {process.processName };
      
                if (packages.size() >= max)
                    break;
                // This path collects process names, which can differ from package names when a
                // process has its own name.
                packages.add(process.processName);
            }
            return packages.toArray(new String[packages.size()]);
        }
        
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(max);
        if (tasks == null) return null;

        int num = tasks.size();
        String[] ret = new String[num];
        for(int index=0; index < num; index++) {
            ret[index] = tasks.get(index).baseActivity.getPackageName();
        }
        return ret;
    }

    public static boolean isScreenOn2(Context context) {
        // On API 20 and later the screen counts as on only when the default display reports
        // STATE_ON and the device is interactive; if that display is missing, isScreenOn decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            Display d = dm.getDisplay(Display.DEFAULT_DISPLAY);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (d != null) {
                return d.getState() == Display.STATE_ON && pm.isInteractive();
            }
        }
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    public static String getForegroundPackage(Context context, ActivityManager activityManager) {
        String[] pkgs = getRunningPackages(context,activityManager,1);
        // Null when no foreground name was found, including when the lookup returned null.
        return (pkgs != null && pkgs.length == 1) ? pkgs[0] : null;
    }
    
}

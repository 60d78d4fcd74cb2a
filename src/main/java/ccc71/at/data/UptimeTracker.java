/*
 * Estimates wall-clock boot times once, at construction: bootTime from
 * SystemClock.elapsedRealtime, and kernelBootTime from the first number in /proc/uptime, falling
 * back to bootTime. The two getters subtract these from the current time.
 */
package ccc71.at.data;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import app.support.SettingsReader;

public final class UptimeTracker {
    public long bootTime;
    public long kernelBootTime;
    public long bootOffset;
    
    public static int sampleLimit = 10;

    public final long getAndroidUptime() {
        return new Date().getTime() - bootTime;
    }

    public final long getKernelUptime() {
        return new Date().getTime() - kernelBootTime;
    }

    public UptimeTracker(Context context) {
        final long elapsedMs = SystemClock.elapsedRealtime();
        // Time spent in deep sleep, since uptimeMillis stops while asleep, e.g. elapsed 10,000,000
        // ms and uptime 6,000,000 ms give 4,000,000 ms.
        bootOffset = elapsedMs - SystemClock.uptimeMillis();

        Calendar calendar = Calendar.getInstance();
        // Works in whole seconds, so milliseconds are dropped, e.g. 3,661,500 ms elapsed moves the
        // calendar back 3661 s.
        calendar.add(Calendar.SECOND, (int) -(elapsedMs / 1000));
        bootTime = calendar.getTimeInMillis();

        String result = SettingsReader.getSetting(context, "/proc/uptime");
        if (result != null) {
            // /proc/uptime holds two space-separated numbers, uptime and idle seconds, e.g.
            // "3661.52 7000.10" gives up = 3661; any other shape falls back to bootTime.
            String[] uptime = result.split(" +");
            if (uptime.length == 2) {
                final long up = (long) Float.parseFloat(uptime[0]);
                calendar = Calendar.getInstance();
                calendar.add(Calendar.SECOND, (int) -(up));
                kernelBootTime = calendar.getTimeInMillis();
                return;
            }
        }
        Log.e("android_tuner", "Failed to get kernel uptime, using Android uptime");
        kernelBootTime = bootTime;
    }
}

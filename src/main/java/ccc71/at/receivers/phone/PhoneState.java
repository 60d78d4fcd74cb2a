/*
 * Shared static phone state, with fields that start at 0, -1, false or an empty label, and a lock
 * object for callers to synchronize on. Its methods compute nothing: isSupported returns false,
 * isReady and isEnabled return true, each getter returns 0 and the void methods have empty bodies.
 */
package ccc71.at.receivers.phone;

import android.annotation.SuppressLint;

import ccc71.at.services.ServiceChecker;

public final class PhoneState {

    public static PhoneState instance = null;

    public static boolean isSupported() { return false; }

    public static boolean isReady() { return true; }

    public static int state;

    public static int lastState = -1;

    public static boolean active;

    public static int count = 0;
    public static int retries = 0;
    public static int pendingId = -1;

    public static float level = 0;
    public static String label = "";

    public static int offset = 0;
    public static int index = 0;
    public static boolean enabled = false;

    public static int delay = 0;

    public static int lastValue = -1;

    public static int getMode() { return 0; }

    public static int timeoutMs = 1500;

    public static int flags = 0;
    public static ServiceChecker service;

    /**
     * at_widget_scheduler.stop calls refresh, and the scheduler's background check calls reset
     * when the data widget needs an update, so both calls currently have no effect.
     */
    public static void reset() { }
    public static void refresh() { }

    @SuppressLint("InlinedApi")
    public static void sync() {
    }

    public static int getLevel() { return 0; }

    public static int getOffset() { return 0; }

    public static int getIndex() { return 0; }

    public static int getCount() { return 0; }

    public static void close() { }

    public static int attempts = 0;

    public static boolean isEnabled() { return true; }

    public static Object lock = new Object();
    
    public static void pause() { }

    public static void resume() { }
}

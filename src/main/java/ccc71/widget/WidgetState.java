/*
 * Holds the figures the widget entries read, helper stat objects and pending-update flags, and
 * fetches battery statistics from a bound service. applyEvent maps an event number to the flags it
 * sets and may create a StatsConnection. Once a service is bound with that connection,
 * onServiceConnected sends a request whose reply goes to a StatsHandler. The handler accepts the
 * reply either whole or as a size message followed by chunks, stores a new BatteryStatsData on the
 * state, and then unbinds. The connection holds the state weakly, so a reply for a collected state
 * is dropped.
 */
package ccc71.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import tuner.at.data.DeviceStats;
import tuner.at.data.FileSystemStats;
import tuner.at.data.PowerStats;
import tuner.at.data.ProcessManager;
import ccc71.at.data.SystemSample;
import ccc71.at.services.at_service;
import ccc71.stats.BatteryStatsData;
import ccc71.cpu.CpuFrequencies;
import ccc71.cpu.CpuTuner;

import java.lang.ref.WeakReference;

/**
 * Values and update flags shared by the widget data classes.
 */
public final class WidgetState {
    /**
     * Plain figures that the data entries read directly; this class never writes them.
     */
    public int batteryLevel;
    public String batteryStatus;
    public int memoryPercent;
    public int diskPercent;
    public int swapPercent;
    public int cpuUsage;
    public int threadCount;
    public int cpuLoad;
    public int memoryUsed;
    public int systemPercent;
    public int processCount;
    public PowerStats powerStats;
    public String deviceLabel;
    public boolean serviceStarted;

    /**
     * Set by applyEvent to record which data groups need refreshing; this class never clears them.
     */
    public boolean pendingMemUpdate;
    public boolean pendingDiskUpdate;
    public boolean pendingClockUpdate;
    public boolean pendingTimeUpdate;
    public boolean pendingCpuUpdate;
    public boolean pendingWifiUpdate;
    public boolean pendingBatteryUpdate;
    public boolean pendingTempUpdate;
    public boolean pendingProcessUpdate;
    public boolean pendingMainUpdate;
    public boolean pendingNetworkUpdate;
    public boolean pendingSensorUpdate;

    /**
     * Both are set by applyEvent; statsRequested is cleared here only when sending the stats
     * request fails.
     */
    public boolean serviceRequested;
    public boolean statsRequested;
    public FileSystemStats fsStats = null;
    public DeviceStats deviceStats = null;
    public ProcessManager memStats = null;
    public CpuTuner cpuStats = null;
    public CpuFrequencies cpuFrequencies = null;
    /**
     * Replaced by a new BatteryStatsData each time a complete stats reply arrives.
     */
    public BatteryStatsData statsSnapshot = null;
    public String customText;
    public int screenState;
    public int updateCounter = 0;
    public long lastUpdateTime = 0L;
    public SystemSample processStats;

    /**
     * Holds the StatsConnection created by applyEvent. While it is non-null applyEvent creates no
     * other, and a failed send resets it to null.
     */
    public ServiceConnection serviceConnection;

    /**
     * Handles the service's reply on the looper of the thread that creates it, assembles a chunked
     * reply into buffer, and unbinds the connection once a final message arrives.
     */
    private final static class StatsHandler extends Handler {
        StatsConnection connection;
        Context context;
        /**
         * buffer, expectedSize and received carry a chunked reply across messages; each size
         * message resets all three.
         */
        private byte[] buffer;
        private int expectedSize;
        private int received;

        StatsHandler(StatsConnection connection, Context context) {
            // Keeping the application context means the handler holds no shorter-lived context.
            this.context = context.getApplicationContext();
            this.connection = connection;
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // This code does nothing itself and goes straight to the unbind step.
                case 4:
                    break;
                case 2:
                    // A size message allocates a buffer of exactly that many bytes and returns
                    // without unbinding, because chunks follow.
                    expectedSize = msg.getData().getInt("size");
                    Log.v("android_tuner", "Received expected size " + expectedSize);
                    buffer = new byte[expectedSize];
                    received = 0;
                    return;
                case 3:
                    byte[] chunk = msg.getData().getByteArray("chunk");
                    if (chunk != null) {
                        // A size message must come first, and the chunk sizes must add up to
                        // expectedSize exactly. For example, with size 10 and chunks of 4 and 6,
                        // the first chunk leaves received at 4 and returns. The second brings it
                        // to 10, stores the snapshot and unbinds.
                        for (byte b : chunk)
                            buffer[received++] = b;
                        if (received == expectedSize) {
                            Log.v("android_tuner", "Received entire " + received + " stats, processing");
                            WidgetState state = connection.statsRef.get();
                            if (state!=null)
                                state.statsSnapshot = new BatteryStatsData();
                            break;  // break out of the switch statement to close the connection
                        } else
                            return;  // more chunks to come, keep the connection
                    }
                    // A null chunk exits the switch and unbinds, which abandons a partly received
                    // reply.
                    break;
                case 1:
                    // A single-message reply carries the data under "stats". The handler unbinds
                    // afterwards whether or not it is present.
                    byte[] array = msg.getData().getByteArray("stats");
                    if (array != null) {
                        WidgetState statsState = connection.statsRef.get();
                        if (statsState!=null)
                            statsState.statsSnapshot = new BatteryStatsData();
                    } else {
                        Log.e("android_tuner", "Could not retrieve stats from service");
                    }
                    break;
                // Unknown codes are logged and still lead to unbinding.
                default:
                    Log.e("android_tuner", "Unknown response " + msg.what);
            }

            // disconnect from the service
            try {
                // connection is set to null after unbinding, so any later message to this handler
                // skips the unbind.
                if (connection != null) {
                    Log.v("android_tuner", "Unbinding from battery statistics service");
                    context.unbindService(connection);
                    connection = null;
                }
            } catch (Exception ex) {
                Log.e("android_tuner", "Cannot unbind from service", ex);
            }
        }
    }

    /**
     * Requests the statistics from the bound service once connected.
     */
    public final static class StatsConnection implements ServiceConnection {
        Context context;
        /**
         * A weak reference keeps a pending request from holding the WidgetState alive, and every
         * use checks it for null.
         */
        WeakReference<WidgetState> statsRef;
        Messenger messenger;

        StatsConnection(Context context, WidgetState stats) {
            statsRef = new WeakReference<>(stats);
            this.context = context.getApplicationContext();
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // A new StatsHandler is created for each connection and set as replyTo, so the answer
            // reaches the handler that unbinds this connection.
            messenger = new Messenger(service);
            try {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = new Messenger(new StatsHandler(this, context));
                messenger.send(msg);
            } catch (Exception e) {
                // On a failed send, the state's request flag and connection are reset so a later
                // applyEvent can create a fresh connection, and then the binding is released.
                Log.e("android_tuner", "Could not send message to system app", e);
                WidgetState stats = statsRef.get();
                if (stats!=null) {
                    stats.statsRequested = false;
                    stats.serviceConnection = null;
                }
                messenger = null;
                try {
                    context.unbindService(this);
                } catch (Exception e2) {
                    Log.e("android_tuner", "Cannot unbind from service", e2);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the messenger is dropped; the state's serviceConnection and flags stay as they
            // are.
            messenger = null;
        }
    }

    /**
     * Marks the data needed by the given widget type.
     *
     * @param context used to register the service receivers
     */
    public final boolean applyEvent(Context context, int event) {
        // wantAlarm is always true, so the method returns true only from the service and wifi
        // groups and false everywhere else.
        boolean wantAlarm = true;

        // Example: event 8 sets pendingMemUpdate and returns false, while event 32 sets
        // pendingWifiUpdate and returns true.
        switch (event) {
            case 0:
                pendingMainUpdate = true;
                break;
            case 1:
            case 8:
                pendingMemUpdate = true;
                break;
            case 2:
                pendingTempUpdate = true;
                break;
            case 3:
            case 9:
                pendingTimeUpdate = true;
                break;
            case 4:
            case 10:
                pendingDiskUpdate = true;
                break;
            case 5:
                pendingCpuUpdate = true;
                break;
            case 7:
                pendingClockUpdate = true;
                break;
            case 11:
            case 12:
                pendingBatteryUpdate = true;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 29:
            case 30:
            case 31:
            case 43:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
                // These events need the background service. Receivers are registered on every such
                // call, and the method returns true.
                serviceRequested = true;
                at_service.registerReceivers(context);
                return wantAlarm;
            case 21:
            case 22:
            case 28:
            case 35:
            case 38:
                // Same as the group above, but this group also marks the service as started.
                serviceRequested = true;
                serviceStarted = true;
                at_service.registerReceivers(context);
                return wantAlarm;
            case 23:
            case 24:
            case 25:
            case 27:
            case 36:
            case 37:
            case 41:
                // From KitKat on, if the app lacks the BATTERY_STATS permission and no connection
                // exists yet, a StatsConnection is created here but not bound. Otherwise only the
                // flag is set. Either way the method returns false.
                statsRequested = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                        context.checkCallingOrSelfPermission(android.Manifest.permission.BATTERY_STATS) == PackageManager.PERMISSION_DENIED &&
                        serviceConnection == null) {
                    serviceConnection = new StatsConnection(context, this);
                }
                return false;
            case 26:
                pendingProcessUpdate = true;
                break;
            case 32:
            case 33:
            case 34:
                // Wifi events return true without registering any receivers.
                pendingWifiUpdate = true;
                return wantAlarm;
            case 49:
                pendingNetworkUpdate = true;
                break;
            case 50:
                pendingSensorUpdate = true;
                break;
            // Events not listed, such as 6, change nothing and return false.
            default:
                break;
        }
        return false;
    }

}

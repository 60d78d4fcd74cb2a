/*
 * Tracks pending work for a tuning service as public request flags, which handleCommand sets from
 * numeric command codes. Some codes also notify at_service. A group of battery codes creates a
 * BatteryStatsConnection on KitKat or later when the app lacks the BATTERY_STATS permission. Once
 * connected, that connection sends a request whose replies go to a StatsMessageHandler. The
 * handler collects the statistics, stores a new BatteryStatsData in the owning StatsTuner, then
 * unbinds. The owner is reached through a weak reference, so replies that arrive after it is
 * collected update nothing.
 */
package ccc71.tuner;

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

import ccc71.at.data.BatteryInfo;
import ccc71.at.data.CpuData;
import ccc71.at.data.NetworkStats;
import ccc71.at.data.StatsCache;
import ccc71.at.data.SystemSample;
import ccc71.at.services.at_service;
import ccc71.cpu.CpuTuner;
import ccc71.cpu.SystemMonitor;
import ccc71.stats.BatteryStatsData;

import java.lang.ref.WeakReference;

public final class StatsTuner {
	public StatsCache dataStore = null;
	public CpuData cpuData = null;
	public BatteryInfo batteryInfo = null;
	public CpuTuner scheduler = null;
	public SystemMonitor monitor = null;
	public BatteryStatsData statsSnapshot = null;
	public int retryCount = 0;
	public long lastTime = 0;
	public int lastKind;
	public int lastCode;
	public int lastIndex;
	public int lastValue;
	public int lastCount;
	public boolean resumeRequested;
	public boolean startupDone;
	public boolean idleRequested;
	public boolean sleepRequested;
	public boolean wakeRequested;
	public boolean alarmRequested;
	public boolean rebootRequested;
	public boolean cleanupRequested;
	public boolean resetRequested;
	public boolean batteryConnecting;
	public ServiceConnection batteryConnection;
	public boolean statsRequested;
	public boolean refreshRequested;
	public boolean updateRequested;
	public boolean serviceNeeded;
	public boolean serviceStartRequested;
	public int errorCount;
	public String errorText;
	public int retryLimit;
	public String pendingPackage;
	public int modeCode;
	public int levelCode;
	public int stateCode;
	public int phaseCode;
	public String currentMode;
	public NetworkStats profile;
	public SystemSample settings;
	
	public StatsTuner() {}
	
	/*
	 * Sets the request flags for the given command code; returns true when the code needs the service
	 */
	public final boolean handleCommand(final Context appContext, int code) {
    	// Codes that share a case set the same flag. Any unlisted code, such as 6, changes nothing
    	// and returns false. Nothing in this method clears a flag, so flags stay set until other
    	// code resets them.
    	switch (code) {
        case 0:
        	refreshRequested = true;
        	return false;
        case 1:
        case 8:
            updateRequested = true;
            return false;
        case 2:
        	resetRequested = true;
        	return false;
        case 3:
        case 9:
        	sleepRequested = true;
        	return false;
        case 4:
        case 10:
        	idleRequested = true;
        	return false;
        case 5:
        	startupDone = true;
        	return false;
        case 7:
        	resumeRequested = true;
        	return false;
        case 11:
        case 12:
        	cleanupRequested = true;
        	return false;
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
        	// These codes mark the service as needed and ask at_service to update right away.
        	serviceNeeded = true;
        	at_service.update(appContext);
        	return true;
        case 21:
        case 22:
        case 28:
        case 35:
        case 38:
        	// Same as the group above, but these codes also flag that the service should be
        	// started.
        	serviceNeeded = true;
        	serviceStartRequested = true;
        	at_service.update(appContext);
        	return true;
        case 23:
        case 24:
        case 25:
        case 27:
        case 36:
        case 37:
        case 41:
        	// batteryConnecting is set even when no connection is created, for example below
        	// KitKat or when the permission is granted.
        	batteryConnecting = true;
        	// without the battery stats permission the stats are fetched through the system app
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && appContext.checkCallingOrSelfPermission("android.permission.BATTERY_STATS") == PackageManager.PERMISSION_DENIED) {
        		// While a connection object is still held, no second one is created for repeated
        		// battery commands.
        		if (batteryConnection == null) {
        			Log.v("android_tuner", "Connecting to battery statistics service");
        			batteryConnection = new BatteryStatsConnection(appContext, this);
        		}
        	}
        	return false;
        case 26:
        	wakeRequested = true;
        	return false;
        case 32:
        case 33:
        case 34:
    		// Returns true without notifying at_service, unlike the other codes that return true.
    		statsRequested = true;
    		return true;
        case 49:
        	alarmRequested = true;
        	return false;
        case 50:
        	rebootRequested = true;
        	return false;
        }
    	
    	return false;
	}

	/**
	 * Connection to the statistics provider; on connect it sends one request, and the replies go
	 * to a new StatsMessageHandler.
	 */
	public static final class BatteryStatsConnection implements ServiceConnection {
    	// weak reference so the owner can be garbage collected
    	WeakReference<StatsTuner> owner;
    	Messenger messenger;
    	Context appContext;
    	
    	BatteryStatsConnection(Context context, StatsTuner parent) {
    		owner = new WeakReference<StatsTuner>(parent);
    		// Keeps the application context rather than the caller's, so holding it does not
    		// retain an activity.
    		appContext = context.getApplicationContext();
    	}
    	
		@Override
		public final void onServiceConnected(ComponentName name, final IBinder service) {
			Log.d("android_tuner","Connected to battery statistics service "+this);
            messenger = new Messenger(service);
            try {
                // Request with what=1 and no target handler; replyTo tells the remote side where
                // to send its answers.
                final Message msg = Message.obtain(null, 1);
                msg.replyTo = new Messenger(new StatsMessageHandler(this, appContext));
                messenger.send(msg);
                Log.d("android_tuner","Recycled message to battery statistics service "+this);
            } catch (Exception e) {
            	Log.e("android_tuner","Could not send message to system app",e);
            	StatsTuner owner0 = owner.get();
            	if (owner0 != null) {
            		owner0.batteryConnecting = false;
            		owner0.batteryConnection = null;
            	}
            	messenger = null;
            	try {
            		appContext.unbindService(this);
            	} catch (Exception e2) {
            		Log.e("android_tuner","Cannot unbind from service",e2);
            	}
            }
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Log.d("android_tuner","Disconnected from battery statistics service "+this);
            // Only the messenger is cleared here; the owner's batteryConnection field still points
            // at this object.
            messenger = null;
		}
    	
    }

    /**
     * Receives replies from the statistics provider and keeps the chunk-assembly state between
     * messages.
     */
    static final class StatsMessageHandler extends Handler {
    	Context appContext;
    	BatteryStatsConnection connection;
    	StatsMessageHandler(BatteryStatsConnection conn, Context context) {
    		appContext = context.getApplicationContext();
    		connection = conn;
    		Log.d("android_tuner","New handler for message from battery statistics service "+this);
    	}

    	/**
    	 * A null buffer means no chunked transfer is in progress, or the last one was aborted.
    	 */
    	private byte[] buffer;
    	private int bufferPos;
    	private int expectedSize;

    	// stats arrive either in one message or as a size message followed by chunks
    	@Override
    	public final void handleMessage(final Message msg) {
    		switch (msg.what) {
    		// The whole set of statistics arrives in one bundle under "stats".
    		case 1:
    			final byte[] data = msg.getData().getByteArray("stats");
    			if (data != null) {
    				StatsTuner owner = connection.owner.get();
    				if (owner != null) {
    					owner.statsSnapshot = new BatteryStatsData();
    					Log.v("android_tuner","Received total size "+data.length);
    				}
    			} else Log.e("android_tuner","Could not retrieve stats from service");
    			break;
    		case 2:
    			// Announces a chunked transfer; the chunks that follow are copied into a buffer of
    			// exactly this size.
    			expectedSize = msg.getData().getInt("size");
    			Log.v("android_tuner","Received expected size "+expectedSize);
    			// A negative size aborts and falls through to unbinding. A valid size returns
    			// early, so the connection stays bound for the chunks.
    			if (expectedSize < 0) {
    				Log.e("android_tuner","Invalid stats size "+expectedSize);
    				buffer = null;
    				break;
    			}
    			buffer = new byte[expectedSize];
    			bufferPos = 0;
    			return;
    		case 3:
    			final byte[] chunk = msg.getData().getByteArray("chunk");
    			if (chunk != null) {
    				// Rejects a chunk that arrives before a size message, or one that would
    				// overrun the buffer. For example, with expectedSize 10 and bufferPos 8, a
    				// 3-byte chunk is refused because 3 > 2, and the transfer is aborted and
    				// unbound.
    				if (buffer == null || chunk.length > expectedSize - bufferPos) {
    					Log.e("android_tuner","Received stats chunk exceeding expected size");
    					buffer = null;
    					break;
    				}
    				for (byte i : chunk) buffer[bufferPos++] = i;
    				// Only the chunk that fills the buffer exactly completes the transfer; any
    				// shorter total returns and waits for more chunks.
    				if (bufferPos == expectedSize) {
    					Log.v("android_tuner","Received entire "+bufferPos+" stats, processing");
    					StatsTuner owner = connection.owner.get();
    					if (owner != null) {
    						owner.statsSnapshot = new BatteryStatsData();
    					}
    				} else return;
    			}
        	break;
    		case 4:
    			Log.w("android_tuner","Received failure message");
    			break;
    		default:
    			Log.e("android_tuner", "Unknown response " + msg.what);
    			break;
    		}
			// Every path that reaches here ends the exchange: a single-message reply, a completed
			// or aborted chunked transfer, a null chunk, a failure or an unknown message. Clearing
			// connection makes later messages skip the unbind.
			try {
				if (connection != null) {
					Log.v("android_tuner","Unbinding from battery statistics service");
					appContext.unbindService(connection);
					connection = null;
				}
			} catch (Exception e) {
				Log.e("android_tuner","Cannot unbind from service",e);
			}
    	}

    }
}

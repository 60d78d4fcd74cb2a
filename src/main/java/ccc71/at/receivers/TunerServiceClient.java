/*
 * Implements the tuner binder interface inside the app process by returning static fields of
 * PhoneState, PhoneConfig and at_recorder, and adds static helpers that bind to at_service and
 * read its values. bind waits up to two seconds on the TunerConnection monitor, which both
 * connection callbacks notify, and falls back to a local TunerServiceClient when no binder has
 * arrived. queryTunerData binds, copies every getter into a WidgetSettings and unbinds;
 * queryTunerDataLite copies a smaller subset; isTunerRunning reads only isRunning.
 */
package ccc71.at.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import tuner.at.data.WidgetSettings;
import ccc71.at.receivers.phone.PhoneConfig;
import ccc71.at.receivers.phone.PhoneState;
import ccc71.at.schedulers.at_recorder;
import ccc71.at.services.at_service;

public final class TunerServiceClient extends TunerInterface.TunerStub {

	private Context context;

	public TunerServiceClient(Context app) {
		context = app;
	}

	@Override
	public long getRecordTime() {
		// Gives getTime() of the recorder's startTime, or 0 when no recorder instance exists.
		return at_recorder.instance != null ? at_recorder.instance.startTime.getTime() : 0;
	}
	
	@Override
	public int getBatteryLevel() {
		return PhoneState.count;
	}

	@Override
	public int getBatteryScale() {
		return PhoneState.retries;
	}

	@Override
	public float getBatteryTemp() {
		return PhoneState.level;
	}

	@Override
	public int getTimeout() {
		return PhoneConfig.timeout;
	}
	@Override
	public boolean isLocked() {
		return false;
	}


	@Override
	public boolean isBusy() {
		return false;
	}


	@Override
	public int getBatteryRate() {
		// Scales PhoneConfig.timeout by 10000 over the delay with integer division, e.g. timeout 3
		// and the default delay 1500 give 30000/1500 = 20.
		int d = getDelay();
		if (d != 0) {
			return PhoneConfig.timeout * 10000/d;
		}
		return PhoneConfig.timeout * 10000/1500;
		
	}

	@Override
	public int getPendingId() {
		return PhoneState.pendingId;
	}

	@Override
	public int getStatus() {
		// Status 2 is the default; with a recorded lastState it becomes 0 or 1 only when lastState
		// equals delay (1 when lastValue is -1), and with no lastState it becomes -1 only when
		// timeoutMs is also -1.
		int r = 2;
		
		if (PhoneState.lastState != -1) {
			if (PhoneState.lastState == PhoneState.delay) {
				r = PhoneState.lastValue != -1 ? 0 : 1;
			}
		} else if (PhoneState.timeoutMs == -1) {
			r = -1;
		}
		return r;
	}

	@Override
	public String getLabel() {
		return PhoneState.label;
	}

	@Override
	public int getFlags() {
		return PhoneState.flags;
	}

	@Override
	public int getAttempts() {
		return PhoneState.attempts;
	}

	@Override
	public int getLastState() {
		return  PhoneState.lastState;
	}

	@Override
	public int getDelay() {
		// An unset delay first triggers getCurrentLevel, which can close PhoneState, and is then
		// reported as 1500.
		if (PhoneState.delay == 0) {
			getCurrentLevel();
		}
		return PhoneState.delay == 0 ? 1500 : PhoneState.delay;
	}

	@Override
	public int getTimeoutMs() {
		return PhoneState.timeoutMs;
	}
	

	@Override
	public boolean isEnabled() {
		return PhoneState.isEnabled();
	}

	@Override
	public boolean isRunning() {
		return PhoneState.enabled;
	}

	@Override
	public boolean isActive() {
		return PhoneState.active;
	}

	@Override
	public int getIndex() {
		return PhoneState.index;
	}

	@Override
	public int getRetryCount() {
		return PhoneConfig.retryCount;
	}

	@Override
	public int getRetryRate() {
		// Same scaling as getBatteryRate but with retryCount over the refresh interval, e.g. 6
		// with the default 3000 gives 60000/3000 = 20.
		int d = getRefreshInterval();
		if (d != 0) {
			return PhoneConfig.retryCount * 10000/d;
		}
		return PhoneConfig.retryCount * 10000/3000;
	}

	@Override
	public int getRefreshInterval() {
		return PhoneState.offset == 0 ? 3000 : PhoneState.offset;
	}
	

	@Override
	public String getProfileType() {
		// Reports the runtime class's simple name of the profile, or null with no profile.
		return PhoneConfig.profile != null ? PhoneConfig.profile.getClass().getSimpleName() : null;
	}
	
	@Override
	public String getProfileName() {
		return PhoneConfig.profile != null ? PhoneConfig.profile.text : null;
	}

	@Override
	public boolean isReady() {
		return PhoneState.isReady();
	}
	
	@Override
	public int getCurrentLevel() {
		// Closes PhoneState only when no last state is recorded, then reads its mode.
		if (PhoneState.lastState == -1)
			PhoneState.close();
		
		return PhoneState.getMode();
	}

	/**
	 * Carries the binder handed to bind; both callbacks call notify on this object so a thread
	 * waiting in bind wakes up.
	 */
	public static final class TunerConnection implements ServiceConnection
	{
		public TunerInterface tuner;
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// tuner is assigned before notifying, so the woken thread in bind sees it.
			tuner = TunerInterface.TunerStub.asInterface(service);
			synchronized (this) {
				notify();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// A disconnect clears tuner and wakes any waiter, which then falls back to a local
			// client.
			tuner = null;
			synchronized (this) {
				notify();
			}
		}
	}
	
	/**
	 * Returns null when bindService fails; otherwise a connection whose tuner is the service proxy
	 * if it connected within two seconds, or a local TunerServiceClient.
	 */
	public static TunerConnection bind(Context context) {
		Intent i = new Intent(context, at_service.class);
    	i.setAction("connect");
    	
		TunerConnection conn = new TunerConnection();
    	if (!context.bindService(i, conn, Context.BIND_AUTO_CREATE)) {
    		return null;
    	}
    	
    	try {
    		synchronized (conn) {
    			// Wait 2 seconds for service to connect
    			conn.wait(2000);
    			// Checked inside the same monitor after wait returns, whether woken by a callback
    			// or by the timeout.
    			if (conn.tuner == null) {
    				conn.tuner = new TunerServiceClient(context);
    			}
    		}
        	
    	}
    	catch (InterruptedException e)
    	{
    		Thread.currentThread().interrupt();
    		if (conn.tuner == null) {
    			conn.tuner = new TunerServiceClient(context);
    		}
    	}
    	
    	// An interrupt ends the wait early, and the in-process tuner is then used if none connected.
    	return conn;
	}
	
	public static void unbind(Context context, TunerConnection conn) {
		// Null arguments are ignored and any exception from unbindService is discarded.
		if (context == null || conn == null)
			return;
		
		try {
			context.unbindService(conn);
		} catch (Exception e) {
		}
	}

	public static WidgetSettings queryTunerData(Context context) {
		// A null connection gives a default WidgetSettings with connected left false; unbind
		// accepts that null.
		TunerConnection conn = bind(context);
		
		WidgetSettings settings = readTunerData(context, conn);
		
		unbind(context, conn);
		
		return settings;
	}

	private static WidgetSettings readTunerData(Context context, TunerConnection conn) {
		WidgetSettings settings = new WidgetSettings();
		if (conn == null) {
			return settings;
		}
		
		// tuner can be null here if a disconnect cleared it after bind returned; a second bind is
		// tried and its tuner kept after that binding is released.
		if (conn.tuner == null) {
			// try again
			TunerConnection retry = bind(context);
			if (retry != null) {
				conn.tuner = retry.tuner;
				unbind(context, retry);
			}
		}
		
		if (conn.tuner != null) {
			TunerInterface client = conn.tuner;
			try {
				
				//read all values
				if (!client.isReady()) {
					// When not ready the delay comes from getCurrentLevel instead of getDelay; a 0
					// from either is replaced by 1500.
					settings.delay = client.getCurrentLevel();
				} else {
					settings.delay = client.getDelay();
				}
				if (settings.delay == 0)
					settings.delay = 1500;
				
				settings.running = client.isRunning();
				settings.refreshInterval =  client.getRefreshInterval();
				settings.retryCount =  client.getRetryCount();
				settings.active = client.isActive();
				settings.index =  client.getIndex();
				settings.lastState =  client.getLastState();
				settings.timeoutMs =  client.getTimeoutMs();
				settings.status =  client.getStatus();

				settings.timeout =  client.getTimeout();
				settings.busy =  client.isBusy();
				settings.flags =  client.getFlags();
				settings.batteryLevel =  client.getBatteryLevel();
				settings.batteryRate =  client.getBatteryRate();
				settings.pendingId =  client.getPendingId();
				settings.attempts =  client.getAttempts();
				settings.label =  client.getLabel();
				settings.batteryTemp =  client.getBatteryTemp();
				settings.batteryScale =  client.getBatteryScale();
				settings.enabled  =  client.isEnabled();
				
				settings.profileName  =  client.getProfileName();
				settings.profileType  =  client.getProfileType();
				
				//if we get this far, assume we are connected
				settings.connected = true;
			} catch (RemoteException e) {
			}
		}
		return settings;
	}

	/**
	 * Reads only delay, enabled, running, refreshInterval and busy, without the 1500 substitute or
	 * the second bind attempt.
	 */
	public static WidgetSettings queryTunerDataLite(Context context) {
		TunerConnection conn = bind(context);
		
		WidgetSettings settings = new WidgetSettings();
		if (conn == null) {
			return settings;
		}
		
		if (conn.tuner != null) {
			TunerInterface client = conn.tuner;
			try {
				//read lightweight values
				if (!client.isReady()) {
					settings.delay = client.getCurrentLevel();
				} else {
					settings.delay = client.getDelay();
				}
				settings.enabled  =  client.isEnabled();
				settings.running = client.isRunning();
				settings.refreshInterval =  client.getRefreshInterval();
				settings.busy =  client.isBusy();
				
				settings.connected = true;
				
			} catch (RemoteException e) {
			}
		}
		
		unbind(context, conn);
		
		return settings;
	}
	
	public static boolean isTunerRunning(Context context) {
		// Binding and unbinding both go through the application context.
		context = context.getApplicationContext();
    	TunerConnection conn = bind(context);
    	boolean running = false;
    	if (conn != null) {
			TunerInterface client =  conn.tuner;
			try {
				// A missing client or a RemoteException leaves running false.
				running = client != null && client.isRunning();
			} catch (RemoteException e) {}
			unbind(context, conn);
    	}
		return running;
	}


}

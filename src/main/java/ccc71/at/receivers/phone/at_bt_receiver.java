/*
 * Maps Bluetooth adapter state to 0 for unavailable, 1 for on or turning on and 2 for connected,
 * and pushes the result to the static BluetoothMonitor listener. register attaches one shared
 * receiver for adapter-state and connection-state broadcasts, and unregister removes it; both run
 * under lock, so repeated calls neither register twice nor fail. getBluetoothState polls the
 * adapter on demand, while onReceive reports changes. Both fetch the default adapter lazily and
 * cache it.
 */
package ccc71.at.receivers.phone;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import ccc71.monitor.BluetoothMonitor;

public class at_bt_receiver extends BroadcastReceiver {
	
	private static Object lock = new Object();
	
	private static at_bt_receiver instance = null;
	
	private static BluetoothAdapter adapter = null;
	
	public static int getBluetoothState() {		
		int res = 0;
		if (adapter == null)
			adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			// Passing 0 as the connection extra means polling never yields 2, since 0 is not
			// STATE_CONNECTED; only a connection broadcast can report connected.
			res = toState(adapter.getState(), 0);
		}
		return res;
	}
	
	//0: unavailable, 1: disconnected, 2: connected
	public static BluetoothMonitor listener = null;
	
	@SuppressLint("InlinedApi")
	public static void register(Context context) {
		synchronized(lock) {
			if (instance == null) {
				
				IntentFilter intentStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				IntentFilter intentConnectionFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
				instance = new at_bt_receiver();
				// Registering on the application context keeps the receiver independent of the
				// caller's lifetime, and unregister removes it through the same context.
				context = context.getApplicationContext();
				context.registerReceiver(instance, intentStateFilter);
				context.registerReceiver(instance, intentConnectionFilter);
			}
		}
	}

	public static void unregister(Context context) {
		synchronized(lock) {
			if (instance != null) {
				try {
					context = context.getApplicationContext();
					context.unregisterReceiver(instance);
				} catch (Throwable e) {
					Log.e("android_tuner", "Could not unregister at_bt_receiver " + instance + ": " + e.getMessage());
				}
				// Cleared even when unregistering threw, so a later register builds a fresh
				// receiver.
				instance = null;
			}
		}
	}

	//0: unavailable, 1: disconnected, 2: connected
	private static int toState(int btState, int extra) {
		// For example, STATE_ON with extra STATE_CONNECTED gives 2, STATE_ON with anything else
		// gives 1, and STATE_OFF or STATE_TURNING_OFF fall through to 0.
		switch (btState) {
		case BluetoothAdapter.STATE_TURNING_ON: 
			return 1;
		case BluetoothAdapter.STATE_ON:
			if (extra == BluetoothAdapter.STATE_CONNECTED)
				return 2;
			return 1; // on, but not connected
		}
		return 0;
	}
    
    @SuppressLint("InlinedApi")
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (listener != null) {
			if (adapter == null)
				adapter = BluetoothAdapter.getDefaultAdapter();
			
			if (adapter != null) {
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					int state = toState(adapter.getState(), 0);
					listener.setState(state);
				}
				else {
					// Any action other than a state change is a connection broadcast here, so its
					// extra decides between 1 and 2.
					int extra = intent.getExtras().getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
					int state = toState(adapter.getState(), extra);
					listener.setState(state);
				}
			}
		}
    }
}

/*
 * Reports Wi-Fi to the static WifiMonitor listener as 0 for unavailable, 1 for enabled but not
 * connected and 2 for connected. register attaches one shared receiver for Wi-Fi state and network
 * state broadcasts on the application context, and unregister detaches it; both run under lock.
 * The WifiManager is fetched lazily and cached, and toState also reads it to check the current
 * network. getWifiState polls on demand, while onReceive pushes changes.
 */
package ccc71.at.receivers.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import ccc71.monitor.WifiMonitor;

public class at_wifi_receiver extends BroadcastReceiver {
	
	private static Object lock = new Object();
	
	private static at_wifi_receiver instance = null;
	
	private static WifiManager wifiManager = null;
	
	//0: unavailable, 1: disconnected, 2: connected
	public static int getWifiState(Context context) {
		if (wifiManager == null)
			wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	return toState(wifiManager.getWifiState());
	}
	
	//0: unavailable, 1: disconnected, 2: connected
	public static WifiMonitor listener = null;
	
	public static void register(Context context) {
		synchronized(lock) {
			if (instance == null) {
				
				IntentFilter intentStateFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
				IntentFilter intentNetworkFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				instance = new at_wifi_receiver();
				context = context.getApplicationContext();
				context.registerReceiver(instance, intentStateFilter);
				context.registerReceiver(instance, intentNetworkFilter);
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
					Log.e("android_tuner", "Could not unregister at_wifi_receiver " + e.getMessage());
				}
				// Cleared even if unregistering failed, so a later register starts fresh.
				instance = null;
			}
		}
	}
	
	//0: unavailable, 1: enabled but not connected, 2: connected
	private static int toState(int wifiState) {
		// A network id other than -1 counts as connected. For example, Wi-Fi enabled with id -1
		// gives 1, while disabling, disabled or unknown states give 0.
		switch (wifiState) {
		case WifiManager.WIFI_STATE_ENABLING:
		case WifiManager.WIFI_STATE_ENABLED:
			if (wifiManager.getConnectionInfo().getNetworkId() != -1)
				return 2;
			return 1;
		default:
			return 0;
		}
	}
    
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (listener != null) {
			if (wifiManager == null)
				wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			
			// A Wi-Fi state change is re-read from the manager rather than taken from the intent
			// extras.
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				if (wifiManager != null) {
					int wifiState = wifiManager.getWifiState();
					listener.setState(toState(wifiState));
				}
			}
			else {
				// Any other action is a network state broadcast: a connected NetworkInfo gives 2,
				// and a disconnected or missing one gives 1.
				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfo != null) {
					if (networkInfo.isConnected()) { // is connected
						listener.setState(2);
					} else { // no network
						listener.setState(1);
					}
				}
				else {
					listener.setState(1);
				} 
			}
		}
    }
}

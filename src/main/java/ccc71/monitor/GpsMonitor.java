/*
 * Reports GPS engine status as 0 when stopped, 1 when started without a fix and 2 with a fix. One
 * static GpsStatus listener is shared by all instances and writes into instance. register and
 * unregister attach or detach that listener on a LocationManager that is fetched lazily and kept
 * in a static field.
 */
package ccc71.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

final public class GpsMonitor extends Monitor {
	@Override
	public int convert(int state) {
		return state + 3;
	}

	public GpsMonitor(Context ctx, String name) {
		super(ctx, -133, name);
		instance = this;
	}

	private static int[] colors = {0, 0xFF00AA00, 0xFF88BB88, 0xCF00AA00, 0x9F00AA00, 0xBF88BB88};
	private static LocationManager locationManager;
	/**
	 * Overwritten by each constructor, so only the newest GpsMonitor receives state changes from
	 * the shared listener.
	 */
	private static GpsMonitor instance;
	public static int getColor(int state) {
		return colors[state];
	}

	private static GpsStatus.Listener listener = new GpsStatus.Listener() {
		@SuppressLint("MissingPermission")
		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				instance.setState(2);
				break;
			case GpsStatus.GPS_EVENT_STARTED:
				instance.setState(1);
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				instance.setState(0);
			break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
				// A satellite update gives 1 unless some satellite is used in the fix. For
				// example, three visible satellites with none in the fix yield 1, which a fresh
				// read reports as 4.
				int count = 1;
				Iterable<GpsSatellite> sats = locationManager.getGpsStatus(null).getSatellites();
				if (sats != null) {
					for (GpsSatellite satellite : sats) {
						if (satellite.usedInFix()) {
							count = 2;// at least one satellite is used in the fix
						}
					}
				}
				instance.setState(count);
			}
			}
		}
	};


	@SuppressLint("MissingPermission")
	@Override
	public void register(Context ctx) {
		if (locationManager == null) {
			locationManager =  (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		}
		locationManager.addGpsStatusListener(listener);
	}

	@SuppressLint("MissingPermission")
	@Override
	public void unregister(Context ctx) {
		if (locationManager == null) {
			locationManager =  (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		}
		locationManager.removeGpsStatusListener(listener);
	}
}

/*
 * Tracks GPS status through one static GpsStatus.Listener that writes into the most recently
 * constructed GpsState. The stored state is 0 when GPS stops, 1 when it runs without a fix and 2
 * when it has a fix. mapLevel turns a changed state into a color level by adding 3. register and
 * unregister add and remove the same static listener on a LocationManager that is cached in a
 * static field.
 */
package ccc71.at.states;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.util.Log;

import java.util.Iterator;

/**
 * GPS state monitor, level based.
 */
public final class GpsState extends StateSource {
    /**
     * Return the color for a level.
     *
     * @param state The level.
     * @return The color.
     */
    public static int getColor(int state) {
        return colors[state];
    }

    private static int[] colors = new int[]{0x00000000, 0xff00aa00, 0xff88bb88, 0xcf00aa00, 0x9f00aa00, 0xbf88bb88};

    /**
     * Both fields are static, so each new GpsState becomes the target of the listener and every
     * instance shares one LocationManager.
     */
    static private GpsState instance;
    static private LocationManager locationManager;

    /**
     * @see StateSource.StateSource
     */
    public GpsState(Context context, String label) {
        super(context, -133, label);
        instance = this;
    }

    /**
     * @see StateSource.register
     */
    @Override
    public final void register(Context context) {
        // The LocationManager is looked up on first use and reused after that.
        if (locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        locationManager.addGpsStatusListener(gpsListener);
        Log.i("android_tuner", "Registered GPS listener");
    }

    /**
     * @see StateSource.unregister
     */
    @Override
    public final void unregister(Context context) {
        if (locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeGpsStatusListener(gpsListener);
        Log.i("android_tuner", "Unregistered GPS listener");
    }

    /**
     * The listener is static, so unregister passes removeGpsStatusListener the same object that
     * register added.
     */
    private static GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
        @Override
        public final void onGpsStatusChanged(int event) {

            Log.v("android_tuner", "Received new GPS Status:" + String.valueOf(event));

            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    instance.setState(1);
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    instance.setState(0);
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    instance.setState(2);
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // Satellite-status events recompute the level. It is 2 if any reported
                    // satellite is used in the fix, otherwise 1; for example, 7 satellites with
                    // none used in a fix give 1.
                    Iterable<GpsSatellite> list = locationManager.getGpsStatus(null).getSatellites();
                    int satelliteCount = 0;
                    int fixState = 1;
                    // If getSatellites returns null, the level stays at 1.
                    if (list != null) {
                        Iterator<GpsSatellite> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            // Counting goes on after a fix is found, so the log reports every
                            // satellite in the list.
                            if (iterator.next().usedInFix())
                                fixState = 2;
                            satelliteCount++;
                        }
                        Log.w("android_tuner", "Found " + satelliteCount + " satellites");
                    }
                    instance.setState(fixState);
                    break;

            }
        }
    };

    @Override
    public final int mapLevel(int state) {
        // A stored state s becomes level s + 3, so a fix (2) maps to 5, the last entry of colors.
        return state + 3;
    }
}

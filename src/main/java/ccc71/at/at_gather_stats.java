/*
 * Service stub that allows no binding: onBind returns null and onUnbind returns false.
 */
package ccc71.at;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

@SuppressLint("Registered")
public class at_gather_stats extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }
}

/*
 * A quick-settings tile service that logs each lifecycle callback under the "android_tuner" tag
 * and then hands it to TileService unchanged. The one added behaviour is in onTileAdded: when the
 * user adds the tile, it opens the at_create_shortcut activity as a shortcut-creation request and
 * collapses the quick-settings panel.
 */
package ccc71.at.services.tiles;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.quicksettings.TileService;
import android.util.Log;

import ccc71.at.activities.at_create_shortcut;
import ccc71.pmw2.R;

/**
 * TileService only exists from API level 24 (N), so the service is only used on those releases.
 */
@TargetApi(Build.VERSION_CODES.N)
public class at_tile_service extends TileService {
    public at_tile_service() {
        Log.d("android_tuner", "at_tile_service()");
    }

    @Override
    public void onDestroy() {
        Log.d("android_tuner", "at_tile_service.onDestroy()");
        super.onDestroy();
    }


    @Override
    public void onTileAdded() {
        Log.d("android_tuner", "at_tile_service.onTileAdded()");
        super.onTileAdded();

        Intent intent = new Intent(this,at_create_shortcut.class);
        intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
        intent.putExtra("ccc71.shortcut.no.input", true);
        intent.putExtra("ccc71.at.get.shortcut.no.theming", true);
        intent.putExtra("ccc71.at.title", R.string.text_tile_settings);
        // NEW_TASK is required because the activity is started from a service context, which has
        // no activity task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAndCollapse(intent);
    }

    @Override
    public void onTileRemoved() {
        Log.d("android_tuner", "at_tile_service.onTileRemoved()");
        super.onTileRemoved();
    }

    @Override
    public void onStartListening() {
        Log.d("android_tuner", "at_tile_service.onStartListening()");
        super.onStartListening();
    }

    @Override
    public void onStopListening() {
        Log.d("android_tuner", "at_tile_service.onStopListening()");
        super.onStopListening();
    }

    @Override
    public void onClick() {
        Log.d("android_tuner", "at_tile_service.onClick()");
        super.onClick();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("android_tuner", "at_tile_service.onBind()");
        return super.onBind(intent);
    }
}

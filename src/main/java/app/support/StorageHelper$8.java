/*
 * Checks in the background whether the storage under a path can be listed, and asks for the
 * external-storage permissions when it cannot. doInBackground rewrites /emulated/legacy to
 * /emulated/0, finds the first mount point that is a string prefix of the path, and, if one is
 * found, lists the path's directory. onPostExecute requests READ_EXTERNAL_STORAGE and
 * WRITE_EXTERNAL_STORAGE under the stored request code when that listing failed or was empty.
 */
package app.support;

import android.annotation.SuppressLint;
import android.app.Activity;

import tuner.at.data.at_mount_info;
import ccc71.ui.SearchableFragment;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.android.PermissionUtils;

import java.io.File;

final class StorageHelper$8 extends BackgroundTask {
    int mountIndex;
    String mountPoint;
    
    final String path;
    final Activity activity;
    final SearchableFragment fragment;
    final int requestCode;
	boolean writable;

    StorageHelper$8(String path, Activity activity, int requestCode) {
        this.mountIndex = -1;
        this.writable = true;


        this.path = path;
        this.activity = activity;
        this.fragment = null;
        this.requestCode = requestCode;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        FileInfo pathfile = FileEntries.fromPath(this.path);
        pathfile = FileEntries.fromPath(pathfile.getPath().replace("/emulated/legacy", "/emulated/0"));
        String[] mounts = new at_mount_info(this.activity.getApplicationContext()).getMountPoints();
        int len = mounts.length;
        for(int i = 0; i < len; ++i) {
            String mount = mounts[i];
            FileInfo file = FileEntries.fromPath(mount);
            // Plain string prefix test, so the first match in getMountPoints order wins; /storage
            // listed before /storage/sdcard1 would claim a path on the card.
            if(pathfile.getPath().startsWith(file.getPath())) {
                this.mountPoint = mount;
                this.mountIndex = i;
                break;
            }
        }

        // With no matching mount, writable stays true and no permission request is made.
        if(this.mountPoint != null) {
            File dir = pathfile.getFile();

            if(dir != null) {
				this.writable = pathfile.isDirectory();
                String[] files = dir.list();
                // A null or empty listing marks the path unwritable, so an empty folder also
                // triggers the request.
                this.writable = files != null && files.length != 0;
            }
        }

        return null;
    }

    @Override
    @SuppressLint("InlinedApi")
	protected void onPostExecute(Object value) {
    	if (!this.writable) {
    		if (fragment != null)
                PermissionUtils.requestPermissionsWithCallback(activity, fragment, new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, R.string.permission_read_external, requestCode);
    		else
                PermissionUtils.requestPermissions(activity, new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
    	}
    }
}

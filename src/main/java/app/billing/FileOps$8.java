/*
 * Checks in the background whether a path on a mounted storage volume can be listed, and if it
 * cannot, asks on the UI side for the external storage read and write permissions. The path is
 * canonicalised and matched against the volume mount points. The check is skipped when the path
 * lies on no listed mount or has no local java.io.File; then readable stays true and nothing is
 * requested. onPostExecute goes through the fragment with a rationale when one is set, otherwise
 * straight through the activity, and the constructor shown leaves the fragment null.
 */
package app.billing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import ccc71.archive2.FileFactory;
import ccc71.archive2.FileItem2;
import ccc71.at.data.at_mount_info;
import ccc71.pmw2.R;
import ccc71.ui.SearchableFragment;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.android.PermissionUtils;

import java.io.File;

final class FileOps$8 extends BackgroundTask
{
	final String path;
	final Activity activity;
    final SearchableFragment fragment;
    final int requestCode;
	int mountIndex = -1;
	String mountPoint;
	 boolean readable = true;
		
	FileOps$8(String path, Activity activity, int requestCode)
	{
		this.path = path;
		this.activity = activity;
        this.fragment = null;
        this.requestCode = requestCode;
	}

	@Override
    @SuppressLint("InlinedApi")
	public final void onPostExecute(Object result)
	{
        if (!readable) {
            if (fragment != null) {
                PermissionUtils.requestPermissionsWithRationale(activity, fragment, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, R.string.permission_read_external, requestCode);
            }
            else {
                PermissionUtils.requestPermissions(activity, new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        }
	}

	@Override
	public final Object doInBackground(Object[] params)
	{
        // Paths under the legacy emulated alias are rewritten before matching; for example,
        // /storage/emulated/legacy/DCIM becomes /storage/emulated/0/DCIM.
        String canonical = FileFactory.create(path).getCanonicalPath().replace("/emulated/legacy", "/emulated/0");
        FileItem2 myFile = FileFactory.create(canonical);
        Log.d("android_tuner", "Verifying read access to "+myFile.getPath()+" ("+path+")");
        at_mount_info mounts = new at_mount_info(activity.getApplicationContext());
        String[] mountPoints = mounts.getMountPoints();
        for (int i = 0; i < mountPoints.length; i++) {
            String mount = mountPoints[i];
            // avoid symlinks
            String cm = FileFactory.create(mount).getCanonicalPath();
            // The first mount whose canonical path is a string prefix of the file's canonical path
            // is taken, and later mounts are not checked.
            if (myFile.getCanonicalPath().startsWith(cm)) {
                mountPoint = mount;
                mountIndex = i;
                break;
            }
        }
        if (mountPoint == null) {
            Log.w("android_tuner","NOT Verifying read access to non-SD path "+myFile.getDisplayPath());
            return null;
        }

        File mFile = myFile.getFile();

        if (mFile == null) {
            Log.w("android_tuner","NOT Verifying read access to non-local path "+myFile.getDisplayPath());
            return null;
        }
        readable = myFile.isLink();
        String[] lines = mFile.list();
        Log.v("android_tuner", "verify read access: " + (lines != null ? lines.length : 0));
        // Both a null listing and an empty one count as unreadable, so an empty folder also
        // triggers the permission request.
        readable = lines != null && lines.length != 0;
        return null;
	}
}

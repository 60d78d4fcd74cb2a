/*
 * Checks and requests Android runtime permissions and reports the outcome. The two request
 * shortcuts fill in defaults and pass the work to requestPermissionsWithCallback. It returns true
 * only when the device predates Android M or every permission is already held; otherwise it starts
 * a request through the fragment or the activity, sometimes after a rationale dialog.
 * handlePermissionResult shows one message that lists the denied permissions and passes whether
 * all were granted to an optional callback.
 */
package ccc71.utils.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import ccc71.base3.PermissionCallback;
import ccc71.colorpicker.YesNoDialog;
import ccc71.ui.SearchableFragment;
import ccc71.pmw2.R;
import app.billing.AppUtils;

public final class PermissionUtils {

	/**
	 * Wraps the single permission in an array and uses request code 111 with no fragment; a
	 * messageId of 0 skips the rationale dialog.
	 */
	public static boolean requestPermission(Activity activity, String permission, int messageId) {
		return requestPermissionsWithCallback(activity, 
	    		null,
	    		new String[] { permission }, 
	      		messageId, 
	      		111);
	}	
	
	public static boolean requestPermissions(Activity activity, String[] permissions, int code) {
		// This always passes R.string.permission_read_external as the rationale message, whichever
		// permissions are requested.
		return requestPermissionsWithCallback(activity, null, permissions, R.string.permission_read_external, code);
	}

	public static boolean requestPermissionsWithCallback(final Activity activity, final SearchableFragment callback, 
            final String[] permissions, final int messageId, final int code) {
        if (activity == null) 
            return false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
              // Permissions are granted by default on older Android version
        	return true;
        }
       
        // Every status is folded in with &=, so one denied permission makes the whole set
        // ungranted; an empty array counts as granted.
        boolean isGranted = true;
        for (String permission : permissions) {
            int permissionStatus = activity.checkCallingOrSelfPermission(permission);
            isGranted &= (permissionStatus == PackageManager.PERMISSION_GRANTED);
        }
        if (!isGranted) {
            // A messageId of 0 sends the request at once with no explanation; the result arrives
            // later, so false is returned now.
            if (messageId == 0) {
                if (callback != null) {
                    callback.requestPermissions(permissions, code);
                } else {
                    activity.requestPermissions(permissions, code);
                }
               return false;
            } else {
                
                String toShow = activity.getString(R.string.required_permission);
                boolean listPermissions = false;
                for (String permission : permissions) {
                    int permissionStatus = activity.checkCallingOrSelfPermission(permission);
                    // Only permissions that are still denied and need a rationale are added, each
                    // on its own line under the required-permission text.
                    if (permissionStatus != PackageManager.PERMISSION_GRANTED && 
                            activity.shouldShowRequestPermissionRationale(permission)) {
                        toShow += "\n . " + PermissionUtils.getPermissionLabel(activity, permission);
                        listPermissions = true;
                    }
                    
                    
                }
                
                if (listPermissions) {
                    toShow += "\n\n" + activity.getString(messageId);
                    
                    // The request is sent from onResult whatever the user answers, because ok is
                    // not checked.
                    new YesNoDialog(activity,
                            -1, toShow, new YesNoDialog.Callback() {
                                @Override
                                public void onResult(boolean ok) {
                                    if (callback != null) {
                                        callback.requestPermissions(permissions, code);
                                    } else {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) activity.requestPermissions(permissions, code);
                                    }
                                    
                                }
                    }, false, false);                        
                } else {
                    // No permission needs a rationale, so the request goes out without a dialog,
                    // and false is still returned.
                    if (callback != null) {
                        callback.requestPermissions(permissions, code);
                    } else activity.requestPermissions(permissions, code);
                }
            }
        } else 
        	return true;
        return false;
    }

	/**
	 * Returns the raw permission name if the permission is unknown, has no label resource, has a
	 * lone ellipsis as its label, or if any lookup throws.
	 */
	private static String getPermissionLabel(Context context, String permissionName) {
		String label = permissionName;
        try {
        	PackageManager pm = context.getPackageManager();
        	PermissionInfo pi = pm.getPermissionInfo(permissionName, 0);
            if (pi != null) {
            	Resources appRsrc = pm.getResourcesForApplication(pi.packageName);
				Configuration config = appRsrc.getConfiguration();
				// Switches the owning package's resources to the caller's locale so the label is
				// read in the user's language.
				config.locale = context.getResources().getConfiguration().locale;
				appRsrc.updateConfiguration(config, null);
				if (pi.labelRes != 0) {
					label = appRsrc.getString(pi.labelRes);
					if (label.equals("\u2026")) label = permissionName;
				}
            }            
        } catch (Exception ex) {
        	Log.w("android_tuner", "Failed to find permission " + permissionName + " information", ex);
        }

        return label;
    }
    
    public static boolean handlePermissionResult(Context context, int[] grantResults, String[] permissions, PermissionCallback callback) {

        String toastMessage = "";
        boolean result = true;
        int count = 0;
        for (int index = 0; index < grantResults.length; index++) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
            	// Each denied permission adds a newline and its label; with two denials the two
            	// labelled lines replace %s in the no_permission string.
            	toastMessage = toastMessage + "\n" + PermissionUtils.getPermissionLabel(context, permissions[index]);
            	count ++;
                result = false;
            }
        }
    	if (count > 0)
    		AppUtils.showMessage(context, context.getString(R.string.no_permission).replace("%s", toastMessage));
    	
    	// The callback gets true only when every result was granted; an empty results array counts
    	// as success and shows no message.
    	if (callback != null) {
    		callback.onResult(result);
    	}
    	return result; 
    }
}

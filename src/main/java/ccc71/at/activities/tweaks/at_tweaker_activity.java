/*
 * Relays the action and extras of the intent that started it as a broadcast to the at_tweaker
 * receiver, then finishes without showing anything. For the media scan action it first asks for
 * external storage read and write access. When PermissionUtils.requestPermissions returns false,
 * onCreate returns without finishing and the broadcast waits for onRequestPermissionsResult, which
 * sends it only when both permissions are granted. An intent with no action is just finished.
 */
package ccc71.at.activities.tweaks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import ccc71.at.receivers.at_tweaker;
import ccc71.utils.android.PermissionUtils;

public class at_tweaker_activity extends Activity {
    
    @SuppressLint("InlinedApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("android_tuner", "Received intent action " + getIntent().getAction());
        // Sends the task to the back so the activity stays out of sight during the relay.
        moveTaskToBack(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Intent intent = getIntent();
        final String action = intent.getAction();
        if (action != null) {
        
	        if (action.equals("ccc71.at.media.scan")) {
	    		String[] requiredPermissions = new String[] {
				android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE }; 
	    		if (!PermissionUtils.requestPermissions(this, requiredPermissions, 111)) {
	    			// Returning here skips finish(), keeping the activity alive to receive the
	    			// permission result.
	    			return;
	    		}
	        }
        	Intent receiver_intent = new Intent(getApplicationContext(), at_tweaker.class);
        	receiver_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	// The incoming extras travel with the broadcast, and the action is copied separately
        	// on the next line.
        	receiver_intent.putExtras(intent);
        	receiver_intent.setAction(action);
        	this.sendBroadcast(receiver_intent);
        }
        finish();
    }
    
    
    @SuppressLint("InlinedApi")
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both results are required, in the order of requiredPermissions (read, then write).
        if (grantResults != null &&grantResults.length >= 2) {
        	if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
        			grantResults[1] == PackageManager.PERMISSION_GRANTED) {
	        		Intent receiver_intent = new Intent(getApplicationContext(), at_tweaker.class);
		        	receiver_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	receiver_intent.putExtras(this.getIntent());
		        	receiver_intent.setAction("ccc71.at.media.scan");
		        	this.sendBroadcast(receiver_intent);
        	}
        }
    	// Finishes whether or not the permissions were granted.
    	finish();
    }
    
}

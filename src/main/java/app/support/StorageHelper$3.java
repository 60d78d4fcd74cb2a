/*
 * Background task that reports its outcome in a yes/no dialog once it finishes. When changed is
 * true, the dialog gets StorageHelper$3$1 as its callback, so a yes can reboot the device.
 * Otherwise a dialog with a different message is shown with no callback, so its answer has no
 * effect.
 */
package app.support;

import android.app.Activity;

import ccc71.cpu.EmptyHolder;
import ccc71.colorpicker.YesNoDialog;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;

final class StorageHelper$3 extends BackgroundTask {
    final Activity activity;
    boolean changed;

    StorageHelper$3(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        this.activity.getApplicationContext();
        new EmptyHolder();
        
        this.changed = false;
        return null;
    }
    
    @Override
    protected void onPostExecute(Object value) {
        if(this.changed) {
        	new YesNoDialog(this.activity, -1, R.string.yes_no_remove_sd_protection_ok, new StorageHelper$3$1(this));
        }
        else {
        	new YesNoDialog(this.activity, -1, R.string.yes_no_remove_sd_protection_nok, null, false, false);
        }
    }
}

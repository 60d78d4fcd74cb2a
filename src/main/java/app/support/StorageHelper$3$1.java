/*
 * Answer handler for the dialog StorageHelper$3 shows when changed is true: yes reboots the device
 * through AppUtils.rebootDevice, no does nothing.
 */
package app.support;

import app.billing.AppUtils;

import ccc71.colorpicker.YesNoDialog;

final class StorageHelper$3$1 implements YesNoDialog.Callback {
    final StorageHelper$3 owner;
    
    StorageHelper$3$1(StorageHelper$3 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onResult(boolean result) {
        if (result == true) {
        	AppUtils.rebootDevice(owner.activity.getApplicationContext());
        }
    }
    
}

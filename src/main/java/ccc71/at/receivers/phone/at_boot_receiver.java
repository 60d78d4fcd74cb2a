/*
 * Starts at_booter_service for every broadcast it receives, without checking the intent's action.
 */
package ccc71.at.receivers.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ccc71.at.services.at_booter_service;

public class at_boot_receiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		at_booter_service.start(context);
	}
}

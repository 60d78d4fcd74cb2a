/*
 * Receiver that implements ToggleListener and ignores every broadcast it receives.
 */
package ccc71.at.receivers.toggles;

import android.content.Context;
import android.content.Intent;

public class at_nfc extends at_toggle_receiver implements ToggleListener {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}

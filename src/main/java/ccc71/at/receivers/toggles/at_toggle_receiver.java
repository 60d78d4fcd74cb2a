/*
 * Empty abstract BroadcastReceiver base that toggle receivers such as at_nfc extend.
 */
package ccc71.at.receivers.toggles;

import android.content.BroadcastReceiver;

public abstract class at_toggle_receiver extends BroadcastReceiver {

}

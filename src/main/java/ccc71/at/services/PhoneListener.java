package ccc71.at.services;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import ccc71.at.receivers.phone.TunerState;

/**
 * Listens to the phone's signal strength and keeps the last level in TunerState.
 */
public class PhoneListener extends PhoneStateListener {
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		TunerState.signalLevel = signalStrength.getLevel();
		TunerState.maxSignalLevel = 4;
		TunerState.counter++;
	}
}

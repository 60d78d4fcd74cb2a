/*
 * Keeps tuner state in static fields shared process-wide, where -1 marks a type or state not yet
 * set. Every getter returns 0, the lifecycle calls do nothing, and isSupported and isReady answer
 * true while isAvailable answers false.
 */
package ccc71.at.receivers.phone;

import android.annotation.SuppressLint;

import ccc71.at.services.PhoneListener;

public class TunerState {
	public static TunerState instance;
	
	public static boolean active;
	public static PhoneListener listener;
	public static int signalLevel, maxSignalLevel, counter;
	public static boolean enabled;
	public static int sampleCount;
	public static int defaultSample = 1500;
	public static int sampleBase;
	/**
	 * The -1 default is never read here, since getType returns 0 regardless.
	 */
	public static int connectionType = -1;
	public static int secondaryType = -1;
	public static int activeState = -1;
	public static float scale;
	public static int offsetValue;
	public static int delayMs;
	public static int timeoutMs;
	/**
	 * Starts empty rather than null, so callers can use it without a null check.
	 */
	public static String label = "";

	public static void refresh() { }
	
	public static int getType() { return 0; }
	public static int getLevel() { return 0; }
	public static int getOffset() { return 0; }
	public static int getTimeout() { 
		return 0; 
	}
	
	public static int getDelay() {		
		return 0;
	}
	
	public static boolean isSupported() { return true; }
	
	@SuppressLint("InlinedApi")
	public static void registerCallbacks() {
	}
		
	public static void startPolling() {
	}

	public static void release() {
	}

	public static void stopPolling() {
	}
	
	public static boolean isAvailable() {
		return false;
	}

	public static boolean isReady() {
		return true;
	}
}

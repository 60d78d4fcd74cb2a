/*
 * Holds static values and status checks shared across callers; both checks always return false,
 * and clearStatus does nothing.
 */
package ccc71.at.receivers.phone;

import ccc71.at.views.LabelItem;

public final class PhoneSettings {
	
	public static void clearStatus() {
	}
	
	public static boolean isConnected() {
		return false;
	}
	
	public static boolean isLocked() {
		return false;
	}	
		
	public static int minValue, baseValue, maxValue;
	public static LabelItem radioInfo;
	
}

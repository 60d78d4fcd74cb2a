/*
 * Static holders for a mode, timeout, retry count and profile value.
 */
package ccc71.at.receivers.phone;

import ccc71.model.ValueBase;

public final class PhoneConfig {
	 	public static int mode;
	 	
	 	public static int timeout;

	 	public static int retryCount;

	 public static ValueBase profile;
}

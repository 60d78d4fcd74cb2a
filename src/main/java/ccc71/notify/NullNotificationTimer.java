/*
 * Static timer controls that do nothing: every query reports inactive, not paused and a count of
 * zero, and start, stop, clear and run have empty bodies.
 */
package ccc71.notify;

public final class NullNotificationTimer implements Runnable {
	
	public static boolean isActive() {
		return false;
	}
	
	public static boolean isPaused() {
		return false;
	}
	
	public static int getCount() {
		return 0;
	}
	
	public static void start() {
		
	}
	
	public static void stop() {
		
	}
	
	public static void clear() {
		
	}
	
	@Override
	public final void run() {
		
	}
}

/*
 * Two-method contract for objects that can be started and stopped.
 */
package ccc71.listener;

public interface Listener {
	void start();

	void stop();
}

/*
 * Two public flags, available and applied, both starting false.
 */
package ccc71.cpu;

public final class Flags {
	public boolean available;
	public boolean applied;

	public Flags() {
		this.available = false;
		this.applied = false;
	}
}

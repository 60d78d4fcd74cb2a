/*
 * Declares a one-method interface whose implementers return an int from provideId.
 */
package ccc71.at.activities;

public interface IdProvider {
	public abstract int provideId();
}

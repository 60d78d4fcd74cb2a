/*
 * Declares a contract for objects that report an integer identifier through getId.
 */
package ccc71.at.activities;

public interface Identifiable {
	public int getId();
}

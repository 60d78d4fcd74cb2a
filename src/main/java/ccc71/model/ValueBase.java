/*
 * Abstract base that gives every subclass one public text value.
 */
package ccc71.model;

public abstract class ValueBase {
	public String text;
}

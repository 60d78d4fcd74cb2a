/*
 * Holds one parsed attribute's name, string or decimal value, and record position.
 */
package ccc71.bxml;

public final class Attribute {
	int index;
	public String value;
	public String name;
}

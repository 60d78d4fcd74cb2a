/*
 * Holds one parsed start tag: name, namespace prefix and URI, source line, order index,
 * attributes.
 */
package ccc71.bxml;

import java.util.ArrayList;

public final class Element {
	
	public static int DEFAULT_INDEX = 1;
	int index;

	String prefix;
	int lineNumber;
	String namespaceUri;
	public String tagName;
	
	public ArrayList<Attribute> attributes = new ArrayList<Attribute>();
	
}

/*
 * Receives each start element as it is parsed, then one notice when parsing ends.
 */
package ccc71.bxml;

public interface ParseListener {
	void onNamespaceEnd();
	void onElement(Element element);
}

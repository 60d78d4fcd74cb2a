/*
 * One key and value decoded by BinaryParser, with its entry position.
 */
package ccc71.binaryfile;

public final class ParsedItem
{
	public String key;
	public String value; 
	int position;
}

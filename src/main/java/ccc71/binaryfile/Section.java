/*
 * One decoded section: index, flags, string-table name, parent, owner and items.
 */
package ccc71.binaryfile;

import java.util.ArrayList;

public final class Section
{
	public static int formatVersion = 1;

	int index;
	int flags;
	public String name;
	String parent;
	String owner;
	public ArrayList<ParsedItem> items = new ArrayList<ParsedItem>();
};

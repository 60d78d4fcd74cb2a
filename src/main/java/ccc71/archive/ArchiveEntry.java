/*
 * One listed item of an Archive: its name, its directory flag and its size.
 */
package ccc71.archive;

public interface ArchiveEntry {
	String getName();
	boolean isDirectory();
	long getSize();
}

/*
 * Pairs a name, which may be null, with a file item.
 */
package app.billing;

import ccc71.archive2.FileItem2;

public final class FileEntry {
	public String  name;
	public FileItem2 file;
	
	public FileEntry(String name, FileItem2 file) {
		this.name = name;
		this.file = file;
	}
}

/*
 * Holds a file together with a name, which may be null.
 */
package app.support;

import app.filesystem.FileInfo;

public final class FileEntry {
	public FileInfo file;
	public String name;

	public FileEntry(String name, FileInfo file) {
        super();
        this.name = name;
        this.file = file;
	}
}

package app.filesystem;

import ccc71.archive2.FileFactory;

/**
 * Gives the file object for a path: archive entries (zip://, tar://, gzip://), documents
 * (content://) or local files. ccc71.archive2.FileFactory is the one copy that picks them.
 */
public final class FileEntries {

	public static FileInfo get(String path) {
		return FileFactory.create(path);
	}

	public static FileInfo fromPath(String path) {
		return get(path);
	}
}

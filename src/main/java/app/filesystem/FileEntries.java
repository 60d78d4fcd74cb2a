package app.filesystem;

import ccc71.archive2.ArchiveFileItem;
import ccc71.archive2.DocumentFile;
import ccc71.archive2.LocalFile;

import java.io.File;

/**
 * Gives the file object for a path: archive entries (zip://, tar://, gzip://), documents
 * (content://) or local files.
 */
public final class FileEntries {

	public static FileInfo get(String path) {
		// The prefix picks the implementation: archive schemes, content URIs, or a local path. A
		// null path gives a LocalFile whose methods return false or null.
		if (path != null) {
			if (path.startsWith("zip://") || path.startsWith("tar://") || path.startsWith("gzip://")) {
				return new ArchiveFileItem(path);
			}
			if (path.startsWith("content://")) {
				return new DocumentFile(path);
			}
			return new LocalFile(path);
		}
		return new LocalFile((File) null);
	}

	public static FileInfo fromPath(String path) {
		return get(path);
	}
}

package app.filesystem;

import android.net.Uri;

import ccc71.archive.Archive;
import ccc71.archive2.FileItem;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shared view of local files, documents and archive entries (implemented by ccc71.archive2.FileItem
 * and its LocalFile, DocumentFile and ArchiveFileItem). exists() means the item is present, while
 * isValidLink() only means a backing reference (file, document or archive) is set.
 */
public interface FileInfo {
	/** The item at this item's real path (itself for archive entries). */
	FileInfo getLinkTarget();
	FileInfo getParentFile();
	/** Path of the parent, or null. */
	String getParent();
	boolean isDirectory();
	/** True if the absolute path differs from the real (link-resolved) path. */
	boolean isSymlink();
	/** True if the real (link-resolved) path is known. */
	boolean hasLink();
	String getRealPath();
	String getPath();
	/** Text to show for the item: full path, document uri or archive-name/inner-path. */
	String getTitle();
	String getAbsolutePath();
	Uri getUri();
	/** True for a regular file. */
	boolean isFile();
	/** True once a backing reference is set, even if the item is not present. */
	boolean isValidLink();
	boolean delete();
	/** True for items held on a real filesystem or a document provider (not inside an archive). */
	boolean isOnFileSystem();
	/** Drawable id of the item's icon. */
	int getIconResId();
	boolean touch();
	/** True if the item is present. */
	boolean exists();
	long getLength();
	/** Creates this folder and its parents, through root when available. */
	boolean mkdirs();
	/** Creates this folder; with useRoot, folder creation may fall back to lib3c and the shell. */
	boolean createFile(boolean useRoot);
	boolean renameTo(FileInfo dest);
	File getFile();
	FileInfo[] listFiles();
	FileInfo[] listFiles(FileItem.FileFilter filter);
	InputStream openInputStream();
	OutputStream openOutputStream();
	String getName();
	void resolveType();
	/** True if both stand for the same item (same path or same real path). */
	boolean isUnder(FileInfo other);
	/** The archive holding the item, or null. */
	Archive getSource();
}

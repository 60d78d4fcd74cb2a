/*
 * Declares the operations a file entry exposes. These cover navigation to parents, several path
 * forms and a URI, existence, visibility and permission queries, and type detection. They also
 * cover creation, deletion, renaming and copying, child listing with an optional
 * FileItem.FileFilter, and input and output streams. It holds no state and no behaviour; every
 * method is left to implementers.
 */
package ccc71.archive2;

import android.net.Uri;

import ccc71.archive.Archive;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileItem2 {
	public FileItem2 getParentItem();
	public FileItem2 getParent2();
	public boolean isLink();
	public boolean isSymlinkTarget();
	public String getCanonicalPath();
	public String getOwner();
	public String getPath();
	public String getDisplayPath();
	public String getAbsolutePath();
	public Uri getUri();
	public boolean isHidden();
	public boolean exists();
	public boolean delete();
	public boolean isWritable();
	public int getType();
	public boolean touch();
	public boolean isFile();
	public long getLength();
	public boolean canRead();
	/**
	 * The target is another FileItem2 rather than a name, so implementers receive the full
	 * destination entry.
	 */
	public boolean renameTo(FileItem2 child);
	public File getFile();
	public FileItem2[] listChildren();
	public InputStream openInputStream2();
	public OutputStream openOutputStream2();
	public String getName2();
	public boolean ensureExists(boolean folderOnly);
	public void detectType();
	public FileItem2[] listFiles(FileItem.FileFilter object);
	public boolean copyTo(FileItem2 file);
	public Archive getPermissions();
}

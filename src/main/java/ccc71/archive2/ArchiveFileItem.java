/*
 * Presents one entry of a zip, tar or gzip archive, or the archive's root, as a read-only file
 * item. The public constructor splits a URI into an archive file path and an entry path, opens the
 * archive through ArchiveFactory and looks the entry up; listFiles and getParentFile build further
 * items through the private constructor. Type, name, size and existence are derived from the found
 * entry, from entryPath, or from the archive file on disk when there is no entry. An empty
 * entryPath, or one of "/", stands for the archive root. Every write operation reports failure.
 */
package ccc71.archive2;

import android.util.Log;

import app.filesystem.FileEntries;
import app.filesystem.FileInfo;

import ccc71.archive.Archive;
import ccc71.archive.ArchiveEntry;
import ccc71.archive.ArchiveFactory;
import ccc71.archive.SingleFileEntry;
import ccc71.archive.TarArchiveEntry;
import ccc71.archive.GzipArchive;
import ccc71.archive.TarArchive;
import ccc71.archive.ZipArchive;
import ccc71.archive.ZipArchiveEntry;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class ArchiveFileItem extends FileItem {

	private Archive archive;
	/**
	 * Null when the lookup failed or when the item is a root that has no "/" entry; most methods
	 * then fall back to entryPath or to the archive file itself.
	 */
	private ArchiveEntry entry;
	/**
	 * Path inside the archive. A trailing slash marks a directory for resolveType even when entry
	 * is null.
	 */
	private String entryPath;
	
	public ArchiveFileItem(String uri) {
		String zipPath = null;
		// "zip://" and "tar://" take 6 characters, "gzip://" takes 7
		int start = uri.indexOf("://") + 3;
		int ind = uri.indexOf(":", start);
		if (ind != -1) {
			// entry path follows the colon
			zipPath = uri.substring(start, ind); // zip file in uri
			entryPath = uri.substring(ind + 1); // path inside the archive
		} else {
			{
				int gzindex = uri.indexOf(".gz");
				if (gzindex != -1) { // mm_units.tar.gz/
					if (gzindex + 3 < uri.length()) {
						zipPath = uri.substring(start, gzindex + 3);
						entryPath = uri.substring(gzindex + 4);
					} else {
						zipPath = uri.substring(start);
						entryPath = "";
					}
				} else {
					ind = uri.indexOf(".zip");
					if (ind == -1) {
						ind = uri.indexOf(".apk");
					}

					if (ind != -1) {
						if (ind + 4 < uri.length()) {
							zipPath = uri.substring(start, ind + 4);
							entryPath = uri.substring(ind + 5);
						} else {
							zipPath = uri.substring(start);
							entryPath = "";
						}
					} else {
						// no nested zip at all
						zipPath = uri.substring(start);
						entryPath = "";
					}
				}
			}
		}
		Log.v("android_tuner",
				"Got ZIP file " + zipPath + " SAMBA false" + " PATH "
						+ entryPath + " from " + uri);
		 
		archive = ArchiveFactory.open(zipPath);
		
		entry = archive.findEntry(entryPath);
		if (entry != null)
		{
			Log.v("android_tuner", "Accessing ZIP root " + entry.getName());
		} else {
			Log.v("android_tuner", "Accessing ZIP root without path " + entryPath.length());
		}

		// Only the root retries. entryPath becomes "/" only when that entry is found, so an empty
		// entryPath afterwards means a root without such an entry.
		if (entry == null && entryPath.length() == 0) {
			// retry with just root
			entry = archive.findEntry("/"); 
			if (entry != null) {
				entryPath = "/";
			}
			if (entry != null)
			{
				Log.v("android_tuner", "Now accessing ZIP root " + entry.getName());
			} else {
				Log.v("android_tuner", "Now accessing ZIP root still without path " + entryPath.length());
			}
		}
	}

	@Override
	public final Archive getSource() {
		return archive;
	}

	/**
	 * Used for children and parents. The archive is obtained again from ArchiveFactory by its path
	 * instead of reusing the given reference. With an entry, the type is fixed here, so
	 * resolveType does nothing later.
	 */
	private ArchiveFileItem(Archive archive, ArchiveEntry entry) {
		this.archive = ArchiveFactory.open(archive.getPath());
		this.entry = entry;
		
		if (this.entry != null) {
			this.entryPath = this.entry.getName();
			fileType = this.entry.isDirectory() ? FileType.DIRECTORY : FileType.REGULAR;
		} else {
			// A null entry means the root. The root entry is adopted only when the archive's first
			// entry is named "/"; otherwise entryPath stays empty.
			ArrayList<ArchiveEntry> entries = this.archive.getEntries();
			if (entries.size() != 0)
			{
				Log.v("android_tuner", "Accessing ZIP root " + entries.get(0).getName());
			} else {
				Log.v("android_tuner", "Accessing ZIP root " + entries.size() + " entries");
			}
			if (entries.size() != 0 && entries.get(0).getName().equals("/")) {
				// retry with just root
				this.entry = entries.get(0);
				this.entryPath = "/"; 
			} else {
				this.entryPath = "";
			}
		}
	}

	@Override
	public final void resolveType() {
		// Acts only while the type is UNSET, so it decides at most once. An entry path that is
		// missing from the archive and has no trailing slash leaves the type UNSET, and
		// isDirectory and isFile then both return false.
		if (fileType == FileType.UNSET && archive != null) {
			if (entryPath.length() == 0 || entryPath.endsWith("/")) { //$NON-NLS-1$
				fileType = FileType.DIRECTORY;
			} else if (entry != null) {
				if (entry.isDirectory()) {
					fileType = FileType.DIRECTORY;
				} else {
					fileType = FileType.REGULAR;
				}
			}
		}
	}

	@Override
	public final String getName() {
		if (archive != null) {
			String name = entryPath;
			// Example: "dir/sub/" loses its slash and yields "sub". "" or "/" yields "", which is
			// replaced by the archive file name, such as "a.zip".
			if (name.endsWith("/")) { //$NON-NLS-1$
				name = name.substring(0, entryPath.length() - 1);
			}
			int sep = name.lastIndexOf('/');
			if (sep != -1) {
				name = name.substring(sep + 1);
			}
			if (name.length() == 0 && archive.getPath() != null) {
				name = new File(archive.getPath()).getName();
			}
			return name;
		}
		return null;
	}

	@Override
	public final String getPath() {
		if (archive != null) {
			return entryPath;
		}
		return null;
	}

	@Override
	public final FileInfo[] listFiles(FileFilter filter) {
		// Every archive entry is scanned once. An entry is a child when its name lies under this
		// entry's name and the remainder has no slash or a single trailing one.
		ArrayList<ArchiveEntry> children = new ArrayList<ArchiveEntry>();
		ArrayList<ArchiveEntry> entries = archive.getEntries();
		int sz = entries.size();
		for (int i = 0; i < sz; ++i) {
			ArchiveEntry e = entries.get(i);
			String ename = e.getName();
			// With entry null, no prefix check is made and the full names are tested, so only
			// top-level names qualify.
			if (entry != null && !ename.startsWith(entry.getName())) {
				continue;
			}
			if (e.isDirectory()) {
				String s = ename.substring(entry != null ? entry
						.getName().length() : 0);
				// The directory's own entry leaves an empty remainder and is skipped.
				if (s.length() != 0) {
					int ind1 = s.indexOf('/');
					int ind2 = s.lastIndexOf('/');

					// only get files that are directly in our dir
					if (ind1 == -1
							|| (ind1 == ind2 && ind1 == s.length() - 1)) {
						// contains, judged by the entry class's equals, keeps a repeated entry
						// from being listed twice.
						if (!children.contains(e)) {
							children.add(e);
						}
					}
				}
			} else {
				String s = ename.substring(entry != null ? entry
						.getName().length() : 0);
				int ind1 = s.indexOf('/');
				int ind2 = s.lastIndexOf('/');

				// only get files that are directly in our dir
				if (ind1 == -1 || (ind1 == ind2 && ind1 == s.length() - 1)) {
					if (!children.contains(e)) {
						children.add(e);
					}
				}
			}
		}
		// Each child becomes its own item through the private constructor.
		FileInfo[] ret = new FileInfo[children.size()];
		sz = ret.length;
		for (int i = 0; i < sz; ++i) {
			ret[i] = new ArchiveFileItem(archive, children.get(i));
		}
		return ret;
	}

	@Override
	public final FileInfo getParentFile() {
		if (archive != null) {
			// At the root, the parent is the directory on disk that holds the archive file.
			if (entry == null || entry.getName().equals("/"))
				return FileEntries.get(new File(archive.getPath()).getParent());
			// java.io.File splits the entry name, e.g. "dir/sub/f.txt" gives "dir/sub". A
			// top-level name such as "f.txt" gives null, which leaves parentEntry null and makes
			// the new item the root.
			File parent = new File(entry.getName());
			String parentPath = parent.getParent();
			
			ArchiveEntry parentEntry = null;

			if (parentPath != null) {
				parentEntry = archive.findEntry(parentPath);
				// Directory entries may be stored with a trailing slash, so both spellings are
				// tried.
				if (parentEntry == null) {
					parentEntry = archive.findEntry(parentPath + "/"); //$NON-NLS-1$
				}
			}
			
			// When the archive has no entry for the parent directory, one of the same entry class
			// is built so the parent can still be listed. An empty parentPath leads to the root.
			if (parentEntry == null && parentPath != null && !parentPath.equals("")) { //$NON-NLS-1$
				if (entry instanceof ZipArchiveEntry)
					parentEntry = new ZipArchiveEntry(parentPath + "/"); //$NON-NLS-1$	
				else if (entry instanceof TarArchiveEntry)
					parentEntry = new TarArchiveEntry(parentPath + "/"); //$NON-NLS-1$	
				else if (entry instanceof SingleFileEntry)
					parentEntry = new SingleFileEntry(parentPath + "/"); //$NON-NLS-1$	
			}
			
			return new ArchiveFileItem(archive, parentEntry);
		}
		return null;
	}

	@Override
	public final String getRealPath() {
		// Computed once and cached in path. For archive items the real path is the same string as
		// getAbsolutePath, so isSymlink is false.
		if (path == null) {
			path = getAbsolutePath();
		}
		return path;
	}

	@Override
	public final long getLength() {
		// -1 marks a size not yet computed, and the first answer is kept for the item's lifetime.
		// A root without an entry reports the size of the archive file on disk.
		if (cachedSize != -1) {
			return cachedSize;
		}
		if (entry != null) {
			cachedSize = entry.getSize();
			return cachedSize;
		}
		if (archive != null) {
			File f = new File(archive.getPath());
			cachedSize = f.length();
			return cachedSize;
		}

		cachedSize = 0;
		return cachedSize;
	}

	@Override
	public final boolean exists() {
		if (archive != null) {
			// The archive file must exist on disk, and the item must be either a found entry or
			// the root.
			if (FileEntries.get(archive.getPath()).exists()) {
				if (entry != null) {
					return true;
				}
				else if (entryPath.length() == 0) {
					return true;
				}
			}
		}
		return false;
	}

	private String getArchiveType()
	{
		// Checked in this order and the first match wins. Any other archive class gives "unknown".
		if (archive instanceof TarArchive)
			return "tar";
		if (archive instanceof GzipArchive)
			return "gzip";
		if (archive instanceof ZipArchive)
			return "zip";
		return "unknown";
	}
	
	@Override
	public final String getAbsolutePath() {
		if (archive != null) {
			uriString = getArchiveType() + "://" + archive.getPath() + "/" + entryPath; //$NON-NLS-1$ //$NON-NLS-2$
			return uriString;
		}
		return null;
	}

	@Override
	public final String getTitle() {
		if (archive != null) {
			return getArchiveType() + "://" + new File(archive.getPath()).getName() + "/" + entryPath; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}

	@Override
	public final InputStream openInputStream() {
		if (archive != null) {
			Log.v("android_tuner", "Retrieving Input Stream for compressed file " + getPath() + " / " + (entry!=null?entry.getName():null));
			// For a root without an entry, null is passed on as is.
			return archive.openStream(entry);
		}
		return null;
	}

	@Override
	public final OutputStream openOutputStream() {
		// Archive items are read-only: opening for output, creating, renaming, touching and
		// deleting all report failure.
		return null;
	}

	@Override
	public final boolean createFile(boolean useRoot) {
		return false;
	}

	@Override
	public final boolean renameTo(FileInfo dest) {
		return false;
	}
	
	@Override
	public final boolean isUnder(FileInfo other) {
		// Tests whether other is the same item, by path or real path, rather than testing
		// containment.
		if (other instanceof FileItem) {
			return super.isSameFile((FileItem)other);
		}
		return false;
	}

	@Override
	public final FileInfo getLinkTarget() {
		// Returns this item itself, unlike getParentFile.
		return this;
	}
	
	@Override
	public final boolean touch() {
		return false;
	}

	@Override
	public final boolean isValidLink() {
		// Valid while the archive is open and the item is either the root or a found entry.
		return archive != null && archive.isOpen() && (entryPath.length() == 0 || entry != null);
	}

	@Override
	public final boolean delete() {
		return false;
	}

}

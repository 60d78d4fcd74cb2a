/*
 * Lists and reads zip files through ZipFile, whose random access gives each openStream call a
 * separate stream. loadEntries wraps every zip entry, then adds directory entries for parent
 * folders that the zip does not list. If the file failed to open, zipFile stays null, so nothing
 * is listed or opened. Equality and ordering go by path.
 */
package ccc71.archive;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipArchive implements Archive , Comparable{
	private ZipFile zipFile;
	private String path;
	/**
	 * getEntries hands out this same list, not a copy.
	 */
	public ArrayList<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();

	@Override
	public final int compareTo(Object arg0) {
		return compareEntries((ZipArchive) arg0);
	}

	public ZipArchive(String path) {
		// Loads entries at once; ArchiveFactory passes false and loads them itself after leaving
		// its lock.
		this(path, true);
	}
	
	ZipArchive(String path, boolean preLoad) {
		this.path = path;
		try {
			zipFile = new ZipFile(path);
			if (preLoad)
				loadEntries();
		} catch (Exception e) {
			Log.e("android_tuner","Failed to read ZIP file from " + path);
			if (zipFile != null) {
				try {
					zipFile.close ();
				} catch (IOException e1) {
				}
				zipFile = null;
			}
		}
	}
	
	public final boolean isOpen() {
		return zipFile != null;
	}
	
	public final boolean equals(Object o) {
		if (o instanceof ZipArchive)
			return compareEntries((ZipArchive) o) == 0;
		return false;
	}

	public final void loadEntries() {
		if (zipFile != null) {
			// Entries load once; a non-empty list makes later calls no-ops.
			if (entries.size() == 0) {
				ArrayList<String> missing = new ArrayList<String>();
				ArrayList<String> dirs = new ArrayList<String>();
				Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
				while (zipEntries.hasMoreElements()) {
					ZipEntry ze = zipEntries.nextElement();
					this.entries.add(new ZipArchiveEntry(ze));
					if (ze.isDirectory())
						dirs.add(ze.getName());
					int pos = ze.getName().lastIndexOf('/');
					String parent = null;
					if (pos != -1 ) {
						// Zip parents keep the trailing slash, e.g. "a/b/c.txt" gives "a/b/",
						// matching how zip directory entries are named.
						parent = ze.getName().substring(0, pos + 1);
						if (!missing.contains(parent)) {
							if (!dirs.contains(parent)) {
								missing.add(parent);
							} else {
								// The parent is already listed, so its own parent is checked
								// instead, e.g. "a/b/" gives "a/"; higher levels are left to the
								// walk below.
								pos = parent.lastIndexOf('/', parent.length() - 2);
								if (pos != -1) {
									String grandParent = parent.substring(0, pos + 1);
									if (!missing.contains(grandParent) && !dirs.contains(grandParent)) {
										missing.add(grandParent);
									}
								}
							}
						}
					}
				}
				// add directory entries for missing parents, walking up until one exists
				for (int i = 0, len = missing.size(); i < len; i++) {
					String missingDir = missing.get(i);
					// Starts from the whole name and cuts one level per pass: "a/b/c/", then
					// "a/b/", then "a/". The full scan also finds directories listed after their
					// contents and folders an earlier pass added.
					for (int p = missingDir.length() - 1; true; ) {
						missingDir = missingDir.substring(0, p + 1);
						boolean exists = false;
						for (int edx = 0, elen = this.entries.size(); edx < elen; edx++) {
							if (this.entries.get(edx).getName().equals(missingDir)) {
								exists = true;
								break;
							}
						}
						if (!exists) {
							ZipEntry missingEntry = new ZipEntry(missingDir);
							this.entries.add(new ZipArchiveEntry(missingEntry));
						} else {
							break;
						}
						p = missingDir.lastIndexOf('/', missingDir.length() - 2);
						if (p == -1)
							break;
					}
				}
			}
		}
	}

	public final String getPath() {
		return path;
	}

	public final ArrayList<ArchiveEntry> getEntries() {
		return entries;
	}

	/**
	 * Afterwards isOpen is false and openStream returns null, while the loaded entries stay
	 * listed.
	 */
	public final void close() {
		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (IOException e) {
			}
			zipFile = null;
		}
	}
	
	@Override
	protected final void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	private int compareEntries(ZipArchive arg0) {
		if (arg0 == null) 
			return 1;
		return path.compareTo(arg0.path);
	}

	public final ArchiveEntry findEntry(String name) {
		ArchiveEntry result = null;
		for (int i = 0, cnt = entries.size(); i < cnt; i++) {
			if (entries.get(i).getName().equals(name)) {
				result = entries.get(i);
				break;
			}
		}
		
		return result;
	}

	public final InputStream openStream(ArchiveEntry entry) {
		try {
			if (zipFile != null && entry != null) {
				// The cast holds for every ZipArchiveEntry, since it extends ZipEntry.
				return zipFile.getInputStream((ZipEntry) entry);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}

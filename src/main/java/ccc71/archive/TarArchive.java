/*
 * Reads a tar file, plain or gzip-compressed, through one forward-only TarInputStream that the
 * archive owns. loadEntries walks that stream once, storing each entry with the byte count reached
 * before it. It then appends folders for parents the tar never lists. When the stream has already
 * passed the wanted entry, openStream reopens the file and skips ahead. It then reads headers
 * until it meets the entry and returns the shared stream. Equality and ordering go by path.
 */
package ccc71.archive;

import android.util.Log;

import app.filesystem.FileEntries;
import org.kamranzafar.jtar.TarEntry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public final class TarArchive implements Archive, Comparable {
	private ArrayList<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
	private TarInputStream tarStream;
	private boolean gzipped = false;
	private String path;
	/**
	 * Holds one count per real tar entry, in the same order as entries; the first is 0.
	 */
	private ArrayList<Long> entryOffsets = new ArrayList<Long>();

	@Override
	public final int compareTo(Object arg0) {
		return compareEntries((TarArchive) arg0);
	}

	public final boolean isOpen() {
		return tarStream != null;
	}
	
	public final boolean equals(Object o) {
		if (o instanceof TarArchive)
			return compareEntries((TarArchive) o) == 0;
		return false;
	}

	public final void loadEntries() {		
		// Runs once: a non-empty list makes later calls no-ops, and an unopened stream leaves the
		// list empty.
		if (tarStream != null && entries.size() == 0) {
			TarArchiveEntry tae = null;
			String last = null;
			ArrayList<String> missing = new ArrayList<String>();
			ArrayList<String> dirs = new ArrayList<String>();
			try {				
				long prev = 0;
				while (true) {
					TarEntry entry = tarStream.getNextEntry();
					if (entry == null)
						break;
					if (entry.getName().equals(".") || entry.getName().equals("./"))
						continue;
					// a repeated name replaces the previous entry
					if (last != null && last.equals(entry.getName())) {
						// Only a name equal to the one just before counts. tae is that previous
						// object, removed by identity, and its offset is the last one, so both
						// lists stay aligned.
						entries.remove(tae);
						entryOffsets.remove(entryOffsets.size() - 1);
					}
					if (entry.isDirectory()) {
						String name = entry.getName();
						if (name.endsWith("/"))
							name = name.substring(0, name.length() - 1);
						// Stored without the slash to match the parent walk's form, and before
						// that walk so that "a/b/" is not reported missing as "a/b".
						dirs.add(name); 
					}
					String parent = entry.getName(); 
					int pos = parent.lastIndexOf('/');
					// E.g. "a/b/c.txt" checks "a/b", then "a".
					while (pos != -1) {
						parent = parent.substring(0, pos);
						if (!missing.contains(parent) && !dirs.contains(parent)) {
							Log.d("android_tuner","Found missing directory " + parent);
							missing.add(parent);
						}
						pos = parent.lastIndexOf('/');
					}
					tae = new TarArchiveEntry(entry);
					entries.add(tae);
					last = entry.getName();
					entryOffsets.add(prev);
					// getBytesRead first closes the current entry, so prev counts past this
					// entry's data.
					prev = tarStream.getBytesRead();
				}
				// Added directories get no offset, so the two lists differ in size afterwards.
				for (int i = 0, len = missing.size(); i < len; i++) {
					String missingDir = missing.get(i);
					missingDir = missingDir + "/";
					TarArchiveEntry missingEntry = new TarArchiveEntry(missingDir);
					entries.add(missingEntry);
				}
			} catch (IOException e) {
				Log.e("android_tuner", "Failed to parse tar file", e);
				entries.clear();
				entryOffsets.clear();
			} 
		}
	}

	public final String getPath() {
		return path;
	}

	public final ArrayList<ArchiveEntry> getEntries() {
		return entries;
	}

	@Override
	protected final void finalize() throws Throwable {
		if (tarStream != null) {
			try {
				tarStream.closeSource();
			} catch (IOException e) {
			}
			tarStream = null;
		}
		super.finalize();
	}
	
	private int compareEntries(TarArchive arg0) {
		if (arg0 == null)
			return 1;
		return path.compareTo(arg0.path);
	}

	TarArchive(String path) {
		this.path = path;
		// Gzip is tried first; GZIPInputStream rejects data without a gzip header, so the catch
		// closes that source and reopens the file as plain tar.
		gzipped = true; 
		try {
			InputStream source = null;
			try {
				source = FileEntries.fromPath(this.path).openInputStream();
				tarStream = new TarInputStream(gzipped ? new GZIPInputStream(source) : source);
			} catch (Exception e) {
				if (source != null) {
					try {
						source.close();
					} catch (IOException e1) {
					}
				}
				gzipped = false;
				tarStream = new TarInputStream(FileEntries.fromPath(this.path).openInputStream());
			}
		} catch (Exception e) {
			// Reached when the plain open also fails; tarStream is then null and isOpen is false.
			Log.e("android_tuner","Failed to read TAR file from " + path, e);
			try {
				if (tarStream != null) {
					tarStream.closeSource ();
				}
			} catch (IOException e1) {
			}
		}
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
			if (entry != null) {
				// Folders added for missing parents come last and have no offset.
				int len = entryOffsets.size();
				if (len <= entries.size()) {
					for (int i = 0; i < len; i++) {
						// equals is identity here, so entry must be an object taken from this
						// archive's list.
						if (entries.get(i).equals(entry)) {
							// reopen the archive when the stream is already past the entry
							if (tarStream.getBytesRead() > entryOffsets.get(i)) {
								// The fresh stream is opened from the path, gzip-wrapped if the
								// constructor found gzip, and then skipped to the stored count.
								tarStream.closeSource();
								tarStream = new TarInputStream(gzipped ? new GZIPInputStream(new FileInputStream(path)) :
									new FileInputStream(path));
								tarStream.skip(this.entryOffsets.get(i));
							}
							break;
						}
					}
				}
				
				// A folder added for a missing parent has no TarEntry, so no header matches it and
				// the scan ends with null.
				while (true) {
					TarEntry temp = tarStream.getNextEntry();
					if (temp == null) {
						return null;
					}
					if (temp.equals(((TarArchiveEntry)entry).tarEntry) && temp.getSize() == entry.getSize()) {
						return tarStream;
					}
				}
			} 
			return tarStream;
		} catch (IOException e) {
			Log.e("android_tuner","Failed to get input stream for tar entry " + entry.getName(), e);
		}
		return null;
	}
}

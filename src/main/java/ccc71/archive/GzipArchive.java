/*
 * Presents a gzip file as an archive with a single entry, named after the file minus its last
 * extension. The constructor opens one GZIPInputStream that every caller shares, and openStream
 * returns that stream. openStream reopens it from the path when it is closed or was never opened.
 * Equality and ordering go by path alone.
 */
package ccc71.archive;

import android.util.Log;

import app.filesystem.FileEntries;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public final class GzipArchive implements Archive, Comparable {
	private String name;
	private GZIPInputStream gzipStream;
	private String path;
	private SingleFileEntry entry;

	@Override
	public final int compareTo(Object arg0) {
		return compareEntries((GzipArchive) arg0);
	}

	public final boolean isOpen() {
		return gzipStream != null;
	}
	
	public final boolean equals(Object o) {
		if (o instanceof GzipArchive)
			return compareEntries((GzipArchive) o) == 0;
		return false;
	}

	public final void loadEntries() {
		entry = new SingleFileEntry(name);
	}

	public final String getPath() {
		return path;
	}

	public final ArrayList<ArchiveEntry> getEntries(){
		ArrayList<ArchiveEntry> result = new  ArrayList<ArchiveEntry>();
		result.add(entry);
		return result;
	}

	@Override
	protected final void finalize() throws Throwable {
		if (gzipStream != null) {
			try {
				gzipStream.close();
			} catch (IOException e) {
			}
			gzipStream = null;
		}
		super.finalize();
	}
	
	private int compareEntries(GzipArchive arg0) {
		if (arg0 == null)
			return 1;
		return path.compareTo(arg0.path);
	}

	GzipArchive(String path) {
		this.path = path;
		File file = new File(path);
		this.name = file.getName();
		// E.g. "boot.img.gz" gives the entry name "boot.img"; a name without a dot is kept whole.
		int pos = this.name.lastIndexOf('.');
		if (pos != -1)
			this.name = this.name.substring(0, pos);

		InputStream rawStream = null;
		try {
			rawStream = FileEntries.fromPath(path).openInputStream();
			// GZIPInputStream reads the gzip header on construction, so a non-gzip file fails here
			// and gzipStream stays null, making isOpen false.
			gzipStream = new GZIPInputStream(rawStream);
		} catch (Exception e) {
			Log.e("android_tuner","Failed to read TAR file from " + path, e);
			try {
				if (gzipStream != null) {
					gzipStream.close ();
				} else if (rawStream != null) {
					rawStream.close();
				}
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * The requested name is ignored; each call builds a new entry carrying the single name.
	 */
	public final ArchiveEntry findEntry(String name) {
		return new SingleFileEntry(this.name);
	}

	public final InputStream openStream(ArchiveEntry entry) {
		entry.getName().equals(this.entry.getName());
		try {
			// available() throws on a closed stream, and a null stream throws too, so both cases
			// reach the reopen below.
			gzipStream.available();
		} catch (Exception e1) {
			try {
				if (gzipStream != null)
					gzipStream.close();
			} catch (IOException e) {
			} 
			try {
				gzipStream = new GZIPInputStream(FileEntries.fromPath(path).openInputStream());
			} catch (Exception e) {
				Log.e("android_tuner","Failed to re-open closed single Input Stream for compressed file " + entry.getName() + ": " +
						gzipStream, e);				
			}
		}
		// A stream that is still open comes back as is, at wherever earlier reads left it.
		return gzipStream;
	}

}

/*
 * Opens archives by path and caches one instance per path in a static registry, together with a
 * count of opens. Opening a path that is already registered raises its count and returns the
 * cached archive. Otherwise the extension picks the reader and the new archive is registered, and
 * its entries are then loaded outside the lock.
 */
package ccc71.archive;

import java.util.ArrayList;
import java.util.Locale;

public final class ArchiveFactory {
	
	private static ArrayList<Archive> openArchives = new ArrayList<Archive>();
	private static final ArrayList<Integer> refCounts = new ArrayList<Integer>();
	
	public static Archive open(String path) {
		Archive result = null;
		Archive ae = null;
		
		if (path.endsWith("//")) path = path.substring(0, path.length() - 1); 
		
		// refCounts serves as the lock and stays index-aligned with openArchives, so any removal
		// is made in both lists.
		synchronized (refCounts) {
			for (int i = 0, len = openArchives.size(); i < len; i++) {
				ae = openArchives.get(i);
				if (ae == null) {
					refCounts.remove(i);
					openArchives.remove(i);
					i--; len--;
				} else {
					if (ae.getPath().equals(path)) {				
						refCounts.set(i, refCounts.get(i) + 1);
						return ae;
					}
				}
			}
			String lowerPath = path.toLowerCase(Locale.getDefault());
			if (lowerPath.endsWith(".zip")) {
				result = new ZipArchive(path, false);
			} else if (lowerPath.endsWith(".gzip") || (lowerPath.endsWith(".gz") && !lowerPath.endsWith(".tar.gz"))) {
				result = new GzipArchive(path);
			} else if (lowerPath.endsWith(".tar") || lowerPath.endsWith(".tar.a") || lowerPath.endsWith(".tar.gz") || 
					lowerPath.endsWith(".win") || lowerPath.endsWith(".win000") || lowerPath.endsWith(".win001") || lowerPath.endsWith(".win002")) {
				result = new TarArchive(path);
			} else
				result = new ZipArchive(path, false);
			openArchives.add(result);
			refCounts.add(1);
		}
		// A loading failure is swallowed and the archive is still returned, possibly with no
		// entries.
		try {
			result.loadEntries();
		} catch (Throwable t) {
		}
		return result;
	}
}

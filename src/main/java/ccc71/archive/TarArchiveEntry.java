/*
 * Wraps a tar library TarEntry, or just a name for a folder the tar never lists. The directory
 * flag and the size come from the TarEntry when one is present.
 */
package ccc71.archive;

import org.kamranzafar.jtar.TarEntry;

public final class TarArchiveEntry implements ArchiveEntry , Comparable {
	TarEntry tarEntry;

	public final int compareTo(Object arg0) {
		TarArchiveEntry arg1 = (TarArchiveEntry) arg0;
		// A null argument sorts after this entry.
		if (arg1 == null)
			return -1;
		return this.name.compareTo(arg1.name);
	}
	
	TarArchiveEntry(TarEntry tarEntry) {
		super();
		this.tarEntry = tarEntry;
		if (tarEntry != null) {
			this.name = tarEntry.getName();
		}
	}
	
	public TarArchiveEntry(String name) {
		this.name = name;
	}

	private String name;

	/* (non-Javadoc)
	 * @see ccc71.archive.ArchiveEntry#getName()
	 */
	public final String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see ccc71.archive.ArchiveEntry#isDirectory()
	 */
	public final boolean isDirectory() {
		if (tarEntry != null)
			return tarEntry.isDirectory();
		// Without a TarEntry, a trailing slash marks a directory, as in the names given to added
		// parent folders.
		if (name != null)
			return name.endsWith("/");
		return false;
	}

	/* (non-Javadoc)
	 * @see ccc71.archive.ArchiveEntry#getSize()
	 */
	public final long getSize() {
		if (tarEntry != null)
			return tarEntry.getSize();
		return 0;
	}

}

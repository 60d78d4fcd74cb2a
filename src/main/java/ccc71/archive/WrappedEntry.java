/*
 * Archive entry backed either by a TarItem, whose name, size and directory flag it reports, or by
 * a bare name, which has size zero and is a directory only when ending in "/" (so "docs/" is one).
 * Entries sort by name.
 */
package ccc71.archive;

import ccc71.tar.TarItem;

public final class WrappedEntry implements ArchiveEntry, Comparable {
	TarItem entry;
	private String name = null;

	@Override
	public int compareTo(Object obj) {
		WrappedEntry zze = (WrappedEntry)obj;
		if (zze == null)
			return -1;
		return name.compareTo(zze.name);
	}

	WrappedEntry(TarItem entry) {
		this.entry = entry;
		if (this.entry != null)
			name = this.entry.getName();
	}
	
	public WrappedEntry(String nme) {
		name = nme;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isDirectory() {
		if (entry != null)
			return entry.isDirectory();
		if (name != null)
			return name.endsWith("/");
		return false;
	}

	@Override
	public long getSize() {
		if (entry != null)
			return entry.getSize();
		return 0;
	}	
}

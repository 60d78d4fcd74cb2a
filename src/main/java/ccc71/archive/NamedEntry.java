/*
 * Archive entry holding only a name, always reporting size zero and not a directory.
 */
package ccc71.archive;

public final class NamedEntry implements ArchiveEntry {
	private String name = null;
	
	public NamedEntry(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}
}

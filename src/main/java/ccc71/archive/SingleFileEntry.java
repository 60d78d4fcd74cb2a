/*
 * Named entry for single-file archives; it is never a directory and always reports size 0.
 */
package ccc71.archive;

public final class SingleFileEntry implements ArchiveEntry {
	
	private String name;

	public SingleFileEntry(String name) {
		super();
		this.name = name;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final boolean isDirectory() {
		return false;
	}

	@Override
	public final long getSize() {
		return 0;
	}

}

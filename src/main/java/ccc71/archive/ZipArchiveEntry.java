/*
 * A ZipEntry that also satisfies ArchiveEntry, so ZipArchive can pass its entries straight to
 * ZipFile.
 */
package ccc71.archive;

import java.util.zip.ZipEntry;

public final class ZipArchiveEntry extends ZipEntry implements ArchiveEntry {
	
	ZipArchiveEntry(ZipEntry source) {
		super(source);
	}
	
	public ZipArchiveEntry(String location) {
		super(location);
	}
}

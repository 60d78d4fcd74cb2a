/*
 * Contract shared by the zip, gzip and tar readers that ArchiveFactory hands out.
 */
package ccc71.archive;

import java.io.InputStream;
import java.util.ArrayList;

public interface Archive {
	ArchiveEntry findEntry(String name);
	InputStream openStream(ArchiveEntry archiveEntry);
	String getPath();
	ArrayList<ArchiveEntry> getEntries();
	void loadEntries();
	boolean isOpen();
}

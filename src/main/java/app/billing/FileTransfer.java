/*
 * Holds the settings and item list for one transfer between a source and a target: the overwrite
 * and skip-existing choices, a finished flag and a listener. addEntries wraps each given item in a
 * FileEntry with no name and returns the same object, so calls can be chained.
 */
package app.billing;

import ccc71.archive2.FileItem2;
import ccc71.ui.ObjectCallback;

import java.util.ArrayList;

public final class FileTransfer
{
    public ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
	ArrayList<FileItem2> files = new ArrayList<FileItem2>();
	FileItem2 source;
	public FileItem2 target;
	boolean overwrite;
	boolean finished;
	boolean skipExisting;
	ObjectCallback listener;
	
	public FileTransfer(FileItem2 source, boolean overwrite, FileItem2 target,
			boolean skipExisting, ObjectCallback callback)
	{
		this.overwrite = overwrite;
		this.source = source;
		this.target = target;
		this.finished = false;
		this.skipExisting = skipExisting;
		this.listener = callback;
		this.files = new ArrayList<FileItem2> ();
	}
	
	public FileTransfer addEntries(ArrayList<FileItem2> entries) {
		int count = entries.size();
		for (int i = 0; i < count; i++)
			this.entries.add(new FileEntry(null, entries.get(i)));
		return this;
	}
}

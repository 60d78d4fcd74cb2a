/*
 * Holds the source, target, flags and completion callback of one file operation, plus the list of
 * entries to process. The constructor only stores its arguments and starts with empty lists and
 * done set to false. addFiles fills items and returns this, so calls can be chained after
 * construction.
 */
package app.support;

import ccc71.base3.ValueCallback;
import app.filesystem.FileInfo;

import java.util.ArrayList;

public final class FileOperation {
	public ArrayList<FileEntry> items;
	ArrayList<FileInfo> files;
	boolean installSourceFromAssets;
	FileInfo source;
	public FileInfo target;
	boolean done;
	boolean keepFullPaths;
	ValueCallback listener;

	public FileOperation(FileInfo file, boolean installSourceFromAssets, FileInfo target, boolean keepFullPaths, ValueCallback cb) {
        this.items = new ArrayList<FileEntry>();
        this.files = new ArrayList<FileInfo>();

        this.installSourceFromAssets = installSourceFromAssets;
        this.source = file;
        this.target = target;
        this.done = false;
        this.keepFullPaths = keepFullPaths;
        this.listener = cb;
        this.files = new ArrayList<FileInfo>();
	}

	/**
	 * Appends in list order, each with a null name; an empty list leaves items unchanged, and a
	 * null list throws.
	 */
	public final FileOperation addFiles(ArrayList<FileInfo> list) {
	    int len = list.size();
        for(int i = 0; i < len; ++i) {
        	items.add(new FileEntry(null, list.get(i)));
        }
        return this;
	}
}

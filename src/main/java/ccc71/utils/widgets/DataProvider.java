package ccc71.utils.widgets;

import app.filesystem.FileInfo;

/**
 * Sink for FileInfo entries, with clear and a count.
 */
public interface DataProvider {
    void clear();
    void addData(FileInfo item);
    int getCount();
}

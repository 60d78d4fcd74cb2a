package ccc71.utils.widgets;

import ccc71.archive2.FileItem2;

/**
 * Sink for FileItem2 entries, with clear and a count.
 */
public interface DataProvider {
    void clear();
    void addData(FileItem2 item);
    int getCount();
}

/*
 * Interface for a holder of counted content that can be reset or given a FileInfo dataset.
 */
package ccc71.utils.widgets;

import app.filesystem.FileInfo;

public interface ContentHost {
	int getCount();
	void reset();
	void setDataset(FileInfo thiz);
}

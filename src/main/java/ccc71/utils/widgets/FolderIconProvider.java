/*
 * Supplies a folder icon resource id through the DataProvider interface and ignores any data
 * added; getCount returns the collection or up-folder drawable, chosen by preferences read once at
 * construction.
 */
package ccc71.utils.widgets;

import ccc71.at.at_application;
import app.filesystem.FileInfo;
import ccc71.pmw2.R;

public class FolderIconProvider implements DataProvider {
    private boolean useCollections = at_application.useCollectionIcons();
    private boolean lightTheme = at_application.isLightTheme();
	
	@Override
	public void clear() {

	}
	@Override
	public void addData(FileInfo fileItem) {

	}

	@Override
	public final int getCount() {
		if (useCollections) {
			if (lightTheme)
				return R.drawable.collections_collection_light;
			return R.drawable.collections_collection;
		}
    	return R.drawable.up_folder;
    }
}

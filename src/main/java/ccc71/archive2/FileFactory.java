package ccc71.archive2;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A factory of file objects.
 * 
 */
public final class FileFactory 
{
    /**
     * 
     * @param path
     *        the path of file to be returned.
     * @return the FileItem matching the given path.
     */
    public static FileItem2 create(String path) {
    	// The prefix picks the implementation: archive schemes, content URIs, or a local path. A
    	// null path gives a LocalFile whose methods return false or null.
    	if (path != null) {
	    	if (path.startsWith("zip://") || path.startsWith("tar://") || path.startsWith("gzip://")) {
	    		return new ArchiveFileItem(path);
	    	}
	        if (path.startsWith("content://")) {
	            return new DocumentFile(path);
	        }
	        return new LocalFile(path);
    	}
        return new LocalFile((File) null);
    }

	public static FileItem2[] listAll(String[] paths) {
		List<FileItem2> all = new ArrayList<FileItem2>();
		// Folders that list null are logged and skipped. Results are joined in path order, and
		// duplicates are kept.
		for (String path : paths) {
			FileItem2 file = FileFactory.create(path);
			FileItem2[] list = file.listChildren();
			if (list != null) {
				all.addAll(Arrays.asList(list));
				Log.w("android_tuner","Listed "+list.length+" under "+file.getDisplayPath());
			}
			else {
				Log.w("android_tuner","No file under "+file.getDisplayPath());
			}
		}
		Log.w("android_tuner","Listed "+all.size()+" under "+paths.length+" folders");
		return all.toArray(new FileItem2[all.size()]);
	}
}

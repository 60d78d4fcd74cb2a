package ccc71.archive2;

import android.util.Log;

import app.filesystem.FileInfo;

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
    public static FileInfo create(String path) {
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

	/**
	 * Entries keep the order of the paths, then the listing order. A null listing is logged and
	 * contributes nothing, so folders of 3 and 0 entries give an array of 3.
	 */
	public static FileInfo[] listAll(String[] paths) {
		List<FileInfo> all = new ArrayList<FileInfo>();
		for (String path : paths) {
			FileInfo file = FileFactory.create(path);
			FileInfo[] list = file.listFiles();
			if (list != null) {
				all.addAll(Arrays.asList(list));
				Log.w("android_tuner","Listed "+list.length+" under "+file.getTitle());
			}
			else {
				Log.w("android_tuner","No file under "+file.getTitle());
			}
		}
		Log.w("android_tuner","Listed "+all.size()+" under "+paths.length+" folders");
		return all.toArray(new FileInfo[all.size()]);
	}
}

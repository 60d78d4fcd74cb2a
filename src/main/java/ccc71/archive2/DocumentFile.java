/*
 * Wraps an Android support-library DocumentFile so storage-access documents can be used as
 * FileItem entries. The wrapped document comes from a path string, chosen by API level, from a
 * FileInfo through StorageHelper, or directly from a listed child or parent. Every query or action
 * goes through the wrapped document and returns false, null, "" or an empty array when it is null.
 * listFiles fills the cached time, size and type of each child so later getLength calls need no
 * query. renameTo clears the uriString and path caches, and getAbsolutePath and getRealPath
 * rebuild them from the document URI.
 */
package ccc71.archive2;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.filesystem.FileInfo;
import app.support.StorageHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a support DocumentFile. When the document is null, queries return false, null, "" or an empty array
 * instead of failing.
 */
public final class DocumentFile extends FileItem {
	/**
	 * May be null when the path or FileInfo could not be resolved to a document, which is why each
	 * method tests it first.
	 */
	android.support.v4.provider.DocumentFile document;

	DocumentFile(android.support.v4.provider.DocumentFile document) {
		this.document = document;
	}
	public DocumentFile(String path) {
		super();

		// Lollipop and later read the path as a tree URI and KitKat as a single-document URI.
		// Older releases treat the same string as a plain file path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			document = android.support.v4.provider.DocumentFile.fromTreeUri(getContext(), Uri.parse(path));
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			document = android.support.v4.provider.DocumentFile.fromSingleUri(getContext(), Uri.parse(path));
		else
			document = android.support.v4.provider.DocumentFile.fromFile(new File(path));
	}
	public DocumentFile(FileInfo file) {
		document = StorageHelper.getDocumentFile(getContext(), file);
	}

	@Override
	public boolean exists() {
		if (document != null) {
			return document.exists();
		}
		return false;
	}

	@Override
	public boolean isOnFileSystem() {
		return true;
	}
	
	@Override
	public boolean isValidLink() {
		return document != null;
	}
	
	@Override
	public boolean delete() {
		if (document != null)
			return document.delete();
		return false;
	}

	@Override
	public FileInfo getParentFile() {
		return getParentDocument();
	}
	
	/**
	 * Returns true only when findFile locates this name under the parent document. If the name is
	 * missing, the parent goes through the same check first and the lookup is repeated. The
	 * recursion ends at a parent whose document is null, which yields false.
	 */
	@Override
	public boolean createFile(boolean useRoot) {
		if (document != null) {
			DocumentFile parent = (DocumentFile) getParentDocument();
			if (parent.document != null) {
				android.support.v4.provider.DocumentFile current = parent.document.findFile(getName());
				if (current == null) {
					if (parent.createFile(false) == false) //try to create parent
						return false; 
					current = parent.document.findFile(getName());
				}
				return current != null;
			}
		}
		
		return false;
	}

	@Override
	public String getName() {
		if (document != null)
			return document.getName();
		return null;
	}

	@Override
	public String getPath() {
		if (document != null && document.getUri() != null)
			return document.getUri().toString();
		return "";
	}
	
	@Override
	public String getExtension() {
		if (document != null && document.getType() != null) {
			String name = document.getType();
			// The MIME type's subtype stands for the extension, so "audio/mpeg" gives "mpeg".
			// Without a slash the whole type comes back.
			int pos = name.indexOf("/");
			if (pos != -1)
				return name.substring(pos+1);
			return name;
		}
		// Used only when there is no document or it reports no MIME type.
		return super.getExtension();
	}

	
	/**
	 * An existing document that is neither a directory nor a file stays UNSET, the same as a null
	 * document.
	 */
	@Override
	public void resolveType() {
		if (document == null)
			fileType = FileType.UNSET;
		else if (document.isDirectory())
			fileType = FileType.DIRECTORY;
		else if (document.isFile())
			fileType = FileType.REGULAR;
		else
			fileType = FileType.UNSET;
	}
	
	@Override
	public boolean touch() {
		return false;
	}

	@Override
	public FileInfo[] listFiles(FileFilter filter2) {
		// Children with a null name are skipped. Each remaining child is wrapped with its
		// modification time. Size is cached only for files, and anything that is not a file is
		// typed DIRECTORY.
		if (document != null) {
	    	List<FileInfo> fileList = new ArrayList<FileInfo>();
	    	Log.v("android_tuner","Listing files under document: "+document.getUri().toString());
	    	for (android.support.v4.provider.DocumentFile child : document.listFiles()) {
	    		if (child.getName() == null) continue;
	    		Log.v("android_tuner","Found file: "+getPath()+"/"+child.getName());

	    		DocumentFile file = new DocumentFile(child);
	    		file.cachedTime = child.lastModified();
	    		if (child.isFile())
	    			file.cachedSize = child.length();
	    		file.fileType = child.isFile() ? FileType.REGULAR : FileType.DIRECTORY;
	    		fileList.add(file);
	    	}
			return fileList.toArray(new FileInfo[fileList.size()]);

		}
		return new FileInfo[0];
	}

	
	/**
	 * Never returns null: a missing document or parent gives a wrapper around null, so callers
	 * such as createFile can test its document field directly.
	 */
	private FileItem getParentDocument() {
		return new DocumentFile(document != null ? document.getParentFile() : null);
	}

	@Override
	public String getRealPath() {
		// Lazily set to the document URI string and kept until renameTo clears it.
		if (path == null) {
			path = getAbsolutePath();
		}
		return path;
	}

	
	@Override
	public long getLength() {
		// -1 means unknown; listFiles may already have filled it. A null document returns 0
		// without caching, so a later call queries again.
		if (cachedSize != -1) return cachedSize;
		
		if (document != null) {
			cachedSize = document.length();
			return cachedSize;
		}
		return 0;
	}
	
	@Override
	public boolean renameTo(FileInfo dest) {
		if (document != null) {
			// Only the destination's name is used, so the document is renamed within its current
			// parent.
			boolean ret = document.renameTo(dest.getName());
			if (ret) {
				// Cleared because the rename can change the document URI, and both caches are
				// rebuilt from it on next use.
				uriString = null;
				path = null;
			}
			return ret;
		}
		return false;
	}

	@Override
	public String getAbsolutePath() {
		if (uriString == null && document != null)
			uriString = document.getUri().toString();
		return uriString;
	}
	@Override
	public String getTitle() {
		return getAbsolutePath();
	}
	@Override
	public InputStream openInputStream() {
		try {
			// Opened through the ContentResolver on the document URI. FileNotFoundException is
			// logged and turned into a null return, the same as a null document.
			if (document != null)
				return getContext().getContentResolver().openInputStream(document.getUri());
		}
		catch (FileNotFoundException e) {
			Log.w("android_tuner","Error opening document input stream",e);
		}
		return null;
	}
	@Override
	public OutputStream openOutputStream() {
		try {
			if (document != null)
				return getContext().getContentResolver().openOutputStream(document.getUri());
		}
		catch (FileNotFoundException e) {
			Log.w("android_tuner","Error opening document output stream",e);
		}
		return null;
	}
	
	@Override
	public Uri getUri() {
		if (document != null)
			return document.getUri();
		return null;
	}
}

/*
 * Wraps a java.io.File and gives each operation up to three attempts. The plain File API goes
 * first. When ShellRunner.suAvailable is set, lib3c helpers or shell commands follow. Last comes a
 * DocumentFile that StorageHelper resolves for the same location. listFiles falls back to parsing
 * ls-style lines from lib3c.listDir and fills each child's cached size, time, type and path. The
 * cachedSize, cachedTime, fileType, path (resolved real path) and uriString (absolute path) caches
 * come from FileItem; renameTo resets the path caches after pointing at the new file.
 */
package ccc71.archive2;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import ccc71.at.at_application;
import ccc71.lib.lib3c;
import ccc71.cpu.ShellRunner;
import app.billing.AppUtils;
import app.filesystem.FileInfo;
import app.support.StorageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class LocalFile extends FileItem {

	/**
	 * Null means no file at all; every method checks it and returns false, null or an empty
	 * result.
	 */
	private File file;
	
	public LocalFile(File file) {
		super();
		this.file = file;
	}
	
	public LocalFile(String path) {
		super();
		file = new File(path);
	}
	
	
	@Override
	public boolean exists() {
		if (file != null) {
			if (file.exists()) {
				return true;
				
			}
			// Reached only when File.exists is false, for locations the app cannot see through the
			// File API.
			if (lib3c.exists(getContext(), getPath())) {
				return true;
			}
		}
		return false;
	}
	

	@Override
	public boolean delete() {
		if (file != null) {
			boolean ret = file.delete();
			// With root available, success is judged by the file being gone, whatever lib3c.remove
			// returned.
			if (ret == false && ShellRunner.suAvailable) {
				Log.v("android_tuner","Failed to delete "+file.getPath()+" exists "+file.exists());
				ret = lib3c.remove(getContext(), false, getPath());
				if (file.exists()==false) { //file is gone
					ret = true;
				}
			}
			if (ret == false) {
				//try with SD Card as well
				DocumentFile doc = new DocumentFile(this);
				ret = doc.delete();
			}
			return ret;
		}
		return false;
	}
	
	@Override
	public boolean isOnFileSystem() {
		return true;
	}

	@Override
	public boolean isValidLink() {
		return file != null;
	}

	/**
	 * Creates directories, not regular files. It tries mkdirs, then with useRoot lib3c.makeDir or
	 * a shell "mkdir -p". Next it creates the missing parent recursively and retries mkdir once.
	 * Finally it finds or creates the directory under the parent's DocumentFile.
	 */
	@Override
	public boolean createFile(boolean useRoot) {
		if (file != null) {
			if (file.exists() || file.mkdirs()) {
				return true;
			}
			else {
				Log.w("android_tuner","Failed to create folder "+file.getPath());
				if (useRoot) {
					if (lib3c.makeDir(getContext(), getPath())==false) {
						// Escaped so spaces or quotes in the path cannot split the shell command.
						String folder = StorageHelper.shellEscape(getPath());
						String cmd = "mkdir -p "+folder;
						new ShellRunner(getContext(), cmd, true).runCommand(ShellRunner.defaultTimeout);
					}
					if (exists())
						return true;
				}
				FileInfo parent = getParentFile();
				if (parent != null && parent.exists()==false) {
					if (parent.createFile(useRoot)==true)  {
						//it has been created, retry now
						Log.w("android_tuner", "Successfully created folder "+parent.getPath()+" - Creating folder "+file.getPath());
						if (file.mkdir())
							return true;
					}
				}
				//try with SD Card as well
				DocumentFile doc = new DocumentFile(parent);
				String name = getName();
				if (doc.document != null) {
					android.support.v4.provider.DocumentFile current = doc.document.findFile(name);
					if (current == null)
						current = doc.document.createDirectory(name);
					return current != null;
				}
			}
		}
		return false;
	}
	
	@Override
	public FileInfo getParentFile() {
		String parentPath = null;
		if (file != null) {
			parentPath = file.getParent( );
			if (parentPath != null) {
				LocalFile parent = new LocalFile(parentPath);
				if (path != null)
					parent.path = new File(path).getParent();
				return parent;
			}
		}
		return null;
	}

	@Override
	public String getName() {
		if (file != null)
			return file.getName();
		return null;
	}

	@Override
	public boolean touch() {
		Log.v("android_tuner","Touch "+ getTitle());
		// The cached time is set to now before any attempt, even if touching fails.
		cachedTime = (new Date()).getTime();
		if (lib3c.touch(at_application.getContext(), getPath())) {
			return true;
		}
		// Once the first lib3c.touch fails, an existing file counts as touched even if the retry
		// and the shell "touch" do nothing.
		if (exists()) {
			if (lib3c.touch(getContext(), getPath())==false) {
				String folder = StorageHelper.shellEscape(getPath());
				String cmd = "touch "+folder;
				new ShellRunner(getContext(), cmd).runCommand(ShellRunner.defaultTimeout);
			}
			return true;
		}
		return false;
	}

	@Override
	public FileInfo[] listFiles(FileFilter filter) {
		if (file != null) {
			File[] files = null;
			// The direct File listing is used only without a filter. With a filter, or when
			// File.listFiles returns null, the parsed lib3c.listDir output is used instead.
			if (filter == null) files = file.listFiles();
			if (files != null) {
				FileInfo[] list = new FileInfo[files.length];
				for (int i=0; i<list.length; i++) {
					list[i] = new LocalFile(files[i]);
				}
				return list;
			}
			// Without a filter and without root there is nothing more to try, so an empty array is
			// returned rather than null.
			if (filter == null && ShellRunner.suAvailable == false)
				return new FileInfo[0];
			List<FileInfo> fileList = new ArrayList<FileInfo>();
			String prefix = getAbsolutePath();
			ArrayList<String> ret = lib3c.listDir(getContext(), ShellRunner.suAvailable, prefix);
			if (ret != null) {
				int size = ret.size();
				if (size>0) 
				{
					// Skips leading empty lines to reach the first meaningful one, so ["", "",
					// "Permission denied"] stops at index 2. If all lines are empty, it stops at
					// the last.
					int i=0;
					while (ret.get(i).equals("")) {
						if (size<=i+1) break;
						i++;
					}
					// A null return marks a listing error, which callers such as
					// FileFactory.listAll distinguish from an empty directory.
					if (ret.get(i).contains("Failed")) { //fail
						return null;
					}
					// On Marshmallow and later, a permission failure is retried through the
					// storage-access document when one resolves.
					if (ret.get(i).contains("Permission denied") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						DocumentFile dffile = new DocumentFile(this);
						if (dffile.isValidLink()) {
							return dffile.listFiles(filter);
						}
						return null;
					}
					if (ret.get(i).contains("No such file or directory")) {
						return null;
					}
				}
				size = ret.size();
				for (int k=0; k<size; k++) {
					String line = ret.get(k);
					if (line == null || line.length()==0) continue;
					char type = line.charAt(0);
					String link = null;
					// For "l" lines the text after " -> " is the target and the part before it is
					// kept for parsing. Surrounding quotes are stripped when the target is longer
					// than 2 characters, so "\"/x/y\"" becomes "/x/y".
					int position = line.indexOf(" ->");
					if (type == 'l' && position != -1) {
						link = line.substring(position+4);
						line = line.substring(0, position);
						if (link.length() > 2) {
							link = link.substring(1, link.length()-1);
						}
						Log.v("android_tuner", "Found link "+line+" to "+link);
					}

					// Splits on runs of spaces; more than 5 fields are required because field 4
					// holds the size and field 5 the time.
					String[] prop = line.split(" +");
					if (prop.length > 5) {
						String name = null;
						//maybe filename between quotes
						int quote = line.indexOf('\"');
						if (quote != -1) {
							int quote2 = line.indexOf('\"', quote+1);
							if (quote2 != -1) {
								name = line.substring(quote+1, quote2);
								name = StorageHelper.shellUnescape(name);
							}
							else {
								name = null;
							}
						}
						if (name == null) {
							// The fixed-width fallback takes the name from column 44, or 45 when
							// column 44 is a space; shorter lines are skipped.
							if (line.length() < 45)
								continue;
							if (line.charAt(44) == ' ')
								name = line.substring(45); //space after
							else
								name = line.substring(44);
						}


						LocalFile temp = new LocalFile(prefix+"/"+name);
						
						// path holds the link target, made absolute against this directory when
						// relative, or the entry's own path otherwise.
						if (link != null) {
							if (link.startsWith("/"))
								temp.path = link;
							else
								temp.path = prefix+"/"+link;
						}
						else temp.path = temp.getPath();
						if (temp.getName().equals("..") || temp.getName().equals(".")) continue;
						
						// The first character selects the type: d gives DIRECTORY and c, b, p and
						// s give LINK, SPECIAL, VIRTUAL and OTHER. Any other letter gives REGULAR
						// with the size from field 4.
						if (type == 'd')
							temp.fileType = FileType.DIRECTORY;
						else if (type == 'l') {
							// A link counts as DIRECTORY when it or its target is a directory, and
							// as REGULAR when it exists or has a length. A link that shows neither
							// is listed as DIRECTORY.
							if (temp.exists() || temp.getLength()!=0) {
								if (temp.isDirectory() || (link != null && new LocalFile(link).isDirectory()))
									temp.fileType = FileType.DIRECTORY;
								else
									temp.fileType = FileType.REGULAR;
							}
							else
								temp.fileType = FileType.DIRECTORY;
						}
						else if (type == 'c')
							temp.fileType = FileType.LINK;
						else if (type == 'b')
							temp.fileType = FileType.SPECIAL;
						else if (type == 'p')
							temp.fileType = FileType.VIRTUAL;
						else if (type == 's')
							temp.fileType = FileType.OTHER;
						else {
							temp.fileType = FileType.REGULAR;
							temp.cachedSize = AppUtils.parseLongOr(prop[4]);
						}

						// Field 5 is read as seconds and scaled to milliseconds, so 1700 becomes
						// 1700000.
						long sec = AppUtils.parseLongOr(prop[5]);
						temp.cachedTime = sec * 1000L; // milli-seconds
						if (filter != null) {
							if (filter.accept(temp)) {
								fileList.add(temp);
							}
						}
						else
							fileList.add(temp);
					}
				}
			}
			return fileList.toArray(new FileInfo[fileList.size()]);
		}
		return new FileInfo[0];
	}

	@Override
	public String getRealPath() {
		// Resolved once and cached in path. Root is used directly only for an existing, unreadable
		// file with a nonzero timestamp while su is available. Otherwise readLink runs without
		// root first and falls back to root only when it returns null or throws. The plain path is
		// the final fallback, so a non-null file never yields a null result.
		if (file != null && path == null) {
			boolean canUseRoot = false;
			if (file.exists() && file.canRead()==false && file.lastModified() != 0 && ShellRunner.suAvailable)
				canUseRoot = true;
			if (canUseRoot == false) { //try without root if possible
				try {
					path = lib3c.readLink(getContext(), false, file.getPath());
					canUseRoot = path == null && ShellRunner.suAvailable;
					if (path == null && canUseRoot == false) {
						path = file.getPath();
					}
					Log.v("android_tuner","Getting canonical path of "+file.getPath()+ " = "+file.getCanonicalPath() +" = "+path+" without root ("+file.exists()+", "+file.canRead()+", "+file.lastModified()+", "+file.isAbsolute()+")");
				}
				catch (Exception e) {
					Log.e("android_tuner","Failed to get canonical path of "+file.getPath(),e);
					path = file.getPath(); //set anything to make sure it happens only once
					canUseRoot = ShellRunner.suAvailable;
				}
			}
			
			if (canUseRoot) {
				// Cleared first so a throwing root readLink leaves null, which the check below
				// replaces with the plain path.
				try {path = null;
					path = lib3c.readLink(getContext(), true, file.getPath());
				}
				catch (Throwable e){
				}
				Log.v("android_tuner","Getting canonical path of "+file.getPath()+ " = "+path+" WITH root ("+file.exists()+", "+file.canRead()+", "+file.lastModified()+", "+file.isAbsolute()+")");
			}
			if (path == null) {
				path = file.getPath();
			}
		}
		return path;
	}

	@Override
	public String getPath() {
		if (file != null)
			return file.getPath();
		return null;
	}
	
	@Override
	public void resolveType() {
		// Acts only while UNSET, so types already set by listFiles are kept.
		if (fileType == FileType.UNSET) {
			if (file != null) {
				if (file.isDirectory())
					fileType = FileType.DIRECTORY;
				else if (file.isFile())
					fileType = FileType.REGULAR;
				else
					fileType = FileType.UNSET;
			}
		}
	}
	
	@Override
	public long getLength() {
		if (file != null && cachedSize == -1) {
			cachedSize = file.length();
			// A zero length on an unreadable file is rechecked with a root listing of that one
			// path, reading the size from field 4. A line with fewer fields throws, which is
			// logged, and the size stays 0.
			if (cachedSize == 0 && file.canRead() == false) {
				//probably we're root!
				ArrayList<String> ret = lib3c.listDir(at_application.getContext(), true, file.getPath());
				if (ret != null && ret.size() == 1) {
					String line = ret.get(0);
					String[] prop = line.split(" +");
					try {
						cachedSize = AppUtils.parseLongOr(prop[4]);
					}
					catch (Exception e) {
						Log.w("android_tuner","Failed to get size of "+file.getPath(),e);
					}
				}
			}
		}
		return cachedSize;
	}
	
	@Override
	public boolean renameTo(FileInfo dest)
	{
		boolean ret = false;
		// Only a LocalFile destination that does not exist yet is accepted. The fallbacks are
		// judged by the source being gone and the destination present. The DocumentFile rename
		// uses only the destination's name.
		if (file != null && dest instanceof LocalFile && ((LocalFile) dest).file != null) {
			if (dest.exists()==false) {
				ret = file.renameTo(((LocalFile) dest).file);	
				if (ret==false) {
					if (ShellRunner.suAvailable) {
						lib3c.move(getContext(), getPath(), dest.getPath());
						Log.w("android_tuner", "Renamed "+getName()+" to "+dest.getName()+": "+exists()+" / "+dest.exists());
						if (exists()==false && dest.exists() == true)
							ret = true;
					}
					if (ret == false) {
						DocumentFile doc = new DocumentFile(this);
						if (doc.renameTo(dest)==true) { //renamed
							if (exists()==false && dest.exists() == true)
								ret = true;
						}
					}
				}
				else { //success without root
					Log.w("android_tuner", "Renamed without root "+getName()+" to "+dest.getName()+": "+exists()+" / "+dest.exists());
				}
				if (ret) {
					// After success this object refers to the destination file, and the path
					// caches are rebuilt on next use.
					file = ((LocalFile) dest).file;
					uriString = null;
					path = null;
				}
				
			}
		}
		return ret;
	}
	
	@Override
	public String getAbsolutePath() {
		// Cached in uriString; getTitle overwrites the same cache on every call.
		if (file != null && uriString == null)
			uriString = file.getAbsolutePath();
		return uriString;
	}

	@Override
	public File getFile() {
		return file;
	}
	
	@Override
	public String getTitle() {
		if (file != null)
			return uriString = file.getAbsolutePath();
		return null;
	}
	@Override
	public InputStream openInputStream() {
		if (file != null) {
			try {
				Log.v("android_tuner", "Retrieving Input Stream for file "+file.getPath() + " - "+file.canRead()+" - "+file.canWrite());
				// If opening fails, the exception is dropped and the storage-access document is
				// tried instead.
				return new FileInputStream(file);
			}
			catch (Exception e) {
			}
			DocumentFile doc = new DocumentFile(this);
			return doc.openInputStream();
		}
		return null;
	}
	@Override
	public OutputStream openOutputStream() {
		if (file != null) {
			try {
				// Opens with append false, so existing content is truncated.
				return new FileOutputStream(file,false);
			}
			catch (Exception e) {
				Log.v("android_tuner", "Retrieving Output Stream for file "+file.getPath());
			}
			DocumentFile doc = new DocumentFile(this);
			if (doc.isValidLink()) {
				return doc.openOutputStream();
			}
			// When no document resolves for the file itself, a child is created under the parent's
			// document, passing getExtension() as the type and getName() as the display name.
			DocumentFile parent = new DocumentFile(getParentFile());
			if (parent.isValidLink()) {
				String name = getName();
				String extension = getExtension();
				DocumentFile created = null;
				if (parent.document != null) {
					android.support.v4.provider.DocumentFile child = parent.document.createFile(extension, name);
					if (child != null)
						created = new DocumentFile(child);
				}
				if (created != null)
					return created.openOutputStream();
			}
		}
		return null;
	}
	
	@Override
	public Uri getUri() {
		// Built by AppUtils.getUriForFile rather than from the path string.
		if (file != null)
			return AppUtils.getUriForFile(getContext(), file);
		return null;
	}
}

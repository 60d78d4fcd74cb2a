/*
 * Supplies shared read-only behavior for file-like items whose concrete classes supply paths,
 * names, type resolution and listing. Subclasses fill the cache fields (fileType, path, uriString,
 * cachedSize, cachedTime). isDirectory and isFile call resolveType before reading fileType, so the
 * type can be worked out lazily. Icons come from an extension table that indexes three parallel
 * icon arrays. Ordering, parent lookup, symlink and same-file checks are all built on the
 * subclass's getPath, getRealPath and getAbsolutePath.
 */
package ccc71.archive2;

import android.content.Context;
import android.net.Uri;

import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.archive.Archive;
import ccc71.cpu.ShellRunner;
import ccc71.at.at_application;
import ccc71.pmw2.R;

import java.io.File;
import java.util.Locale;

/**
 * Minimal read-only methods for any filesystem-based item
 */
public abstract class FileItem implements FileInfo, Comparable<Object> {

	/**
	 * Item types as int constants. UNSET means resolveType has not decided yet.
	 */
	public static final class FileType {
		protected FileType() {}
		public static final int UNSET = 1;
		public static final int DIRECTORY = 2;
		public static final int REGULAR = 3;
		public static final int SPECIAL = 4;
		public static final int LINK = 5;
		public static final int VIRTUAL = 6;
		public static final int OTHER = 7;
		
		private static final int[] VALUES = {
			FileType.UNSET,
			FileType.DIRECTORY,
			FileType.REGULAR,
			FileType.SPECIAL,
			FileType.LINK,
			FileType.VIRTUAL,
			FileType.OTHER
		};
	}

	/**
	 * Parallel to the three icon arrays below: the extension at index i takes the icon at index i
	 * in each. All four arrays must keep the same 28-entry length and order. Example: "mp4" is
	 * index 18 and maps to the video icons.
	 */
	private static final String[] ARCHIVE_EXTENSIONS = {"zip", "jar", "tar", "a", "win", "win000", "win001", "win002", "gzip", "gz", "mp3", "mpa", "wav", "3ga", "amr", "ogg", "m4a", "mpg", "mp4", "mkv", "avi", "m2ts", "mpeg", "jpg", "png", "gif", "jpeg", "apk"}; //$NON-NLS-1$ //$NON-NLS-2$
	
	private static final int[] EXTENSION_ICONS = {
		R.drawable.shortcut_zip, R.drawable.shortcut_zip, R.drawable.shortcut_zip, R.drawable.shortcut_zip, R.drawable.shortcut_zip,
		R.drawable.shortcut_zip, R.drawable.shortcut_zip, R.drawable.shortcut_zip, R.drawable.shortcut_zip, R.drawable.shortcut_zip,
		R.drawable.audio, R.drawable.audio, R.drawable.audio,	R.drawable.audio, R.drawable.audio,
		R.drawable.audio, R.drawable.audio, R.drawable.video, R.drawable.video, R.drawable.video,
		R.drawable.video, R.drawable.video, R.drawable.video, R.drawable.camera, R.drawable.camera, 
		R.drawable.camera, R.drawable.camera, R.drawable.apk
	};

	private static final int[] COLLECTION_ICONS = { 
		R.drawable.collections_collection_zip, R.drawable.collections_collection_zip, R.drawable.collections_collection_zip, R.drawable.collections_collection_zip, R.drawable.collections_collection_zip,
		R.drawable.collections_collection_zip, R.drawable.collections_collection_zip, R.drawable.collections_collection_zip, R.drawable.collections_collection_zip, R.drawable.collections_collection_zip,
		R.drawable.ic_action_volume_on, R.drawable.ic_action_volume_on, R.drawable.ic_action_volume_on, R.drawable.ic_action_volume_on, R.drawable.ic_action_volume_on,
		R.drawable.ic_action_volume_on, R.drawable.ic_action_volume_on, R.drawable.ic_action_video, R.drawable.ic_action_video, R.drawable.ic_action_video,
		R.drawable.ic_action_video, R.drawable.ic_action_video, R.drawable.ic_action_video, R.drawable.ic_action_camera, R.drawable.ic_action_camera,
		R.drawable.ic_action_camera, R.drawable.ic_action_camera, R.drawable.content_paste
	};
	
	private static final int[] COLLECTION_ICONS_LIGHT = { 
		R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light,
		R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light,
		R.drawable.ic_action_volume_on_light, R.drawable.ic_action_volume_on_light, R.drawable.ic_action_volume_on_light, R.drawable.ic_action_volume_on_light, R.drawable.ic_action_volume_on_light,
		R.drawable.ic_action_volume_on_light, R.drawable.ic_action_volume_on_light, R.drawable.ic_action_video_light, R.drawable.ic_action_video_light, R.drawable.ic_action_video_light,
		R.drawable.ic_action_video_light, R.drawable.ic_action_video_light, R.drawable.ic_action_video_light, R.drawable.ic_action_camera_light, R.drawable.ic_action_camera_light,
		R.drawable.ic_action_camera_light, R.drawable.ic_action_camera_light, R.drawable.content_paste_light
	};
	
	/**
	 * Fetched lazily from the application singleton on first use and reused afterwards.
	 */
	private Context context = null;
	protected final Context getContext() {
		if (context == null)
		{
			context = at_application.getInstance().getApplicationContext();
		}
		return context;
	}

	@Override
	public int compareTo(Object another) {
		if (another instanceof FileItem) {
			FileItem fi = (FileItem) another;
			
			// Null paths sort before all others, and two null paths are equal. Otherwise paths
			// compare case-insensitively in the default locale, so "a.txt" sorts before "B.txt".
			// Against an object that is not a FileItem, this item always compares greater.
			if (getPath() == null && fi.getPath() == null) {
				return 0;
			}
			else if (getPath() == null) {
				return -1;
			}
			else if (fi.getPath() == null) {
				return 1;
			}
			return getPath().toLowerCase(Locale.getDefault()).compareTo(fi.getPath().toLowerCase(Locale.getDefault()));
		}
		else {
			return 1;
		}
	}

	@Override
	public final boolean mkdirs() {
		// Delegates to the subclass's createFile and asks for root use when su is available.
		// Archive items therefore always return false here.
		return createFile(ShellRunner.suAvailable);
	}

	@Override
	public final int getIconResId() {
		// Directories get a folder icon. Files are matched against ARCHIVE_EXTENSIONS ignoring
		// case, and unmatched files fall through to the generic icon. With Holo icons on, the
		// light or dark variant follows the theme.
		if (isDirectory()) {
			if (at_application.useHoloIcons())
				return at_application.isLightTheme() ? R.drawable.collections_collection_light : R.drawable.collections_collection;
			return R.drawable.up_folder;
		}
		else {
			String extension = getExtension();
			int sz = ARCHIVE_EXTENSIONS.length;
			for (int i = 0; i < sz; ++i) {
				if (extension.compareToIgnoreCase(ARCHIVE_EXTENSIONS[i]) == 0) {
					if (at_application.useHoloIcons())
						return at_application.isLightTheme() ? COLLECTION_ICONS_LIGHT[i] : COLLECTION_ICONS[i];
					return EXTENSION_ICONS[i];
				}
			}
		}
		if (at_application.useHoloIcons())
			return at_application.isLightTheme() ? R.drawable.content_paste_light : R.drawable.content_paste;
		return R.drawable.file;
	}
	
	/**
	 * Per-item caches. -1 marks a size or time not yet computed, and null marks a path or URI not
	 * yet computed.
	 */
	protected int fileType = FileType.UNSET;
	protected String path = null;
	protected String uriString = null;
	protected long cachedSize = -1;
	protected long cachedTime = -1;

	@Override
	public final boolean isDirectory() {
		// resolveType must run first because fileType may still be UNSET.
		resolveType();
		return fileType == FileType.DIRECTORY;
	}

	@Override
	public final boolean isFile() {
		resolveType();
		return fileType == FileType.REGULAR;
	}

	@Override
	public final String getParent() {
		// Returns the parent item's own getPath, so its form depends on the parent's class.
		FileInfo file = getParentFile();
		if (file != null) {
			return file.getPath();
		}
		return null;
	}
	
	/**
	 * returns TRUE if this is actually not the same item as its canonical path
	 */
	@Override
	public final boolean isSymlink() {
		final String absolutePath = getAbsolutePath();
		// True when absolute and real paths differ. With no absolute path, it is true only when a
		// real path exists.
		return absolutePath == null ? getRealPath() != null : !absolutePath.equals(getRealPath());
	}

	@Override
	public boolean hasLink() {
		// True whenever the real path is known, even when it equals the absolute path.
		return getRealPath() != null;
	}
	
	/**
	 * @param other an object that ultimately extends FileItem
	 * @return TRUE if the specified object represents the same filesystem object as this one
	 */
	public final boolean isSameFile(FileItem other) {
		// Equal paths are enough; otherwise both canonical paths must be known and equal. Throws
		// if other is null.
		if (getPath() != null && other.getPath() != null && getPath().equals(other.getPath())) {
			return true;
		}
		else if (getRealPath() != null && other.getRealPath() != null) {
			return getRealPath().equals(other.getRealPath());
		}
		return false;
	}
	
	@Override
	public boolean isUnder(FileInfo other)
	{
		// A null item is never a match, and only FileItem instances are compared, via isSameFile.
		if (other == null)
			return false;
		if (other instanceof FileItem)
			return isSameFile((FileItem)other);
		return false;
	}
	
	/**
	 * @return the extension of the file, or an empty string
	 */
	public String getExtension() {
		String name = getName();
		String extension = ""; //$NON-NLS-1$
		if (name != null) {
			// Example: "x.tar.gz" gives "gz", "README" gives "", and "name." gives "". Lowercasing
			// uses Locale.US, so results do not vary with the device locale.
			int dot = name.lastIndexOf('.');
			if (dot != -1 && dot < name.length()) {
				extension = name.substring(dot + 1).toLowerCase(Locale.US);
			}
		}
		return extension;
	}

	public interface FileFilter {
		public boolean accept(FileInfo file);
	}
	
	@Override
	public final FileInfo[] listFiles() {
		// Passes a null filter to the subclass's listFiles.
		return listFiles((FileFilter)null);
	}
	
	@Override
	public FileInfo getLinkTarget() {
		// Resolves the real path back into an item through FileEntries. ArchiveFileItem overrides
		// this.
		return FileEntries.get(getRealPath());
	}
	
	@Override
	public Uri getUri() {
		// Parses getPath directly, so the URI carries only what the subclass's path holds.
		String path = getPath();
		return path != null ? Uri.parse(path) : null;
	}

	@Override
	public boolean isOnFileSystem() {
		// Defaults for items not backed by a plain file: not on the file system, no File and no
		// archive source. Subclasses override these as needed.
		return false;
	}

	@Override
	public File getFile() {
		return null;
	}
	
	@Override
	public Archive getSource() {
		return null;
	}
}

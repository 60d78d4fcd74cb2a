package app.filesystem;

import android.content.Context;
import android.net.Uri;

import ccc71.cpu.CommandRunner;
import ccc71.at.at_application;
import ccc71.pmw2.R;
import ccc71.archive.Archive;

import java.io.File;
import java.util.Locale;

/**
 * Base implementation shared by all file-entries.
 */
public abstract class FileEntry implements FileInfo, Comparable<Object> {

    /**
     * File extensions that get a dedicated icon.
     */
    private static final String[] EXTENSIONS = {
            "zip", "jar", "tar", "a", "win", "win000", "win001", "win002",
            "gzip", "gz", "mp3", "mpa", "wav", "3ga", "amr", "ogg", "m4a",
            "mpg", "mp4", "mkv", "avi", "m2ts", "mpeg", "jpg", "png", "gif", "jpeg",};

    /**
     * Icons for each of {@link #EXTENSIONS}.
     */
    private static final int[] ICONS = {
            R.drawable.shortcut_zip, R.drawable.shortcut_zip, R.drawable.shortcut_zip, R.drawable.shortcut_zip,
            R.drawable.shortcut_zip, R.drawable.shortcut_zip, R.drawable.shortcut_zip, R.drawable.shortcut_zip,
            R.drawable.shortcut_zip, R.drawable.shortcut_zip, R.drawable.audio, R.drawable.audio,
            R.drawable.audio, R.drawable.audio, R.drawable.audio, R.drawable.audio, R.drawable.audio,
            R.drawable.video, R.drawable.video, R.drawable.video, R.drawable.video, R.drawable.video, R.drawable.video,
            R.drawable.camera, R.drawable.camera, R.drawable.camera, R.drawable.camera
    };

    /**
     * Drawables for the action-bar icon style, matched to EXTENSIONS by index, so both arrays must
     * keep the same length and order (27 entries each).
     */
    private static final int[] COLLECTION_ICONS = {
            R.drawable.collections_collection_zip, R.drawable.collections_collection_zip, R.drawable.collections_collection_zip, R.drawable.collections_collection_zip,
            R.drawable.collections_collection_zip, R.drawable.collections_collection_zip, R.drawable.collections_collection_zip, R.drawable.collections_collection_zip,
            R.drawable.collections_collection_zip, R.drawable.collections_collection_zip, R.drawable.device_access_volume_on, R.drawable.device_access_volume_on,
            R.drawable.device_access_volume_on, R.drawable.device_access_volume_on, R.drawable.device_access_volume_on, R.drawable.device_access_volume_on,
            R.drawable.device_access_volume_on, R.drawable.ic_action_video, R.drawable.ic_action_video, R.drawable.ic_action_video, R.drawable.ic_action_video,
            R.drawable.ic_action_video, R.drawable.ic_action_video, R.drawable.ic_action_camera, R.drawable.ic_action_camera,
            R.drawable.ic_action_camera, R.drawable.ic_action_camera
    };

    /**
     * Light-theme variant of COLLECTION_ICONS, again indexed in step with EXTENSIONS.
     */
    private static final int[] COLLECTION_ICONS_LIGHT = {
            R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light,
            R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light,
            R.drawable.collections_collection_zip_light, R.drawable.collections_collection_zip_light, R.drawable.device_access_volume_on_light, R.drawable.device_access_volume_on_light,
            R.drawable.device_access_volume_on_light, R.drawable.device_access_volume_on_light, R.drawable.device_access_volume_on_light, R.drawable.device_access_volume_on_light,
            R.drawable.device_access_volume_on_light, R.drawable.ic_action_video_light, R.drawable.ic_action_video_light, R.drawable.ic_action_video_light, R.drawable.ic_action_video_light,
            R.drawable.ic_action_video_light, R.drawable.ic_action_video_light, R.drawable.ic_action_camera_light, R.drawable.ic_action_camera_light,
            R.drawable.ic_action_camera_light, R.drawable.ic_action_camera_light
    };


    /**
     * Kind codes start at 1, and UNKNOWN is the starting value of every entry's type.
     */
    public static final class FileKind {
        public static final int UNKNOWN = 1;
        public static final int DIRECTORY = 2;
        public static final int FILE = 3;
        public static final int LINK = 4;
        public static final int DEVICE = 5;
        public static final int SOCKET = 6;
        public static final int PIPE = 7;
        private static final int[] ALL_KINDS = new int[]{UNKNOWN, DIRECTORY, FILE, LINK, DEVICE, SOCKET, PIPE};
    }

    // cached application context
    private Context appContext;

    /**
     * Gets the application context, caching it on first use.
     *
     * @return the application context
     */
    protected final Context getContext() {
        // The context is fetched on first use rather than at construction, and the same instance
        // is reused afterwards.
        if (appContext == null) {
            appContext = at_application.getInstance().getApplicationContext();
        }
        return appContext;
    }

    // Cached type of the file-entry, one of FileKind.
    protected int type = FileKind.UNKNOWN;

    // already resolved and cached values
    protected String cachedPath = null;
    protected String cachedUri = null;
    /**
     * -1 marks "not yet resolved", so a real size or time of 0 can still be cached.
     */
    protected long cachedSize = -1;
    protected long cachedModified = -1;

    /**
     * Orders by lower-cased path in the default locale. An entry with a null path sorts before one
     * with a path, and any object that is not a FileEntry compares as smaller than this one. For
     * example, "B/x" against "a/y" compares "b/x" with "a/y" and gives a positive result.
     */
    @Override
    public int compareTo(Object o) {
        int result = 1;
        if (o instanceof FileEntry) {
            FileEntry that = (FileEntry) o;
            if (getPath() == null && that.getPath() == null) {
                result = 0;
            } else if (getPath() == null) {
                result = -1;
            } else if (that.getPath() != null) {
                result = getPath().toLowerCase(Locale.getDefault()).compareTo(
                        that.getPath().toLowerCase(Locale.getDefault()));
            }
        }
        return result;
    }

    /**
     * @return {@code true} for entries backed by a document-file, {@code false} otherwise
     */
    @Override
    public boolean isSpecial() {
        return false;
    }

    /**
     * Checks whether the freshly built uri differs from the cached path-uri.
     * @return {@code true} if the path has changed, {@code false} if it has stayed the same
     */
    @Override
    public final boolean isUriChanged() {
        // buildUri is rebuilt on every call, while getPathUri may return a value cached earlier. A
        // difference between the two means the location moved after the cache was filled.
        final Object built = buildUri();
        return built == null ? getPathUri() != null : !built.equals(getPathUri());
    }

    /**
     * Compares two file-entries regarding whether both have the same path/uri.
     * @param that another file-entry with which this file-entry is compared to
     * @return {@code true} if both file-entries having the same path/uri, {@code false} otherwise
     */
    public final boolean isEqualEntry(FileEntry that) {
        // Plain paths are compared first. The path-uris are used only when the paths are missing
        // or differ, and two entries with no usable path or uri are never equal.
        if (getPath() != null && that.getPath() != null && getPath().equals(that.getPath())) {
            return true;
        } else if (getPathUri() != null && that.getPathUri() != null) {
            return getPathUri().equals(that.getPathUri());
        }
        return false;
    }

    /**
     * Checks whether another file-info is a file-entry with the same path/uri.
     * @param that another file-entry with which this file-entry is compared to.
     * @return {@code true} if both file-entries are the same, {@code false} otherwise
     */
    @Override
    public boolean isSameAs(FileInfo that) {
        return that != null && that instanceof FileEntry && isEqualEntry((FileEntry) that);
    }

    /**
     * Gets the lower-case extension of the entry's name.
     * @return the extension of a file or an empty string if the name has none.
     */
    public String getExtension() {
        // Takes the text after the last dot, lower-cased with Locale.US so the result does not
        // vary with the device language. For example, "Song.MP3" gives "mp3", "a.tar.gz" gives
        // "gz", "name." gives "" and ".profile" gives "profile".
        String name = getName();
        if (name != null) {
            int index = name.lastIndexOf('.');
            if (index != -1) {
                if (index < name.length()) {
                    return name.substring(index + 1).toLowerCase(Locale.US);
                }
            }
        }
        return "";
    }

    @Override
    public final boolean matchesFilter() {
        // True only when this entry matches CommandRunner.defaultSu by path or path-uri.
        return isSameAs(CommandRunner.defaultSu);
    }

    /**
     * Filter applied when listing the children of a file-entry.
     */
    public interface FileFilter {
        /**
         * @return {@code true} if the file-entry is accepted, {@code false} if it is not.
         */
        boolean accept();
    }

    /**
     * Gets the file/directory icon for a given file-entry.
     * @return an id of an image-resource
     */
    @Override
    public final int getIconResource() {
        // Directories never look at the extension. The action-bar setting picks the collection
        // icons, and the light setting picks their light variants.
        if (isDirectory()) {
            return at_application.useActionBarIcons() ? (at_application.useLightIcons() ?
                    R.drawable.collections_collection_light
                    : R.drawable.collections_collection) : R.drawable.up_folder;
        } else {
            String extension = getExtension();
            // Linear scan where the first matching extension decides the icon. getExtension
            // already lower-cases, so the case-insensitive compare only matters for overrides that
            // do not.
            for (int i = 0; i < EXTENSIONS.length; ++i) {
                if (extension.compareToIgnoreCase(EXTENSIONS[i]) == 0) {
                    return at_application.useActionBarIcons() ? (at_application.useLightIcons() ?
                            COLLECTION_ICONS_LIGHT[i]
                            : COLLECTION_ICONS[i]) : ICONS[i];
                }
            }
        }
        // Fallback icon for files with no extension or one not listed in EXTENSIONS.
        return at_application.useActionBarIcons() ? (at_application.useLightIcons() ?
                R.drawable.content_paste_light
                : R.drawable.content_paste) : R.drawable.file;
    }

    /**
     * Checks whether a file-entry is a directory. The type is resolved first if needed.
     * @return {@code true} if the file-entry is a directory, {@code false} otherwise.
     */
    @Override
    public final boolean isDirectory() {
        // The type is resolved before it is read, because it starts as UNKNOWN until a subclass
        // fills it in.
        resolveType();
        return type == FileKind.DIRECTORY;
    }

    /**
     * Checks whether a file-entry is a regular file. The type is resolved first if needed.
     * @return {@code true} if the file-entry is a regular file, {@code false} otherwise.
     */
    @Override
    public final boolean isFile() {
        resolveType();
        return type == FileKind.FILE;
    }

    /**
     * Gets the path of the parent entry.
     * @return the parent's path, or {@code null} if there is no parent
     */
    @Override
    public final String getParentName() {
        FileInfo entry = getParentEntry();
        return entry != null ? entry.getPath() : null;
    }

    /**
     * Gets a list of file-entries of a given file-entry
     * @return the child file-entries of a given file-entry
     */
    @Override
    public final FileInfo[] listFiles() {
        // A null filter is passed, meaning no filtering is requested.
        return listFiles(null);
    }

    /**
     * Resolves the entry for this entry's path-uri.
     * @return the resolved file-entry
     */
    @Override
    public FileInfo resolveEntry() {
        // Looks the entry up again by its path-uri through FileEntries.
        return FileEntries.forPath(getPathUri());
    }

    /**
     * @return the underlying file, {@code null} here
     */
    @Override
    public File getFile() {
        return null;
    }

    /**
     * @return the archive this entry lives in, {@code null} here
     */
    @Override
    public Archive getArchive() {
        return null;
    }

    /**
     * Gets the uri parsed from the path of the file-entry.
     * @return the uri, or {@code null} if there is no path
     */
    @Override
    public Uri getUri() {
        // A null path yields a null uri instead of a parse attempt.
        final String path = getPath();
        return path != null ? Uri.parse(path) : null;
    }

}

/*
 * Presents a file or directory inside an archive as a FileEntry. An archive path and an inner path
 * are parsed from a scheme-prefixed string, or inherited from a parent entry. The archive is
 * opened through ArchiveFactory and the matching ArchiveEntry is looked up. Names, types, sizes,
 * parents and child listings are all derived from the inner path and the archive's flat entry
 * list, with an empty inner path or a "/" entry standing for the archive root. Each child or
 * parent entry reopens the archive from its path. buildUri produces a string the public
 * constructor can parse again.
 */
package app.filesystem;

import android.util.Log;

import ccc71.archive.ArchiveEntry;
import ccc71.archive.ArchiveFactory;
import ccc71.archive.Archive;
import ccc71.archive.GzipArchive;
import ccc71.archive.SingleFileEntry;
import ccc71.archive.TarArchive;
import ccc71.archive.TarArchiveEntry;
import ccc71.archive.ZipArchive;
import ccc71.archive.ZipArchiveEntry;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A file-entry for content inside a ZIP-file (or any kind of archive-file).<br/>
 * The requested structure for getting access to an entry within an archive is the following:<br/>
 * {type}//{path of the archive}:{inner-path in the archive}<br/>
 * for example:<br/>
 * zip:///mnt/Download/archived.zip:path/inside/filename
 * something like this is also valid:
 * zip:///mnt/Download/archived.zip:/absolute/path/inside/the/zip/archive/filename.extension
 */
public final class ZipFileEntry extends FileEntry {
    // path and archive system
    private String innerPath;
    /**
     * Null stands for the archive root when the archive has no "/" entry; innerPath is then empty.
     */
    private ArchiveEntry entry;
    private Archive archive;

    /**
     * Constructs a new {@link ZipFileEntry}.
     *
     * @param path string in the following representation: {type}//{path of the archive}:{inner-path in the archive}.
     */
    public ZipFileEntry(final String path) {
        String aPath = null;
        int i = path.indexOf(":", 6);
        if (i != -1) {
            aPath = path.substring(6, i);
            innerPath = path.substring(i + 1);
        } else {
            i = path.indexOf(".gz");
            if (i != -1) {
                if (i + 3 < path.length()) {
                    aPath = path.substring(6, i + 3);
                    innerPath = path.substring(i + 4);
                } else {
                    aPath = path.substring(6);
                    innerPath = "";
                }
            } else {
                i = path.indexOf(".zip");
                if (i == -1) i = path.indexOf(".apk");
                if (i != -1 && i + 4 < path.length()) {
                    aPath = path.substring(6, i + 4);
                    innerPath = path.substring(i + 5);
                } else {
                    aPath = path.substring(6);
                    innerPath = "";
                }
            }
        }
        Log.v("android_tuner", "Got ZIP file " + aPath + " SAMBA false PATH " + innerPath + " from " + path);
        archive = ArchiveFactory.open(aPath);
        entry = archive.findEntry(innerPath);
        // An empty inner path means the root. If the archive stores an explicit "/" entry, that
        // entry and inner path are adopted instead.
        if (entry == null && innerPath.length() == 0) {
            entry = archive.findEntry("/");
            if (entry != null) {
                innerPath = "/";
            }
        }
    }

    @Override
    public Archive getArchive() {
        return archive;
    }

    /**
     * Constructs an entry inside the archive at the same path as the given one.
     *
     * @param archive the archive whose path is reopened.
     * @param entry   the archive-entry, or {@code null} for the archive's root.
     */
    private ZipFileEntry(final Archive archive, final ArchiveEntry entry) {
        // A fresh Archive is opened from the same path rather than sharing the given instance.
        this.archive = ArchiveFactory.open(archive.getPath());
        this.entry = entry;
        if (this.entry != null) {
            innerPath = this.entry.getName();
            type = this.entry.isDirectory() ? FileKind.DIRECTORY : FileKind.FILE;
        } else {
            // A null entry means the root, and the archive's first entry is adopted only if it is
            // named "/". Otherwise the inner path stays empty.
            ArrayList<ArchiveEntry> entries = this.archive.getEntries();
            if (entries.size() != 0 && entries.get(0).getName().equals("/")) {
                this.entry = entries.get(0);
                innerPath = "/";
            } else {
                innerPath = "";
            }
        }
    }

    @Override
    public boolean isValid() {
        // The root is valid without an entry, but any other inner path needs a found entry.
        return archive != null && archive.isOpen() && (innerPath.length() == 0 || entry != null);
    }

    @Override
    public void resolveType() {
        // Runs only while the type is UNKNOWN. An empty inner path or a trailing '/' counts as a
        // directory even without an entry, and a missing entry otherwise leaves the type UNKNOWN.
        if (type == FileKind.UNKNOWN && archive != null) {
            if (innerPath.length() == 0 || innerPath.endsWith("/")) {
                type = FileKind.DIRECTORY;
            } else if (entry != null) {
                if (entry.isDirectory()) {
                    type = FileKind.DIRECTORY;
                } else {
                    type = FileKind.FILE;
                }
            }
        }
    }

    @Override
    public String getName() {
        if (archive != null) {
            // The trailing '/' is dropped before taking the last segment, so "dir/sub/" gives
            // "sub". An empty result for the root falls back to the archive's file name, for
            // example "a.zip".
            String name = innerPath;
            if (name.endsWith("/")) {
                name = name.substring(0, innerPath.length() - 1);
            }
            int i = name.lastIndexOf('/');
            if (i != -1) {
                name = name.substring(i + 1);
            }
            if (name.length() == 0 && archive.getPath() != null) {
                name = new File(archive.getPath()).getName();
            }
            return name;
        }
        return null;
    }

    /**
     * Entries inside an archive always report as not existing.
     */
    @Override
    public boolean exists(boolean isFileSystemCall) {
        return false;
    }

    @Override
    public String getPath() {
        if (archive != null) {
            // This is the path inside the archive, not a file-system path, so FileEntry
            // comparisons use it.
            return innerPath;
        }
        return null;
    }

    @Override
    public FileInfo resolveEntry() {
        // Returns itself rather than a lookup through FileEntries.
        return this;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public FileInfo[] listFiles(FileFilter filter) {
        ArrayList<ArchiveEntry> children = new ArrayList<>();
        ArrayList<ArchiveEntry> entries = archive.getEntries();
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            ArchiveEntry child = entries.get(i);
            String name = child.getName();
            // The archive's entry list is flat, so children are found by name prefix. With a null
            // entry every name is relative to the root. The directory entry itself leaves an empty
            // relative name and is skipped.
            if (entry == null || name.startsWith(entry.getName())) {
                String relative = name.substring(entry != null ? entry.getName().length() : 0);
                if (!child.isDirectory() || relative.length() != 0) {
                    // keep only direct children: no '/' at all or a single trailing '/'
                    int first = relative.indexOf('/');
                    int last = relative.lastIndexOf('/');
                    // For entry "dir/": "dir/f.txt" gives "f.txt" and is kept, "dir/sub/" gives
                    // "sub/" with its only slash at the end and is kept, and "dir/sub/g" is
                    // dropped. The contains check removes duplicate entries.
                    if ((first == -1 || first == last && first == relative.length() - 1) && !children.contains(child)) {
                        children.add(child);
                    }
                }
            }
        }
        FileInfo[] result = new FileInfo[children.size()];
        for (int i = 0; i < children.size(); i++) {
            result[i] = new ZipFileEntry(archive, children.get(i));
        }
        return result;
    }

    @Override
    public FileInfo getParentEntry() {
        ZipFileEntry result = null;
        if (archive != null) {
            // From the root, the parent is the file-system directory that holds the archive file.
            if (entry == null || entry.getName().equals("/")) {
                return FileEntries.forPath(new File(archive.getPath()).getParent());
            } else {
                // For "a/b/c.txt" the parent "a/b" is looked up first without and then with a
                // trailing slash, because archives may store directories either way.
                File f = new File(entry.getName());
                String parent = f.getParent();
                ArchiveEntry archiveEntry = null;
                if (parent != null) {
                    archiveEntry = archive.findEntry(parent);
                    if (archiveEntry == null) {
                        archiveEntry = archive.findEntry(parent + "/");
                    }
                }
                // synthesize a directory entry for a parent missing from the archive
                if (archiveEntry == null && parent != null && !parent.equals("")) {
                    if (entry instanceof ZipArchiveEntry) {
                        archiveEntry = new ZipArchiveEntry(parent + "/");
                    } else if (entry instanceof TarArchiveEntry) {
                        archiveEntry = new TarArchiveEntry(parent + "/");
                    } else if (entry instanceof SingleFileEntry) {
                        archiveEntry = new SingleFileEntry(parent + "/");
                    }
                }
                // A top-level entry has a null parent, so a null archive entry is passed and the
                // constructor turns the result into the archive root.
                result = new ZipFileEntry(archive, archiveEntry);
            }
        }
        return result;
    }

    @Override
    public String getPathUri() {
        if (cachedPath == null) {
            cachedPath = buildUri();
        }
        return cachedPath;
    }

    @Override
    public long getSize() {
        // The value is cached once resolved: an entry's own size, the whole archive file's length
        // for the root, or 0 without an archive.
        if (cachedSize != -1) {
            return cachedSize;
        } else if (entry != null) {
            cachedSize = entry.getSize();
            return cachedSize;
        } else if (archive != null) {
            cachedSize =  new File(archive.getPath()).length();
            return cachedSize;
        }
        return cachedSize = 0;
    }

    @Override
    public boolean hasChild(FileInfo that) {
        return false;
    }

    @Override
    public boolean canWrite() {
        // Writable only if the archive file itself is writable per its FileEntries entry and this
        // entry was found or is the root.
        return archive != null && FileEntries.forPath(
                archive.getPath()).canWrite() && (entry != null || innerPath.length() == 0);
    }

    @Override
    public boolean canRead() {
        return false;
    }

    private String getArchiveType() {
        String type;
        // Maps the archive implementation to the scheme used in uris built here; any other kind
        // gives "unknown".
        if (archive instanceof TarArchive) {
            type = "tar";
        } else if (archive instanceof GzipArchive) {
            type = "gzip";
        } else if (archive instanceof ZipArchive) {
            type = "zip";
        } else {
            type = "unknown";
        }
        return type;
    }

    @Override
    public String buildUri() {
        if (archive != null) {
            cachedUri = getArchiveType() + "://" + archive.getPath() + "/" + innerPath;
            return cachedUri;
        }
        return null;
    }

    @Override
    public String getDisplayUri() {
        if (archive != null) {
            // Shows only the archive's file name, so it is meant for display and not for reopening
            // the entry.
            return getArchiveType() + "://" + new File(archive.getPath()).getName() + "/" + innerPath;
        }
        return null;
    }

    @Override
    public InputStream openInputStream() {
        if (archive != null) {
            // For a root without a "/" entry, the entry passed here is null.
            return archive.openStream(entry);
        }
        return null;
    }

    @Override
    public OutputStream openOutputStream() {
        return null;
    }

    /**
     * Compares with another file-entry by path or path-uri.
     * @param that another file-entry with which this file-entry is compared to
     * @return {@code true} if the other is a file-entry with the same path/uri, {@code false} otherwise
     */
    @Override
    public boolean isSameAs(FileInfo that) {
        // A null argument fails the instanceof test and yields false.
        return that instanceof FileEntry && super.isEqualEntry((FileEntry) that);
    }
}

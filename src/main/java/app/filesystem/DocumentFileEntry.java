/*
 * Wraps a document from Android's document storage, a content-provider document or a plain file as
 * a FileEntry, so the rest of the file system code can treat it like any other entry. The
 * constructors pick the backing DocumentFile by API level, take one from StorageHelper, or adopt
 * one handed in by a directory listing. Most queries delegate to that document and fall back to
 * null, false, an empty string or an empty array when it could not be resolved. Parent entries are
 * rebuilt from the document's parent. Listing children pre-fills their cached size and
 * modification time.
 */
package app.filesystem;

import android.net.Uri;
import android.os.Build;

import app.support.StorageHelper;
import ccc71.documents.ContentDocumentFile;
import ccc71.documents.DocumentFile;
import ccc71.documents.RawFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class DocumentFileEntry extends FileEntry {

    // backing document, null if it could not be resolved
    DocumentFile document;

    /**
     * Lollipop and later resolve the uri string through DocumentFile.fromUri, KitKat wraps it in a
     * ContentDocumentFile, and older versions treat the same string as a plain file-system path.
     */
    public DocumentFileEntry(String uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            document = DocumentFile.fromUri(getContext(), Uri.parse(uri));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            document = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new ContentDocumentFile(getContext(), Uri.parse(uri)) : null;
        } else {
            document = new RawFile(null, new File(uri));
        }
    }

    /**
     * Internal-constructor for building {@link DocumentFileEntry}s internally and for enumerating files of a directory.
     * @param document the document this entry is backed by
     */
    DocumentFileEntry(DocumentFile document) {
        this.document = document;
    }

    /**
     * Creates an entry for the document resolved by {@link StorageHelper} for the given file-info.
     * @param fileInfo a file-info which might be a file-entry or a document-file-entry
     */
    public DocumentFileEntry(FileInfo fileInfo) {
        document = StorageHelper.getDocumentFile(getContext(), fileInfo);
    }

    @Override
    public final boolean isSpecial() {
        return true;
    }

    @Override
    public final boolean isValid() {
        return document != null;
    }

    @Override
    public final void resolveType() {
        // Queries the document on every call, so a type that listFiles pre-filled is overwritten
        // with the document's current answer, including UNKNOWN for something neither file nor
        // directory.
        if (document.isDirectory()) {
            type = FileKind.DIRECTORY;
        } else if (document.isFile()) {
            type = FileKind.FILE;
        } else {
            type = FileKind.UNKNOWN;
        }
    }

    @Override
    public final String getName() {
        return document != null ? document.getName() : null;
    }

    @Override
    public final boolean exists(boolean isFileSystemCall) {
        boolean found = false;
        if (document != null) {
            // Existence is decided by looking this entry's name up in its parent. If the first
            // lookup fails, parentEntry.exists(false) walks the same check up the parent chain
            // before a single retry.
            final DocumentFileEntry parentEntry = (DocumentFileEntry) toEntry();
            DocumentFile file = null;
            if (parentEntry.document != null) {
                file = parentEntry.document.findFile(getName());
                // retry once the parent is known to exist
                if (file == null && parentEntry.exists(false)) {
                    file = parentEntry.document.findFile(getName());
                }
            }
            found = file != null;
        }
        return found;
    }

    @Override
    public final String getPath() {
        // Never returns null: a missing document or uri gives an empty string.
        if (document != null && document.getUri() != null) {
            return document.getUri().toString();
        }
        return "";
    }

    @Override
    public String getExtension() {
        String extension = "";
        if (document != null) {
            extension = document.getPath();
            int index = extension.indexOf("/");
            if (index != -1) extension = extension.substring(index + 1);
        } else {
            extension = super.getExtension();
        }
        return extension;
    }

    @Override
    public final FileInfo getParentEntry() {
        return toEntry();
    }

    @Override
    public final boolean isRemovable() {
        return false;
    }

    @Override
    public final FileInfo[] listFiles(FileFilter filter) {
        FileInfo[] result;
        if (document != null) {
            final ArrayList<FileInfo> files = new ArrayList<>();
            // The filter argument is not consulted. Children whose name is null are left out, so
            // the result can be shorter than the document's own listing.
            for (final DocumentFile file : document.listFiles()) {
                if (file.getName() != null) {
                    final DocumentFileEntry documentChild = new DocumentFileEntry(file);
                    // Only regular files get a cached size. Directories keep the -1 sentinel, so
                    // getSize still asks the document for them.
                    documentChild.cachedModified = file.lastModified();
                    if (file.isFile()) {
                        documentChild.cachedSize = file.length();
                    }
                    // Anything that is not a regular file is provisionally marked DIRECTORY here;
                    // resolveType re-queries it later.
                    documentChild.type = file.isFile() ? FileKind.FILE : FileKind.DIRECTORY;
                    files.add(documentChild);
                }
            }
            result = files.toArray(new FileInfo[files.size()]);
        } else {
            result = new FileInfo[0];
        }
        return result;
    }

    private FileEntry toEntry() {
        // When the document has no parent, the resulting entry holds a null document, reports
        // isValid false and lists nothing.
        return new DocumentFileEntry(document.parent);
    }

    @Override
    public final String getPathUri() {
        // The first computed uri is kept in cachedPath and reused by later calls, even if buildUri
        // would now give a different value.
        if (cachedPath == null) {
            cachedPath = buildUri();
        }
        return cachedPath;
    }

    @Override
    public final long getSize() {
        // -1 marks "not yet known"; a resolved size of 0 is cached like any other value.
        if (cachedSize != -1) return cachedSize;
        if (document != null) return cachedSize = document.length();
        return 0;
    }

    @Override
    public final boolean hasChild(FileInfo that) {
        // Matches by name only, so any child with the same name counts, whatever its type or
        // location.
        return document != null && document.hasFile(that.getName());
    }

    @Override
    public final boolean canWrite() {
        return document != null && document.canWrite();
    }

    @Override
    public final boolean canRead() {
        return document != null && document.canRead();
    }

    @Override
    public final String buildUri() {
        if (cachedUri == null && document != null) {
            cachedUri = document.getUri().toString();
        }
        return cachedUri;
    }

    @Override
    public final String getDisplayUri() {
        return buildUri();
    }

    @Override
    public final InputStream openInputStream() {
        try {
            // A missing document or a FileNotFoundException both yield null, so callers must check
            // the stream before use.
            return document != null ? getContext().getContentResolver().openInputStream(document.getUri()) : null;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public final OutputStream openOutputStream() {
        try {
            return document != null ? getContext().getContentResolver().openOutputStream(document.getUri()) : null;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public final Uri getUri() {
        return document != null ? document.getUri() : null;
    }
}

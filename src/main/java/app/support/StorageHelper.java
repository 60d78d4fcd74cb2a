/*
 * Static helpers for moving, copying and archiving files across internal storage, volumes reached
 * through granted document trees, and locations that need root. The copying paths try ordinary
 * FileInfo streams first. When that fails they fall back to a temporary copy in an app-owned
 * folder, to lib3c root commands, or to a shell command. copyFile is the per-file worker behind
 * moveFiles and is also used by writeZip to move staged archives into place. listStorageVolumes
 * supplies volume roots and names in matching order to getDocumentFile and resolveDataFolder. The
 * conflict flags and the DocumentFile cache are static and shared between calls, and
 * moveFilesAsync resets the flags before each move run.
 */
package app.support;

import app.billing.AppUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Build;
import android.os.storage.StorageManager;
import android.util.Log;

import ccc71.archive.ArchiveEntry;
import ccc71.archive.Archive;
import ccc71.archive.ZipArchive;
import ccc71.at.ScriptConstants;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.at_application;
import tuner.at.data.at_mount_info;
import ccc71.base3.SimplePermissionCallback;
import ccc71.base3.ValueCallback;
import ccc71.cpu.AssetCopier;
import ccc71.cpu.ShellRunner;
import ccc71.cpu.SelinuxUtils;
import ccc71.colorpicker.YesNoDialog;
import ccc71.dialogs.BaseDialog;
import android.support.v4.provider.DocumentFile;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.lib.lib3c;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.android.ProgressTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("WeakerAccess")
public final class StorageHelper {
    /**
     * When true, moveFiles writes over an existing destination file without asking anyone. It is
     * static and shared between runs, and moveFilesAsync resets it to false before starting a
     * move.
     */
    static boolean overwriteAll = false;
    /**
     * When true, moveFiles skips any destination file that already exists, before overwriteAll is
     * even looked at. Like overwriteAll it is static and is reset by moveFilesAsync.
     */
    static boolean skipAllExisting = false;
    /**
     * Maps absolute file paths and intermediate folder paths to DocumentFile objects found by
     * getDocumentFile. Entries are checked with exists() when read and removed when stale, so a
     * hit never returns a vanished document.
     */
    public static HashMap<String, DocumentFile> documentFileCache = new HashMap<>();

    // returns the index of the mount point holding the path when a test file cannot be created there, else -1
    static int getUnwritableMountIndex(Context context, String path) {
        // The probe path is the absolute path plus "/test_directory", with "/emulated/legacy"
        // rewritten to "/emulated/0" so it matches the mount point list;
        // "/storage/emulated/legacy/x" probes "/storage/emulated/0/x/test_directory".
        FileInfo testFile = FileEntries.fromPath(FileEntries.fromPath(path).getAbsolutePath().replace("/emulated/legacy", "/emulated/0") + "/test_directory");
        String[] mountPoints = new at_mount_info(context).getMountPoints();
        int index = -1;
        // The first mount point that prefixes the probe path wins; a path under no listed mount
        // point returns -1 without any write test.
        for (int i = 0; i < mountPoints.length; i++) {
            if (testFile.getPath().startsWith(mountPoints[i])) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            // Probe order: remove a leftover probe, create it, confirm it exists, delete it again.
            // A failure at any step, including the final delete, reports the mount index, so a
            // passing probe leaves nothing behind.
            boolean success = true;
            if (testFile.exists()) {
                success = testFile.delete();
            }
            if (success) {
                success = testFile.createFile(false);
            }
            if (success) {
                success = testFile.exists();
            }
            if (!success || !testFile.delete()) {
                return index;
            }
        }
        return -1;
    }

    static void showNoAccessDialog(Activity activity, String path, int messageId, int requestCode) {
        // On Lollipop and later the yes/no dialog shows the message resource formatted with the
        // path, and its callback gets the activity and requestCode; older versions only get a
        // fixed message resource and no request code is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new YesNoDialog(activity, -1, activity.getString(messageId, path), new StorageHelper$9(activity, requestCode), false, false);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            new YesNoDialog(activity, ScriptConstants.Ids.firstDialogId - 1, R.string.yes_no_remove_sd_protection_impossible, null, false, true);
        } else {
            AppUtils.createDeviceHelper(activity)
                    .setMessage(activity.getString(R.string.text_no_access_choice, path))
                    .setPositiveButton(R.string.remove, new StorageHelper$1(activity))
                    .setNegativeButton(R.string.grant, new StorageHelper$10(activity, requestCode))
                    .show();
        }
    }

    /**
     * Moves or copies files into target and returns false when the list is empty, when their
     * parent already is the target, when the task is cancelled or when any copy fails.
     * Destinations are built by cutting the first file's parent path off each source path, so all
     * files are expected to share that parent; a file outside it is neither moved nor reported in
     * failed. The files list is changed in place and failed collects sources whose copy did not
     * verify.
     */
    static boolean moveFiles(Activity activity, ArrayList<FileInfo> files, FileInfo target, boolean keepSource, ProgressTask progress, SimplePermissionCallback callback, ArrayList<FileInfo> failed) {
        boolean result = true;
        Context context = activity.getApplicationContext();
        ArrayList<FileInfo> created = new ArrayList<>();
        ArrayList<FileInfo> toDelete = new ArrayList<>();
        // One buffer is shared by every copyFile call in this run.
        byte[] buffer = new byte[ScriptConstants.bufferSize];
        if (files.size() == 0) {
            result = false;
        } else {
            // The remainder of each source path after these rootLength characters is appended
            // under targetPath; for sourceRoot "/sdcard/a" rootLength is 9.
            String sourceRoot = files.get(0).getParentFile().getPath();
            int rootLength = sourceRoot.length();
            String targetPath = target.getAbsolutePath();
            // Moving files onto the folder they already sit in is refused before any permission
            // change is made.
            if (sourceRoot.equals(targetPath)) {
                result = false;
            } else {
                // remember the target folder attributes to apply them afterwards
                FileInfo targetDir = FileEntries.fromPath(targetPath);
                String[] attributes;
                // attributes stays null for a target outside the file system, which later skips
                // restoring mode and owner; a short info result becomes three nulls, which skips
                // the restore as well.
                if (!targetDir.isOnFileSystem()) {
                    attributes = null;
                } else {
                    attributes = lib3c.getInfo(context, targetDir.getPath());
                    if (attributes == null || attributes.length <= 2) {
                        attributes = new String[]{null, null, null};
                    }
                }
                // The target is opened to mode 777 for the whole run; the block at the end writes
                // the recorded mode and owner back.
                lib3c.chmod(context, ShellRunner.suAvailable, false, "777", targetPath);
                boolean renameFailed = false;
                // Without keepSource a rename is tried for each file first. The loop stops at the
                // first failed rename, and every file from that one on falls through to the copy
                // pass below.
                if (!keepSource) {
                    // try a plain rename first
                    int size = files.size();
                    for (int i = 0; i < size && !renameFailed; i++) {
                        if (progress != null && progress.future.isCancelled()) {
                            return false;
                        }
                        FileInfo file = files.get(i);
                        if (progress != null) {
                            progress.publishPrimaryProgress(0, (int) (file.getLength() / 1024), file.getTitle());
                            progress.publishSecondaryProgress(i, size);
                        }
                        String path = file.getPath();
                        if (path.startsWith(sourceRoot)) {
                            FileInfo destination = FileEntries.fromPath(targetPath + "/" + path.substring(rootLength));
                            renameFailed = !file.renameTo(destination);
                            // files already renamed are not copied again below
                            if (!renameFailed) {
                                // Removing the renamed entry and stepping i back keeps the index
                                // on the next file, and size shrinks with the list; with three
                                // files and the first renamed, i returns to 0 and size becomes 2.
                                files.remove(i--);
                                size--;
                            }
                        }
                    }
                }
                // Reached when copies are wanted or when a rename failed part way; the list now
                // holds only the files not yet renamed.
                if (keepSource || renameFailed) {
                    // add the content of all folders
                    for (int i = 0; i < files.size(); i++) {
                        FileInfo file = files.get(i);
                        if (file.isDirectory()) {
                            FileInfo[] children = file.listFiles();
                            if (children != null) {
                                // Children are appended to the list being walked and files.size()
                                // is read on every pass, so nested folders are flattened breadth
                                // first with each folder before its contents; copying in list
                                // order therefore creates folders before the files inside them.
                                Collections.addAll(files, children);
                            }
                        }
                    }
                    // size is fixed after expansion; nothing is removed from the list in this
                    // pass.
                    int size = files.size();
                    for (int i = 0; i < size; i++) {
                        if (progress != null && progress.future.isCancelled()) {
                            return false;
                        }
                        FileInfo file = files.get(i);
                        if (progress != null) {
                            progress.publishPrimaryProgress(0, (int) (file.getLength() / 1024), file.getTitle());
                            progress.publishSecondaryProgress(i, size);
                        }
                        boolean copied = true;
                        String path = file.getPath();
                        if (path.startsWith(sourceRoot)) {
                            // A target path that already ends in "/" gets no extra separator.
                            FileInfo destination = FileEntries.fromPath(targetPath.endsWith("/")
                                    ? targetPath + path.substring(rootLength)
                                    : targetPath + "/" + path.substring(rootLength));
                            FileInfo parent = destination.getParentFile();
                            // Parent creation falls through three levels: plain mkdirs, then lib3c
                            // makeDir with a root chmod 777, and only if both fail a shell mkdir
                            // and chmod on the shellEscape'd path. A parent that still does not
                            // exist shows up below as a missing destination, which marks the file
                            // failed.
                            if (!parent.exists() && !parent.mkdirs() && (!lib3c.makeDir(context, parent.getPath())
                                    || !lib3c.chmod(context, true, false, "777", parent.getPath()))) {
                                new ShellRunner(context, "mkdir " + shellEscape(parent.getPath()) + "\nchmod 777 "
                                        + shellEscape(parent.getPath()) + "\n").runCommand(ShellRunner.defaultTimeout);
                            }
                            // An existing file is skipped when skipAllExisting is set. Otherwise,
                            // unless overwriteAll is set, the progress dialog decides: a
                            // null answer skips the file, any other answer is deleted and written
                            // to. Without a progress dialog every conflict is skipped. With
                            // overwriteAll the existing file is simply overwritten.
                            if (!destination.isDirectory() && destination.exists()) {
                                if (skipAllExisting) {
                                    continue;
                                }
                                if (!overwriteAll) {
                                    if (progress != null) {
                                        destination = (FileInfo) progress.requestConfirmation(destination);
                                    } else {
                                        destination = null;
                                    }
                                    if (progress != null && progress.future.isCancelled()) {
                                        return false;
                                    }
                                    if (destination == null) {
                                        continue;
                                    }
                                    // The destination returned by the confirmation is removed
                                    // first so copyFile writes a fresh file rather than into the
                                    // old one.
                                    destination.delete();
                                }
                            }
                            // Each file is judged by its own copy; the overall result turns false
                            // once one copy fails.
                            copied = copyFile(context, file, destination, progress, buffer);
                            // Only destinations whose parent lies under the target are recorded
                            // for the mode and owner restore at the end.
                            if (destination.getParentFile().isUnder(target)) {
                                created.add(destination);
                            }
                            if (progress != null && progress.future.isCancelled()) {
                                return false;
                            }
                            // copyFile returns false only when a root copy is needed and su is
                            // missing, so this check decides the outcome: the destination must
                            // exist and, for a file, match the source length.
                            if (destination.exists()) {
                                if (!destination.isDirectory() && destination.getLength() != file.getLength()) {
                                    // empty archive entries may legitimately differ in size
                                    if (!(file.getSource() instanceof Archive) || file.getLength() != 0) {
                                        copied = false;
                                    }
                                }
                            } else {
                                copied = false;
                            }
                            result &= copied;
                            // Sources are only removed when their own copy succeeded.
                            // Files on the file system are deleted right away when possible, the
                            // rest wait for the pass below.
                            if (!keepSource && copied) {
                                if (file.isOnFileSystem() && !file.isDirectory()) {
                                    if (!file.delete()) {
                                        // Inserting at the front reverses the order, so entries
                                        // later in the list, such as a folder's contents, come
                                        // before the folder itself and are deleted first, leaving
                                        // each folder empty when its turn comes.
                                        toDelete.add(0, file);
                                    }
                                } else {
                                    toDelete.add(0, file);
                                }
                            }
                        }
                        // Files skipped over a conflict leave through continue and are not
                        // reported, and a file outside sourceRoot keeps copied true, so failed
                        // only holds real copy failures.
                        if (!copied) {
                            failed.add(file);
                        }
                    }
                }
                // delete the sources that were copied
                int size = toDelete.size();
                // A plain delete that fails is retried through lib3c.remove; neither outcome
                // changes the returned result.
                for (int i = 0; i < size; i++) {
                    FileInfo file = toDelete.get(i);
                    if (!file.delete()) {
                        lib3c.remove(context, false, file.getPath());
                    }
                }
                // Only runs for a target on the file system whose owner fields were read. The
                // target and every recorded entry get the old mode and owner back, undoing the 777
                // opened above. A mode of 0 leaves everything as it is.
                if (attributes != null && attributes[0] != null) {
                    // The root flag for these calls comes from lib3c.ensureRoot, asked again for
                    // each call, whereas the 777 at the start used ShellRunner.suAvailable.
                    int mode = permissionsToMode(attributes[0]);
                    if (mode != 0) {
                        lib3c.chmod(context, lib3c.ensureRoot(context), false, String.valueOf(mode), targetPath);
                        lib3c.chown(context, lib3c.ensureRoot(context), false, attributes[1], attributes[2], targetPath);
                        int createdSize = created.size();
                        for (int i = 0; i < createdSize; i++) {
                            String path = created.get(i).getPath();
                            lib3c.chmod(context, lib3c.ensureRoot(context), false, String.valueOf(mode), path);
                            lib3c.chown(context, lib3c.ensureRoot(context), false, attributes[1], attributes[2], path);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs writeZip on a ProgressTask and reports through operation.listener when the task ends.
     * The method itself returns false at once, before the work is done, so callers must wait for
     * the listener.
     */
    public static boolean createZipAsync(final Activity activity, final FileOperation operation) {
        new ProgressTask(activity, activity.getString(R.string.text_zipping), R.drawable.backup) {
            boolean success = true;

            @Override
            protected void doWork() {
                try {
                    // Any exception from writeZip counts as a failure and is logged instead of
                    // ending the task.
                    success = writeZip(activity, operation, this);
                }
                catch (Exception e) {
                    Log.e("android_tuner", "Failed to create ZIP", e);
                    success = false;
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The listener is optional and gets the same operation object, whose target
                // writeZip may have switched to the data folder during its retry.
                if (operation.listener != null) {
                    if (success)
                        operation.listener.onResult(true, operation);
                    else
                        operation.listener.onResult(false, operation);
                }
            }
        }.execute2();
        return false;
    }

    public static boolean extractZip(Context context, String filename, String zipFolder) {
        // A missing archive yields a count of 0, which still reads as success here; only an
        // exception during extraction returns -1.
        return extractZipEntries(context, filename, "", null, null, null, zipFolder, null) != -1;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean extractZipFiltered(Context context, String filename, String unpackFolder, String permissions, String owner, FilenameFilter filter) {
        // Same success rule as extractZip: a missing archive is not a failure, an exception is.
        return extractZipEntries(context, filename, "", null, permissions, owner, unpackFolder, filter) != -1;
    }

    /**
     * Unpacks entries whose names start with prefix into start_folder, with the prefix cut off,
     * and returns the number of files written. Directory entries are not counted, a missing
     * archive gives 0 and any exception gives -1. Owner, mode and SELinux label are only applied
     * when start_folder is not under a mount point listed by at_mount_info.
     */
    public static int extractZipEntries(Context context, String filename, String prefix, String ownerSpec, String permissions, String seLinuxContext, String start_folder, FilenameFilter filter) {
        if (prefix == null)
            prefix = "";
        int prefix_len = prefix.length();

        // A trailing slash is dropped so joining with "/" gives single separators: "/data/x/" plus
        // "a/b" becomes "/data/x/a/b".
        if (start_folder.endsWith("/"))
            start_folder = start_folder.substring(0, start_folder.length() - 1);

        boolean onMountPoint = false;
        for (String mount_point : new at_mount_info(context).getMountPoints()) {
            if (start_folder.startsWith(mount_point)) {
                onMountPoint = true;
                break;
            }
        }

        String[] owner = null;
        // ownerSpec is split at ':' into user and optional group; "user:group" gives two parts,
        // "user" gives one, and the group then becomes an empty string at chown time.
        if (ownerSpec != null)
            owner = Formatter.split(ownerSpec, ':');

        ZipInputStream in = null;
        BufferedOutputStream out = null;
        int count = 0;
        FileInfo input_file = FileEntries.fromPath(filename);
        if (input_file.exists()) {
            try {
                in = new ZipInputStream(new BufferedInputStream(input_file.openInputStream(), ScriptConstants.bufferSize));
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    // With prefix "files/" the entry "files/a/b.txt" is written as "a/b.txt" under
                    // start_folder, and "other/c" is skipped; an empty prefix keeps every entry.
                    if (prefix_len != 0 && !entryName.startsWith(prefix)) {
                        continue;
                    }
                    String relativeName = entryName.substring(prefix_len);
                    // Entries with a ".." segment in their relative name are skipped entirely.
                    if (hasParentReference(relativeName)) {
                        continue;
                    }
                    String outPath = start_folder + "/" + relativeName;
                    // The filter sees the full entry name, prefix included, and a null directory
                    // argument.
                    if (filter == null || filter.accept(null, entryName)) {
                        // first create parent directory
                        FileInfo file = FileEntries.fromPath(outPath);
                        FileInfo parent = file.getParentFile();
                        // A parent that mkdirs cannot create is made through lib3c; outside mount
                        // points it is also opened to 777 and, under enforcing SELinux, given the
                        // requested label.
                        if (!parent.exists() && !parent.mkdirs()) {
                            lib3c.makeDir(context, parent.getPath());
                            if (!onMountPoint) {
                                lib3c.chmod(context, true, false, "777", parent.getPath());
                                if (SelinuxUtils.isSelinuxEnforcing() && seLinuxContext != null)
                                    lib3c.setContext(context, seLinuxContext, parent.getPath());
                            }
                        }
                        // check if dir or file
                        if (entry.isDirectory()) {
                            // Directory entries only touch the file system outside mount points,
                            // where a file standing in the way is replaced by a folder; on a mount
                            // point the parent creation above is all that happens.
                            if (!onMountPoint) {
                                if (file.exists()) {
                                    if (!file.isDirectory()) {
                                        file.delete();
                                        file.mkdirs();
                                    }
                                } else {
                                    lib3c.makeDir(context, outPath);
                                }
                                lib3c.chmod(context, ShellRunner.suAvailable, false, "777", outPath);
                                if (seLinuxContext != null && SelinuxUtils.isSelinuxEnforcing())
                                    lib3c.setContext(context, seLinuxContext, outPath);
                            }
                            continue;
                        }
                        // else it must be a file, create output stream
                        BufferedOutputStream tmpOut = null;
                        FileInfo tmpFile = null;
                        try {
                            // A failed or null output stream leaves tmpOut null, which sends the
                            // entry through the cache fallback below.
                            java.io.OutputStream tmp = FileEntries.fromPath(outPath).openOutputStream();
                            if (tmp != null) {
                                tmpOut = new BufferedOutputStream(tmp, ScriptConstants.bufferSize);
                            }
                        }
                        catch (Exception e) {
                            // ignore
                        }
                        if (tmpOut == null) {
                            // The entry is then written to the cache folder under the app storage
                            // path with the same file name, copied into place with lib3c and the
                            // temporary file deleted.
                            File tmpDir = new File(AppPrefs.getStoragePath(context) + "/cache/");
                            if (!tmpDir.exists())
                                tmpDir.mkdirs();
                            tmpFile = FileEntries.fromPath(AppPrefs.getStoragePath(context) + "/cache/" + new File(outPath).getName());
                            tmpOut = new BufferedOutputStream(new FileOutputStream(tmpFile.getPath()), ScriptConstants.bufferSize);
                        }

                        out = tmpOut;
                        byte[] buf = new byte[ScriptConstants.bufferSize];
                        int len;
                        while ((len = in.read(buf, 0, ScriptConstants.bufferSize)) > 0) {
                            out.write(buf, 0, len);
                        }
                        // out is cleared after closing so the cleanup after the loop does not
                        // close it twice; a failure mid-entry leaves it set for that cleanup.
                        in.closeEntry();
                        out.close();
                        out = null;

                        if (tmpFile != null && tmpFile.exists()) {
                            // copy to its final location
                            lib3c.copy(context, false, tmpFile.getPath(), outPath);
                            tmpFile.delete();
                        }

                        if (!onMountPoint) {
                            // set permissions
                            if (ownerSpec != null) {
                                // A one-part owner spec passes an empty group string.
                                lib3c.chown(context, true, false, owner[0], owner.length > 1 ? owner[1] : "", outPath);
                            }
                            if (permissions != null) {
                                lib3c.chmod(context, true, false, permissions, outPath);
                            }
                            // A security label is applied when an SELinux context is given and either
                            // SELinux is enforcing or the device runs KitKat or later.
                            if (seLinuxContext != null && (SelinuxUtils.isSelinuxEnforcing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
                                lib3c.setContext(context, seLinuxContext, outPath);
                            }
                        }
                        count += 1;
                    }
                }
            } catch (Exception e) {
                // Any failure discards the count reached so far and reports -1, even though some
                // entries may already be on disk.
                count = -1;
                Log.e("android_tuner", "Failed to extract content", e);
            }
            if (in != null)
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            if (out != null)
                try {
                    out.close();
                } catch (IOException ignored) {
                }
        }
        return count;
    }

    /**
     * Returns true when any segment split at "/" or "\" is exactly "..": "a/../b" and "..\x"
     * match, while "a..b" and "..." do not.
     */
    private static boolean hasParentReference(String name) {
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds operation.target as a ZIP: entries of an optional source archive are copied first,
     * then every item in operation.items, with directories expanded recursively. It returns false
     * on cancellation or error, and also when an item could not be added. On KitKat and later with
     * su, a failure to create the archive leads to one retry in the app data folder, after which
     * the result is copied back.
     */
    public static boolean writeZip(Context context, FileOperation operation, ProgressTask progress) {
        boolean result = true;
        // check if we've been cancelled
        if (progress != null) {
            progress.publishPrimaryProgress(0, 100, "Creating " + operation.target.getName());

            if (progress.future.isCancelled()) {
                return false;
            }
        }

        // check if we need to copy the source first
        String sourceZipPath;
        // The source archive is opened through its real path, and that same path receives the
        // asset copy when installSourceFromAssets is set.
        if (operation.source != null) {
            sourceZipPath = operation.source.getRealPath();
        } else {
            sourceZipPath = null;
        }

        // With installSourceFromAssets, the source archive is first copied from the app assets to its real
        // path; failing that copy ends the run.
        if (operation.installSourceFromAssets && operation.source != null && !AssetCopier.installBinary(context, operation.source.getName(), sourceZipPath))
            return false;
        else if (progress != null && progress.future.isCancelled())
            return false;

        try {
            // open source zip
            ZipArchive zipFile = null;
            if (sourceZipPath != null) {
                zipFile = new ZipArchive(sourceZipPath);
            }

            // open target zip
            ZipOutputStream target = null;
            try {
                // The target folder is created first. When the target stream cannot be opened and
                // su is available, the archive is written to a staged file from getDataFolderFor
                // and moved or copied over at the end.
                FileInfo targetDir = FileEntries.fromPath(operation.target.getParentFile().getPath());
                if (!targetDir.exists())
                    targetDir.mkdirs();
                OutputStream out = FileEntries.fromPath(operation.target.getPath()).openOutputStream();
                FileInfo tmpDataFile = null;
                if (out == null && ShellRunner.suAvailable) {
                    tmpDataFile = getDataFolderFor(context, FileEntries.fromPath(operation.target.getPath()));
                    out = tmpDataFile.openOutputStream();
                }

                target = new ZipOutputStream(new BufferedOutputStream(out, 10240));

                // create a buffer for reading and writing data
                byte[] data = new byte[10240];

                // first add all the files we want to add
                final int excludedCount = operation.files.size();
                // The bound reads items.size() on every pass while the loop appends children, so
                // folders found inside folders are expanded in turn; plain files in the list are
                // passed over here and zipped later.
                for (int i = 0; i < operation.items.size(); i++) {
                    FileEntry item = operation.items.get(i);
                    String name = item.name;
                    FileInfo file = item.file;
                    String path = file.getPath();
                    boolean isDirectory = file.isDirectory();
                    if (!isDirectory)
                        continue;

                    // A directory is only expanded when operation.done is set or its absolute path
                    // equals its real path.
                    if (operation.done || file.getAbsolutePath().equals(file.getRealPath())) {
                        // add all the content of the directory
                        FileInfo[] entries = file.listFiles();
                        if (entries != null) {
                            for (FileInfo entry1 : entries) {
                                // skip items under the excluded files
                                if (excludedCount != 0) {
                                    boolean matches = false;
                                    for (int idx = 0; idx < excludedCount; idx++) {
                                        FileInfo file1 = operation.files.get(idx);
                                        if (entry1.isUnder(file1)) {
                                            matches = true;
                                            break;
                                        }
                                    }
                                    if (matches)
                                        continue;
                                }
                                // Entries that are neither file nor directory are dropped.
                                if (!entry1.isDirectory() && !entry1.isFile())
                                    continue;
                                if (name != null) {
                                    // Named items pass their name on as a prefix: an item named
                                    // "sys" for folder "/system" names the child "/system/a" as
                                    // "sys/a".
                                    String dest_name = name + entry1.getPath().substring(path.length());
                                    operation.items.add(new FileEntry(dest_name, entry1));
                                } else
                                    operation.items.add(new FileEntry(null, entry1));
                            }
                        }
                    }
                }
                // max counts source-archive entries plus items, so the secondary progress runs
                // across both phases.
                final int itemsSize = operation.items.size();
                final int sourceEntryCount;
                final int max;

                if (zipFile != null) {
                    ArrayList<ArchiveEntry> entries = zipFile.entries;
                    sourceEntryCount = entries.size();
                    max = itemsSize + sourceEntryCount;
                    for (int j = 0; j < sourceEntryCount; j++) {
                        // check if we've been cancelled
                        if (progress != null && progress.future.isCancelled()) {
                            try {
                                target.close();
                            } catch (IOException ignored) {
                            }
                            target = null;
                            return false;
                        }

                        ArchiveEntry entry = entries.get(j);
                        BufferedInputStream in = null;
                        try {
                            in = new BufferedInputStream(zipFile.openStream(entry), 10240);
                            // Each source entry keeps its name; a directory entry is closed at
                            // once with no data.
                            target.putNextEntry(new ZipEntry(entry.getName()));
                            if (entry.isDirectory()) {
                                target.closeEntry();
                                continue;
                            }

                            int count;
                            long done = 0;
                            final long size = entry.getSize();
                            while ((count = in.read(data, 0, 10240)) != -1) {
                                done += count;
                                target.write(data, 0, count);
                                if (progress != null) {
                                    // Above 1 MB progress is reported in KB so the int casts stay
                                    // in range; a 5 MB entry reports up to 5120, smaller ones
                                    // report bytes.
                                    if (size > 1048576) { // 1 MB
                                        progress.progressFlags = 3;
                                        progress.publishPrimaryProgress((int) (done / 1024), (int) (size / 1024), entry.getName());
                                        progress.publishSecondaryProgress(j, max);
                                    } else {
                                        progress.progressFlags = 2;
                                        progress.publishPrimaryProgress((int) done, (int) size, entry.getName());
                                        progress.publishSecondaryProgress(j, max);
                                    }
                                }
                            }
                            target.closeEntry();
                            in.close();
                        } catch (IOException e) {
                            // A source entry that fails is logged and skipped without changing the
                            // result.
                            Log.e("android_tuner", "Failed to add ZIP content " + entry.getName(), e);
                        } finally {
                            if (in != null)
                                try {
                                    in.close();
                                } catch (IOException ignored) {
                                }
                        }
                    }
                } else {
                    max = itemsSize;
                    sourceEntryCount = 0;
                }

                // then add all the files
                BufferedInputStream in = null;
                FileInfo outfile = null;
                int startPos = 1;
                try {
                    // By default the first character is cut so "/system/x" is stored as
                    // "system/x". Without keepFullPaths, names are relative to the first item's
                    // folder: "/sdcard/dir/a" gives lastIndexOf 11, startPos 12, entry "a".
                    if (!operation.keepFullPaths && itemsSize != 0) {
                        startPos = operation.items.get(0).file.getPath().lastIndexOf('/') + 1;
                        if (startPos == -1)
                            startPos = 0;
                    }
                    for (int i = 0; i < itemsSize; i++) {
                        // check if we've been cancelled
                        if (progress != null && progress.future.isCancelled()) {
                            try {
                                target.close();
                            } catch (IOException ignored) {
                            }
                            target = null;
                            if (outfile != null)
                                outfile.delete();
                            return false;
                        }

                        long size;
                        FileEntry entry = operation.items.get(i);
                        FileInfo source = entry.file;
                        // if inside the zip file, don't add
                        if (source.getParentFile() != null && source.getParentFile().equals(operation.target))
                            continue;

                        long done = 0;
                        if (source.isDirectory()) {
                            // Directory entries get a trailing "/" when missing, taken from the
                            // item name or from the path after startPos.
                            String destinationName = entry.name != null ? (entry.name.endsWith("/") ? entry.name : entry.name + "/") : source.getPath().substring(startPos) + "/";
                            try {
                                target.putNextEntry(new ZipEntry(destinationName));
                                target.closeEntry();
                            } catch (Exception ignored) {
                            }
                            continue;
                        } else if (!source.isFile())
                            continue;
                        size = source.getLength();
                        if (progress != null) {
                            progress.publishPrimaryProgress(0, 100, source.getTitle());
                            progress.publishSecondaryProgress(i + sourceEntryCount, max);
                        }
                        // When the source cannot be opened directly, a temporary copy is placed by
                        // resolveDataFolder on the target's volume or in a cache folder and read
                        // from there. outfile tracks that copy so it is deleted after use, on
                        // cancel and on error.
                        InputStream this_in = source.openInputStream();
                        if (this_in != null) {
                            in = new BufferedInputStream(this_in, 10240);
                        } else {
                            // try to copy file locally
                            outfile = resolveDataFolder(context, source, FileEntries.fromPath(operation.target.getPath()));

                            // Colons and backslashes in the temporary path become underscores:
                            // "a:b\c" turns into "a_b_c".
                            if (outfile.getPath().contains(":") || outfile.getPath().contains("\\")) {
                                // no absolute path since they are not supported inside .zip
                                String in_path = outfile.getPath();
                                outfile = FileEntries.fromPath(in_path.replace(":", "_").replace("\\", "_"));
                            }

                            if (source.isValidLink()) {
                                // it's a link, copy its content using root
                                String out_path = outfile.getRealPath();
                                // The root copy is handed to the app's own uid and opened to 777
                                // so the app can read it; under /data on KitKat and later,
                                // restorecon resets its SELinux label.
                                int uid = context.getApplicationInfo().uid;
                                lib3c.copy(context, false, source.getRealPath(), out_path);
                                lib3c.chown(context, true, false, uid, uid, out_path);
                                lib3c.chmod(context, true, false, "777", out_path);
                                if (outfile.getPath().startsWith("/data") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    lib3c.ensureRoot(context);
                                    new ShellRunner(context, "restorecon " + shellEscape(out_path), true).runCommand(ShellRunner.defaultTimeout);
                                }
                            }
                            // When no temporary copy appeared, a plain file still gets an empty
                            // entry named with a trailing "/". A symlink whose link is missing or
                            // whose target exists marks the run failed, unless its path contains
                            // "cache/".
                            if (!outfile.exists()) {
                                if (!source.isDirectory() && !source.isSymlink()) {
                                    String destinationName = entry.name != null ? (entry.name.endsWith("/") ? entry.name : entry.name + "/") : source.getPath().substring(startPos) + "/";
                                    try {
                                        target.putNextEntry(new ZipEntry(destinationName));
                                    } catch (Exception ignored) {
                                    }
                                    target.closeEntry();
                                } else {
                                    if (source.isSymlink() && (!source.hasLink() || source.getLinkTarget().exists())) {
                                        at_application.logInformation("Failed to store " + outfile.getRealPath() + " - link " + source.hasLink() + " valid " + source.isValidLink() + " exists " + source.getLinkTarget().exists() + " path " + source.getAbsolutePath() + " temporary path " + outfile.getPath());
                                        if (!source.getPath().toLowerCase().contains("cache/")) {
                                            result = false;
                                        }
                                    }
                                }
                                continue;
                            }
                            in = new BufferedInputStream(outfile.openInputStream(), 10240);
                        }

                        // add a new zip entry
                        ZipEntry zipEntry = (entry.name != null) ? new ZipEntry(entry.name) : new ZipEntry(source.getPath().substring(startPos));
                        // The entry uses the item name when set, otherwise the path from startPos,
                        // so "/system/x" is stored as "system/x" with the default startPos of 1.
                        try {
                            target.putNextEntry(zipEntry);

                            // buffer the data into it
                            int count;
                            while ((count = in.read(data, 0, 10240)) != -1) {
                                done += count;
                                target.write(data, 0, count);

                                if (progress != null) {
                                    if (size > 1048576) { // 1 MB
                                        progress.progressFlags = 3;
                                        progress.publishPrimaryProgress((int) (done / 1024), (int) (size / 1024), source.getTitle());
                                    } else {
                                        progress.progressFlags = 2;
                                        progress.publishPrimaryProgress((int) done, (int) size, source.getTitle());
                                    }
                                }
                            }
                            target.closeEntry();
                        } catch (Exception e) {
                            Log.e("android_tuner", "Failed to add content file " + zipEntry.getName(), e);
                            result = false;
                        }
                        // close the file
                        in.close();
                        in = null;

                        if (outfile != null) {
                            // We must delete cached file
                            outfile.delete();
                            outfile = null;
                        }
                    }
                } catch (Exception e) {
                    // An unexpected error while adding items closes the partial archive, removes a
                    // pending temporary copy and returns false.
                    Log.e("android_tuner", "Failed to add ZIP content ", e);
                    if (in != null)
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    try {
                        target.close();
                    } catch (IOException ignored) {
                    }
                    target = null;
                    if (outfile != null)
                        outfile.delete();
                    return false;
                }

                try {
                    target.close();
                } catch (IOException ignored) {
                }
                target = null;
                if (outfile != null)
                    outfile.delete();
                // A target on the file system gets the file moved with lib3c, any other target
                // gets a plain copy.
                if (tmpDataFile != null) {
                    // move the file back to its original position
                    if (operation.target.isOnFileSystem()) {
                        lib3c.move(context, tmpDataFile.getPath(), operation.target.getPath());
                    } else
                        StorageHelper.copyFile(context, tmpDataFile, operation.target, null, new byte[10240]);
                }
                return result;
            } catch (Exception e) {
                // The retry points operation.target at a file of the same name in the app data
                // folder; the nested call then sees its target equal to dataPath and cannot retry
                // again. On success that file is copied to the old target path and the data copy
                // deleted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // check if there is a different place where we could write the file...
                    String targetPath = operation.target.getPath();
                    String dataPath = context.getApplicationInfo().dataDir + "/" + operation.target.getName();
                    if (!targetPath.equals(dataPath) && ShellRunner.suAvailable) {
                        operation.target = FileEntries.fromPath(dataPath);
                        if (writeZip(context, operation, progress)) {
                            // and copy the file back
                            FileInfo dataFile = FileEntries.fromPath(dataPath);
                            copyFile(context, dataFile, FileEntries.fromPath(targetPath), progress, new byte[ScriptConstants.bufferSize]);
                            dataFile.delete();
                            return true;
                        }
                    }
                }
                Log.e("android_tuner", "Failed to create ZIP content", e);
                return false;
            } finally {
                if (target != null)
                    try {
                        target.close();
                    } catch (IOException ignored) {
                    }
                // The source archive is closed on every exit path, including the retry and error
                // returns.
                if (zipFile != null)
                    zipFile.close();
            }
        } catch (Exception e) {
            Log.e("android_tuner", "Failed to create ZIP file", e);
        }
        return false;
    }

    /**
     * Reads at.cfg from config_directory, where each tab-separated line gives a path and a mode.
     * The path is appended to config_directory with no separator, so "/a.txt" with mode "644" maps
     * to config_directory + "/a.txt". Lines with fewer than two fields are ignored, every line is
     * processed even after a failure because & does not short-circuit, and the folder itself is
     * labelled last.
     */
    public static boolean applyConfigPermissions(String config_directory) {
        Context context = at_application.getInstance().getApplicationContext();

        String context_s = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later the label is taken from the app's own /data/data folder; on
            // older versions context_s stays null.
            context_s = getSecurityContexts(context, new FileInfo[]{FileEntries.fromPath("/data/data/" + context.getPackageName())})[0];
        }
        String[] lines = SettingsReader.readLines(config_directory + "/at.cfg");
        boolean result = true;
        for (String line : lines) {
            String[] parts = Formatter.split(line, '\t');
            if (parts.length >= 2) {
                String filename = config_directory + parts[0];
                result &= lib3c.chmod(context, true, false, parts[1], filename);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    result &= lib3c.setContext(context, context_s, filename);
            }
        }
        // set the folder permissions as well
        return lib3c.setContext(context, context_s, config_directory) & result;
    }

    public static String getSystemFileContext() {
        return "u:object_r:system_file:s0";
    }

    /**
     * Returns one SELinux label per file, in input order, with null where none could be read.
     */
    private static String[] getSecurityContexts(Context context, FileInfo[] files) {
        //noinspection ConstantConditions
        final int num_files = files.length - 1;
        String contexts[] = new String[files.length];

        // one by one first
        boolean found_errors = false;
        // Labels from lib3c that are missing or contain "Segmentation" count as failures and
        // trigger the shell pass for all files.
        for (int i = 0; i <= num_files; i++) {
            contexts[i] = lib3c.getContext(context, files[i].getPath());
            if (contexts[i] == null)
                found_errors = true;
            else if (contexts[i].contains("Segmentation")) {
                contexts[i] = null;
                found_errors = true;
            }
        }

        // if could not get at least one, get them all using sh shell
        if (found_errors) {
            StringBuilder command = new StringBuilder("ls -Z");
            StringBuilder files_list = new StringBuilder();
            boolean got_dir = false;
            for (int i = 0; i <= num_files; i++) {
                FileInfo file = files[i];
                // -d is added once, at the first directory met, so ls prints that directory's own
                // line instead of listing its contents.
                if (!got_dir && file.isDirectory()) {
                    command.append(" -d");
                    got_dir = true;
                }
                files_list.append(" ").append(file.getPath());
            }
            ShellRunner sh = new ShellRunner(context, command + files_list.toString());
            sh.useFallback();

            ArrayList<String> logs = sh.runCommand(ShellRunner.defaultTimeout).getOutput();
            // The output is only parsed when it holds one line per file.
            if (logs.size() == files.length) {
                int pos_context = -1;
                // we need to parse the file list, looking for the context
                int last_size = 0;
                for (int i = 0; i <= num_files; i++) {
                    String line = logs.get(i);
                    // The label is the first token containing "object_r", and its column is
                    // searched again only when the token count changes; "-rw-r--r-- root root
                    // u:object_r:system_file:s0 a" has 5 tokens with the label at index 3, reused
                    // for later 5-token lines.
                    String[] array = line.split(" +");
                    if (last_size != array.length) {
                        last_size = array.length;
                        // the context is the pos for the object_r string
                        pos_context = -1;
                        for (int j = 0; j < last_size; j++) {
                            if (array[j].contains("object_r")) {
                                pos_context = j;
                                break;
                            }
                        }
                    }
                    if (pos_context != -1) {
                        contexts[i] = array[pos_context];
                    }
                }
            }
        }
        return contexts;
    }

    /**
     * Turns a nine-character "rwx" string into a decimal int whose digits read like the octal
     * mode, so String.valueOf gives a chmod argument: "rwxr-x---" adds 400+200+100+40+10 = 750.
     * Characters are matched by position, so any other character, and any missing one, adds
     * nothing.
     */
    static int permissionsToMode(String descriptor) {
        char[] base = new char[]{'r', 'w', 'x', 'r', 'w', 'x', 'r', 'w', 'x'};
        int[] values = new int[]{400, 200, 100, 40, 20, 10, 4, 2, 1};
        int value = 0;
        for (int i = 0; i < 9; i++) {
            if (i < descriptor.length() && descriptor.charAt(i) == base[i]) {
                value += values[i];
            }
        }
        return value;
    }

    /**
     * Backslashes are doubled first so the backslashes added by later replacements are not doubled
     * again; "my file(1)" becomes "my\ file\(1\)". Only the listed characters are escaped.
     */
    public static String shellEscape(String src) {
        return src.replace("\\", "\\\\")
                .replace(":", "\\:")
                .replace("'", "\\'")
                .replace(";", "\\;")
                .replace(" ", "\\ ")
                .replace("&", "\\&")
                .replace(")", "\\)")
                .replace("(", "\\(")
                .replace("*", "\\*")
                .replace("$", "\\$")
                .replace("`", "\\`")
                .replace("\t", "\\\t");
    }

    /**
     * Undoes shellEscape, collapsing doubled backslashes last, after the other escapes are gone.
     */
    static public String shellUnescape(String src) {
        return src.replace("\\:", ":")
                .replace("\\;", ";")
                .replace("\\$", "$")
                .replace("\\`", "`")
                .replace("\\ ", " ")
                .replace("\\&", "&")
                .replace("\\)", ")")
                .replace("\\(", "(")
                .replace("\\*", "*")
                .replace("\\\t", "\t")
                .replace("\\'", "\'")
                .replace("\\\\", "\\");
    }

    /**
     * Copies until read returns 0 or -1, then closes both streams, closing the output even when
     * closing the input throws.
     */
    public static void copyStream(InputStream is, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            try {
                is.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Stores system files under their path without the leading "/", one copy a path: a copy under
     * the builds folder is preferred, then a ".original" copy, then the current file.
     */
    public static void backupForRecovery(final Activity activity) {
        // Without an activity there is nothing to show results on, so nothing is done.
        if (activity == null) {
            return;
        }
        // The archive goes to cwm/at_restore.zip under the storage path, the same file
        // getRestoreZipFile returns.
        final String outfile = AppPrefs.getStoragePath(activity) + "/cwm/at_restore.zip";
        final String tmpFile = activity.getApplicationInfo().dataDir + "/at_restore.zip";
        final ArrayList<FileEntry> files = new ArrayList<>();
        String[] files_to_recovery = {"/system/build.prop", "/system/etc/thermald-semc.conf", "/system/etc/thermald.conf", "/system/etc/thermal-engine.conf", "/system/etc/thermal-engine-8974.conf", "/system/etc/thermal-engine-8992.conf", "/system/bin/app_process", "/system/fonts/Roboto-Regular.ttf", "/system/etc/fonts.xml"};
        // A system file with no copy in any of the three places is left out of the archive.
        for (String system_file : files_to_recovery) {
            FileInfo original_file = FileEntries.fromPath(system_file);
            FileInfo locally_patched_file = FileEntries.fromPath(system_file + ".original");
            FileInfo builds_patched_file = FileEntries.fromPath(AppPrefs.getStoragePath(at_application.getInstance().getApplicationContext()) + "/builds/" + original_file.getName() + ".original");
            if (builds_patched_file.exists()) {
                files.add(new FileEntry(system_file.substring(1), builds_patched_file));
            } else if (locally_patched_file.exists()) {
                files.add(new FileEntry(system_file.substring(1), locally_patched_file));
            } else {
                if (original_file.exists())
                    files.add(new FileEntry(original_file.getPath().substring(1), original_file));
            }
        }
        // On success the callback asks whether to open the archive and, if confirmed, starts
        // BaseDialog with ACTION_VIEW on the target URI; on failure it shows a message.
        FileOperation operation = new FileOperation(FileEntries.fromPath(tmpFile), true, FileEntries.fromPath(outfile), true, new ValueCallback() {
            @Override
            @SuppressLint("StringFormatInvalid")
            public void onResult(boolean success, Object arg) {
                if (success) {
                    // Open archive file using our activity viewer.
                    final FileOperation zipOperation = (FileOperation) arg;
                    new YesNoDialog(activity, -1, activity.getString(R.string.text_open_created_cwm, zipOperation.target.getPath()), new YesNoDialog.Callback() {
                        @Override
                        public void onResult(boolean confirmed) {
                            if (confirmed) {
                                Intent intent = new Intent(activity, BaseDialog.class);
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(zipOperation.target.getUri());
                                activity.startActivity(intent);
                            }
                        }
                    });
                } else {
                    AppUtils.showMessageRes(activity, R.string.text_op_failed);
                }
            }
        });
        // Items are added before the task starts, since writeZip reads operation.items on its
        // worker.
        operation.items.addAll(files);
        createZipAsync(activity, operation);
    }

    public static File getRestoreZipFile(Context context) {
        return new File(AppPrefs.getStoragePath(context) + "/cwm/at_restore.zip");
    }

    /**
     * Creates target and lists source in the background, then moves the children of source, not
     * the folder itself, into target; a listing that returns null starts no move.
     */
    public static void moveDirectoryAsync(final Activity activity, final FileInfo source, final FileInfo target) {
        new BackgroundTask() {
            FileInfo[] children;
            ArrayList<FileInfo> files = new ArrayList<>();

            @Override
            protected Object doInBackground(Object[] dirs) {
                target.mkdirs();
                children = source.listFiles();
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // put all children at files
                if (children != null) {
                    files.addAll(Arrays.asList(children));

                    // launch moving the files
                    moveFilesAsync(activity, files, target);
                }
            }
        }.execute2();
    }

    /**
     * Clears both conflict flags so values left by an earlier run do not carry over, then starts
     * StorageHelper$7 with the files and target folder.
     */
    public static void moveFilesAsync(final Activity activity, final ArrayList<FileInfo> files, final FileInfo target_dir) {
        overwriteAll = false;
        skipAllExisting = false;
        new StorageHelper$7(activity, activity.getString(R.string.text_moving), files, target_dir).execute2();
    }

    /**
     * Copies one file or creates one folder. It returns true except when a root copy is needed and
     * su is unavailable, and also returns true after a cancel, once the partial destination is
     * deleted. Callers check the destination themselves, as moveFiles does by existence and
     * length.
     */
    static boolean copyFile(Context context, FileInfo source, FileInfo destination, ProgressTask progress, byte[] buffer) {
        String name = source.getTitle(); // filename;

        // Folders use the same three-step creation fallback as moveFiles; an existing folder is
        // left as it is.
        if (source.isDirectory()) {
            if (!destination.exists()) {
                if (!destination.mkdirs()) {
                    if (!lib3c.makeDir(context, destination.getPath()) || !lib3c.chmod(context, true, false, "777", destination.getPath())) {
                        String command = "mkdir " + shellEscape(destination.getPath()) + "\n";
                        command += "chmod 777 " + shellEscape(destination.getPath()) + "\n";

                        ShellRunner sh = new ShellRunner(context, command, true);
                        sh.runCommand(ShellRunner.defaultTimeout);
                    }
                }
            }
            return true; // nothing else to do for a directory
        } else {
            InputStream in = source.openInputStream();
            OutputStream out = destination.openOutputStream();
            FileInfo tmpDataFile = null;
            // Only a source outside the file system with an unwritable destination is staged in
            // the data folder; the staged file is moved into place after the copy.
            if (!source.isOnFileSystem() && out == null) {
                // try copying to the local data folder if we cannot write to target
                tmpDataFile = getDataFolderFor(context, destination);
                out = tmpDataFile.openOutputStream();
            }
            boolean try_root;
            if (in != null && out != null) {
                BufferedInputStream bufferedInput = null;
                BufferedOutputStream bufferedOutput = null;
                try {
                    long total;
                    int len;
                    long done = 0;

                    bufferedInput = new BufferedInputStream(in);
                    bufferedOutput = new BufferedOutputStream(out);

                    total = source.getLength();

                    // copy the data
                    while ((len = bufferedInput.read(buffer, 0, buffer.length)) != -1) {
                        if (progress != null && progress.future.isCancelled()) {
                            bufferedInput.close();
                            bufferedInput = null;
                            bufferedOutput.close();
                            bufferedOutput = null;
                            destination.delete();
                            return true;
                        }

                        bufferedOutput.write(buffer, 0, len);
                        done += len;

                        // Above 1 MB progress is in KB so the int casts stay in range; smaller
                        // files report bytes.
                        if (total > 1048576) { // 1 MB
                            final int maxPrg = (int) (total / 1024);
                            final int currentPrg = (int) (done / 1024);
                            if (progress != null) {
                                progress.progressFlags = 3;
                                progress.publishPrimaryProgress(currentPrg, maxPrg, name);
                            }
                        } else {
                            if (progress != null) {
                                progress.progressFlags = 2;
                                progress.publishPrimaryProgress((int) done, (int) total, name);
                            }
                        }
                    }

                    // no errors?
                    try_root = false;
                } catch (Exception e) {
                    // try using root if something fails
                    try_root = (source.isOnFileSystem() && destination.isOnFileSystem());
                } finally {
                    if (bufferedInput != null)
                        try {
                            bufferedInput.close();
                        } catch (Exception ignored) {
                        }
                    if (bufferedOutput != null)
                        try {
                            bufferedOutput.close();
                        } catch (Exception ignored) {
                        }
                }
            } else {
                // When either stream could not be opened, the root copy is always tried, after
                // closing whichever stream did open.
                try_root = true;
                if (in != null)
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                if (out != null)
                    try {
                        out.close();
                    } catch (Exception ignored) {
                    }
            }

            if (progress != null && progress.future.isCancelled())
                return true;

            // The root copy works on absolute paths, and its result is not checked here.
            if (try_root) {
                if (!ShellRunner.suAvailable)
                    return false;
                lib3c.copy(context, false, source.getAbsolutePath(), destination.getAbsolutePath());
            }

            if (tmpDataFile != null) {
                // move the file back to its original position
                lib3c.move(context, tmpDataFile.getPath(), destination.getAbsolutePath());
            }
        }
        return true;
    }

    /**
     * Resolves a path to a DocumentFile through the persisted tree URI permissions. It returns
     * null before Lollipop, with no permissions, for /data, /system and /vendor paths, and when no
     * granted tree covers the path. Hits are cached by file path and by folder path and checked
     * with exists() when reused.
     */
    public static DocumentFile getDocumentFile(Context context, FileInfo file) {
        DocumentFile original_folder = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        if (file == null) {
            return null;
        }
        String original_path = file.getPath();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || original_path == null) {
            return null;
        }
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        if (permissions.size() == 0) {
            return null;
        }
        if (original_path.startsWith("/data/") || original_path.startsWith("/system/") || original_path.startsWith("/vendor/")) {
            return null;
        }
        if (!documentFileCache.containsKey(original_path)) {
            String storagePoint = "/tree/";
            String folderPath = "";
            String rootPath = "";
            // Roots and names come from two listStorageVolumes calls that skip the same unmounted
            // volumes, so index i pairs a root with its name.
            String[] storage_roots = listStorageVolumes(context, false);
            String[] storage_names = listStorageVolumes(context, true);
            int len = storage_roots.length;
            int i = 0;
            while (true) {
                if (i >= len) {
                    break;
                }
                String root = storage_roots[i];
                if (original_path.startsWith(root)) {
                    if (i >= storage_names.length) {
                        return null;
                    }
                    // Root "/storage/card" named "card" gives storagePoint "/tree/card%3A",
                    // folderPath "Music/a.mp3" and rootPath "/storage/card/".
                    storagePoint = "/tree/" + storage_names[i] + "%3A";
                    folderPath = original_path.substring(root.length());
                    rootPath = original_path.substring(0, root.length());
                    if (folderPath.startsWith("/")) {
                        folderPath = folderPath.substring(1);
                        rootPath = rootPath + "/";
                    }
                    break;
                } else {
                    i++;
                }
            }
            for (UriPermission permission : permissions) {
                String uri_path = permission.getUri().toString();
                int start = uri_path.indexOf(storagePoint);
                if (start != -1) {
                    // A granted tree ending in "/tree/card%3AMusic" gives tree_path "Music", which
                    // prefixes folderPath; the rest "/a.mp3" is walked below, starting from
                    // cachePath "/storage/card/Music".
                    String tree_path = uri_path.substring(start + storagePoint.length());
                    if (folderPath.startsWith(tree_path)) {
                        original_folder = DocumentFile.fromTreeUri(context, permission.getUri());
                        String path = folderPath.substring(tree_path.length());
                        String cachePath = rootPath + tree_path;
                        while (original_folder != null && path.length() > 0) {
                            int pos = path.indexOf("/");
                            if (pos != -1) {
                                String subfolder = path.substring(0, pos);
                                if (!documentFileCache.containsKey(cachePath + subfolder)) {
                                    // A leading slash leaves an empty first segment (pos 0), which
                                    // is skipped while cachePath gains the slash; the example then
                                    // finds "a.mp3" with one findFile call.
                                    if (pos != 0) {
                                        original_folder = original_folder.findFile(subfolder);
                                        if (original_folder != null) {
                                            // so next time we search for that folder, we get it faster
                                            documentFileCache.put(cachePath + subfolder, original_folder);
                                        }
                                    }
                                } else {
                                    original_folder = documentFileCache.get(cachePath + subfolder);
                                    // A cached folder that no longer exists is dropped and ends
                                    // the walk for this tree, moving on to the next permission.
                                    if (!original_folder.exists()) {
                                        documentFileCache.remove(cachePath + subfolder);
                                        original_folder = null;
                                    }
                                }
                                cachePath = cachePath + subfolder + "/";
                                path = path.substring(pos + 1);
                            } else {
                                original_folder = original_folder.findFile(path);
                                path = "";
                            }
                        }
                        if (original_folder != null) {
                            // So we get it faster for that specific file (probably not going to be used again)
                            documentFileCache.put(original_path, original_folder);
                            return original_folder;
                        }
                    }
                }
            }
        } else {
            // A cached hit that no longer exists is dropped and null returned; the lookup is not
            // repeated in this call.
            DocumentFile original_folder2 = documentFileCache.get(original_path);
            if (original_folder2.exists()) {
                return original_folder2;
            }
            documentFileCache.remove(original_path);
        }
        return null;
    }

    /**
     * Stages a file under the destination's own name on the destination's volume, or in a cache
     * folder.
     */
    private static FileInfo getDataFolderFor(Context context, FileInfo destination) {
        return resolveDataFolder(context, destination, destination);
    }

    /**
     * Returns a temporary path named after source: Android/data/<package> on the volume root that
     * prefixes destination, or a cache folder when none does. On API 17 to 22 each root is also
     * tried with "/0" replaced by "/legacy", so "/storage/emulated/0" also matches
     * "/storage/emulated/legacy".
     */
    private static FileInfo resolveDataFolder(Context context, FileInfo source, FileInfo destination) {
        String name = source.getName();
        for (String root : listStorageVolumes(context, false)) {
            if (destination.getPath().startsWith(root)) {
                return FileEntries.fromPath(root + "/Android/data/" + context.getPackageName() + "/" + name);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                String altRoot = root.replace("/0", "/legacy");
                if (destination.getPath().startsWith(altRoot)) {
                    return FileEntries.fromPath(altRoot + "/Android/data/" + context.getPackageName() + "/" + name);
                }
            }
        }

        // fall back to a cache folder
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Marshmallow the internal cache folder is used; later the external cache
            // folder when there is one, else the internal one.
            return FileEntries.fromPath(context.getCacheDir() + "/" + name);
        } else {
            File cacheDirs = context.getExternalCacheDir();
            File cacheDir = cacheDirs != null ? cacheDirs : context.getCacheDir();
            return FileEntries.fromPath(cacheDir.getPath() + "/" + name);
        }
    }

    public static String[] getStorageRoots(Context context) {
        return listStorageVolumes(context, false);
    }

    /**
     * Lists mounted volumes, read-only ones included, through reflective calls to StorageManager's
     * getVolumeList and each volume's getPath; names selects UUIDs instead of paths. On KitKat and
     * later state and UUID come from the volume, earlier the state comes from getVolumeState by
     * path. Method handles are looked up once, on the first volume's class. A volume without a
     * UUID is named "primary" when nothing has been listed before it, else "secondary". Errors are
     * logged and the volumes found so far returned.
     */
    private static String[] listStorageVolumes(Context context, boolean names) {
        ArrayList<String> storage_list = new ArrayList<>();
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        Class<?> storageManagerClass = sm.getClass();
        try {
            Method getVolumeList = storageManagerClass.getDeclaredMethod("getVolumeList");
            getVolumeList.setAccessible(true);
            Method getVolumeState = storageManagerClass.getDeclaredMethod("getVolumeState", String.class);
            getVolumeState.setAccessible(true);
            Object[] volumes = (Object[]) getVolumeList.invoke(sm);
            Method getPath = null;
            Method getState = null;
            Method getUuid = null;
            for (Object volume : volumes) {
                if (getPath == null) {
                    getPath = volume.getClass().getDeclaredMethod("getPath");
                    getPath.setAccessible(true);
                }
                String path = (String) getPath.invoke(volume);
                String state, uuid;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (getState == null) {
                        getState = volume.getClass().getDeclaredMethod("getState");
                        getState.setAccessible(true);
                    }
                    if (getUuid == null) {
                        getUuid = volume.getClass().getDeclaredMethod("getUuid");
                        getUuid.setAccessible(true);
                    }
                    state = (String) getState.invoke(volume);
                    uuid = (String) getUuid.invoke(volume);
                } else {
                    state = (String) getVolumeState.invoke(sm, path);
                    uuid = null;
                }
                boolean isAvailable = "mounted".equals(state);
                boolean isReadOnly = "mounted_ro".equals(state);
                if (uuid == null) {
                    if (storage_list.size() == 0) {
                        uuid = "primary";
                    } else {
                        uuid = "secondary";
                    }
                }
                if (isAvailable || isReadOnly) {
                    if (names)
                        storage_list.add(uuid);
                    else
                        storage_list.add(path);
                }
            }
        } catch (Exception e) {
            Log.e("android_tuner", "Error retrieving storage list", e);
        }

        return storage_list.toArray(new String[storage_list.size()]);
    }

    /**
     * Only acts on Marshmallow and later, and not for folders under the parent of the app's
     * external cache folder.
     */
    public static void grantSdAccess(final Activity context, String folderName, final int request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir == null || !folderName.startsWith(cacheDir.getParent())) {
                new StorageHelper$8(folderName, context, request).execute2();
            }
        }
    }

    /**
     * A null activity starts nothing.
     */
    public static void fixPermissionsAsync(Activity activity) {
        if (activity != null) {
            new StorageHelper$3(activity).execute2();
        }
    }

    /**
     * Runs only on KitKat and later, and then only with su available or on Lollipop and later.
     */
    public static void relabelFilesAsync(Activity activity, String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                (ShellRunner.suAvailable || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            new StorageHelper$2(activity, path).execute2();
        }
    }
}

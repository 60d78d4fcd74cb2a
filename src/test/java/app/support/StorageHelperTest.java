/*
 * Exercises the app's storage jobs under Robolectric, using real files in a JUnit temporary
 * folder: the startup unpack of a widgets asset, asynchronous moves and zips that start a progress
 * service and window, mapping SD-card files to document URIs under a persisted tree grant, and zip
 * extraction by prefix. Each test builds its inputs with the write and zip helpers and calls a
 * StorageHelper method. It then polls with Host.waitFor for a toast, callback or file, because the
 * jobs finish off the test thread. Host.freshSettings runs before every test. The After method
 * restores the su flag captured at construction and clears any UI state a test set.
 */
package app.support;

import static ccc71.start.Host.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.billing.AppUtils;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.at.StartupHelper;
import ccc71.at.activities.at_ui_progress;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.services.at_progress_service;
import ccc71.base3.PermissionCallback;
import ccc71.base3.ThemeUtils;
import ccc71.base3.ValueCallback;
import ccc71.cpu.ShellRunner;
import ccc71.pmw2.R;
import ccc71.start.Host;
import ccc71.start.SdCardDocuments;

/**
 * The storage jobs: the start's asset unzip, the moves and zips with their progress window, the
 * SD-card folder grants, and the unzip of packages and backups.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {
    /**
     * Each test gets its own folder, deleted afterwards, so source and target trees never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The flag is read when the test instance is built, before any test changes it, so restoreRoot
     * can put the shared static value back.
     */
    private final boolean root = ShellRunner.suAvailable;

    @Before
    public void freshSettings() {
        Host.freshSettings(context);
    }

    @After
    public void restoreRoot() {
        // suAvailable is static, so a test that turns root off would otherwise leave it off for
        // every later test in the same process.
        ShellRunner.suAvailable = root;
        // Undoes the true UI state that moveConflictNoToAllKeepsExistingFiles sets.
        AppUtils.setUiState(context, false);
    }

    private static File write(File file, String text) throws IOException {
        // Missing parents are created so nested names such as "sub/b.txt" can be written in one
        // call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    /** A zip of name, content pairs. */
    private File zip(String name, String... entries) throws IOException {
        File file = new File(temp.getRoot(), name);
        // The try block closes the stream, which writes the zip's central directory; without it
        // the file would not open as a zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries are read in pairs, a name at an even index and its content at the next. For
            // example, zip("x.zip", "a", "1", "b", "2") makes two entries, and an odd count would
            // overrun at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    private static ArrayList<FileInfo> files(File... files) {
        ArrayList<FileInfo> list = new ArrayList<>();
        // Each path goes through FileEntries.get, so the StorageHelper calls receive the app's
        // FileInfo objects rather than java.io.File.
        for (File file : files) list.add(FileEntries.get(file.getPath()));
        return list;
    }

    /** The progress window the task opened, with its title. */
    private void progressShown(String title) {
        // Each getNext call removes one intent from Robolectric's queue. The service must
        // therefore be read before the window, and a second call for the same task would see
        // nothing.
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(at_progress_service.class.getName(), service.getComponent().getClassName());
        Intent window = shadowOf(context).getNextStartedActivity();
        assertEquals(at_ui_progress.class.getName(), window.getComponent().getClassName());
        // The window is recognised by its title extra, "Moving" or "Zipping" in these tests.
        assertEquals(title, window.getStringExtra("ccc71.progress.title"));
    }

    /** The start copies the widgets asset and unpacks it into the app's storage folder. */
    @Test
    public void startUnpacksWidgetsAsset() {
        // Cleared so that ensureInitialized runs as on a fresh start, whatever an earlier test in
        // this process did.
        StartupHelper.initialized = false;
        // A minimal stub: only getContext returns a real value, and the other callbacks do
        // nothing.
        StartupHelper.ensureInitialized(new ThemeUtils.TabCallback() {
            public void refreshView() { }
            public void onInitDone(PermissionCallback c) { }
            public void onReady() { }
            public Context getContext() { return context; }
            public boolean isFinishing() { return false; }
        });
        File copy = new File(context.getApplicationInfo().dataDir, "widgets.zip");
        // The unpack is polled because it finishes off the test thread; only then is the copied
        // zip in the data folder checked for content.
        waitFor(() -> new File(AppPrefs.getSdPath(context), "widgets").isDirectory());
        assertTrue(copy.length() > 0);
    }

    /** Moving files shows the progress window, renames what it can and copies the rest, each file judged on its own. */
    @Test
    public void moveFilesGoesOnAfterAFailedFile() throws IOException {
        // Root is turned off, so the move has to work through plain file operations.
        ShellRunner.suAvailable = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File source = temp.newFolder("source");
        File c = write(new File(source, "c.txt"), "c");
        File a = write(new File(source, "a.txt"), "a");
        File b = write(new File(source, "sub/b.txt"), "bb");
        File target = temp.newFolder("target");
        // A folder named a.txt in the target makes the move of a.txt fail, while c.txt and the sub
        // folder must still arrive.
        new File(target, "a.txt").mkdir();

        // Passing b's parent moves the whole "sub" folder, which should end up as
        // target/sub/b.txt.
        StorageHelper.moveFilesAsync(activity, files(c, a, b.getParentFile()), FileEntries.get(target.getPath()));
        progressShown("Moving");
        // The toast counts failed items: 1 here, for a.txt alone.
        waitFor(() -> "Operation failed on 1 item(s)".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("c", read(new File(target, "c.txt")));
        assertEquals("bb", read(new File(target, "sub/b.txt")));
        // The source b.txt is gone, so the file was moved rather than copied.
        assertFalse(b.exists());
        // a.txt stays in the source with its content, because its move failed.
        assertEquals("a", read(a));
    }

    /** A move into a folder holding the same names asks in the progress window; No to all keeps every existing file. */
    @Test
    public void moveConflictNoToAllKeepsExistingFiles() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With this state set, the test expects the name conflict to be asked in a dialog.
        AppUtils.setUiState(activity, true);
        File source = temp.newFolder("source");
        File a = write(new File(source, "a.txt"), "new a");
        File b = write(new File(source, "b.txt"), "new b");
        File c = write(new File(source, "c.txt"), "c");
        File target = temp.newFolder("target");
        write(new File(target, "a.txt"), "old a");
        write(new File(target, "b.txt"), "old b");

        StorageHelper.moveFilesAsync(activity, files(a, b, c), FileEntries.get(target.getPath()));
        // Robolectric does not start services or activities by itself. The progress service is
        // built from the queued intent, and its binder is registered for bindService before the
        // window is created, so a bind from the window reaches this service.
        Intent service = shadowOf(context).getNextStartedService();
        shadowOf(context).setComponentNameAndServiceForBindService(service.getComponent(),
                Robolectric.buildService(at_progress_service.class, service).get().onBind(service));
        // The window is built from the next queued activity intent, the at_ui_progress one started
        // by the move.
        Robolectric.buildActivity(at_ui_progress.class, shadowOf(context).getNextStartedActivity()).setup();
        // Only the conflict question has a No to all button, so the earlier progress dialog does
        // not satisfy this wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.button_no_all) != null);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> Host.shows(d.getWindow().getDecorView(), "Moving")));
        Dialog asked = ShadowDialog.getLatestDialog();
        // Files are handled in list order a, b, c, so the first question names a.txt.
        assertTrue(Host.shows(asked.getWindow().getDecorView(), "a.txt"));
        // One click answers both a.txt and b.txt. c.txt has no clash and is still moved.
        asked.findViewById(R.id.button_no_all).performClick();
        waitFor(() -> "c".equals(readOrNull(new File(target, "c.txt"))) && ShadowToast.getTextOfLatestToast() != null);
        // The latest dialog is still the same one, which shows that no second question was asked
        // for b.txt.
        assertSame(asked, ShadowDialog.getLatestDialog());
        // Both clashing target files keep their old content.
        assertEquals("old a", read(new File(target, "a.txt")));
        assertEquals("old b", read(new File(target, "b.txt")));
    }

    /**
     * Returns null while the file does not exist yet, so waitFor can poll without an exception.
     */
    private static String readOrNull(File file) {
        try {
            return read(file);
        } catch (IOException e) {
            return null;
        }
    }

    /** Zipping a folder shows the progress window and stores its plain files and subfolders. */
    @Test
    public void zipStoresPlainFiles() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File folder = temp.newFolder("folder");
        write(new File(folder, "build.prop"), "ro.x=1");
        write(new File(folder, "etc/fonts.xml"), "<fonts/>");
        File out = new File(temp.getRoot(), "out/backup.zip");
        // A one-element array lets the anonymous callback hand its result to the test thread. Null
        // means the callback has not run yet.
        final Boolean[] result = {null};
        // The destination is out/backup.zip, whose "out" folder does not exist before the job
        // runs. Success or failure is stored in result[0].
        FileOperation operation = new FileOperation(null, false, FileEntries.get(out.getPath()), false, new ValueCallback() {
            @Override
            public void onResult(boolean success, Object value) {
                result[0] = success;
            }
        }).addFiles(files(folder));

        StorageHelper.createZipAsync(activity, operation);
        progressShown("Zipping");
        // The job is asynchronous, so the test waits for the callback before checking that it
        // reported success.
        waitFor(() -> result[0] != null);
        assertTrue(result[0]);
        List<String> names = new ArrayList<>();
        // Each entry is recorded as "name=size".
        try (ZipFile zip = new ZipFile(out)) {
            for (ZipEntry entry : Collections.list(zip.entries()))
                names.add(entry.getName() + "=" + entry.getSize());
        }
        // "ro.x=1" is 6 bytes and "<fonts/>" is 8. endsWith allows a leading folder name in front
        // of the entry path.
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("build.prop=6")));
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("etc/fonts.xml=8")));
    }

    /** A file on an SD card the user granted a folder of is handed out by its document uri (the pack installer's file uri). */
    @Test
    public void grantedSdCardFileGetsItsDocumentUri() throws IOException {
        File card = temp.newFolder("card");
        write(new File(card, "Music/a.txt"), "a");
        write(new File(card, "Other/b.txt"), "b");
        // Registers a mounted volume backed by the card folder, with filesystem UUID 1234-5678.
        // That UUID is the root of the document ids below.
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("public:8,1", card, "SD card", UserHandle.getUserHandleForUid(0), "mounted").setFsUuid("1234-5678").build());
        // The test documents provider serves the same folder.
        SdCardDocuments.card = card;
        Robolectric.setupContentProvider(SdCardDocuments.class, SdCardDocuments.AUTHORITY);
        // The tree grant covers only Music. Document ids take the form "uuid:relative path".
        Uri tree = DocumentsContract.buildTreeDocumentUri(SdCardDocuments.AUTHORITY, "1234-5678:Music");
        context.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The cache is static on StorageHelper. Clearing it makes the lookups below start from the
        // grant just taken.
        StorageHelper.documentFileCache.clear();

        // Music/a.txt lies under the granted tree, so it gets a document URI built on that tree.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "1234-5678:Music/a.txt"), AppUtils.getUriForFile(context, new File(card, "Music/a.txt")));
        // Other/b.txt lies outside the grant, so it falls back to a plain file URI.
        assertEquals(Uri.fromFile(new File(card, "Other/b.txt")), AppUtils.getUriForFile(context, new File(card, "Other/b.txt")));
    }

    /** Unzipping takes the entries under the prefix without it, and none that climbs out of the folder. */
    @Test
    public void unzipTakesThePrefixAndStaysInItsFolder() throws IOException {
        // Entries: two under lib/x86/ (one in a subfolder), one for another ABI, one whose name
        // climbs out with "..", and one at the root.
        File apk = zip("app.apk", "lib/x86/liba.so", "A", "lib/x86/sub/libb.so", "B", "lib/arm/libc.so", "C",
                "lib/x86/../../evil.so", "E", "classes.dex", "D");
        File out = new File(temp.getRoot(), "out/lib");

        // Only entries starting with "lib/x86/" count, with the prefix stripped.
        // "lib/x86/../../evil.so" matches the prefix, but stripped it is "../../evil.so", which
        // from out/lib would land at the temp root. It is not written, so the count is 2.
        assertEquals(2, StorageHelper.extractZipEntries(context, apk.getPath(), "lib/x86/", null, null, null, out.getPath() + "/", null));
        assertEquals("A", read(new File(out, "liba.so")));
        assertEquals("B", read(new File(out, "sub/libb.so")));
        // The out folder holds only "lib", so nothing was written beside it.
        String[] left = new File(temp.getRoot(), "out").list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"lib"}, left);
        // The escaping entry is not at the temp root, where its ".." segments point.
        assertFalse(new File(temp.getRoot(), "evil.so").exists());
        // A missing archive yields 0 extracted entries rather than an exception.
        assertEquals(0, StorageHelper.extractZipEntries(context, new File(temp.getRoot(), "none.zip").getPath(), "", null, null, null, out.getPath(), null));
        // extractZip unpacks everything with no prefix, so classes.dex lands at the root of "all".
        assertTrue(StorageHelper.extractZip(context, apk.getPath(), new File(temp.getRoot(), "all").getPath()));
        assertEquals("D", read(new File(temp.getRoot(), "all/classes.dex")));
    }
}

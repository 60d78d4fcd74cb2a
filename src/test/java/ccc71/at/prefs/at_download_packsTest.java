/*
 * Drives the icon-pack download screen against a PackServer serving files from a temporary folder.
 * startServer points the pack-list setting at that server. serve builds each pack's APK and
 * thumbnail and returns its list line, and list writes the lines as the server's list file.
 * installed registers packs with the package manager, and open reaches the download screen through
 * the pack list. action and image read each pack's action button and its icon, which tells
 * download, update, remove or undo apart. settle drains the app's background task queue. The tests
 * cover listing, download, removal, cancelling, install without root and server failures.
 */
package ccc71.at.prefs;

import static ccc71.start.Host.shows;
import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import ccc71.cpu.ShellRunner;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.start.Host;
import example.packs.PackServer;

/**
 * The icon-pack downloads, as the pack list opens them, against the pack server's
 * stand-in on this machine: the test writes the server's folder (list, thumbnails, pack APKs
 * made with aapt) and points the pack-list setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public class at_download_packsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private PackServer server;
    private ActivityController<at_download_packs> controller;

    @Before
    public void startServer() throws Exception {
        // KeepInformed is turned off, and the list URL is pointed at this test's server, so only
        // the packs written by the tests are offered.
        Host.freshSettings(context);
        server = new PackServer(folder.getRoot());
        at_settings.getEditor(context).putBoolean("KeepInformed", false)
                .putString(at_download_packs.PREFS_PACKS_LIST_URL, server.address() + "notifications_list.txt").commit();
    }

    @After
    public void stopServer() {
        // suAvailable is static, so it is set back here after the no-root test clears it, or later
        // tests would run without root.
        ShellRunner.suAvailable = true;
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    /** A pack on the server: its APK (made by aapt from a manifest), a thumbnail, its list line. */
    private String serve(String packageName, String label, int version, int thumbnailSize) throws Exception {
        File apk = new File(folder.getRoot(), label + ".apk");
        // The manifest sets the package, the versionCode and the label, so one call controls how a
        // pack is named, matched to installed packages and compared by version.
        Host.apk("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + version + "\">"
                + "<application android:label=\"" + label + "\"/></manifest>", folder.newFolder(packageName), apk);
        // The thumbnail's width equals thumbnailSize, so a test can tell which pack's image ended
        // up in which row.
        ImageIO.write(new BufferedImage(thumbnailSize, thumbnailSize, BufferedImage.TYPE_INT_RGB), "png",
                new File(folder.getRoot(), label + ".png"));
        // Each line holds the APK URL, thumbnail URL, label, package and version, separated by "|"
        // and ending in CRLF. For example, Blue at version 3 gives the two URLs, then
        // "Blue|ccc71.pmw.icons.blue|3".
        return server.address() + apk.getName() + "|" + server.address() + label + ".png|" + label + "|"
                + packageName + "|" + version + "\r\n";
    }

    private void list(String... lines) throws Exception {
        // The lines are joined with no separator, because each one already ends in CRLF.
        Files.write(new File(folder.getRoot(), "notifications_list.txt").toPath(), String.join("", lines).getBytes());
    }

    private void installed(String packageName, int version) {
        PackageInfo pack = Host.packageInfo(packageName);
        pack.versionCode = version;
        pack.applicationInfo.nonLocalizedLabel = packageName;
        // A label, a sourceDir and an icon are filled in, so the pack list can show the pack as it
        // would show a real install.
        pack.applicationInfo.sourceDir = "/data/app/" + packageName + "-1/base.apk";
        shadowOf(context.getPackageManager()).installPackage(pack);
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
    }

    /** The download screen as the pack list opens it: by itself with no pack installed, else from its menu. */
    private TableLayout open() {
        ActivityController<at_icon_package_list> list = Robolectric.buildActivity(at_icon_package_list.class).setup();
        settle();
        // With no pack installed, the pack list finishes itself after starting the download
        // screen. Otherwise its download menu item starts that screen.
        if (!list.get().isFinishing()) list.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_download));
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The start is consumed, and the list is destroyed, so only the download screen is live.
        // The screen is then built from the intent the list produced.
        shadowOf(list.get()).clearNextStartedActivities();
        list.pause().stop().destroy();
        assertEquals(at_download_packs.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(at_download_packs.class, intent).setup();
        return (TableLayout) controller.get().findViewById(R.id.package_list);
    }

    private static ImageView action(TableLayout table, int pack) {
        // Each pack takes two table rows: its own row at 2×pack and a row below it at 2×pack+1,
        // which the tests see shown during a download. The third cell of the pack's row is its
        // action button.
        return (ImageView) ((TableRow) table.getChildAt(pack * 2)).getChildAt(2);
    }

    private static int image(ImageView view) {
        // Returns the resource id the button's image was made from, or 0 when the button has no
        // image.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Lets the app's background queue run empty, with what its results queue in turn. */
    private static void settle() {
        // Each round posts an empty task and waits for its onPostExecute. This relies on the queue
        // running tasks in order, so earlier work has finished. The second round covers tasks
        // queued from the first round's results.
        for (int round = 0; round < 2; round++) {
            boolean[] done = {false};
            new BackgroundTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    done[0] = true;
                }
            }.execute2();
            waitFor(() -> done[0]);
        }
    }

    private boolean isInstalled(String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Job b: the server's list of this variant's packs, with thumbnails and download, update or remove. */
    @Test
    public void theListShowsThisVariantsPacksWithTheirThumbnailsAndWhatEachRowOffers() throws Exception {
        // Two packs are installed. Amber is at the server's version 2, and Green at version 1,
        // behind the server's 2.
        installed("ccc71.pmw.icons.amber", 2);
        installed("ccc71.pmw.icons.green", 1);
        list(serve("ccc71.pmw.icons.amber", "Amber", 2, 24),
                serve("ccc71.bmw.icons.red", "Red", 1, 24),
                serve("ccc71.pmw.icons.blue", "Blue", 1, 30),
                serve("ccc71.pmw.icons.net.grey", "Grey", 1, 24),
                serve("ccc71.pmw.icons.green", "Green", 2, 36));
        TableLayout table = open();
        // Six rows means three packs: Amber, Blue and Green. Icons load asynchronously, so the
        // test also waits for the last pack's action icon.
        waitFor(() -> table.getChildCount() == 6 && image(action(table, 2)) != 0);
        assertTrue(shows(table.getChildAt(0), "Amber"));
        assertTrue(shows(table.getChildAt(2), "Blue"));
        assertTrue(shows(table.getChildAt(4), "Green"));
        int[] sizes = {24, 30, 36};
        for (int pack = 0; pack < 3; pack++) {
            ImageView thumbnail = (ImageView) ((TableRow) table.getChildAt(pack * 2)).getChildAt(0);
            assertEquals(sizes[pack], ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
            // Thumbnail widths of 24, 30 and 36 show that each row got its own pack's image, and
            // every progress row starts hidden.
            assertEquals(View.GONE, table.getChildAt(pack * 2 + 1).getVisibility());
        }
        // Amber is installed and current, so it offers remove. Blue is not installed, so it offers
        // download. Green is behind the server, so it offers update.
        assertEquals(R.drawable.navigation_cancel, image(action(table, 0)));
        assertEquals(R.drawable.av_download, image(action(table, 1)));
        assertEquals(R.drawable.av_replay, image(action(table, 2)));
    }

    /** Job b: a download is installed through the root shell and then shows in the pack list. */
    @Test
    public void aDownloadedPackIsInstalledThroughTheRootShell() throws Exception {
        list(serve("ccc71.pmw.icons.blue", "Blue", 3, 24));
        TableLayout table = open();
        waitFor(() -> table.getChildCount() == 2 && image(action(table, 0)) == R.drawable.av_download);
        action(table, 0).performClick();
        // The pack's second row is shown while the download runs.
        assertEquals(View.VISIBLE, table.getChildAt(1).getVisibility());
        waitFor(() -> image(action(table, 0)) == R.drawable.navigation_cancel);
        assertTrue(shows(table.getRootView(), context.getString(R.string.text_download_pack_ok)));
        // The root-shell install must leave version 3 installed, hide the progress row again, and
        // delete the downloaded APK from the cache.
        assertEquals(3, context.getPackageManager().getPackageInfo("ccc71.pmw.icons.blue", 0).versionCode);
        assertEquals(View.GONE, table.getChildAt(1).getVisibility());
        assertFalse(new File(context.getCacheDir(), "ccc71.pmw.icons.blue.apk").exists());
        // Back from the download screen starts the pack list again, and that list must now show
        // the new pack.
        controller.get().onBackPressed();
        Intent back = shadowOf(controller.get()).getNextStartedActivity();
        at_icon_package_list list = Robolectric.buildActivity(at_icon_package_list.class, back).setup().get();
        waitFor(() -> shows(list.findViewById(R.id.package_list), "Blue"));
    }

    /** Job b: the remove button uninstalls the pack through the root shell. */
    @Test
    public void anInstalledPackIsRemovedThroughTheRootShell() throws Exception {
        installed("ccc71.pmw.icons.amber", 2);
        list(serve("ccc71.pmw.icons.amber", "Amber", 2, 24));
        TableLayout table = open();
        waitFor(() -> table.getChildCount() == 2 && image(action(table, 0)) == R.drawable.navigation_cancel);
        // Clicking remove uninstalls the pack through the root shell, and the row then offers
        // download again.
        action(table, 0).performClick();
        waitFor(() -> image(action(table, 0)) == R.drawable.av_download);
        assertFalse(isInstalled("ccc71.pmw.icons.amber"));
    }

    /** Job b: a download cancelled from its row installs nothing. */
    @Test
    public void aCancelledDownloadInstallsNothing() throws Exception {
        list(serve("ccc71.pmw.icons.blue", "Blue", 3, 24));
        TableLayout table = open();
        waitFor(() -> table.getChildCount() == 2 && image(action(table, 0)) == R.drawable.av_download);
        // This task blocks the background queue on the latch, so the download can't start before
        // the second click cancels it.
        CountDownLatch busy = new CountDownLatch(1);
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute2();
        action(table, 0).performClick();
        // While queued, the button shows undo and the progress row is shown. A second click must
        // restore download and hide the row.
        assertEquals(R.drawable.content_undo, image(action(table, 0)));
        assertEquals(View.VISIBLE, table.getChildAt(1).getVisibility());
        action(table, 0).performClick();
        assertEquals(R.drawable.av_download, image(action(table, 0)));
        assertEquals(View.GONE, table.getChildAt(1).getVisibility());
        // Releasing the latch and settling lets the cancelled download's turn pass. Nothing may be
        // installed or left in the cache, and the row still offers download.
        busy.countDown();
        settle();
        assertFalse(isInstalled("ccc71.pmw.icons.blue"));
        assertFalse(new File(context.getCacheDir(), "Blue.apk").exists());
        assertEquals(R.drawable.av_download, image(action(table, 0)));
    }

    /** Without root the system installer gets the pack; the file goes once it answers. */
    @Test
    public void withoutRootTheSystemInstallerGetsTheDownloadedPackWhichGoesOnceItAnswers() throws Exception {
        list(serve("ccc71.pmw.icons.blue", "Blue", 3, 24));
        TableLayout table = open();
        waitFor(() -> table.getChildCount() == 2 && image(action(table, 0)) == R.drawable.av_download);
        // With root reported missing, the install falls to the system installer, started for a
        // result.
        ShellRunner.suAvailable = false;
        action(table, 0).performClick();
        at_download_packs screen = controller.get();
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult install = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        // The installer is granted read access to the content URI, and the URI must be the app's
        // file provider path for the APK saved under the external "apk" folder.
        assertTrue((install.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(context.getExternalFilesDir("apk"), "ccc71.pmw.icons.blue.apk");
        assertTrue(apk.exists());
        // readable by the installer, writable by no other app
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        assertEquals("content://ccc71.pmw2.fileprovider/apk/ccc71.pmw.icons.blue.apk", install.intent.getDataString());
        // While the installer is open, the button has no image, the progress row is hidden and
        // nothing is installed yet.
        assertEquals(0, image(action(table, 0)));
        assertEquals(View.GONE, table.getChildAt(1).getVisibility());
        assertFalse(isInstalled("ccc71.pmw.icons.blue"));
        // Once the installer answers RESULT_OK, the saved APK is deleted.
        shadowOf(screen).receiveResult(install.intent, Activity.RESULT_OK, null);
        waitFor(() -> !apk.exists());
    }

    /** A list or a pack file that the server does not have is reported. */
    @Test
    public void whatTheServerCannotGiveIsReported() throws Exception {
        // No list file has been written yet, so loading the list fails and the failure text is
        // shown.
        TableLayout table = open();
        waitFor(() -> shows(table, context.getString(R.string.failed_loading_packages)));
        controller.pause().stop().destroy();
        list(serve("ccc71.pmw.icons.blue", "Blue", 3, 24));
        // The list names Blue, but its APK is deleted, so the download itself fails.
        assertTrue(new File(folder.getRoot(), "Blue.apk").delete());
        TableLayout packs = open();
        waitFor(() -> packs.getChildCount() == 2 && image(action(packs, 0)) == R.drawable.av_download);
        action(packs, 0).performClick();
        waitFor(() -> shows(packs.getRootView(), context.getString(R.string.text_download_pack_failed)));
        // After the failure, the row offers download again, hides its progress row, and leaves no
        // file in the cache and no install.
        assertEquals(R.drawable.av_download, image(action(packs, 0)));
        assertEquals(View.GONE, packs.getChildAt(1).getVisibility());
        assertFalse(new File(context.getCacheDir(), "Blue.apk").exists());
        assertFalse(isInstalled("ccc71.pmw.icons.blue"));
    }
}

/*
 * Tests the support tab of the process details. Setup starts a process for the app's package and
 * sends ShadowLog to the file LOGCAT names. openSupportTab taps that process's row in at_monitor
 * to build at_process_tabs, moves its pager to the second page and waits for a SupportFragment
 * with a content view. The tests then click the tab's buttons and read the activities the app
 * starts through started, or read the files the app writes. Teardown destroys the activities in
 * reverse order, stops the process and any debug capture, and restores ShadowLog's stream.
 */
package ccc71.tabs;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import app.support.VersionChecker;
import ccc71.admob.full_screen_ads;
import ccc71.at.StartupHelper;
import ccc71.at.activities.at_ui_progress;
import ccc71.at.activities.at_version;
import ccc71.at.activities.tm.at_monitor;
import ccc71.at.activities.tm.at_process_tabs;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.SupportPrefs;
import ccc71.pmw2.R;
import ccc71.start.Host;

/**
 * The support tab of the process details, reached from at_monitor. The app's log goes to the file
 * that the logcat stand-in reads as the device's log.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * ShadowLog.stream is static and outlives the test, so the original is kept here for close to
     * put back; without that, later tests would log into a closed stream.
     */
    private final PrintStream logStream = ShadowLog.stream;
    private Host.AppProcess appProcess;
    private ActivityController<at_monitor> monitor;
    private ActivityController<at_process_tabs> details;

    @Before
    public void startTheAppsProcess() throws Exception {
        Host.freshSettings(context);
        Host.freshFileProvider();
        VersionChecker.setInstalledVersion(context, "1.0");
        // Autoflush is on, so each logged line reaches the file as soon as it is printed.
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT")), true);
        // Its pid is the row that openSupportTab taps.
        appProcess = new Host.AppProcess(context.getPackageName());
    }

    @After
    public void close() throws Exception {
        // The null checks cover a test that fails inside openSupportTab before both controllers
        // exist; details go first because they were built last.
        if (details != null) details.pause().stop().destroy();
        if (monitor != null) monitor.pause().stop().destroy();
        appProcess.stop();
        // debugProcess is static, so it is closed and cleared here; otherwise the next test's wait
        // for a new capture would pass at once.
        if (SupportPrefs.debugProcess != null) SupportPrefs.debugProcess.close();
        SupportPrefs.debugProcess = null;
        ShadowLog.stream.close();
        ShadowLog.stream = logStream;
    }

    /** The support tab, shown: at_monitor's row of the app's process, then its details' second tab. */
    private View openSupportTab() {
        // The flag is static and survives from test to test; clearing it lets this at_monitor
        // start as if nothing had been initialized.
        StartupHelper.initialized = false;
        AppPrefs.setKernelEnabled(context, true);
        AppPrefs.setExcludeEnabled(context, true);
        monitor = Robolectric.buildActivity(at_monitor.class).setup();
        details = Robolectric.buildActivity(at_process_tabs.class, Host.tapProcessRow(monitor.get(), appProcess.pid)).setup();
        // Index 1 is the second tab; its fragment may not have a content view yet, hence the wait
        // below.
        details.get().viewPager.setCurrentItem(1);
        // A one-element array, because the lambda may only capture effectively final locals.
        SupportFragment[] tab = {null};
        waitFor(() -> {
            for (Fragment fragment : details.get().getSupportFragmentManager().getFragments())
                if (fragment instanceof SupportFragment && ((SupportFragment) fragment).contentView != null) tab[0] = (SupportFragment) fragment;
            return tab[0] != null;
        });
        return tab[0].contentView;
    }

    /** The next activity the app starts with this action, or with a component when action is null. */
    private Intent started(String action) {
        Intent[] next = {null};
        waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // getNextStartedActivity takes each intent off the queue, so intents that don't match
            // are dropped for good; the assignment inside the condition is always non-null and
            // serves only to record the match.
            return intent != null && (action == null ? intent.getComponent() != null : action.equals(intent.getAction())) && (next[0] = intent) != null;
        });
        return next[0];
    }

    /** The support tab: version, in-app, rate, the help search and the support mail with its report. */
    @Test
    public void theSupportTabOpensTheVersionTheSupportMailInAppRateAndTheHelpSearch() throws Exception {
        View tab = openSupportTab();
        tab.findViewById(R.id.button_version).performClick();
        assertEquals(at_version.class.getName(), started(null).getComponent().getClassName());
        tab.findViewById(R.id.button_inapp).performClick();
        assertEquals(full_screen_ads.class.getName(), started(null).getComponent().getClassName());
        tab.findViewById(R.id.button_rate).performClick();
        assertEquals("market://details?id=ccc71.pmw2", started(Intent.ACTION_VIEW).getDataString());

        EditText search = (EditText) tab.findViewById(R.id.search_online_help);
        // The trailing newline sends the search: the next intent must be a VIEW whose query has
        // the space as %20, after which the field is empty.
        search.setText("battery drain\n");
        assertEquals("http://www.help.example/android/?q=search/node/battery%20drain#main-content-area", started(Intent.ACTION_VIEW).getDataString());
        assertEquals("", search.getText().toString());

        tab.findViewById(R.id.button_support).performClick();
        // the report is prepared behind the app's progress window
        Intent progress = started(null);
        assertEquals(at_ui_progress.class.getName(), progress.getComponent().getClassName());
        assertEquals(context.getString(R.string.text_preparing), progress.getStringExtra("ccc71.progress.title"));
        // The chooser carries the actual mail intent in EXTRA_INTENT.
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Support Request - ccc71.pmw2 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attachments.size());
        File support = new File(AppPrefs.getAppFolder(context), "support/support.txt");
        // The attachment must be the content URI from this FileProvider authority, not a plain
        // file URI.
        assertEquals(FileProvider.getUriForFile(context, "ccc71.pmw2.fileprovider", support), attachments.get(0));
        String report = new String(readAll(support), "UTF-8");
        assertTrue(report, report.startsWith("Application: ccc71.pmw2 1.0\n"));
        assertTrue(report, report.contains("\nRoot: true\n"));
    }

    /** Debug: the log captured to <app folder>/support/debug.txt, once a process. */
    @Test
    public void debugCapturesTheLogToTheAppFolderOnceAProcess() throws Exception {
        View tab = openSupportTab();
        File debug = new File(AppPrefs.getAppFolder(context), "support/debug.txt");
        // The app folder must lie under the JVM's temp folder, so the debug capture writes nowhere
        // inside the project.
        assertTrue(debug.getCanonicalPath().startsWith(new File(System.getProperty("java.io.tmpdir")).getCanonicalPath()));
        View button = tab.findViewById(R.id.button_debug);
        button.performClick();
        assertEquals(View.GONE, button.getVisibility());
        waitFor(() -> SupportPrefs.debugProcess != null);
        Log.w("android_tuner", "captured line");
        // (?s) lets .* span lines; the middle must be one whole line in logcat's time format,
        // month-day, time with fractions, then W/android_tuner, the padded pid in brackets and the
        // message.
        waitFor(() -> debug.exists() && new String(readAll(debug)).matches("(?s).*\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+ W/android_tuner\\( *\\d+\\): captured line\n.*"));

        details.pause().stop().destroy();
        // A new details activity from the same intent: while debugProcess is still set, its debug
        // button must come up hidden.
        details = Robolectric.buildActivity(at_process_tabs.class, details.getIntent()).setup();
        details.get().viewPager.setCurrentItem(1);
        waitFor(() -> {
            for (Fragment fragment : details.get().getSupportFragmentManager().getFragments())
                if (fragment instanceof SupportFragment && ((SupportFragment) fragment).contentView != null)
                    return ((SupportFragment) fragment).contentView.findViewById(R.id.button_debug).getVisibility() == View.GONE;
            return false;
        });
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            // A missing or unreadable file reads as empty, so the waitFor predicates retry instead
            // of throwing.
            return new byte[0];
        }
    }
}

/*
 * Drives the analyzer end to end on Robolectric with native graphics. The record helper runs the
 * recorder service through six alarm-driven intervals, sending a Wi-Fi connect broadcast partway
 * through, and returns the title the analyzer should show. The first test opens the analyzer
 * through its shortcut intent and waits for that title. It then renders the screen, the process
 * graph and the state graph to PNG files under target, and checks their pixels. The second test
 * opens the analyzer with nothing recorded.
 */
package ccc71.at.activities.recorder;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.support.Formatter;
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.prefs.at_settings;
import ccc71.at.schedulers.at_recorder;
import ccc71.at.services.at_recorder_service;
import ccc71.monitor.WifiMonitor;
import ccc71.pmw2.R;
import ccc71.start.Host;
import ccc71.utils.widgets.ccc71_multi_graph_view;
import ccc71.utils.widgets.ccc71_state_graph_view;

/**
 * The analyzer as its shortcut opens it, on a recording the recorder wrote of this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class at_analyzerTest {
    /**
     * All alarms the recorder schedules land in this application's AlarmManager, whose shadow the
     * tick helper drives.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = context.getSystemService(AlarmManager.class);

    @Before
    public void freshSettings() {
        // Each test starts from cleared settings, so one test's recording preference cannot carry
        // into the next.
        Host.freshSettings(context);
    }

    /**
     * Completes one recorder interval: it waits for an alarm to be pending, fires it, then waits
     * until the service has scheduled the next one, so the following call always finds an alarm to
     * fire.
     */
    private void tick() {
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
    }

    /** Records this machine for six intervals, Wi-Fi connecting after the third, and stops. */
    private String record() {
        // Wi-Fi recording must be on before the service starts, or the state graph would have no
        // Wi-Fi series to check.
        at_settings.commit(at_settings.getEditor(context).putBoolean("prefKeyRecordWifi", true));
        at_recorder_service.start(context);
        // The service is built from the intent that start() actually sent, then created and given
        // one start command, just as the system would do.
        ServiceController<at_recorder_service> service = Robolectric.buildService(at_recorder_service.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        // The title is taken after start() so that it is formatted from the start time of this
        // recording.
        String title = Formatter.formatDateTime(at_recorder.getStartTime());
        for (int i = 0; i < 6; i++) {
            // Before the fourth tick, a CONNECTED network-state broadcast is sent and the main
            // looper is idled so that its receiver runs first; ticks 0 to 2 are recorded before
            // the connection and ticks 3 to 5 after it.
            if (i == 3) {
                NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
                context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
                ShadowLooper.idleMainLooper();
            }
            tick();
        }
        // Destroying the service ends the recording, and the save is confirmed by the toast.
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // throwing.
        service.destroy();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(context.getString(R.string.text_recording_saved)));
        return title;
    }

    /**
     * Renders a laid-out view into an ARGB bitmap of the same size and also saves it as a PNG
     * under target. A view with zero width or height makes createBitmap throw, and the target
     * folder must already exist.
     */
    private static Bitmap draw(View view, String name) throws Exception {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    /** Job: the analyzer's shortcut opens the newest recording and draws its processes and states. */
    @Test
    public void theShortcutOpensTheNewestRecordingAndDrawsItsProcessesAndStates() throws Exception {
        String title = record();
        // The analyzer is opened by the shortcut's intent rather than directly, so the test covers
        // how the shortcut picks the newest recording.
        Intent open = at_create_shortcut.createShortcutIntent(context, 3);
        at_analyzer analyzer = Robolectric.buildActivity(at_analyzer.class, open).setup().get();
        View root = analyzer.getWindow().getDecorView();
        waitFor(() -> Host.shows(root, title));
        // Idling lets posted layout and redraw work finish before the views are rendered.
        ShadowLooper.idleMainLooper();
        draw(root, "analyzer.png");
        ccc71_multi_graph_view graph = Host.find(root, ccc71_multi_graph_view.class);
        Bitmap processes = draw(graph, "analyzer-processes.png");
        Bitmap states = draw(Host.find(root, ccc71_state_graph_view.class), "analyzer-states.png");
        assertEquals("50:00", graph.getLengthString());
        // the series runs across the graph, however busy this machine was
        int drawn = 0;
        // Each column is counted at most once: the break stops at its first pixel that is more
        // than half opaque and whose blue beats red by over 40. For a 400-pixel-wide graph, at
        // least 201 columns must hold such a pixel.
        for (int x = 0; x < processes.getWidth(); x++)
            for (int y = 0; y < processes.getHeight(); y++)
                if (Color.alpha(processes.getPixel(x, y)) > 0x80 && Color.blue(processes.getPixel(x, y)) > Color.red(processes.getPixel(x, y)) + 40) {
                    drawn++;
                    break;
                }
        assertTrue(drawn > processes.getWidth() / 2);
        // Records the rightmost column holding WifiMonitor colour 1 and the leftmost holding
        // colour 2. The assertion needs both to be present, with every colour-1 column left of
        // every colour-2 column, which matches the broadcast sent before the fourth tick.
        int lastDisconnected = -1, firstConnected = states.getWidth();
        for (int x = 0; x < states.getWidth(); x++)
            for (int y = 0; y < states.getHeight(); y++) {
                if (states.getPixel(x, y) == WifiMonitor.getColor(1)) lastDisconnected = x;
                if (states.getPixel(x, y) == WifiMonitor.getColor(2)) firstConnected = Math.min(firstConnected, x);
            }
        assertTrue(lastDisconnected > 0 && lastDisconnected < firstConnected && firstConnected < states.getWidth());
    }
    /** With no recording in the folder the analyzer says nothing was recorded. */
    @Test
    public void withNoRecordingTheAnalyzerSaysNothingWasRecorded() {
        // Without a call to record(), the fresh settings leave no recording, so the analyzer must
        // show the empty-record text.
        at_analyzer analyzer = Robolectric.buildActivity(at_analyzer.class, at_create_shortcut.createShortcutIntent(context, 3)).setup().get();
        waitFor(() -> Host.shows(analyzer.getWindow().getDecorView(), context.getString(R.string.text_record_empty)));
    }
}

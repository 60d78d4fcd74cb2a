/*
 * Tests the process recorder end to end: the shortcut or at_recorder_service.start queues the
 * service, and runService() builds it from that intent. Recording proceeds only as the test fires
 * the recorder's alarm through tick(), which waits for the alarm to be armed again after each
 * shot. Results are read from the file that recording() names after at_recorder's start time, one
 * line per series id, parsed by series(). The last test loads a written file back through
 * at_recorder and trims its series without running the service.
 */
package ccc71.at.schedulers;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.support.Formatter;
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.activities.tweaks.at_tweaker_activity;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.at.services.at_recorder_service;
import ccc71.pmw2.R;
import ccc71.start.Host;

/**
 * The recorder as the RECORDER shortcut and Android run it: the service starts it, its own alarm
 * takes the snapshots of this machine's processes and the monitors' states, and the file is
 * written to the recording folder.
 */
@RunWith(RobolectricTestRunner.class)
public class at_recorderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager holds the recorder's pending alarm, which tick() fires
     * by hand.
     */
    private final AlarmManager alarms = context.getSystemService(AlarmManager.class);
    /**
     * Set by runService(); a test that destroys the service itself sets it to null so stop() does
     * nothing.
     */
    private ServiceController<at_recorder_service> service;

    @Before
    public void freshSettings() {
        Host.freshSettings(context);
    }

    @After
    public void stop() {
        if (service == null) return;
        // Destroying the service shows a toast when it saves the recording, so stop() waits until
        // the toast count grows before the next test starts.
        int shown = ShadowToast.shownToastCount();
        service.destroy();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
    }

    private void set(String key, boolean value) {
        // Commits through at_settings.commit, so the flag is stored before the service reads it.
        at_settings.commit(at_settings.getEditor(context).putBoolean(key, value));
    }

    /** Runs the service the way Android does after the last startService call. */
    private void runService() {
        // Takes the oldest queued startService intent and requires it to target the recorder
        // service.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(at_recorder_service.class.getName(), started.getComponent().getClassName());
        // Runs create and then one start command with flags 0 and start id 1, as Android would for
        // a first start.
        service = Robolectric.buildService(at_recorder_service.class, started).create().startCommand(0, 1);
    }

    /** Lets the recorder's alarm go off and waits until it is armed again. */
    private void tick() {
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // The alarm must exist before it can be fired; waiting for it again lets that sample
        // finish, since the recorder re-arms it.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
    }

    private File recording() {
        // Depends on at_recorder's current start time, so it must be called after the recording
        // being checked has started.
        return new File(AppPrefs.getRecordingPath(context), Formatter.format(at_recorder.getStartTime()) + ".txt");
    }

    /** The values of the file's line for a series id. */
    private static String[] series(File file, int id) throws IOException {
        // Matches " id : " with a leading space, so 128 does not match the -128 line; the values
        // are split on single spaces.
        for (String line : Files.readAllLines(file.toPath()))
            if (line.contains(" " + id + " : "))
                return line.substring(line.indexOf(" : ") + 3).split(" ");
        // Null means the file has no line for that id, as the monitors test expects for -133.
        return null;
    }

    private void shortcut() {
        Robolectric.buildActivity(at_tweaker_activity.class, at_create_shortcut.createShortcutIntent(context, 34)).setup();
        ShadowLooper.idleMainLooper();
    }

    /** Job: the RECORDER shortcut starts recording, snapshots of this machine go to the file, run again it stops. */
    @Test
    public void theShortcutRecordsThisMachineIntoTheRecordingFolderUntilItIsRunAgain() throws Exception {
        // The shortcut only queues the start; runService then runs it, and the foreground
        // notification text starts with the recorder-started message.
        shortcut();
        runService();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith(context.getString(R.string.text_recorder_started)));
        // Tapping the notification opens at_analyzer.
        assertEquals("ccc71.at.activities.recorder.at_analyzer", shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        tick();
        tick();
        // Two ticks write the header with a 60000 refresh rate at line index 2, and 60000 total at
        // index 4.
        File file = recording();
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("Refresh Rate: 60000", lines.get(2));
        assertEquals("Total Recording: 60000", lines.get(4));
        // This JVM's own pid, read from /proc/self, is the series id of the test process, which
        // holds one value per tick.
        String[] self = series(file, Integer.parseInt(new File("/proc/self").getCanonicalFile().getName()));
        assertEquals(2, self.length);
        long rss = 0;
        for (String line : Files.readAllLines(new File("/proc/self/status").toPath()))
            if (line.startsWith("VmRSS:")) rss = Long.parseLong(line.replaceAll("\\D", ""));
        int memory = Integer.parseInt(self[1].split("\\|")[1]);
        assertTrue(memory > rss / 2 && memory < rss * 2);
        // The first field of each sample is summed and must be positive and below half of utime
        // plus stime, fields 13 and 14 of /proc/self/stat.
        int used = Integer.parseInt(self[0].split("\\|")[0]) + Integer.parseInt(self[1].split("\\|")[0]);
        String[] stat = new String(Files.readAllBytes(new File("/proc/self/stat").toPath())).split(" ");
        assertTrue(used > 0 && used < (Long.parseLong(stat[13]) + Long.parseLong(stat[14])) / 2);
        // The -128 series also has one value per tick: two.
        assertEquals(2, series(file, -128).length);

        // Reports the recorder as running under this process, so the second shortcut press stops
        // the service instead of starting it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, at_recorder_service.class);
        running.uid = android.os.Process.myUid();
        running.pid = Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        shortcut();
        assertEquals(at_recorder_service.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        // Destroying the service saves the file with a toast naming its folder, clears
        // at_recorder.instance and cancels the alarm.
        service.destroy();
        service = null;
        String saved = context.getString(R.string.text_recording_saved) + " " + file.getParent();
        waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(at_recorder.instance);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Stopping adds no sample, so -128 still holds two values.
        assertEquals(2, series(file, -128).length);
    }

    /** Job: after 72 intervals (12 hours) the recording is saved whole and a new one begins. */
    @Test
    public void after72IntervalsTheRecordingIsSavedAndANewOneBegins() throws Exception {
        at_recorder_service.start(context);
        runService();
        File first = recording();
        // Each of 72 ticks adds one value to the first file's -128 series.
        for (int i = 0; i < 72; i++) tick();
        assertEquals(72, series(first, -128).length);
        // The 73rd tick ends the period: the service is asked to stop, and the test destroys it
        // and runs it again from the queued restart.
        tick();
        assertEquals(at_recorder_service.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        runService();
        // Once saved, the first file holds 73 values, and its total reads 4320000, which is 72 ×
        // 60000.
        waitFor(() -> ShadowToast.showedToast(context.getString(R.string.text_recording_saved) + " " + first.getParent()));
        assertEquals(73, series(first, -128).length);
        assertEquals("Total Recording: 4320000", Files.readAllLines(first.toPath()).get(4));
        // After the restart the next tick goes to a new file named after the new start time; it
        // holds one value and the first file stays at 73.
        tick();
        File second = recording();
        assertNotEquals(first, second);
        assertEquals(1, series(second, -128).length);
        assertEquals(73, series(first, -128).length);
    }

    /** Job: the monitors take the states their receivers and the phone report, a fresh change marked apart; GPS status unavailable turns GPS recording off. */
    @Test
    public void theMonitorsRecordWhatTheirReceiversReport() throws Exception {
        set("prefKeyRecordWifi", true);
        set("prefKeyRecordBluetooth", true);
        set("prefKeyRecordCall", true);
        set("prefKeyRecordSignal", true);
        set("prefKeyRecordGps", true);
        // Bluetooth starts off, so the first tick records it off before the broadcasts below
        // change it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        at_recorder_service.start(context);
        runService();
        tick();
        // Wi-Fi connected, Bluetooth on and screen off are broadcast between the first and second
        // ticks; idling the main looper delivers them.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // A ringing call and in-service state are set on the telephony shadow before the second
        // tick.
        shadowOf(context.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(context.getSystemService(TelephonyManager.class)).setServiceState(inService);
        tick();
        tick();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        // Leaves 700 ms between the screen-on broadcast and the last tick.
        Thread.sleep(700);
        tick();
        File file = recording();
        // Four ticks give four values per monitor series; -129 is the Wi-Fi line in the file
        // format the last test loads.
        assertEquals("1 5 2 2", String.join(" ", series(file, -129)));
        assertEquals("0 4 1 1", String.join(" ", series(file, -130)));
        assertEquals("0 5 2 2", String.join(" ", series(file, -132)));
        assertEquals("0 7 3 3", String.join(" ", series(file, -131)));
        // With GPS status unavailable there is no -133 line, and the GPS recording setting has
        // been switched off.
        assertNull(series(file, -133));
        assertFalse(AppPrefs.isRecordGps(context));
        // The -128 series records 0 at the third tick, after screen off, and at least 1 at the
        // fourth, after screen on.
        String[] screen = series(file, -128);
        assertEquals("0", screen[2]);
        assertTrue(Integer.parseInt(screen[3]) >= 1);
    }
    /** Load and trim: the header, a comment, same-named processes summed, negatives clamped, temperature in the user's unit. */
    @Test
    public void aRecordingLoadsWithItsCommentSumsSameNamedProcessesAndTrims() throws Exception {
        // Sets the temperature unit setting to 1, which changes how the -64 series loads.
        at_settings.commit(at_settings.getEditor(context).putString("prefKeyTemperatureUnit", "1"));
        // Lines end in CRLF, and the base name is parsed as the recording's start time.
        File file = new File(context.getFilesDir(), "2026-01-02_03-04-05.txt");
        Files.write(file.toPath(), ("Process Monitor (data multiple of 10ms)\r\n=====\r\nRefresh Rate: 60000\r\n"
                + "Comment: 255 lunch break\r\nTotal Recording: 120000\r\n"
                + "app 100 : 10|100|1 20|200|2 -5|300|3\r\napp 101 : 1|10|0 2|20|0 3|30|0\r\n"
                + "Temperature -64 : 30|0|0 40|0|0 50|0|0\r\nWiFi -129 : 1 5 2\r\n").getBytes());
        at_recorder.Recording info = at_recorder.loadRecordingInfo(file.getPath());
        // Header times are divided by 100: a 60000 refresh becomes 600 and a 120000 total becomes
        // 1200; comment 255 keeps its leading space in the text.
        assertEquals(600, info.refreshRate);
        assertEquals(1200, info.totalRecording);
        assertEquals(255, info.commentValue);
        assertEquals(" lunch break", info.comment);
        assertEquals(Formatter.parse("2026-01-02_03-04-05"), info.start);
        at_recorder recorder = new at_recorder();
        recorder.loadRecording(context, file.getPath());
        assertEquals(600, recorder.refreshRate);
        // Processes 100 and 101 share the name app and are summed into 100: cpu 10+1, 20+2, and -5
        // clamped to 0 plus 3, giving [11, 22, 3]; 101 is removed.
        assertEquals("[11, 22, 3]", recorder.processes.get(100).cpuTimes.toString());
        assertEquals("[110, 220, 330]", recorder.processes.get(100).memoryUsage.toString());
        assertNull(recorder.processes.get(101));
        // Entry 0 holds the same cpu values as the merged app.
        assertEquals("[11, 22, 3]", recorder.processes.get(0).cpuTimes.toString());
        // With unit 1 the temperatures 30, 40 and 50 load as 860, 1040 and 1220, that is value ×
        // 18 + 320.
        assertEquals("[860, 1040, 1220]", recorder.processes.get(-64).cpuTimes.toString());
        assertEquals("[1, 5, 2]", recorder.devices.get(-129).cpuTimes.toString());
        // Trimming with 1 and 1 keeps only the second sample, 22 and 220, and the process's nice
        // field then reads 22.
        at_recorder.trimSeries(recorder.processes, 1, 1);
        assertEquals("[22]", recorder.processes.get(100).cpuTimes.toString());
        assertEquals("[220]", recorder.processes.get(100).memoryUsage.toString());
        assertEquals(22, recorder.processes.get(100).nice);
    }
}

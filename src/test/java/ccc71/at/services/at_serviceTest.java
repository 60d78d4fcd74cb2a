/*
 * Robolectric tests of at_service as the app and the system start it: through at_service.start and
 * update, whose queued intents lastStarted() collects and start() delivers to one controller;
 * through task removal, screen broadcasts and low memory; and through the boot receiver. Each test
 * begins with Host.freshSettings and the static screen flag reset. stop() destroys the service and
 * stops NotificationUpdater, so no notifier outlives the test.
 */
package ccc71.at.services;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import ccc71.at.prefs.at_settings;
import ccc71.at.receivers.TunerServiceClient;
import ccc71.at.activities.at_request_doze_whitelist;
import ccc71.at.receivers.at_watcher;
import ccc71.at.receivers.phone.at_boot_receiver;
import ccc71.notify.NotificationUpdater;
import ccc71.pmw2.R;
import ccc71.start.Host;

/**
 * The main service as the app and Android start it, the screen broadcasts and the boot.
 */
@RunWith(RobolectricTestRunner.class)
public class at_serviceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * One controller per test, so updates delivered later reach the same service instance.
     */
    private ServiceController<at_service> service;

    @Before
    public void freshSettings() {
        Host.freshSettings(context);
        at_watcher.screenOn = true;
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        NotificationUpdater.stop();
    }

    private void set(String key, String value) {
        at_settings.commit(at_settings.getEditor(context).putString(key, value));
    }

    private void set(String key, boolean value) {
        at_settings.commit(at_settings.getEditor(context).putBoolean(key, value));
    }

    /** Starts at_service with the intent that the app's start (or an update) sends. */
    private at_service start(Intent sent) {
        // The service is created only on the first call; later calls just deliver another start
        // command.
        if (service == null) service = Robolectric.buildService(at_service.class, sent).create();
        service.withIntent(sent).startCommand(0, 1);
        return service.get();
    }

    /** The intent of the last startService call. */
    private Intent lastStarted() {
        Intent last = null;
        // Drains the queue of recorded starts and keeps only the last one; returns null when
        // nothing was started.
        for (Intent next = shadowOf(context).getNextStartedService(); next != null; next = shadowOf(context).getNextStartedService())
            last = next;
        return last;
    }

    private static Notification shown(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The first posted notification, or null while there is none.
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    private void installPlugin(String packageName) {
        PackageInfo info = Host.packageInfo(packageName);
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private boolean broadcastTo(String className) {
        for (Intent sent : shadowOf(context).getBroadcastIntents())
            if (sent.getComponent() != null && className.equals(sent.getComponent().getClassName())) return true;
        return false;
    }

    @Test
    public void theStartWatchesTheScreenShowsTheChosenShortcutAndFeedsThePlugins() {
        set("prefKeyNotificationShortcut", "2");
        set("prefKeyScreenWatch", true);
        installPlugin("com.example.cpu.plugin");
        installPlugin("com.example.memory.plugin");
        set("prefKeyIconPacks", "com.example.cpu.plugin:2;com.example.memory.plugin:2");
        at_service.start(context);
        // at_service.start only sends a start intent; delivering that intent here is what runs the
        // service.
        at_service running = start(lastStarted());
        waitFor(() -> shown(context) != null);
        assertEquals(context.getString(R.string.app_name), shown(context).extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shown(context).contentIntent);
        assertTrue(shadowOf(context).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).get(0) instanceof at_watcher);
        // the notifier feeds the plug-in every 30 s while the screen is on
        waitFor(() -> broadcastTo("com.example.cpu.plugin.pmw_notification"));
        Intent figures = null;
        for (Intent i : shadowOf(context).getBroadcastIntents())
            if (i.getComponent() != null && i.getComponent().getPackageName().equals("com.example.cpu.plugin")) figures = i;
        // The 30 matches the 30 s feeding interval.
        assertEquals(30, figures.getIntExtra("rate", 0));
        assertTrue(figures.getStringExtra("text").startsWith("CPU"));
        // the memory plug-in's free and total memory, both in MiB
        waitFor(() -> broadcastTo("com.example.memory.plugin.pmw_notification"));
        for (Intent i : shadowOf(context).getBroadcastIntents())
            if (i.getComponent() != null && i.getComponent().getPackageName().equals("com.example.memory.plugin")) figures = i;
        assertTrue(0 < figures.getIntExtra("mem_free", 0) && figures.getIntExtra("mem_free", 0) < figures.getIntExtra("mem_total", 0));
        // update 10 changes the notification's text
        at_service.update(context, 10);
        // Update 10's queued intent gets title and text extras before it is delivered.
        start(lastStarted().putExtra("title", "title").putExtra("text", "changed"));
        assertEquals("changed", shown(context).extras.getString(Notification.EXTRA_TEXT));
        // the watcher goes away with update 2 once nothing needs it
        set("prefKeyScreenWatch", false);
        at_service.update(context, 2);
        start(lastStarted());
        assertTrue(shadowOf(context).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
        // Binding returns a TunerServiceClient.
        assertTrue(running.onBind(new Intent()) instanceof TunerServiceClient);
    }

    @Test
    public void aRemovedTaskRestartsTheServiceAtTheNextScreenChangeWhichKillsAndLowMemoryKillsToo() {
        set("prefKeyServiceRequired", true);
        set("prefKeyKillScreenOff", true);
        set("prefKeyLowMemoryKill", true);
        set("prefKeyLowMemoryKillLevel", "5");
        at_service running = start(new Intent(context, at_service.class));
        waitFor(() -> !shadowOf(context).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        running.onTaskRemoved(new Intent());
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // Clearing the alarm set by task removal means the next check proves that the screen-off
        // broadcast armed a new one.
        shadowOf(alarms).getScheduledAlarms().clear();
        ShadowLog.clear();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("android_tuner"))
                if (item.msg.startsWith("Auto-kill stopped")) return true;
            return false;
        });
        running.onLowMemory();
        waitFor(() -> shadowOf(context).peekNextStartedService() != null);
        Intent kill = shadowOf(context).getNextStartedService();
        assertEquals(at_auto_kill_service.class.getName(), kill.getComponent().getClassName());
        // The level 5 taken from prefKeyLowMemoryKillLevel travels to the kill service as an
        // extra.
        assertEquals(5, kill.getIntExtra("ccc71.at.auto_kill.level", 0));
    }

    @Test
    public void bootStartsTheServiceThroughTheBooterWhenSomethingNeedsIt() {
        set("prefKeyServiceRequired", true);
        // setPackage keeps the boot broadcast to this app's receivers; idling the looper delivers
        // it.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        Intent booter = shadowOf(context).getNextStartedService();
        assertEquals(at_booter_service.class.getName(), booter.getComponent().getClassName());
        // The booter is run by hand from its recorded intent; it then starts at_service.
        Robolectric.buildService(at_booter_service.class, booter).create().startCommand(0, 1);
        assertEquals(at_service.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    /** A boot whose service start Android refuses (background, API 26+) asks for the doze exemption. */
    @Test
    public void aRefusedStartAtBootAsksToLeaveDozeAndOkOpensTheSystemRequest() {
        // Imitates Android refusing a background start: startService throws IllegalStateException,
        // and getApplicationContext returns the wrapper itself so the receiver cannot reach the
        // real context through it.
        Context background = new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        };
        new at_boot_receiver().onReceive(background, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The request screen is recorded on the application's shadow, since the wrapper passes
        // activity starts through to it.
        Intent ask = shadowOf(context).getNextStartedActivity();
        assertEquals(at_request_doze_whitelist.class.getName(), ask.getComponent().getClassName());
        at_request_doze_whitelist screen = Robolectric.buildActivity(at_request_doze_whitelist.class, ask).setup().get();
        screen.findViewById(R.id.button_ok).performClick();
        Intent request = shadowOf(context).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request names this package as a package: URI.
        assertEquals("package:" + context.getPackageName(), request.getDataString());
        assertTrue(screen.isFinishing());
    }
}

package ccc71.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ccc71.at.activities.at_create_shortcut;
import ccc71.at.activities.tm.at_monitor;
import ccc71.at.prefs.at_settings;
import ccc71.at.schedulers.at_widget_scheduler;
import ccc71.at.widgets.at_widget_base;
import ccc71.pmw2.R;
import ccc71.prefs.DatabasePrefs;
import ccc71.widget.WidgetState;
import tuner.at.data.DataRecord;

/**
 * What the tests do in the host's place: wait for the app's background work, read what a window
 * shows, start the settings afresh, and run an app's process.
 */
public final class Host {
    /** Waits for real, running the main looper, until the condition holds; 60 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** True when a text view below view shows exactly text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** The first view of that type in the tree below view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * The settings store and its database are held statically, so they outlive a test's app:
     * this opens them for the current one and drops the rows that other tests left. The dropped
     * store ends as with its process, which runs no finalizer: its leak warning would land in a later test's log.
     */
    public static void freshSettings(Context context) {
        try {
            Field trace = DatabasePrefs.class.getDeclaredField("leakTrace");
            trace.setAccessible(true);
            if (at_settings.prefs != null) trace.set(at_settings.prefs, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        at_settings.prefs = null;
        at_settings.getEditor(context).clear().commit();
    }

    /** Debian's aapt makes the APK from the manifest's text, which it writes to the folder first. */
    public static void apk(String manifest, File folder, File apk) throws Exception {
        File file = new File(folder, "AndroidManifest.xml");
        Files.write(file.toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        Process aapt = new ProcessBuilder("aapt", "package", "-M", file.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
    }

    /** The file provider keeps its roots statically, so they outlive a test's app and its folders. */
    public static void freshFileProvider() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The task manager's position of that process, or -1. */
    public static int processPosition(at_monitor monitor, int pid) {
        ListView list = (ListView) monitor.findViewById(R.id.process_list);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (((DataRecord) list.getAdapter().getItem(i)).pid == pid) return i;
        return -1;
    }

    /** The task manager's row of that process, once it shows, scrolled to. */
    public static View processRow(at_monitor monitor, int pid) {
        ListView list = (ListView) monitor.findViewById(R.id.process_list);
        waitFor(() -> processPosition(monitor, pid) != -1);
        list.setSelection(processPosition(monitor, pid));
        View[] row = {null};
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                Object record = list.getChildAt(i).findViewById(R.id.kill).getTag();
                if (record instanceof DataRecord && ((DataRecord) record).pid == pid) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Taps the task manager's row of that process, once it shows, and hands back the details screen's intent. */
    public static Intent tapProcessRow(at_monitor monitor, int pid) {
        processRow(monitor, pid).performClick();
        return shadowOf(monitor).getNextStartedActivity();
    }

    /**
     * A device starts the app's process afresh; here the widget statics (the cache, the figures, the
     * manager, the scheduler and its last tick, the widget the screens came from) outlive a test's
     * app: this drops them.
     */
    public static void freshWidgets() throws ReflectiveOperationException {
        at_widget_scheduler.stop();
        at_widget_base.widgetCache.clear();
        at_widget_base.widgetIds.clear();
        // the dropped figures' process list closes its icon database, as the process's end would
        if (at_widget_base.widgetState.memStats != null) at_widget_base.widgetState.memStats.releaseHelper();
        at_widget_base.widgetState = new WidgetState();
        at_widget_base.appWidgetManager = null;
        at_create_shortcut.currentWidgetId = -1;
        for (String name : new String[]{"lastTick", "remainingMs"}) {
            Field field = at_widget_scheduler.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("lastTick") ? (Object) 0L : (Object) 0);
        }
        // what earlier tests' apps left open (such as an icon database) is finalized now, as their end would have
        System.gc();
        System.runFinalization();
    }

    /** The widget settings that an intent for the settings screen shows (at_settings' PrefsWidgets). */
    public static PreferenceFragment widgetSettings(Intent intent) {
        at_settings screen = Robolectric.buildActivity(at_settings.class, intent).setup().get();
        return (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
    }

    /** Sets a row of the settings as its user does: in its dialog, then OK, or picked from its list. */
    public static void set(PreferenceFragment settings, String key, String value) {
        Preference row = settings.findPreference(key);
        row.performClick(settings.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (row instanceof EditTextPreference) {
            ((EditTextPreference) row).getEditText().setText(value);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else
            shadowOf(dialog).clickOnItem(((ListPreference) row).findIndexOfValue(value));
        ShadowLooper.idleMainLooper();
    }

    /** An app's package as the package manager holds it: its name, here and in its application. */
    public static PackageInfo packageInfo(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }

    /**
     * A process of this machine named after a package: it stands for that app's process. It runs as
     * nobody, as the root shell stand-in does, whose kill reaches it; oomAdj is its /proc oom_adj.
     */
    public static final class AppProcess {
        public final int pid;
        private final Process process;

        public AppProcess(String packageName) throws IOException {
            this(packageName, 0);
        }

        public AppProcess(String packageName, int oomAdj) throws IOException {
            process = new ProcessBuilder("setpriv", "--reuid=65534", "--regid=65534", "--clear-groups", "bash", "-c",
                    "echo $$; echo " + oomAdj + " > /proc/self/oom_adj; exec -a " + packageName + " cat").start();
            pid = Integer.parseInt(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
            // the shell prints its pid before it takes the package's name
            Path cmdline = Paths.get("/proc/" + pid + "/cmdline");
            waitFor(() -> {
                try {
                    return new String(Files.readAllBytes(cmdline)).startsWith(packageName);
                } catch (IOException e) {
                    return false;
                }
            });
        }

        /** True while its /proc entry stands. */
        public boolean running() {
            return Files.exists(Paths.get("/proc/" + pid));
        }

        /** Closes its input, which ends it. */
        public void stop() throws Exception {
            process.getOutputStream().close();
            process.waitFor();
        }
    }
}

/*
 * Records periodic snapshots of per-process CPU, memory and device or system states into numbered
 * series, writes them to a text file, and reads such files back for display. start2 builds the
 * single recorder, registers the chosen monitors in the static sources list and arms an alarm.
 * Each alarm reaches onReceive, which refreshes the process database, appends one column to every
 * series, rewrites the file and re-arms the alarm. stop detaches the recorder, unregisters the
 * monitors and saves a last time. The static instance and sources are shared across threads and
 * touched under instanceLock. loadRecordingInfo reads only a file's header, while loadRecording
 * fills the three series maps and adds an all-process total and a derived rate series.
 */
package ccc71.at.schedulers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import ccc71.at.StartupHelper;
import tuner.at.data.DataRecord;
import ccc71.at.data.ProcessInfo;
import tuner.at.data.ProcessManager;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.receivers.TunerServiceClient;
import ccc71.at.services.at_recorder_service;
import ccc71.at.widgets.at_widget_data_1x1;
import ccc71.cpu.CpuTuner;
import ccc71.monitor.BluetoothMonitor;
import ccc71.monitor.CallStateMonitor;
import ccc71.monitor.GpsMonitor;
import ccc71.monitor.Monitor;
import ccc71.monitor.MonitorTable;
import ccc71.monitor.ScreenMonitor;
import ccc71.monitor.ServiceStateMonitor;
import ccc71.monitor.WifiMonitor;
import ccc71.notify.NotificationUpdater;
import ccc71.pmw2.R;
import app.support.Formatter;
import app.billing.AppUtils;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.android.PriorityThread;
import ccc71.utils.widgets.ccc71_multi_graph_view;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class at_recorder extends BroadcastReceiver {
    /**
     * Static, so monitors registered by start2 outlive the instance until stop() clears them.
     */
    static ArrayList<Monitor> sources;
    /**
     * Recording length in seconds, set by loadRecording from the file's "Total Recording" value
     * divided by 100.
     */
    public int totalRecording;
    private boolean btEnabled;
    private boolean callEnabled;
    private boolean gpsEnabled;
    /**
     * Sample spacing in seconds as read back by loadRecording, and the time base addDerivedSeries
     * uses for its per-hour rates.
     */
    public int refreshRate;
    private boolean screenEnabled;
    private boolean signalEnabled;
    private boolean wifiEnabled;
    private boolean paused;
    Context context = null;
    private AlarmManager alarmManager = null;
    private PendingIntent alarmIntent = null;
    /**
     * Live sampling interval in milliseconds: start2 sets 600 and then multiplies by 1000. It is
     * used as the alarm period and, divided by 10, as the file's "Refresh Rate".
     */
    int intervalMs = 0;
    boolean frequencyEnabled = false;
    boolean temperatureEnabled = false;
    boolean processesEnabled = false;
    boolean dataEnabled = false;
    boolean usageEnabled = false;
    boolean resetOnSave = false;
    /**
     * Source of per-process readings for each tick, created in start2's PriorityThread body and
     * released in stop.
     */
    ProcessManager database = null;
    public Date startTime = null;
    /**
     * Series keyed by pid, plus frequency and temperature ids above -128, which neither range test
     * claims; after loadRecording, key 0 holds the total of all positive-pid rows.
     */
    public SparseArray<ProcessInfo> processes = new SparseArray<>();
    /**
     * Series whose ids pass isHardwareId, such as -134 for data state. Only their cpuTimes list is
     * written to file.
     */
    public SparseArray<ProcessInfo> devices = new SparseArray<>();
    /**
     * Series whose ids pass isSystemId, such as -256 and the derived -262. Only cpuTimes is
     * written.
     */
    public SparseArray<ProcessInfo> systemStates = new SparseArray<>();
    /**
     * Ticks left before onReceive restarts the recorder service instead of just saving; it is
     * decremented once per alarm.
     */
    int snapshotCountdown = 0;
    private static final Object instanceLock = new Object();
    /**
     * The live recorder, or null when none runs. It is read and written only under instanceLock in
     * this file.
     */
    public static at_recorder instance = null;

    // System state series: ids at or below -256, except -260
    private static boolean isSystemId(int id) {
        // -256 and -262 land here, while -260 is routed to the hardware set instead.
        return id <= -256 && id != -260;
    }

    // Hardware series: ids in (-256, -128], plus -260
    public static boolean isHardwareId(int id) {
        // -128, -134 and -255 qualify, -256 does not, and the excluded -260 is added back by the
        // second test.
        return (id <= -128 && id > -256) || id == -260;
    }

    static {
        sources = new ArrayList<>();
    }

    /**
     * Builds a ".txt" name from the tuner service's record time. The binding is released on both
     * paths, and any failure reading the time returns an empty string.
     */
    public static String getFileName(Context context) {
        Date date;
        TunerServiceClient.TunerConnection tc = TunerServiceClient.bind(context);
        try {
            date = new Date(tc.tuner.getRecordTime());
        } catch (Exception e) {
            TunerServiceClient.unbind(context, tc);
            return "";
        }
        TunerServiceClient.unbind(context, tc);
        return Formatter.format(date) + ".txt";
    }

    /**
     * With no active recorder the current time is returned, so callers always receive a date.
     */
    public static Date getStartTime() {
        synchronized (instanceLock) {
            if (instance != null) {
                return instance.startTime;
            }
            return new Date();
        }
    }

    @SuppressLint({"InlinedApi"})
    public static void start2(final Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new at_recorder();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
                String dt = sdf.format(new Date());
                instance.showToast(context, context.getString(R.string.text_recorder_started) + " " + dt);
                instance.context = context;
                Intent intent = new Intent(context.getApplicationContext(), at_recorder.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Each alarm delivers this broadcast back to at_recorder.onReceive; request code 1
                // identifies it, so stop can cancel the same PendingIntent.
                instance.alarmIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
                // 600 here is seconds. The later multiply by 1000 turns it into 600000 ms, a
                // 10-minute interval.
                instance.intervalMs = 600;
                instance.snapshotCountdown = 72;
                instance.frequencyEnabled = AppPrefs.isRecordFrequency(context);
                instance.temperatureEnabled = AppPrefs.isRecordTemperature(context);
                instance.paused = false;
                instance.screenEnabled = AppPrefs.isRecordScreen(context);
                // Each enabled monitor is added to the static sources list under its display name.
                // onReceive samples every entry once per tick.
                if (instance.screenEnabled) {
                    sources.add(new ScreenMonitor(context, "Screen"));
                }
                instance.wifiEnabled = AppPrefs.isRecordWifi(context);
                if (instance.wifiEnabled) {
                    sources.add(new WifiMonitor(context, "WiFi"));
                }
                instance.btEnabled = AppPrefs.isRecordBluetooth(context);
                if (instance.btEnabled) {
                    sources.add(new BluetoothMonitor(context, "BT"));
                }
                instance.dataEnabled = AppPrefs.isRecordData(context);
                instance.signalEnabled = AppPrefs.isRecordSignal(context);
                if (instance.signalEnabled) {
                    sources.add(new ServiceStateMonitor(context, "Signal"));
                }
                instance.usageEnabled = AppPrefs.isRecordUsage(context);
                instance.resetOnSave = false;
                instance.callEnabled = AppPrefs.isRecordCall(context);
                if (instance.callEnabled) {
                    sources.add(new CallStateMonitor(context, "On-Call"));
                }
                instance.gpsEnabled = AppPrefs.isRecordGps(context);
                if (instance.gpsEnabled) {
                    // A GPS monitor that cannot be created turns off both this session's flag and
                    // the saved preference, so later starts skip it.
                    try {
                        sources.add(new GpsMonitor(context, "GPS"));
                    } catch (SecurityException | UnsupportedOperationException e) {
                        instance.gpsEnabled = false;
                        AppPrefs.disableRecordGps(context);
                    }
                }
                instance.processesEnabled = AppPrefs.isRecordProcesses(context);
                // 72 plus 1 gives 73. With one decrement per tick, the 73rd tick, 72 intervals
                // after the first, is the one that reaches zero.
                at_recorder.instance.snapshotCountdown++;
                // Converts the interval to milliseconds for the alarm calls and the file header.
                instance.intervalMs *= 1000;
                // Fixes the file name, because saveRecording derives its path from startTime, so
                // every save of this session rewrites one file.
                instance.startTime = new Date();
                NotificationUpdater.updateNow();
                at_widget_data_1x1.refreshWidgets(instance.context, false);
                // The database, the alarm manager and the first alarm are set in this
                // PriorityThread body under instanceLock, and only if no stop cleared the instance
                // in between.
                new PriorityThread() {
                    @Override
                    public final void run() {
                        synchronized (at_recorder.instanceLock) {
                            if (at_recorder.instance != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    StartupHelper.initLibrary(context);
                                }
                                at_recorder.instance.database = new ProcessManager(context);
                                // Fills the process database once before any tick, passing false
                                // where onReceive passes usageEnabled.
                                at_recorder.instance.database.refresh(false, at_recorder.instance.resetOnSave, false, at_recorder.instance.processesEnabled);
                                at_recorder.instance.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                // From KitKat on, one-shot exact alarms are used and onReceive
                                // re-arms each one. Older releases get a single repeating alarm at
                                // intervalMs.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Due at the current elapsed time, so the first snapshot
                                        // is taken at once. The idle-allowed form still fires
                                        // while the device dozes.
                                        at_recorder.instance.alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), at_recorder.instance.alarmIntent);
                                    } else {
                                        at_recorder.instance.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), at_recorder.instance.alarmIntent);
                                    }
                                } else {
                                    at_recorder.instance.alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), at_recorder.instance.intervalMs, at_recorder.instance.alarmIntent);
                                }
                            }
                        }
                    }
                };
            }
        }
    }

    /**
     * Ends the active recording, if any. Teardown happens under the lock, and the final save runs
     * off the main thread when called from it.
     */
    public static void stop() {
        final Context ctx;
        synchronized (instanceLock) {
            if (instance != null) {
                final at_recorder recorder = instance;
                // Clearing instance first makes a tick already waiting on the lock see no
                // recorder, and lets a following start2 create a new one.
                instance = null;
                // The alarm manager is null when stop comes before start2's PriorityThread body
                // has run. In that case nothing was armed.
                if (recorder.alarmManager != null) {
                    recorder.alarmManager.cancel(recorder.alarmIntent);
                }
                recorder.alarmIntent = null;
                recorder.alarmManager = null;
                // Releasing the database here means the final save uses only the series already
                // collected.
                if (recorder.database != null) {
                    recorder.database.releaseHelper();
                    recorder.database = null;
                }
                // sources is static and shared. It is emptied here, under the lock and before the
                // save, so the next start2 (a restart's may come before the save ends) begins with
                // no monitors and keeps its own.
                int ns = sources.size();
                for (int i = 0; i < ns; i++) {
                    Monitor mon = sources.get(i);
                    mon.unregister(recorder.context);
                }
                sources.clear();
                ctx = recorder.context;
                // release() saves the file, so on the main thread it runs in a BackgroundTask. The
                // notification and widgets are refreshed in onPostExecute, after the save.
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    new BackgroundTask() {
                        @Override
                        protected final Object doInBackground(Object... args) {
                            recorder.release();
                            return null;
                        }

                        @Override
                        protected final void onPostExecute(Object result) {
                            NotificationUpdater.updateNow();
                            at_widget_data_1x1.refreshWidgets(ctx, false);
                        }
                    }.execute2(new Void[0]);
                } else {
                    recorder.release();
                    NotificationUpdater.updateNow();
                    at_widget_data_1x1.refreshWidgets(ctx, false);
                }
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        new PriorityThread(5) {
            @Override
            @SuppressLint({"NewApi"})
            public final void run() {
                synchronized (at_recorder.instanceLock) {
                    // A missing alarm manager means start2's setup has not run or stop has already
                    // run. Either way the tick is not taken.
                    if (at_recorder.instance != null && at_recorder.instance.alarmManager != null) {
                        at_recorder recorder = at_recorder.instance;
                        recorder.snapshotCountdown--;
                        if (recorder.database != null) {
                            PowerManager.WakeLock wakelock = null;
                            // The partial wake lock keeps the CPU running through the snapshot and
                            // save. It is taken only when the permission is granted, and the
                            // finally block releases it.
                            if (recorder.context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                PowerManager pm = (PowerManager) recorder.context.getSystemService(Context.POWER_SERVICE);
                                wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AT Recorder");
                                wakelock.acquire();
                            }
                            try {
                                // Updates the database with the current process readings before
                                // they are copied into the series.
                                recorder.database.refresh(recorder.usageEnabled, recorder.resetOnSave, false, recorder.processesEnabled);
                                try {
                                    CpuTuner cpuTuner = new CpuTuner();
                                    // A known process missing from this refresh gets a zero
                                    // column, so its series stays as long as those of live
                                    // processes. Negative ids are skipped because their own blocks
                                    // below append to them.
                                    int np = recorder.processes.size();
                                    for (int i = 0; i < np; i++) {
                                        ProcessInfo ds = recorder.processes.valueAt(i);
                                        if (ds.pid >= 0) {
                                            DataRecord pr = new DataRecord();
                                            pr.pid = ds.pid;
                                            // The probe record carries only the pid, so the lookup
                                            // matches by pid alone as far as this code fills it.
                                            if (!recorder.database.contains(pr)) {
                                                ds.cpuTimes.add(0);
                                                ds.memoryUsage.add(0);
                                                ds.threadIds.add(0);
                                            }
                                        }
                                    }
                                    // current is the column count of the lowest-keyed series
                                    // before this tick's values are added. New processes are
                                    // padded to that length. With 5 past ticks, a new pid gets 5
                                    // zeros and then its first real value.
                                    int current = 0;
                                    if (recorder.processes.size() != 0) {
                                        current = recorder.processes.valueAt(0).cpuTimes.size();
                                    }
                                    Iterator<DataRecord> it = recorder.database.iterator();
                                    while (it.hasNext()) {
                                        DataRecord dr = it.next();
                                        ProcessInfo ds2 = recorder.processes.get(dr.pid);
                                        if (ds2 == null) {
                                            ds2 = new ProcessInfo();
                                            if (recorder.processes.size() != 0) {
                                                for (int i2 = 0; i2 < current; i2++) {
                                                    ds2.cpuTimes.add(0);
                                                    ds2.memoryUsage.add(0);
                                                    ds2.threadIds.add(0);
                                                }
                                            }
                                            ds2.pid = dr.pid;
                                            ds2.name = dr.processName;
                                            // In this file uid carries the series' graph color,
                                            // not a user id.
                                            ds2.uid = ccc71_multi_graph_view.DEFAULT_COLOR;
                                            recorder.processes.put(ds2.pid, ds2);
                                        }
                                        // The cast to int happens before the division by 10. The
                                        // memoryUsage list stores dr.memory, and threadIds stores
                                        // dr.vmSize.
                                        ds2.cpuTimes.add(Integer.valueOf((int) dr.cpuTimeDelta / 10));
                                        ds2.memoryUsage.add(Integer.valueOf((int) dr.memory));
                                        ds2.threadIds.add(Integer.valueOf(dr.vmSize));
                                    }
                                    // A single core uses id -16 named "Frequency". With n cores
                                    // the ids run from -16 down to -16-(n-1), all above -128, so
                                    // they go to processes. Readings are divided by 10.
                                    if (recorder.frequencyEnabled) {
                                        int coreCount = cpuTuner.getCoreCount();
                                        if (coreCount == 1) {
                                            ProcessInfo data = recorder.getOrCreateSeries(-16, "Frequency");
                                            data.cpuTimes.add(Integer.valueOf(cpuTuner.getCurFreq(0) / 10));
                                            data.memoryUsage.add(0);
                                            data.threadIds.add(0);
                                        } else {
                                            for (int i3 = 0; i3 < coreCount; i3++) {
                                                ProcessInfo data2 = recorder.getOrCreateSeries(-16 - i3, "Frequency" + i3);
                                                data2.cpuTimes.add(Integer.valueOf(cpuTuner.getCurFreq(i3) / 10));
                                                data2.memoryUsage.add(0);
                                                data2.threadIds.add(0);
                                            }
                                        }
                                    }
                                    if (recorder.temperatureEnabled) {
                                        ProcessInfo data3 = recorder.getOrCreateSeries(-64, "Temperature");
                                        data3.cpuTimes.add(Integer.valueOf(cpuTuner.getTemperature()));
                                        data3.memoryUsage.add(0);
                                        data3.threadIds.add(0);
                                    }
                                    // -134 is a hardware id, so this series lives in devices and,
                                    // like other device series, receives only a cpuTimes value.
                                    if (recorder.dataEnabled) {
                                        ProcessInfo data4 = recorder.getOrCreateSeries(-134, "Data");
                                        data4.cpuTimes.add(Integer.valueOf(MonitorTable.getDataState(recorder.context)));
                                    }
                                    int ns = at_recorder.sources.size();
                                    for (int i4 = 0; i4 < ns; i4++) {
                                        Monitor mon = at_recorder.sources.get(i4);
                                        // Each monitor's series is routed by its sensorId through
                                        // getOrCreateSeries. Only cpuTimes is appended.
                                        ProcessInfo data5 = recorder.getOrCreateSeries(mon.sensorId, mon.name);
                                        // For sensor -128 the state is scaled by 1000 and divided
                                        // by the interval in milliseconds. A state of 300000 with
                                        // an interval of 600000 is stored as 500.
                                        if (mon.sensorId == -128) {
                                            int state = mon.getState();
                                            data5.cpuTimes.add(Integer.valueOf((state * 1000) / recorder.intervalMs));
                                        } else {
                                            data5.cpuTimes.add(Integer.valueOf(mon.getState()));
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("android_tuner", "Failed to take snapshot", e);
                                }
                                if (context != null) {
                                    // Once the countdown is spent, the recorder service is stopped
                                    // and started instead of saving. With streaming recording this
                                    // runs on a separate thread, and its failures are only logged.
                                    if (recorder.snapshotCountdown <= 0) {
                                        if (AppPrefs.isStreamRecording(context)) {
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        at_recorder_service.stop(context);
                                                        at_recorder_service.start(context);
                                                    } catch (Exception e2) {
                                                        Log.e("android_tuner", "Streaming recorder failed to start: ", e2);
                                                    }
                                                }
                                            }.start();
                                        } else {
                                            at_recorder_service.stop(context);
                                            at_recorder_service.start(context);
                                        }
                                    } else {
                                        // Otherwise the whole recording is rewritten to its file
                                        // on every tick, without a message to the user.
                                        recorder.saveRecording(context, false);
                                    }
                                } else {
                                    Log.e("android_tuner", "Cannot save snapshot (no context)");
                                }
                            } catch (Exception e2) {
                                Log.e("android_tuner", "Failed to take snapshot", e2);
                            } finally {
                                if (wakelock != null) {
                                    wakelock.release();
                                }
                            }
                        } else {
                            Log.e("android_tuner", "Cannot take snapshot (no process list)");
                        }
                        // Only exact alarms need re-arming, because older releases use the
                        // repeating alarm set in start2. Each next tick is due one intervalMs
                        // after now.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (at_recorder.instance.alarmManager != null) {
                                    at_recorder.instance.alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + at_recorder.instance.intervalMs, at_recorder.instance.alarmIntent);
                                }
                            } else if (at_recorder.instance.alarmManager != null) {
                                at_recorder.instance.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + at_recorder.instance.intervalMs, at_recorder.instance.alarmIntent);
                            }
                        }
                    } else {
                        // No active recorder, so the recorder service is stopped and alarms
                        // arriving after stop start nothing.
                        at_recorder_service.stop(context);
                    }
                }
            }
        };
    }

    /**
     * Header data of a saved recording, filled by loadRecordingInfo. refreshRate and
     * totalRecording are in seconds, and start is taken from the file or its name.
     */
    public static final class Recording {
        public int id;
        public String path;
        public String title;
        public Date start;
        public int refreshRate;
        public int totalRecording;
        public String comment;
        public int commentValue;
    }

    /**
     * Reads only the header of a recording file. Any parse or I/O failure is logged and yields
     * null instead of a partial record.
     */
    public static Recording loadRecordingInfo(String filename) {
        Recording rec = new Recording();
        rec.path = filename;
        BufferedReader br = null;
        try {
            File f = new File(filename);
            br = new BufferedReader(new FileReader(f), 1024);
            // At most 10 lines are read, and reading stops at "Total Recording" because
            // saveRecording writes it after the other header lines.
            for (int i = 0; i < 10 && br.ready(); i++) {
                String line = br.readLine();
                if (line.startsWith("Refresh Rate: ")) {
                    String freq = line.substring(line.indexOf(": ") + 2);
                    // The file stores the interval in 10 ms units, so "Refresh Rate: 60000"
                    // becomes 600 seconds here.
                    rec.refreshRate = Integer.parseInt(freq) / 100;
                } else if (line.startsWith("Total Recording: ")) {
                    String total = line.substring(line.indexOf(": ") + 2);
                    rec.totalRecording = Integer.parseInt(total) / 100;
                    break;
                } else if (line.startsWith("Comment: ")) {
                    String comment = line.substring(line.indexOf(": ") + 2);
                    // A comment that starts with a number and a space sets commentValue. The text
                    // kept from idx on still begins with that space. A comment with no space is
                    // kept whole with value 0.
                    int idx = comment.indexOf(' ');
                    if (idx != -1) {
                        try {
                            rec.commentValue = Integer.parseInt(comment.substring(0, idx));
                            rec.comment = comment.substring(idx);
                        } catch (NumberFormatException e3) {
                            rec.comment = comment.substring(idx);
                            rec.commentValue = 0;
                        }
                    } else {
                        rec.comment = comment;
                    }
                } else if (line.startsWith("Start: ")) {
                    String scanned = line.substring(line.indexOf(": ") + 2);
                    // Start is stored as epoch milliseconds.
                    rec.start = new Date(Long.parseLong(scanned));
                }
            }
            // Without a Start line, the start date is parsed from the file name with its ".txt"
            // ending removed.
            if (rec.start == null) {
                String name = f.getName();
                rec.start = Formatter.parse(name.endsWith(".txt") ? name.substring(0, name.length() - 4) : name);
            }
            if (rec.title == null) {
                rec.title = Formatter.formatDateTime(rec.start);
            }
            return rec;
        } catch (Exception e) {
            Log.e("android_tuner", "Failed to load recording data", e);
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e8) {
                }
            }
        }
    }

    /**
     * Loads a saved recording into this instance. Rows are split into processes, devices and
     * systemStates, and a failure partway is logged and keeps whatever was read so far.
     */
    public void loadRecording(Context context, String filename) {
        this.context = context;
        BufferedReader br = null;
        try {
            // For ".../NAME.txt", fn is "/NAME.txt" and fn2 is "NAME": the slash and the last four
            // characters are dropped.
            String fn = filename.substring(filename.lastIndexOf('/'));
            String fn2 = fn.substring(1, fn.length() - 4);
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
            try {
                this.startTime = sdf.parse(fn2);
            } catch (Exception e) {
                try {
                    // 19 is the length of the date pattern, so text after a full date in the name
                    // is ignored on the retry. If the retry fails too, the current time is used.
                    this.startTime = sdf.parse(fn2.length() >= 19 ? fn2.substring(0, 19) : fn2);
                } catch (Exception e2) {
                    this.startTime = new Date();
                }
            }
            br = new BufferedReader(new FileReader(filename), 8192);
            // The title and the separator line are skipped. The third line is taken as the refresh
            // rate, and the fourth may be Start or Comment before the total.
            br.readLine();
            br.readLine();
            String strline = br.readLine();
            String strline2 = br.readLine();
            if (strline2.startsWith("Start: ")) {
                String date = strline2.substring(strline2.indexOf(": ") + 2);
                this.startTime = new Date(Long.parseLong(date));
                strline2 = br.readLine();
            }
            if (strline2.startsWith("Comment: ")) {
                strline2 = br.readLine();
            }
            String refresh = strline.substring(strline.indexOf(": ") + 2);
            String total = strline2.substring(strline2.indexOf(": ") + 2);
            // Both header values are in 10 ms units, so dividing by 100 gives seconds, for example
            // 60000 becomes 600.
            this.refreshRate = Integer.parseInt(refresh) / 100;
            this.totalRecording = Integer.parseInt(total) / 100;
            ProcessInfo global = new ProcessInfo();
            if (this.context != null) {
                global.name = this.context.getResources().getString(R.string.text_cpu_analyzer);
            } else {
                global.name = "CPU";
            }
            while (true) {
                String line = br.readLine();
                if (line != null) {
                    // Each row reads "name pid : a|b|c ...". str[2] is the colon, so samples start
                    // at index 3, and sample k fills column k-3.
                    String[] str = line.split(" ");
                    ProcessInfo ps = new ProcessInfo();
                    ps.uid = ccc71_multi_graph_view.DEFAULT_COLOR;
                    ps.name = str[0];
                    ps.pid = Integer.parseInt(str[1]);
                    int len = str.length;
                    for (int k = 3; k < len; k++) {
                        String[] numbers = str[k].split("\\|");
                        int cpu = Integer.parseInt(numbers[0]);
                        int wait = 0;
                        // Device and system rows hold one number per sample, so the second and
                        // third parts default to 0. Any negative part is clamped to 0.
                        if (numbers.length >= 2) {
                            wait = Integer.parseInt(numbers[1]);
                        }
                        int vs = 0;
                        if (numbers.length >= 3) {
                            vs = Integer.parseInt(numbers[2]);
                        }
                        if (cpu < 0) {
                            cpu = 0;
                        }
                        if (wait < 0) {
                            wait = 0;
                        }
                        if (vs < 0) {
                            vs = 0;
                        }
                        // The temperature series is converted to the user's unit and multiplied by
                        // 10. It keeps only cpuTimes, and nice holds the sum of the scaled values.
                        if (ps.pid == -64) {
                            int alter = (int) AppPrefs.convertTemperature(AppPrefs.getTemperatureUnit(this.context), cpu);
                            ps.nice += alter * 10;
                            ps.cpuTimes.add(Integer.valueOf(alter * 10));
                        } else {
                            // Running totals for the row: nice sums the first part, oomScore the
                            // second and cpuLimit the third.
                            ps.nice += cpu;
                            ps.cpuTimes.add(Integer.valueOf(cpu));
                            ps.memoryUsage.add(Integer.valueOf(wait));
                            ps.oomScore += wait;
                            ps.cpuLimit += vs;
                            ps.threadIds.add(Integer.valueOf(vs));
                        }
                        // Only positive-pid rows feed the total. The first such row sets each
                        // column, and later rows add to it.
                        if (ps.pid > 0) {
                            if (global.cpuTimes.size() > k - 3) {
                                global.cpuTimes.set(k - 3, Integer.valueOf(global.cpuTimes.get(k - 3).intValue() + cpu));
                                global.memoryUsage.set(k - 3, Integer.valueOf(global.memoryUsage.get(k - 3).intValue() + wait));
                                global.threadIds.set(k - 3, Integer.valueOf(global.threadIds.get(k - 3).intValue() + vs));
                            } else {
                                global.cpuTimes.add(Integer.valueOf(cpu));
                                global.memoryUsage.add(Integer.valueOf(wait));
                                global.threadIds.add(Integer.valueOf(vs));
                            }
                            global.nice += cpu;
                            global.cpuLimit += vs;
                            global.oomScore += wait;
                        }
                    }
                    // A process row whose name matches an already loaded process is added into it
                    // column by column, up to the shorter of the two lengths, together with its
                    // totals. Setting ps to null then stops it from being stored separately.
                    if (ps.pid > 0) {
                        int np = this.processes.size();
                        int i5 = 0;
                        while (true) {
                            if (i5 >= np) {
                                break;
                            }
                            ProcessInfo ds = this.processes.valueAt(i5);
                            int s1 = ps.cpuTimes.size();
                            int s2 = ds.cpuTimes.size();
                            if (ds.name.compareTo(ps.name) == 0) {
                                int j = 0;
                                while (true) {
                                    if (j >= s1) {
                                        break;
                                    } else if (j >= s2) {
                                        break;
                                    } else {
                                        ds.cpuTimes.set(j, Integer.valueOf(ds.cpuTimes.get(j).intValue() + ps.cpuTimes.get(j).intValue()));
                                        ds.memoryUsage.set(j, Integer.valueOf(ds.memoryUsage.get(j).intValue() + ps.memoryUsage.get(j).intValue()));
                                        ds.threadIds.set(j, Integer.valueOf(ds.threadIds.get(j).intValue() + ps.threadIds.get(j).intValue()));
                                        j++;
                                    }
                                }
                                ds.nice += ps.nice;
                                ds.cpuLimit += ps.cpuLimit;
                                ds.oomScore += ps.oomScore;
                                ps = null;
                                break;
                            }
                            i5++;
                        }
                    }
                    // Rows not merged are filed by id range: hardware ids to devices, system ids
                    // to systemStates, and all others to processes.
                    if (ps != null) {
                        if (isHardwareId(ps.pid)) {
                            this.devices.put(ps.pid, ps);
                        } else if (isSystemId(ps.pid)) {
                            this.systemStates.put(ps.pid, ps);
                        } else {
                            if (ps.memoryUsage.size() != 0) {
                                // For process rows, oomScore becomes the mean of the second parts:
                                // 100, 200 and 300 give 600 / 3 = 200.
                                ps.oomScore /= ps.memoryUsage.size();
                            }
                            this.processes.put(ps.pid, ps);
                        }
                    }
                } else {
                    // End of file. The total is stored under key 0, a key no positive-pid row
                    // uses, and then the derived series is computed from the loaded -256 series.
                    this.processes.put(0, global);
                    global.uid = ccc71_multi_graph_view.DEFAULT_COLOR;
                    addDerivedSeries();
                    break;
                }
            }
        } catch (Exception e4) {
            Log.e("android_tuner", "Failed to load recording", e4);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e5) {
                }
            }
        }
    }

    // Derives series -262 from series -256: the per-hour rate between successive value changes
    private void addDerivedSeries() {
        // Walks the -256 series and emits one rate per sample, so -262 has the same length. Each
        // rate holds until the next change, and samples before the first change get 0.
        int changeStart;
        int rate;
        int nextValue;
        ProcessInfo ds2 = this.systemStates.get(-256);
        if (ds2 == null || ds2.cpuTimes == null) {
            return;
        }
        ProcessInfo derived = new ProcessInfo();
        derived.pid = -262;
        int ss = ds2.cpuTimes.size();
        int lastValue = 0;
        if (ss != 0) {
            lastValue = ds2.cpuTimes.get(0).intValue();
        }
        int lastChange = 0;
        int i = 0;
        int changeRate = 0;
        while (i < ss) {
            int newState = ds2.cpuTimes.get(i).intValue();
            // Example with refreshRate 600: values 80, 80, 80, 79, 79 give 0, 0, 0, -200, -200,
            // because the drop at i = 3 comes 3 samples after lastChange 0.
            if (newState != lastValue) {
                // Rate per hour in hundredths: refreshRate is in seconds, so 360000 is 3600 s
                // times 100. A drop from 80 to 79 over 6 samples of 600 s gives -1 * 360000 / (600
                // * 6) = -100. i is always past lastChange here, so the divisor is zero only
                // when refreshRate is 0.
                int changeRate2 = (int) ((newState - lastValue) * 360000L / (this.refreshRate * (i - lastChange)));
                changeStart = i;
                nextValue = newState;
                changeRate = changeRate2;
                rate = changeRate2;
            } else {
                changeStart = lastChange;
                rate = changeRate;
                nextValue = lastValue;
            }
            derived.cpuTimes.add(Integer.valueOf(rate));
            i++;
            lastValue = nextValue;
            lastChange = changeStart;
            changeRate = rate;
        }
        this.systemStates.put(-262, derived);
    }

    /**
     * The arguments pass through doInBackground into fields, and the message is shown from
     * onPostExecute. A null context shows nothing.
     */
    private void showToast(Context ctx, final String text) {
        // The toast is shown from the BackgroundTask's onPostExecute, not from the calling thread.
        if (ctx != null) {
            new BackgroundTask() {
                Context ctx;
                String text;

                @Override
                protected final Object doInBackground(Object... args) {
                    this.ctx = (Context) args[0];
                    this.text = (String) args[1];
                    return null;
                }

                @Override
                protected final void onPostExecute(Object result) {
                    if (this.ctx != null) {
                        AppUtils.showMessage(this.ctx, this.text);
                    }
                }
            }.execute2(ctx, text);
        }
    }

    /**
     * Writes every series to the recording path, cut to the shortest series length. notifyUser
     * decides whether empty, location and success or failure messages are shown.
     */
    final void saveRecording(Context context, boolean notifyUser) {
        if (this.processes == null || this.devices == null) {
            Log.e("android_tuner", "No states or no processes to save!");
            if (notifyUser) {
                showToast(context, context.getString(R.string.text_record_empty));
                return;
            }
            return;
        }
        // minLength is the shortest sample count over all series. memoryUsage and threadIds count
        // only when non-empty, because device and system series fill only cpuTimes.
        int minLength = Integer.MAX_VALUE;
        int size = this.processes.size();
        for (int i = 0; i < size; i++) {
            ProcessInfo ps = this.processes.valueAt(i);
            if (ps.cpuTimes.size() < minLength) {
                minLength = ps.cpuTimes.size();
            }
            if (ps.memoryUsage.size() != 0 && ps.memoryUsage.size() < minLength) {
                minLength = ps.memoryUsage.size();
            }
            if (ps.threadIds.size() != 0 && ps.threadIds.size() < minLength) {
                minLength = ps.threadIds.size();
            }
        }
        int size4 = this.devices.size();
        for (int i2 = 0; i2 < size4; i2++) {
            ProcessInfo ps2 = this.devices.valueAt(i2);
            if (ps2.cpuTimes.size() < minLength) {
                minLength = ps2.cpuTimes.size();
            }
            if (ps2.memoryUsage.size() != 0 && ps2.memoryUsage.size() < minLength) {
                minLength = ps2.memoryUsage.size();
            }
            if (ps2.threadIds.size() != 0 && ps2.threadIds.size() < minLength) {
                minLength = ps2.threadIds.size();
            }
        }
        int size6 = this.systemStates.size();
        for (int i3 = 0; i3 < size6; i3++) {
            ProcessInfo ps3 = this.systemStates.valueAt(i3);
            if (ps3.cpuTimes.size() < minLength) {
                minLength = ps3.cpuTimes.size();
            }
            if (ps3.memoryUsage.size() != 0 && ps3.memoryUsage.size() < minLength) {
                minLength = ps3.memoryUsage.size();
            }
            if (ps3.threadIds.size() != 0 && ps3.threadIds.size() < minLength) {
                minLength = ps3.threadIds.size();
            }
        }
        // Integer.MAX_VALUE is left only when there are no series at all. Zero means some series
        // has no samples yet. Either way nothing is written.
        if (minLength <= 0 || minLength == Integer.MAX_VALUE) {
            if (notifyUser) {
                showToast(context, context.getString(R.string.text_record_empty));
                return;
            }
            return;
        }
        String dir = AppPrefs.getRecordingPath(context);
        File file = new File(dir);
        // The directory must already exist or be creatable with mkdirs. Otherwise the save is
        // abandoned, with a message naming the path if notifyUser is set.
        if (!((file.isDirectory() && file.exists()) || (file.mkdirs() && file.isDirectory() && file.exists()))) {
            if (notifyUser) {
                showToast(context, context.getResources().getString(R.string.text_record_location_pb) + " " + dir);
            }
            return;
        }
        // The file name depends only on startTime, and FileWriter is opened with append false, so
        // each save replaces the previous one.
        String path = dir + "/" + Formatter.format(this.startTime) + ".txt";
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(path, false), 8192);
            bufferedWriter.write(context.getString(R.string.app_name) + " (data multiple of 10ms)\r\n");
            bufferedWriter.write("=====================================\r\n");
            // Values are written in 10 ms units: an interval of 600000 ms becomes "Refresh Rate:
            // 60000". The header order here matches the order loadRecording reads.
            bufferedWriter.write("Refresh Rate: " + (this.intervalMs / 10) + "\r\n");
            // minLength samples span minLength - 1 intervals. With 7 samples at 600000 ms,
            // totalTime is 3600000 and "Total Recording: 360000" is written.
            long totalTime = (minLength - 1) * this.intervalMs;
            bufferedWriter.write("Start: " + this.startTime.getTime() + "\r\n");
            bufferedWriter.write("Total Recording: " + (totalTime / 10) + "\r\n");
            for (int i4 = 0; i4 < size; i4++) {
                ProcessInfo ps4 = this.processes.valueAt(i4);
                bufferedWriter.write(ps4.name + " " + ps4.pid + " :");
                // Process rows write cpu|memory|threadIds triplets for each column. Device and
                // system rows below write only the cpuTimes value, which matches how loadRecording
                // parses them.
                for (int j2 = 0; j2 < minLength; j2++) {
                    bufferedWriter.write(" " + String.valueOf(ps4.cpuTimes.get(j2)) + "|" + String.valueOf(ps4.memoryUsage.get(j2)) + "|" + String.valueOf(ps4.threadIds.get(j2)));
                }
                bufferedWriter.write("\r\n");
            }
            for (int i5 = 0; i5 < size4; i5++) {
                ProcessInfo ds = this.devices.valueAt(i5);
                bufferedWriter.write(ds.name + " " + ds.pid + " :");
                for (int j3 = 0; j3 < minLength; j3++) {
                    bufferedWriter.write(" " + String.valueOf(ds.cpuTimes.get(j3)));
                }
                bufferedWriter.write("\r\n");
            }
            for (int i6 = 0; i6 < size6; i6++) {
                ProcessInfo ps5 = this.systemStates.valueAt(i6);
                bufferedWriter.write(ps5.name + " " + ps5.pid + " :");
                for (int j4 = 0; j4 < minLength; j4++) {
                    bufferedWriter.write(" " + String.valueOf(ps5.cpuTimes.get(j4)));
                }
                bufferedWriter.write("\r\n");
            }
            // Closing inside the try lets a failed flush reach the catch and its failure message.
            // The finally block closes again only to cover early exits.
            bufferedWriter.close();
            if (notifyUser) {
                showToast(context, context.getResources().getString(R.string.text_recording_saved) + " " + dir);
            }
        } catch (Exception e) {
            Log.e("android_tuner", "Failed to store recording to " + path, e);
            if (notifyUser) {
                showToast(context, context.getResources().getString(R.string.text_recording_saved_failed) + " " + dir);
            }
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception e9) {
                }
            }
        }
    }

    /**
     * Final save with user messages for a recording that stop has already detached. The context is
     * then dropped.
     */
    private void release() {
        saveRecording(this.context, true);
        this.context = null;
    }

    /**
     * Keeps samples 1 through index of each series as a window of index - number + 1 columns:
     * entries after index are removed, then the first number entries. With 10 samples, number 2
     * and index 5, the original samples 2 to 5 remain. Nothing happens when index is below number.
     */
    public static void trimSeries(SparseArray<ProcessInfo> series, int number, int index) {
        if (index < number) {
            return;
        }
        int series_size = series.size();
        for (int i = 0; i < series_size; i++) {
            ProcessInfo ds2 = series.valueAt(i);
            if (ds2 != null) {
                if (index < ds2.cpuTimes.size() - 1) {
                    int ss = ds2.cpuTimes.size();
                    for (int j = index + 1; j < ss; j++) {
                        // Each removal at index + 1 shifts the rest left, so the loop drops every
                        // entry after index. The removed cpuTimes values come off nice so it stays
                        // the sum of what is left.
                        ds2.nice -= ds2.cpuTimes.remove(index + 1).intValue();
                    }
                }
                int j3 = 0;
                while (j3 < number && ds2.cpuTimes.size() > 0) {
                    ds2.nice -= ds2.cpuTimes.remove(0).intValue();
                    j3++;
                }
                // memoryUsage is trimmed the same way, but oomScore is not changed.
                if (index < ds2.memoryUsage.size() - 1) {
                    int ssw = ds2.memoryUsage.size();
                    for (int j4 = index + 1; j4 < ssw; j4++) {
                        ds2.memoryUsage.remove(index + 1);
                    }
                }
                int j6 = 0;
                while (j6 < number && ds2.memoryUsage.size() > 0) {
                    if (ds2.memoryUsage.size() > 0) {
                        ds2.memoryUsage.remove(0);
                    }
                    j6++;
                }
                if (index < ds2.threadIds.size() - 1) {
                    int sss = ds2.threadIds.size();
                    for (int j7 = index + 1; j7 < sss; j7++) {
                        // Removed threadIds values come off cpuLimit, the same way cpuTimes
                        // removals come off nice.
                        ds2.cpuLimit -= ds2.threadIds.remove(index + 1).intValue();
                    }
                }
                int j9 = 0;
                while (j9 < number && ds2.threadIds.size() > 0) {
                    if (ds2.threadIds.size() > 0) {
                        ds2.cpuLimit -= ds2.threadIds.remove(0).intValue();
                    }
                    j9++;
                }
            }
        }
    }

    /**
     * Returns the series for id from the map that matches its range, creating and storing one with
     * this pid and name if it is absent. An existing series keeps its first name.
     */
    final ProcessInfo getOrCreateSeries(int id, String name) {
        if (isHardwareId(id)) {
            ProcessInfo existing = this.devices.get(id);
            if (existing == null) {
                ProcessInfo created = new ProcessInfo();
                created.pid = id;
                created.name = name;
                this.devices.put(created.pid, created);
                return created;
            }
            return existing;
        } else if (isSystemId(id)) {
            ProcessInfo existing = this.systemStates.get(id);
            if (existing == null) {
                ProcessInfo created = new ProcessInfo();
                created.pid = id;
                created.name = name;
                this.systemStates.put(created.pid, created);
                return created;
            }
            return existing;
        } else {
            ProcessInfo existing = this.processes.get(id);
            if (existing == null) {
                ProcessInfo created = new ProcessInfo();
                created.pid = id;
                created.name = name;
                this.processes.put(created.pid, created);
                return created;
            }
            return existing;
        }
    }
}

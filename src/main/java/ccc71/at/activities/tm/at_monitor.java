/*
 * Shows a live task-manager screen: a process list plus optional bars for total CPU load, per-core
 * frequency, memory, SD mount points and internal storage. onResume starts a Timer that runs
 * MonitorTask once a second. Each tick posts updateCpuUsage to the UI thread; when the countdown
 * runs out and the screen is not paused, it refreshes the shared ProcessManager on the timer
 * thread and then posts updateProcessList. updateProcessList gathers storage and memory figures in
 * a BackgroundTask, filters processList into a new ProcessManager, and hands that to
 * ProcessAdapter, which draws the rows and handles kill, long-press and detail clicks. The
 * exclude, system and kernel toggles and the sort mode are kept in AppPrefs and shape that filter.
 * Actions that need fresh data set the task's countdown to 0, and onPause cancels the timer while
 * carrying its last refresh time into the next task.
 */
package ccc71.at.activities.tm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ccc71.at.StartupHelper;
import ccc71.at.at_application;
import tuner.at.data.DataRecord;
import tuner.at.data.DeviceStats;
import tuner.at.data.FileSystemStats;
import tuner.at.data.MemoryStats;
import tuner.at.data.ProcessManager;
import tuner.at.data.at_mount_info;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.services.at_auto_kill_service;
import ccc71.at.services.at_force_stop_service;
import ccc71.at.services.at_service;
import ccc71.base3.BaseActivity;
import ccc71.base3.PermissionCallback;
import ccc71.cpu.ShellRunner;
import ccc71.cpu.CpuTuner;
import ccc71.database.PackageIconDatabase;
import ccc71.colorpicker.YesNoDialog;
import ccc71.pmw2.R;
import app.support.Formatter;
import app.billing.HueIcons;
import app.support.SettingsReader;
import app.billing.AppUtils;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.widgets.ccc71_usage_bar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class at_monitor extends BaseActivity {
	/**
	 * Timer job run every 1000 ms by the schedule set in onResume. It holds the activity only
	 * through a WeakReference, so a pending tick does not keep a finished activity alive. Each
	 * tick refreshes the CPU bars. A full process refresh happens only when countdown (in ms)
	 * reaches zero, which paces it to refreshInterval.
	 */
	static private final class MonitorTask extends TimerTask {
	    private WeakReference<at_monitor> activityRef;
	    /**
	     * Milliseconds between full process refreshes once the first quick refresh is over.
	     */
	    private int refreshInterval;
	    /**
	     * Milliseconds left until the next full refresh. Other code sets it to 0 so that the next
	     * tick refreshes at once.
	     */
	    private int countdown;
	    /**
	     * Milliseconds between the two most recent full refreshes. ProcessAdapter.getView divides
	     * by it to turn a process's CPU-time delta into a percentage.
	     */
	    private int elapsed;
	    private long lastTime = new Date().getTime();

	    /**
	     * lastRunTime comes from the previous task's lastTime, so the first elapsed value after a
	     * resume is measured from the last refresh before the pause, not from the moment the task
	     * was built.
	     */
	    MonitorTask(at_monitor activity, long lastRunTime) {
	        activityRef = new WeakReference<>(activity);
	        this.refreshInterval = 5000;
	        // Starts at 500 ms. The first tick subtracts 1000 and lands at -500, so the process
	        // list is refreshed on the very first run.
	        this.countdown = refreshInterval/10;
	        lastTime = lastRunTime;
	    }

	    @Override
	  	public final void run() {
	        at_monitor activity = activityRef.get();
	        if (activity != null) {
				// The CPU bars are refreshed on every tick, even while the list is paused.
				// updateCpuUsage touches views, so it must start on the UI thread.
				activity.runOnUiThread(new Runnable() {
		        	@Override
		        	public void run() {
		        		// The activity is looked up again inside the Runnable because it may have
		        		// been collected or finished between posting and running.
		        		at_monitor activity = activityRef.get();
		        		if (activity != null && !activity.isFinishing()) {
		        			activity.updateCpuUsage();
		        		}
		        	}
		        });

				// paused is set from the options menu. It stops only the process refresh below,
				// not the CPU bars above.
				if (!activity.paused) {
					// Subtracts one tick's worth of time, matching the 1000 ms period passed to
					// Timer.schedule.
					countdown -= 1000;
					if (countdown <= 0) {
						countdown = refreshInterval;
						// The flag chooses which extra data refresh collects. For example, sort
						// mode 4 maps to 64 and makes the memory argument of refresh true.
						int flag = ProcessAdapter.sortModeToFlag(activity.sortMode);
						if (activity.firstRun) {
							// first refresh comes quickly and skips memory details
							activity.firstRun = false;
							// Only the flag for this pass changes; sortMode keeps 4, so memory
							// details are collected from the second refresh onward.
							if (flag == 64) {
								flag = 1;
							}
							// Setting countdown to 1000 makes the next tick bring it to 0, so the
							// second refresh follows one second after the first instead of five.
							countdown = 1000;
						}
						ProcessManager allProcesses = activity.processList;
						long time = new Date().getTime();
						// Wall-clock time since the previous refresh, e.g. about 5000 after a
						// normal interval. Stored as an int for the percentage formula in getView.
						elapsed = (int) (time - lastTime);
						lastTime = time;
						if (allProcesses != null) {
							// Runs on the timer thread. The arguments are: memory details only for
							// flag 64; network data for flags 256 or 512 (sort modes 7 and 8);
							// always true for the third; and whether kernel processes are wanted.
							// The null check covers a processList already released by onDestroy.
							allProcesses.refresh(flag == 64, flag == 256 || flag == 512, true, activity.kernelEnabled);
						}
						// Posted only after refresh has returned, so the filtering in
						// updateProcessList works on the freshly collected records.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								at_monitor activity = activityRef.get();
								if (activity != null && !activity.isFinishing()) {
									activity.updateProcessList();
								}
							}
						});
					}
				}
	        }
	    }
	}
	
    /**
     * Index 0 to 8 of the current sort. The same numbering drives the button label in initViews,
     * the menu handler, sortModeToFlag and the sort column in getView.
     */
    private int sortMode;
    /**
     * Written on the UI thread by the menu and read by the timer thread and the adapter's click
     * handlers.
     */
    private boolean paused;
    
    /**
     * Full, unfiltered record set owned by the activity and refreshed by MonitorTask.
     * updateProcessList copies a filtered subset of it into a separate ProcessManager for the
     * adapter.
     */
    private ProcessManager processList = null;
    /**
     * Shared with every ProcessManager built here and closed in onDestroy.
     */
    private PackageIconDatabase packageHelper = null;
    private DeviceStats memoryInfo = null;
    private FileSystemStats storageInfo = null;
    private CpuTuner cpuInfo = null;
    /**
     * Sized to twice the core count in initViews. Only the even slots hold bars, and
     * updateCpuUsage reads them as cpuFreqBars[i*2].
     */
    private ccc71_usage_bar[] cpuFreqBars = null;
    /**
     * Built lazily in updateProcessList once the mount points are known. initViews sets it back to
     * null so new bars are made for a fresh layout.
     */
    private ccc71_usage_bar[] sdBars = null;
    private String[] mountPoints = null;
    /**
     * One row per mount point: [0] free bytes and [1] total bytes, filled by loadProcesses.
     */
    private long[][] sdUsage = null;
    private ccc71_usage_bar cpuBar = null;
    private ccc71_usage_bar memBar = null;
    private ccc71_usage_bar internalBar = null;
    /**
     * Label shown on the frequency bar of an offline core. initViews replaces the default with the
     * string resource.
     */
    private String offlineText = "offline";

    private boolean showCpu = false;
    private boolean showCpuFreq = false;
    private boolean showMemory = false;
    private boolean showSd = false;
    private boolean showInternal = false;
    private boolean excludeEnabled = false;
    private boolean systemEnabled = false;
    /**
     * Text size for the usage panel labels, loaded from AppPrefs in onCreate.
     */
    private float textSize = 16.0f;
    private boolean kernelEnabled = false;
    /**
     * Read and cleared by the timer thread on its first full refresh.
     */
    private boolean firstRun = true;

	private Timer timer;
	private MonitorTask monitorTask;
    /**
     * Carries MonitorTask.lastTime across onPause and onResume, so elapsed keeps measuring from
     * the last real refresh.
     */
    private long lastRunTime = new Date().getTime();

    /**
     * Each row pairs a toolbar button id with two drawables; the row array is returned to
     * BaseActivity through getButtonIcons.
     */
    private final int[][] buttonIcons = {
    		{R.id.button_sort, R.drawable.collections_sort_by_size, R.drawable.collections_sort_by_size_light},
    		{R.id.button_exclude, R.drawable.content_select_all, R.drawable.content_select_all_light},
    		{R.id.button_system, R.drawable.holo_android, R.drawable.holo_android_light},
    		{R.id.button_kernel, R.drawable.holo_kernel, R.drawable.holo_kernel_light}};

	@Override
	protected final int[][] getButtonIcons() {
    	return buttonIcons;
    }

    /**
     * Binds the toolbar buttons and shows or hides each usage panel according to AppPrefs. It must
     * run after setContentView, because every lookup here reads the current layout; onCreate and
     * onThemeRefresh both call it right after inflating. It ends by filling the CPU bars at once
     * instead of waiting for the first timer tick.
     */
    @SuppressLint("InlinedApi")
	private void initViews() {
        this.findViewById(R.id.process_list);

        //handle sort button
        Button sortButton = (Button) this.findViewById(R.id.button_sort);
        sortButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Opens a context menu on the button. onCreateContextMenu recognises the
                // button_sort id and inflates the sort choices, and onContextItemSelected applies
                // the pick.
                AppUtils.showContextMenuFor(at_monitor.this, v);
            }

        });
        
        //handle exclude button
        Button excludeButton = (Button) this.findViewById(R.id.button_exclude);
        // On API 24 and later, without su and without the force-stop service, nothing can be
        // killed from here. The exclude button is hidden and excludeEnabled is forced true instead
        // of being read from prefs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !ShellRunner.suAvailable && !at_force_stop_service.isServiceEnabled(this.getApplicationContext())) {
        	excludeButton.setVisibility(View.GONE);
        	excludeEnabled = true;
        } else {
	        excludeButton.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public final void onClick(View v) {
	                // Flips the saved pref and the field together, then refilters the already
	                // collected records. No new refresh is needed because exclusion is only a
	                // filter.
	                if (excludeEnabled) {
	                	AppPrefs.setExcludeEnabled(at_monitor.this, false);
	                    excludeEnabled = false;
	                    at_monitor.this.updateProcessList();
	                } else {
	                	AppPrefs.setExcludeEnabled(at_monitor.this, true);
	                    excludeEnabled = true;
	                    at_monitor.this.updateProcessList();
	                }
	                at_monitor.this.updateExcludeButton();
	            }
	        });
	        excludeEnabled = AppPrefs.isExcludeEnabled(this);
        }
        this.updateExcludeButton();
        
        //handle kernel processes
        Button kernelButton = (Button) this.findViewById(R.id.button_kernel);
        // Same API and su condition, but without the service check. When the button is hidden,
        // kernelEnabled is not loaded from prefs and keeps its current value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !ShellRunner.suAvailable) {
        	kernelButton.setVisibility(View.GONE);
        } else {
	        kernelButton.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public final void onClick(View v) {
	                // Turning kernel processes off only refilters what is already loaded.
	                if (kernelEnabled) {
	                	AppPrefs.setKernelEnabled(at_monitor.this, false);
	                    kernelEnabled = false;
	                    at_monitor.this.updateProcessList();
	                } else {
	                	AppPrefs.setKernelEnabled(at_monitor.this, true);
	                    kernelEnabled = true;
	                    // Turning them on needs kernel records that a refresh without
	                    // kernelEnabled did not collect. Zeroing the countdown makes the next tick
	                    // run refresh with the fourth argument true, and that refresh posts
	                    // updateProcessList.
	                    if (monitorTask != null) {
		                    monitorTask.countdown = 0;
	                    }
	                }
	                at_monitor.this.updateKernelButton();
	            }
	        });
	        kernelEnabled = AppPrefs.isKernelEnabled(this);
        }
        this.updateKernelButton();

        //handle system processes
        Button systemButton = (Button) this.findViewById(R.id.button_system);
        systemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // systemEnabled is stored and then used by the filter in loadProcesses, where true
                // drops system processes from the list.
                if (systemEnabled) {
                	AppPrefs.setSystemEnabled(at_monitor.this, false);
                    systemEnabled = false;
                    at_monitor.this.updateProcessList();
                } else {
                	AppPrefs.setSystemEnabled(at_monitor.this, true);
                    systemEnabled = true;
                    at_monitor.this.updateProcessList();
                }
                at_monitor.this.updateSystemButton();
            }
        });
        systemEnabled = AppPrefs.isSystemEnabled(this);
        this.updateSystemButton();
        
        this.offlineText = this.getString(R.string.text_offline);
        this.sortMode = AppPrefs.getSortMode(this);
        // Under the same restriction onCreateContextMenu removes the CPU-time and CPU-percent
        // choices, so a saved mode 0 or 6 falls back to mode 2. The fallback is not written back
        // to prefs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !ShellRunner.suAvailable && (this.sortMode == 0 || this.sortMode == 6)) {
        	sortMode = 2;
        }
        // Label for each sort mode. onContextItemSelected sets the same strings when the user
        // picks a mode.
        switch (this.sortMode) {
        case 0:
            sortButton.setText(R.string.button_sort_cpu_time);
        	break;
        case 1:
            sortButton.setText(R.string.button_sort_total_cpu_time);
        	break;
        case 2:
            sortButton.setText(R.string.button_sort_total_cpu_consume);
        	break;
        case 3:
            sortButton.setText(R.string.button_sort_start);
        	break;
        case 4:
            sortButton.setText(R.string.button_sort_memory);
        	break;
        case 5:
            sortButton.setText(R.string.button_sort_name);
        	break;
        case 6:
            sortButton.setText(R.string.button_sort_cpu_percent);
        	break;
        case 7:
            sortButton.setText(R.string.button_sort_network);
        	break;
        case 8:
            sortButton.setText(R.string.button_sort_total_network);
        	break;
        default:
        	break;
        }
        this.showCpuFreq = AppPrefs.isCpuFreqShown(this);
        View subpanel = this.findViewById(R.id.cpu_freq);
        if (this.showCpuFreq) {
            subpanel.setVisibility(View.VISIBLE);
            // A CpuTuner is made when none exists yet or when its static core count is still 0;
            // the count is read only after that.
            if (this.cpuInfo == null || CpuTuner.cpuCount == 0) {
                this.cpuInfo = new CpuTuner(getApplicationContext());
            }
            final int cpuCount = CpuTuner.cpuCount;
            ViewGroup group = (ViewGroup) this.findViewById(R.id.cpu_freqs);
            group.removeAllViews();
            // Old bars are removed from the group first, so rebuilding after a theme refresh does
            // not stack a second set.
            this.cpuFreqBars = new ccc71_usage_bar[cpuCount*2];
            for (int i = 0; i < cpuCount; i++) {
                ccc71_usage_bar bar = new ccc71_usage_bar(this);
                this.cpuFreqBars[i*2] = bar;
                // Each core bar takes an equal share (weight 1) of the row and is centred
                // vertically.
                group.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) bar.getLayoutParams();
                params2.gravity = Gravity.CENTER_VERTICAL;
            }
            TextView textView = (TextView) this.findViewById(R.id.text_view_cpu_freq);
            textView.setTextSize(this.textSize);
        } else {
            subpanel.setVisibility(View.GONE);
        }
        this.showCpu = AppPrefs.isCpuShown(this);
        subpanel = this.findViewById(R.id.cpu_usage);
        if (this.showCpu) {
            subpanel.setVisibility(View.VISIBLE);
        	this.cpuBar = (ccc71_usage_bar) this.findViewById(R.id.cpu_bar);
            TextView textView = (TextView) this.findViewById(R.id.text_view_cpu);
            textView.setTextSize(this.textSize);
        } else {
            subpanel.setVisibility(View.GONE);
        }
        this.showMemory = AppPrefs.isMemoryShown(this);
        subpanel = this.findViewById(R.id.memory_usage);
        if (this.showMemory) {
            subpanel.setVisibility(View.VISIBLE);
            this.memBar = (ccc71_usage_bar) this.findViewById(R.id.mem_bar);
            TextView textView = (TextView) this.findViewById(R.id.text_view_memory);
            textView.setTextSize(this.textSize);
        } else {
            subpanel.setVisibility(View.GONE);
        }
        this.showSd = AppPrefs.isSdShown(this);
        subpanel = this.findViewById(R.id.sd_usage);
        if (this.showSd) {
            // Dropping the old array makes updateProcessList build SD bars inside the current
            // layout's sd_usages group.
            this.sdBars = null;
            subpanel.setVisibility(View.VISIBLE);
            TextView textView = (TextView) this.findViewById(R.id.text_view_sd);
            textView.setTextSize(this.textSize);
        } else {
            subpanel.setVisibility(View.GONE);
        }
        this.showInternal = AppPrefs.isInternalShown(this);
        subpanel = this.findViewById(R.id.internal_usage);
        if (this.showInternal) {
            subpanel.setVisibility(View.VISIBLE);
            this.internalBar = (ccc71_usage_bar) this.findViewById(R.id.int_bar);
            TextView textView = (TextView) this.findViewById(R.id.text_view_internal);
            textView.setTextSize(this.textSize);
        } else {
            subpanel.setVisibility(View.GONE);
        }
        // Fills the enabled CPU panels right away; the timer only starts in onResume.
        this.updateCpuUsage();
    }

	/**
	 * Reads per-core frequencies and total load in a BackgroundTask, then draws them in
	 * onPostExecute. The anonymous task's fields carry the results from the worker thread to the
	 * UI thread. Called on every timer tick and once from initViews.
	 */
	private void updateCpuUsage() {
		new BackgroundTask() {
			int coreCount;
			int[] percents;
			int[] freqs;
			int load;
			ArrayList<Integer> onlineCpus;
			
		    @Override
		    protected final Object doInBackground(Object[] parms) {
				if (cpuInfo == null) {
		            cpuInfo = new CpuTuner(getApplicationContext());
				}
		        if (showCpuFreq) {
		        	// Frequency steps of the first cluster. Each core's current frequency is
		        	// turned into a percentage of the table that applies to it.
		        	int[] maxFreqs = cpuInfo.getFrequencySteps();
		        	CpuTuner tuner = cpuInfo;
		        	if (CpuTuner.frequencySteps == null) {
		        		tuner.loadFrequencySteps();
		        	}

		        	// frequency table used for the cores of the second cluster
		        	int[] dynamicTable;
		        	// Finds a second frequency table for cores in another cluster. A table from
		        	// the first two sysfs files, or a per-core table that differs from maxFreqs,
		        	// is cached in tuner.limitedSteps and pendingCount, so later calls skip the
		        	// probing. The paths that leave dynamicTable null cache nothing and probe
		        	// again on the next call.
		        	lookup: {
		        		if (tuner.limitedSteps != null) {
		        			dynamicTable = tuner.limitedSteps;
		        		} else {
					        String key = "/sys/devices/system/cpu/cpufreq/mp-cpufreq/cpu_freq_table";
					        dynamicTable = SettingsReader.parseIntArray(key, ' ');
					        if (dynamicTable.length == 0) {
					        	key = "/sys/devices/system/cpu/cpufreq/mp-cpufreq/cluster1_freq_table";
						        dynamicTable = SettingsReader.parseIntArray(key, ' ');
						        if (dynamicTable.length == 0) {
							        //read the table from the first CPU of the other cluster
							        int otherCpu = (CpuTuner.cpuCount == 4) ? 2 : 4;
							        boolean otherCpuWasOnline = tuner.getOnlineCpus().contains(otherCpu);
							        // The core is brought online only for this read. Every exit
							        // below returns it to offline when it was offline before.
							        if (! otherCpuWasOnline) {
							        	CpuTuner.setCpuOnline(tuner.context, (CpuTuner.cpuCount == 4) ? 2 : 4, true);
							        }
							        key = "/sys/devices/system/cpu/cpu" + ((CpuTuner.cpuCount == 4) ? 2 : 4) + "/cpufreq/scaling_available_frequencies";
							        dynamicTable = SettingsReader.parseIntArray(key, ' ');
						    		if (dynamicTable.length != 0) {
						    			// Descending tables are sorted ascending. For example
						    			// {1900, 1500, 300} becomes {300, 1500, 1900}, so the
						    			// comparison with getFrequencySteps sees the same order.
						    			if (dynamicTable[0] > dynamicTable[dynamicTable.length - 1]) {
						    				Arrays.sort(dynamicTable);
						    			}
						    			// A table equal to the first cluster's steps means no
						    			// separate cluster table is used. null makes every core
						    			// use maxFreqs.
						    			if (SettingsReader.arraysEqual(dynamicTable, tuner.getFrequencySteps())) {
						    				dynamicTable = null;
									        if (! otherCpuWasOnline) {
									        	CpuTuner.setCpuOnline(tuner.context, (CpuTuner.cpuCount == 4) ? 2 : 4, false);
									        }
						    				break lookup;
										}
						    		}
							        if (! otherCpuWasOnline) {
							        	CpuTuner.setCpuOnline(tuner.context, (CpuTuner.cpuCount == 4) ? 2 : 4, false);
							        }
					    			// Nothing readable in any of the three places: every core
					    			// falls back to maxFreqs.
					    			if (dynamicTable.length == 0) {
								    	dynamicTable = null;
								    	break lookup;
								    }
					        	}
					        }
					        // Also reached by tables from the two mp-cpufreq files, which have not
					        // been ordered yet.
					        if (dynamicTable[0] > dynamicTable[dynamicTable.length - 1]) {
					        	Arrays.sort(dynamicTable);
							}
							// Index of the first core in the second cluster. On an eight-core
							// device cores 4 to 7 use dynamicTable and cores 0 to 3 use maxFreqs;
							// on a four-core device the split is at core 2.
							tuner.pendingCount = (CpuTuner.cpuCount != 4)? 4 : 2;
							tuner.limitedSteps = dynamicTable;
		        		}
					}
					
					// Detected on every call; the arrays and the loop in onPostExecute use this
					// count.
					coreCount = cpuInfo.detectCpuCount();
					freqs = new int[coreCount];
					percents = new int[coreCount];
                    for (int i = 0; i < coreCount; i++) {
	                    freqs[i] = cpuInfo.getCurFreq(i);
	                	// Only cores from the first core of the second cluster onward use the
	                	// second-cluster table. All others are scaled against the first cluster's steps.
	                	if (i >= tuner.pendingCount && dynamicTable != null) {
                			percents[i] = CpuTuner.toPercent(freqs[i], dynamicTable);
		                } else {
		                	percents[i] = CpuTuner.toPercent(freqs[i], maxFreqs);
		                }
                    }
                    // onPostExecute uses this list to show offlineText instead of a frequency for
                    // cores that are not running.
                    onlineCpus = cpuInfo.getOnlineCpus();
                }
		        if (showCpu) {
					if (cpuInfo == null) {
			            cpuInfo = new CpuTuner(getApplicationContext());
					}
					// Total CPU load for the single cpuBar, gathered whether or not the frequency
					// panel is shown.
					load = cpuInfo.getCpuLoad();
		        }
				return null;
		    }
			
		    @Override   			    	
		    protected final void onPostExecute(Object result) {
		    	// The task can finish after the activity closed, and its views and bars must not
		    	// be touched then.
		    	if (! isFinishing()) {
			        if (showCpuFreq) {
	                    for (int i = 0; i < coreCount; i++) {
	                        ccc71_usage_bar bar = cpuFreqBars[i*2];
	                        ViewGroup wrapper = (ViewGroup) bar.getParent();
	                        // The wrapper around each bar is made visible here.
	                        wrapper.setVisibility(View.VISIBLE);
	                        if (onlineCpus.contains(i)) {
	                            bar.setPercent(percents[i], Formatter.formatFrequency(freqs[i]));
	                        } else {
	                            // An offline core shows an empty bar with the offline label.
	                            bar.setPercent(0, offlineText);
	                        }
	                    }
			        }
			        if (showCpu) {
			        	cpuBar.setPercent(load);
			        }
		    	}
		    }
		}.execute2(new Void[0]);
	}
	
    /**
     * Rebuilds the visible list from processList without refreshing it. The work, including the
     * memory and storage reads, runs in a BackgroundTask, and views are updated in onPostExecute.
     * Callers include the timer after each refresh, the toggle buttons, sort changes, and kill
     * actions while paused.
     */
    private void updateProcessList() {  	
    	new BackgroundTask() {
    		ProcessAdapter adapter;
    		ProcessManager result;
    		
		    @Override
		    protected final Object doInBackground(Object[] params) {
		    	// loadProcesses always returns null; its results reach onPostExecute through the
		    	// adapter and result fields.
		    	return loadProcesses();
		    }
			
		    @SuppressLint("InlinedApi")
			@Override   			    	
		    protected final void onPostExecute(Object result) {
		    	if (! isFinishing()) {
			    	// adapter stays null when loadProcesses found processList already released,
			    	// and then no list is swapped in.
			    	if (adapter != null) {
			    		// Swapping in the new list releases the helper of the list it replaces.
			    		adapter.setProcessList(this.result);
			    	}
			    	if (showMemory && memBar != null && memoryInfo != null) {
			    		// Used memory is total minus free. For example 3000 MB total with 1200
			    		// free draws 1800 used and 1200 free.
			    		memBar.setUsedFree(memoryInfo.totalMemory - memoryInfo.freeMemory, memoryInfo.freeMemory);
			    	}
			    	if (showSd) {
			    		// The bars are made once mountPoints has been read, one per mount point,
			    		// in the group of the current layout.
			    		if (sdBars == null) {
			    			ViewGroup group = (ViewGroup) findViewById(R.id.sd_usages);
			    			group.removeAllViews();
			    			int count = mountPoints.length;
			    			sdBars = new ccc71_usage_bar[count];
			    			for (int i = 0; i < count; i++) {
			    				ccc71_usage_bar bar = new ccc71_usage_bar(at_monitor.this);
			    				sdBars[i] = bar;
			    				group.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			    				LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) bar.getLayoutParams();
			    				params2.gravity = Gravity.CENTER_VERTICAL;
			    			}
			    		}
			    		int count = sdBars.length;
			    		for (int i = 0; i < count; i++) {
			    			// Used is total minus free for each mount point; for example 32 GB
			    			// total with 12 GB free shows 20 used and 12 free.
			    			sdBars[i].setUsedFree(sdUsage[i][1] - sdUsage[i][0], sdUsage[i][0]);
			    		}
			    	}
			    	if (showInternal) {
			    		internalBar.setUsedFree(storageInfo.totalBytes - storageInfo.freeBytes, storageInfo.freeBytes);
			    	}

		            // Hidden once the first filtered list is ready.
		            findViewById(R.id.progress_indicator).setVisibility(View.GONE);
		            //keep the existing adapter so the scroll position is not lost
		            ListView list = (ListView) findViewById(R.id.process_list);
		            // The existing adapter is only given a new list; setting an adapter again
		            // would reset the list's position.
		            if (list.getAdapter() == null) {
		                list.setAdapter(adapter);
		            }
		    	}
		    }

	    	private Void loadProcesses() {
	    		// processList is null after onDestroy, and then nothing is collected.
	    		if (processList != null) {
		    		//Update usage information
		    		if (showMemory) {
		    			// A new DeviceStats is built on every pass, so the memory bar reflects the
		    			// moment of this refresh.
		    			memoryInfo = new DeviceStats(at_monitor.this);
	    	        }

		    		if (showSd) {
	    	        	if (storageInfo == null) {
	    	        		storageInfo = new FileSystemStats(at_monitor.this);
	    	        	}
	    	            // Mount points are read once and kept. sdUsage is sized from that first
	    	            // count and reused on later passes.
	    	            if (mountPoints == null) {            
	    	                mountPoints = new at_mount_info(at_monitor.this).getMountPoints();
	    	            }
	    	            int count = mountPoints.length;
	                    if (sdUsage == null) {
	                        sdUsage = new long[count][2];
	                    }
	                    for (int index = 0; index < count; ++index) {
	                    	// One FileSystemStats is reused: update loads the figures for one
	                    	// path, and they are copied out before the next path overwrites them.
	                    	storageInfo.update(mountPoints[index]);
	                        sdUsage[index][0] = storageInfo.pathFreeBytes;
	                        sdUsage[index][1] = storageInfo.pathTotalBytes;
	                    }
	    	        }
	    			
			        if (showInternal) {
	    	        	if (storageInfo == null) {
	    	        		storageInfo = new FileSystemStats(at_monitor.this);
	    	        	}
	    	        	// The internal panel reads the totals that refresh loads, not the per-path
	    	        	// figures used for the SD rows.
	    	        	storageInfo.refresh();
	    	        }

    	        	// getView divides by CpuTuner.cpuCount for the CPU-percent column, so the
    	        	// static count is filled in before rows are drawn.
    	        	if (CpuTuner.cpuCount == 0) {
                        new CpuTuner(getApplicationContext()).detectCpuCount();
                    }
    	        	
    	        	//Get reference to list adapter
    	    		ListView list = (ListView) findViewById(R.id.process_list);
		            // A new adapter made here is installed on the list in onPostExecute, after its
		            // first data has been set.
		            adapter = (ProcessAdapter) list.getAdapter();
		            if (adapter == null) {
		            	adapter = new ProcessAdapter(at_monitor.this);
		            }
		            // The settings are copied into finals once, so the whole loop filters against
		            // one consistent set even if a toggle changes meanwhile.
		            final ProcessAdapter fadapter = adapter;
		            final ProcessManager allProcesses = processList;
		            final int fsortMode = sortMode; 
		            final boolean fexcludeEnabled = excludeEnabled;
		            final boolean fsystemEnabled = systemEnabled;
		            final boolean fkernelEnabled = kernelEnabled;
		    		at_monitor activity = fadapter.activityRef.get();
		    		// The filtered list is a new ProcessManager each pass; the adapter takes it
		    		// over and releases it on the next swap.
		    		ProcessManager filteredProcesses = new ProcessManager(fadapter.context, (activity!=null)?activity.packageHelper:null);
		    		fadapter.sortMode = fsortMode;
		    		// Configured with the flag of the current sort mode and the adapter's
		    		// MemoryStats before records are added.
		    		filteredProcesses.updateState(ProcessAdapter.sortModeToFlag(fsortMode), fadapter.memoryStats);
		            
		    		// Checked once per pass rather than for every record.
		    		boolean serviceRunning = at_force_stop_service.isServiceEnabled(fadapter.context);
		    		String packageName = fadapter.context.getPackageName();
		            for (DataRecord dr : allProcesses) {
		            	//First eliminate all records we don't want to show
		            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || ShellRunner.suAvailable || serviceRunning) {
		                    dr.killListed = ProcessManager.isKillListed(dr.processName);
		                    // With the exclude toggle off, kernel and kill-listed records are left
		                    // out.
		                    if (((dr.isKernel) || (dr.killListed)) && (! fexcludeEnabled)) {
		                        continue;
		                    }
		                    // Kernel records also need the kernel toggle on. With exclude on and
		                    // kernel off they are still dropped here.
		                    if ((dr.isKernel) && (! fkernelEnabled)) {
		                        continue;
		                    }
		                    if (dr.isSystem) {
		                        // A system process that is not force-stopped is added to the kill
		                        // lists and marked, and it is dropped when systemEnabled is true.
		                        // One that is force-stopped but kill-listed is dropped under the
		                        // same condition.
		                        if (! dr.isKernel) {
			                        if (!ProcessManager.isForceStopped(dr.processName)) {
			                            allProcesses.addToLists(dr);
			                            dr.killListed  = true;
			                            if (fsystemEnabled) {
			                                continue;
			                            }
			                        } else if (dr.killListed) {
				                        if (fsystemEnabled) {
				                            continue;
				                        }
				                    }
		                        }
		                    } else if ((! dr.isKernel) && (!ProcessManager.isForceStopped(dr.processName))) {
		                    	allProcesses.addToForceStopList(dr);
		                        if (dr.processName.startsWith(packageName)) {
		                            allProcesses.addToLists(dr);
		                            dr.killListed = true;
		                            if (! fexcludeEnabled) {
		                            	continue;
		                            }
		                        }
		                    }
		            	} else if (dr.isSystem && fsystemEnabled) {
		                    continue;
		                }
		            	// Survivors are added in the iteration order of processList.
		            	filteredProcesses.add(dr);
		            }
		            result = filteredProcesses;
	    		}
	    		return null;
	    	}
		}.execute2(new Void[0]);
	}
    
    /**
     * processList and packageHelper are created before initViews so that the first updateCpuUsage
     * and adapter have them. setContentView must come before initViews, which looks up views in
     * the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // Applied by initViews to the usage panel labels.
        this.textSize = AppPrefs.getDefaultTextSize();

        if (! isFinishing()) {
            this.adsEnabled = true;
            
            if (! adsEnabled) {
                new YesNoDialog(this, ccc71.at.ScriptConstants.dialogIds.ownersInfoId - 1, 
                        R.string.owners_information, null, false, false);
            }

            this.fontSize = AppPrefs.getFontSize(this);
            this.packageHelper = new PackageIconDatabase(this.getApplicationContext(), this.getPackageManager());
            this.processList = new ProcessManager(this, this.packageHelper);
        	this.setContentView(R.layout.at_monitor);

            this.initViews();
        }
    }
	
	@Override
	protected final String getHelpUrl() {
		return "http://www.tuner-help.example/android/?q=node/564#main-content-area";
	}

	@Override
    protected void onResume() {
        this.fontSize = AppPrefs.getFontSize(this);
        super.onResume();
        StartupHelper.initLibrary(this);
        // Without su on API 24 and later: ask for usage-stats access first. Once that is granted,
        // ask for the force-stop service, and once that is enabled too, bring the adapter's kill
        // icons in line. With su on API 16 and later, ask for the service only when force-stop is
        // on in prefs.
        if (! ShellRunner.suAvailable) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        		// isAskEnabled lets each prompt be suppressed for its own dialog id.
        		if (!AppUtils.hasUsageStats(this.getApplicationContext()) && YesNoDialog.isAskEnabled(this, ccc71.at.ScriptConstants.dialogIds.usageStatsId - 1)) {
        	        new YesNoDialog(this, ccc71.at.ScriptConstants.dialogIds.usageStatsId - 1, R.string.text_requires_usage_stats, 
        	                new YesNoDialog.Callback() {

        	                    @SuppressLint("InlinedApi")
								@Override
        	                    public final void onResult(boolean confirm) {
        	                        if (confirm) {
        	                        	Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        	                        	startActivity(intent);
        	                        }
        	                    }
        	                }, true, false);
        		} else if (!at_force_stop_service.isServiceEnabled(this)) {
    				if (YesNoDialog.isAskEnabled(this, ccc71.at.ScriptConstants.dialogIds.forceStopId - 1)) {
    	                new YesNoDialog(this, ccc71.at.ScriptConstants.dialogIds.forceStopId - 1, R.string.text_grant_force_stop, 
    	                        new YesNoDialog.Callback() {

    	                        	@TargetApi(Build.VERSION_CODES.KITKAT)
    	                            @Override
    	                            public final void onResult(boolean confirm) {
    	                                if (confirm) {
     	                                	Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
     	                                   	startActivityForResult(intent, 0);
    	                                } else {
    	                                    AppUtils.openUrl(at_monitor.this, "http://www.tuner-help.example/android/?q=node/2633#main-content-area");
    	                                }
    	                            }
    	                        }, true, false);
    	            	}
    			} else {
    				ListView list = (ListView) findViewById(R.id.process_list);
		            ProcessAdapter adapter = (ProcessAdapter) list.getAdapter();
		            if (adapter != null) {
		            	// Recomputes the condition the adapter used in its constructor and redraws
		            	// the rows only when it changed, so kill icons appear or disappear.
		            	boolean value = false;
		            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ! ShellRunner.suAvailable && ! at_force_stop_service.isServiceEnabled(adapter.context)) {
		            		value = true;
		            	}
		            	if (value != adapter.killHidden) {
		            		adapter.killHidden = value;
		            		adapter.notifyDataSetChanged();
		            	}
		            }
    			}
    		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (!at_force_stop_service.isServiceEnabled(this) && AppPrefs.isForceStop(this)) {
					if (YesNoDialog.isAskEnabled(this, ccc71.at.ScriptConstants.dialogIds.forceStopId - 1)) {
		                new YesNoDialog(this, ccc71.at.ScriptConstants.dialogIds.forceStopId - 1, R.string.text_grant_force_stop, 
		                        new YesNoDialog.Callback() {

		                        	@TargetApi(Build.VERSION_CODES.KITKAT)
		                            @Override
		                            public final void onResult(boolean confirm) {
		                                if (confirm) {
		                                	Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		                                   	startActivityForResult(intent, 0);
		                                } else {
		                                    AppUtils.openUrl(at_monitor.this, "http://www.tuner-help.example/android/?q=node/2633#main-content-area");
		                                }
		                            }
		                        }, true, false);
		            }
				}
    		}
        }

        //Run async updater
        this.timer = new Timer();
        // A new Timer and task on every resume. The initial delay of 0 plus the task's starting
        // countdown of 500 refresh the list on the first tick.
        this.monitorTask = new MonitorTask(this, lastRunTime);
        this.timer.schedule(this.monitorTask, 0, 1000);

        //Tell listeners to update
        this.getDelegate().invalidateOptionsMenu();
    }

	@Override
    protected void onPause() {
        super.onPause();
        if (this.timer != null) {
        	// The task's lastTime is saved before cancel, so the next task continues measuring
        	// elapsed from it.
        	this.lastRunTime = monitorTask.lastTime;
            this.timer.cancel();
            this.timer = null;
            this.monitorTask = null;
        }
    }

    @Override
    protected void onDestroy() {
       	// The adapter is detached and its list's helper released before the activity's own list
       	// and the icon database are closed.
       	ListView list = (ListView) findViewById(R.id.process_list);
    	ProcessAdapter adapter = (ProcessAdapter)list.getAdapter();
    	if (adapter != null) {
    		list.setAdapter(null);
    		if (adapter.processList != null) {
    			adapter.processList.releaseHelper();
    			adapter.processList = null;
    		}
    	}
    	
        if (processList != null) {
        	processList.releaseHelper();
        	processList = null;
        }
        if (packageHelper != null) {
        	packageHelper.close2();
        	packageHelper = null;
        }
        memoryInfo = null;
        storageInfo = null;
        cpuInfo = null;
        cpuFreqBars = null;
        sdBars = null;
        mountPoints = null;
        cpuBar = null;
        memBar = null;
        internalBar = null;
        // Fields are cleared before super.onDestroy so late background tasks find nothing to
        // update.
        super.onDestroy();
    }
    
    /**
     * Re-inflates the layout and binds the views again. The new list has no adapter, so the next
     * updateProcessList makes one.
     */
    @Override
    protected final void onThemeRefresh() {
		this.setContentView(R.layout.at_monitor);
		this.initViews();
		
		if (this.monitorTask != null) {
			// The next tick refreshes everything into the new views.
			this.monitorTask.countdown = 0;
		}
		// While paused no tick refreshes, so the list is refiltered directly from the existing
		// data.
		if (this.paused) {
			this.updateProcessList();
		}
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	// The light variant of the menu is inflated for the light theme.
    	if (at_application.isLightTheme()) {
            this.getMenuInflater().inflate(R.menu.at_tm_menu_light, menu);
    	} else {
            this.getMenuInflater().inflate(R.menu.at_tm_menu, menu);
    	}
        // Kill-all is removed under the same restriction that hides the exclude button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ! ShellRunner.suAvailable && ! at_force_stop_service.isServiceEnabled(this.getApplicationContext())) {
        	menu.removeItem(R.id.menu_kill);
        }
        // Only one of pause or play is shown; invalidateOptionsMenu in onOptionsItemSelected runs
        // this again after each switch.
        if (this.paused) {
            menu.removeItem(R.id.menu_pause);
        } else {
            menu.removeItem(R.id.menu_play);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
    	
    	int id = item.getItemId();
        // Pausing stops only the timed process refresh; the CPU bars keep updating.
        if (id == R.id.menu_pause) {
        	this.paused = true;
	    	this.getDelegate().invalidateOptionsMenu();
	        result = true;
        } else if (id == R.id.menu_play) {
            this.paused = false;
	    	this.getDelegate().invalidateOptionsMenu();
	        result = true;
        } else {
        	// Kill-all is handled here and then still passed to the base class, whose result is
        	// returned.
        	if (id == R.id.menu_kill) {
	        	at_auto_kill_service.runAutoKill(this, new PermissionCallback() {
	            	@Override
	            	public final void onResult(boolean granted) {
	            		//update process list
	            		if (monitorTask != null) {
	            			// The kill changes the process set, so the next tick refreshes; while
	            			// paused there is no such tick and the list is refiltered directly.
	            			monitorTask.countdown = 0;
	            		}
	            		if (paused) {
	            			updateProcessList();
	            		}
	            	}
	            }, AppPrefs.isForceStop(this), false);
        	}
        	result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Each sort choice sets sortMode, relabels the button, saves the mode and refilters at once.
     * Data that depends on the mode, such as memory for mode 4, arrives with the next timed
     * refresh through sortModeToFlag.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean result = false;
    	int id = item.getItemId();
        if (id == R.id.menu_sort_cpu_time) {
            this.sortMode = 0;
            ((Button) this.findViewById(R.id.button_sort)).setText(R.string.button_sort_cpu_time);
            AppPrefs.setSortMode(this, this.sortMode);
            this.updateProcessList();
        	result = true;
        } else if (id == R.id.menu_sort_cpu_percent) {
            this.sortMode = 6;
            ((Button) this.findViewById(R.id.button_sort)).setText(R.string.button_sort_cpu_percent);
            AppPrefs.setSortMode(this, this.sortMode);
            this.updateProcessList();
        	result = true;
        } else if (id == R.id.menu_sort_total_cpu_time) {
            this.sortMode = 1;
            ((Button) this.findViewById(R.id.button_sort)).setText(R.string.button_sort_total_cpu_time);
            AppPrefs.setSortMode(this, this.sortMode);
            this.updateProcessList();
        	result = true;
        } else if (id == R.id.menu_sort_network) {
            this.sortMode = 7;
            ((Button) this.findViewById(R.id.button_sort)).setText(R.string.button_sort_network);
            AppPrefs.setSortMode(this, this.sortMode);
            this.updateProcessList();
        	result = true;
        } else if (id == R.id.menu_sort_total_network) {
            this.sortMode = 8;
            ((Button) this.findViewById(R.id.button_sort)).setText(R.string.button_sort_total_network);
            AppPrefs.setSortMode(this, this.sortMode);
            this.updateProcessList();
        	result = true;
        } else if (id == R.id.menu_sort_cpu_consume) {
            this.sortMode = 2;
            ((Button) this.findViewById(R.id.button_sort)).setText(R.string.button_sort_total_cpu_consume);
            AppPrefs.setSortMode(this, this.sortMode);
            this.updateProcessList();
        	result = true;
        } else if (id == R.id.menu_sort_start) {
            this.sortMode = 3;
            ((Button) this.findViewById(R.id.button_sort)).setText(R.string.button_sort_start);
            AppPrefs.setSortMode(this, this.sortMode);
            this.updateProcessList();
        	result = true;
        } else if (id == R.id.menu_sort_memory) {
            this.sortMode = 4;
            ((Button) this.findViewById(R.id.button_sort)).setText(R.string.button_sort_memory);
            AppPrefs.setSortMode(this, this.sortMode);
            this.updateProcessList();
        	result = true;
        } else if (id == R.id.menu_sort_name) {
            this.sortMode = 5;
            ((Button) this.findViewById(R.id.button_sort)).setText(R.string.button_sort_name);
            AppPrefs.setSortMode(this, this.sortMode);
            this.updateProcessList();
        	result = true;
        } else {
        	result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        // The sort menu loses the CPU-percent, CPU-time and memory choices under the same
        // restriction that makes initViews fall back from modes 0 and 6.
        if (v.getId() == R.id.button_sort) {
            this.getMenuInflater().inflate(R.menu.pmw_menu_sort_no_root, menu);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ! ShellRunner.suAvailable) {
            	menu.removeItem(R.id.menu_sort_cpu_percent);
            	menu.removeItem(R.id.menu_sort_cpu_time);
            	menu.removeItem(R.id.menu_sort_memory);
            }
            return;
        }
        if (v.getId() == R.id.pmw_graph) {
            this.getMenuInflater().inflate(R.menu.pmw_menu_graphs, menu);
            return;
        }
        // Any other view that opens a context menu gets the usage menu.
        this.getMenuInflater().inflate(R.menu.pmw_menu_usage, menu);
    }

    /**
     * Picks the exclude icon from three things: theme family, toggle state and orientation. In
     * landscape the icon sits left of the text; otherwise it sits above it.
     */
    private void updateExcludeButton() {
        Button excludeButton = (Button)findViewById(R.id.button_exclude);
        if (! at_application.isHoloTheme()) {
	        if (excludeEnabled) {
	        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    			excludeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.exclude_active, 0, 0, 0);
	        	} else {
	    			excludeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.exclude_active, 0, 0);        		
	        	}
	        } else {
	        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    			excludeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.exclude_inactive, 0, 0, 0);
	        	} else {
	        		excludeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.exclude_inactive, 0, 0);
	        	}
	        }
        } else {
        	if (excludeEnabled) {
	        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        		if (at_application.isLightTheme()) {
	        			excludeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.content_select_all_light, 0, 0, 0);
	        		} else {
	        			excludeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.content_select_all, 0, 0, 0);
	        		}
	        	} else {
	        		if (at_application.isLightTheme()) {
	        			excludeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.content_select_all_light, 0, 0);
	        		} else {
	        			excludeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.content_select_all, 0, 0);
	        		}
	        	}
        	} else {
	        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        		if (at_application.isLightTheme()) {
	        			excludeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.content_select_no_light, 0, 0, 0);
	        		} else {
	        			excludeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.content_select_no, 0, 0, 0);
	        		}
	        	} else {
	        		if (at_application.isLightTheme()) {
	        			excludeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.content_select_no_light, 0, 0);
	        		} else {
	        			excludeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.content_select_no, 0, 0);
	        		}
	        	}
        	}
        }
    }

    /**
     * systemEnabled true shows the inactive and "no" icons, matching the filter, which hides
     * system processes when it is true.
     */
    private void updateSystemButton() {
        Button systemButton = (Button)findViewById(R.id.button_system);
        if (systemEnabled) {
        	if (! at_application.isHoloTheme()) {
	        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        		systemButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.system_inactive, 0, 0, 0);
	        	} else {
	        		systemButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.system_inactive, 0, 0);
	        	}
        	} else {
	        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        		if (at_application.isLightTheme()) {
	        			systemButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.holo_android_no_light, 0, 0, 0);
	        		} else {
	        			systemButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.holo_android_no, 0, 0, 0);
	        		}
	        	} else {
	        		if (at_application.isLightTheme()) {
	        			systemButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.holo_android_no_light, 0, 0);
	        		} else {
	        			systemButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.holo_android_no, 0, 0);
	        		}
	        	}
        	}
        } else {
        	if (! at_application.isHoloTheme()) {
	        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        		systemButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.system_active, 0, 0, 0);
	        	} else {
	        		systemButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.system_active, 0, 0);
	        	}
        	} else {
	        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        		if (at_application.isLightTheme()) {
	        			systemButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.holo_android_light, 0, 0, 0);
	        		} else {
	        			systemButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.holo_android, 0, 0, 0);
	        		}
	        	} else {
	        		if (at_application.isLightTheme()) {
	        			systemButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.holo_android_light, 0, 0);
	        		} else {
	        			systemButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.holo_android, 0, 0);
	        		}
	        	}
        	}
        }
    }

    /**
     * Kernel icon by theme family, toggle state and orientation; in landscape the drawable goes on
     * the left, otherwise on top.
     */
    private void updateKernelButton() {
        Button kernelButton = (Button)findViewById(R.id.button_kernel);
        if (kernelEnabled) {
        	if (! at_application.isHoloTheme()) {
	        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        		kernelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kernel_active, 0, 0, 0);
	        	} else {
	        		kernelButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.kernel_active, 0, 0);
	        	}
        	} else {
	        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        		if (at_application.isLightTheme()) {
	        			kernelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.holo_kernel_light, 0, 0, 0);
	        		} else {	        			
	        			kernelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.holo_kernel, 0, 0, 0);
	        		}
	        	} else {
	        		if (at_application.isLightTheme()) {
	        			kernelButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.holo_kernel_light, 0, 0);
	        		} else {
	        			kernelButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.holo_kernel, 0, 0);
	        		}
	        	}
        	}
        } else {
        	if (! at_application.isHoloTheme()) {
	        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        		kernelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kernel_inactive, 0, 0, 0);
	        	} else {
	        		kernelButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.kernel_inactive, 0, 0);
	        	}
        	} else {
	        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        		if (at_application.isLightTheme()) {
	        			kernelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.holo_kernel_no_light, 0, 0, 0);
	        		} else {
	        			kernelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.holo_kernel_no, 0, 0, 0);
	        		}
	        	} else {
	        		if (at_application.isLightTheme()) {
	        			kernelButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.holo_kernel_no_light, 0, 0);
	        		} else {
	        			kernelButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.holo_kernel_no, 0, 0);
	        		}
	        	}
        	}
        }
    }

    /**
     * Lists the filtered records and handles their clicks. A row's tag is a pid string that opens
     * process details. The kill icon's tag is its DataRecord: a tap kills or force-stops the
     * process, and a long press toggles it on the kill list.
     */
    private static final class ProcessAdapter extends BaseAdapter
   		implements View.OnClickListener, View.OnLongClickListener {
    	WeakReference<at_monitor> activityRef;
        /**
         * The application context, so the adapter does not hold the activity strongly.
         */
        Context context;
        int columnWidth;
        /**
         * The list currently shown. The adapter owns it and releases its helper when replaced.
         */
        ProcessManager processList;
        /**
         * Supplies total jiffies and uptime for sort modes 2 and 3.
         */
        MemoryStats memoryStats;
        
        int iconSize;
        int iconPadding;
        int halfPadding;
        float textSize;
        int normalColor;
        int systemColor;
        int kernelColor;

        int sortMode;
        /**
         * True when processes cannot be stopped from here; the kill icon is then hidden in every
         * row.
         */
        boolean killHidden;

        @Override
        public final int getCount() {
            return this.processList.size();
        }

        @Override
        public final Object getItem(int index) {
            return this.processList.get(index);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        ProcessAdapter(at_monitor activity) {
            super();
            context = activity.getApplication();
            this.processList = new ProcessManager(this.context, activity.packageHelper);
            this.activityRef = new WeakReference<>(activity);
            
            // With iconSize 8 and density 2: iconPadding 16, halfPadding 8, columnWidth 16 + 16*2
            // = 48 with text size 16, and each icon column is 48 + 16 = 64 px wide.
            this.iconSize = AppPrefs.getIconSize(this.context);
            this.iconPadding = (int)(this.iconSize * this.context.getResources().getDisplayMetrics().density);
            this.halfPadding = (int)(this.iconSize * this.context.getResources().getDisplayMetrics().density / 2);
            this.textSize = AppPrefs.getFontSize(this.context);
            this.normalColor = AppPrefs.getNormalColor(this.context);
            this.systemColor = AppPrefs.getSystemColor(this.context);
            this.kernelColor = AppPrefs.getKernelColor(this.context);

            this.columnWidth = (int)(this.iconPadding + this.textSize * this.context.getResources().getDisplayMetrics().density);
            this.memoryStats = new MemoryStats(this.context);
            this.killHidden = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ! ShellRunner.suAvailable && ! at_force_stop_service.isServiceEnabled(this.context);
        }

        /**
         * Translates a sort mode into the flag used by refresh and updateState. Modes 0, 6 and
         * anything unknown give 1; for example mode 4 gives 64, the memory flag MonitorTask
         * checks.
         */
        static final int sortModeToFlag(int mode) {
        	switch (mode) {
	        case 1:
	            return 8;
        	case 2:
        		return 32;
	        case 3:
	            return 16;
	        case 4:
	            return 64;
	        case 5:
	        	return 128;
	        case 7:
	        	return 256;
	        case 8:
	        	return 512;
	        default: 
	        	return 1;
        	}            
        }
                
        /**
         * Releases the helper of the list being replaced before taking the new one, then redraws.
         */
        final void setProcessList(ProcessManager list) {
        	if (processList != null) {
                processList.releaseHelper();        		
        	}
            this.processList = list;
            notifyDataSetChanged();
        }
    	
        @SuppressLint("InflateParams")
		@Override   			    	
        public final View getView(int position, View convertView, ViewGroup parent) {
        	DataRecord p = this.processList.get(position);
        	at_monitor activity = this.activityRef.get();
        	if ((p != null) && (activity != null)) {
	    		ImageView iconView;
	    		TextView nameView;
	    		TextView sortView;
	    		ImageView killView;
	            if (convertView == null) {
	                convertView = activity.getLayoutInflater().inflate(R.layout.at_monitor_item, null);
	                
		    		iconView = (ImageView) convertView.findViewById(R.id.img);
		    		nameView = (TextView)convertView.findViewById(R.id.name);
		    		sortView = (TextView)convertView.findViewById(R.id.sort);
		    		killView = (ImageView)convertView.findViewById(R.id.kill);
	    			if (killHidden) {
	                    killView.setVisibility(View.GONE);
	    			} else {
	                    killView.setVisibility(View.VISIBLE);
	    			}

	                LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) iconView.getLayoutParams();
	                parms.width = this.columnWidth + this.iconPadding;
                    iconView.setPadding(this.halfPadding, this.halfPadding, this.halfPadding, this.halfPadding);

	                parms = (LinearLayout.LayoutParams) killView.getLayoutParams();
	                parms.width = this.columnWidth + this.iconPadding;
	                parms.leftMargin = this.halfPadding;
	                killView.setPadding(this.halfPadding, this.halfPadding, this.halfPadding, this.halfPadding);

	                nameView.setTextSize(this.textSize);
	                nameView.setPadding(this.iconPadding, this.halfPadding, this.halfPadding, this.iconPadding);

	                sortView.setTextSize(this.textSize);
	                sortView.setPadding(this.halfPadding, this.halfPadding, this.halfPadding, this.halfPadding);

	                convertView.setOnClickListener(this);
	                killView.setOnClickListener(this);
	                killView.setOnLongClickListener(this);
	            } else {
		    		iconView = (ImageView) convertView.findViewById(R.id.img);
		    		nameView = (TextView)convertView.findViewById(R.id.name);
		    		sortView = (TextView)convertView.findViewById(R.id.sort);
		    		killView = (ImageView)convertView.findViewById(R.id.kill);
	    			if (killHidden) {
	                    killView.setVisibility(View.GONE);
	    			} else {
	                    killView.setVisibility(View.VISIBLE);
	    			}
	    			
	                LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) killView.getLayoutParams();
	                parms.width = this.columnWidth + this.iconPadding;
	                parms.leftMargin = this.halfPadding;
	                killView.setPadding(this.halfPadding, this.halfPadding, this.halfPadding, this.halfPadding);
	            }
	            
                if (p.icon != null) {
                    iconView.setImageDrawable(p.icon);
                } else if (p.isKernel) {
                    iconView.setImageResource(R.drawable.kernel_active);
                } else {
                    iconView.setImageResource(R.drawable.icon32);
                }

                if (p.label != null) {
                    nameView.setText(p.label);
                } else {
                    nameView.setText(p.processName);
                }
                // Subtracting 0x60000000 lowers the alpha byte by 0x60 to dim the name. For
                // example opaque white 0xFFFFFFFF becomes 0x9FFFFFFF, alpha 255 to 159. Kernel and
                // kill-listed entries are dimmed this way.
                if (p.isKernel) {
                    nameView.setTextColor(this.kernelColor - 0x60000000);
                } else if (p.isSystem) {
                	if (p.killListed) {
                        nameView.setTextColor(this.systemColor - 0x60000000);
                	} else {
                        nameView.setTextColor(this.systemColor);                		
                	}
                } else if (p.killListed) {
                    nameView.setTextColor(this.normalColor- 0x60000000);
                } else {
                    nameView.setTextColor(this.normalColor);
                }

                switch (sortMode) {
               	case 6:
               		if (activity.monitorTask != null) {
               			// CPU share of the process over the last interval, in the units
               			// formatPercent takes. For example a delta of 500 over an elapsed time of
               			// 5000 on 4 cores gives 5,000,000 / 20,000 = 250.
               			float usage = 10000.0f * p.cpuTimeDelta;
               			float cpus = CpuTuner.cpuCount;
               			sortView.setText(Formatter.formatPercent((long)(usage / (activity.monitorTask.elapsed * cpus))));
               			break;
               		}
               		// Without a running task there is no elapsed interval, so 0 is shown.
               		sortView.setText(Formatter.formatPercent(0L));
                	break;
	            case 1: 
	                sortView.setText(Formatter.formatSeconds((float)p.cpuTime / 1000.0f));
	                break;
	            case 2: 
                    // Jiffies since the process started. A zero difference would divide by zero,
                    // so 0 is shown instead.
                    long counter = this.memoryStats.getTotalJiffies();
                    counter -= p.startTime;
                    if (counter != 0) {
                        sortView.setText(Formatter.formatPercent((int)(10000L * p.cpuTime / counter)));
                        break;
                    }
                    sortView.setText(Formatter.formatPercent(0L));
                	break;
	            case 3:
	                // Running time of the process is uptime minus its start time, turned from ms
	                // to seconds.
	                long currentUptime = this.memoryStats.getUptimeMs();
	                sortView.setText(Formatter.formatDuration((currentUptime - p.startTime) / 1000L));
	                break;
	            case 4:
		            sortView.setText(Formatter.formatSizeShort(p.memory));
	                break;
	            case 5:
	            	// When sorting by name the sort column stays empty.
	            	sortView.setText("");
	            	break;
                case 7: {
		            sortView.setText(Formatter.formatSizeAuto(p.rxBytes));
	            	break;
                }	
                case 8: {
		            sortView.setText(Formatter.formatSizeAuto(p.txBytes));
	            	break;
	            }
	            default: 
	                sortView.setText(Formatter.formatSeconds((float)p.cpuTimeDelta / 1000.0f));
	                break;
                }                

                // An unmarked user process gets the plain stop icon; kill-listed or kernel entries
                // get the active or red-tinted variant.
                if ((! p.killListed) && (! p.isKernel)) {
                	if (at_application.isHoloTheme()) {
			            int source = at_application.isLightTheme() ? R.drawable.navigation_cancel_light : R.drawable.navigation_cancel;
			            killView.setImageResource(source);
                	} else {
                    	killView.setImageResource(R.drawable.exclude_inactive);
                	}
                } else {
                	if (at_application.isHoloTheme()) {
			            int source = at_application.isLightTheme() ? R.drawable.navigation_cancel_light : R.drawable.navigation_cancel;
			            Drawable bitmap = HueIcons.tintDrawable(this.context, source, Color.RED);
			            killView.setImageDrawable(bitmap);
                	} else {
			            killView.setImageResource(R.drawable.exclude_active);
                	}
                }
                // Here the row's tag is rebuilt from the numeric pid, and onClick passes that
                // string to the process details screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ! ShellRunner.suAvailable) {
                	p.pidText = String.valueOf(p.pid);
                }
                convertView.setTag(p.pidText);
                // The kill icon carries its record, which is how onClick and onLongClick tell it
                // from a row click.
                killView.setTag(p);
            } else if (convertView == null) {
                // No record at this position, or the activity is gone: an empty placeholder view
                // is returned.
                convertView = new View(this.context);
            }
            
            return convertView;
        }

		/**
		 * DataRecord tags come from kill icons and String tags come from rows.
		 */
		@Override
		public final void onClick(final View v) {
			Object tag = v.getTag();
			if (tag instanceof DataRecord) {
				final DataRecord entry = (DataRecord) tag;
				new BackgroundTask() {
					boolean success;
					boolean forceStop;
					@Override
					protected final Object doInBackground(Object[] params) {
			    		// A separate ProcessManager does the kill and is released right after, so
			    		// the shown list is not changed by it.
			    		ProcessManager killer = new ProcessManager(ProcessAdapter.this.context);
			    		forceStop = AppPrefs.isForceStop(ProcessAdapter.this.context);
			    		success = killer.killProcess(ProcessAdapter.this.context, entry, forceStop);
			    		killer.releaseHelper();
			    		
		    			at_monitor activity = ProcessAdapter.this.activityRef.get();
		    			// While paused no refresh will drop the killed process, so it is removed
		    			// from the full list by hand.
		    			if (activity != null && activity.paused) {
		    				ProcessManager allProcesses = activity.processList;						
		    				if (allProcesses != null) {
		    					allProcesses.remove(entry);
		    				}
		    			}
			    		return null;
					}
	
				    @Override   			    	
				    protected final void onPostExecute(Object result) {
		    			if (success) {
		    				AppUtils.showSnackbar(v, forceStop? R.string.text_stop_one : R.string.text_kill_one);
			            	at_monitor activity = ProcessAdapter.this.activityRef.get();
			            	if (activity != null) {
			            		if (activity.monitorTask != null) {
			            			// After a successful kill the next tick refreshes the list.
			            			activity.monitorTask.countdown = 0;
			            		}
			            	}
		    			} else {
		    				AppUtils.showSnackbar(v, forceStop? R.string.text_stop_ko: R.string.text_kill_ko);
		    			}
	            		final at_monitor activity = ProcessAdapter.this.activityRef.get();
		            	if (activity != null) {
	    					// While paused, refiltering shows the removal at once instead of
	    					// waiting for a tick that will not come.
	    					if (activity.paused  && ! activity.isFinishing()) {
	    						activity.updateProcessList();
	    					}
		            	}
				    }
				}.execute2(new Void[0]);
			} else if (tag instanceof String) {
				// A failure to start the details screen is logged rather than thrown.
				try {
					Intent intent = new Intent(this.context, at_process_tabs.class);
					intent.putExtra("ccc71.at.pid", (String) tag);
			    	this.activityRef.get().startActivity(intent);
				} catch (Exception ex) {
					Log.e("android_tuner", "Error launching process details:" + ex.getMessage());
				}
			}
		}

		/**
		 * Toggles the record's kill-list membership and notifies at_service. Returns true, and
		 * refreshes, only while a timer task exists; otherwise false is returned and the list is
		 * left as it is.
		 */
		@Override
		public final boolean onLongClick(View v) {
			boolean result = false;
			DataRecord entry = (DataRecord) v.getTag();
        	at_monitor activity = this.activityRef.get();
        	if (activity != null && entry != null) {
		        if (ProcessManager.isKillListed(entry.processName)) {
		            this.processList.removeFromKillList(entry);
		        } else {
		            this.processList.addToLists(entry);
		        }
		        at_service.update(this.context, 12);
    			if (activity.monitorTask != null) {
        			// The next tick refreshes with the new kill list; while paused the list is
        			// refiltered at once.
        			activity.monitorTask.countdown = 0;
        			if (activity.paused && ! activity.isFinishing()) {
        				activity.updateProcessList();
        			}		
        			result = true;
    			}
        	}
			return result;
		}
    }
}

package tuner.at.data;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import ccc71.apps.AppUtils;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.UiPrefs;
import ccc71.at.services.at_force_stop_service;
import ccc71.cpu.ShellRunner;
import ccc71.cpu.AtCommandRunner;
import ccc71.database.PackageIconDatabase;
import ccc71.lib.lib3c;
import app.support.Formatter;
import app.support.SettingsReader;
import app.support.SortedList;
import app.support.StorageHelper;
import ccc71.utils.android.PriorityThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ProcessManager extends SortedList<DataRecord> {
	public Context context = null;
	public int sortOrder;
	public int sortField;
	/** Process counts the widgets keep with the list: all, and those not kill-listed. */
	public int totalCount, activeCount;
	/**
	 * True only when the constructor created the icon database itself; releaseHelper closes it
	 * only then, so a helper passed in by the caller stays open.
	 */
	private boolean ownsPackageHelper = false;
	/**
	 * PIDs that resolved to non-app processes while kernel processes were hidden; refreshProcesses
	 * skips them on later passes instead of parsing their stat data again.
	 */
	private ArrayList<Integer> ignoredPids = new ArrayList<Integer>();
	private PackageIconDatabase packageHelper;
	private PowerStats powerStats = null;
	/**
	 * Shared by every instance and by the static isForceStopped and isKillListed, which need the
	 * lists loaded first by a constructor or by reloadLists.
	 */
	public static ArrayList<String> forceStopList = null;
	public static ArrayList<String> killList = null;
	private Exception stackTrace = new Exception();

	/**
	 * Keeps the application context rather than the given one; the static lists are loaded only if
	 * no earlier instance or reloadLists has already loaded them.
	 */
	public ProcessManager(Context c, PackageIconDatabase packageHelper) {
		super(new ProcessCollection<DataRecord>());
		this.context = c.getApplicationContext();
		if (forceStopList == null)
			forceStopList = AppPrefs.getForceStopList(context);
		if (killList == null)
			killList = AppPrefs.getKillList(context);
		if (packageHelper != null)
			this.packageHelper = packageHelper;
		else {
			this.packageHelper = new PackageIconDatabase(context, context.getPackageManager());
			ownsPackageHelper = true;
		}
	}

	public ProcessManager(Context c) {
		this(c, null);
	}

	@Override
	protected void finalize() throws Throwable {
		context = null;
		clear();
		releaseHelper();
		super.finalize();
	}

	public void releaseHelper() {
		if (packageHelper != null && ownsPackageHelper) {
			if (stackTrace != null)
				stackTrace = null;
			packageHelper.close2();
			packageHelper = null;
		}
	}
	
    /**
     * Replaces both shared lists with fresh copies from preferences, which affects all instances
     * at once.
     */
    public static void reloadLists(Context context) {
		forceStopList = AppPrefs.getForceStopList(context);
		killList = AppPrefs.getKillList(context);
    }

	/**
	 * The comparator is the ProcessCollection passed to the superclass constructor; memory stats
	 * are copied into it only when state is 32, and a state of 0 leaves the order unchanged.
	 */
	public void updateState(int state, MemoryStats memStats) {
		if (((ProcessCollection) comparator).state != state)
			((ProcessCollection) comparator).state = state;

		if (memStats != null) {
			if (state == 32) {
				((ProcessCollection) comparator).stats = memStats.getStats();
			}
		}
		if (state != 0) {
			super.sort();
		}
	}

	/**
	 * Linear scan under the list lock; returns null when no record has that PID.
	 */
	public DataRecord findByPid(int pid) {
		synchronized (this) {
			for (DataRecord m : this) {
				if (m.pid == pid)
					return m;
			}
		}

		return null;
	}

	/**
	 * Unlike findByPid, returns a new empty DataRecord instead of null when nothing matches, so
	 * callers test its processName to detect a miss.
	 */
	public DataRecord findByName(String name) {
		synchronized (this) {
			for (DataRecord m : this) {
				if (m.processName.equals(name))
					return m;
			}
		}
		return new DataRecord();
	}

	/**
	 * Only objects whose class is exactly DataRecord are compared, so subclasses and any other
	 * type give false.
	 */
	@Override
	public boolean contains(Object object) {
		// search by PID instead of instance reference
		if (object.getClass() == DataRecord.class) {
			DataRecord item = (DataRecord) object;
			synchronized (this) {
				for (DataRecord m : this) {
					if (m.pid == item.pid) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Passes PID -1, which makes refreshProcesses collect every PID found in /proc.
	 */
	public synchronized void refresh(boolean useMemory, boolean findDetails, boolean needsIcons, boolean showKernel) {
		refreshProcesses(-1, useMemory, findDetails, needsIcons, showKernel);
	}

	/**
	 * useMemory prefers the system memory figure over the stat RSS, findDetails adds network
	 * traffic from PowerStats, needsIcons loads cached labels and icons, and showKernel keeps
	 * processes that have no Android package.
	 */
	public synchronized void refreshProcesses(int pid, boolean useMemory, boolean findDetails, boolean needsIcons, boolean showKernel) {
		new Date();

		// load Android processes
		if (findDetails) {
			if (powerStats == null) {
				powerStats = new PowerStats(context);
			}
			powerStats.refresh();
		}
		
		// The usage-stats path is taken only on Android N or later, without su, and with
		// usage-stats access; every other case reads /proc.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !ShellRunner.suAvailable && app.billing.AppUtils.hasUsageStats(context)) {
			UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
	        long now = (new Date()).getTime();
	        
	        // The window runs from boot time (now minus elapsed realtime) to one hour past now,
	        // aggregated per package.
	        Map<String, UsageStats> stats = usm.queryAndAggregateUsageStats(now - SystemClock.elapsedRealtime(), now + DateUtils.HOUR_IN_MILLIS);
			for (String pkg : stats.keySet()) {
				UsageStats us = stats.get(pkg);
			
				// drop idle packages and packages installed but not used
				if (usm.isAppInactive(pkg) || us.getLastTimeUsed() == 0) {
					remove(findByName(pkg));
					continue;
				}
		        
		        ApplicationInfo appInfo = AppUtils.getAppInfo(context, pkg);
		        if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_STOPPED) == 0) {
		        	DataRecord record = findByName(pkg);
		        	long totalTimeInForeground = us.getTotalTimeInForeground();
					// findByName never returns null, so the processName test is what separates an
					// existing record from the empty placeholder. Example: a stored 5000 ms and a
					// new total of 8000 give a delta of 3000, while a new total of 2000 gives a
					// delta of 2000.
					if ((record != null) && (record.processName != null)) {
						// the total time may have decreased
						if (totalTimeInForeground < record.cpuTime)
							record.cpuTimeDelta = totalTimeInForeground;
						else
							record.cpuTimeDelta = totalTimeInForeground - record.cpuTime;
						record.cpuTime = totalTimeInForeground;
					} else {
						// this is a recent process
						record = new DataRecord();
	        			// Package records have no real PID, so pid starts at 0 and is replaced
	        			// below by the uid that fillProcessInfo finds.
	        			record.pidText = "0";
	        			record.pid = 0;
	        			record.packageName = pkg;
	        			record.processName = record.packageName;
	        			record.isKernel = true;
	        			record.label = record.packageName;
	        			// Converts the wall-clock first timestamp to the elapsed-realtime base:
	        			// with first 900000, elapsed 200000 and now 1000000, startTime is 100000
	        			// ms after boot.
	        			record.startTime = us.getFirstTimeStamp() + SystemClock.elapsedRealtime() - (new Date()).getTime();
	        			record.cpuTime = totalTimeInForeground;
	    				fillProcessInfo(context, record, needsIcons);
	            		add(record);
		        	}
					// update the stats
					if (record.pid != record.uid) {
						// The uid becomes both the PID and the PID text, and startTime is
						// recomputed with the same conversion.
						record.pidText = String.valueOf(record.pid = record.uid);
	        			record.startTime = us.getFirstTimeStamp() + SystemClock.elapsedRealtime() - (new Date()).getTime();
					}
    	        	if (findDetails && (powerStats != null)) {
	            		// Traffic is looked up per uid, so all processes that share a uid show the
	            		// same byte and packet counts.
	            		PowerStats.StatsEntry traffic = powerStats.getEntry(record.uid);
	            		if (traffic != null) {
	            			record.txBytes = traffic.txBytes;
	            			record.rxBytes = traffic.rxBytes;
	            			record.totalBytes = record.rxBytes + record.txBytes;
	            			
	            			record.txPackets = traffic.txPackets;
	            			record.rxPackets = traffic.rxPackets;
	            			record.totalPackets = record.txPackets + record.rxPackets;
	            		}
            		}
		        }
		        else {
		        	// unknown or stopped packages are not listed
		        	remove(findByName(pkg));
		        }
			}
			
		} else {
			HashMap<String, String> files = new HashMap<String, String>();
	
			// Each output line has the form path:content; when lib3c.grep returns null, the same
			// search runs as a shell grep with -a so that binary command lines are still printed.
			ArrayList<String> status = lib3c.grep(context, "/proc/*/{cmdline,stat}");
			if (status == null) {
				ShellRunner runner = new ShellRunner(context, "grep -a '.*' /proc/*/cmdline /proc/*/stat");
				status = runner.runCommand(ShellRunner.defaultTimeout).getOutput();
			}
	
			ArrayList<String> pids = new ArrayList<String>();
			{
				String prefix = "/proc/" + pid + "/cmdline:";
				for (String line : status) {
					int pos = line.indexOf("/cmdline:");
					// pos > 6 requires at least one character after "/proc/"; for
					// "/proc/123/cmdline:app", pos is 9 and the PID text is "123".
					if (pos > 6) {
						// For a single-PID refresh, only lines with that PID's cmdline prefix are
						// kept.
						if ((pid != -1) && !line.startsWith(prefix))
							continue;
						// Skips /proc/self entries. The test checks only the path, not the
						// command line.
						if (line.substring(0, pos).contains("self"))
							continue;
						pids.add(line.substring(6, pos));
					}
				}
			}
			String[] procs = pids.toArray(new String[pids.size()]);
	
			// Remove dead PIDs
			for (Iterator<DataRecord> it = iterator(); it.hasNext();) {
				// A record stays if any grep line still contains its PID between slashes, which
				// containsPid checks; kernel records are also dropped while showKernel is off.
				DataRecord value = it.next();
				// remove the dead processes
				if (!containsPid(status, value.pidText) || (value.isKernel && !showKernel))
					it.remove();
			}
	
			// Keys are the full file path before the first colon and values are the trimmed rest;
			// a later line for the same path replaces an earlier one.
			for (String line : status) {
				int pos = line.indexOf(':');
				if (pos != -1) {
					String key = line.substring(0, pos);
					String value = line.substring(pos + 1).trim();
					files.put(key, value);
				}
			}
	
			// remove non-Android processes
			if (procs.length != 0) {
				for (String arg : procs) {
					// PID text that is not a number parses to -1 and is skipped.
					int procId = app.billing.AppUtils.parseIntOr(arg, -1);
					if (procId != -1) {
						// A fresh record starts as kernel; fillProcessInfo clears isKernel if it
						// finds a package.
						DataRecord m = new DataRecord();
						m.pidText = arg;
						m.pid = procId;
						m.isKernel = true;
	
						DataRecord mi = findByPid(procId);
						if (mi == null) {
							try { // kernel processes
								String v = files.get("/proc/" + arg + "/cmdline");
								if (v != null) {
									m.processName = v.trim();
									if (m.processName.length() == 0)
										m.processName = null;
									else {
										// such as some app_process processes
										int zeroPos = m.processName.indexOf(0);
										// Command lines separate their arguments with NUL
										// characters, so only the part before the first NUL is
										// kept as the name.
										if (zeroPos != -1)
											m.processName = m.processName.substring(0, zeroPos);
									}
								}
	
								// ignore kernel processes that are not android apps
								if (!showKernel && m.processName != null && m.processName.startsWith("/"))
									continue;
	
								// ignore PIDs that failed before
								if (!showKernel && ignoredPids.contains(m.pid))
									continue;
	
								// On first load this appends the record and resolves its package;
								// the stat line comes from the grep map, or from the file when the
								// map has none.
								m = loadProcessStats(m, useMemory, findDetails, needsIcons, files.get("/proc/" + m.pidText + "/stat"));
	
								// A record that is still kernel after fillProcessInfo matched no
								// package, so its PID is remembered and skipped on later
								// refreshes.
								if (m.isKernel && !showKernel) {
									// ignore kernel processes
									ignoredPids.add(m.pid);
									remove(m);
								}
	
							} catch (Exception ex) {
								Log.e("android_tuner", "Error loading kernel process pid: " + m.pidText, ex);
							}
						} else if (mi.isKernel) {
							// Known kernel records only get their CPU, memory and nice values
							// refreshed, with no new package lookup; the stat file is read
							// directly if grep did not capture it.
							String line = files.get("/proc/" + m.pidText + "/stat");
							BufferedReader rin = null;
							try {
								if (line == null)
									rin = new BufferedReader(new FileReader("/proc/" + mi.pidText + "/stat"), 100);
	
								String[] stats = null;
								if ((rin == null) && (line != null)) {
									stats = Formatter.split(line, ' ');
								} else {
									line = rin.readLine();
									rin.close();
									rin = null;
									stats = Formatter.split(line, ' ');
								}
	
								// Needs a full stat line; the user and system ticks in fields 14
								// and 15 are summed and converted with MemoryStats.msPerTick, so
								// 150 + 50 ticks at 10 ms each give 2000 ms.
								if (stats.length >= 23) {
									// 14 == utime
									// 15 == stime
									long utime = (Long.parseLong(stats[13]) + Long.parseLong(stats[14])) * MemoryStats.msPerTick;
	
									long usage;
									if (useMemory && (usage = app.billing.AppUtils.getProcessMemory(context, mi.pid)) != 0) {
										mi.memory = usage;
									} else {
										// The stat RSS field counts pages and is multiplied by 4
										// to give kilobytes; this is used when there is no system
										// memory figure.
										mi.memory = Long.parseLong(stats[23]) * 4L;
									}
	
									mi.cpuTimeDelta = utime - mi.cpuTime;
	
									mi.cpuTime = utime;
	
									mi.nice = Integer.parseInt(stats[18]);
								}
							} catch (Exception ex) {
								if (mi.processName != null)
									Log.e("android_tuner", "Failed to get kernel process " + mi.processName + " (" + mi.pidText + ") information:" + ex.getMessage());
								else
									Log.e("android_tuner", "Failed to get kernel process <unknown> (" + mi.pidText + ") information:" + ex.getMessage());
	
							} finally {
								if (rin != null)
									try {
										rin.close();
									} catch (Exception e) {
									}
							}
						} else {
							// Known app records go through loadProcessStats, which, since they are
							// already loaded, only updates their deltas and traffic totals.
							loadProcessStats(mi, useMemory, findDetails, needsIcons, files.get("/proc/" + m.pidText + "/stat"));
						}
					}
				}
			}
	
			new Date();
		}
	}

	/**
	 * Matches "/PID/" with the slashes included, so PID 12 does not match a line for PID 123.
	 */
	private static boolean containsPid(ArrayList<String> lines, String pid) {
		String path = "/" + pid + "/";
		for (String line : lines) {
			if (line.contains(path))
				return true;
		}
		return false;
	}

	private boolean killBackground(String packagename) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return app.billing.AppUtils.killBackgroundApp(am, packagename);
	}

	/**
	 * Returns false only for a missing record, one with no name, PID or PID text, or a failed
	 * background kill without su; all other paths return true.
	 */
	public boolean killProcess(Context context, final DataRecord selectedRecord, final boolean forceStop) {
		if (selectedRecord == null || (selectedRecord.processName == null && selectedRecord.pid == 0 && selectedRecord.pidText == null)) {
			return false;
		}

		new ShellRunner(context);

		boolean killed = true;

		if (!selectedRecord.isKernel && selectedRecord.processName != null) // user process
		{
			String name = selectedRecord.processName;
			// Text after a colon is a sub-process suffix, so "pkg:remote" targets the package
			// "pkg".
			int pos = name.indexOf(':');
			if (pos != -1)
				name = name.substring(0, pos);

			// && binds tighter than ||, so a plain kill is used before Jelly Bean without su, when
			// forceStop is false, or when the target is this app itself; otherwise the package is
			// force-stopped.
			if (!ShellRunner.suAvailable && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !forceStop || name.equals(context.getPackageName())) {
				if (!ShellRunner.suAvailable) {
					killed = killBackground(name);
				} else if (!lib3c.killProcess(context, selectedRecord.pid)) {
					// With root, the library kill is tried first and a root kill -9 runs only if
					// it fails.
					new ShellRunner(context, "kill -9 " + selectedRecord.pid, true).runCommand(ShellRunner.defaultTimeout);
				}
			} else {
				if (ShellRunner.suAvailable)
					forceStop(context, name);
				else
					at_force_stop_service.forceStop(context, name);
			}

			if (!killed) {
				Log.w("android_tuner", "Failed to kill process " + name + " (" + selectedRecord.packageName + " - " + selectedRecord.pidText + ")");
			} else {
				// remove process from list
				synchronized (this) {
					// Removal happens under the list lock, the same lock the synchronized refresh
					// and lookups use.
					this.remove(selectedRecord);
				}
			}

			if (ShellRunner.suAvailable) {
				final boolean wasKilled = killed;
				// The thread body waits two seconds after a plain kill, then sends a root kill -9
				// if /proc still lists the PID.
				new PriorityThread() {
					@Override
					public void run() {
						// normal kill, give it time to process
						if (wasKilled)
							SystemClock.sleep(2000);
						if (new File("/proc/" + String.valueOf(selectedRecord.pid)).exists()) {
							if (!lib3c.killProcess(context, selectedRecord.pid)) {
								ShellRunner rootRunner = new ShellRunner(context, "kill -9 " + selectedRecord.pid, true);
								rootRunner.runCommand(ShellRunner.defaultTimeout);
							}
							Log.i("android_tuner", "Killed process " + selectedRecord.processName + " (" + selectedRecord.pidText + ")");
						} else {
							Log.i("android_tuner", (forceStop ? "Stopped" : "Killed") + " process " + selectedRecord.processName + " (" + selectedRecord.pidText + ")");
						}
					}
				};
			}
		} else if (!ShellRunner.suAvailable && selectedRecord.processName != null) {
			// Without su, a non-user record that has a name is killed through the activity
			// manager's background kill, using that name.
			killed = killBackground(selectedRecord.processName);
		} else {
			// kernel process
			lib3c.killProcess(context, selectedRecord.pid);
		}

		return killed;
	}

	/**
	 * Without su, this hands the work to at_force_stop_service; with su, it stops only names that
	 * resolve to installed app info.
	 */
	public static void forceStop(Context context, String name) {
		if (ShellRunner.suAvailable == false) {
			at_force_stop_service.forceStop(context, name);
		} else {
			// only for installed packages
			if (AppUtils.getAppInfo(context, name) != null) {
				// Android O and later use "cmd activity", earlier versions use the am command
				// constant; the package name is shell-escaped before it goes into the command.
				String cmd = ((Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)?"cmd activity ":AtCommandRunner.AM_COMMAND) + "force-stop " +StorageHelper.shellEscape(name);
				// If the script runner returns null, a fallback root shell runs the same command
				// with a 500 ms timeout.
				if (lib3c.runScript(context, true, cmd) == null) {
					ShellRunner runner = new ShellRunner(context, cmd, true);
					runner.useFallback();
					runner.runCommand(500);
				}
			}
		}
	}

	/**
	 * statdata is the stat line captured by grep, or null to read /proc/PID/stat; the same record
	 * is returned whether or not parsing succeeds.
	 */
	private DataRecord loadProcessStats(DataRecord m, boolean useMemory, boolean loadDetails, boolean findIcons, String statdata) {
		BufferedReader rin = null;
		
		try {
			if (statdata == null)
				rin = new BufferedReader(new FileReader("/proc/" + m.pidText + "/stat"), 100);
			String[] stats = null;
			if ((rin == null) && (statdata != null)) {
				stats = Formatter.split(statdata, ' ');
			} else {
				statdata = rin.readLine();
				rin.close();
				rin = null;
				stats = Formatter.split(statdata, ' ');
			}
			
			// Field 2 is the command name in parentheses, which are stripped; it is used only when
			// cmdline gave no name.
			if ((stats.length > 2) && (m.processName == null))
				m.processName = stats[1].substring(1, stats[1].length() - 1);
	
			// 14 == utime
			// 15 == stime
			if (stats.length >= 23) {
				long utime = (Long.parseLong(stats[13]) + Long.parseLong(stats[14])) * MemoryStats.msPerTick;
	
				// Field 4 is the parent PID, kept as text.
				m.parentPid = stats[3];
	
				long usage;
				if (useMemory && (usage = app.billing.AppUtils.getProcessMemory(context, m.pid)) != 0) {
					m.memory = usage;
				} else {
					m.memory = Long.parseLong(stats[23]) * 4L;
				}
	
				if (loadDetails && (powerStats != null)) {
					PowerStats.StatsEntry traffic = powerStats.getEntry(m.uid);
					if (traffic != null) {
						m.txBytes = traffic.txBytes;
						m.rxBytes = traffic.rxBytes;
	
						m.txPackets = traffic.txPackets;
						m.rxPackets = traffic.rxPackets;
					}
				}
	
				m.nice = Integer.parseInt(stats[18]);
				// On first load this sets startTime, starts the delta at 0, appends the record
				// without sorting and resolves its package; later loads compute the delta against
				// the stored CPU time, so 2000 ms stored and 2600 ms now give 600.
				if (m.loaded) {
					m.cpuTimeDelta = utime - m.cpuTime;
					m.cpuTime = utime;
	
					m.totalPackets = m.rxPackets + m.txPackets;
					m.totalBytes = m.rxBytes + m.txBytes;
				} else {
		
					// Field 22 is the start time in ticks since boot, converted to milliseconds.
					m.startTime = Long.parseLong(stats[21]) * MemoryStats.msPerTick;
		
					m.cpuTime = utime;
					m.cpuTimeDelta = 0;
		
					m.label = m.processName;
					// The record is appended and marked loaded before fillProcessInfo, so it stays
					// listed even if that lookup throws into the catch below.
					appendUnsorted(m);
					m.loaded = true;
		
					fillProcessInfo(context, m, findIcons);
				}
			}
		} catch (Exception ex) {
			// the process may be gone
		} finally {
			if (rin != null)
				try {
					rin.close();
				} catch (Exception e) {
				}
		}
		
		return m;
	}

    /**
     * Refreshes one record in place: through usage stats it compares foreground time for the
     * matching package; otherwise it rereads stat, traffic, statm and oom_adj for the PID.
     */
    public DataRecord updateUsage(DataRecord selectedRecord) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !ShellRunner.suAvailable && app.billing.AppUtils.hasUsageStats(context)) {
			UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
	        long now = (new Date()).getTime();
	        
	        // Unlike the window in refreshProcesses, this one ends at now.
	        Map<String, UsageStats> stats = usm.queryAndAggregateUsageStats(now-SystemClock.elapsedRealtime(), now);
			for (String pkg : stats.keySet()) {
				if (selectedRecord.processName.equals(pkg)) {
					long totalTimeInForeground = stats.get(pkg).getTotalTimeInForeground();
					selectedRecord.cpuTimeDelta = totalTimeInForeground - selectedRecord.cpuTime;
					selectedRecord.cpuTime = totalTimeInForeground;
				}
			}
		}
		else if ((selectedRecord != null) && (selectedRecord.pidText != null)) {
			// A null result skips only the stat part; traffic, statm and oom_adj are still read.
			String data = SettingsReader.getSetting(context, "/proc/" + selectedRecord.pidText + "/stat");
			if (data != null) {
				String[] stats = Formatter.split(data, ' ');
	
				if ((stats.length > 22)) {
					// 14 == utime
					// 15 == stime
					long utime = ((Long.parseLong(stats[13]) + Long.parseLong(stats[14])) * MemoryStats.msPerTick);
					// Always tries the system memory figure first here, since there is no
					// useMemory flag.
					long usage = app.billing.AppUtils.getProcessMemory(context, selectedRecord.pid);
					if (usage != 0)
						selectedRecord.memory = usage;
					else 
						selectedRecord.memory = Long.parseLong(stats[23]) * 4L;
					selectedRecord.cpuTimeDelta = (utime - selectedRecord.cpuTime);
					selectedRecord.cpuTime = utime;
	
					selectedRecord.nice = Integer.parseInt(stats[18]);
				}
			}
			
			if (powerStats == null) {
				powerStats = new PowerStats(context);
			}
			powerStats.refresh();
	        PowerStats.StatsEntry stats = powerStats.getEntry(selectedRecord.uid);
	        if (stats != null) {
	        	selectedRecord.rxPackets = stats.rxPackets;
	        	
	        	selectedRecord.txPackets = stats.txPackets;
	        	selectedRecord.totalPackets = selectedRecord.rxPackets + selectedRecord.txPackets;
	        	
	        	selectedRecord.rxBytes = stats.rxBytes;
	        	selectedRecord.txBytes = stats.txBytes;
	        	selectedRecord.totalBytes = selectedRecord.rxBytes + selectedRecord.txBytes;
	        }
			
			// in 4 kBi
			String contents = SettingsReader.getSetting(context, "/proc/" + selectedRecord.pidText + "/statm");
	
			if (contents != null) {
	
				String[] values = Formatter.split(contents, ' ');
				try {
					// statm holds total, resident, shared, text, lib, data and dirty pages, and
					// indexes 0, 1, 2 and 5 are used; a parse failure stops at the first bad field
					// and keeps the values already set.
					selectedRecord.vmSize = Integer.parseInt(values[0]) * 4;
					selectedRecord.sharedMemory = Integer.parseInt(values[2]) * 4;
					selectedRecord.dataMemory = Integer.parseInt(values[5]) * 4;
					selectedRecord.residentMemory = Integer.parseInt(values[1]) * 4;
				} catch (Exception ex) {
				}
			}
			selectedRecord.oomAdj = SettingsReader.getIntSetting(context, "/proc/" + selectedRecord.pidText + "/oom_adj");
		}
		return selectedRecord;
   }

	/**
	 * Reads every oom_adj file with one grep and gives each record the value from its last
	 * matching line; a record with no line gets 1, and a value that does not parse gives 0.
	 */
	public void updateOomAdj() {
		// When grep returns null, no record is changed.
		ArrayList<String> status = lib3c.grep(context, "/proc/*/oom_adj");
		if (status != null) {
			for (DataRecord m : this) {
				String oomAdjPath = "/proc/" + m.pidText + "/oom_adj";
				int adj = 1;
				for (String line : status) {
					if (line.startsWith(oomAdjPath)) {
						int pos = line.indexOf(':');
						if (pos != -1)
							adj = app.billing.AppUtils.parseIntOr(line.substring(pos + 1), 0);
					}
				}
				m.oomAdj = adj;
			}
		}
	}

	public void addToLists(DataRecord selectedRecord) {
		if (selectedRecord != null) {
			addToBothLists(selectedRecord.processName);
		}
	}

	/**
	 * Each list is saved only when it actually changes; force-stop entries are saved through
	 * saveKnownProcesses and kill entries through saveExcludedProcesses.
	 */
	public void addToBothLists(String name) {
		if (!forceStopList.contains(name)) {
			forceStopList.add(name);
			UiPrefs.saveKnownProcesses(context, forceStopList);
		}
		
		if (!killList.contains(name)) {
			killList.add(name);
			UiPrefs.saveExcludedProcesses(context, killList);
		}
	}

	public void addToForceStopList(String name) {
		if (!forceStopList.contains(name)) {
			forceStopList.add(name);
			UiPrefs.saveKnownProcesses(context, forceStopList);
		}
	}

	public void addToForceStopList(DataRecord selectedRecord) {
		if (selectedRecord != null) {
			addToForceStopList(selectedRecord.processName);
		}
	}

	public void removeFromKillList(DataRecord selectedRecord) {
		if (selectedRecord != null) {
			removeFromKillList(selectedRecord.processName);
		}
	}
	
	/**
	 * Takes the name off the kill list while making sure it stays on the force-stop list.
	 */
	public void removeFromKillList(String name) {
		// make sure it is in the force stop list
		if (!forceStopList.contains(name)) {
			forceStopList.add(name);
			UiPrefs.saveKnownProcesses(context, forceStopList);
		}
		// and remove from the kill list
		if (killList.contains(name)) {
			killList.remove(name);
			UiPrefs.saveExcludedProcesses(context, killList);
		} 
	}

	/**
	 * Needs forceStopList loaded by a constructor or by reloadLists; otherwise the call throws a
	 * NullPointerException.
	 */
	public static boolean isForceStopped(String name) {
		return forceStopList.contains(name);
	}

	public static boolean isKillListed(String name) {
		return killList.contains(name);
	}

	/**
	 * Needs a non-null processName; any colon suffix is split off as extras, which are shown after
	 * the label.
	 */
	public void fillProcessInfo(Context context, DataRecord m, boolean findIcons) {
		// check from package manager
		String extras = "";
		// if multiple apps are used in the same package
		int pos = m.processName.indexOf(":");
		if (pos != -1) {
			extras = m.processName.substring(pos);
			m.packageName = m.processName.substring(0, pos);
		} else
			m.packageName = m.processName;

		ApplicationInfo appInfo = AppUtils.getAppInfo(context, m.packageName);
		// For names that are not paths and match no package, the uid is taken from the last line
		// of /proc/PID/cgroup, so ".../uid_10123/pid_456" gives 10123; if that line has no uid,
		// the uid is left unchanged.
		if (appInfo == null && m.processName.startsWith("/") != true) {
			// try with cgroup to get UID
			String[] cgroup = SettingsReader.readLines("/proc/" + m.pidText + "/cgroup");
			if (cgroup.length != 0) {
				String uid_cg = cgroup[cgroup.length-1];
				int start = uid_cg.indexOf("/uid_");
				if (start!= -1) {
					int end = uid_cg.indexOf("/", start + 5);
					if (end != -1) {
						m.uid = app.billing.AppUtils.parseIntOr(uid_cg.substring(start+5, end),0);
					}
				}
			}
			// second, if we can't, use package manager
			m.packages = context.getPackageManager().getPackagesForUid(m.uid);
			
			// try again
			if ((m.packages != null) && (m.packages.length != 0)) {
				String pkg = m.packages[0];
				// special case for UID 1000 as it is the system/android owner at package 0
				if (m.uid == android.os.Process.SYSTEM_UID)
					pkg = "android";
				// On a match the record is renamed to package:oldName, and ":oldName" becomes the
				// label suffix unless a colon suffix was already found.
				appInfo = AppUtils.getAppInfo(context, pkg);
				if (appInfo != null) {
					m.packageName = pkg;
					if (m.processName != null) {
						if (extras.length() == 0)
							extras = ":" + m.processName;
						m.processName = pkg + ":" + m.processName;
					} else
						m.processName = pkg;
				}
			}
		}
		if (appInfo != null) {
			m.isKernel = false;
			m.uid = appInfo.uid;

			m.packages = context.getPackageManager().getPackagesForUid(m.uid);

			m.isSystem = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);

			// The label and icon are set only when requested and the record has no icon yet, and
			// the icon comes only from the helper's cache.
			if (findIcons && (m.icon == null)) {
				// only use cached icons if it exists in caches
				if (packageHelper != null) {
					m.label = packageHelper.getAppLabel(appInfo) + extras;
					m.icon = packageHelper.getCachedIcon(appInfo.packageName, AppUtils.getApkPath(appInfo));
				}
				m.sourcePath = AppUtils.getApkPath(appInfo);
			}
		} else {
			m.label = m.processName;
			m.sourcePath = m.processName;
			m.isKernel = true;
		}
	}
}

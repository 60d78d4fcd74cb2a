/*
 * Builds and refreshes a 1x1 home-screen widget through RemoteViews, drawing on statistics kept in
 * the shared static widgetState. loadSettings reads each widget's preferences into its WidgetEntry
 * and creates a WidgetData for each of the five slots. updateViews then assembles the layout:
 * level bars on the left and right, a background chosen by which bars are shown, a centre icon or
 * value, top and bottom texts and click intents. It then pushes the result through
 * appWidgetManager. refreshStats fills widgetState fields only for the pending flags that are set,
 * creating each collector on first use and keeping it for later calls.
 */
package ccc71.at.widgets;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import app.support.Formatter;
import app.support.SettingsReader;
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.at_gather_stats;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.WidgetPrefs;
import ccc71.at.receivers.phone.PhoneState;
import ccc71.stats.BatteryStatsData;
import ccc71.cpu.CpuFrequencies;
import ccc71.cpu.CpuTuner;
import ccc71.pmw2.R;
import ccc71.widget.WidgetData;
import ccc71.widget.WidgetEntry;
import ccc71.widget.WidgetState;
import tuner.at.data.DataRecord;
import tuner.at.data.DeviceStats;
import tuner.at.data.FileSystemStats;
import tuner.at.data.PowerStats;
import tuner.at.data.ProcessManager;
import tuner.at.data.at_mount_info;

import java.util.Date;

public class at_widget_data_1x1 extends at_widget_base
{
	/**
	 * Icon ids at or above this value select a charging or discharging icon at index id minus 128,
	 * so 130 picks the third icon of either set.
	 */
	protected static int levelOffset = 128;
	public static at_widget_data_1x1 instance = new at_widget_data_1x1();
	/**
	 * The row comes from the bar mask built in updateViews (0 no bars, 1 right only, 2 left only,
	 * 3 both) and the column from entry.backgroundType; each row holds 18 drawables.
	 */
	public int[][] backgroundImages = {
			{
				R.drawable.widget_bbg, R.drawable.widget_wbg, R.drawable.widget_tbbg, R.drawable.widget_twbg,
				R.drawable.widget_nbg, R.drawable.widget_nbg, R.drawable.widget_bbg3, R.drawable.widget_tbbg3,
				R.drawable.widget_nbg, R.drawable.widget_gbg, R.drawable.widget_ics3, R.drawable.widget_gbg2,
				R.drawable.widget_tics3, R.drawable.widget_label_clear, R.drawable.material_dark, R.drawable.material_light,
				R.drawable.tmaterial_dark, R.drawable.tmaterial_light
			},
			{
				R.drawable.widget_rbbg, R.drawable.widget_rwbg, R.drawable.widget_rtbbg, R.drawable.widget_rtwbg,
				R.drawable.widget_nrbbg, R.drawable.widget_nrwbg, R.drawable.widget_rbbg3, R.drawable.widget_rtbbg3,
				R.drawable.widget_nrbbg3, R.drawable.widget_gbg, R.drawable.widget_rics3, R.drawable.widget_gbg2,
				R.drawable.widget_rtics3, R.drawable.widget_label_clear, R.drawable.material_dark, R.drawable.material_light,
				R.drawable.tmaterial_dark, R.drawable.tmaterial_light
			},
			{
				R.drawable.widget_lbbg, R.drawable.widget_lwbg, R.drawable.widget_ltbbg, R.drawable.widget_ltwbg,
				R.drawable.widget_nlbbg, R.drawable.widget_nlwbg, R.drawable.widget_lbbg3, R.drawable.widget_ltbbg3,
				R.drawable.widget_nlbbg3, R.drawable.widget_gbg, R.drawable.widget_lics3, R.drawable.widget_gbg2,
				R.drawable.widget_ltics3, R.drawable.widget_label_clear, R.drawable.material_dark, R.drawable.material_light,
				R.drawable.tmaterial_dark, R.drawable.tmaterial_light
			},
			{
				R.drawable.widget_dbbg, R.drawable.widget_dwbg, R.drawable.widget_dtbbg, R.drawable.widget_dtwbg,
				R.drawable.widget_ndbbg, R.drawable.widget_ndwbg, R.drawable.widget_dbbg3, R.drawable.widget_dtbbg3,
				R.drawable.widget_ndbbg3, R.drawable.widget_gbg, R.drawable.widget_dics3, R.drawable.widget_gbg2,
				R.drawable.widget_dtics3, R.drawable.widget_label_clear, R.drawable.material_dark, R.drawable.material_light,
				R.drawable.tmaterial_dark, R.drawable.tmaterial_light
			}
	};

	/**
	 * Holds 18 entries, one per background column.
	 */
	public int[] labelImages = {
			R.drawable.widget_label, R.drawable.widget_label_white, R.drawable.widget_label, R.drawable.widget_label_white, R.drawable.widget_label,
			R.drawable.widget_label_white, R.drawable.widget_label, R.drawable.widget_label, R.drawable.widget_label, R.drawable.widget_label,
			R.drawable.widget_label, R.drawable.widget_label, R.drawable.widget_label, R.drawable.widget_label, R.drawable.widget_label,
			R.drawable.widget_label_white, R.drawable.widget_label, R.drawable.widget_label_white
	};

	/**
	 * Indexed directly by charge percent, so it needs 101 entries covering 0 through 100.
	 */
	public int[] batteryLevelLayouts = {
			R.layout.level_00, R.layout.level_01, R.layout.level_02, R.layout.level_03, R.layout.level_04, R.layout.level_05, R.layout.level_06, R.layout.level_07, R.layout.level_08, R.layout.level_09,
			R.layout.level_10, R.layout.level_11, R.layout.level_12, R.layout.level_13, R.layout.level_14, R.layout.level_15, R.layout.level_16, R.layout.level_17, R.layout.level_18, R.layout.level_19,
			R.layout.level_20, R.layout.level_21, R.layout.level_22, R.layout.level_23, R.layout.level_24, R.layout.level_25, R.layout.level_26, R.layout.level_27, R.layout.level_28, R.layout.level_29,
			R.layout.level_30, R.layout.level_31, R.layout.level_32, R.layout.level_33, R.layout.level_34, R.layout.level_35, R.layout.level_36, R.layout.level_37, R.layout.level_38, R.layout.level_39,
			R.layout.level_40, R.layout.level_41, R.layout.level_42, R.layout.level_43, R.layout.level_44, R.layout.level_45, R.layout.level_46, R.layout.level_47, R.layout.level_48, R.layout.level_49,
			R.layout.level_50, R.layout.level_51, R.layout.level_52, R.layout.level_53, R.layout.level_54, R.layout.level_55, R.layout.level_56, R.layout.level_57, R.layout.level_58, R.layout.level_59,
			R.layout.level_60, R.layout.level_61, R.layout.level_62, R.layout.level_63, R.layout.level_64, R.layout.level_65, R.layout.level_66, R.layout.level_67, R.layout.level_68, R.layout.level_69,
			R.layout.level_70, R.layout.level_71, R.layout.level_72, R.layout.level_73, R.layout.level_74, R.layout.level_75, R.layout.level_76, R.layout.level_77, R.layout.level_78, R.layout.level_79,
			R.layout.level_80, R.layout.level_81, R.layout.level_82, R.layout.level_83, R.layout.level_84, R.layout.level_85, R.layout.level_86, R.layout.level_87, R.layout.level_88, R.layout.level_89,
			R.layout.level_90, R.layout.level_91, R.layout.level_92, R.layout.level_93, R.layout.level_94, R.layout.level_95, R.layout.level_96, R.layout.level_97, R.layout.level_98, R.layout.level_99,
			R.layout.level_100
	};

	/**
	 * Seven entries, so with levelOffset only ids 128 to 134 map to an icon here; dischargingIcons
	 * below is indexed the same way.
	 */
	public int[] chargingIcons = {
			R.drawable.charging1, R.drawable.charging3, R.drawable.charging4, R.drawable.charging2,
			R.drawable.charging5, R.drawable.charging6, R.drawable.charging7
	};

	public int[] dischargingIcons = {
			R.drawable.discharging1, R.drawable.discharging3, R.drawable.discharging4, R.drawable.discharging2,
			R.drawable.discharging5, R.drawable.discharging6, R.drawable.discharging7
	};

	/**
	 * Icon ids below this array's length (30 entries) index into it, so id 3 shows the cpu
	 * drawable.
	 */
	public int[] processIcons = {
			R.drawable.processes1, R.drawable.processes2, R.drawable.processes3,
			R.drawable.cpu,
			R.drawable.android_microsd, R.drawable.blue_microsd, R.drawable.blue_sd, R.drawable.green_sd,
			R.drawable.system_active, R.drawable.kernel_active, R.drawable.android_blue, R.drawable.android_red, R.drawable.android_gold,
			R.drawable.mem, R.drawable.mem_inactive, R.drawable.multi_on, R.drawable.multi_off,
			R.drawable.voltage, R.drawable.voltage_inactive,
			R.drawable.freeze, R.drawable.unfreeze, // freeze, unfreeze
			R.drawable.task_manager, R.drawable.task_manager_inactive,
			R.drawable.thermo2, R.drawable.thermo1, R.drawable.double_thermo,
			R.drawable.ic_action_network_wifi, R.drawable.ic_action_network_wifi_light,
			R.drawable.ic_action_apn, R.drawable.ic_action_apn_light
	};

	/**
	 * Maps one icon id to what is drawn: -1 hides the view, ids from levelOffset up pick a
	 * charging or discharging icon, ids below processIcons.length index that array, and any other
	 * id is passed on as a drawable resource id.
	 */
	protected final void setIconResource(RemoteViews views, int target, int id) {
		if (id == -1) {
			views.setViewVisibility(target, View.GONE);
		}
		else {
			views.setViewVisibility(target, View.VISIBLE);
			if (id >= levelOffset) {
				// The charging or discharging set is chosen by whether PhoneState.pendingId is
				// nonzero at the moment the widget is drawn.
				if (PhoneState.pendingId != 0)
					views.setImageViewResource(target, chargingIcons[id-levelOffset]);
				else
					views.setImageViewResource(target, dischargingIcons[id-levelOffset]);
			}
			else if (id < processIcons.length) {
				views.setImageViewResource(target, processIcons[id]);
			}
			else {
				views.setImageViewResource(target, id);
			}
		}
	}

	/**
	 * Attaches a click that starts the shortcut activity for shortcutId. The widget id is the
	 * PendingIntent request code, so each widget keeps its own intent even though
	 * FLAG_UPDATE_CURRENT replaces the extras of an equal intent. Any exception is logged and
	 * leaves the view without a click handler.
	 */
	protected static void setShortcutIntent(Context context, RemoteViews views,
                                            int widgetId, int targetId, int shortcutId) {
		context = context.getApplicationContext();
		try {
			Intent shortcutIntent = at_create_shortcut.createShortcutIntent(context, shortcutId);
			// -1 means there is no widget to tag, so the extra is left out.
			if (widgetId != -1)
				shortcutIntent.putExtra("ccc71.at.current_widget_id", widgetId);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, shortcutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (pendingIntent != null)
				views.setOnClickPendingIntent(targetId, pendingIntent);
		}
		catch(Exception e) {
			Log.e("android_tuner", "Failed to add shortcut to widget", e);
		}
	}

	/**
	 * Returns true for exactly seven type ids: 23, 24, 25, 27, 36, 37 and 41.
	 */
	public static boolean isSpecialType(int id) {
		switch(id) {
			case 23 :
			case 24 :
			case 25 :
			case 27 :
			case 36 :
			case 37 :
			case 41 :
				return true;
			default :
				return false;
		}
	}

	/**
	 * Draws one level bar. The old bar is cleared, then a level layout is chosen from the charge
	 * clamped to 0..100; a null entry draws an empty bar. Skin 6 colours the fill by level, and
	 * every other skin uses scaleImages[skin].
	 */
	protected final void updateBatteryLevel(Context context, RemoteViews views,
			boolean right, WidgetData entry, int skin) {
		int charge = 0;
		boolean invert = false;
		if (entry != null) {
			charge = entry.getLevel();
			invert = entry.isInverted();
		}

		int target = right ? R.id.right_level : R.id.left_level;
		// Clearing first stops repeated updates from stacking several bars in the same container.
		views.removeAllViews(target);
		RemoteViews batteryScale;
		if (charge <= 0) {
			batteryScale = new RemoteViews(context.getPackageName(), R.layout.level_00);
			views.addView(target, batteryScale);
		}
		else if (charge >= 100) {
			batteryScale = new RemoteViews(context.getPackageName(), R.layout.level_100);
			views.addView(target, batteryScale);
		}
		else {
			batteryScale = new RemoteViews(context.getPackageName(), batteryLevelLayouts[charge]);
			views.addView(target, batteryScale);
		}
		if (skin != 6)
			batteryScale.setImageViewResource(R.id.battery_level_fill, scaleImages[skin]);
		else {
			// Inversion changes only the fill colour, because the layout was picked above. For
			// example, a charge of 30 with invert set becomes 70, which selects scale_white while
			// level_30 is still shown.
			if (invert)
				charge = 100-charge;
			if (charge == 100) {
				batteryScale.setImageViewResource(R.id.battery_level_fill, R.drawable.scale_ics);
			}
			else if (charge > 80) {
				batteryScale.setImageViewResource(R.id.battery_level_fill, R.drawable.scale);
			}
			else if (charge > 60) {
				batteryScale.setImageViewResource(R.id.battery_level_fill, R.drawable.scale_white);
			}
			else if (charge > 40) {
				batteryScale.setImageViewResource(R.id.battery_level_fill, R.drawable.scale_yellow);
			}
			else if (charge > 20) {
				batteryScale.setImageViewResource(R.id.battery_level_fill, R.drawable.scale_orange);
			}
			else {
				batteryScale.setImageViewResource(R.id.battery_level_fill, R.drawable.scale_moto);
			}
		}
	}

	/**
	 * A type of -1 keeps the view visible but blank, so it still takes its space, and any other
	 * negative type hides it. A non-negative type shows the entry's text and colour; if the entry
	 * is null, the view is made visible and its text is left as it was.
	 */
	protected static void setStatText(RemoteViews views, int target, int id,
                                      WidgetData entry) {
		if (id < 0) {
			if (id == -1) {
				views.setViewVisibility(target, View.VISIBLE);
				views.setTextViewText(target, "");
			}
			else {
				views.setViewVisibility(target, View.GONE);
			}
		}
		else {
			views.setViewVisibility(target, View.VISIBLE);
			if (entry != null) {
				views.setTextViewText(target, entry.getText());
				views.setTextColor(target, entry.getColor());
			}
		}
	}

	/**
	 * The Handler takes the looper of the calling thread, so this must be called on a thread that
	 * has one. The refresh runs 1000 ms later on that thread.
	 */
	public static void updateDelayed(final Context context) {
		Handler handler = new Handler();
		final Runnable r = new Runnable() {
			public void run() {
				at_widget_base.updateWidgets(context, null, false, false);
			}
		};

		handler.postDelayed(r, 1000);
	}

	/**
	 * Only forces an update while serviceRequested is set, which checkWidgets clears once no
	 * widgets remain.
	 */
	public static void updateIfEnabled(Context context) {
		if (widgetState.serviceRequested) {
			at_widget_base.updateWidgets(context, null, true, false);
		}
	}

	public static void refreshWidgets(Context context, boolean rotated) {
		at_widget_base.updateWidgets(context, null, false, rotated);
	}

	/**
	 * No per-update preparation is needed for this widget.
	 */
	@Override
	protected void prepareUpdate(WidgetEntry entry, Context context,
			int updateMask) {
	}

	/**
	 * Label colour and size are read from the same preferences as text colour and size.
	 */
	@Override
	public void loadSettings(WidgetEntry entry, Context context) {
		// The counter lives in the shared state, so loading any widget's settings overwrites it
		// for all of them.
		widgetState.updateCounter = AppPrefs.getUpdateCounter(context);

		entry.textColor = WidgetPrefs.getWidgetTextColor(context, entry.widgetId);
		entry.labelColor = WidgetPrefs.getWidgetTextColor(context, entry.widgetId);
		entry.labelText = WidgetPrefs.getWidgetLabelText(context, entry.widgetId);
		entry.labelSize = WidgetPrefs.getWidgetFontSize(context, entry.widgetId);

		entry.textSize = WidgetPrefs.getWidgetFontSize(context, entry.widgetId);
		entry.centerIcon = WidgetPrefs.getWidgetIcon(context, entry.widgetId);
		entry.countType = WidgetPrefs.getWidgetTop(context, entry.widgetId);
		entry.memoryType = WidgetPrefs.getWidgetBottom(context, entry.widgetId);
		entry.centerType = WidgetPrefs.getWidgetCenter(context, entry.widgetId);
		entry.leftType = WidgetPrefs.getWidgetLeft(context, entry.widgetId);
		entry.rightType = WidgetPrefs.getWidgetRight(context, entry.widgetId);

		// Left, right and centre preferences are stored one-based with 0 meaning the slot is off,
		// so subtracting 1 yields the stat type; an off slot becomes -1. For example, centerType 5
		// gives type 4. Count and memory preferences are already stat types.
		entry.leftData = createStatData(context, entry, entry.leftType-1);
		entry.rightData = createStatData(context, entry, entry.rightType-1);
		entry.countData = createStatData(context, entry, entry.countType);
		entry.memoryData = createStatData(context, entry, entry.memoryType);
		entry.centerData = createStatData(context, entry, entry.centerType-1);

		// Using |= with booleans evaluates every call, so all five slots register their events,
		// and any one of them can mark the entry for an update.
		entry.needsUpdate |= widgetState.applyEvent(context, entry.countType);
		entry.needsUpdate |= widgetState.applyEvent(context, entry.memoryType);
		entry.needsUpdate |= widgetState.applyEvent(context, entry.centerType-1);
		entry.needsUpdate |= widgetState.applyEvent(context, entry.rightType-1);
		entry.needsUpdate |= widgetState.applyEvent(context, entry.leftType-1);
	}

	/**
	 * Every slot shares the one static widgetState, so all widgets read the same collected values.
	 */
	protected static WidgetData createStatData(Context context, WidgetEntry entry, int type) {
		return WidgetData.create(context, entry, widgetState, type);
	}

	/**
	 * Builds the bar mask first: a left bar adds 2 and a right bar adds 1. For example, left only
	 * gives 2, which shows the left bar, hides the right one and selects background row 2.
	 */
	@Override
	protected void updateViews(WidgetEntry entry, Context context, boolean showImages) {
		int type = 0;
		if (entry.leftType != 0) {
			type += 2;
		}
		if (entry.rightType != 0) {
			type++;
		}
		RemoteViews layout = new RemoteViews(context.getPackageName(),
				entry.isLight() ? R.layout.pmw_widget_1x1_s3_light : R.layout.pmw_widget_1x1_s3);

		//show the left/right level bars that are configured
		if (type == 0) {
			layout.setViewVisibility(R.id.right_level, View.GONE);
			layout.setViewVisibility(R.id.left_level, View.GONE);
		}
		else if (type == 1) {
			layout.setViewVisibility(R.id.right_level, View.VISIBLE);
			layout.setViewVisibility(R.id.left_level, View.GONE);
		}
		else if (type == 2) {
			layout.setViewVisibility(R.id.right_level, View.GONE);
			layout.setViewVisibility(R.id.left_level, View.VISIBLE);
		}
		else {
			layout.setViewVisibility(R.id.right_level, View.VISIBLE);
			layout.setViewVisibility(R.id.left_level, View.VISIBLE);
		}

		// An out-of-range background index leaves the layout's own background in place instead of
		// throwing.
		if (entry.backgroundType < backgroundImages[type].length)
			layout.setImageViewResource(R.id.process_monitor, backgroundImages[type][entry.backgroundType]);

		layout.setTextColor(R.id.process_memory, entry.textColor);
		layout.setTextColor(R.id.process_count, entry.textColor);
		updateLabel(layout, entry);

		// A centre type of 0 shows the icon; otherwise the centre shows a value in black on light
		// skins or white on dark ones.
		if (entry.centerType == 0) {
			layout.setViewVisibility(R.id.process_bmp, View.VISIBLE);
			layout.setViewVisibility(R.id.center_value, View.GONE);
			setIconResource(layout, R.id.process_bmp, entry.centerIcon);
		}
		else {
			layout.setViewVisibility(R.id.process_bmp, View.GONE);
			layout.setViewVisibility(R.id.center_value, View.VISIBLE);

			if (entry.isLight())
				layout.setTextColor(R.id.center_value, Color.BLACK);
			else
				layout.setTextColor(R.id.center_value, Color.WHITE);
			setStatText(layout, R.id.center_value, entry.centerType - 1, entry.centerData);
			if (entry.textSize != 0)
				layout.setFloat(R.id.center_value, "setTextSize", entry.textSize);
		}
		// The whole frame opens the main shortcut. The label opens its own shortcut unless
		// labelShortcutId is -1, in which case it falls back to the main one.
		setShortcutIntent(context, layout, entry.widgetId, R.id.frame_layout, entry.shortcutId);
		if (entry.labelShortcutId != -1)
			setShortcutIntent(context, layout, entry.widgetId, R.id.label_bg, entry.labelShortcutId);
		else
			setShortcutIntent(context, layout, entry.widgetId, R.id.label_bg, entry.shortcutId);

		setStatText(layout, R.id.process_memory, entry.memoryType, entry.memoryData);
		setStatText(layout, R.id.process_count, entry.countType, entry.countData);

		if (entry.textSize != 0) {
			layout.setFloat(R.id.process_memory, "setTextSize", entry.textSize);
			layout.setFloat(R.id.process_count, "setTextSize", entry.textSize);
		}

		// scaleType is passed as the skin, so a value of 6 gives level-coloured fills.
		updateBatteryLevel(context, layout, true, entry.rightData, entry.scaleType);
		updateBatteryLevel(context, layout, false, entry.leftData, entry.scaleType);
		// When appWidgetManager is null the layout is built but never shown.
		if (appWidgetManager != null)
			appWidgetManager.updateAppWidget(entry.widgetId, layout);

		return;
	}

	/**
	 * Each pending flag guards one block, and its result is written into a widgetState field.
	 * Collectors are created once and kept in the shared state, so later calls only refresh them.
	 */
	public static void refreshStats(Context context) {
		WidgetState state = at_widget_data_1x1.widgetState;
		Context c = context.getApplicationContext();

		// Created before any flag is checked because several blocks below read cpuStats.
		if (state.cpuStats == null)
			state.cpuStats = new CpuTuner(c);
		if (state.cpuFrequencies == null)
			state.cpuFrequencies = new CpuFrequencies(c);
		
		if (state.pendingCpuUpdate) {
			state.deviceLabel = Formatter.formatFrequency(state.cpuStats.getCurFreq(0));
			CpuTuner cpu = state.cpuStats;
			// min/max frequencies are read only once
			if (CpuTuner.maxFreq == 0) {
				CpuTuner.minFreq = SettingsReader.getIntSetting(cpu.context, "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
				CpuTuner.maxFreq = SettingsReader.getIntSetting(cpu.context, "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			}
			// Gives the current frequency as a percentage of the range: min 300000, max 1500000
			// and current 900000 give 600000*100/1200000 = 50. A zero range yields 100 instead of
			// dividing by zero.
			state.systemPercent = CpuTuner.maxFreq - CpuTuner.minFreq != 0
					? (CpuTuner.curFreq - CpuTuner.minFreq) * 100 / (CpuTuner.maxFreq - CpuTuner.minFreq) : 100;
		}

		if (state.pendingMainUpdate) {
			// processCount receives the CPU load value.
			state.processCount = state.cpuStats.getCpuLoad();
		}

		if (state.pendingSensorUpdate) {
			state.diskPercent = CpuFrequencies.getDiskPercent();
		}
		if (state.pendingNetworkUpdate) {
			// Calls getNetworkStats, then sets swapPercent from the system memory percentage.
			CpuFrequencies.getNetworkStats();
			state.batteryStatus = Formatter.formatFrequency(0);
			state.swapPercent = CpuFrequencies.getSysMemoryPercent();
		}

		if (state.pendingClockUpdate) {
			// threadCount receives the temperature reading.
			state.threadCount = state.cpuStats.getTemperature();
		}

		if (state.pendingProcessUpdate) {
			// cpuUsage receives the number of online CPUs.
			state.cpuUsage = state.cpuStats.getOnlineCpus().size();
		}
		// Refreshes the process list and counts the packages on the kill list; active is total
		// minus those. With 40 processes and 10 listed, customText becomes "30/40" and screenState
		// 75, or 0 when the total is 0.
		if (state.pendingTempUpdate) {
			if (state.memStats == null)
				state.memStats = new ProcessManager(c);
			ProcessManager processes = state.memStats;
			processes.refresh(false, false, false, false);
			processes.totalCount = processes.size();

			int numKills = 0;
			for(DataRecord dr: processes) {
				if (ProcessManager.isKillListed(dr.packageName))
					numKills++;
			}
			processes.activeCount = processes.totalCount-numKills;
			state.customText = "" + processes.activeCount + "/" + processes.totalCount;
			state.screenState = state.memStats.totalCount==0?0:(state.memStats.activeCount * 100 / state.memStats.totalCount);
		}
		// On the first call the DeviceStats object is only constructed, and refresh is called on
		// later calls. cpuLoad is then set to used*100/total, or 0 when total is 0.
		if (state.pendingMemUpdate) {
			if (state.deviceStats == null)
				state.deviceStats = new DeviceStats(c);
			else
				state.deviceStats.refresh();
			state.cpuLoad = (state.deviceStats.total==0) ? 0 : (int) (state.deviceStats.used * 100 / state.deviceStats.total);
		}
		// One FileSystemStats object serves all three flags. Mount receivers are registered only
		// on the call that creates it, and only if pendingBatteryUpdate is set at that moment.
		if (state.pendingTimeUpdate || state.pendingDiskUpdate || state.pendingBatteryUpdate) {
			if (state.fsStats == null) {
				state.fsStats = new FileSystemStats(c);
				if (state.pendingBatteryUpdate) {
					FileSystemStats fs = state.fsStats;
					if (fs.mountInfo == null)
						fs.mountInfo = new at_mount_info(fs.context);
					at_mount_info mountInfo = fs.mountInfo;
					Context fsContext = fs.context;
					// listen for media being mounted or unmounted
					if (fsContext != null) {
						Context appContext = fsContext.getApplicationContext();
						IntentFilter mountedFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
						// Media mount broadcasts carry a file: URI, and a filter with no data
						// scheme matches only intents without data, so without this the receiver
						// would never fire.
						mountedFilter.addDataScheme("file");
						// The same receiver object is stored in mountInfo and registered for both
						// the mounted and unmounted filters.
						appContext.registerReceiver(mountInfo.mountReceiver = mountInfo.new MountReceiver(mountInfo), mountedFilter);
						IntentFilter unmountedFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
						unmountedFilter.addDataScheme("file");
						appContext.registerReceiver(mountInfo.mountReceiver, unmountedFilter);
					}
				}
			}
			if (state.pendingTimeUpdate) {
				state.fsStats.updateInternal();
				// memoryPercent holds the internal storage use: 12 used of 16 total gives 75.
				state.memoryPercent = state.fsStats.internalTotal==0?0:(int)(state.fsStats.internalUsed*100/state.fsStats.internalTotal);
			}
			if (state.pendingDiskUpdate) {
				state.fsStats.updateExternal();
				// batteryLevel holds the external storage use percentage, or 0 when no external
				// total is reported.
				state.batteryLevel = state.fsStats.externalTotal==0?0:(int)(state.fsStats.externalUsed*100/state.fsStats.externalTotal);
			}
			if (state.pendingBatteryUpdate) {
				state.fsStats.updateMounts();
				state.memoryUsed = state.fsStats.getMountState();
			}
		}

		// refresh is called before calculate, so calculate works on freshly read values.
		if (state.pendingWifiUpdate) {
			if (state.powerStats == null)
				state.powerStats = new PowerStats(c);
			state.powerStats.refresh();
			state.powerStats.calculate();
		}

		// Once the service has started, the cached processStats is dropped.
		if (state.serviceStarted) {
			state.processStats = null;
		}

		if (state.statsRequested) {
			// On API 19 and later, without BATTERY_STATS, stats come
			// from binding the at_gather_stats service in the ccc71.at.system package. Otherwise a
			// BatteryStatsData snapshot is created once and reused.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					&& c.checkCallingOrSelfPermission(Manifest.permission.BATTERY_STATS) == PackageManager.PERMISSION_DENIED) {
				// Without a service connection, a new snapshot is created on every call on this
				// path.
				if (state.serviceConnection != null) {
					long now = new Date().getTime();
					if (state.lastUpdateTime < now-60000) { //wait for at least 60s between updates
						try {
							Intent serviceIntent = new Intent();
							serviceIntent.setComponent(new ComponentName("ccc71.at.system", at_gather_stats.class.getName()));
							// If binding fails, statsRequested and the connection are both
							// cleared, so later calls skip this block until stats are requested
							// again.
							if (!c.bindService(serviceIntent, state.serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND)){
								state.statsRequested = false;
								state.serviceConnection = null;
							}
						}
						catch(ReceiverCallNotAllowedException e) {
							// Android throws this when bindService is called from a
							// BroadcastReceiver context; a local snapshot is used instead.
							state.statsSnapshot = new BatteryStatsData((byte) 0);
						}
						// The time is recorded even after a failed bind or an exception, so the 60
						// s wait applies to every attempt.
						state.lastUpdateTime = now;
					}
				}
				else {
					state.statsSnapshot = new BatteryStatsData((byte) 0);
				}
			}
			else if (state.statsSnapshot == null) {
				state.statsSnapshot = new BatteryStatsData((byte) 0);
			}
		}
	}

	/**
	 * This widget holds nothing per entry that needs releasing.
	 */
	@Override
	protected void cleanupWidget(WidgetEntry entry, Context context) {
	}

	/**
	 * When no widgets remain, serviceRequested is cleared so updateIfEnabled stops forcing
	 * updates, and PhoneState is refreshed.
	 */
	@Override
	protected void checkWidgets(Context context) {
		if (!hasWidgets(context)) {
			widgetState.serviceRequested = false;
			PhoneState.refresh();
		}
	}

}

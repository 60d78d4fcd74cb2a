package ccc71.at.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import ccc71.at.prefs.WidgetPrefs;
import ccc71.pmw2.R;
import ccc71.widget.WidgetEntry;
import ccc71.widget.WidgetState;

import java.util.ArrayList;

/**
 * Base of the home-screen widget providers. The widgets placed on the home screen (and the
 * cover-screen widget -200) each get a WidgetEntry in widgetCache, holding their settings, their
 * data slots and the provider instance that draws them. Figures are refreshed into the shared
 * widgetState by the scheduler (refreshWidgetData), then every widget is redrawn.
 */
public abstract class at_widget_base extends AppWidgetProvider {
	/** Provider classes whose widgets the home screen may hold. */
	protected static final Class<?>[] providers = {
			at_widget_data_1x1.class, at_widget_data_2x1.class, at_widget_single.class,
			at_widget_graph_5x1.class, at_widget_graph_5x2.class
	};

	/** Icon ids at or above this offset show the phone/charging state (see setIconResource). */
	public static final int extraTypeOffset = 128;

	public static ArrayList<Integer> widgetIds = new ArrayList<Integer>();
	public static SparseArray<WidgetEntry> widgetCache = new SparseArray<WidgetEntry>();
	/** The same cache, under the name the scheduler uses. */
	public static SparseArray<WidgetEntry> widgetEntries = widgetCache;
	public static WidgetState widgetState = new WidgetState();
	public static AppWidgetManager appWidgetManager = null;
	public static boolean paused = false;
	public static boolean forceUpdate = false;
	private static boolean idsLoaded = false;
	/** Provider class of each widget id, as learnt from the updates the home screen sends. */
	private static final SparseArray<Class<?>> providerOf = new SparseArray<Class<?>>();

	/** Level bar fills by skin (scaleType); skin 6 colours the fill by level instead. */
	public static int[] batteryFills = {
			R.drawable.scale, R.drawable.scale_white, R.drawable.scale_yellow, R.drawable.scale_orange,
			R.drawable.scale_moto, R.drawable.scale_ics, R.drawable.scale
	};
	protected int[] scaleImages = batteryFills;

	/** Set when a widget needs its figures refreshed before it is drawn. */
	public boolean needsUpdate = false;

	// ---- provider side, called per widget ----

	/** Reads the widget's settings into its entry and flags the figures it needs. */
	public void loadSettings(WidgetEntry entry, Context context) {
	}

	protected void reloadSettings(WidgetEntry entry, Context context) {
		loadSettings(entry, context);
	}

	protected void prepare(Context context) {
	}

	protected void prepareUpdate(WidgetEntry entry, Context context, int updateMask) {
	}

	/** Builds and pushes the widget's views; by default through updateViews. */
	protected void updateWidget(WidgetEntry entry, Context context, boolean updateAll) {
		updateViews(entry, context, updateAll);
	}

	protected void updateViews(WidgetEntry entry, Context context, boolean showImages) {
	}

	protected void releaseViews(WidgetEntry entry, Context context, int flags) {
		entry.remoteViews = null;
	}

	protected void cleanupWidget(WidgetEntry entry, Context context) {
	}

	protected void checkWidgets(Context context) {
	}

	protected static void updateLabel(RemoteViews views, WidgetEntry entry) {
		if (entry.labelText == null || entry.labelText.length() == 0) {
			views.setViewVisibility(R.id.widget_label, View.GONE);
		} else {
			views.setViewVisibility(R.id.widget_label, View.VISIBLE);
			views.setTextViewText(R.id.widget_label, entry.labelText);
			views.setTextColor(R.id.widget_label, entry.labelColor);
			if (entry.labelSize != 0)
				views.setFloat(R.id.widget_label, "setTextSize", entry.labelSize);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
		appWidgetManager = manager;
		synchronized (widgetCache) {
			for (int id : ids) {
				providerOf.put(id, getClass());
				if (!widgetIds.contains(id))
					widgetIds.add(id);
			}
		}
		updateWidgets(context, ids, true, false);
		if (isActive(context))
			ccc71.at.schedulers.at_widget_scheduler.start(context);
	}

	@Override
	public void onDeleted(Context context, int[] ids) {
		synchronized (widgetCache) {
			for (int id : ids) {
				WidgetEntry entry = widgetCache.get(id);
				if (entry != null) {
					if (entry.widget != null)
						entry.widget.cleanupWidget(entry, context);
					widgetCache.remove(id);
				}
				providerOf.remove(id);
				widgetIds.remove(Integer.valueOf(id));
			}
		}
		checkWidgets(context);
		if (!isActive(context))
			ccc71.at.schedulers.at_widget_scheduler.stop();
	}

	// ---- shared side ----

	/** The ids of every widget of this app on the home screen (plus -200 when the cover shows). */
	public static ArrayList<Integer> getWidgetIds(Context context) {
		synchronized (widgetCache) {
			if (!idsLoaded) {
				Context appContext = context.getApplicationContext();
				if (appWidgetManager == null)
					appWidgetManager = AppWidgetManager.getInstance(appContext);
				if (appWidgetManager != null) {
					for (Class<?> provider : providers) {
						int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(appContext, provider));
						if (ids != null)
							for (int id : ids)
								if (!widgetIds.contains(id))
									widgetIds.add(id);
					}
				}
				idsLoaded = true;
			}
			return widgetIds;
		}
	}

	public static boolean hasWidgets(Context context) {
		return getWidgetIds(context).size() != 0;
	}

	/** True when some widget is shown and the widgets are not paused. */
	public static boolean isActive(Context context) {
		return !paused && hasWidgets(context);
	}

	public static boolean hasActiveWidgets(Context context) {
		return isActive(context);
	}

	/** Every data and graph widget is refreshed by the scheduler. */
	public static boolean hasScheduledWidgets(Context context) {
		return hasWidgets(context);
	}

	public static boolean hasGraphicWidgets(Context context) {
		ArrayList<Integer> ids = getWidgetIds(context);
		for (int i = 0; i < ids.size(); i++) {
			WidgetEntry entry = loadEntry(context, ids.get(i), false);
			if (entry != null && (entry.widget instanceof at_widget_graph_2x1 || entry.widget instanceof at_widget_single))
				return true;
		}
		return false;
	}

	/** Graph widgets keep recording their series while the screen is off. */
	public static boolean needsStandbyRefresh(Context context) {
		ArrayList<Integer> ids = getWidgetIds(context);
		for (int i = 0; i < ids.size(); i++) {
			WidgetEntry entry = loadEntry(context, ids.get(i), false);
			if (entry != null && entry.widget instanceof at_widget_graph_2x1)
				return true;
		}
		return false;
	}

	private static Class<?> findProvider(Context context, int widgetId) {
		if (widgetId == -200)
			return at_widget_single.class;
		if (providerOf.get(widgetId) != null)
			return providerOf.get(widgetId);
		if (appWidgetManager == null)
			appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		AppWidgetProviderInfo info = appWidgetManager != null ? appWidgetManager.getAppWidgetInfo(widgetId) : null;
		if (info == null || info.provider == null)
			return null;
		for (Class<?> provider : providers)
			if (provider.getName().equals(info.provider.getClassName()))
				return provider;
		return null;
	}

	/** The widget's entry from the cache, loaded (or reloaded when asked) from its settings. */
	public static WidgetEntry loadEntry(Context context, int widgetId, boolean reload) {
		Context appContext = context.getApplicationContext();
		WidgetEntry entry;
		synchronized (widgetCache) {
			entry = widgetCache.get(widgetId);
			if (entry == null) {
				Class<?> provider = findProvider(appContext, widgetId);
				if (provider == null)
					return null;
				entry = new WidgetEntry(widgetId);
				try {
					entry.widget = (at_widget_base) provider.newInstance();
				} catch (Exception e) {
					Log.e("android_tuner", "Failed to create widget " + provider.getName(), e);
					return null;
				}
				widgetCache.put(widgetId, entry);
				if (!widgetIds.contains(widgetId))
					widgetIds.add(widgetId);
				reload = true;
			}
		}
		if (reload) {
			entry.load(appContext);
			entry.widget.reloadSettings(entry, appContext);
			entry.usesPhoneState = entry.topIcon >= extraTypeOffset || entry.bottomIcon >= extraTypeOffset;
			if (entry.needsUpdate || entry.dirtyFlags != 0)
				at_widget_data_1x1.instance.needsUpdate = true;
		}
		return entry;
	}

	/** Redraws the given widgets (all when null); reload reads their settings again, then their figures. */
	public static void updateWidgets(Context context, int[] ids, boolean reload, boolean rotated) {
		Context appContext = context.getApplicationContext();
		if (appWidgetManager == null)
			appWidgetManager = AppWidgetManager.getInstance(appContext);
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (ids == null)
			list.addAll(getWidgetIds(appContext));
		else
			for (int id : ids)
				list.add(id);
		ArrayList<WidgetEntry> entries = new ArrayList<WidgetEntry>();
		for (int id : list) {
			WidgetEntry entry = loadEntry(appContext, id, reload || rotated);
			if (entry != null && entry.widget != null)
				entries.add(entry);
		}
		// settings read again flag the figures they need: those are read before the draw
		if (reload || rotated)
			at_widget_data_1x1.refreshStats(appContext);
		for (WidgetEntry entry : entries) {
			try {
				entry.widget.prepare(appContext);
				entry.widget.prepareUpdate(entry, appContext, entry.dirtyFlags);
				entry.widget.updateWidget(entry, appContext, reload || rotated || forceUpdate);
			} catch (Exception e) {
				Log.e("android_tuner", "Failed to update widget " + entry.widgetId, e);
			}
		}
		forceUpdate = false;
	}

	public static void updateWidget(Context context, int widgetId) {
		if (widgetId == -1)
			updateAllWidgets(context);
		else
			updateWidgets(context, new int[]{widgetId}, true, false);
	}

	public static void updateAllWidgets(Context context) {
		forceUpdate = true;
		updateWidgets(context, null, true, false);
	}

	/**
	 * A scheduler tick: refreshes the figures and redraws the widgets. A full refresh (every 10th
	 * tick, and every tick with the screen off) also reads the widgets' settings again and runs
	 * while the widgets are paused.
	 */
	public static void refreshWidgetData(Context context, boolean full) {
		if (!full && paused)
			return;
		// a full refresh reads the figures after the settings (updateWidgets)
		if (!full)
			at_widget_data_1x1.refreshStats(context);
		updateWidgets(context, null, full, false);
	}

	public static void refreshProcesses(Context context) {
		if (hasWidgets(context))
			refreshWidgetData(context, true);
	}

	/** Draws every widget again from scratch (after the screen was off). */
	public static void resetWidgets(Context context) {
		forceUpdate = true;
		updateWidgets(context, null, false, false);
	}

	// ---- used through at_widget_data_1x1 ----

	public static boolean hasDataWidgets(Context context) {
		return hasWidgets(context);
	}

	/** True when some widget shows figures that need the screen events. */
	public static boolean isInUse(Context context) {
		return hasWidgets(context);
	}

	/** The resources the preview takes from the widgets are static arrays: nothing to load. */
	public static void initResources(Context context) {
	}
}

/*
 * Samples the entry's first and optional second data source on each widget update into a capped
 * list of points, draws them as one or two lines in a bitmap, and sends it through RemoteViews
 * with optional minimum and maximum labels. loadSettings must run first, because it sets the
 * colours, the series slots and the data sources that addPoint, renderBitmap and updateWidget
 * read. updateWidget calls addPoint, then renderBitmap, which also stores the bounds in
 * min1..max2, and then reads those bounds for the labels. The points list is shared and guarded by
 * its own monitor, and rendering works on a snapshot of it.
 */
package ccc71.at.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

import ccc71.at.prefs.WidgetPrefs;
import ccc71.pmw2.R;
import ccc71.widget.WidgetEntry;
import stats.Point;

/**
 * Graph widget: every refresh adds a point with the value of its first series (the count slot)
 * and of its second series (the memory slot, when set), and the widget shows them as two lines
 * over time, with their minimum and maximum. 5x1 and 5x2 set other graph sizes.
 */
public class at_widget_graph_2x1 extends at_widget_data_1x1 {

	/** Kind of figure of each data type (index = data type id), for scaling and the preview. */
	public static final class GraphType {
		public static final int NONE = 0;
		public static final int PERCENT = 1;
		public static final int COUNT = 7;
		public static final int FREQUENCY = 10;
		public static final int SIZE = 18;
		/** A series type of NO_MIN_MAX - 1 (none) shows no minimum and maximum. */
		public static final int NO_MIN_MAX = 0;

		/**
		 * Indexed by data type id, with ids 0 to 42; isPercent treats any id outside the table as
		 * not a percentage.
		 */
		private static final int[] types = {
				PERCENT, PERCENT, COUNT, PERCENT, PERCENT, FREQUENCY, NONE, NONE, PERCENT, PERCENT,
				PERCENT, PERCENT, PERCENT, NONE, NONE, NONE, NONE, NONE, NONE, NONE,
				NONE, NONE, NONE, NONE, NONE, NONE, PERCENT, NONE, NONE, NONE,
				NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, PERCENT,
				PERCENT, NONE, SIZE
		};

		/**
		 * Returns a copy, so callers can't change the shared table, but each isPercent call pays
		 * for one array copy.
		 */
		public static int[] values() {
			return types.clone();
		}
	}

	/**
	 * Pixel sizes, where 0 means loadSettings derives them from screen density; renderBitmap falls
	 * back to 144x72 px if they are still zero or negative.
	 */
	public int graphWidth = 0;
	public int graphHeight = 0;
	/** Seconds between two points. */
	public int updateInterval = 60;
	public boolean enabled = true;
	public boolean showMinMax = false;
	public boolean showSecondMinMax = true;
	public float minMaxTextSize = 10;
	/**
	 * Bounds from the last renderBitmap call; updateWidget reads them only after rendering, so
	 * they always match the bitmap being sent.
	 */
	public int min1, max1, min2, max2;
	/**
	 * Oldest point first; Point.left holds the first series and Point.top the second, and every
	 * access is synchronized on the list.
	 */
	public final ArrayList<Point> points = new ArrayList<Point>();
	/**
	 * elapsedRealtime of the last accepted point; 0 means none yet, so the first addPoint always
	 * adds.
	 */
	private long lastPoint = 0;

	/**
	 * A negative slot means no second series; loadSettings then leaves memoryData null.
	 */
	public static boolean hasSecondSeries(int memoryValue) {
		return memoryValue >= 0;
	}

	@Override
	public void loadSettings(WidgetEntry entry, Context context) {
		// Rounds 144x72 dp to pixels, e.g. density 2 gives 144*2+0.5 = 288.5 -> 288 wide and
		// 72*2+0.5 = 144.5 -> 144 high.
		float density = context.getResources().getDisplayMetrics().density;
		if (graphWidth == 0)
			graphWidth = (int) (144 * density + 0.5f);
		if (graphHeight == 0)
			graphHeight = (int) (72 * density + 0.5f);
		int widgetId = entry.widgetId;
		entry.textColor = WidgetPrefs.getWidgetTextColor(context, widgetId);
		entry.graphColor = WidgetPrefs.getWidgetGraphColor(context, widgetId);
		entry.graph2Color = WidgetPrefs.getWidgetGraph2Color(context, widgetId);
		entry.bgColor = WidgetPrefs.getWidgetBgColor(context, widgetId);
		entry.labelText = WidgetPrefs.getWidgetLabelText(context, widgetId);
		entry.labelColor = entry.textColor;
		entry.data1Color = entry.graphColor;
		entry.data2Color = entry.graph2Color;
		entry.countValue = WidgetPrefs.getWidgetTop(context, widgetId);
		entry.memoryValue = WidgetPrefs.getWidgetBottom(context, widgetId);
		entry.countData = createStatData(context, entry, entry.countValue);
		entry.memoryData = hasSecondSeries(entry.memoryValue) ? createStatData(context, entry, entry.memoryValue) : null;
		showMinMax = WidgetPrefs.getWidgetGfxLegend(context, widgetId);
		// The flag is OR-ed, so a true from either series' event survives until the update clears
		// it.
		entry.needsUpdate |= widgetState.applyEvent(context, entry.countValue);
		if (entry.memoryData != null)
			entry.needsUpdate |= widgetState.applyEvent(context, entry.memoryValue);
	}

	/**
	 * One point per 4 px, at least 2, so buildPath's count - 1 is never zero; a 288 px graph keeps
	 * 72 points.
	 */
	private int maxPoints() {
		return Math.max(2, graphWidth / 4);
	}

	/** Adds the current values as a point, at most one per updateInterval. */
	protected void addPoint(WidgetEntry entry) {
		// elapsedRealtime keeps counting in sleep and ignores wall-clock changes, so spacing
		// survives clock adjustments.
		long now = SystemClock.elapsedRealtime();
		// Allows one second of early arrival: with updateInterval 60 a point is taken once 59000
		// ms have passed, so a slightly early refresh isn't skipped.
		if (lastPoint != 0 && now - lastPoint < updateInterval * 1000L - 1000L)
			return;
		lastPoint = now;
		// A missing data source records 0 for that series.
		Point p = new Point(entry.countData != null ? entry.countData.getValue() : 0,
				entry.memoryData != null ? entry.memoryData.getValue() : 0);
		synchronized (points) {
			points.add(p);
			// A loop rather than one removal, so the list shrinks fully if graphWidth and
			// therefore maxPoints got smaller.
			while (points.size() > maxPoints())
				points.remove(0);
		}
	}

	private static boolean isPercent(int type) {
		int[] types = GraphType.values();
		// The range check keeps a negative memory slot, or an id beyond the table, from indexing
		// out of bounds.
		return type >= 0 && type < types.length && types[type] == GraphType.PERCENT;
	}

	public final Bitmap renderBitmap(WidgetEntry entry, Bitmap bitmap) {
		int width = graphWidth > 0 ? graphWidth : 144;
		int height = graphHeight > 0 ? graphHeight : 72;
		// The bitmap is reused only if its size matches; updateWidget passes null, so there a new
		// bitmap is always created.
		if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height)
			bitmap.eraseColor(Color.TRANSPARENT);
		else
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(entry.bgColor);

		ArrayList<Point> copy;
		synchronized (points) {
			// Copying under the lock lets drawing run without blocking addPoint.
			copy = new ArrayList<Point>(points);
		}
		// Extreme starting values make the first point set every bound; with one point, min equals
		// max.
		min1 = min2 = Integer.MAX_VALUE;
		max1 = max2 = Integer.MIN_VALUE;
		for (Point p : copy) {
			min1 = Math.min(min1, p.left);
			max1 = Math.max(max1, p.left);
			min2 = Math.min(min2, p.top);
			max2 = Math.max(max2, p.top);
		}
		// With no points the bounds default to 0..100, so the labels still show figures.
		if (copy.isEmpty()) {
			min1 = min2 = 0;
			max1 = max2 = 100;
		}
		// A percentage series is always scaled 0..100, whatever its points hold.
		if (isPercent(entry.countValue)) {
			min1 = 0;
			max1 = 100;
		}
		if (isPercent(entry.memoryValue)) {
			min2 = 0;
			max2 = 100;
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		// Stroke scales with height: 72 px gives 2 px, and it never goes below 1 px.
		paint.setStrokeWidth(Math.max(1, height / 36f));
		// The second series is drawn first so the first lies on top; at least two points are
		// needed to make a line.
		if (hasSecondSeries(entry.memoryValue) && copy.size() > 1) {
			paint.setColor(entry.graph2Color);
			canvas.drawPath(buildPath(copy, false, min2, max2, width, height), paint);
		}
		if (copy.size() > 1) {
			paint.setColor(entry.graphColor);
			canvas.drawPath(buildPath(copy, true, min1, max1, width, height), paint);
		}
		return bitmap;
	}

	private Path buildPath(ArrayList<Point> copy, boolean first, int min, int max, int width, int height) {
		Path path = new Path();
		// A flat series gets range 1 to avoid dividing by zero, and every y then equals height -
		// 1.
		int range = max - min == 0 ? 1 : max - min;
		int count = maxPoints();
		// Spacing so that a full list spans the whole width, e.g. width 288 and 72 points gives
		// 288/71 ≈ 4.06 px.
		float step = (float) width / (count - 1);
		// Right-aligned: the newest point always lands at x = width, and a shorter list starts
		// further right, e.g. 10 points start at 288 - 9*4.06 ≈ 251.5.
		float x = width - (copy.size() - 1) * step;
		for (int i = 0; i < copy.size(); i++) {
			int value = first ? copy.get(i).left : copy.get(i).top;
			// Maps min to height - 1 and max to 1, leaving a one-pixel margin; with height 72, the
			// maximum gives 71 - 70 = 1.
			float y = height - 1 - (float) (value - min) * (height - 2) / range;
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
			x += step;
		}
		return path;
	}

	@Override
	protected void updateWidget(WidgetEntry entry, Context context, boolean updateAll) {
		// A disabled widget still redraws its existing points unless updateAll forces a new
		// sample.
		if (enabled || updateAll)
			addPoint(entry);
		// Must come before the labels, since it computes min1..max2.
		Bitmap bitmap = renderBitmap(entry, null);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.at_widget_graph_2x1);
		views.setImageViewBitmap(R.id.widget_graph, bitmap);
		updateLabel(views, entry);
		if (showMinMax && entry.countData != null) {
			views.setViewVisibility(R.id.min_max, View.VISIBLE);
			views.setTextViewText(R.id.widget_data_min1, entry.countData.formatValue(min1));
			views.setTextViewText(R.id.widget_data_max1, entry.countData.formatValue(max1));
			// As the preview: the second series' figure shows where it differs from the first;
			// where they match, or without it, the first figure stands for both in the text colour.
			boolean second = entry.memoryData != null && showSecondMinMax;
			// The second figure gets its own label only when that series is shown and its bound
			// differs from the first; e.g. min1 0 and min2 0 share one label in the text colour.
			boolean ownMin2 = second && min2 != min1, ownMax2 = second && max2 != max1;
			views.setTextColor(R.id.widget_data_min1, ownMin2 ? entry.data1Color : entry.textColor);
			views.setTextColor(R.id.widget_data_max1, ownMax2 ? entry.data1Color : entry.textColor);
			views.setViewVisibility(R.id.widget_data_min2, ownMin2 ? View.VISIBLE : View.GONE);
			views.setViewVisibility(R.id.widget_data_max2, ownMax2 ? View.VISIBLE : View.GONE);
			if (second) {
				views.setTextViewText(R.id.widget_data_min2, entry.memoryData.formatValue(min2));
				views.setTextViewText(R.id.widget_data_max2, entry.memoryData.formatValue(max2));
				views.setTextColor(R.id.widget_data_min2, entry.data2Color);
				views.setTextColor(R.id.widget_data_max2, entry.data2Color);
			}
		} else {
			views.setViewVisibility(R.id.min_max, View.GONE);
		}
		setShortcutIntent(context, views, entry.widgetId, R.id.frame_layout, entry.shortcutId);
		// Kept on the entry even when no appWidgetManager is available to push it.
		entry.remoteViews = views;
		if (appWidgetManager != null) {
			try {
				appWidgetManager.updateAppWidget(entry.widgetId, views);
			} catch (Exception e) {
				// Logged, not rethrown, so one failing widget doesn't stop the caller's other
				// updates.
				Log.e("android_tuner", "Failed to update graph widget " + entry.widgetId, e);
			}
		}
	}
}

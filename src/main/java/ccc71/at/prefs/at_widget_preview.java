/*
 * Shows a live preview of one configured home-screen widget inside a settings screen, using child
 * views that must already be inflated into this layout. A caller picks the widget through
 * setWidgetId or updateInfo, which call loadPreview. Its background step, holding this view's
 * lock, loads the widget entry and chooses a preview type from the widget's class, rendering a
 * bitmap for single and graph widgets. Its UI step then shows one of five child layouts and fills
 * icons, texts, battery bars and labels through the helper methods. A widgetId of -1 means no
 * widget and stops both steps; release recycles the cached bitmap and resets the id under the same
 * lock.
 */
package ccc71.at.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ccc71.at.at_application;
import tuner.at.data.WidgetSettings;
import ccc71.at.receivers.TunerServiceClient;
import ccc71.at.receivers.phone.PhoneConfig;
import ccc71.at.receivers.phone.PhoneState;
import ccc71.at.receivers.toggles.ToggleInfo;
import ccc71.at.widgets.ToggleLabelIds;
import ccc71.at.widgets.UnlabeledToggleWidget;
import ccc71.at.widgets.at_widget_base;
import ccc71.at.widgets.at_widget_data_1x1;
import ccc71.at.widgets.at_widget_data_2x1;
import ccc71.at.widgets.at_widget_graph_2x1;
import ccc71.at.widgets.at_widget_single;
import ccc71.pmw2.R;
import stats.Point;
import ccc71.utils.android.BackgroundTask;
import ccc71.widget.WidgetData;
import ccc71.widget.WidgetEntry;

@SuppressLint("InlinedApi")
public class at_widget_preview extends LinearLayout {
	
	/**
	 * Last bitmap shown for a graph or single widget; it is passed back to renderBitmap on the
	 * next render and recycled by release.
	 */
	protected Bitmap cachedBitmap = null;
	/**
	 * Label text read from preferences in the background step, then shown by updateLabel on the UI
	 * thread.
	 */
	private String labelText;
	/**
	 * Chosen in the background step and switched on in onPostExecute: 0 data 1x1, 1 data 2x1, 2
	 * graph, 3 single toggle, 4 toggle row (4x1 or 1x4), 5 summary 4x4, 6 single-bitmap widget.
	 */
	private int previewType = 0;
	/**
	 * -1 means no widget is bound; loadPreview, its background step and its UI step all return
	 * early on it, so release stops pending work from drawing.
	 */
	int widgetId = -1;
	WidgetEntry widgetInfo = null;
	/**
	 * When set, graph widgets are drawn from synthetic curve points instead of their own recorded
	 * points.
	 */
	public boolean graphPreview = false;
	/**
	 * Settings handed in by the caller; when null and the entry needs service data, the background
	 * step queries the tuner service and keeps the result here.
	 */
	WidgetSettings widgetData;
	
	// Fills the graph with a cosine/sine curve so the preview has data to draw
	private static void fillPreviewPoints(ArrayList<Point> points, int width, int countType, int memoryType) {
		int m1;
		int m2;
		int amplitud1;
		int amplitud2;
		float density = (float) (width / 25.132741228718345);

		// Picks the first series' amplitude and offset by graph type; any type not listed gets
		// amplitude 100 around 0.
		switch (at_widget_graph_2x1.GraphType.values()[countType]) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			amplitud1 = 50;
			m1 = 50;
			break;
		case 7:
			amplitud1 = 3;
			m1 = 4;
			break;
		case 8:
		case 9:
			amplitud1 = 15;
			m1 = 35;
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			amplitud1 = 500;
			m1 = 1000;
			break;
		case 18:
		case 19:
		case 20:
			amplitud1 = 10000;
			m1 = 10000;
			break;
		default:
			amplitud1 = 100;
			m1 = 0;
		}

		// Unlike countType, memoryType is range-checked; a value outside the graph-type range
		// gives a flat second series at 0.
		if (memoryType >= 0 && memoryType < at_widget_graph_2x1.GraphType.values().length) {
			switch (at_widget_graph_2x1.GraphType.values()[memoryType]) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				amplitud2 = 50;
				m2 = 50;
				break;
			case 7:
				amplitud2 = 3;
				m2 = 2;
				break;
			case 8:
			case 9:
				amplitud2 = 15;
				m2 = 35;
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				amplitud2 = 500;
				m2 = 1000;
				break;
			case 18:
			case 19:
			case 20:
				amplitud2 = 10000;
				m2 = 10000;
				break;
			default:
				amplitud2 = 100;
				m2 = 0;
			}
		}
		else
			amplitud2 = m2 = 0;

		// Exactly width points are appended; the caller clears the list first so old points don't
		// remain.
		for (int x = 0; x < width; x++) {
			float angle = x / density;
			int px = (int) (amplitud1 * Math.cos(angle)) + m1;
			int py = (int) (amplitud2 * Math.sin(angle)) + m2;
			points.add(new Point(px, py));
		}
	}

	public at_widget_preview(Context context) {
		this(context, null);
	}

	/**
	 * Children are laid out in a horizontal row, centered.
	 */
	public at_widget_preview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
    }
	
	@Override
	public void finalize() throws Throwable {		
		super.finalize();
		widgetId = -1;
    }
	
	/**
	 * Locks the same monitor as the background step, so the bitmap is never recycled while a
	 * render is using it. Setting widgetId to -1 makes any pending UI step return without drawing.
	 */
	public final void release() {
		synchronized (this) {
		if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
		widgetInfo = null;
		widgetId = -1;
		}
	}

	/**
	 * Only a change of id reloads; a repeat call with the same id is ignored even if the settings
	 * differ. Clearing widgetInfo makes the background step load the entry from storage.
	 */
	public void setWidgetId(int widgetId, WidgetSettings array) {
		if (this.widgetId != widgetId) {
			this.widgetId = widgetId;
			this.widgetInfo = null;
			widgetData = array;
			loadPreview(false);
		}
	}
	

	/**
	 * Same as the two-argument form, but keeps the given entry, so the background step skips
	 * loading it unless a refresh is requested.
	 */
	public void setWidgetId(int widgetId, WidgetEntry info, WidgetSettings array) {
		if (this.widgetId != widgetId) {
			this.widgetId = widgetId;
			this.widgetInfo = info;
			widgetData = array;
			loadPreview(false);
		}
	}
	
	/**
	 * A non-null entry is shown as given; null forces the background step to reload the entry from
	 * storage.
	 */
	final public void updateInfo(WidgetEntry info) {
		if (info!=null) {
			widgetInfo = info;
			loadPreview(false);
		}
		else
			loadPreview(true);
	}

	/**
	 * Does nothing until a widget id is set. The progress indicator is shown here and hidden in
	 * the UI step once results arrive. The application context is used in the background so the
	 * task doesn't hold on to the activity.
	 */
	public final void loadPreview(final boolean refresh) {
		if (widgetId == -1) return;
		final Context appContext = getContext().getApplicationContext();
		findViewById(R.id.progress_indicator).setVisibility(View.VISIBLE);
		new BackgroundTask() {

			int layoutIndex;
			private Bitmap bitmap;

			@Override
			protected final Object doInBackground(Object[] params) {
				// Holding this view's lock for the whole step keeps release from recycling
				// cachedBitmap or clearing fields part-way through.
				synchronized (at_widget_preview.this) {
				if (widgetId == -1) return null;
				// The entry is reloaded when none is cached or a refresh was asked for; the
				// service query happens only when no settings were supplied.
				if (widgetInfo==null || refresh) {
					widgetInfo = at_widget_data_1x1.loadEntry(appContext, widgetId, true);
					at_widget_data_1x1.initResources(appContext);
					if (widgetData==null) {
						if (widgetInfo.needsServiceData) {
							// The queried values are copied into static PhoneState and PhoneConfig
							// fields, where other code can read them.
							widgetData = TunerServiceClient.queryTunerData(appContext);
							PhoneState.delay = widgetData.delay;
							PhoneState.count = widgetData.batteryLevel;
							PhoneState.retries = widgetData.batteryScale;
							PhoneState.level = widgetData.batteryTemp;
							PhoneState.label = widgetData.label;
							PhoneState.index = widgetData.index;
							PhoneState.offset = widgetData.refreshInterval;
							PhoneConfig.timeout = widgetData.timeout;
							PhoneConfig.retryCount = widgetData.retryCount;
						}
					}
				}
				// Class checks are made in this order, so the summary name match wins over the
				// single, graph and data-2x1 instance checks; any unmatched class falls back to
				// type 0.
				String classname = widgetInfo.widget.getClass().getName();
				if (classname.endsWith("at_widget_summary_4x4"))
					previewType = 5;
				else if (at_widget_single.class.isInstance(widgetInfo.widget)) {
					previewType = 6;
					bitmap = ((at_widget_single)widgetInfo.widget).renderBitmap(widgetInfo, cachedBitmap);
				}
				else if (at_widget_graph_2x1.class.isInstance(widgetInfo.widget)) {
					previewType=2;
					at_widget_graph_2x1 widget = (at_widget_graph_2x1)widgetInfo.widget;
					if (graphPreview) {
						// 144 dp converted to pixels and rounded; at density 2.0 this gives 288
						// points.
						int width = (int) (144.0F * appContext.getResources().getDisplayMetrics().density + 0.5f);
						widget.points.clear();
						fillPreviewPoints(widget.points, width, widgetInfo.countValue, widgetInfo.memoryValue);
					}

					// Rendering happens here, off the UI thread; the UI step only attaches the
					// result.
					bitmap = widget.renderBitmap(widgetInfo, cachedBitmap);
				}
				else if (at_widget_data_2x1.class.isInstance(widgetInfo.widget)) 
					previewType=1;
				else if (widgetInfo.widget.getClass().getName().endsWith("at_widget_toggle_1x1")) {
					previewType = 3;
				} else if (widgetInfo.widget.getClass().getName().endsWith("at_widget_toggle_4x1")) {
					previewType = 4;					
				} else if (widgetInfo.widget.getClass().getName().endsWith("at_widget_toggle_1x4")) {
					previewType = 4;
				} else 
					previewType=0;

				// Builds a row index into the background table: a left battery bar adds 2 and a
				// right one adds 1, giving 0 to 3. Example: left only gives 2, both give 3.
				int level = 0;
				if (widgetInfo.leftLevel!=0) level+=2;
				if (widgetInfo.rightLevel!=0) level+=1;
				layoutIndex = level;
				
				labelText = WidgetPrefs.getWidgetLabelText(appContext, widgetId);
				
				return null;
				}
			}

			@Override
			protected final void onPostExecute(Object result) {
				// Skips drawing if the preview was released or is detached or hidden while the
				// task ran.
				if (widgetId==-1 || 
						getParent()==null || !isShown())
					return;

				View widget1 = findViewById(R.id.widget_1x1);
				View widget2 = findViewById(R.id.widget_2x1);
				View widget3 = findViewById(R.id.widget_graph_2x1);
				View widget4 = findViewById(R.id.widget_toggle_1x1);
				View widget5 = findViewById(R.id.widget_toggle_4x1);

				findViewById(R.id.progress_indicator).setVisibility(View.GONE);
				
				// Any exception while filling the views is caught and ignored, leaving whatever is
				// shown.
				try {
					at_widget_data_1x1 widget_data = new at_widget_data_1x1();
					switch (previewType) {
					case 0:
					case 5:
						// Each case makes exactly one of the five child layouts visible and hides
						// the others.
						widget1.setVisibility(View.VISIBLE);
						widget2.setVisibility(View.GONE);
						widget3.setVisibility(View.GONE);
						widget4.setVisibility(View.GONE);
						widget5.setVisibility(View.GONE);

						updateLabel(widget1, widgetInfo);

						View process_bmp = findViewById(R.id.process_bmp);
						// centerType 0 shows an icon in the center; higher values show text whose
						// entry type is centerType minus 1.
						if (widgetInfo.centerType == 0) { // icon
							process_bmp.setVisibility(View.VISIBLE);
							findViewById(R.id.center_value).setVisibility(View.GONE);
							setIconLevel(widget_data, widget1, R.id.process_bmp, widgetInfo.bottomIcon);
						}
						else {
							process_bmp.setVisibility(View.GONE);
							findViewById(R.id.center_value).setVisibility(View.VISIBLE);
							TextView tv = (TextView) findViewById(R.id.center_value);
							if (widgetInfo.hasLightBackground())
								tv.setTextColor(Color.BLACK);
							else
								tv.setTextColor(Color.WHITE);
							
							setTextValue(widget1, R.id.center_value, widgetInfo.centerType-1,  widgetInfo.centerData,  widgetInfo.textColor);
							if (widgetInfo.textSize!=0) tv.setTextSize((float)widgetInfo.textSize);
						}
						
						// The summary preview uses color 0 for texts, level 0 so both battery bars
						// are removed, a refresh icon and background row 0.
						if (previewType==5) {
							setTextValue(widget1, R.id.process_memory, widgetInfo.memoryValue,  widgetInfo.memoryData, 0);
							setTextValue(widget1, R.id.process_count, widgetInfo.countValue,  widgetInfo.countData, 0);
							setBatteryLevel(widget_data, appContext, widget1, true, 0, widgetInfo.batteryIcon);
							setBatteryLevel(widget_data, appContext, widget1, false, 0, widgetInfo.batteryIcon);
							ImageView widget_view = (ImageView)widget1.findViewById(R.id.process_bmp);
							widget_view.setImageResource(R.drawable.shortcut_refresh_widgets);

							widget_view = (ImageView) widget1.findViewById(R.id.process_monitor);
							widget_view.setImageResource(widget_data.backgrounds[0][widgetInfo.backgroundIndex]);
						}
						else {
							setTextValue(widget1, R.id.process_memory, widgetInfo.memoryValue,  widgetInfo.memoryData, widgetInfo.textColor);
							setTextValue(widget1, R.id.process_count, widgetInfo.countValue,  widgetInfo.countData, widgetInfo.textColor);
							
							// The true flag selects the right bar container and false the left
							// one.
							setBatteryLevel(widget_data, appContext, widget1, true, widgetInfo.rightLevel, widgetInfo.batteryIcon);
							setBatteryLevel(widget_data, appContext, widget1, false, widgetInfo.leftLevel, widgetInfo.batteryIcon);
							ImageView widget_view = (ImageView) widget1.findViewById(R.id.process_monitor);
							// Row layoutIndex matches the battery bars computed in the background
							// step.
							widget_view.setImageResource(widget_data.backgrounds[layoutIndex][widgetInfo.backgroundIndex]);
						}

						break;
					case 1: 
						widget1.setVisibility(View.GONE);
						widget2.setVisibility(View.VISIBLE);
						widget3.setVisibility(View.GONE);
						widget4.setVisibility(View.GONE);
						widget5.setVisibility(View.GONE);

						updateLabel(widget2, widgetInfo);

						setIconLevel(widget_data, widget2, R.id.pmw_icon_bottom, widgetInfo.bottomIcon);
						setIconLevel(widget_data, widget2, R.id.pmw_icon_top, widgetInfo.topIcon);

						setTextValue(widget2, R.id.pmw_text_center, widgetInfo.centerType, widgetInfo.centerData, widgetInfo.textColor);
						setTextValue(widget2, R.id.pmw_text_bottom_left,  widgetInfo.bottomLeftValue, widgetInfo.bottomLeftData, widgetInfo.textColor);
						setTextValue(widget2, R.id.pmw_text_top_left, widgetInfo.topLeftValue,  widgetInfo.topLeftData, widgetInfo.textColor);
						setTextValue(widget2, R.id.pmw_text_bottom_right, widgetInfo.bottomRightValue,  widgetInfo.bottomRightData, widgetInfo.textColor);
						setTextValue(widget2, R.id.pmw_text_top_right, widgetInfo.topRightValue,  widgetInfo.topRightData, widgetInfo.textColor);

						setBatteryLevel(widget_data, appContext, widget2, true, widgetInfo.rightLevel, widgetInfo.batteryIcon);
						setBatteryLevel(widget_data, appContext, widget2, false, widgetInfo.leftLevel, widgetInfo.batteryIcon);

						ImageView widget_view = (ImageView) widget2.findViewById(R.id.widget_bg);
						widget_view.setImageResource(widget_data.backgrounds[layoutIndex][widgetInfo.backgroundIndex]);
						break;
					case 2: 
						widget1.setVisibility(View.GONE);
						widget2.setVisibility(View.GONE);
						widget3.setVisibility(View.VISIBLE);
						widget4.setVisibility(View.GONE);
						widget5.setVisibility(View.GONE);

						updateLabel(widget3, widgetInfo);

						setIconLevel(widget_data, widget3, R.id.widget_icon_top, widgetInfo.topIcon);
						setIconLevel(widget_data, widget3, R.id.widget_icon_bottom, widgetInfo.bottomIcon);

						setTextValue(widget3, R.id.widget_data_1, widgetInfo.countValue,  widgetInfo.countData, widgetInfo.data1Color);
						setTextValue(widget3, R.id.widget_data_2, widgetInfo.memoryValue,  widgetInfo.memoryData, widgetInfo.data2Color);

						// The graph background always uses row 0, whatever battery bars are set.
						widget_view = (ImageView) widget3.findViewById(R.id.widget_bg);
						widget_view.setImageResource(widget_data.backgrounds[0][widgetInfo.backgroundIndex]);		

						// Only a rendered bitmap replaces the graph image and becomes the cached
						// bitmap.
						if (bitmap!=null) {
							widget_view = (ImageView) widget3.findViewById(R.id.widget_graph);
							widget_view.setImageBitmap(bitmap);
							cachedBitmap = bitmap;
						}
						
						at_widget_graph_2x1 widget = (at_widget_graph_2x1) widgetInfo.widget;
						
						// Min/max labels appear only when the widget's showMinMax flag is on and
						// countValue differs from NO_MIN_MAX minus 1.
						if (widgetInfo.countValue != (at_widget_graph_2x1.GraphType.NO_MIN_MAX - 1) && widget.showMinMax) {
							widget3.findViewById(R.id.min_max).setVisibility(View.VISIBLE);

							// A 0 to 100 range blanks the min label and hides the max label; any
							// other range shows both formatted with the first series' data and
							// color.
							if (widget.min1 == 0 && widget.max1 == 100) {
								TextView min_data = (TextView) widget3.findViewById(R.id.widget_data_min1);
								min_data.setText(" ");
								TextView min_data2 = (TextView) widget3.findViewById(R.id.widget_data_max1);
								min_data2.setVisibility(View.GONE);
							}
							else {
								TextView min_data = (TextView) widget3.findViewById(R.id.widget_data_min1);
								min_data.setText(widgetInfo.countData.formatValue(widget.min1));
								min_data.setTextColor(widgetInfo.data1Color);
								min_data.setTextSize(widget.minMaxTextSize);

								TextView min_data2 = (TextView) widget3.findViewById(R.id.widget_data_max1);
								min_data2.setText(widgetInfo.countData.formatValue(widget.max1));
								min_data2.setTextColor(widgetInfo.data1Color);
								min_data2.setTextSize(widget.minMaxTextSize);
								min_data2.setVisibility(View.VISIBLE);
							}

							// Second-series labels appear only when that series exists,
							// showSecondMinMax is on and at least one bound differs from the first
							// series.
							if (at_widget_graph_2x1.hasSecondSeries(widgetInfo.memoryValue)
									&& widget.showSecondMinMax
									&& (widget.min2 != widget.min1 || widget.max2 != widget.max1)) {
									
									if (widget.max2 != widget.max1) {
										TextView min_data2 = (TextView) widget3.findViewById(R.id.widget_data_max2);
										min_data2.setText(widgetInfo.memoryData.formatValue(widget.max2));
										min_data2.setTextColor(widgetInfo.data2Color);
										min_data2.setTextSize(widget.minMaxTextSize);
										min_data2.setVisibility(View.VISIBLE);
									}
									else {
										TextView tv = (TextView) widget3.findViewById(R.id.widget_data_max1);
										tv.setTextColor(widgetInfo.textColor);

										TextView min_data2 = (TextView) widget3.findViewById(R.id.widget_data_max2);
										min_data2.setVisibility(View.GONE);
									}

									if (widget.min2 != widget.min1) {
										TextView min_data2 = (TextView) widget3.findViewById(R.id.widget_data_min2);
										min_data2.setText(widgetInfo.memoryData.formatValue(widget.min2));
										min_data2.setTextColor(widgetInfo.data2Color);
										min_data2.setTextSize(widget.minMaxTextSize);
										min_data2.setVisibility(View.VISIBLE);
									}
									else {
										TextView tv = (TextView) widget3.findViewById(R.id.widget_data_min1);
										tv.setTextColor(widgetInfo.textColor);

										TextView min_data2 = (TextView) widget3.findViewById(R.id.widget_data_min2);
										min_data2.setVisibility(View.GONE);
									}

							} 
							else { // turn off 2nd titles

								TextView tv = (TextView) widget3.findViewById(R.id.widget_data_min1);
								tv.setTextColor(widgetInfo.textColor);
								tv = (TextView) widget3.findViewById(R.id.widget_data_max1);
								tv.setTextColor(widgetInfo.textColor);
								TextView min_data2 = (TextView) widget3.findViewById(R.id.widget_data_min2);
								min_data2.setVisibility(View.GONE);
								min_data2 = (TextView) widget3.findViewById(R.id.widget_data_max2);
								min_data2.setVisibility(View.GONE);
							}
						} 
						else {
							widget3.findViewById(R.id.min_max).setVisibility(View.GONE);
						}
						break;
					case 3:
						widget1.setVisibility(View.GONE);
						widget2.setVisibility(View.GONE);
						widget3.setVisibility(View.GONE);
						widget4.setVisibility(View.VISIBLE);
						widget5.setVisibility(View.GONE);

						// The single toggle preview sets its background from the entry's resource
						// and clears the icon image.
						View toggle_view = widget4.findViewById(R.id.widget_bg);
						toggle_view.setBackgroundResource(widgetInfo.backgroundRes);
												
						if (widgetInfo.toggleInfo != null) {
							TextView label = (TextView) widget4.findViewById(R.id.label);
							
							ImageView toggle = (ImageView) widget4.findViewById(R.id.icon_front);
							widgetInfo.hasLightBackground();
							toggle.setImageResource(0);
							FrameLayout ll = (FrameLayout) widget4.findViewById(R.id.label_bg);
							if (widgetInfo.labelMode==0) { // text
								label.setVisibility(View.VISIBLE);
								label.setTextColor(at_application.isLightTheme() ? Color.BLACK : Color.WHITE);
								int index = widgetInfo.widgetIndex;
								// The toggle label text is read from a preference keyed by the
								// toggle-type key, an underscore and the widget index.
								String text = WidgetPrefs.getToggleSecondValue(appContext, appContext.getString(R.string.PREFSKEY_TOGGLE_TYPE)+"_"+index);
								if (widgetInfo.showLabel) {
									ll.setBackgroundResource(widgetInfo.labelBgRes);
								}
								else
									ll.setBackgroundResource(R.drawable.widget_label_clear);
								// A missing preference gives an empty label; an empty stored text
								// also clears the label background.
								if (text == null) {
									if (widgetInfo.toggleInfo != null)
										label.setText("");
								} else {
									label.setText(text);
									if (text.equals(""))
											ll.setBackgroundResource(R.drawable.widget_label_clear);
								}
							} 
							else if (widgetInfo.labelMode==2) { // icon
								label.setVisibility(View.GONE);
								ll.setBackgroundResource(R.drawable.widget_label_clear);
							}
							else {
								ll.setBackgroundResource(R.drawable.widget_label_clear);
							}
						}
						break;
					case 4:
						widget1.setVisibility(View.GONE);
						widget2.setVisibility(View.GONE);
						widget3.setVisibility(View.GONE);
						widget4.setVisibility(View.GONE);
						widget5.setVisibility(View.VISIBLE);
						
						View background = widget5.findViewById(R.id.widget_bg);
						// A background resource of 0 falls back to the clear drawable.
						if (widgetInfo.backgroundRes==0)
							background.setBackgroundResource(R.drawable.widget_label_clear);
						else
							background.setBackgroundResource(widgetInfo.backgroundRes);

						// Locks the toggle list while it is read, so its size and items stay
						// consistent during the loops.
						synchronized (widgetInfo.toggleInfos) {
							int num = widgetInfo.toggleInfos.size();
							for (int toggle = 0; toggle < num; toggle++) {
								ToggleInfo typeTemp = null;
								
								typeTemp = widgetInfo.toggleInfos.get(toggle);
								if (typeTemp == null)
									continue;
								
								// Slot icons are matched by position through toggleIconIds; null
								// entries are skipped but still use up their slot.
								ImageView button = (ImageView) findViewById(at_widget_base.toggleIconIds[toggle]);
								widgetInfo.hasLightBackground();
								button.setImageResource(0);
							}

							if (widgetInfo.labelMode==0) { // text
								widget5.findViewById(R.id.widget_label).setVisibility(View.VISIBLE);
								int icon_count = num;
								for (int icons = 0; icons < icon_count; icons++) {
									ToggleInfo type = widgetInfo.toggleInfos.get(icons);
									// Per-slot label key: toggle-types key, then slot number
									// counted from 1, then widget index. Example: second slot of
									// widget 3 reads key_2_3.
									String text = WidgetPrefs.getToggleSecondValue(appContext, appContext.getString(R.string.PREFSKEY_TOGGLE_TYPES)+"_"+String.valueOf(icons+1)+"_"+String.valueOf(widgetInfo.widgetIndex));
									String type_text;
									// Stored text wins; otherwise an existing toggle gets an empty
									// label; a null slot with no text keeps its old text.
									if (text != null)
										type_text = text;
									else if (type != null)
										type_text = "";
									else
										type_text = null;
									TextView tv = (TextView) findViewById(ToggleLabelIds.labelTextIds[icons]);
									if (type_text != null) {
										tv.setText(type_text);
										tv.setTextSize((float) 9);
										if (type_text.equals(""))
											findViewById(ToggleLabelIds.labelBackgroundIds[icons]).setBackgroundResource(R.drawable.widget_label_clear);
										else
											findViewById(ToggleLabelIds.labelBackgroundIds[icons]).setBackgroundResource(widgetInfo.labelBgRes);
									}
									tv.setVisibility(View.VISIBLE);
								}
							} 
							else {
								// Icon-only mode, or the unlabeled toggle widget class, hides the
								// whole label row.
								if (widgetInfo.labelMode==2 || widgetInfo.widget.getClass().equals(UnlabeledToggleWidget.class)) { // icon
									widget5.findViewById(R.id.widget_label).setVisibility(View.GONE);
								}
								else
									widget5.findViewById(R.id.widget_label).setVisibility(View.VISIBLE);

								int label_count = widgetInfo.toggleInfos.size();
								for (int icons = 0; icons < label_count; icons++) {
									findViewById(ToggleLabelIds.labelTextIds[icons]).setVisibility(View.GONE);
									findViewById(ToggleLabelIds.labelBackgroundIds[icons]).setBackgroundResource(R.drawable.widget_label_clear);
								}
							}
							
							// Slots with toggles are shown and their placeholders hidden; slots
							// from num up to 10 are hidden, so at most 10 slot ids are assumed.
							for (int icons = 0; icons < num; icons++) {
								findViewById(at_widget_base.togglePlaceholderIds[icons]).setVisibility(View.GONE);
								findViewById(at_widget_base.toggleContainerIds[icons]).setVisibility(View.VISIBLE);
								findViewById(at_widget_base.toggleSlotIds[icons]).setVisibility(View.VISIBLE);
							}
							for (int icons = num; icons < 10; icons++) {
								findViewById(at_widget_base.toggleContainerIds[icons]).setVisibility(View.GONE);
								findViewById(at_widget_base.toggleSlotIds[icons]).setVisibility(View.GONE);
							}
						}
						break;
					case 6: 
						widget1.setVisibility(View.VISIBLE);
						widget2.setVisibility(View.GONE);
						widget3.setVisibility(View.GONE);
						widget4.setVisibility(View.GONE);
						widget5.setVisibility(View.GONE);
						
						updateLabel(widget1, widgetInfo);
						
						// Do the bitmap
						findViewById(R.id.process_bmp).setVisibility(View.GONE);
						// Only a rendered bitmap is shown, scaled to fit, and kept as the cached
						// bitmap.
						if (bitmap!=null) {
							ImageView im = (ImageView) widget1.findViewById(R.id.process_monitor);
							im.setImageBitmap(bitmap);
							im.setScaleType(ImageView.ScaleType.FIT_CENTER);
							cachedBitmap = bitmap;
						}
						break;
					default:
						break;
					}
				} catch (Exception ex) {
				}
			}
		}.execute2(new Void[0]);
	}

	/**
	 * Uses labelText loaded in the background step. labelMode 0 shows it with a white or dark
	 * strip chosen by background lightness, or a clear one when showLabel is off. Mode 2 hides the
	 * label; other modes keep a blank " " so the label still takes up its space.
	 */
	protected final void updateLabel(View widget1, WidgetEntry widgetInfo) {
		View label = widget1.findViewById(R.id.widget_label);
		View label_bg = widget1.findViewById(R.id.label_bg);
		TextView text = (TextView) widget1.findViewById(R.id.label);
		
		if (widgetInfo.labelMode==0) {// text
			label.setVisibility(View.VISIBLE);
			text.setText(labelText);
			if (widgetInfo.showLabel) {
				if (widgetInfo.hasLightBackground())
					label_bg.setBackgroundResource(R.drawable.widget_label_white);
				else
					label_bg.setBackgroundResource(R.drawable.widget_label);
			}
			else
				label_bg.setBackgroundResource(R.drawable.widget_label_clear);
		}
		else {
			if (widgetInfo.labelMode==2) {
				label.setVisibility(View.GONE);
			}
			else
				label.setVisibility(View.VISIBLE);
			text.setText(" ");
			label_bg.setBackgroundResource(R.drawable.widget_label_clear);
		}
	}

	/**
	 * which -1 hides the icon. Values of 128 and up index realIcons after subtracting 128, so 130
	 * shows realIcons[2]. Values below the icons table length index it; any other value is used
	 * directly as a drawable resource id.
	 */
	protected static void setIconLevel(at_widget_data_1x1 widget_data, View widget2, int res, int which) {
		ImageView icon = (ImageView) widget2.findViewById(res);
		if (which == -1)
			icon.setVisibility(View.GONE);
		else {
			icon.setVisibility(View.VISIBLE);
			if (which >= 128) { // use real icon
				icon.setImageResource(widget_data.realIcons[which-128]);
			} else if (which < widget_data.icons.length) {
				icon.setImageResource(widget_data.icons[which]);
			} else
				icon.setImageResource(which);
		}
	}
	
	/**
	 * The container is emptied first so repeated calls don't stack bars; level 0 leaves it empty.
	 * Otherwise the bar layout from layouts[50] is inflated and its fill chosen by which: 6 uses
	 * scale_ics, other values index batteryFills.
	 */
	protected static void setBatteryLevel(at_widget_data_1x1 widget_data, Context awidgetView, View v, boolean right,
			int level, int which) {
		ViewGroup battery = (ViewGroup) v.findViewById(right ? R.id.right_level
				: R.id.left_level);
		battery.removeAllViews();
		if (level != 0) {
			LayoutInflater.from(awidgetView).inflate(widget_data.layouts[50], battery, true);
			if (which == 6)
				((ImageView) battery.findViewById(R.id.battery_level_fill)).setImageResource(R.drawable.scale_ics);
			else
				((ImageView) battery.findViewById(R.id.battery_level_fill)).setImageResource(at_widget_data_1x1.batteryFills[which]);
		}
	}

	/**
	 * The text size comes from the entry field widgetInfo, not a parameter, so that field must be
	 * set before calling. entryType -1 shows empty text that keeps its space; other negatives hide
	 * the view. Non-negative types show entryData's text, and its color replaces the textColor
	 * given.
	 */
	protected final void setTextValue(View widget1, int resID, int entryType,
			WidgetData entryData, int textColor) {
		TextView tv = (TextView) widget1.findViewById(resID);
		tv.setTextColor(textColor);
		if (widgetInfo.textSize!=0) tv.setTextSize((float)widgetInfo.textSize);
		if (entryType < 0) {
			if (entryType == -1) {
				tv.setVisibility(View.VISIBLE);
				tv.setText("");
			} else
				tv.setVisibility(View.GONE);
		}
		else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(entryData.getText());
			int clr = entryData.getColor();
			tv.setTextColor(clr);
		}
	}

}

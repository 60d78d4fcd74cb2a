/*
 * Reads and writes per-widget display settings in the shared preferences that at_settings holds,
 * each under a resource-defined key with the widget id i appended. Most getters call
 * at_settings.load before reading at_settings.prefs, then fall back to a literal or resource
 * default when the key is absent. Each setter takes an editor from at_settings.getEditor, writes
 * one or two keys and passes it to at_settings.commit. Numeric choices are mostly kept as strings
 * and parsed on read, colors as "#AARRGGBB" text parsed with Color.parseColor, and toggle settings
 * as separator-joined fields split by the last three methods.
 */
package ccc71.at.prefs;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;

import ccc71.at.at_application;
import ccc71.pmw2.R;

/**
 * All members are static, so callers use the class without an instance; the only shared state is
 * what at_settings holds.
 */
public final class WidgetPrefs {
	/**
	 * Shortcut keys put an underscore between the key text and the id, so widget 3 reads the key
	 * text followed by "_3", where most getters append just "3". The fallback is a resource string
	 * parsed on every call.
	 */
	public static int getWidgetShortcut(Context ctx, int i) {
		at_settings.load(ctx);
		return at_settings.prefs.getInt(ctx.getString(R.string.PREFSKEY_WIDGET_SHORTCUT) + "_" + i, Integer.parseInt(ctx.getString(R.string.prefs_widget_click_default)));
	}
	/**
	 * Writes an int, matching the getInt in getWidgetShortcut; SharedPreferences throws
	 * ClassCastException if a key holds another type than the one read.
	 */
	static void setWidgetShortcut(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putInt(ctx.getString(R.string.PREFSKEY_WIDGET_SHORTCUT) + "_" + i, n);
		at_settings.commit(editor);
	}
	/**
	 * Same underscore key form and resource-parsed fallback as getWidgetShortcut, but on its own
	 * label key.
	 */
	public static int getWidgetLabelShortcut(Context ctx, int i) {
		at_settings.load(ctx);
		return at_settings.prefs.getInt(ctx.getString(R.string.PREFSKEY_WIDGET_LABEL_SHORTCUT) + "_" + i, Integer.parseInt(ctx.getString(R.string.prefs_widget_label_click_default)));
	}
	static void setWidgetLabelShortcut(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putInt(ctx.getString(R.string.PREFSKEY_WIDGET_LABEL_SHORTCUT) + "_" + i, n);
		at_settings.commit(editor);
	}
	/**
	 * Stored as an int by setWidgetBg; 14 is returned when nothing has been saved for this id.
	 */
	public static int getWidgetBg(Context ctx, int i) {
		at_settings.load(ctx);
		return at_settings.prefs.getInt(ctx.getString(R.string.PREFSKEY_WIDGET_BG)+i, 14);
	}
	/**
	 * The value is kept as a string and parsed; with no catch here, a stored non-numeric string
	 * throws NumberFormatException to the caller.
	 */
	public static int getWidgetBottom(Context ctx, int i) {
		at_settings.load(ctx);
		return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_BOTTOM)+i, ctx.getString(R.string.prefs_widget_bottom_default)));
	}
	/**
	 * Reads the same key as getWidgetBottom, so only the fallback differs: before setWidgetBottom
	 * runs for this id the two return different resource defaults, afterwards both return the
	 * saved value.
	 */
	public static int getWidgetBottomLeft(Context ctx, int i) {
		at_settings.load(ctx);
		return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_BOTTOM)+i, ctx.getString(R.string.prefs_widget_bottom_left_default)));
	}
	/**
	 * Uses a key separate from getWidgetBottom, written by setWidgetBottomRight.
	 */
	public static int getWidgetBottomRight(Context ctx, int i) {
		at_settings.load(ctx);
		return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_BOTTOM_RIGHT)+i, ctx.getString(R.string.prefs_widget_bottom_right_default)));		
	}

	public static int getWidgetCenter(Context ctx, int i) {
		at_settings.load(ctx);
		return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_CENTER)+i, ctx.getString(R.string.prefs_widget_center_default)));
	}
	public static int getWidgetGaugeCenter(Context ctx, int i) {
		at_settings.load(ctx);
		return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_GAUGE_CENTER)+i, "-1"));
	}
	/**
	 * setWidgetGauge stores this as a string, which is parsed back here.
	 */
	public static int getWidgetGauge(Context ctx, int i) {
		at_settings.load(ctx);
		return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_GAUGE) + i, ctx.getString(R.string.prefs_widget_single_center_default)));
	}
	static void setWidgetGauge(Context ctx, int i, String n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_GAUGE) + i, n);
		at_settings.commit(editor);
	}
	/**
	 * The matching setter saves colors as "#%08X" text. A malformed string makes Color.parseColor
	 * throw IllegalArgumentException, which is caught here, so the result is 0 rather than the
	 * default color.
	 */
	public static int getWidgetChargeColor(Context ctx, int i) {
		at_settings.load(ctx);
		try {
			return Color.parseColor(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_CHARGE_COLOR)+i, "#FF96FF8E"));
		} catch (Exception e) {
			return 0;
		}
	}
	public static int getWidgetDischargeColor(Context ctx, int i) {
		at_settings.load(ctx);
		try {
			return Color.parseColor(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_DISCHARGE_COLOR)+i, "#FFFF6B66"));
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * "0" is returned when no size was saved; setWidgetFontSize stores the raw string it is given.
	 */
	public static int getWidgetFontSize(Context ctx, int i) {
		at_settings.load(ctx);
		return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_FONT_SIZE)+i, "0")); 
	}
	public static int getWidgetGraphColor(Context ctx, int i) {
		at_settings.load(ctx);
		try {
			return Color.parseColor(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_GRAPH_COLOR)+i, "#FF33b5e5"));
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * The fallback "#00000000" parses to 0, the same int a parse failure returns, so the two cases
	 * cannot be told apart.
	 */
	public static int getWidgetBgColor(Context ctx, int i) {
		at_settings.load(ctx);
		try {
			return Color.parseColor(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_BG_COLOR)+i, "#00000000"));
		} catch (Exception e) {
			return 0;
		}		
	}
	/**
	 * setToggleIconTheme keeps the theme as a string. A missing key gives null and skips the
	 * parse, and the empty catch swallows an unparseable string. Both cases reach the
	 * application-wide fallback below, which yields 1 or 2 when the default theme is off and 0
	 * when it is on.
	 */
	public static int getToggleIconTheme(Context ctx, int i) {
		at_settings.load(ctx);
		try {
			String theme = at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_TOGGLE_ICON_THEME)+i, null);
			if (theme != null) {
				return Integer.parseInt(theme);
			}
		} catch (Exception ex) {
		}
		// No stored theme: fall back to the application-wide default
		if (!at_application.useDefaultToggleTheme()) {
			if (at_application.preferToggleThemeOne())
				return 1;
			else
				return 2;			
		} else {        
			return 0;
		}
	}
	static void setToggleIconTheme(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_TOGGLE_ICON_THEME)+i, String.valueOf(n));
		at_settings.commit(editor);
	}
	public static int getWidgetGraph2Color(Context ctx, int i) {
		at_settings.load(ctx);
		try {
			return Color.parseColor(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_GRAPH2_COLOR)+i, "#FF007FFF"));
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * Unlike most string-backed getters here, a parse failure returns 0 instead of propagating.
	 */
	public static int getWidgetGfxType(Context ctx, int i) {
		at_settings.load(ctx);
		try {
			return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_GFX_TYPE)+i, "0"));
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * getWidgetIconBottom reads this same key, so once setWidgetIcon has stored a value for this
	 * id the two return the same number and differ only in their fallbacks.
	 */
	public static int getWidgetIcon(Context ctx, int i) {
		at_settings.load(ctx);
		return at_settings.prefs.getInt(ctx.getString(R.string.PREFSKEY_WIDGET_ICON) + i, Integer.parseInt(ctx.getString(R.string.prefs_widget_icon_default)));
	}
	public static int getWidgetIconBottom(Context ctx, int i) {
		at_settings.load(ctx);
		return at_settings.prefs.getInt(ctx.getString(R.string.PREFSKEY_WIDGET_ICON)+i, Integer.parseInt(ctx.getString(R.string.prefs_widget_icon_bottom_default)));
	}
	public static int getWidgetIconTop(Context ctx, int i) {
		at_settings.load(ctx);
		return at_settings.prefs.getInt(ctx.getString(R.string.PREFSKEY_WIDGET_ICON_TOP)+i, Integer.parseInt(ctx.getString(R.string.prefs_widget_icon_top_default)));
	}
	public static int getSingleWidgetIconBottom(Context ctx, int i) {
		at_settings.load(ctx);
		return at_settings.prefs.getInt(ctx.getString(R.string.PREFSKEY_SINGLE_WIDGET_ICON_BOTTOM)+i, Integer.parseInt(ctx.getString(R.string.prefs_widget_single_icon_default)));
	}
	/**
	 * Returns -1 when nothing is saved; unlike the other icon getters, the fallback is not read
	 * from a resource.
	 */
	public static int getSingleWidgetIconTop(Context ctx, int i) {
		at_settings.load(ctx);
		return at_settings.prefs.getInt(ctx.getString(R.string.PREFSKEY_SINGLE_WIDGET_ICON_TOP)+i, -1);
	}
	public static int getWidgetLeft(Context ctx, int i) {
		at_settings.load(ctx);
		return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_LEFT)+i, ctx.getString(R.string.prefs_widget_left_default)));
	}
	/**
	 * No at_settings.load call here, so at_settings.prefs must already have been set by an earlier call.
	 */
	public static boolean getGfxRefreshStandby(Context ctx) {
		return at_settings.prefs.getBoolean(ctx.getString(R.string.PREFSKEY_WIDGET_GFX_REFRESH_STANDBY), false);
	}
	/**
	 * Also skips at_settings.load, so it has the same precondition as getGfxRefreshStandby.
	 */
	public static boolean getWidgetGfxLegend(Context ctx, int i) {
		return at_settings.prefs.getBoolean(ctx.getString(R.string.PREFSKEY_WIDGET_GFX_LEGEND)+i, false);
	}
	/**
	 * Stores with putBoolean; getWidgetGfxLegend reads this key back with getBoolean.
	 */
	static void setWidgetGfxLegend(Context ctx, int i, boolean b) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putBoolean(ctx.getString(R.string.PREFSKEY_WIDGET_GFX_LEGEND)+i, b);
		at_settings.commit(editor);
	}
	public static int getWidgetRight(Context ctx, int i) {
		at_settings.load(ctx);
		return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_RIGHT)+i, ctx.getString(R.string.prefs_widget_right_default)));
	}
	public static int getWidgetScale(Context ctx, int i) {
		at_settings.load(ctx);
		// "1" is returned when no scale was saved; a saved non-numeric string throws
		// NumberFormatException.
		return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_SCALE)+i, "1"));
	}
	public static int getWidgetLabel(Context ctx, int i) {
		at_settings.load(ctx);
		// setWidgetLabel stores the int as a decimal string; "2" is the fallback.
		return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_LABEL)+i, "2"));
	}
	/**
	 * setWidgetLabelBg writes this as a boolean, read back with getBoolean.
	 */
	public static boolean getWidgetLabelBg(Context ctx, int i) {
		at_settings.load(ctx);
		return at_settings.prefs.getBoolean(ctx.getString(R.string.PREFSKEY_WIDGET_LABEL_BG)+i, false);
	}
        
	public static boolean getWidgetPercent(Context ctx, int i) {
		at_settings.load(ctx);
		return at_settings.prefs.getBoolean(ctx.getString(R.string.PREFSKEY_WIDGET_PERCENT)+i, false);
	}        


	public static int getWidgetEstRtColor(Context ctx, int i) {
		at_settings.load(ctx);
		try {
			return Color.parseColor(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_EST_RT_COLOR)+i, "#ff60ff60"));
		} catch (Exception e) {
			return 0;
		}
	}
	public static int getWidgetEstAvgColor(Context ctx, int i) {
		at_settings.load(ctx);
		try {
			return Color.parseColor(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_EST_AVG_COLOR)+i, "#ff9090ff"));
		} catch (Exception e) {
			return 0;
		}
	}
	public static int getWidgetEstCurColor(Context ctx, int i) {
		at_settings.load(ctx);
		try {
			return Color.parseColor(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_EST_CUR_COLOR)+i, "#ffff6060"));
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * Same color scheme as getWidgetChargeColor; setWidgetTextColor writes this key.
	 */
	public static int getWidgetTextColor(Context ctx, int i) {
		at_settings.load(ctx);
		try {
			return Color.parseColor(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_TEXT_COLOR)+i, "#FF33b5e5"));
		} catch (Exception e) {
			return 0;
		}
	}
	public static int getWidgetTop(Context ctx, int i) {
		at_settings.load(ctx);
		return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_TOP)+i, ctx.getString(R.string.prefs_widget_top_default)));
	}
	/**
	 * Shares the top key with getWidgetTop and differs only in fallback, as getWidgetBottomLeft
	 * does with getWidgetBottom.
	 */
	public static int getWidgetTopLeft(Context ctx, int i) {
		at_settings.load(ctx);
		return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_TOP)+i, ctx.getString(R.string.prefs_widget_top_left_default)));
	}
	/**
	 * The parse is wrapped, so a bad saved string gives 0 instead of an exception.
	 */
	public static int getWidgetTopRight(Context ctx, int i) {
		at_settings.load(ctx);
		try {
			return Integer.parseInt(at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_TOP_RIGHT)+i, ctx.getString(R.string.prefs_widget_top_right_default)));
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * Stored with putInt, which getWidgetBg reads back with getInt.
	 */
	static void setWidgetBg(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putInt(ctx.getString(R.string.PREFSKEY_WIDGET_BG)+i, n);
		at_settings.commit(editor);
	}
	/**
	 * Adds the id only when at_settings.idCache does not already contain it, so this method never
	 * adds a duplicate. It touches no preferences and needs no load.
	 */
	static void addIdToCache(int i) {
		if (!at_settings.idCache.contains(i))
			at_settings.idCache.add(i);
	}
	/**
	 * Writes the list under two keys: one with the one-based sim number and the id, and one with
	 * only the sim number. For sim 0 and widget 7 the keys end in "_1_7" and "1". getToggleTypes
	 * reads only the first; whichever widget last saved for that sim overwrites the second.
	 */
	static void setToggleTypes(Context ctx, int i, int sim, String types) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_TOGGLE_TYPES)+"_"+String.valueOf(sim+1)+"_"+String.valueOf(i), types);
		editor.putString(ctx.getString(R.string.PREFSKEY_TOGGLE_TYPES)+String.valueOf(sim+1), types);
		at_settings.commit(editor);
	}
	/**
	 * Also writes two keys: a per-widget key with "_" and the id, read by getToggleType, and a
	 * bare key holding the latest type saved by any widget.
	 */
	static void setToggleType(Context ctx, int i, String type) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_TOGGLE_TYPE)+"_"+i, type);
		editor.putString(ctx.getString(R.string.PREFSKEY_TOGGLE_TYPE), type);
		at_settings.commit(editor);
	}
	static void setWidgetBottom(Context ctx, int i, String n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_BOTTOM)+i, n);
		at_settings.commit(editor);
	}
	static void setWidgetBottomRight(Context ctx, int i, String n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_BOTTOM_RIGHT)+i, n);
		at_settings.commit(editor);
	}
	static void setWidgetCenter(Context ctx, int i, String n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_CENTER)+i, n);
		at_settings.commit(editor);
	}
	/**
	 * "#%08X" prints the int as eight upper-case hex digits, alpha included, so 0xFF33B5E5 (a
	 * negative int) becomes "#FF33B5E5", which getWidgetChargeColor parses back to the same int.
	 */
	static void setWidgetChargeColor(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_CHARGE_COLOR)+i, String.format("#%08X", n));
		at_settings.commit(editor);
	}
	static void setWidgetDischargeColor(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_DISCHARGE_COLOR)+i, String.format("#%08X", n));
		at_settings.commit(editor);
	}
	static void setWidgetFontSize(Context ctx, int i, String n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_FONT_SIZE)+i, n);
		at_settings.commit(editor);
	}
	static void setWidgetGraphColor(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_GRAPH_COLOR)+i, String.format("#%08X", n));
		at_settings.commit(editor);
	}
	static void setWidgetGraph2Color(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_GRAPH2_COLOR)+i, String.format("#%08X", n));
		at_settings.commit(editor);
	}
	/**
	 * The int is stored as its decimal string so that getWidgetGfxType can parse it back.
	 */
	static void setWidgetGfxType(Context ctx, int i, int type) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_GFX_TYPE)+i, String.valueOf(type));
		at_settings.commit(editor);
	}
	static void setWidgetIcon(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putInt(ctx.getString(R.string.PREFSKEY_WIDGET_ICON) + i, n);
		at_settings.commit(editor);
	}
	static void setSingleWidgetIconBottom(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putInt(ctx.getString(R.string.PREFSKEY_SINGLE_WIDGET_ICON_BOTTOM)+i, n);
		at_settings.commit(editor);
	}
	static void setWidgetIconTop(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putInt(ctx.getString(R.string.PREFSKEY_WIDGET_ICON_TOP)+i, n);
		at_settings.commit(editor);
	}
	static void setWidgetLeft(Context ctx, int i, String n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_LEFT)+i, n);
		at_settings.commit(editor);
	}
	static void setWidgetRight(Context ctx, int i, String n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_RIGHT)+i, n);
		at_settings.commit(editor);
	}
	public static void setWidgetScale(Context ctx, int i, String n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_SCALE)+i, n);
		at_settings.commit(editor);
	}
	/**
	 * Saved as a decimal string, the form getWidgetLabel parses.
	 */
	static void setWidgetLabel(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_LABEL)+i, String.valueOf(n));
		at_settings.commit(editor);
	}
	static void setWidgetLabelBg(Context ctx, int i, boolean b) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putBoolean(ctx.getString(R.string.PREFSKEY_WIDGET_LABEL_BG)+i, b);
		at_settings.commit(editor);
	}
	static void setWidgetPercent(Context ctx, int i, boolean b) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putBoolean(ctx.getString(R.string.PREFSKEY_WIDGET_PERCENT)+i, b);
		at_settings.commit(editor);
	}


	/**
	 * Same "#%08X" encoding as setWidgetChargeColor; getWidgetTextColor reverses it.
	 */
	static void setWidgetTextColor(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_TEXT_COLOR)+i, String.format("#%08X", n));
		at_settings.commit(editor);
	}
	static void setWidgetEstRtColor(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_EST_RT_COLOR)+i, String.format("#%08X", n));
		at_settings.commit(editor);
	}
	static void setWidgetEstAvgColor(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_EST_AVG_COLOR)+i, String.format("#%08X", n));
		at_settings.commit(editor);
	}
	static void setWidgetEstCurColor(Context ctx, int i, int n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_EST_CUR_COLOR)+i, String.format("#%08X", n));
		at_settings.commit(editor);
	}

	static void setWidgetTop(Context ctx, int i, String n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_TOP)+i, n);
		at_settings.commit(editor);
	}
	static void setWidgetTopRight(Context ctx, int i, String n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_TOP_RIGHT)+i, n);
		at_settings.commit(editor);
	}
	/**
	 * Reads the per-widget key written by setToggleType; "-1" is returned when nothing was saved
	 * for this id.
	 */
	public static String getToggleType(Context ctx, int i) {
		at_settings.load(ctx);
		return at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_TOGGLE_TYPE)+"_"+i, "-1");
	}

	/**
	 * Applies the same sim+1 shift as setToggleTypes, so sim must be the same zero-based number
	 * used when saving; "-1" is returned when absent.
	 */
	public static String getToggleTypes(Context ctx, int i, int sim) {
		at_settings.load(ctx);
		return at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_TOGGLE_TYPES)+"_"+String.valueOf(sim+1)+"_"+String.valueOf(i), "-1");
	}

	/**
	 * Uses the underscore key form, matching getWidgetLabelText.
	 */
	public static void setWidgetLabelText(Context ctx, int i, String n) {
		Editor editor = at_settings.getEditor(ctx);
		editor.putString(ctx.getString(R.string.PREFSKEY_WIDGET_LABEL_TEXT)+"_"+String.valueOf(i), n);
		at_settings.commit(editor);
	}

	/**
	 * An empty saved label is treated like a missing one: both return the resource text, so this
	 * getter never returns a blank label.
	 */
	public static String getWidgetLabelText(Context ctx, int i) {
		at_settings.load(ctx);
		String label = at_settings.prefs.getString(ctx.getString(R.string.PREFSKEY_WIDGET_LABEL_TEXT)+"_"+String.valueOf(i), "");
		if (label.length() == 0) {
		    label = ctx.getString(R.string.text_widget_label);
		}
		return label;
	}

	// Toggle values are stored as up to three fields joined by the toggle separator
	public static int getToggleFirstValue(Context ctx, String key) {
		at_settings.load(ctx);


		// A missing key's "-1" fallback ends up as -1 whichever branch runs, because any parse
		// that fails is also mapped to -1.
		String values = at_settings.prefs.getString(key, "-1");
		int sep = values.indexOf(at_widget_toggle.SEPARATOR);
		try {
			if (sep != -1) {
				// Only the text before the first separator is parsed, so "12", then the separator,
				// then "on" gives 12.
				return Integer.parseInt(values.substring(0, sep));
			} else {
				return Integer.parseInt(values);
			}
		} catch (Exception e) {
			// Any parse failure, including an empty first field, returns -1, the same value
			// callers see for a missing key.
			return -1;
		}
	}

	/**
	 * Returns the text between the first and second separators, or everything after the first when
	 * there is only one, starting one character past the separator's index. For "12", separator,
	 * "on", separator, "x" it returns "on"; with the last two fields dropped it still returns
	 * "on". It returns null when the value has no separator.
	 */
	public static String getToggleSecondValue(Context ctx, String key) {
		at_settings.load(ctx);
		String values = at_settings.prefs.getString(key, "-1");
		int sep = values.indexOf(at_widget_toggle.SEPARATOR);
		if (sep != -1) {
			String second = values.substring(sep+1);
			sep = second.indexOf(at_widget_toggle.SEPARATOR);
			if (sep != -1) {
				return second.substring(0, sep);
			} else {
				return second;
			}
		}
		return null;
	}

	/**
	 * Returns everything after the second separator, including any later separators, and null when
	 * fewer than two are present. For "12", separator, "on", separator, "x" the result is "x".
	 * Unlike getToggleSecondValue, a value with a single separator gives null here.
	 */
	public static String getToggleThirdValue(Context ctx, String key) {
		at_settings.load(ctx);
		String values = at_settings.prefs.getString(key, "-1");
		int sep = values.indexOf(at_widget_toggle.SEPARATOR);			
		String third = null;
		if (sep != -1) {				
			third = values.substring(sep+1);
			sep = third.indexOf(at_widget_toggle.SEPARATOR);
			if (sep != -1) {
				third = third.substring(sep+1);
			} else {
				third = null;
			}
		}
		return third;
	}
}

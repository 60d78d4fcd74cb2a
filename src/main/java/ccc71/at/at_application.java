package ccc71.at;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;

import app.support.PurchaseManager;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.at_settings;

/**
 * The application: holds the global context, counts the app's started activities and hands out
 * the appearance settings (theme, colours, icon kinds, text sizes) stored in at_settings. Each
 * getter reads the store as it is now, so a change made in the settings screen is seen at once.
 */
public class at_application extends Application {

    private static at_application instance = null;

    /** Activities started and not yet stopped, oldest first. */
    private final ArrayList<Activity> startedActivities = new ArrayList<Activity>();

    public static final int DEFAULT_ACCENT_COLOR = 0xff33b5e5;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // views the adapters inflate with the application context (check boxes of the auto-kill
        // list) need the app's AppCompat theme, which Android gives only to activities
        setTheme(getApplicationInfo().theme);
        at_settings.load(this);
    }

    public static at_application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public void activityStarted(Activity activity) {
        if (!startedActivities.contains(activity))
            startedActivities.add(activity);
        Log.v("android_tuner", "Activity started " + activity.getClass().getName() + ", " + startedActivities.size() + " visible");
    }

    public void activityStopped(Activity activity) {
        startedActivities.remove(activity);
        Log.v("android_tuner", "Activity stopped " + activity.getClass().getName() + ", " + startedActivities.size() + " visible");
    }

    public void activityDestroyed(Activity activity) {
        startedActivities.remove(activity);
        Log.v("android_tuner", "Activity destroyed " + activity.getClass().getName());
    }

    // Settings access. Without the application (no context yet) every getter gives its default.

    private static boolean getBoolean(String key, boolean defaultValue) {
        if (instance == null)
            return defaultValue;
        at_settings.load(instance);
        return at_settings.prefs.getBoolean(key, defaultValue);
    }

    private static int getInt(String key, int defaultValue) {
        if (instance == null)
            return defaultValue;
        at_settings.load(instance);
        try {
            return Integer.parseInt(at_settings.prefs.getString(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static int getColorValue(String key, int defaultValue) {
        return instance == null ? defaultValue : AppPrefs.getColor(instance, key, defaultValue);
    }

    // Theme

    public static boolean isLightTheme() {
        return getBoolean("prefKeyLightTheme", false);
    }

    public static boolean isDarkTheme() {
        return !isLightTheme();
    }

    public static boolean isHoloTheme() {
        return getBoolean("prefKeyHoloTheme", false);
    }

    public static boolean isCustomTheme() {
        return getBoolean("prefKeyCustomTheme", false);
    }

    public static boolean isWideScreen() {
        return instance != null && instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isAdvancedMode() {
        return getBoolean("prefKeyAdvancedMode", false);
    }

    public static boolean isButtonThemingEnabled() {
        return getBoolean("prefKeyButtonTheming", true);
    }

    /** Toggle icon theme of widgets: 0 uses the widget's default, 1 theme one, 2 theme two. */
    public static boolean useDefaultToggleTheme() {
        return getInt("prefKeyToggleTheme", 0) == 0;
    }

    public static boolean preferToggleThemeOne() {
        return getInt("prefKeyToggleTheme", 0) == 1;
    }

    /** The screens hold the ad layout unless the store has confirmed the remove-ads purchase. */
    public static boolean hasAdLayout() {
        return instance != null && !(PurchaseManager.isPurchased(instance, "remove_ads_id") && PurchaseManager.purchased);
    }

    // Colours

    public static int getAccentColor() {
        return getColorValue("prefKeyAccentColor", DEFAULT_ACCENT_COLOR);
    }

    public static int getThemeColor() {
        return getColorValue("prefKeyThemeColor", DEFAULT_ACCENT_COLOR);
    }

    public static int getColor() {
        return getThemeColor();
    }

    public static int getPrimaryColor() {
        return getThemeColor();
    }

    public static int getActionBarColor() {
        return getThemeColor();
    }

    public static int getIconColor() {
        return getAccentColor();
    }

    public static int getHueColor() {
        return getColorValue("prefKeyHueColor", DEFAULT_ACCENT_COLOR);
    }

    public static int getHighlightColor() {
        return getColorValue("prefKeyHighlightColor", 0xffffbb33);
    }

    public static int getSelectionColor() {
        return (getAccentColor() & 0x00ffffff) | 0x80000000;
    }

    public static int getGraphColor() {
        return getColorValue("prefKeyGraphColor", DEFAULT_ACCENT_COLOR);
    }

    public static int getBackgroundColor() {
        return isLightTheme() ? Color.WHITE : Color.BLACK;
    }

    // Icons

    public static boolean useThemedIcons() {
        return getBoolean("prefKeyThemedIcons", true);
    }

    public static boolean useModernIcons() {
        return useThemedIcons();
    }

    public static boolean useColoredIcons() {
        return getBoolean("prefKeyColoredIcons", false);
    }

    public static boolean useTintedIcons() {
        return useColoredIcons();
    }

    public static boolean useAccentIcons() {
        return getBoolean("prefKeyAccentIcons", false);
    }

    public static boolean useActionIcons() {
        return getBoolean("prefKeyActionIcons", true);
    }

    public static boolean useActionBarIcons() {
        return useActionIcons();
    }

    public static boolean useHoloIcons() {
        return useActionIcons();
    }

    /** Icons drawn for a light background. */
    public static boolean useLightIcons() {
        return isLightTheme();
    }

    public static boolean useCollectionIcons() {
        return getBoolean("prefKeyCollectionIcons", false);
    }

    public static boolean useHueIcons() {
        return getBoolean("prefKeyHueIcons", false);
    }

    public static boolean hasHueIcons() {
        return useHueIcons();
    }

    public static boolean isHueEnabled() {
        return useHueIcons();
    }

    public static boolean useHueDrawables() {
        return useHueIcons();
    }

    public static boolean useHueBitmap() {
        return useHueIcons();
    }

    // Text sizes, in sp: the scale is the header size; body text and buttons take 70% of it.

    public static float getScale() {
        return getInt("prefKeyFontSize", 20);
    }

    public static float getFontScale() {
        return getScale();
    }

    public static float getFontSize() {
        return getScale();
    }

    public static float getTextSize() {
        return getScale() * 0.7f;
    }

    // Errors and information

    public static void handleException(Throwable e) {
        handleException(e, false);
    }

    public static void handleException(Throwable e, boolean report) {
        logException(e, report);
    }

    public static void logException(Throwable e) {
        logException(e, false);
    }

    public static void logException(Throwable e, boolean report) {
        Log.e("android_tuner", report ? "Exception (reported)" : "Exception", e);
    }

    public static void reportException(Throwable e) {
        logException(e, true);
    }

    public static void logInformation(String information) {
        Log.i("android_tuner", information);
    }
}

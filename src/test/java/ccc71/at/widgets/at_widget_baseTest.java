package ccc71.at.widgets;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import ccc71.at.AppBaseActivity;
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.activities.tweaks.at_tweaker_activity;
import ccc71.at.prefs.WidgetPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.pmw2.R;
import ccc71.start.Host;

/**
 * Home-screen widgets as a home screen adds them; their figures come from this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class at_widget_baseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshSettings() throws Exception {
        Host.freshSettings(context);
        Host.freshWidgets();
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /**
     * Puts a widget on the home screen as Android does: its id bound to the provider, then the update
     * broadcast delivered to that provider (Robolectric's sendBroadcast would hand it to every provider).
     */
    private int add(Class<? extends at_widget_base> provider, int id) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        assertTrue(manager.bindAppWidgetIdIfAllowed(id, new ComponentName(context, provider)));
        provider.newInstance().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClassName(context, provider.getName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        ShadowLooper.idleMainLooper();
        return id;
    }

    private static final String SIZE = ".*[0-9.]+[KMG]B.*", PROCESSES = ".*[0-9]+/[0-9]+.*";

    /** What the widget shows: its texts, or for the pictures its gauge's text and graph. */
    private static String shows(int id) {
        View view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
        ImageView graph = view.findViewById(R.id.widget_graph), gauge = view.findViewById(R.id.widget_image);
        if (graph != null) return graph.getDrawable() instanceof BitmapDrawable ? "graph" : "";
        if (gauge != null) return gauge.getDrawable() instanceof BitmapDrawable ? at_widget_base.widgetCache.get(id).levelStat.getText() : "";
        return texts(view);
    }

    /** Each provider's widget, added alone in a fresh app, draws this machine's figures at once and at the tick, with no failure logged. */
    @Test
    public void eachWidgetAddedAloneShowsThisMachinesFiguresAtOnceAndAtTheTick() throws Exception {
        Object[][] widgets = {{at_widget_data_1x1.class, PROCESSES + SIZE}, {at_widget_data_2x1.class, PROCESSES + "[0-9]+%" + SIZE},
                {at_widget_single.class, SIZE}, {at_widget_graph_5x1.class, "graph"}, {at_widget_graph_5x2.class, "graph"}};
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        int id = 40;
        for (Object[] widget : widgets) {
            Host.freshWidgets();
            ShadowLog.clear();
            add((Class<? extends at_widget_base>) widget[0], ++id);
            assertTrue(widget[0] + " shows " + shows(id), shows(id).matches((String) widget[1]));
            waitFor(() -> alarms.peekNextScheduledAlarm() != null);
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            assertTrue(widget[0] + " shows " + shows(id), shows(id).matches((String) widget[1]));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("android_tuner"))
                assertTrue(item.msg, item.throwable == null);
        }
    }

    @Test
    public void addedWidgetsShowThisMachinesFiguresAtTheSchedulersTickWhichRearmsEveryMinute() throws Exception {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(context));
        int small = add(at_widget_data_1x1.class, 1);
        int wide = add(at_widget_data_2x1.class, 2);
        int gauge = add(at_widget_single.class, 3);
        int graph = add(at_widget_graph_5x1.class, 4);
        // adding them started the scheduler
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(tick);
        waitFor(() -> texts(manager.getViewFor(small)).matches(SIZE));
        assertTrue(texts(manager.getViewFor(wide)).matches(".*[0-9]+%" + SIZE));
        // the round gauge and the graph are drawn as pictures
        waitFor(() -> ((ImageView) manager.getViewFor(gauge).findViewById(R.id.widget_image)).getDrawable() instanceof BitmapDrawable);
        waitFor(() -> ((ImageView) manager.getViewFor(graph).findViewById(R.id.widget_graph)).getDrawable() instanceof BitmapDrawable);
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(60000, next.triggerAtTime - tick.triggerAtTime, 5000);
        // a tap runs the widget's shortcut, telling it which widget it came from
        manager.getViewFor(small).findViewById(R.id.frame_layout).performClick();
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(shortcut.getComponent());
        assertEquals(small, shortcut.getIntExtra("ccc71.at.current_widget_id", -1));
        // a new label is drawn once the refresh-widgets shortcut runs
        WidgetPrefs.setWidgetLabelText(context, small, "Phone");
        Robolectric.buildActivity(at_tweaker_activity.class, at_create_shortcut.createShortcutIntent(context, 33)).setup();
        waitFor(() -> texts(manager.getViewFor(small)).contains("|Phone|"));
    }

    /**
     * A widget's tap, then the settings screen's Widgets entry, shows that widget's own rows: its text
     * colour, font size and left bar's data changed there are drawn at once.
     */
    @Test
    public void aWidgetsOwnSettingsFromItsTapChangeItsColoursSizesAndBars() throws Exception {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(context));
        int wide = add(at_widget_data_2x1.class, 5);
        manager.getViewFor(wide).findViewById(R.id.frame_layout).performClick();
        Activity tapped = Robolectric.buildActivity(AppBaseActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // the settings entry of its drawer, then the Widgets entry
        at_settings screen = Robolectric.buildActivity(at_settings.class, at_create_shortcut.createShortcutIntent(tapped, 1)).setup().get();
        screen.findPreference("prefKeyWidgets").performClick(screen.getPreferenceScreen());
        PreferenceFragment settings = Host.widgetSettings(shadowOf(screen).getNextStartedActivity());
        Host.set(settings, "widget_text_color" + wide, "#ffff0000");
        Host.set(settings, "widget_font_size" + wide, "20");
        Host.set(settings, "widget_left" + wide, "4");
        View view = manager.getViewFor(wide);
        TextView center = view.findViewById(R.id.pmw_text_center);
        assertEquals(0xffff0000, center.getCurrentTextColor());
        assertEquals(20, center.getTextSize(), 0.5);
        assertEquals(View.GONE, view.findViewById(R.id.right_level).getVisibility());
        // the left bar is filled by this machine's used share of the internal storage, not left empty
        View fill = view.findViewById(R.id.left_level).findViewById(R.id.battery_level_fill);
        assertTrue(((LinearLayout.LayoutParams) fill.getLayoutParams()).weight > 0);
    }

    /** The graph's legend, switched on in its settings, shows the lowest and highest figure of each of its two series. */
    @Test
    public void theGraphsLegendShowsTheRangeOfBothSeries() throws Exception {
        int graph = add(at_widget_graph_5x1.class, 6);
        at_settings screen = Robolectric.buildActivity(at_settings.class, new Intent().putExtra("ccc71.at.current_widget_id", graph)).setup().get();
        screen.findPreference("prefKeyWidgets").performClick(screen.getPreferenceScreen());
        PreferenceFragment settings = Host.widgetSettings(shadowOf(screen).getNextStartedActivity());
        settings.findPreference("widget_gfx_legend" + graph).performClick(settings.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(graph);
        assertEquals(View.VISIBLE, view.findViewById(R.id.min_max).getVisibility());
        // the second series (memory) is scaled from 0 to 100%, so its highest differs from the first's and shows, as a size
        TextView highest = view.findViewById(R.id.widget_data_max2);
        assertEquals(View.VISIBLE, highest.getVisibility());
        assertTrue(highest.getText().toString().matches(SIZE));
    }
}

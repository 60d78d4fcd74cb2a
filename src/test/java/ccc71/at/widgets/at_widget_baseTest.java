package ccc71.at.widgets;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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

    @Test
    public void addedWidgetsShowThisMachinesFiguresAtTheSchedulersTickWhichRearmsEveryMinute() {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(context));
        int small = manager.createWidget(at_widget_data_1x1.class, R.layout.pmw_widget_1x1_s3);
        int wide = manager.createWidget(at_widget_data_2x1.class, R.layout.pmw_widget_2x1_ds_s3);
        int gauge = manager.createWidget(at_widget_single.class, R.layout.at_widget_single_1x1);
        int graph = manager.createWidget(at_widget_graph_5x1.class, R.layout.at_widget_graph_2x1);
        // adding them started the scheduler
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(tick);
        waitFor(() -> texts(manager.getViewFor(small)).matches(".*[0-9.]+[KMG]B.*"));
        assertTrue(texts(manager.getViewFor(wide)).matches(".*[0-9]+%.*[0-9.]+[KMG]B.*"));
        // the round gauge and the graph are drawn as pictures
        waitFor(() -> ((ImageView) manager.getViewFor(gauge).findViewById(R.id.widget_image)).getDrawable() instanceof BitmapDrawable);
        waitFor(() -> ((ImageView) manager.getViewFor(graph).findViewById(R.id.widget_graph)).getDrawable() instanceof BitmapDrawable);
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

    /** Each widget's own settings (text colour, font size, the left bar's data type) change what it draws. */
    @Test
    public void aWidgetsOwnSettingsChangeItsColoursSizesAndBars() {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(context));
        int wide = manager.createWidget(at_widget_data_2x1.class, R.layout.pmw_widget_2x1_ds_s3);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        at_settings.getEditor(context).putString("widget_text_color" + wide, "#ffff0000")
                .putString("widget_font_size" + wide, "20").putString("widget_left" + wide, "4").commit();
        Robolectric.buildActivity(at_tweaker_activity.class, at_create_shortcut.createShortcutIntent(context, 33)).setup();
        waitFor(() -> texts(manager.getViewFor(wide)).matches(".*[0-9.]+[KMG]B.*")
                && ((TextView) manager.getViewFor(wide).findViewById(R.id.pmw_text_center)).getCurrentTextColor() == 0xffff0000);
        View view = manager.getViewFor(wide);
        TextView center = view.findViewById(R.id.pmw_text_center);
        assertEquals(20, center.getTextSize(), 0.5);
        assertEquals(View.GONE, view.findViewById(R.id.right_level).getVisibility());
        // the left bar is filled by this machine's used disk share, not left empty
        View fill = view.findViewById(R.id.left_level).findViewById(R.id.battery_level_fill);
        assertTrue(((LinearLayout.LayoutParams) fill.getLayoutParams()).weight > 0);
    }
}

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
import ccc71.pmw2.R;
import ccc71.start.Host;

/**
 * Home-screen widgets as a home screen adds them; their figures come from this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class at_widget_baseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshSettings() {
        Host.freshSettings(context);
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
}

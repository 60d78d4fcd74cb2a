/*
 * Checks the cover screen built around widget id -200: it draws a non-blank gauge, replaces the
 * drawable after 30 seconds of main-looper time, and opens the widget settings on a tap. Settings
 * changed there under keys ending in -200 must show up in the cached WidgetEntry, and closing the
 * screen must remove that id from the widget id list and the cache. The main looper is idled by
 * hand so drawing and the timed redraw run at known points.
 */
package ccc71.at.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ImageView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import ccc71.at.prefs.at_settings;
import ccc71.at.widgets.at_widget_base;
import ccc71.start.Host;
import ccc71.widget.ProcessCountData;
import ccc71.widget.WidgetEntry;

/** The cover screen: the round gauge of widget -200, redrawn every 30 s. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class at_qcircle_singleTest {
    @Before
    public void freshSettings() throws Exception {
        Host.freshSettings(RuntimeEnvironment.getApplication());
        // Widget state is reset as well, since the test inspects the static widget id list and
        // cache.
        Host.freshWidgets();
    }

    @Test
    public void theCoverShowsTheGaugeRedrawsItEvery30sAndOpensItsSettings() {
        ActivityController<at_qcircle_single> controller = Robolectric.buildActivity(at_qcircle_single.class).setup();
        at_qcircle_single cover = controller.get();
        // The screen's layout holds the gauge image as its first child and the back control as its
        // second.
        ViewGroup layout = (ViewGroup) cover.controller.getLayout();
        ImageView content = (ImageView) layout.getChildAt(0);
        // Running pending main-looper work lets the first gauge bitmap be drawn before it is
        // inspected.
        ShadowLooper.idleMainLooper();
        Bitmap gauge = ((BitmapDrawable) content.getDrawable()).getBitmap();
        // A centre pixel of 0 would mean nothing was drawn there.
        assertTrue(gauge.getPixel(gauge.getWidth() / 2, gauge.getHeight() / 2) != 0);
        BitmapDrawable first = (BitmapDrawable) content.getDrawable();
        // Advancing the looper clock by 30 seconds runs the scheduled redraw, which must install a
        // different drawable object, not repaint the old one.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        assertNotSame(first, content.getDrawable());
        // a tap on the gauge opens the widget settings for this screen's widget
        content.performClick();
        Intent settings = shadowOf(cover).getNextStartedActivity();
        assertEquals(at_settings.class.getName(), settings.getComponent().getClassName());
        // The widget id travels as the "ccc71.at.current_widget_id" extra; the default 0 would
        // fail.
        assertEquals(-200, settings.getIntExtra("ccc71.at.current_widget_id", 0));
        // they are this screen's widget's: a text colour and the gauge's data changed there are what it draws
        PreferenceFragment own = Host.widgetSettings(settings);
        // Preference keys carry the widget id as a suffix, so these settings belong to widget -200
        // only.
        Host.set(own, "widget_text_color-200", "#ffff0000");
        Host.set(own, "widget_gauge-200", "1");
        WidgetEntry gaugeWidget = at_widget_base.widgetCache.get(-200);
        // The string "#ffff0000" must be parsed into the opaque red ARGB value.
        assertEquals(0xffff0000, gaugeWidget.textColor);
        // The gauge value "1" must make the cached entry's centre statistic a ProcessCountData.
        assertTrue(gaugeWidget.centerStat instanceof ProcessCountData);
        // back closes it and the screen's widget leaves the widget lists
        layout.getChildAt(1).performClick();
        assertTrue(cover.isFinishing());
        // Removal of the widget is checked only after the full teardown.
        controller.pause().stop().destroy();
        assertFalse(at_widget_base.widgetIds.contains(-200));
        assertEquals(null, at_widget_base.widgetCache.get(-200));
    }
}

/*
 * Shows one widget's rendered bitmap inside a circle template, using the fixed widget id -200, and
 * redraws it on a timer. onCreate builds the template and its back button, points its intent at
 * the widget settings for id -200, loads the widget entry and posts refreshTask. refreshTask
 * renders the widget, copies it with a margin into a reused buffer bitmap and hands it to the
 * template, then reposts itself. onDestroy removes the -200 entry from the widget caches, stops
 * the handler loop and phone state polling, and frees the buffer.
 */
package ccc71.at.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import ccc71.at.prefs.at_settings;
import ccc71.at.receivers.phone.TunerState;
import ccc71.at.widgets.at_widget_base;
import ccc71.at.widgets.at_widget_data_1x1;
import ccc71.at.widgets.at_widget_single;
import ccc71.qcircle.BackButton;
import ccc71.qcircle.ButtonTheme;
import ccc71.qcircle.CircleTemplate;
import ccc71.qcircle.TemplateRes;
import ccc71.qcircle.TemplateType;
import app.billing.AppUtils;
import ccc71.widget.WidgetEntry;

public class at_qcircle_single extends Activity {
    Handler handler;
    Runnable refreshTask;
    Bitmap buffer;
	CircleTemplate controller = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(AppUtils.getAppTheme());

		controller = new CircleTemplate(this, TemplateType.DEFAULT);
		BackButton backButton = new BackButton(this);
		// Styles the back button's icon and background to match the chosen button theme.
		int backgroundColor = ButtonTheme.TRANSPARENT;
		if (backButton.button != null) {
			if (backgroundColor == ButtonTheme.DARK)
				backButton.button.setImageResource(TemplateRes.drawable.backover_dark);
			else if (backgroundColor == ButtonTheme.LIGHT) {
				backButton.button
						.setImageResource(TemplateRes.drawable.backover);
			}
			if (backgroundColor == ButtonTheme.DARK) {
				backButton.button
						.setBackgroundResource(TemplateRes.drawable.back_button_background_dark);
			} else if (backgroundColor == ButtonTheme.LIGHT) {
				backButton.button
						.setBackgroundResource(TemplateRes.drawable.back_button_background);
			} else if (backgroundColor == ButtonTheme.TRANSPARENT) {
				backButton.button.setBackgroundColor(0x00000000);
			}
		}

		controller.addBackButton(backButton);

        // -200 is the widget id of this screen
        Intent i = new Intent(this, at_settings.class);
        // The intent opens at_settings on the widget preferences fragment with the current widget
        // id set to -200.
        i.putExtra(":android:show_fragment", at_settings.PrefsWidgets.class.getName());
        i.putExtra("ccc71.at.current_widget_id", -200);
		controller.setIntent(i);

		controller.applyIntent();
		final WidgetEntry info = at_widget_base.loadEntry(at_qcircle_single.this,
				-200, true);
        // Polling starts only for widgets that use phone state, while onDestroy calls stopPolling
        // either way.
        if (info.usesPhoneState)
            TunerState.startPolling();

        handler = new Handler();
        refreshTask =  new Runnable() {
            // Five waits of 200 ms each, so the widget is drawn after about one second even if no
            // phone state has arrived.
            int retries = 5;
            @Override
            public void run() {
                if (at_qcircle_single.this.isFinishing())
                    // don't start task if we are closing
                    return;
                // wait for a first state value, at most 5 times
                if (info.usesPhoneState && TunerState.activeState == -1 && retries-- > 0) {
                    handler.postDelayed(this, 200);
                    return;
                }

				at_widget_data_1x1.refreshStats(at_qcircle_single.this);
				// 10 dp in pixels: at density 2.0 the margin is 20 px, so the render is drawn at
				// (10, 10) in a buffer 20 px wider and taller.
				int margin = (int) (10 * getResources().getDisplayMetrics().density);

				// Get current bitmap from widget
				Bitmap ret = ((at_widget_single) info.widget).renderBitmap(info, null);

				// The buffer is sized once from the first render and afterwards only cleared, so
				// later renders are drawn into that first size.
				if (buffer == null) {
					buffer = Bitmap.createBitmap(ret.getWidth() + margin,
							ret.getHeight() + margin, Bitmap.Config.ARGB_8888);
				} else {
					buffer.eraseColor(Color.TRANSPARENT);
				}
				final Canvas canvas = new Canvas(buffer);
				canvas.drawBitmap(ret,(float)(margin / 2),(float)(margin / 2),new Paint());
				// The rendered bitmap is recycled once copied; only buffer is kept and redrawn.
				ret.recycle();

				BitmapDrawable drawable = new BitmapDrawable(getResources(), buffer);

				controller.setDrawable(drawable);

                // refresh every 30 seconds
                handler.postDelayed(this,30000);
            }
        };
		controller.prepare();
        handler.post(refreshTask);
		setContentView(controller.getLayout());
    }

	@Override
    protected void onResume() {
        super.onResume();
        // Lets the screen turn off normally while this activity is shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
		controller.destroy();

        // Removes the -200 entry from both widgetIds and widgetCache under the cache's lock, so it
        // does not stay cached after this screen ends.
        synchronized (at_widget_base.widgetCache) {
            int pos = at_widget_base.widgetIds.indexOf(-200);
            if (pos != -1)
                at_widget_base.widgetIds.remove(pos);
            pos = at_widget_base.widgetCache.indexOfKey(-200);
            if (pos != -1)
                at_widget_base.widgetCache.removeAt(pos);
        }

        // Removes the pending refresh so it cannot run after the activity is destroyed.
        handler.removeCallbacks(refreshTask);
        handler = null;
        refreshTask = null;
        if (buffer != null) {
            buffer.recycle();
            buffer = null;
        }
        TunerState.stopPolling();
    }
}

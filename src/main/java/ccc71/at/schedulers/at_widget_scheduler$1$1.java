package ccc71.at.schedulers;

import android.content.Context;

import ccc71.at.widgets.at_widget_data_1x1;

/**
 * The scheduler's tick when its interval is below 60 s: refreshes the widgets and posts itself
 * again on the scheduler's handler.
 */
final class at_widget_scheduler$1$1 implements Runnable {
	final at_widget_scheduler$1 task;
	final Context context;
	final int interval;

	at_widget_scheduler$1$1(at_widget_scheduler$1 task, Context context, int interval) {
		this.task = task;
		this.context = context;
		this.interval = interval;
	}

	@Override
	public final void run() {
		synchronized (at_widget_scheduler.lock) {
			if (at_widget_scheduler.instance == null || at_widget_scheduler.instance.runnable != this)
				return;
			at_widget_scheduler.lastTick = android.os.SystemClock.elapsedRealtime();
			at_widget_data_1x1.refreshWidgetData(context, true);
			if (at_widget_scheduler.instance.handler != null)
				at_widget_scheduler.instance.handler.postDelayed(this, interval);
		}
	}
}

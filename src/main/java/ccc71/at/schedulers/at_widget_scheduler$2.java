package ccc71.at.schedulers;

import ccc71.at.prefs.AppPrefs;
import ccc71.at.services.at_auto_kill_service;
import ccc71.utils.android.PriorityThread;

final class at_widget_scheduler$2 extends PriorityThread {
	final at_widget_scheduler scheduler;
	
	at_widget_scheduler$2(at_widget_scheduler scheduler) {
		super(5);
		this.scheduler = scheduler;
	}

	@Override
	public final void run() {
		// Re-checks when run, since the scheduler may have been stopped or keepAlive turned off
		// after this thread was created. The thread starts in PriorityThread's constructor, before
		// scheduler is set, so the running scheduler is read here.
		at_widget_scheduler current = at_widget_scheduler.instance;
		if (current == null || !current.keepAlive)
			return;
		at_auto_kill_service.autoKill(current.context, AppPrefs.getAutoKillLevel(current.context));
	}
}

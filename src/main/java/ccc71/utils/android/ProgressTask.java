/*
 * Runs a subclass's doWork on a pool thread, holding a partial wake lock when the WAKE_LOCK
 * permission is granted, and mirrors its progress in an entry of the progress service.
 * onPreExecute adds the entry and keeps its id, and onPostExecute or onCancelled removes it.
 * Worker-side calls send tagged arrays through the base class handler, and onProgressUpdate sorts
 * them by the Integer in slot 0: 1 and 2 update the primary and secondary bars, and 3 asks for a
 * confirmation. requestConfirmation blocks the worker until setResponse supplies an answer, and
 * cancelling also closes any shell held in the shell field.
 */
package ccc71.utils.android;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import app.billing.AppUtils;
import ccc71.at.activities.at_ui_progress;
import ccc71.at.at_application;
import ccc71.at.services.at_progress_service;

import ccc71.pmw2.R;
import ccc71.cpu.ShellRunner;

/**
 * Generic class for handling actions needing a progress indicator. 
 * Handles everything that is needed from starting the progress indicator window, 
 * updating it, and removing it when the task is completed.
 * To execute the task, use the execute methods of BackgroundTask.
 */
public abstract class ProgressTask extends BackgroundTask<Object, Object, Void> {

	/**
	 * Final, and it ignores the executor parameters, so subclasses put their work in doWork
	 * instead.
	 */
	@Override
	protected final Void doInBackground(Object... do_not_use) {
		return(runWithWakeLock());
	}
	
	@Override
	protected void onPostExecute(Void do_not_use) {
		// dismissProgress acts only while progressId is nonzero and then clears it, so a repeated
		// dismissal does nothing.
		dismissProgress(do_not_use);
	}
	
	// Public Constructors
	public ProgressTask(Object activity, String title, int icon, boolean cancelable, boolean showIcon) {
		this.cancelable = cancelable;
		this.showIcon = showIcon;
		if (activity instanceof Activity) {
        	this.activity = (Activity)activity;
		}
		else {
			this.activity = null;
		}
		// The activity argument must be a Context, or this cast throws ClassCastException; the
		// activity field is kept only when it is also an Activity.
		context = (Context)activity;
		String process = context.getApplicationInfo().processName;
		isUi = AppUtils.checkUiProcess(context);
		progressService = isUi ? new at_progress_service() : new at_progress_service();
		
		Log.v("android_tuner", "Running async task from UI: " + isUi + " (" + process + ")");
		this.title = title;
		// An icon of 0 is replaced by the empty drawable, so the entry always has a resource to
		// show.
		if (icon == 0) {
			this.icon = R.drawable.empty;
		}
		else {
			this.icon = icon;
		}
	}
	
	public ProgressTask(Object activity, String title, int icon) {
		this(activity, title, icon, false, true);
	}
	
	public ProgressTask(Object activity, String title) {
		this(activity, title, R.drawable.exclude_active, true, true);		
	}
	
	public ProgressTask(Object activity, int title_id, int icon) {
		this(activity, ((Context)activity).getString(title_id), icon, true, false);
	}
	
	protected abstract void doWork();

	@Override
	protected final void publishProgress(Object ... values) {
		Log.w("android_tuner", "Should not use publishProgress from here!", new Exception());
		super.publishProgress(values);
	}
	
	public final void publishPrimaryProgress(int progress, int max, String message) {
		// Sends [1, progress, max, message], and case 1 of onProgressUpdate reads these slots by
		// index. For example, publishPrimaryProgress(3, 10, "Copying") sets primaryProgress 3,
		// primaryMax 10 and the message "Copying".
		super.publishProgress(1, progress, max, message);
	}
	
	public final void publishSecondaryProgress(int progress, int max) {
		// The null message makes case 2 keep the current message.
		super.publishProgress(2, progress, max, null);
	}
	
	public final Object requestConfirmation(Object message) {
		// The flag is cleared before the request is posted, so an earlier answer can't end this
		// wait. The thread then sleeps in 500 ms steps until setResponse runs, so it must not be
		// called on the thread that delivers the handler's messages, which could never process the
		// request.
		responseReady = false;
		super.publishProgress(3, message);
		while(responseReady == false) {
			SystemClock.sleep(500);
		}
		return(response);
	}
	
	public final void setResponse(Object object) {
		// The response is written before the volatile flag, so a thread that sees responseReady
		// true also sees this response.
		this.response = object;
		this.responseReady = true;
	}

	public ShellRunner shell;
	
	// Private Fields
	private int progressId = 0;

	public int progressStyle = ProgressDialog.STYLE_HORIZONTAL; 
	protected Activity activity;
	protected Context context;

    // Private Methods
	private Void runWithWakeLock() {
		// make sure CPU is on 
		PowerManager.WakeLock wl = null;
		if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Worker Async Tasks");
			wl.acquire();						
		}
		// Without the permission, wl stays null, the log shows null and nothing is released.
		Log.v("android_tuner", "Acquired wakelock " + wl);
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);		
			
		try {
			doWork();
		}
		catch(Throwable e) {
			at_application.handleException(e, true);
		}
		
		if (wl != null) {
			wl.release();
			Log.v("android_tuner", "Released wakelock " + wl);
		}
		
		return null;
	}
	
	protected void onConfirmationRequested(Activity parent, final Object message) {
		// By default the answer is null at once. A subclass can show a prompt and call setResponse
		// later instead.
		setResponse(null);
 	}
		
	@Override
	protected final void onPreExecute() {
		// The entry is created before the work is queued, and its id is used by every later update
		// and removal.
		progressId = progressService.addEntry(this, context, title, message, icon, cancelable,
				showIcon, activity != null);
		super.onPreExecute();
	}	
	
	protected void dismissProgress(Void do_not_use) {
		if (progressId != 0) {
			progressService.removeEntry(context, progressId);
			progressId = 0;
		}
	}
	
	@Override
	protected void onCancelled() {
		Log.d("android_tuner", "worker_task_progress.onCancelled()");

		if (shell != null) {
			Log.d("android_tuner", "Cancelling task " + shell);
			ShellRunner runner = shell;
			if (runner.suMode) {
				Log.w("android_tuner", "Destroying SU shell - " + runner);
				// Closing an su shell also resets the su attempt counter.
				ShellRunner.suAttempts = 0;
			}
			else {
				Log.w("android_tuner", "Destroying shell - " + runner);
			}
			runner.shell.close();
			shell = null;
		}
		
		if (progressId != 0) {
			progressService.removeEntry(context, progressId);
			progressId = -1;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected final void onProgressUpdate(Object... values) {
	    // Only arrays tagged with an Integer in slot 0 are handled; any others are ignored.
	    if (values[0] instanceof Integer == false) {
			return;
	    }
		
		switch((Integer)values[0]) {
	    case 0: break;
	    case 1:
	    	primaryProgress = (Integer)values[1];
	    	primaryMax = (Integer)values[2];
			if (values[3] != null) {
				message = (String) values[3];
			}
	    	updateProgressUi();
			break;
	    case 2:
	    	secondaryProgress = (Integer)values[1];
	    	secondaryMax = (Integer)values[2];
			if (values[3] != null) {
				message = (String) values[3];
			}
	    	updateProgressUi();
			break;
	    case 3:
			// A prompt is shown only in the UI process while a progress activity is open.
			// Otherwise the answer is true, so the waiting worker always resumes.
			if (isUi && at_ui_progress.openActivities.size() != 0) {
				this.onConfirmationRequested(at_ui_progress.openActivities.get(0), values[1]);
			}
			else {
				Log.w("android_tuner", "Confirmation message should not be asked from background services");
				this.setResponse(true);
			}
	    	// If the task was cancelled while the confirmation was pending, its entry is removed
	    	// here.
	    	if (future.isCancelled() && progressId != 0) {
				progressService.removeEntry(context, progressId);
	    		progressId = 0;
	    	}
	    	break;
		}
    }
	
    private void updateProgressUi() {
		// Updates are skipped while there is no entry, for example before onPreExecute or after
		// dismissal.
		if (progressId != 0) {
			progressService.updateEntry(context, progressId, title, message, icon, 
					primaryMax, primaryProgress, progressStyle, 
					secondaryMax, secondaryProgress,
					progressFlags);
		}
	}
	
	public int progressFlags = 1;

	private String title;
	private String message;
	private int icon;
	private int primaryProgress;
	private int secondaryProgress;
	private int primaryMax;
	private int secondaryMax;
	private Object response;
	private volatile boolean responseReady;
	private boolean cancelable = false;
	private boolean showIcon = false;
	private boolean isUi = false;
	private at_progress_service progressService;
}

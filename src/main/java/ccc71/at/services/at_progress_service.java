/*
 * Tracks long-running ProgressTask jobs in one static list and shows each one either through a
 * bound progress screen or as a foreground notification. Callers register a job with addEntry,
 * push figures with updateEntry and finish it with removeEntry, passing back the entry's hashCode
 * as the handle. Each of these restarts or stops the service so that onStartCommand rebuilds the
 * notification for the newest background job. A client bound through onBind talks to
 * ProgressHandler with Message codes: 0 attaches, 1 cancels the task and 2 detaches. The service
 * replies with code 3 carrying a Bundle of figures, or with code 1 when there is no entry left.
 * Lookups and changes lock on the list itself.
 */
package ccc71.at.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.support.Formatter;
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.activities.at_ui_progress;
import ccc71.at.at_application;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.android.ProgressTask;

import java.util.ArrayList;
import java.util.Date;

/**
 * Subclasses may override only getServiceClass and isUiEnabled; the entry methods are final and
 * the list is static, so every instance and subclass shares the same jobs.
 */
public class at_progress_service extends Service {

	/**
	 * Built in onBind, so it handles client messages on the main thread's looper. It keeps the
	 * application context rather than the service instance.
	 */
	private static final class ProgressHandler extends Handler {

		Context context;
		Class<?> serviceClass;

		public ProgressHandler(Context context, Class<?> serviceClass) {
			this.context = context.getApplicationContext();
			this.serviceClass = serviceClass;
		}

		@Override
		public final void handleMessage(Message msg) {
			ProgressEntry entry = null;
			synchronized (entries) {
				// Cancel and detach act on the entry the sender is attached to, when there is one.
				if (msg.what != 0 && msg.replyTo != null) {
					for (ProgressEntry e : entries) {
						if (msg.replyTo.equals(e.replyTo)) {
							entry = e;
							break;
						}
					}
				}
				// Falls back to the first entry, which is the newest because addEntry inserts at
				// index 0. Example: after adding A and then B, the list is [B, A], so an attach
				// message (code 0) binds to B.
				if (entry == null && entries.size() != 0)
					entry = entries.get(0);
			}
			// With no entry, the sender gets code 1 so it closes, and the service is stopped once
			// the list is empty.
			if (entry == null) {
				//no entry is available, send exit message and stop service
				try {
					Message reply = Message.obtain(null, 1);
					msg.replyTo.send(reply);
				} catch (RemoteException e) {
				}
				if (entries.size() == 0) {
					//stop service
					context.getApplicationContext().stopService(
							new Intent(context.getApplicationContext(), serviceClass));
				}
				return;
			}
			switch (msg.what) {
				case 0:
					// Attach: the entry now reports to this client. The restart makes
					// onStartCommand skip this entry, so its notification disappears unless
					// another background job exists.
					entry.replyTo = msg.replyTo;
					entry.active = true;
					sendProgressUpdate(entry);
					context.startService(new Intent(context.getApplicationContext(), serviceClass));
					break;
				case 1:
					// Cancel: the reply target is cleared first so no further updates reach the
					// client, then the task is asked to cancel.
					entry.replyTo = null;
					entry.progressInfo.cancel(true);
					break;
				case 2:
					// Detach: the entry becomes a background job, and the restart lets
					// onStartCommand pick it for the notification.
					entry.replyTo = null;
					entry.active = false;
					context.startService(new Intent(context.getApplicationContext(), serviceClass));
					break;
				default:
					Log.e("android_tuner", "at_progress_service - unknown message id " + entry.hashCode() + " "
							+ entry.title);
					break;
			}
		}
	}

	/**
	 * Newest first, and searched by hashCode. Shared by every instance because it is static.
	 */
	static final ArrayList<ProgressEntry> entries = new ArrayList<ProgressEntry>();

	/**
	 * Per-job state, filled by addEntry and updateEntry and read by onStartCommand and
	 * sendProgressUpdate.
	 */
	public static final class ProgressEntry {

		ProgressTask progressInfo;
		Date startDate;
		Messenger replyTo;
		boolean cancellable;
		boolean indeterminate;
		/**
		 * True while a progress screen shows the job; onStartCommand never builds a notification
		 * for an active entry or one with a replyTo.
		 */
		boolean active;
		/**
		 * Overall percentage, 0 to 100, computed in updateEntry and shown in the notification bar
		 * and text.
		 */
		int progress;
		String message;
		String title;
		int icon;
		/**
		 * The sub and total figures are forwarded raw to the client under the ".1" and ".2" bundle
		 * keys.
		 */
		int subProgress;
		int subMax;
		int subType;
		int totalProgress;
		int totalMax;
		int totalType;
	}

	/*
	 * Whether the progress activity shows its UI, subclasses may override
	 */
	protected boolean isUiEnabled() {
		// Sent to at_ui_progress as the ccc71.progress.ui extra.
		return false;
	}

	/*
	 * Override to get proper service class, that's called to bring up progress service
	 */
	protected Class<?> getServiceClass() {
		// Every start and stop intent in the entry methods targets this class, so a subclass
		// returns its own class to have those intents reach it.
		return at_progress_service.class;
	}

	/*
	 * Add progress entry
	 */
	public final int addEntry(ProgressTask task, Context context, String title, String message, int icon,
			boolean indeterminate, boolean cancellable, boolean active) {
		synchronized (entries) {
			ProgressEntry entry = new ProgressEntry();
			// Inserting at the front makes the new job the one handleMessage falls back to and the
			// first that onStartCommand considers.
			entries.add(0, entry);
			entry.progressInfo = task;
			entry.message = message;
			entry.title = title;
			entry.icon = icon;
			entry.cancellable = cancellable;
			entry.indeterminate = indeterminate;
			entry.progress = 0;
			entry.active = active;
			entry.startDate = new Date();
			// The service is started before any activity; for an inactive entry this start is what
			// posts the notification.
			context.getApplicationContext().startService(new Intent(context.getApplicationContext(), getServiceClass()));
			// An active job opens the progress screen at once. FLAG_ACTIVITY_NEW_TASK is needed
			// because the context may not be an Activity.
			if (entry.active) {
				Intent intent = new Intent(context.getApplicationContext(), at_ui_progress.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("ccc71.progress.cancellable", cancellable);
				intent.putExtra("ccc71.progress.icon", icon);
				intent.putExtra("ccc71.progress.title", title);
				intent.putExtra("ccc71.progress.msg", message);
				intent.putExtra("ccc71.progress.ui", isUiEnabled());
				intent.putExtra("ccc71.progress.indeterminate", indeterminate);
				context.startActivity(intent);
			}
			// Callers must keep this value; updateEntry and removeEntry find the entry only by it.
			return entry.hashCode();
		}
	}

	/*
	 * Remove progress entry 
	 */
	public final void removeEntry(Context context, int hashCode) {
		// Removes the first entry whose hash matches; an unknown hash or an empty list changes
		// nothing.
		synchronized (entries) {
			int length = entries.size();
			if (length == 0) {
				return;
			}
			for (int i = 0; i < length; i++) {
				ProgressEntry entry = entries.get(i);
				if (entry.hashCode() == hashCode) {
					entries.remove(i);
					int length2 = entries.size();
					// An attached active entry gets code 1 with its hash in arg1 so the client
					// closes. The service is stopped only when the list is now empty.
					if (entry.active && entry.replyTo != null) {
						//entry is active so we had to send a message in order to stop update
						if (entry.replyTo != null) {
							Message msg = Message.obtain(null, 1);
							msg.arg1 = entry.hashCode();
							try {
								entry.replyTo.send(msg);
							} catch (RemoteException e) {
								Log.e("android_tuner", "Failed to send update message", e);
							}
						}
						if (length2 == 0) {
							//stop service
							context.getApplicationContext().stopService(
									new Intent(context.getApplicationContext(), getServiceClass()));
						}
					} else {
						// A background entry left: stop when nothing remains, otherwise restart so
						// onStartCommand shows the next job.
						if (length2 == 0) {
							//stop service
							context.getApplicationContext().stopService(
									new Intent(context.getApplicationContext(), getServiceClass()));
						} else {
							//update background progress
							context.getApplicationContext().startService(
									new Intent(context.getApplicationContext(), getServiceClass()));
						}
					}
					break;
				}
			}
		}
	}

	/*
	 * Update progress entry
	 */
	public final void updateEntry(Context context, int hashCode, String title, String message, int icon,
			int sub_progress, int sub_progress_total, int sub_progress_state, int total_progress,
			int total_progress_total, int total_progress_state) {
		synchronized (entries) {
			int length = entries.size();
			if (length == 0) {
				return;
			}
			for (int i = 0; i < length; i++) {
				ProgressEntry entry = entries.get(i);
				if (entry.hashCode() == hashCode) {
					// The sub and total figures are always stored, but message, icon and title are
					// copied before the client update only for an active entry.
					entry.subProgress = sub_progress;
					entry.subMax = sub_progress_total;
					entry.subType = sub_progress_state;
					entry.totalProgress = total_progress;
					entry.totalMax = total_progress_total;
					entry.totalType = total_progress_state;
					if (entry.active) {
						entry.message = message;
						entry.icon = icon;
						if (title != null)
							entry.title = title;
						sendProgressUpdate(entry);
					}
					// The total pair wins when its max exceeds 1, otherwise the sub pair is used,
					// and a zero sub max counts as 100. Examples: total 3 of 4 gives 75; total max
					// 1 with sub 50 of 200 gives 25; 2 of 3 rounds down to 66.
					int overall_progress;
					if (total_progress_total > 1)
						overall_progress = total_progress * 100 / total_progress_total;
					else
						if (sub_progress_total != 0)
							overall_progress = sub_progress * 100 / sub_progress_total;
						else
							overall_progress = 100;
					// The service is restarted, which rebuilds the notification, only when the
					// percent, title, message or icon actually changed.
					if ((entry.progress != overall_progress) || (entry.title != null && !entry.title.equals(title))
							|| (entry.message != null && !entry.message.equals(message))
							|| (entry.icon != icon)) {
						entry.message = message;
						entry.icon = icon;
						entry.progress = overall_progress;
						if (title != null)
							entry.title = title;
						entry.icon = icon;
						context.getApplicationContext().startService(
								new Intent(context.getApplicationContext(), getServiceClass()));
					}
					break;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int length = 0;

		ProgressEntry notify = null;
		synchronized (entries) {
			length = entries.size();
			// An empty list drops the notification and stops the service, though START_STICKY is
			// still returned.
			if (length == 0) {
				stopForeground(true);
				stopService(new Intent(getApplicationContext(), getServiceClass()));
				return START_STICKY;
			}
			//get first entry that doesn't have a valid replyTo
			for (int i = 0; i < length; i++) {
				ProgressEntry entry = entries.get(i);
				if (entry.active || entry.replyTo != null)
					continue;
				notify = entry;
				break;
			}
		}
		// With no background job, every entry is shown by a client, so the notification is
		// removed.
		if (notify == null) {
			stopForeground(true);
		} else {
			// The notification is built in doInBackground and posted in onPostExecute; the
			// parameters are the chosen entry and the list length captured under the lock.
			new BackgroundTask() {
				Notification notification;

				@Override
				protected Object doInBackground(Object... params) {
					ProgressEntry entry = (ProgressEntry) params[0];
					// The list length is shown as the notification's number only when more than
					// one job exists.
					int size = (Integer) params[1];

					NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
					// Lollipop and later use the shortcut icon helper; older versions use the
					// themed icon when the app enables it, otherwise the raw resource.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						builder.setSmallIcon(at_create_shortcut.getShortcutIcon(getApplicationContext(), entry.icon));
					else {
						if (at_application.useThemedIcons())
							builder.setSmallIcon(at_create_shortcut.getThemedShortcutIcon(getApplicationContext(), entry.icon));
						else
							builder.setSmallIcon(entry.icon);
					}
					builder.setContentTitle(entry.title);
					builder.setTicker(entry.title);

					builder.setWhen(entry.startDate.getTime()); //show start time
					builder.setOngoing(true);
					if (size > 1)
						builder.setNumber(size);
					builder.setOnlyAlertOnce(true);

					// The maximum of 100 matches the percentage stored in entry.progress.
					builder.setProgress(100, entry.progress, false);
										
					// Tapping reopens the progress screen with the "background" action. The intent
					// carries the entry's hash under ccc71.background.activity_id alongside the
					// same extras addEntry sends.
					Intent intent = new Intent(getApplicationContext(), at_ui_progress.class);
					intent.putExtra("ccc71.background.activity_id", entry.hashCode());
					intent.setAction("background");
					intent.putExtra("ccc71.progress.cancellable", entry.cancellable);
					intent.putExtra("ccc71.progress.icon", entry.icon);
					intent.putExtra("ccc71.progress.title", entry.title);
					intent.putExtra("ccc71.progress.msg", entry.message);
					intent.putExtra("ccc71.progress.ui", isUiEnabled());
					intent.putExtra("ccc71.progress.indeterminate", entry.indeterminate);

					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// The fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent
					// and replaces its extras on each rebuild.
					builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
					builder.setContentText(Formatter.formatPlainPercent(entry.progress));
					notification = builder.build();
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					// The fixed id 4 means each rebuild replaces the same foreground notification.
					startForeground(4, notification);
				}

			}.executePool(notify, length);

		}
		//start in sticky mode
		return START_STICKY;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
	}

	/**
	 * Created on the first bind and cleared in onUnbind, so a later bind gets a fresh handler.
	 */
	Messenger messenger;

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if (messenger == null)
			messenger = new Messenger(new ProgressHandler(this, getClass()));
		return messenger.getBinder();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Stops only when no jobs remain. Returning false means onRebind is not requested.
		messenger = null;
		synchronized (entries) {
			if (entries.size() == 0)
				stopSelf();
		}
		return false;
	}

	/**
	 * Does nothing without a reply target. Otherwise it sends code 3 with the hash in arg1; a send
	 * failure is only logged, and the entry keeps its replyTo.
	 */
	private static void sendProgressUpdate(ProgressEntry entry) {
		if (entry.replyTo != null) {
			Message msg = Message.obtain(null, 3);
			msg.arg1 = entry.hashCode();
			Bundle bundle = new Bundle();
			bundle.putString("ccc71.progress.title", entry.title);
			bundle.putString("ccc71.progress.msg", entry.message);
			bundle.putInt("ccc71.progress.icon", entry.icon);
			bundle.putInt("ccc71.progress.1.max", entry.subMax);
			bundle.putInt("ccc71.progress.1.progress", entry.subProgress);
			bundle.putInt("ccc71.progress.1.type", entry.subType);
			bundle.putInt("ccc71.progress.2.max", entry.totalMax);
			bundle.putInt("ccc71.progress.2.progress", entry.totalProgress);
			bundle.putInt("ccc71.progress.2.type", entry.totalType);
			msg.setData(bundle);
			try {
				entry.replyTo.send(msg);
			} catch (RemoteException e) {
				Log.e("android_tuner", "Failed to send update message", e);
			}
		}
	}

}

package ccc71.at.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.support.Formatter;
import app.billing.HueIcons;
import app.billing.AppUtils;
import ccc71.at.at_application;
import ccc71.at.services.at_progress_service;
import ccc71.pmw2.R;
import ccc71.utils.widgets.ccc71_progress_bar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This class displays a UI progress dialog using data provided by a background service.
 * The service is bound to the activity and sends progress updates.
 */
public class at_ui_progress extends Activity{
	
	/**
	 * Keep a hard reference to any dialog that this activity creates.
	 * <p>
	 * This will make sure the dialog is closed properly onDestroy.
	 */
	Dialog progressDialog = null;
	
	/**
	 * Static list of live instances, newest first. Each entry stays strongly referenced until its
	 * onDestroy removes it.
	 */
	public static ArrayList<Activity> openActivities = new ArrayList<Activity>(); //store references to all activities that we create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    
    	openActivities.add(0, this);
    	
    	//this activity has no content, we show it over the running activity
    	//when all services are over, we close this activity too
    	overridePendingTransition(0, 0);
    	setContentView(R.layout.at_activity_empty); 
    	
    	Intent intent = getIntent();
    	
    	// A missing cancellable extra means cancellable. A missing icon extra falls back to the
    	// clear label icon.
    	message = intent.getStringExtra("ccc71.progress.msg");
    	title = intent.getStringExtra("ccc71.progress.title");
    	icon = intent.getIntExtra("ccc71.progress.icon", R.drawable.widget_label_clear);
    	cancellable = intent.getBooleanExtra("ccc71.progress.cancellable", true);
    	indeterminate = intent.getBooleanExtra("ccc71.progress.indeterminate", false);
    	boolean useUI = intent.getBooleanExtra("ccc71.progress.ui", false);
    	// When already finishing, no dialog is built. The service is still bound below, and
    	// updateProgressDialog returns early.
    	if (isFinishing()) {
			Log.e("android_tuner","Activity already finishing!!!");
		} else  { 
	    	//build default progress dialog
	    	
	    	//set theme based on preferences
			setTheme(AppUtils.getAppTheme());
			
			//show dialog
			final View layout = getLayoutInflater().inflate(R.layout.at_double_progress_dialog, null);
			// The second progress row stays hidden until updateProgressDialog sees progress2Max
			// above 1.
			layout.findViewById(R.id.ll_progress2).setVisibility(View.GONE);
			
			//use themed icon when enabled
			int dialogIcon;
			if (at_application.useThemedIcons())
				dialogIcon = at_create_shortcut.getThemedShortcutIcon(getApplicationContext(), icon);
			else
				dialogIcon = icon;
			
			// The dialog is not cancelable and back presses are ignored. Only the buttons, onPause
			// or the service can close it.
			final AlertDialog.Builder builder = AppUtils.createDeviceHelper(this)
					.setIcon(dialogIcon==0?R.drawable.empty:dialogIcon)
					.setView(layout)
					.setCancelable(false);
	    	
			// Indeterminate mode shows the title as the message, sets no dialog title, and offers
			// no background button.
			if (indeterminate) {
				//use a spinner
				layout.findViewById(R.id.spinner).setVisibility(View.VISIBLE);
				((TextView)layout.findViewById(R.id.message)).setText(title);
				layout.findViewById(R.id.ll_progress1).setVisibility(View.GONE);
			} else {
				builder.setTitle(title);
				((TextView)layout.findViewById(R.id.message)).setText(R.string.text_preparing);
				//set background button
				builder.setPositiveButton(getString(R.string.text_op_background), new DialogInterface.OnClickListener() {
	                    // Message codes sent to the service: 0 requests data, 1 cancels, 2 moves
	                    // the work to background.
	                    public void onClick(DialogInterface dialog, int whichButton) {
				            // Clearing progressDialog first keeps the onPause triggered by
				            // finish() from sending a second background message.
				            if (progressDialog != null) {
				            	progressDialog.dismiss();
	                    		progressDialog = null;
				            }
	                    	finish();
	                    	overridePendingTransition(0, 0);
	                    	//send background message
	                    	if (serviceConnection != null) serviceConnection.sendMessage(2);    	
	                    }
	                });
			}
			if (cancellable) {
				builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
				            if (progressDialog != null) {
				            	progressDialog.dismiss();
	                    		progressDialog = null;
				            }
	                    	finish();
	                    	overridePendingTransition(0, 0);
	                    	//send cancel message
	                    	if (serviceConnection != null) serviceConnection.sendMessage(1);    	
	                    }
	                });
			}
			// If the dialog cannot be shown, the activity closes instead of staying open without a
			// window.
			try {
				progressDialog = builder.show();
			}
			catch (Exception ex) {
				Log.e("android_tuner","Could not show progress dialog",ex);
            	finish();
            	overridePendingTransition(0, 0);
            	//send background message once the service is connected
            	backgroundPending = true;
			}
		}
		
		//this method updates the dialog based on local variables
		updateProgressDialog();
		
		//connect to progress service that may update the progress dialog
		serviceConnection = new ProgressServiceConnection(this, getIntent().getIntExtra("ccc71.background.activity_id", -1));
		Intent serviceIntent = new Intent();
		// Both kinds of progress (the ui extra) are served by at_progress_service. Binding uses the
		// application context, so unbinding must use it too.
		serviceIntent.setComponent(new ComponentName(getPackageName(), at_progress_service.class.getName()));
		boolean bound = getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    	// A failed bind closes the activity at once, because no progress updates would ever
    	// arrive.
    	if (!bound) {
    		finish();
			overridePendingTransition(0, 0);
		}
    	
    }
    
    @Override
    public void onBackPressed() {
    	//ignore
    } 
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Must be removed here, or the static list keeps the destroyed activity alive.
    	openActivities.remove(this);
    	
    	//unbind service
    	if (serviceConnection != null) {
        	getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;   
    	}

    	//remove dialog
    	if (progressDialog != null) {
    		// Dismissing here keeps the dialog from outliving its activity window.
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	//a cancellable determinate progress goes to background when the activity is left
    	if (!indeterminate && cancellable && progressDialog != null) {
    		finish();
    		overridePendingTransition(0, 0);
    		//send background message
    		if (serviceConnection != null) serviceConnection.sendMessage(2);
    	}
    }
    
    /** Update the progress dialog based on global variables information */
    private void updateProgressDialog() {
		// Null before the dialog is shown, after a button dismissed it, or if showing failed.
		if (progressDialog == null) {
			//wait for the service to give progress data
			return;
		}
		
		//update title and progress data based on current status
		progressDialog.setTitle(title);
		// The message row appears only when its text differs from the title, or in indeterminate
		// mode, where a null message falls back to the title.
		if ((message != null && !message.equals(title)) || indeterminate) {
			TextView messageView = (TextView) progressDialog.findViewById(R.id.message);
			if (message == null)
				messageView.setText(title);
			else
				messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
		} else
			progressDialog.findViewById(R.id.message).setVisibility(View.GONE);
		ccc71_progress_bar pb = (ccc71_progress_bar) progressDialog.findViewById(R.id.progress1);
		pb.setMax(progress1Max);
		pb.setProgress(progress1Value);
		TextView tv = (TextView) progressDialog.findViewById(R.id.percent1);
		// Integer percent, e.g. 45 of 200 gives 22%. Values must stay at or below 21,474,836 for
		// value*100 to fit in an int. A max of 0 shows 0%.
		if (progress1Max != 0)
			tv.setText((progress1Value*100/progress1Max)+"%");
		else
			tv.setText("0%");
		tv = (TextView) progressDialog.findViewById(R.id.count1);
		// Type 1 shows raw counts, 2 auto-sized byte sizes, 3 short byte sizes. Any other type
		// leaves the count text unchanged.
		switch (progress1Type) {
		case PROGRESS_TYPE_COUNT:
			tv.setText(progress1Value + " / " + progress1Max);
			break;
		case PROGRESS_TYPE_SIZE_AUTO:
			tv.setText(Formatter.formatSizeAuto(progress1Value) + " / " + Formatter.formatSizeAuto(progress1Max));
			break;
		case PROGRESS_TYPE_SIZE_SHORT:
			tv.setText(Formatter.formatSizeShort(progress1Value) + " / " + Formatter.formatSizeShort(progress1Max));
			break;
		}
		// The max above 1 also keeps the percent division below away from zero.
		if (progress2Max > 1) {
			pb = (ccc71_progress_bar) progressDialog.findViewById(R.id.progress2);
			pb.setMax(progress2Max);
			pb.setProgress(progress2Value);
			progressDialog.findViewById(R.id.ll_progress2).setVisibility(View.VISIBLE);
			tv = (TextView) progressDialog.findViewById(R.id.percent2);
			tv.setText((progress2Value*100/progress2Max)+"%");
			tv = (TextView) progressDialog.findViewById(R.id.count2);
			switch (progress2Type) {
			case PROGRESS_TYPE_COUNT:
				tv.setText(progress2Value + " / " + progress2Max);
				break;
			case PROGRESS_TYPE_SIZE_AUTO:
				tv.setText(Formatter.formatSizeAuto(progress2Value) + " / " + Formatter.formatSizeAuto(progress2Max));
				break;
			case PROGRESS_TYPE_SIZE_SHORT:
				tv.setText(Formatter.formatSizeShort(progress2Value) + " / " + Formatter.formatSizeShort(progress2Max));
				break;
			} 
		} else
			progressDialog.findViewById(R.id.ll_progress2).setVisibility(View.GONE);
		
		// lastIcon starts at 0, so the first update applies any nonzero icon. It is recorded only
		// once an ImageView was found, so a missing icon view is retried next time.
		if (lastIcon != icon) {
			View iv = progressDialog.getWindow().getDecorView().findViewById(android.R.id.icon);
			if (iv instanceof ImageView) {
				if (at_application.useHueIcons()) {
					if (at_application.useThemedIcons())
						HueIcons.setAccentIcon((ImageView) iv, at_create_shortcut.getThemedShortcutIcon(getApplicationContext(), icon));
					else
						HueIcons.setHueIcon(getApplicationContext(), (ImageView) iv, icon);
				} else {
					if (at_application.useThemedIcons())
						((ImageView) iv).setImageResource(at_create_shortcut.getThemedShortcutIcon(getApplicationContext(), icon));
					else
						((ImageView) iv).setImageResource(icon);
				}
				lastIcon = icon;
			}
		}
	}
    	
    private int icon;
    private String message;
    private String title;
    private int progress1Value;
    private int progress1Max;
    private int progress1Type = PROGRESS_TYPE_COUNT;
    private int progress2Value;
    private int progress2Max;
    private int progress2Type = PROGRESS_TYPE_COUNT;
    private boolean cancellable = true;
    private int lastIcon;
    private boolean indeterminate = false;
    
    private final static int PROGRESS_TYPE_COUNT = 1;
    private final static int PROGRESS_TYPE_SIZE_AUTO = 2;
    private final static int PROGRESS_TYPE_SIZE_SHORT = 3;
    
    
    /**
     * Class that handles message from service
     */
    private static final class ProgressHandler extends Handler {
    	
    	/**
    	 * A weak reference keeps messages still queued from holding a destroyed activity.
    	 */
    	WeakReference<at_ui_progress> activityRef = null; //weak reference to activity
    	
    	/** Build a handler given an host activity */
		public ProgressHandler(at_ui_progress activity) {
			this.activityRef = new WeakReference<at_ui_progress>(activity);
		}

		/**
		 * Process message from service using the activity update method:
		 * 3 updates the progress data, 1 closes the activity.
		 */
		@Override
        public final void handleMessage(Message msg) {

			at_ui_progress activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return; //ignore if activity is gone
			}
			// Code 3 carries progress data and 1 closes. Other codes are ignored.
			switch (msg.what) {
			case 3:
				//get data to display
				Bundle b = msg.getData();
				String s = b.getString("ccc71.progress.msg");
				// A missing msg or title keeps the previous text. A missing icon resets to the
				// default, whereas missing progress fields keep their previous values.
				if (s != null) activity.message = s;
				s = b.getString("ccc71.progress.title");
				if (s != null) activity.title = s;
				activity.icon = b.getInt("ccc71.progress.icon", R.drawable.widget_label_clear);
				activity.progress1Value = b.getInt("ccc71.progress.1.progress", activity.progress1Value);
				activity.progress1Max = b.getInt("ccc71.progress.1.max", activity.progress1Max);
				activity.progress1Type = b.getInt("ccc71.progress.1.type", activity.progress1Type);
				activity.progress2Value = b.getInt("ccc71.progress.2.progress", activity.progress2Value);
				activity.progress2Max = b.getInt("ccc71.progress.2.max", activity.progress2Max);
				activity.progress2Type = b.getInt("ccc71.progress.2.type", activity.progress2Type);
				activity.updateProgressDialog();
				break;
			case 1:
				//close the activity
				activity.finish();
				activity.overridePendingTransition(0, 0);
				break;
			}
		}
    };
    
    /** This class implements the service connection that controls progress dialog */
	static final class ProgressServiceConnection implements ServiceConnection {
    	
		/** Local messenger to communicate with service */
		Messenger serviceMessenger = null;
		/** Local messenger to let the service know how to reach the local handler */
		Messenger replyMessenger = null;
		/** Weak reference to the local progress dialog activity */
		WeakReference<at_ui_progress> activityRef = null;
		/** Id of the activity that is related to the progress dialog */
		int activityId = -1;
		
		
		/** Class builder to connect a progress dialog activity to this connection */
		public ProgressServiceConnection(at_ui_progress activity, int activityId) {
			activityRef = new WeakReference<at_ui_progress>(activity);
			this.activityId = activityId;
		}
		
		/**
		 * Asks the service for its current progress as soon as the binder arrives.
		 */
		public final void onServiceConnected(ComponentName className, IBinder service) {
			serviceMessenger = new Messenger(service);
			//request progress data
			sendMessage(0);
			//send background message requested before the connection existed
			at_ui_progress activity = activityRef.get();
			if (activity != null && activity.backgroundPending) sendMessage(2);
		}
		
		public final void onServiceDisconnected(ComponentName className) {
			/*
			 * This is called when the connection with the service has been
			 * unexpectedly disconnected -- that is, its process crashed.
			 */
			Log.e("android_tuner","Disconnected from progress service" + className);
			// Clearing the messenger makes later sendMessage calls no-ops.
			serviceMessenger = null;
			//finish activity
			at_ui_progress activity = activityRef.get();
			if (activity != null) activity.finish();
		}
		
		/** Send message to progress service */
		public final void sendMessage(int what) {
			Message message = Message.obtain(null, what);
			// arg1 carries the id from the launching intent, or -1 when the extra was absent.
			message.arg1 = activityId;
			// A freshly obtained message has no replyTo, so the reply messenger is always
			// attached.
			if (message.replyTo == null) {
				//create replyMessenger only if needed
				if (replyMessenger == null)
					replyMessenger = new Messenger(new ProgressHandler(activityRef.get()));
				message.replyTo = replyMessenger;
			}
			
			try {
				// Messages sent before connecting or after a disconnect are silently dropped.
				if (serviceMessenger != null)
					serviceMessenger.send(message);
			} catch (RemoteException e) {
		    	// Here, the service has crashed
				Log.e("android_tuner","Could not send message to progress service",e);
			}
		}
		
	};
	ProgressServiceConnection serviceConnection = null;		
	boolean backgroundPending = false;
}

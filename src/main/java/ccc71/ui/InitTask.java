/*
 * Runs startup initialization as a background task and reports back to the UI through progress
 * codes. runInit calls StartupHelper.ensureInitialized and, only on success, decides whether to
 * show version information and copies the su flag, storing both in fields before publishing codes
 * 0 and 1. onProgressUpdate reads those codes and fields. On code 1 with root available, a warning
 * dialog is answered by InitTaskRootCallback. After the background work, onPostExecute may start
 * the purchase check, whose InitTaskDoneCallback tells the listener initialization finished.
 */
package ccc71.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.support.PurchaseManager;
import app.billing.VersionChecker;
import ccc71.at.AtConstants;
import ccc71.at.StartupHelper;
import ccc71.at.activities.at_version;
import ccc71.colorpicker.YesNoDialog;
import ccc71.cpu.ShellRunner;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;

final class InitTask extends BackgroundTask {
	final ThemeHelper.InitListener listener;
	/**
	 * Copy of ShellRunner.suAvailable taken in runInit just before progress code 1 is published,
	 * so the root warning sees the value current at that point.
	 */
	boolean rootGranted;

	boolean updateChecked = false;

	/**
	 * Set in runInit before progress code 0 is published; case 0 reads it to decide whether to
	 * open the version screen.
	 */
	boolean showVersion = false;

	InitTask(ThemeHelper.InitListener listener) {
		this.listener = listener;
	}

	@Override
	public final Object doInBackground(final Object[] params) {
		return runInit();
	}

    @Override
    @SuppressLint("StringFormatInvalid")
    public final void onProgressUpdate(final Object[] values) {
        // runInit publishes 0 after initialization and, only on success, 1; case 2 just reports
        // completion. Each case checks isFinishing so nothing is shown on a closing screen.
        int value = ((Integer[]) values)[0];
        Log.d("android_tuner", "at_activity.initAll.onProgressUpdate(" + listener + ", " + value + ", "
                + listener.isFinishing() + ");");
        switch (value) {
            case 0:
                if (!listener.isFinishing()) {
                    listener.onBeforeInit();
                    if (showVersion) {
                        // show version screen
                        Context ctx = listener.getContext();
                        try {
                            String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                            String last_version = VersionChecker.getInstalledVersion(ctx);
                            Log.d("android_tuner", "Found version:" + version + " previous:" + last_version);
                            // The stored version is overwritten whenever it differs from the
                            // running versionName, so it already holds the new value when the
                            // version screen opens.
                            if (!last_version.equals(version))
                                VersionChecker.setInstalledVersion(ctx, version);

                            if (!VersionChecker.isKeepInformed(ctx)) {
                                Log.d("android_tuner", "User do not wish to see version information");
                            } else {
                                Log.d("android_tuner", "User wish to see version information");
                                Intent intent = new Intent(ctx, at_version.class);
                                // NEW_TASK is required because getContext returns a plain Context,
                                // and starting an activity from a non-Activity context needs this
                                // flag.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(intent);
                            }
                        } catch (Exception e) {
                            Log.e("android_tuner", "Can't show version information", e);
                        }
                    }
                }

                break;
            case 1:
                // YesNoDialog needs an Activity, so listeners that are not activities never get
                // the root warning.
                if (!listener.isFinishing() && rootGranted
                        && listener instanceof Activity) {
                    // root available, show warning dialog
                    new YesNoDialog(
                            (Activity) listener,
                            AtConstants.AppState.rootWarningId - 1,
                            ((Activity) listener).getString(R.string.root_warning,
                                    ((Activity) listener).getString(R.string.app_name)),
                            new InitTaskRootCallback(this), true, true);
                }

                break;
            case 2:
                if (!listener.isFinishing()) {
                    listener.onInitFinished();
                }
                break;
        }
    }

	/**
	 * Returns null; its real output is the two fields and the published codes. If
	 * ensureInitialized throws or returns false, only code 0 is published, showVersion stays false
	 * and no root warning follows.
	 */
	private Void runInit() {
		boolean grantGranted = false;
		try {
			// step 1, ensure initialized
			grantGranted = StartupHelper.ensureInitialized(listener);
		} catch (Exception e) {
			Log.e("android_tuner", "Initialization failed", e);
		}
		if (grantGranted) {
			showVersion = VersionChecker.shouldShowUpdate(listener.getContext());
		}

		// notify initialization is over
		publishProgress(new Integer[]{0});

		if (grantGranted) {
			rootGranted = ShellRunner.suAvailable;
			publishProgress(new Integer[]{1});
		}
		return null;
	}

    /**
     * Runs after runInit returns. When PurchaseManager.setupComplete is already true, no purchase
     * check starts and no InitTaskDoneCallback is created.
     */
    @Override
    public final void onPostExecute(final Object o) {
        // start in-app billing
        if (!PurchaseManager.setupComplete) {
            PurchaseManager.checkPurchase(listener.getContext(),
                    BaseActivity.removeAdsKey, new InitTaskDoneCallback(this));
        }
    }
}

/*
 * Base activity that switches an overlay, loaded through ThemeUtils.loadAds, on and off across the
 * activity lifecycle. The overlay is wanted only when StartupHelper is initialized,
 * licenseCheckEnabled is true and PurchaseManager does not report removeAdsKey as purchased.
 * refreshView, onReady and onResume each evaluate that test and store the result in overlayActive.
 * Configuration changes, onPause and onDestroy then read overlayActive to decide whether to
 * detach, reload or pause the overlay. onCreate also sets the UI state and language, and reads
 * scale and density values that subclasses use.
 */
package ccc71.base3;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.support.PurchaseManager;
import app.billing.AppUtils;
import ccc71.at.StartupHelper;
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.pmw2.R;
import ccc71.utils.android.PermissionUtils;

public abstract class BaseLicensedActivity extends android.support.v7.app.AppCompatActivity implements ThemeUtils.TabCallback {

	/**
	 * Subclasses can clear this to keep the overlay off whatever the purchase state; it is read
	 * each time the overlay test runs.
	 */
	protected boolean licenseCheckEnabled = true;
	/**
	 * Filled in onCreate after super.onCreate. Until then fontScale and textScale stay 0 and
	 * displayDensity stays 1.
	 */
	public float fontScale = 0;
	public float textScale = 0.0f;
	public float displayDensity = 1;
	/**
	 * True when the last overlay test turned the overlay on; onResume uses it to detach an overlay
	 * that is no longer wanted.
	 */
	private boolean overlayActive = false;

	public String getHelpUrl() {
		return "http://www.app-help.example/android/?q=node/565";
	}

	@Override
	public final void refreshView() {
		overlayActive = StartupHelper.initialized && licenseCheckEnabled && !PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey);
		if (overlayActive) {
			ThemeUtils.loadAds(this);
		}
	}

	@Override
	public final void onReady() {
		overlayActive = StartupHelper.initialized && licenseCheckEnabled && !PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey);
		if (overlayActive)
			ThemeUtils.loadAds(this);
	}

	/**
	 * Set by onInitDone and passed to PermissionUtils with every permission result; it is still
	 * null if a result arrives before onInitDone.
	 */
	private PermissionCallback permissionCallback;

	@Override
	public final void onInitDone(PermissionCallback callback) {
		permissionCallback = callback;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionUtils.handlePermissionResult(this, grantResults, permissions, permissionCallback);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These steps run before super.onCreate, so the UI state and language are in place before
		// the framework builds the activity.
		AppUtils.setUiState(this, true);
		AppUtils.setLanguage(this, AppPrefs.getLanguage(this));
		Intent intent = getIntent();
		if (intent != null) {
			// The current static widget id serves as the default, so it is kept when the intent
			// carries no such extra.
			at_create_shortcut.currentWidgetId = intent.getIntExtra("ccc71.at.current_widget_id", at_create_shortcut.currentWidgetId);
		}
		PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey);
		ThemeUtils.checkRootAsync(this);
		super.onCreate(savedInstanceState);

		fontScale = at_application.getScale();
		textScale = at_application.getTextSize();
		displayDensity = getResources().getDisplayMetrics().density;
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflating with a null parent and calling the View overload means every layout gets the
		// scaling and button icons applied below.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		ThemeUtils.applyScaling(this, (ViewGroup) this.findViewById(R.id.layoutMain));
		if (at_application.isCustomTheme())
			ThemeUtils.setButtonIcons(this, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(at_application.getColor()));
		}

		// Recomputes the test on every resume, so a purchase made while paused takes effect. For
		// example, overlayActive true with the key now purchased gives activateOverlay false, so
		// detachAds runs and overlayActive becomes false.
		boolean activateOverlay = StartupHelper.initialized && licenseCheckEnabled && !PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey);
		if (activateOverlay) {
			ThemeUtils.loadAds(this);
		} else if (overlayActive) {
			ThemeUtils.detachAds(this);
		}
		overlayActive = activateOverlay;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Detaches before super handles the change and loads again afterwards, both only when the
		// overlay was active.
		if (overlayActive)
			ThemeUtils.detachAds(this);
		super.onConfigurationChanged(newConfig);
		if (overlayActive)
			ThemeUtils.loadAds(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (overlayActive)
			ThemeUtils.pauseAds(this);
	}

	@Override
	protected void onStart() {
		// Start is reported before super.onStart and stop after super.onStop, so the application
		// counts this activity as started for its whole visible span.
		at_application.getInstance().activityStarted(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		at_application.getInstance().activityStopped(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onDestroy() {
		if (overlayActive)
			ThemeUtils.detachAds(this);
		PurchaseManager.init();

		at_application.getInstance().activityDestroyed(this);
		super.onDestroy();
	}

	@Override
	public final Context getContext() {
		// Returns the application context rather than this activity.
		return getApplicationContext();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without a support action bar, the menu key is consumed without reaching the superclass;
		// onKeyUp does the same.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (getSupportActionBar() == null))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (getSupportActionBar() == null)) {
			result = true;
		} else {
			try {
				result = super.onKeyUp(keyCode, event);
			} catch (Exception e) {
				// failures from the superclass are ignored
			}
		}
		return result;
	}
}

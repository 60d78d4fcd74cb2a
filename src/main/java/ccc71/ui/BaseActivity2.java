/*
 * Base activity that sets language and theme at creation, decides whether to show the ad bar and
 * keeps it in step with the lifecycle. It reports start, stop and destroy to the application
 * object and passes permission results to a stored callback. The ad decision is the same test
 * everywhere: startup initialized, adsEnabled still true and the remove-ads item not purchased.
 * adsShown records the last decision so that pause, configuration change and destroy only touch
 * ads that were actually shown.
 */
package ccc71.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import ccc71.at.StartupHelper;
import ccc71.base3.BaseActivity;
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import app.billing.AppUtils;
import app.support.PurchaseManager;
import ccc71.pmw2.R;
import ccc71.utils.android.PermissionUtils;

public abstract class BaseActivity2 extends android.support.v7.app.AppCompatActivity implements ThemeHelper.InitListener {
    /**
     * Stays 1.0 until onCreate copies the real density from the display metrics.
     */
    public float displayDensity = 1.0f;
    /**
     * Stays 0 until onCreate reads the current text size from at_application.
     */
    public float textScale = 0.0f;
    //enable or disable showing of the ad bar
    protected boolean adsEnabled = true;
    //remember that we've shown the ad bar to shut it down properly
    private boolean adsShown = false;
    /**
     * Null until onResult is called; each permission result is handed to PermissionUtils together
     * with whatever callback is stored at that moment.
     */
    private Callback permissionCallback;

    @Override
    public final void onBeforeInit() {
        Log.d("android_tuner", "at_fragment_activity.finishInit() - checking for ads true - " + StartupHelper.initialized + " - " + adsEnabled + " - " + PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey));
        // The result is stored, not only tested, because onPause, onConfigurationChanged and
        // onDestroy check adsShown to decide whether to pause or hide the ad bar.
        adsShown = StartupHelper.initialized && adsEnabled && !PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey);
        if (adsShown) {
            ThemeHelper.showAds(this);
        }
    }

    @Override
    public final void onInitFinished() {
        Log.d("android_tuner", "at_fragment_activity.finishAdsInit() - checking for ads true - " + StartupHelper.initialized + " - " + adsEnabled + " - " + PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey));
        // The test is repeated once initialization finishes, so a startup flag or purchase state
        // that changed in the meantime decides the final value of adsShown.
        adsShown = StartupHelper.initialized && adsEnabled && !PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey);
        if (adsShown) {
            ThemeHelper.showAds(this);
        }
    }

    @Override
    public final void onResult(Callback callback) {
        permissionCallback = callback;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Super runs first, then the stored callback receives the grant results; a result that
        // arrives before any onResult call is delegated with a null callback.
        PermissionUtils.handlePermissionResult(this, grantResults, permissions, permissionCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.setUiState(this, true);
        AppUtils.setLanguage(this, AppPrefs.getLanguage(this));
        Intent intent = getIntent();
        if (intent != null) {
            // The current value is the default, so an intent without the extra leaves the widget
            // id unchanged.
            at_create_shortcut.currentWidgetId = intent.getIntExtra("ccc71.at.current_widget_id", at_create_shortcut.currentWidgetId);
        }
        //start the billing checks
        PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey);
        // Theme setup runs before super.onCreate, so it is in place before the framework's own
        // creation steps run.
        ThemeHelper.initAll(this);
        super.onCreate(savedInstanceState);

        //cache current theme properties
        textScale = at_application.getTextSize();
        displayDensity = getResources().getDisplayMetrics().density;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent and passing the result to the View overload means layouts
        // given by resource id are themed the same way.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View layout) {
        Log.d("android_tuner", "Is " + this + " instanceof " + (this instanceof SingleFragmentActivity));
        super.setContentView(layout);
        // Theming starts from the view with id layoutMain, so each layout set here needs a
        // ViewGroup carrying that id.
        ThemeHelper.themeViews(this, (ViewGroup) this.findViewById(R.id.layoutMain));
        if (at_application.isCustomTheme()) {
            ThemeHelper.setButtonIcons(this, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { // intentionally does not call super
    }

    @Override
    public void onResume() {
        Log.d("android_tuner", "at_fragment_activity.onResume() - checking for ads true - " + StartupHelper.initialized + " - " + adsEnabled + " - " + PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey));

        super.onResume();
        ActionBar actionBar = getSupportActionBar();
        // The action bar colour is reapplied on every resume, so a colour changed elsewhere shows
        // when the user returns.
        if (actionBar != null)
            actionBar.setBackgroundDrawable(new ColorDrawable(at_application.getActionBarColor()));
        // Recomputed on each resume. For example, if ads were shown and the remove-ads item has
        // since been bought, showAds is false and adsShown is true, so the bar is hidden and
        // adsShown becomes false.
        boolean showAds = StartupHelper.initialized && adsEnabled && !PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey);
        if (showAds) {
            ThemeHelper.showAds(this);
        } else if (adsShown) {
            ThemeHelper.hideAds(this);
        }
        adsShown = showAds;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The ad bar is hidden before the configuration change is applied and shown again
        // afterwards, so it is rebuilt for the new configuration.
        if (adsShown) {
            ThemeHelper.hideAds(this);
        }
        super.onConfigurationChanged(newConfig);
        if (adsShown) {
            ThemeHelper.showAds(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adsShown) {
            ThemeHelper.pauseAds(this);
        }
    }

    @Override
    public void onStart() {
        // The application is told before super.onStart and, in onStop, after super.onStop, so its
        // count of started activities covers the whole visible period.
        at_application.getInstance().activityStarted(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        at_application.getInstance().activityStopped(this);
    }

    @Override
    public void onDestroy() {
        if (adsShown) {
            // Ads are hidden before the application is told the activity is destroyed and before
            // super.onDestroy.
            ThemeHelper.hideAds(this);
        }
        at_application.getInstance().activityDestroyed(this);
        super.onDestroy();
    }

    @Override
    public final Context getContext() {
        // Hands ThemeHelper the application context rather than the activity.
        return getApplicationContext();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no action bar the Menu key is consumed here by returning true, so it never reaches
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (getSupportActionBar() == null) {
                Log.w("android_tuner", "Menu key pressed (DOWN) while no action bar is present, event dismissed!");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (getSupportActionBar() == null) {
                Log.w("android_tuner", "Menu key pressed (UP) while no action bar is present, event dismissed!");
                return true;
            }
        }
        // Any exception from the superclass key handling is swallowed and reported as not handled.
        try {
            return super.onKeyUp(keyCode, event);
        } catch (Exception ex) {
            return false;
        }
    }

    protected String getHelpUrl() {
        return "http://www.help-site.example/android/?q=node/565";
    }
}

/*
 * Android activity base that applies the app theme and language before creation, wraps every
 * content view in a navigation drawer, and decides on ads. Ads are wanted only when StartupHelper
 * is initialized, adsEnabled is true and the remove-ads key is not purchased; onBeforeInit,
 * onInitFinished and onResume compute this into adsShown, which onPause, onDestroy and
 * onConfigurationChanged then read to pause or hide ads. setContentView creates drawerToggle,
 * which lifecycle and menu handlers use only while it is non-null. onResult stores the callback
 * that onRequestPermissionsResult later passes to PermissionUtils.
 */
package ccc71.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ccc71.at.AppBaseActivity;
import ccc71.at.StartupHelper;
import ccc71.at.at_application;
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.prefs.AppPrefs;
import ccc71.base3.NavBarAdapter;
import app.billing.AppUtils;
import app.support.PurchaseManager;
import ccc71.colorpicker.YesNoDialog;
import ccc71.pmw2.R;
import ccc71.utils.android.PermissionUtils;
import ccc71.utils.widgets.ccc71_drawer_layout;

/**
 * Base class for the app's activities: theme, ads, navigation drawer and help menu.
 */
public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity implements ThemeHelper.InitListener {
	/**
	 * Set only by onResult and handed to every permission result, so it stays null until onResult
	 * is called, and a later call replaces it.
	 */
	private Callback listener;
	/**
	 * Captured when a long-pressed view's tag is a ShortcutItem and read by the hide-item action;
	 * it is never cleared, so it keeps the last captured tag.
	 */
	private ccc71.at.activities.at_create_shortcut.ShortcutItem shortcutTag;
	/**
	 * Filled from at_application in onCreate; zero until then.
	 */
	public float scale; 
	/** License key for ad removal */
	public static String removeAdsKey = "remove_ads_id"; 
	
	/** License key for profile markers */
	public static String markersKey = "markers_id";
	
	/**
	 * Used by derived classes to disable ads
	 * 
	 * @default enable ads (default true)
	 */
	protected boolean adsEnabled = true; //if true, ads are enabled (if not removed) for this activity
	/**
	 * Are we showing ads at this time?
	 */
	private boolean adsShown = false;
	/**
	 * Display density, read from the resources in onCreate.
	 */
	public float density;
	protected boolean xLargeScreen;
	/**
	 * Null until setContentView runs, and set back to null once the user confirms hiding the nav
	 * bar, hence the null checks wherever it is used.
	 */
	private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
	protected boolean adsPending = false;

	/**
	 * Initialization routine that should be run before ads 
	 * 
	 */
	@Override
	public final void onBeforeInit() {
		Log.d("android_tuner", "at_activity.finishInit() - checking for ads true - " + StartupHelper.initialized + " - "+ adsEnabled+" - " +PurchaseManager.isPurchased(this, removeAdsKey));
		// All three conditions must hold; for example, an initialized startup with adsEnabled true
		// but a purchased remove-ads key gives false, so showAds is skipped.
		adsShown = StartupHelper.initialized && adsEnabled && !PurchaseManager.isPurchased(this, removeAdsKey);
		if (adsShown) {
			ThemeHelper.showAds(this);
		}

	}


	/**
	 * Initialization routine that should be run after ads
	 * 
	 */
	@Override
	public final void onInitFinished() {
		Log.d("android_tuner", "at_activity.finishAdsInit() - checking for ads true - " + StartupHelper.initialized + " - "+ adsEnabled+" - " +PurchaseManager.isPurchased(this, removeAdsKey));
		adsShown = StartupHelper.initialized && adsEnabled && !PurchaseManager.isPurchased(this, removeAdsKey);
		if (adsShown) {
			ThemeHelper.showAds(this);
		}		
	}

	
	/**
	 * Callback notified with the result of a permission request
	 * 
	 * @param run
	 * 		Callback to be notified
	 */
	@Override
	public final void onResult(Callback run) {
		listener = run;
	}
	
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Subclasses of AppBaseActivity get the title-less dialog theme and all others the app
		// theme; the theme is set before super.onCreate so views built during creation use it.
		if (AppBaseActivity.class.isInstance(this) == false) {
			Log.v("android_tuner", "Calling setTheme on activity " + this);
			setTheme(AppUtils.getAppTheme());		
		} else {
			setTheme(AppUtils.getDialogThemeNoTitle());

		}
		//set locale
		AppUtils.setUiState(this,true);
		AppUtils.setLanguage(this,AppPrefs.getLanguage(this));
		// is this a widget update?
		Intent it = getIntent();
		if (it != null) {
			// The default is the current static value, so an intent without the extra leaves
			// currentWidgetId unchanged.
			at_create_shortcut.currentWidgetId = it.getIntExtra("ccc71.at.current_widget_id", at_create_shortcut.currentWidgetId);					
		}

		//set license support
		PurchaseManager.isPurchased(this, removeAdsKey);
		// Runs only after the theme, UI state and language are set.
		super.onCreate(savedInstanceState);
		ThemeHelper.initAll(this);
		scale = at_application.getScale();
		xLargeScreen = AppUtils.isXLargeScreen(this);
		density = getResources().getDisplayMetrics().density;
	}
	
	//hook drawer interactions
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			// Brings the toggle indicator in line with the drawer state restored during creation.
			drawerToggle.syncState();
		}
	}
	
	@Override
	public void onStart() {
		Log.v("android_tuner",this.getClass().getName()+".onStart()");
		// Reports the start before super.onStart, while onStop reports only after super.onStop.
		at_application.getInstance().activityStarted(this);
		super.onStart();
	}
	
	@Override
	public void onStop() {
				
		super.onStop();
		Log.v("android_tuner",this.getClass().getName()+".onStop()");
		at_application.getInstance().activityStopped(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Uses the flag from the last check, so ads that were never shown are not paused.
		if (adsShown) {
			ThemeHelper.pauseAds(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//check if finishing is in progress
		if (isFinishing()) {
			// Skips the action bar, drawer and ad refresh for an activity that is already
			// finishing.
			return;
		}
		
		//set action bar
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ColorDrawable background = new ColorDrawable(at_application.getActionBarColor());		
			ab.setBackgroundDrawable(background);
		}

		NavBarAdapter.refreshDrawer(this);

		Log.d("android_tuner", "at_activity.onResume() - checking for ads true - " + StartupHelper.initialized + " - "+ adsEnabled+" - " +PurchaseManager.isPurchased(this, removeAdsKey));
		// Rechecked on every resume so that a state change since the last check applies: if
		// adsShown was true and the key is now purchased, this is false, hideAds runs and adsShown
		// becomes false.
		boolean areAdsShown = StartupHelper.initialized && adsEnabled && !PurchaseManager.isPurchased(this, removeAdsKey);
		if (areAdsShown) {
			//we want ads
			ThemeHelper.showAds(this);
		} else if (adsShown) {
			//we had ads but we want to remove them
			ThemeHelper.hideAds(this);
		}
		adsShown = areAdsShown;
	}

	/**
	 * Return full help URL if activity wants context-specific help
	 * 
	 * Default is the entire manual page
	 * 
	 * @return
	 * 		The help URL
	 */
	protected String getHelpUrl() {
		// Default help page for every activity; subclasses override it, and onOptionsItemSelected
		// appends the anchor if it is missing.
		return "http://www.vendor.example/android/?q=node/456#main-content-area";
	}

	@Override
	public final Context getContext() {
		// Returns the application context, not this activity.
		return getApplicationContext();
	}

	
	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inf = LayoutInflater.from(this);
		// Inflated with no parent, so the root element's layout attributes are not applied.
		View view = inf.inflate(layoutResID, null);
		// All three overloads end in the two-argument version, so every view gets the nav bar
		// wrapping.
		setContentView(view, null);
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, null);
	}
	
	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		if (params != null) {
			super.setContentView(NavBarAdapter.wrapWithNavBar(this, view),params);				
		} else {
			super.setContentView(NavBarAdapter.wrapWithNavBar(this, view));				
		}

		//for navigation bar
		drawerToggle = NavBarAdapter.setupDrawer(this);
		
		//get ads, if there are any
		if (view instanceof ViewGroup) {
			ThemeHelper.themeViews(this, (ViewGroup)view);
		} else {
			//try to get ccc71_drawer_layout::layoutMain
			ViewGroup mainView = (ViewGroup)findViewById(R.id.layoutMain);
			if (mainView == null) { //fall back to the layout without ads
				mainView = (ViewGroup)findViewById(R.id.layoutMainNoAds);
			}
			ThemeHelper.themeViews(this, mainView);
		}

		//set ad button icons
		if (at_application.hasAdLayout()) {
			// getAdLayoutIds returns null unless a subclass overrides it.
			ThemeHelper.setButtonIcons(this, getAdLayoutIds());
		}
	}
	
	@Override
	public void onDestroy() {
		// Ads are hidden before the application is told of the
		// destroy, all ahead of super.onDestroy.
		if (adsShown) {
			ThemeHelper.hideAds(this);
		}
		at_application.getInstance().activityDestroyed(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Ads are hidden before super.onConfigurationChanged and shown again only after
		// onSettingsChanged and the drawer width update.
		if (adsShown) {
			ThemeHelper.hideAds(this);
		}
		super.onConfigurationChanged(newConfig);
		onSettingsChanged();
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
			// The drawer layout and list are looked up by id in the wrapped content view.
			ccc71_drawer_layout mDrawerLayout = (ccc71_drawer_layout) findViewById(R.id.drawer_layout);
			ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
			NavBarAdapter.setDrawerWidth(this, mDrawerList);
			mDrawerLayout.requestLayout();
		}
		
		if (adsShown) {
			ThemeHelper.showAds(this);
		}
	 }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//we have the work done for us
		if (menu.size() > 4) {
			// A menu that already has more than four items counts as built, so with five items the
			// default menu is not added.
			return true;
		}
		//default menu
		if (at_application.isLightTheme()) {
			this.getMenuInflater().inflate(R.menu.at_menu_light, menu);
		} else {
			this.getMenuInflater().inflate(R.menu.at_menu, menu);
		}
		return true;
	}
	
	/**
	 * Default null; subclasses override it to supply ids to ThemeHelper.setButtonIcons.
	 */
	protected int[][] getAdLayoutIds() {
		return null;
	}


	
	/**
	 * Called when the configuration changes, before the navigation drawer is refreshed
	 */
	protected void onSettingsChanged() {
		
	}
	@SuppressLint("InlinedApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();  
		// The drawer toggle gets the item first and consumes it if it handles it.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item) ) {
			return true;
		}

		final Context ctx = getApplicationContext();
		if (itemId == android.R.id.home) {
			Log.w("android_tuner", "Showing main popup now!");
	        try {
	            // Home opens AppBaseActivity as a self-closing popup without history, passing this
	            // intent's widget id or -1; any exception while starting it is ignored and the
	            // item still counts as handled.
	            Intent openApp = new Intent(ctx, AppBaseActivity.class);
	            openApp.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            openApp.putExtra("ccc71.at.current_widget_id", getIntent().getIntExtra("ccc71.at.current_widget_id", -1));
	            openApp.putExtra("ccc71.at.popup", true);
	            openApp.putExtra("ccc71.at.autoclose", true);
	            startActivity(openApp);
	        } catch (Exception ignore) {}
			return true;
		}
		
		
		else if (itemId == R.id.menu_help) {
			String url = getHelpUrl();
			// Appends the anchor only once: a help URL without it gains the suffix, and one
			// already ending with it is unchanged, so overrides may return either form.
			if (!url.endsWith("#main-content-area")) {
				url += "#main-content-area";
			}
			AppUtils.openUrl(ctx, url);
			return true;
		} 
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// For ShortcutItem-tagged views the tag is stored for onContextItemSelected and super is
		// not called.
		Object tag= v.getTag();
		if (tag instanceof ccc71.at.activities.at_create_shortcut.ShortcutItem) {
			shortcutTag = (ccc71.at.activities.at_create_shortcut.ShortcutItem)tag;
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();  
		if (itemId == R.id.menu_hide_item) {
			// Without a captured tag nothing is hidden, but the item is still reported as handled.
			if (shortcutTag != null) {
				NavBarAdapter.setItemHidden(this, shortcutTag.id, true);
				NavBarAdapter.refreshDrawer(this);
			}
			return true;
		} else if (itemId == R.id.menu_show_all_items) {
			// Clears the nav bar preferences, then rebuilds the drawer so hidden items show again.
			NavBarAdapter.resetPrefs(this);
			NavBarAdapter.refreshDrawer(this);
			return true;
		} else if (itemId == R.id.menu_hide_all_item) {
	   		// Hides the nav bar only after the user confirms; clearing drawerToggle then makes
	   		// later drawer calls no-ops.
	   		new YesNoDialog(this, -1, R.string.text_confirm_remove_nav_bar, new YesNoDialog.Callback() {

				@Override
				public void onResult(boolean ok) {
					if (ok) {
						NavBarAdapter.hideNavBar( BaseActivity.this);
						drawerToggle = null;						
					}
				}
   			});
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no action bar, the menu key is swallowed on both key-down and key-up.
		if (keyCode == KeyEvent.KEYCODE_MENU && getSupportActionBar() == null ) {
			Log.w("android_tuner", "Menu key pressed (DOWN) while no action bar is present, event dismissed!");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event) {    
		if (keyCode == KeyEvent.KEYCODE_MENU && getSupportActionBar() == null ) {
			Log.w("android_tuner", "Menu key pressed (UP) while no action bar is present, event dismissed!");
	        return true;		
		}
		return super.onKeyUp(keyCode, event);
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes the callback stored by onResult, which may be null.
		PermissionUtils.handlePermissionResult(this, grantResults, permissions, listener);
	}
	
}

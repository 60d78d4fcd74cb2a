/*
 * Base activity that sets the theme and language before the superclass creates the window, wraps
 * each content view in a navigation drawer with scaling, and keeps ads in step with the remove-ads
 * purchase. adsShown records whether ads were loaded, so that pause, configuration change and
 * destroy only act on ads that were set up. refreshView, onReady and onResume recompute it from
 * StartupHelper.initialized, adsEnabled and the purchase state. drawerToggle is built by
 * setContentView and the context-menu handlers, and onPostCreate, onConfigurationChanged and
 * onOptionsItemSelected read it. Permission results go to the callback stored by onInitDone.
 */
package ccc71.base3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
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
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.colorpicker.YesNoDialog;
import ccc71.pmw2.R;
import app.support.PurchaseManager;
import app.billing.AppUtils;
import ccc71.utils.android.PermissionUtils;
import ccc71.utils.widgets.ccc71_drawer_layout;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity implements ThemeUtils.TabCallback {
    /**
     * Purchase key checked through PurchaseManager.isPurchased; once it is purchased, no lifecycle
     * step loads ads.
     */
    public static String removeAdsKey = "remove_ads_id";
    public static String markersKey = "markers_id";

    /**
     * Subclasses can set this to false to keep ads off whatever the purchase state.
     */
    protected boolean adsEnabled = true;
    /**
     * True only while ads were loaded by the last evaluation; it decides whether pause, detach and
     * reload calls are made.
     */
    private boolean adsShown = false;
    protected boolean sticky = false;
	private PermissionCallback permissionCallback;
	protected boolean xLargeScreen;
    /**
     * Taken from at_application.getScale() in each onCreate.
     */
    public float fontSize;
    protected float density;

    @Override
    public final void refreshView() {
        // Ads show only after startup initialization, when this activity allows them and the
        // remove-ads key is not purchased; the result is kept so later lifecycle steps know
        // whether ads exist.
        adsShown = StartupHelper.initialized && adsEnabled && !PurchaseManager.isPurchased(this,removeAdsKey);
        if (adsShown) {
            ThemeUtils.loadAds(this);
        }
    }

    @Override
    public final void onReady() {
        adsShown = StartupHelper.initialized && adsEnabled && !PurchaseManager.isPurchased(this,removeAdsKey);
        if (adsShown) {
            ThemeUtils.loadAds(this);
        }
    }

    /**
     * Subclasses override this to point Help at their own page; onOptionsItemSelected adds the
     * anchor if it is missing.
     */
    protected String getHelpUrl() {
        return "http://www.app-support.example/android/?q=node/456#main-content-area";
    }
    
    /**
     * Null when no drawer was set up or after the nav bar was hidden; every reader null-checks it.
     */
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    /**
     * Button icons handed to ThemeUtils.setButtonIcons when the custom theme is enabled.
     */
    protected int[][] getButtonIcons() {
        // The default null is passed unchanged to ThemeUtils.setButtonIcons when a custom theme is
        // active.
        return null;
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        // AppBaseActivity instances get the no-title dialog theme and all others get the app
        // theme; setTheme has to run before super.onCreate to affect the window.
        if (!AppBaseActivity.class.isInstance(this)) {
            int theme = AppUtils.getAppTheme();
            setTheme(theme);
        } else {
            int theme = AppUtils.getDialogThemeNoTitle();
            setTheme(theme);
        }
        // UI state and language are applied before super.onCreate, so views inflated later use
        // that locale.
        AppUtils.setUiState(this, true);
        String lang = AppPrefs.getLanguage(this);
        AppUtils.setLanguage(this, lang);

		Intent intent = getIntent();
        if (intent != null) {
            // When the intent lacks the extra, the previous static widget id is kept.
            at_create_shortcut.currentWidgetId = intent.getIntExtra(
                    "ccc71.at.current_widget_id",
                    at_create_shortcut.currentWidgetId);
        }

        PurchaseManager.isPurchased(this,removeAdsKey);

        super.onCreate(savedInstanceState);

        ThemeUtils.checkRootAsync(this);

        // Font scale, screen class and density are captured again on every creation, so they
        // follow configuration restarts.
        fontSize = at_application.getScale();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        xLargeScreen = AppUtils.isXLargeScreen(this);
        density = metrics.density;
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after onPostCreate lets the drawer indicator match the drawer's restored open or
		// closed state.
		if (drawerToggle !=null) drawerToggle.syncState();
	}

	@Override
	protected void onStart() {
		// The application is told about the start before the superclass runs, and about the stop
		// only after super.onStop.
		at_application.getInstance().activityStarted(this);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		at_application.getInstance().activityStopped(this);
	}
    
    @Override
    protected void onPause() {
        super.onPause();
        // Only ads that were loaded get paused.
        if (adsShown) {
            ThemeUtils.pauseAds(this);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // A finishing activity skips the refresh entirely.
        if (!isFinishing()) {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                // The action bar is recoloured on each resume, so a colour change made while the
                // activity was away shows here.
                bar.setBackgroundDrawable(new ColorDrawable(at_application.getColor()));
            }
            NavBarAdapter.refreshDrawer(this);
            // If ads are now allowed they are loaded; if they are not but were shown, they are
            // detached. Storing newShow keeps onPause and onDestroy consistent with what is on
            // screen.
            boolean newShow = StartupHelper.initialized && adsEnabled && !PurchaseManager.isPurchased(this,removeAdsKey);
            if (newShow) {
            	ThemeUtils.loadAds(this);
            }
            else if (adsShown) {
            	ThemeUtils.detachAds(this);
            }
            adsShown = newShow;
        }
    }
    
    @Override
    public final Context getContext() {
        // Callers get the application context rather than this activity.
        return getApplicationContext();
    }
    
    @Override
    public void setContentView(int layoutResID) {
    	// All three overloads end in the three-argument version. Inflating with no parent means
    	// the root's layout_ attributes are not applied.
    	setContentView(LayoutInflater.from(this).inflate(layoutResID,null), null);
    }

    @Override
    public void setContentView(View layout) {
    	setContentView(layout, null);
	}
    
    @Override
	public void setContentView(View layout, ViewGroup.LayoutParams params) {
    	// The layout is wrapped in the nav bar before it is installed, and setupDrawer runs only
    	// after the content is in place.
    	if (params!=null)
    		super.setContentView(NavBarAdapter.wrapWithNavBar(this,layout), params);
    	else
			super.setContentView(NavBarAdapter.wrapWithNavBar(this,layout));
        drawerToggle = NavBarAdapter.setupDrawer(this);
        // A ViewGroup layout is scaled directly. For a single view, scaling goes to layoutMain,
        // falling back to layoutMainNoAds when that id is absent.
        if (layout instanceof ViewGroup) {
            ThemeUtils.applyScaling(this,(ViewGroup)layout);
        } else {
            ViewGroup mainLayout = (ViewGroup) findViewById(R.id.layoutMain);
            if (mainLayout == null)
                mainLayout = (ViewGroup) findViewById(R.id.layoutMainNoAds);
            ThemeUtils.applyScaling(this,mainLayout);
        }
        // Custom themes replace button icons with those from getButtonIcons.
        if (at_application.isCustomTheme()) {
            ThemeUtils.setButtonIcons(this, getButtonIcons());
        }
    }
    
    @Override
    protected void onDestroy() {
        // Ads are detached and the application is told of the destruction before super.onDestroy
        // runs.
        if (adsShown) {
            ThemeUtils.detachAds(this);
        }
        PurchaseManager.init();
		at_application.getInstance().activityDestroyed(this);
		super.onDestroy();
    }
    
    /**
     * Called from onConfigurationChanged.
     */
    protected void onThemeRefresh() {
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Ads are detached before the configuration is handled and reloaded afterwards.
        // onThemeRefresh runs between the two, so subclasses can restyle first.
        if (adsShown) {
            ThemeUtils.detachAds(this);
        }
        super.onConfigurationChanged(newConfig);
        onThemeRefresh();
        // With a drawer, the toggle is updated, the drawer width is recomputed for the new screen
        // and a layout pass is requested.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
            ccc71_drawer_layout mDrawerLayout = (ccc71_drawer_layout) findViewById(R.id.drawer_layout);
            ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
            NavBarAdapter.setDrawerWidth(this, mDrawerList);
            mDrawerLayout.requestLayout();
        }
        if (adsShown) {
            ThemeUtils.loadAds(this);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The shared menu is added only while the menu has at most four items. For example, with
    	// two items it is appended; with five, nothing is added. Light themes use the light menu
    	// resource.
    	if (menu.size()<=4) {
            if (at_application.isLightTheme()) {
                getMenuInflater().inflate(R.menu.at_menu_light, menu);
            } else {
                getMenuInflater().inflate(R.menu.at_menu, menu);
            }
        }
        return true;
    }

    @Override
    @SuppressLint("InlinedApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        
        // The drawer toggle sees the item first, so the home button opens the drawer when one
        // exists.
        if (drawerToggle!=null && drawerToggle.onOptionsItemSelected(item)) {
        	result = true;
        }
        else {
	        final Context context = getApplicationContext();
	
	        if (id == R.id.menu_help) {
	            String url = getHelpUrl();
	            // A help URL that lacks "#main-content-area" gets that anchor appended before it
	            // is opened.
	            if (!url.endsWith("#main-content-area")) {
	                url += "#main-content-area";
	            }
	            AppUtils.openUrl(context, url);
	            result = true;
	        }
	        else if (id == android.R.id.home) {
	            // Without a drawer, home opens AppBaseActivity as an auto-closing popup and passes
	            // on the widget id, which defaults to -1. A failed start is ignored, and the item
	            // still counts as handled.
	            try {
	                Intent intent = new Intent(context, AppBaseActivity.class);
	                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                intent.putExtra(
	                        "ccc71.at.current_widget_id",
	                        getIntent().getIntExtra(
	                                "ccc71.at.current_widget_id", -1));
	                intent.putExtra("ccc71.at.popup", true);
	                intent.putExtra("ccc71.at.autoclose", true);
	                startActivity(intent);
	            } catch (Exception ex) {
	            }
	            result =  true;
	        }
	        else {
	        	result =  super.onOptionsItemSelected(item);
	        }
        }
        return result;
    }
    
    /**
     * Set when a context menu opens on a view tagged with a ShortcutItem; it stays set after the
     * menu closes and is read by the hide action.
     */
    private ccc71.at.activities.at_create_shortcut.ShortcutItem contextShortcut;
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menu_info) {
    	Object tag = view.getTag();
    	if (tag instanceof ccc71.at.activities.at_create_shortcut.ShortcutItem) {
    		contextShortcut = (ccc71.at.activities.at_create_shortcut.ShortcutItem) tag;
    	}
    	else {
    		super.onCreateContextMenu(menu, view, menu_info);
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean result = true;
    	final int id = item.getItemId();
    	// Hiding a shortcut, or resetting prefs to show all items, rebuilds the drawer so the
    	// change appears at once.
    	if (id==R.id.menu_hide_item) {
    		if (contextShortcut!=null) {
    			NavBarAdapter.setItemHidden(this,contextShortcut.id,true);
    			drawerToggle = NavBarAdapter.setupDrawer(this);
    		}
    	}
    	else if (id==R.id.menu_show_all_items) {
			NavBarAdapter.resetPrefs(this);
			drawerToggle = NavBarAdapter.setupDrawer(this);
		}
    	else if (id==R.id.menu_hide_all_item) {
    		// The whole nav bar is hidden only after the user confirms. drawerToggle is then
    		// cleared so later handlers skip the drawer.
    		YesNoDialog.Callback listener = new YesNoDialog.Callback() {
				@Override
				public final void onResult(boolean confirmed) {
		    		if (confirmed) {
		    			NavBarAdapter.hideNavBar(BaseActivity.this);
		    			drawerToggle = null;
		    		}
				}
			};
			new YesNoDialog(this,-1,R.string.text_confirm_remove_nav_bar,listener);
    	}
    	else {
    		result = super.onContextItemSelected(item);
    	}
		return result;
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While getSupportActionBar() is null, Menu key down and up are both consumed, so no default handling
		// runs.
		if (keyCode==KeyEvent.KEYCODE_MENU && getSupportActionBar()==null) {
    		// there's no action bar!
    		return true;
    	}
		return super.onKeyDown(keyCode, event);
	}
 
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if (keyCode==KeyEvent.KEYCODE_MENU && getSupportActionBar()==null) {
    		// there's no action bar!
    		return true;
    	}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onInitDone(PermissionCallback permissionCallback) {
		// Null until onInitDone is called. Afterwards it is handed to PermissionUtils with every
		// permission result.
		this.permissionCallback = permissionCallback;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionUtils.handlePermissionResult(this,grantResults,permissions,permissionCallback);
	}
}

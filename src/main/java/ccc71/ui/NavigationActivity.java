/*
 * Wraps whatever content view the activity sets in a navigation drawer layout and keeps the drawer
 * toggle in step with the lifecycle. The toggle comes from NavBarAdapter.setupDrawer. It is synced
 * in onPostCreate, resized on configuration changes, refreshed on resume, and rebuilt whenever
 * drawer items are hidden or restored. Action bar home opens AppBaseActivity as an auto-closing
 * popup. Help opens the URL from getHelpUrl. Drawer context menus take three steps:
 * onCreateContextMenu records the long-pressed shortcut in pendingShortcut, onContextItemSelected
 * acts on it, and onContextMenuClosed clears it.
 */
package ccc71.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import ccc71.base3.ThemeUtils;
import ccc71.base3.BaseLicensedActivity;
import ccc71.at.activities.at_create_shortcut;
import ccc71.at.at_application;
import ccc71.at.AppBaseActivity;
import app.billing.AppUtils;
import ccc71.base3.NavBarAdapter;
import ccc71.pmw2.R;
import ccc71.utils.widgets.ccc71_drawer_layout;

public abstract class NavigationActivity extends BaseLicensedActivity implements ThemeUtils.TabCallback
{

	/**
	 * Null until a content view is set, and null again after the whole navigation bar is hidden,
	 * so every use checks for null first.
	 */
	private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    // The theme is applied before super.onCreate so that every view inflated afterwards uses
	    // it.
	    setTheme(AppUtils.getAppTheme());             
	    super.onCreate(savedInstanceState);
	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null)
	    {
	    	// Within the mask of logo, home and home-as-up, this turns show-home and home-as-up on
	    	// and use-logo off.
	    	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
	    }
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (drawerToggle != null)
        	drawerToggle.syncState();
	}
	@Override
	public void setContentView(int resId) 
	{
	    // Inflating with no parent lets the layout go through the View overload, so resource
	    // layouts are wrapped in the drawer as well.
	    setContentView(getLayoutInflater().inflate(resId, null));
	}

	@Override
	public void setContentView(View view)
	{
		super.setContentView(NavBarAdapter.wrapWithNavBar(this, view));
		// Called only after the wrapped view has become the content, and each call replaces any
		// earlier toggle.
		drawerToggle = NavBarAdapter.setupDrawer(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null)
		{
			// Pass any configuration change to the drawer toggle
        	drawerToggle.onConfigurationChanged(newConfig);
        	
        	// resize the drawer to adapt to screen orientation
        	ccc71_drawer_layout drawerLayout = (ccc71_drawer_layout) findViewById(R.id.drawer_layout);
        	// The drawer list width is recomputed for the new orientation, and requestLayout makes
        	// the drawer layout apply it.
        	ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        	NavBarAdapter.setDrawerWidth(this, drawerList);
        	drawerLayout.requestLayout();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Picks the menu resource that matches the light or dark theme.
		if (at_application.isLightTheme())
			getMenuInflater().inflate(R.menu.at_menu_light, menu);
		else getMenuInflater().inflate(R.menu.at_menu, menu);
		return true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilds the drawer state each time the activity comes back to the foreground.
		NavBarAdapter.refreshDrawer(this);
	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) 
        {
          // The toggle consumed the event, which means the home icon opened or closed the drawer.
          return true;
        }
        // Handle your other action bar items...
        int menuId = item.getItemId();                
        if (menuId == android.R.id.home) 
        {
        	Log.w("android_tuner", "Showing main popup now!");
        	try
        	{
	    	    // NO_HISTORY keeps the popup out of the back stack, and SINGLE_TOP reuses it if it
	    	    // is already on top. The widget id is copied from the launching intent and
	    	    // defaults to -1.
	    	    Intent intent = new Intent(getApplicationContext(), AppBaseActivity.class);
	    	    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            intent.putExtra("ccc71.at.current_widget_id", getIntent().getIntExtra("ccc71.at.current_widget_id", -1));
		        intent.putExtra("ccc71.at.popup", true);
		        intent.putExtra("ccc71.at.autoclose", true);	
	    	    startActivity(intent);
        	}
        	catch(Exception e) {}
            return true;
        }
        else if (menuId == R.id.menu_help) 
        {                
            Log.v("android_tuner", "Using current fragment activity  to show help page");
            String url;
            try
            {
            	// Any exception here, including a null URL failing on endsWith, falls back to the
            	// fixed page below. The anchor is appended only when the URL does not already end
            	// with it.
            	url = getHelpUrl();
        		if (!url.endsWith("#main-content-area"))
        			url += "#main-content-area";
            }
            catch(Exception e)
            {
            	url = "http://www.helpsite.example/android/?q=node/456#main-content-area";
            }
        	AppUtils.openUrl(getApplicationContext(), url);
            return true;
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Drawer entries carry their ShortcutItem as the view tag. Any other view gets the default
		// context menu handling.
		Object o = v.getTag();
		if (o instanceof at_create_shortcut.ShortcutItem)
		{
			// special processing for navigation bar context menu
			Log.w("android_tuner", "Context menu opened for shortcut");
			pendingShortcut = (at_create_shortcut.ShortcutItem) o;
		}
		else
			super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) 
	{
		super.onContextMenuClosed(menu);
		// Clearing the shortcut here stops a later, unrelated menu from acting on a stale drawer
		// item.
		pendingShortcut = null;
	}
	

	/**
	 * Set only while a drawer item's context menu is open.
	 */
	private at_create_shortcut.ShortcutItem pendingShortcut;
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		if (item.getItemId() == R.id.menu_hide_item)
		{
			// Hide needs the shortcut recorded by onCreateContextMenu. The item is marked hidden
			// through NavBarAdapter, and the drawer is rebuilt so the entry disappears.
			if (pendingShortcut != null)
			{
				// this is a navigation drawer item
				NavBarAdapter.setItemHidden(this, pendingShortcut.id, true);
				Log.w("android_tuner", "Context menu item HIDE selected shortcut " + pendingShortcut.id);
				drawerToggle = NavBarAdapter.setupDrawer(this);
				pendingShortcut = null;
			}
			else 
				Log.e("android_tuner", "Context menu item HIDE selected without shortcut");
			return true;
		}
		else if (item.getItemId() == R.id.menu_show_all_items)
		{
			Log.w("android_tuner", "Context menu item SHOW ALL selected");

			// Resets the drawer preferences so every shortcut shows again, then rebuilds the
			// drawer and its toggle.
			NavBarAdapter.resetPrefs(this);
			pendingShortcut = null;
			drawerToggle = NavBarAdapter.setupDrawer(this);
			return true;
		}
		else if (item.getItemId() == R.id.menu_hide_all_item)
		{
			// The dialog returns at once and true is returned straight away. The actual hiding
			// happens later, in the callback, and only on a yes.
			new ccc71.colorpicker.YesNoDialog(this, 
				-1, R.string.text_confirm_remove_nav_bar, 
				new ccc71.colorpicker.YesNoDialog.Callback()
				{
					@Override
					public final void onResult(boolean value) 
					{ 
						if (value)
						{
							NavBarAdapter.hideNavBar(NavigationActivity.this);
							// With the toggle null, later lifecycle and menu calls skip all drawer
							// handling.
							drawerToggle = null;
						}
					}
				}
			);
			return true;
		}
		// Any other item drops the pending shortcut before deferring to the base class.
		pendingShortcut = null;
		return super.onContextItemSelected(item);
	}
}

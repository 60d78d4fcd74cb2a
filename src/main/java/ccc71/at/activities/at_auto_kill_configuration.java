/*
 * Shows installed apps as a checkable grid and saves each check change to BatteryInfo as an
 * enabled or disabled package. onCreate shows a loading layout, builds the app list in a
 * background task, then swaps in the grid with an AppListAdapter on the UI thread. The adapter
 * fills rows, loads missing icons in the background and writes every toggle straight through
 * BatteryInfo.save. The activity and its background work share apps and iconLoader; onDestroy
 * closes the icon database under its lock and nulls it, and the loading loop checks for that to
 * stop early.
 */
package ccc71.at.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ccc71.apps.AppEntry;
import ccc71.apps.AppUtils;
import ccc71.at.data.BatteryInfo;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.services.at_service;
import ccc71.database.PackageIconDatabase;
import ccc71.pmw2.R;
import ccc71.base3.BaseActivity;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.widgets.ccc71_check_box;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class at_auto_kill_configuration extends BaseActivity {
	/**
	 * Row model: an app entry plus whether its check box is on.
	 */
	static final class AppListItem extends AppEntry {
		public boolean checked;

		private AppListItem() {
		}
	}

	static final class AppListAdapter extends BaseAdapter implements
			CompoundButton.OnCheckedChangeListener {
		/**
		 * Holds the application context weakly; once it is cleared, getView returns placeholder
		 * views and check changes are ignored.
		 */
		WeakReference<Context> contextRef;
		ArrayList<AppListItem> items;
		PackageIconDatabase iconLoader;
		int normalColor;
		int highlightColor;

		public AppListAdapter(at_auto_kill_configuration activity,
				ArrayList<AppListItem> apps, PackageIconDatabase iconLoader) {
			this.iconLoader = iconLoader;
			this.contextRef = new WeakReference<Context>(activity
					.getApplicationContext());
			this.items = apps;
			normalColor = AppPrefs.getNormalColor(activity);
			highlightColor = AppPrefs.getHighlightColor(activity);
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Keyed by the row's ImageView, so a recycled row cancels the icon load still pending for
		 * its previous app before starting a new one.
		 */
		private HashMap<View, BackgroundTask<Void, Void, Void>> loadingTasks = new HashMap<View, BackgroundTask<Void, Void, Void>>();

		@SuppressLint({ "InlinedApi", "InflateParams" })
		@Override
		public final View getView(final int position, View convertView,
				ViewGroup parent) {
			Context context = contextRef.get();
			if (context == null) {
				// With no context left, returns an empty view rather than null, since the grid
				// needs a View for every position.
				if (convertView == null && parent != null)
					return new View(parent.getContext());
				return convertView;
			}

			ImageView image;
			TextView text;
			CheckBox checkbox;
			LinearLayout layout;
			// Reuses a recycled row by looking up its child views; otherwise inflates a new row
			// without attaching it to the parent.
			if (convertView != null) {
				layout = (LinearLayout) convertView;
				image = (ImageView) layout.findViewById(R.id.image);
				text = (TextView) layout.findViewById(R.id.name);
				checkbox = (ccc71_check_box) layout.findViewById(R.id.cb_enable);
			} else {
				LayoutInflater vi = LayoutInflater.from(context);
				layout = (LinearLayout)vi.inflate(R.layout.at_auto_kill_item, parent, false);
				image = (ImageView) layout.findViewById(R.id.image);
				text = (TextView) layout.findViewById(R.id.name);
				checkbox = (ccc71_check_box) layout.findViewById(R.id.cb_enable);
			}
			final AppListItem info = items.get(position);
			if (info != null) {
				if (info.icon != null) {
					image.setImageDrawable(info.icon);
				} else {
					image.setImageResource(R.drawable.loading);
					if (loadingTasks.containsKey(image)) {
						loadingTasks.get(image).cancel(true);
					}
					loadingTasks.put(image,
							new BackgroundTask<Void, Void, Void>() {

								@Override
								public final Void doInBackground(Void... args) {
									if (iconLoader != null) {
										info.icon = iconLoader.getIcon(
												info.appInfo.packageName,
												AppUtils.getApkPath(info.appInfo));
									}
									return null;
								}

								@Override
								public final void onPostExecute(Void result) {
									image.setImageDrawable(info.icon);
								}

							}.execute2(new Void[0]));
					if (iconLoader != null)
						info.icon = iconLoader.getIcon(
								info.appInfo.packageName, info.appInfo.sourceDir);
				}
				text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				text.setText(info.label);

				// The listener is removed before setChecked so restoring the saved state on a
				// recycled row does not fire onCheckedChanged and rewrite BatteryInfo.
				checkbox.setOnCheckedChangeListener(null);
				checkbox.setChecked(items.get(position).checked);
				checkbox.setOnCheckedChangeListener(this);
				// The tag carries the position that onCheckedChanged uses to find the item.
				checkbox.setTag(Integer.valueOf(position));
				checkbox.setVisibility(View.VISIBLE);
				layout.setTag(info);
				// System apps are drawn in the highlight color.
				if (info.isSystemApp) {
					text.setTextColor(highlightColor);
				} else {
					text.setTextColor(normalColor);
				}
			}
			return layout;
		}

		@Override
		public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
			Context context = contextRef.get();
			if (context == null)
				return;

			int pos = (Integer) button.getTag();
			AppListItem item = items.get(pos);
			item.checked = isChecked;
			// Each toggle loads a fresh BatteryInfo, changes one package and saves at once, so the
			// stored state follows every click.
			BatteryInfo battery = new BatteryInfo(context);
			if (isChecked)
				battery.enable(item.packageName);
			else
				battery.disable(item.packageName);
			battery.save();
		}
	};

	ArrayList<AppListItem> apps;
	GridView appGrid;
	private PackageIconDatabase iconLoader = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_loading);

		iconLoader = new PackageIconDatabase(getApplicationContext(),
				getPackageManager());

		new BackgroundTask<Activity, Void, Void>() {
			@Override
			public final void onPostExecute(Void result) {
				// Skips UI setup if the activity finished while the list was loading.
				if (at_auto_kill_configuration.this.isFinishing() == false) {
					if (apps == null || apps.size() == 0) {
						// nothing to show, so bail out
						finish();
						return;
					}
					setContentView(R.layout.at_auto_kill_configuration);
					// application grid
					appGrid = (GridView) findViewById(R.id.gv_list);
					// Two columns only in landscape on large or bigger screens; otherwise one
					// column, and label2 is hidden.
					if (at_auto_kill_configuration.this.getResources()
							.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
							&& (at_auto_kill_configuration.this.getResources()
									.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
						appGrid.setNumColumns(2);
					} else {
						appGrid.setNumColumns(1);
						findViewById(R.id.label2).setVisibility(View.GONE);
					}
					appGrid.setAdapter(new AppListAdapter(
							at_auto_kill_configuration.this, apps, iconLoader));
				}
			}

			@Override
			public final Void doInBackground(Activity... param) {

				// Builds one row per installed app, skipping this app itself, and stores every
				// disable made along the way with a single save after the loop.
				PackageManager pm = getPackageManager();
				Context ctx = getApplicationContext();
				BatteryInfo battery = new BatteryInfo(ctx);

				// fill the picker
				List<ApplicationInfo> appList = pm.getInstalledApplications(0);
				int size = appList.size();
				final PackageIconDatabase loader = iconLoader;
				ArrayList<AppListItem> list = new ArrayList<AppListItem>(size);

				for (int i = 0; i < size; i++) {
					if (appList.get(i).packageName.equals(ctx
							.getApplicationInfo().packageName))
						continue;

					AppListItem appEntry = new AppListItem();
					appEntry.appInfo = appList.get(i);
					appEntry.isSystemApp = AppUtils.isSystemApp(appEntry.appInfo);
					// Holds the icon database lock while reading the label and returns early once
					// onDestroy has nulled the field under the same lock.
					synchronized (loader) {
						if (iconLoader == null)
							return null;
						appEntry.label = loader.getAppLabel(appEntry.appInfo);
					}
					appEntry.packageName = appEntry.appInfo.packageName;

					// User apps start checked; a system app starts checked only if protected, and
					// an unprotected one is disabled in BatteryInfo here. A protected system app
					// that is also excluded ends unchecked yet is not disabled, since only the
					// unprotected branch calls disable.
					boolean isEnabled = true;
					if (appEntry.isSystemApp) {
						if (BatteryInfo.isProtected(appEntry.packageName)) {
							isEnabled = true;
						} else {
							// unprotected system apps are disabled right away
							isEnabled = false;
							battery.disable(appEntry.packageName);
						}
					}

					// excluded apps stay unchecked
					if (isEnabled && BatteryInfo.isExcluded(appEntry.packageName)) {
						isEnabled = false;
					}

					appEntry.checked = isEnabled;
					list.add(appEntry);
				}
				battery.save();

				// Sorts by AppEntry's natural order before publishing the list to apps for
				// onPostExecute.
				Collections.sort(list);
				apps = list;
				return null;
			}

		}.executeSerial(new Activity[]{at_auto_kill_configuration.this});
	}

	@Override
	public final void onThemeRefresh() {
		// Nothing to lay out before the grid exists.
		if (appGrid == null)
			return;

		int cols = appGrid.getNumColumns();
		Log.v("android_tuner", "Configuration changed with orientation: "
				+ getResources().getConfiguration().orientation
				+ " and columns " + cols
				+ " and layout "
				+ (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {

			// Returns early when the column count already fits; otherwise a new adapter is set so
			// the grid rebuilds its rows.
			if (cols == 2) return;
			appGrid.setNumColumns(2);
		} else {
			if (cols == 1) return;
			appGrid.setNumColumns(1);
		}
		appGrid.setAdapter(new AppListAdapter(
				at_auto_kill_configuration.this, apps, iconLoader));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		at_service.update(this, 12);
		appGrid = null;
		apps = null;
		// Closes and nulls the icon database under its own lock, the same lock the loading loop
		// holds while reading labels.
		synchronized (iconLoader) {
			iconLoader.close2();
			iconLoader = null;
		}
	}
}

/*
 * Loads the installed apps off the main thread into a sorted list, shows them in a ListView and
 * returns the tapped one. The loader task and onDestroy share iconLoader under a lock on the
 * activity. onDestroy closes the loader and sets it to null, and the task then stops. The apps
 * list is filled in one step before the adapter exists, and afterwards the adapter and onItemClick
 * only read it, using positions as direct indices.
 */
package ccc71.at.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ccc71.apps.AppEntry;
import ccc71.apps.AppUtils;
import ccc71.database.PackageIconDatabase;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;

/**
 * Lets the user pick one installed app and returns it to the caller (at_create_shortcut, for the
 * shortcuts that act on an app): "ccc71.at.packagename", "ccc71.at.app.name" and the app icon as
 * PNG bytes in "ccc71.at.icon". With "ccc71.at.exclude.self" this app is not listed.
 */
public class AppPickerActivity extends Activity implements AdapterView.OnItemClickListener {

    private final ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
    private PackageIconDatabase iconLoader = null;
    private ListView appList;

    private final class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, since the list does not change after the adapter is
            // set.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is rebound in full: icon, label and tag are set each time, so nothing
            // from its previous entry stays.
            if (row == null)
                row = LayoutInflater.from(AppPickerActivity.this).inflate(R.layout.at_auto_kill_item, parent, false);
            AppEntry entry = apps.get(position);
            ((ImageView) row.findViewById(R.id.image)).setImageDrawable(entry.icon);
            ((TextView) row.findViewById(R.id.name)).setText(entry.label);
            // The auto-kill row layout has a check box that means nothing here, so it is hidden
            // when the layout has one.
            View check = row.findViewById(R.id.cb_enable);
            if (check != null)
                check.setVisibility(View.GONE);
            row.setTag(entry);
            return row;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(app.billing.AppUtils.getDialogTheme());
        setContentView(R.layout.at_loading);
        setTitle(R.string.text_select_shortcut);

        final boolean excludeSelf = getIntent().getBooleanExtra("ccc71.at.exclude.self", false);
        iconLoader = new PackageIconDatabase(getApplicationContext(), getPackageManager());

        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                PackageManager pm = getPackageManager();
                String self = getPackageName();
                List<ApplicationInfo> installed = pm.getInstalledApplications(0);
                ArrayList<AppEntry> list = new ArrayList<AppEntry>(installed.size());
                for (ApplicationInfo info : installed) {
                    if (excludeSelf && self.equals(info.packageName))
                        continue;
                    AppEntry entry = new AppEntry();
                    entry.appInfo = info;
                    entry.packageName = info.packageName;
                    // Locked with onDestroy. Once the activity is destroyed, the loader is closed
                    // and null, and the task returns at once without adding any entry, which
                    // leaves apps empty.
                    synchronized (AppPickerActivity.this) {
                        if (iconLoader == null)
                            return null;
                        entry.label = iconLoader.getAppLabel(info);
                        entry.icon = iconLoader.getIcon(info.packageName, AppUtils.getApkPath(info));
                    }
                    list.add(entry);
                }
                // The list is sorted in AppEntry's own order while still local, then copied into
                // apps in one addAll, before onPostExecute creates the adapter.
                Collections.sort(list);
                synchronized (apps) {
                    apps.addAll(list);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A finishing activity gets no list; otherwise the loading layout is replaced by
                // the list view.
                if (isFinishing())
                    return;
                appList = new ListView(AppPickerActivity.this);
                appList.setAdapter(new AppAdapter());
                appList.setOnItemClickListener(AppPickerActivity.this);
                setContentView(appList);
            }
        }.execute2();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppEntry entry = apps.get(position);
        Intent data = new Intent();
        data.putExtra("ccc71.at.packagename", entry.packageName);
        data.putExtra("ccc71.at.app.name", entry.label);
        // The icon extra is added only when the drawable can be turned into PNG bytes, so callers
        // must allow it to be absent.
        byte[] icon = toPng(entry.icon);
        if (icon != null)
            data.putExtra("ccc71.at.icon", icon);
        setResult(RESULT_OK, data);
        finish();
    }

    private static byte[] toPng(Drawable icon) {
        // A drawable with no intrinsic size (width or height of 0 or less) can't size a bitmap, so
        // null is returned. For example, a 48x48 icon is drawn into a 48x48 ARGB bitmap.
        if (icon == null || icon.getIntrinsicWidth() <= 0 || icon.getIntrinsicHeight() <= 0)
            return null;
        Bitmap bmp = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect; the bitmap is recycled once its
        // bytes are in the stream.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        bmp.recycle();
        return out.toByteArray();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This uses the same lock as the loader task, so the loader is not closed in the middle of
        // a label or icon lookup.
        synchronized (this) {
            if (iconLoader != null) {
                iconLoader.close2();
                iconLoader = null;
            }
        }
    }
}

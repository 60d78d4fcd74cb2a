/*
 * Lets the user pick a file or, when foldersOnly is set, a folder, from a drop-down of the
 * starting path and mount points above a grid of folder entries. show() builds the views and
 * starts the first loadDirectory, which clears the entry list and lists the folder in a
 * BackgroundTask. In onPostExecute the task refills the list and hands a copy to a new
 * BrowserAdapter. Clicking a folder or choosing a drop-down item loads it again. Clicking a file,
 * or OK in folder mode, passes the path to chooserCallback.setDataset and marks the dialog
 * selected, and dismissal without a selection resets the callback.
 */
package ccc71.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import ccc71.base3.PermissionCallback;
import ccc71.base3.ThemeUtils;
import ccc71.dialog.ThemedDialog;
import ccc71.dialogs2.BaseDialog;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.widgets.ContentHost;
import ccc71.utils.widgets.ccc71_browser_item;
import ccc71.utils.widgets.ccc71_drop_down;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import app.support.StorageHelper;
import app.billing.AppUtils;
import tuner.at.data.at_mount_info;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public final class FileBrowserDialog extends ThemedDialog
        implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemClickListener, ccc71.utils.widgets.OnItemSelectedListener {
    /**
     * Folder last passed to loadDirectory; the background listing, the OK button, the explorer
     * intent and the adapter's ".." test all read it.
     */
    private FileInfo currentDir;
    public ccc71_drop_down dropDown;
    private GridView gridView;
    /**
     * Besides hiding the drop-down in show(), false also drops the parent entry and stops folders
     * from being listed as folders.
     */
    public boolean dropDownVisible = true;
    /**
     * Read only in show(), so it must be set before the dialog is shown.
     */
    public boolean showFavs = false;
    public boolean showNet = false;
    private View favsButton;
    private View netButton;
    private boolean foldersOnly = false;
    private String title = null;
    private ContentHost chooserCallback = null;
    private String initialPath = null;
    /**
     * Cleared and refilled on every load; each adapter takes its own copy, so a grid already on
     * screen is not affected by the next clear.
     */
    private ArrayList<FileInfo> entries = new ArrayList<FileInfo>();
    /**
     * Null accepts everything; when set it is applied to folders and files alike.
     */
    public FilenameFilter filenameFilter = null;
    private int numColumns = 1;
    /**
     * Set only when a path has been delivered to chooserCallback, so onDismiss knows not to reset
     * it.
     */
    private boolean selected = false;
    private final int[][] buttonIcons = {
            {R.id.button_net, R.drawable.location_web_site, R.drawable.location_web_site_light},
            {R.id.button_favs, R.drawable.collections_collection, R.drawable.collections_collection_light}
    };

    public FileBrowserDialog(Activity parent, String title, String initialPath, boolean foldersOnly, ContentHost chooserCallback) {
        super(parent);
        this.title = title;
        this.foldersOnly = foldersOnly;
        this.chooserCallback = chooserCallback;
        this.initialPath = initialPath;

        if (this.title != null)
            setTitle(this.title);
    }

    @Override
    @SuppressLint("InlinedApi")
    public final void show() {
        //inflate the main gui
        LinearLayout mainDialog = new LinearLayout(activity);
        mainDialog.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.at_browse, mainDialog, true);
        dropDown = (ccc71_drop_down)mainDialog.findViewById(R.id.dd_sds);
        dropDown.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        dropDown.setSingleLine();
        gridView = (GridView)mainDialog.findViewById(R.id.gv_list);
        gridView.setNumColumns(numColumns);
        favsButton = mainDialog.findViewById(R.id.button_favs);
        netButton = mainDialog.findViewById(R.id.button_net);

        if (!showFavs)
            favsButton.setVisibility(View.GONE);
        if (!showNet)
            netButton.setVisibility(View.GONE);

        at_mount_info mount_info = new at_mount_info(activity);
        String sds[] = mount_info.getMountPoints();

        // Slot 0 is initialPath and the mount points follow, so two mount points give a
        // three-entry array.
        int i = 1;
        String paths[] = new String[sds.length + 1];
        paths[0] = initialPath;
        for (String sd : sds)
            paths[i++] = sd;
        dropDown.setEntries(paths);
        dropDown.setOnItemSelectedListener(this);

        if (!dropDownVisible)
            dropDown.setVisibility(View.GONE);

        gridView.setOnItemClickListener(this);

        // In folder mode a button bar is added so the shown folder can be confirmed; in file mode
        // clicking a file ends the dialog instead.
        if (foldersOnly) {
            View buttonLayout = AppUtils.createButtonBar(activity, this);
            mainDialog.addView(buttonLayout);
        }

        if (title != null)
            setTitle(title);
        setContentView(mainDialog);

        if (title != null)
            setTitle(title);
        setCancelable(true);
        setOnDismissListener(this);

        // Listing starts before super.show(), and a null initialPath falls back to the root "/".
        if (initialPath == null)
            loadDirectory(FileEntries.fromPath("/"));
        else
            loadDirectory(FileEntries.fromPath(initialPath));
        super.show();

        //set dialog size
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            int heightPixels = metrics.heightPixels;
            // Integer arithmetic: on a 1920-pixel-high screen the dialog gets 1536 pixels, with
            // wrapped width.
            int h = heightPixels * 4 / 5;
            //-2 == ViewGroup.LayoutParams.WRAP_CONTENT
            dialogWindow.setLayout(-2, h);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Folders open in place and files end the dialog. If starting the load throws, the dialog
        // falls back to initialPath or "/"; errors raised later in the background listing are not
        // caught here.
        FileInfo info = (FileInfo) parent.getItemAtPosition(position);
        if (info.isDirectory()) {
            try {
                loadDirectory(info);
            } catch (Exception e) {
                if (initialPath == null)
                    loadDirectory(FileEntries.fromPath("/"));
                else
                    loadDirectory(FileEntries.fromPath(initialPath));
            }
        } else {
            chooserCallback.setDataset(FileEntries.fromPath(info.getPath()));
            selected = true;
            dismiss();
        }
    }

    /**
     * Resets state at once, then moves the file system work into BackgroundWork so only
     * onPostExecute touches the list and the grid.
     */
    private synchronized void loadDirectory(final FileInfo dir) {
        currentDir = dir;
        entries.clear();

        // When the activity implements TabCallback, a permission callback is registered that
        // reloads the same folder once access is granted.
        if (activity instanceof ThemeUtils.TabCallback) {
            ((ThemeUtils.TabCallback) activity).onInitDone(new PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (granted)
                        loadDirectory(dir);
                }
            });
        }

        StorageHelper.grantSdAccess(activity, dir.getPath(), 0);

        //rename the first entry to the current dir if picking folders only
        if (foldersOnly) {
            // In folder mode, slot 0 of the drop-down is overwritten with the current folder's
            // label and selected, so it names the folder being shown. This relies on the entries
            // that show() set.
            dropDown.getEntries()[0] = currentDir.getLabel();
            dropDown.setEntries(dropDown.getEntries());
            dropDown.setSelected(0);
        }

        class BackgroundWork extends BackgroundTask {
            FileInfo[] children;
            FileInfo parent;

            @Override
            protected Object doInBackground(Object[] arg0) {
                // Lists a fresh FileInfo built from currentDir's full path, read when the task
                // runs rather than when it was created.
                children = FileEntries.fromPath(currentDir.getFullPath()).listChildren();
                parent = currentDir.getParent();

                if (parent != null) {
                    //trigger caching of parent
                    parent.isDirectory();
                }

                if (children != null) {
                    //trigger caching of subdirectories
                    for (FileInfo child : children) {
                        child.isDirectory();
                        child.getIconResId();
                    }
                    // Sorted by FileInfo's natural ordering, which then fixes the order of folders
                    // and of files in onPostExecute.
                    Arrays.sort(children);
                }

                return null;
            }

            /**
             * Builds the list in this order: the parent (only when dropDownVisible is true), then
             * folders, then files, each group keeping the sorted order. A null children array
             * leaves at most the parent entry.
             */
            @Override
            protected void onPostExecute(Object result) {
                //parent folder
                if (parent != null) {
                    if (dropDownVisible)
                        entries.add(parent);
                }

                //entries of the current folder
                ArrayList<FileInfo> dirs = new ArrayList<FileInfo>();
                ArrayList<FileInfo> files = new ArrayList<FileInfo>();
                if (children != null) {
                    for (FileInfo child : children) {
                        File file = new File(child.getPath());
                        //if a name filter was set, use it
                        if (filenameFilter == null || filenameFilter.accept(file.getParentFile(), file.getName())) {
                            // With dropDownVisible false, a folder falls into the file group
                            // unless foldersOnly is set. With foldersOnly true and dropDownVisible
                            // false, nothing is added and the grid stays empty.
                            if (child.isDirectory() && dropDownVisible)
                                dirs.add(child);
                            else if (!foldersOnly)
                                files.add(child);
                        }
                    }

                    //folder entries
                    for (FileInfo dir : dirs)
                        entries.add(dir);

                    if (!foldersOnly) {
                        //file entries
                        for (FileInfo file : files) {
                            entries.add(file);
                        }
                    }
                }

                //when done, load the entries into the grid
                if (gridView != null) {
                    gridView.setAdapter(new BrowserAdapter(FileBrowserDialog.this));
                }
            }
        }

        //run the rest of the scans in another thread
        BackgroundWork bgw = new BackgroundWork();
        bgw.execute(new Void[0]);
    }

    @Override
    public void onItemSelected(ccc71_drop_down parent, int position) {
        // Any drop-down entry, such as the initial path or a mount point, is loaded as a folder
        // through FileEntries.fromPath.
        FileInfo newDir = FileEntries.fromPath(parent.getSelectedEntry());
        loadDirectory(newDir);
    }

    /**
     * button1 confirms the shown folder, and button2 closes without a result, so onDismiss resets
     * the callback. net and favs do nothing. Any other id opens the current folder in BaseDialog
     * with ACTION_VIEW, as a parsed URI when the path contains ':' and as a file URI otherwise,
     * and failures are logged.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == android.R.id.button1) {//browse ok button clicked
            chooserCallback.setDataset(FileEntries.fromPath(currentDir.getPath()));
            selected = true;
            dismiss();
        } else if (id == android.R.id.button2) {//browse cancel button clicked
            dismiss();
        } else if (id == R.id.button_net) {
            //no action
        } else if (id == R.id.button_favs) {
            //no action
        } else {
            try {
                Intent intent = new Intent(getContext(), BaseDialog.class);
                intent.setAction(Intent.ACTION_VIEW);
                String path = currentDir.getPath();
                if (path.contains(":"))
                    intent.setData(Uri.parse(path));
                else {
                    File file = new File(path);
                    intent.setData(Uri.fromFile(file));
                }
                getContext().startActivity(intent);
            } catch (Exception ex) {
                Log.e("android_tuner", "Failed to start explorer activity", ex);
            }
        }
    }

    /**
     * Runs on every dismissal, whether by Cancel, back or a delivered result; the reset happens
     * only when nothing was delivered.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (chooserCallback != null && !selected) {
            chooserCallback.reset();
        }
    }

    /**
     * Holds a snapshot of the dialog's entries and only a weak reference to the dialog, so the
     * adapter alone does not keep the dialog reachable. Item ids are simply positions.
     */
    private static final class BrowserAdapter extends BaseAdapter {
        private ArrayList<FileInfo> items = new ArrayList<FileInfo>();
        WeakReference<FileBrowserDialog> ownerRef;

        BrowserAdapter(FileBrowserDialog owner) {
            this.ownerRef = new WeakReference<FileBrowserDialog>(owner);

            for (FileInfo item : owner.entries) {
                items.add(item);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            FileBrowserDialog owner = ownerRef.get();
            if (owner == null) {
                if (convertView == null && parent != null) {
                    view = new View(parent.getContext());
                }
                return view;
            }
            FileInfo fileInfo = items.get(position);
            int icon = fileInfo.getIconResId();
            String fileName = fileInfo.getName();

            //show the parent entry as ".."
            if (position == 0 && (
                    (fileInfo.getParent() == null) ||
                            (fileInfo.getParent().getFullPath().compareTo(owner.currentDir.getFullPath()) != 0))) {

                //default to the chooser icon
                icon = owner.chooserCallback.getCount();

                fileName = "..";
            }
            ccc71_browser_item browserItem;
            // A recycled view is reused by updating its icon and name rather than building a new
            // item.
            if (convertView == null) {
                browserItem = new ccc71_browser_item(owner.activity, icon, fileName);
                view = browserItem;
            } else {
                browserItem = (ccc71_browser_item) convertView;
                view = browserItem;
                browserItem.setIconResId(icon);
                browserItem.setFileName(fileName);
            }
            //let the grid handle the clicks
            browserItem.setFocusable(false);
            browserItem.setClickable(false);
            return view;
        }
    }
}

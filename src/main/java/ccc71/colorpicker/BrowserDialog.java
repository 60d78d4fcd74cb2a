/*
 * Shows a file browser dialog that lets the user pick a file or, in folder mode, confirm the
 * current folder, and passes the choice to the DataProvider through addData. show() builds the
 * layout, fills the drop-down with the start path followed by the mount paths, and loads the first
 * folder. loadFolder lists the children on a background task, then rebuilds the shared entries
 * list on the UI thread, and BrowserAdapter draws a copy of that list. Clicking an entry whose
 * isLink() is true opens it through loadFolder; any other entry ends the dialog. The currentFile
 * field marks the newest request, so listings that finish late are dropped.
 */
package ccc71.colorpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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

import ccc71.at.data.at_mount_info;
import ccc71.archive2.FileFactory;
import ccc71.archive2.FileItem2;
import app.billing.AppUtils;
import app.billing.FileOps;
import ccc71.dialog.ThemedDialog;
import ccc71.dialogs.BaseDialog;
import ccc71.ui.AccessVerifier;
import ccc71.ui.Callback;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.widgets.DataProvider;
import ccc71.utils.widgets.ccc71_browser_item;
import ccc71.utils.widgets.ccc71_drop_down;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public final class BrowserDialog extends ThemedDialog implements
        DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemClickListener, ccc71.utils.widgets.OnItemSelectedListener {
    /**
     * Each row holds a button view id followed by two drawable ids.
     */
    private final int[][] buttonResources = {
            {R.id.button_net, R.drawable.location_web_site, R.drawable.location_web_site_light},
            {R.id.button_favs, R.drawable.collections_collection, R.drawable.collections_collection_light}
    };
    private GridView gridView;
    private String rootPath;
    public ccc71_drop_down dropDown;
    /**
     * The folder most recently passed to loadFolder. Background results for any other folder are
     * discarded, and both the confirm button and the external-view branch use its path.
     */
    private FileItem2 currentFile;
    /**
     * When true, files are left out of the listing, a button bar is added so the folder can be
     * confirmed, and drop-down entry 0 follows the current folder.
     */
    private boolean foldersOnly;
    private String title;
    public boolean showFolders = true;
    public boolean showFavsButton = false;
    public boolean showNetButton = false;
    private View favsButton;
    private View netButton;
    private DataProvider chooserCallback;
    /**
     * Rebuilt by loadFolder. A grid position indexes this list, and the parent comes first when it
     * is shown.
     */
    private ArrayList<FileItem2> entries = new ArrayList<>();
    public FilenameFilter filter = null;
    private int columns = 1;
    /**
     * Set just before dismiss() on a selection, so that onDismiss leaves the provider's data in
     * place.
     */
    private boolean fileChosen = false;

    /**
     * Only stores the settings; the view is built later in show().
     */
    public BrowserDialog(Activity activity, String title,
                         String rootPath, boolean foldersOnly, DataProvider chooserCallback) {
        super(activity);
        this.title = title;
        this.foldersOnly = foldersOnly;
        this.chooserCallback = chooserCallback;
        this.rootPath = rootPath;
        Log.w("android_tuner", "Opening browser with title " + this.title);
        if (this.title != null) setTitle(this.title);
    }

    /**
     * Builds the whole content view, loads the start folder, then shows the dialog and sizes its
     * window.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void show() {
        LinearLayout mainView = new LinearLayout(activity);
        mainView.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(activity).inflate(R.layout.at_browse, mainView, true);
        dropDown = (ccc71_drop_down) mainView.findViewById(R.id.dd_sds);
        dropDown.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        dropDown.setSingleLine();

        gridView = (GridView) mainView.findViewById(R.id.gv_list);
        gridView.setNumColumns(columns);

        favsButton = mainView.findViewById(R.id.button_favs);
        netButton = mainView.findViewById(R.id.button_net);
        if (!showFavsButton) {
            favsButton.setVisibility(View.GONE);
        }
        if (!showNetButton) {
            netButton.setVisibility(View.GONE);
        }

        // Entry 0 is the start path and the mount paths follow, so two mount paths give an array
        // of three entries.
        String[] sds = new at_mount_info(activity).getMountPaths();
        String[] entries = new String[sds.length + 1];
        entries[0] = rootPath;
        int i = 1;
        for (String s : sds) {
            entries[i++] = s;
        }
        dropDown.setEntries(entries);
        dropDown.setOnItemSelectedListener(this);

        if (!showFolders) {
            dropDown.setVisibility(View.GONE);
        }

        //see onItemClick for handling clicks
        gridView.setOnItemClickListener(this);

        // The bar's button1 and button2 reach onClick, which confirms the current folder or
        // cancels.
        if (foldersOnly) {
            mainView.addView(AppUtils.createButtonBar(activity, this));
        }

        Log.w("android_tuner", "Opening browser with title " + title);
        if (title != null) setTitle(title);

        setContentView(mainView);

        Log.w("android_tuner", "Opening browser with title " + title);
        if (title != null) setTitle(title);

        setCancelable(true);
        setOnDismissListener(this);

        // A null start path falls back to the filesystem root.
        if (rootPath == null) {
            loadFolder(FileFactory.create("/"));
        } else {
            loadFolder(FileFactory.create(rootPath));
        }
        // The window is sized after super.show(). With a screen 1920 pixels tall the height
        // becomes 1920 * 4 / 5 = 1536.
        super.show();
        Window window = getWindow();
        if (window != null) {
            //use 4/5 of the screen height
            Context context = getContext();
            DisplayMetrics dsp = context.getResources().getDisplayMetrics();
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    dsp.heightPixels * 4 / 5);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem2 fileItem = null;
        Log.d("android_tuner", "ccc71_browse.onItemClick " + position + " / " + id);
        // loadFolder clears entries before its listing arrives, so a click during a load can point
        // past the end and is ignored.
        if (position >= entries.size()) return;

        fileItem = entries.get(position);
        // Link entries are opened in place. If opening one throws, the start folder is loaded
        // instead, and the dialog stays open either way.
        if (fileItem.isLink()) {
            try {
                loadFolder(fileItem);
            } catch (Exception ex) {
                //fall back on the starting folder
                Log.w("android_tuner", "Failed to browse to " + fileItem.getPath(), ex);
                if (rootPath == null) {
                    loadFolder(FileFactory.create("/"));
                } else {
                    loadFolder(FileFactory.create(rootPath));
                }
            }
            return;
        }

        // A fresh item is built from the path. fileChosen is set before dismiss() because
        // dismissing runs onDismiss, which would otherwise clear the provider.
        chooserCallback.addData(FileFactory.create(fileItem.getPath()));
        fileChosen = true;
        dismiss();
    }

    /**
     * Shows the progress indicator, empties the grid and entries, registers a reload callback,
     * requests a read-access check, and updates the drop-down. It then lists the folder with
     * executeSerial.
     */
    private synchronized void loadFolder(final FileItem2 folder) {
        findViewById(R.id.progress_indicator).setVisibility(View.VISIBLE);
        if (gridView != null) gridView.setAdapter(null);

        currentFile = folder;
        entries.clear();

        //reload the folder once the activity reports that read access was granted
        if (activity instanceof AccessVerifier.InitListener) {
            final AccessVerifier.InitListener activityInstance = (AccessVerifier.InitListener) activity;
            // This callback is registered before verifyReadAccess runs. A success result calls
            // loadFolder again for the same folder, which repeats the whole listing.
            activityInstance.onResult(new Callback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        loadFolder(folder);
                    }
                }
            });

        } else {
            Log.w("android_tuner", "Cannot verify read access considering there's no way to receive its status");
        }
        FileOps.verifyReadAccess(activity, folder.getPath(), 0);
        // In folder mode, entry 0 of the drop-down is rewritten to show the current folder and is
        // then selected. setEntries gets the same array back so the change is displayed.
        if (foldersOnly) {
            dropDown.getEntries()[0] = currentFile.getDisplayPath();
            dropDown.setEntries(dropDown.getEntries());
            dropDown.setSelected(0);
        }
        // doInBackground fills the parent and children fields, and onPostExecute reads them back.
        new BackgroundTask() {
            FileItem2 parent;
            FileItem2[] children;

            @Override
            public void onPostExecute(Object result) {
                // The check compares references, so a newer loadFolder call, even for the same
                // path, makes this result stale.
                if (folder != currentFile) return;
                entries.clear();
                // The parent is added first so that it lands at position 0, which the adapter
                // draws as "..".
                if ((parent != null) && showFolders) {
                    entries.add(parent);
                }
                // Folders come before files, and each group keeps the sorted order from
                // doInBackground. The filter gets the parent directory and name taken from each
                // item's path.
                ArrayList<FileItem2> folders = new ArrayList<>();
                ArrayList<FileItem2> files = new ArrayList<>();
                if (children != null) {
                    for (FileItem2 p : children) {
                        File child = new File(p.getPath());
                        if ((filter == null) ||
                                (filter.accept(child.getParentFile(), child.getName()))) {
                            // If showFolders is false and foldersOnly is false, link entries fall
                            // through to the files list rather than being dropped.
                            if (p.isLink() && showFolders)
                                folders.add(p);
                            else if (!foldersOnly)
                                files.add(p);
                        }
                    }
                    entries.addAll(folders);
                    if (!foldersOnly) entries.addAll(files);
                }
                findViewById(R.id.progress_indicator).setVisibility(View.GONE);
                if (gridView != null)
                    gridView.setAdapter(new BrowserAdapter(BrowserDialog.this));
            }

            @Override
            public Object doInBackground(Object[] params) {
                // The listing comes from a fresh item for the absolute path rather than from
                // folder itself.
                children = FileFactory.create(folder.getAbsolutePath()).listChildren();
                // The parent is resolved here, on the background thread.
                parent = folder.getParent2();
                if (parent != null) {
                    // These getters are called on the background thread, and their return values
                    // are not kept. onPostExecute and getView call them again on the UI thread.
                    parent.isLink();
                }

                if (children != null) {
                    for (FileItem2 child : children) {
                        child.isLink();
                        child.getType();
                    }

                    // sort the list
                    Arrays.sort(children);
                }
                return null;
            }
        }.executeSerial(new Void[0]);
    }

    /**
     * Loads the folder named by the text of the selected drop-down entry.
     */
    @Override
    public void onItemSelected(ccc71_drop_down dropDown, int position) {
        loadFolder(FileFactory.create(dropDown.getSelectedEntry()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Confirms the current folder, using the same order as onItemClick: add the data, set
        // fileChosen, then dismiss.
        if (id == android.R.id.button1) {
            chooserCallback.addData(FileFactory.create(currentFile.getPath()));
            fileChosen = true;
            dismiss();
        } else if (id == android.R.id.button2) {
            // Cancel leaves fileChosen false, so onDismiss clears the provider.
            dismiss();
        } else if (id == R.id.button_net) {
            new Callback() {
                @Override
                public void onResult(boolean success) {
                }
            };
        } else if (id == R.id.button_favs) {
            new Callback() {
                @Override
                public void onResult(boolean success) {
                }
            };
        } else {//explore in external app
            // Sends an ACTION_VIEW intent aimed at BaseDialog for the current folder. Failures are
            // only logged.
            try {
                Intent intent = new Intent(getContext(), BaseDialog.class);
                intent.setAction(Intent.ACTION_VIEW);
                String path = currentFile.getPath();
                Uri uri;
                File file = new File(path);
                if (path.contains(":")) uri = Uri.parse(path);
                else uri = Uri.fromFile(file);

                Log.v("android_tuner", "Trying to open: " + uri);
                intent.setData(uri);
                getContext().startActivity(intent);
            } catch (Exception e) {
                Log.e("android_tuner", "Failed to start explorer activity", e);
            }
        }
    }

    /**
     * Runs on every close: a cancel, the back key, or a selection. Only a close without a
     * selection clears the provider.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if ((chooserCallback != null) && (!fileChosen)) chooserCallback.clear();
    }

    /**
     * Copies entries when it is built, so later changes to the dialog's list don't affect an
     * adapter already set. The dialog is held through a weak reference.
     */
    static final class BrowserAdapter extends BaseAdapter {
        WeakReference<BrowserDialog> owner;
        private ArrayList<FileItem2> items = new ArrayList<>();

        BrowserAdapter(BrowserDialog current) {
            owner = new WeakReference<>(current);
            items.addAll(current.entries);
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
        public View getView(int position, View convertView, ViewGroup parentView) {
            final BrowserDialog current = owner.get();
            // Once the dialog is gone, a blank view or null is returned instead of a row.
            if (current == null) {
                if (convertView == null && parentView != null) {
                    return new View(parentView.getContext());
                }
                return null;
            }
            FileItem2 theFile = items.get(position);
            int type = theFile.getType();
            String name = theFile.getName2();
            // Row 0 shows ".." unless its own parent is the current folder. For example, with
            // current /sdcard/Music, the item /sdcard has parent /, which differs, so it shows
            // "..". A child /sdcard/Music/a keeps its own name.
            if (position == 0) { //.. up one, shown on the first line
                FileItem2 parent = theFile.getParent2();
                if (parent == null || parent.getAbsolutePath().compareTo(current.currentFile.getAbsolutePath()) != 0) {
                    type = theFile.getType();
                    name = "..";
                }
            }

            ccc71_browser_item item;
            // A recycled row is assumed to be a ccc71_browser_item and is updated in place.
            if (convertView == null) {
                item = new ccc71_browser_item(current.activity, type, name);
            } else {
                item = (ccc71_browser_item) convertView;
                item.setIcon(type);
                item.setFileName(name);
            }
            // Rows neither take focus nor consume clicks, so the grid's item click reaches
            // onItemClick.
            item.setFocusable(false);
            item.setClickable(false); //let the parent handle this
            return item;
        }

    }
}

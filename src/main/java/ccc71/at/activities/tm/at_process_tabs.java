/*
 * Turns the shown process into a package name, taken from the intent's package extra or else from
 * the process's command line. It then looks up the package's application info, label and APK
 * manifest. The results are kept in public fields for the hosted fragments. The content view with
 * the tab strip and pager is set before two tabs are added and initTabs is called: events, which
 * gets the pid and the resolved package as arguments, and support.
 */
package ccc71.at.activities.tm;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.FileReader;

import ccc71.apps.AppEntry;
import ccc71.at.data.ApkManifestParser;
import ccc71.pmw2.R;
import ccc71.tabs.SupportFragment;
import ccc71.ui.TabActivity;
import ccc71.utils.widgets.ccc71_pager_tab_strip;
import ccc71.utils.widgets.ccc71_view_pager;

/**
 * Details of one process or package, opened from at_monitor ("ccc71.at.pid") or from the app
 * actions dialog ("ccc71.at.packagename"). Holds the selected process (its package) and the parsed
 * manifest of its APK, read by the hosted TaskEventsFragment.
 */
public class at_process_tabs extends TabActivity {

    /**
     * The process shown: its package, label and application info; null when the package can't be
     * resolved.
     */
    public AppEntry selectedProcess = null;
    public ApkManifestParser manifestParser = new ApkManifestParser();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pid = getIntent().getStringExtra("ccc71.at.pid");
        String packageName = getIntent().getStringExtra("ccc71.at.packagename");
        // The package extra wins; the pid is used to find a package only when no package was
        // given.
        if (packageName == null && pid != null)
            packageName = readProcessPackage(pid);

        if (packageName != null) {
            PackageManager pm = getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                selectedProcess = new AppEntry();
                selectedProcess.appInfo = info;
                selectedProcess.packageName = packageName;
                selectedProcess.label = String.valueOf(pm.getApplicationLabel(info));
                // The manifest is parsed only when the package has a known APK path; otherwise
                // manifestParser stays as constructed.
                if (info.sourceDir != null)
                    manifestParser.readManifest(packageName, info.sourceDir);
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown or uninstalled package leaves selectedProcess null, but the events
                // tab still receives packageName.
                selectedProcess = null;
            }
        }
        // The title falls back from the app label to the package name to the raw pid. For example,
        // pid 1234 with no readable package shows "1234".
        setTitle(selectedProcess != null ? selectedProcess.label : (packageName != null ? packageName : pid));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ccc71_pager_tab_strip strip = new ccc71_pager_tab_strip(this);
        strip.setId(R.id.pager_title_strip);
        layout.addView(strip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ccc71_view_pager pager = new ccc71_view_pager(this);
        pager.setId(R.id.realtabcontent);
        // A height of 0 with weight 1 lets the pager fill the space left below the strip.
        layout.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        Bundle arguments = new Bundle();
        arguments.putString("ccc71.at.pid", pid);
        arguments.putString("ccc71.at.packagename", packageName);
        addTab("events", getString(R.string.text_events), TaskEventsFragment.class, arguments);
        addTab("support", getString(R.string.text_support), SupportFragment.class, null);
        initTabs();
    }

    /**
     * The package of a running process: its command line up to the first ':' (service processes
     * are named package:name), or null when the process is gone.
     */
    private static String readProcessPackage(String pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String line = reader.readLine();
            if (line == null)
                return null;
            // cmdline holds the arguments separated by NUL bytes and has no newline, so readLine
            // returns them all at once; the first NUL ends the process name.
            int end = line.indexOf('\0');
            if (end != -1)
                line = line.substring(0, end);
            // For example, "com.example:remote" becomes "com.example".
            end = line.indexOf(':');
            if (end != -1)
                line = line.substring(0, end);
            // A missing file (the process has ended) or an unreadable one lands in the catch and
            // gives null, the same as an empty name.
            return line.length() != 0 ? line : null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected String getPrefsKey() {
        return "processTabs";
    }
}

package ccc71.start;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Host part: on a device "cmd package enable|disable|install|uninstall" in the root shell changes
 * what the package manager answers. The shell's cmd (stubs/bin/cmd) writes each request to the
 * file that PACKAGE_STATE names; this package manager applies them before it answers (an install
 * reads the APK that the request names). Where Robolectric's answers otherwise than a device's, it
 * answers as a device's: no gids for a package not installed, the default icon for an app without one.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShellPackageManager extends ShadowApplicationPackageManager {
    private static final File requests = standIns(new File(System.getenv("PACKAGE_STATE")));

    /**
     * The root shell runs as nobody, who may not reach the clone (it may lie in a private folder):
     * the run's own folder that PACKAGE_STATE names, first on the shell's PATH, holds a copy of the
     * stand-in cmd and the requests file, writable for all; both go when the run ends.
     */
    private static File standIns(File requests) {
        File folder = requests.getParentFile(), bin = new File(folder, "bin"), cmd = new File(bin, "cmd");
        try {
            for (File made : new File[]{folder, bin, cmd, requests}) made.deleteOnExit();
            bin.mkdirs();
            Files.copy(Paths.get("stubs/bin/cmd"), cmd.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            if (requests.createNewFile()) requests.setWritable(true, false);
            return requests;
        } catch (IOException e) {
            throw new IllegalStateException("stand-ins in " + folder, e);
        }
    }

    @Implementation
    protected int getComponentEnabledSetting(ComponentName component) {
        applyShellRequests();
        return super.getComponentEnabledSetting(component);
    }

    @Implementation
    protected int getApplicationEnabledSetting(String packageName) {
        applyShellRequests();
        return super.getApplicationEnabledSetting(packageName);
    }

    @Implementation
    protected ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        applyShellRequests();
        return super.getApplicationInfo(packageName, flags);
    }

    @Implementation
    public List<PackageInfo> getInstalledPackages(int flags) {
        applyShellRequests();
        return super.getInstalledPackages(flags);
    }

    /** As on a device, a package that is not installed has no gids: the lookup throws. */
    @Implementation
    protected int[] getPackageGids(String packageName) throws PackageManager.NameNotFoundException {
        getApplicationInfo(packageName, 0);
        return super.getPackageGids(packageName);
    }

    /** As on a device, an app with no icon of its own shows the default one. */
    @Implementation
    protected Drawable getApplicationIcon(String packageName) throws PackageManager.NameNotFoundException {
        try {
            return super.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            getApplicationInfo(packageName, 0);
            return Resources.getSystem().getDrawable(android.R.drawable.sym_def_app_icon, null);
        }
    }

    private void applyShellRequests() {
        synchronized (requests) {
            try {
                List<String> lines = Files.readAllLines(requests.toPath());
                for (String line : lines) {
                    String[] words = line.split(" ", 2);
                    if (words[0].equals("install")) {
                        PackageInfo apk = getPackageArchiveInfo(words[1], PackageManager.GET_ACTIVITIES);
                        if (apk != null) installPackage(apk);
                        continue;
                    }
                    if (words[0].equals("uninstall")) {
                        deletePackage(words[1]);
                        continue;
                    }
                    int state = words[0].equals("enable") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : words[0].equals("disable") ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
                    if (words[1].contains("/"))
                        super.setComponentEnabledSetting(ComponentName.unflattenFromString(words[1]), state, 0);
                    else
                        super.setApplicationEnabledSetting(words[1], state, 0);
                }
                if (!lines.isEmpty()) Files.write(requests.toPath(), new byte[0]);
            } catch (Exception e) {
                throw new IllegalStateException("package requests in " + requests, e);
            }
        }
    }
}

/*
 * Reports whether SELinux is enforcing by reading /sys/fs/selinux/enforce once and caching the
 * answer. isSelinuxUsable also requires root and KitKat or later.
 */
package ccc71.cpu;

import android.os.Build;

import ccc71.at.at_application;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import app.support.SettingsReader;

public final class SelinuxState {
    /**
     * Null until the first check; a missing enforce file caches false.
     */
    static Boolean cachedEnforcing = null;

    public static boolean isSelinuxEnforcing() {
        if (cachedEnforcing != null)
            return cachedEnforcing;

        FileInfo enforceInfo = FileEntries.get("/sys/fs/selinux/enforce");
        cachedEnforcing = enforceInfo.exists() &&
                SettingsReader.getIntSetting(at_application.getInstance(), enforceInfo.getPath()) != 0;
        return cachedEnforcing;
    }

    public static boolean isSelinuxUsable() {
        return isSelinuxEnforcing() && RootShell.defaultSu && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}

/*
 * Runs the app's startup work: checks for root, starts installing the widget binaries in the
 * background and starts at_service if it is stopped. ensureInitialized guards this with the shared
 * lock and the initialized flag, so the work runs only while the flag is still false. initLibrary
 * can also be called on its own to redo the root check.
 */
package ccc71.at;

import android.content.Context;

import ccc71.at.services.at_service;
import ccc71.base3.ThemeUtils;
import ccc71.cpu.AssetCopier;
import ccc71.cpu.ShellRunner;
import ccc71.lib.lib3c;

public final class StartupHelper {
    static Object lock = new Object();
    public static boolean initialized = false;

    /**
     * Returns true when initialized was false on entry; that flag is read before the lock is
     * taken.
     */
    public static boolean ensureInitialized(ThemeUtils.TabCallback listener) {
        boolean wasUninitialized = false;
        if (initialized == false) {
            wasUninitialized = true;
        }
        Context ctx = listener.getContext();
        synchronized (lock) {
            if (!initialized) {
                initLibrary(ctx);
                AssetCopier.installBinariesAsync(ctx, "widgets.zip");
                // start the service unless it is already running
                if (at_service.isStopped(ctx)) {
                    at_service.start(ctx);
                }
                initialized = true;
            }
        }
        return wasUninitialized;
    }

    public static void initLibrary(Context ctx) {
        // Stores the root check result in ShellRunner's static flag, where shell code can read it.
        ShellRunner.suAvailable = lib3c.ensureRoot(ctx);
        if (!ShellRunner.suAvailable) {
            // no root access
            ShellRunner runner = new ShellRunner(ctx,null,true);
            runner.setListener(new ShellRunner.Listener() {
            }).setListener(null);
        }
    }
}

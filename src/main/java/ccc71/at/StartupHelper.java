package ccc71.at;

import android.content.Context;

import ccc71.at.services.at_service;
import ccc71.base3.ThemeUtils;
import ccc71.cpu.AssetCopier;
import ccc71.cpu.ShellRunner;
import ccc71.lib.lib3c;
import ccc71.ui.Callback;
import ccc71.ui.ThemeHelper;

public final class StartupHelper {
    static Object lock = new Object();
    public static boolean initialized = false;

    public static boolean ensureInitialized(ThemeHelper.InitListener listener) {
        // True when this call found initialization not yet done.
        boolean updatedRoot = false;
        if (initialized == false) {
            updatedRoot = true;
        }
        Context ctx = listener.getContext();
        // Only one caller runs the setup; later callers see initialized as true and skip it.
        synchronized (lock) {
            if (!initialized) {
                initLibrary(ctx);
                AssetCopier.installBinariesAsync(ctx, "widgets.zip");
                // start the service unless it is already running
                if (at_service.isStopped(ctx)) {
                    at_service.start(ctx);
                }
                // Set last, so if any step above throws, the flag stays false and the next call
                // runs setup again.
                initialized = true;
            }
        }
        return updatedRoot;
    }

    /**
     * The same one-time start for the base3 activities (called as WidgetInitializer.initOnce), which
     * pass their TabCallback; only its context is used.
     */
    public static boolean ensureInitialized(final ThemeUtils.TabCallback callback) {
        return ensureInitialized(new ThemeHelper.InitListener() {
            public void onBeforeInit() { }
            public void onResult(Callback c) { }
            public void onInitFinished() { }
            public Context getContext() { return callback.getContext(); }
            public boolean isFinishing() { return callback.isFinishing(); }
        });
    }

    public static void initLibrary(Context ctx) {
        // Re-checked on every call, so suAvailable always reflects the latest root check.
        ShellRunner.suAvailable = lib3c.ensureRoot(ctx);
        if (!ShellRunner.suAvailable) {
            // no root access
            ShellRunner runner = new ShellRunner(ctx,null,true);
            runner.setListener(new ShellRunner.Listener() {
            }).setListener(null);
        }
    }
}

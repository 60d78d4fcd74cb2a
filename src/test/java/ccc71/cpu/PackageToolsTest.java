package ccc71.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ccc71.apps.AppCategory;
import ccc71.apps.AppResult;
import ccc71.apps.AppUtils;
import ccc71.at.StartupHelper;
import ccc71.start.Host;

/**
 * Packs removed and installed the way the pack download screen does it: as root through the
 * device's package service (stubs/bin/cmd in the su stand-in), else through the system's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageToolsTest {
    private static final String PACK = "ccc71.pmw.icons.test";
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity screen;

    @Before
    public void setUp() {
        Host.freshSettings(context);
        StartupHelper.initLibrary(context);
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void installPack() {
        PackageInfo pack = Host.packageInfo(PACK);
        pack.applicationInfo.sourceDir = "/data/app/" + PACK + "-1/base.apk";
        shadowOf(context.getPackageManager()).installPackage(pack);
    }

    /** A pack's remove button uninstalls it through pm as root. */
    @Test
    public void anInstalledPackIsUninstalledAsRoot() {
        installPack();
        AppResult result = PackageTools.uninstall(screen, PACK);
        assertTrue(result.success);
        assertEquals(PACK + " uninstalled", result.message);
        assertNull(AppUtils.getAppInfo(context, PACK));
    }

    /** A downloaded pack, named after its package, is installed through pm as root. */
    @Test
    public void aDownloadedPackIsInstalledAsRoot() throws Exception {
        File apk = new File(context.getCacheDir(), PACK + ".apk");
        try (InputStream in = getClass().getResourceAsStream(PACK + ".apk")) {
            Files.copy(in, apk.toPath());
        }
        AppResult result = PackageTools.restorePackage(screen, apk.getPath(), AppCategory.User);
        assertTrue(result.message, result.success);
        assertEquals(PACK + " restored successfully", result.message);
        assertNotNull(AppUtils.getAppInfo(context, PACK));
    }

    /** Without root the system's uninstall screen is asked; a pack already gone is reported so. */
    @Test
    public void withoutRootOrWithoutThePack() {
        installPack();
        ShellRunner.suAvailable = false;
        try {
            AppResult result = PackageTools.uninstall(screen, PACK);
            assertTrue(result.success);
            Intent asked = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_DELETE, asked.getAction());
            assertEquals("package:" + PACK, asked.getDataString());
            assertNotNull(AppUtils.getAppInfo(context, PACK));
        } finally {
            ShellRunner.suAvailable = true;
        }
        shadowOf(context.getPackageManager()).removePackage(PACK);
        AppResult gone = PackageTools.uninstall(screen, PACK);
        assertFalse(gone.success);
        assertEquals(PACK + " NOT installed", gone.message);
    }
}

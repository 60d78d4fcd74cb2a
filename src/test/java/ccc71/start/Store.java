package ccc71.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.StandInBillingService;

import java.lang.reflect.Field;
import java.util.Set;

import app.support.PurchaseManager;
import ccc71.at.prefs.at_settings;
import ccc71.billing.AdSession;

/**
 * Host part: the store app on the device. Installing it adds its in-app billing service
 * (StandInBillingService, which answers unpaid) to the package manager under the store's package,
 * and answers the app's bind with it, as Android would. The app starts as a new process would:
 * PurchaseManager's static state, which the JVM keeps from test to test, has not checked yet.
 */
public final class Store {
    public static final String PACKAGE = "com.android.vending";

    public static StandInBillingService install(Context context) {
        newProcess(context);
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        // as on a device, the store has an app uid of its own (not root's)
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.uid = 10020;
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter(AdSession.BIND_ACTION));
        StandInBillingService store = new StandInBillingService(context);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AdSession.BIND_ACTION).setPackage(PACKAGE), service, store);
        return store;
    }

    /** PurchaseManager as a new process of the app finds it: nothing checked, nothing known but the saved settings. */
    public static void newProcess(Context context) {
        at_settings.prefs = null;
        at_settings.load(context);
        at_settings.prefs.loadAll();
        try {
            PurchaseManager.purchased = false;
            PurchaseManager.setupComplete = false;
            for (String name : new String[] {"billingHelper", "listener"}) {
                Field field = PurchaseManager.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field ids = PurchaseManager.class.getDeclaredField("purchasedIds");
            ids.setAccessible(true);
            ((Set<?>) ids.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

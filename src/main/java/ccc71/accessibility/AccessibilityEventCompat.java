/*
 * Sets an accessibility event's content change types on KitKat and later, and does nothing on
 * older releases.
 */
package ccc71.accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public final class AccessibilityEventCompat {
    public static void setContentChangeTypes(AccessibilityEvent event, int changeTypes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            event.setContentChangeTypes(changeTypes);
        }
    }
}

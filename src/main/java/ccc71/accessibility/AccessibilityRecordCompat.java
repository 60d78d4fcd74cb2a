/*
 * Static helper that sets a record's source to a virtual descendant of a view on Jelly Bean and
 * later. It also gives equality and hashing that follow a wrapped record, where a null record
 * hashes to 0 and equals only another wrapper holding null.
 */
package ccc71.accessibility;

import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public final class AccessibilityRecordCompat {
    private AccessibilityRecord record;

    public static void setSource(AccessibilityRecord record, View source, int virtualDescendantId) {
        // Below Jelly Bean the call is skipped, so the record keeps whatever source it had.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            record.setSource(source, virtualDescendantId);
        }
    }

    @Override
    @Deprecated
    public final int hashCode() {
        if (this.record == null) {
            return 0;
        }
        return this.record.hashCode();
    }

    @Override
    @Deprecated
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        AccessibilityRecordCompat other = (AccessibilityRecordCompat) object;
        // Two wrappers that both hold no record count as equal, which matches both hashing to 0.
        if (this.record == null) {
            return other.record == null;
        } else {
            return this.record.equals(other.record);
        }
    }
}

/*
 * Adapts a plain boolean callback into the framework's touch exploration state listener.
 */
package ccc71.accessibility;

import android.view.accessibility.AccessibilityManager;

public final class AccessibilityManagerCompat {
    public interface TouchStateCallback {
        void onStateChanged(boolean enabled);
    }

    /**
     * Equality and hash code come from the wrapped callback, so a fresh wrapper around the same
     * callback matches one already registered. That lets the listener be found again, for example
     * for removal.
     */
    public static final class TouchExplorationWrapper implements AccessibilityManager.TouchExplorationStateChangeListener {
        final TouchStateCallback callback;

        public TouchExplorationWrapper(TouchStateCallback callback) {
            this.callback = callback;
        }

        @Override
        public final int hashCode() {
            return this.callback.hashCode();
        }

        @Override
        public final boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            // The class check above makes this cast safe, and a subclass instance never compares
            // equal.
            return this.callback.equals(((TouchExplorationWrapper) object).callback);
        }

        @Override
        public final void onTouchExplorationStateChanged(boolean enabled) {
            this.callback.onStateChanged(enabled);
        }
    }
}

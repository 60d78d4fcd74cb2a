/*
 * Holds one enabled flag; toString returns null instead of text.
 */
package ccc71.at.data;

public final class FlagState {
    public boolean enabled;

    @Override
    public final String toString() {
        return null;
    }
}

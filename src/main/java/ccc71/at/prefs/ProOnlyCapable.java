/*
 * Single setter through which callers switch a preference's pro-only restriction.
 */
package ccc71.at.prefs;

public interface ProOnlyCapable {
    public void setProOnly(boolean proOnly);
}

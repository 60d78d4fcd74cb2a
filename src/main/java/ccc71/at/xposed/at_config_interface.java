/*
 * A callback contract whose one method receives a preferences string.
 */
package ccc71.at.xposed;

public interface at_config_interface {
    void onConfigChanges(String prefs);
}

/*
 * An empty class body with no fields or methods.
 */
package ccc71.at.xposed;

public class at_remove_low_battery_warning {
}

/*
 * An empty class that declares no members and has no behaviour.
 */
package ccc71.at.xposed;

public class at_remove_alarm_icon {
}

/*
 * Memberless abstract type that shortcut lists like at_shortcuts_prj extend.
 */
package ccc71.at;

public abstract class ShortcutListBase {
}

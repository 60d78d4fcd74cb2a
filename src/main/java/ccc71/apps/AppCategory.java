/*
 * Lists the categories an installed app can be sorted into.
 */
package ccc71.apps;

public enum AppCategory {
	System,
	User,
	SD,
	Link,
	None,
	System_Magisk
}

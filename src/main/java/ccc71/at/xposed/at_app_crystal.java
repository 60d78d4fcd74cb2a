/*
 * An empty class implementing the method-less at_hook_interface marker.
 */
package ccc71.at.xposed;

public class at_app_crystal implements at_hook_interface {
}

/*
 * An empty class implementing at_hook_interface, with no members of its own.
 */
package ccc71.at.xposed;

public class at_app_nicer implements at_hook_interface {

}

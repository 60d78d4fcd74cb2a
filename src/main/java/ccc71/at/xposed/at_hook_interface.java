/*
 * A marker interface without methods; the at_app_* classes implement it.
 */
package ccc71.at.xposed;

public interface at_hook_interface {
}

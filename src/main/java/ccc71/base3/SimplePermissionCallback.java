/*
 * Adds nothing to PermissionCallback; subclasses override onResult(granted) as needed.
 */
package ccc71.base3;

public abstract class SimplePermissionCallback extends PermissionCallback {
}

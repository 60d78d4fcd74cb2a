/*
 * An empty class with no fields, methods or constructors.
 */
package ccc71.at.xposed;

public class at_fix_mnt_asec {
}

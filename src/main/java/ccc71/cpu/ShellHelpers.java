/*
 * Declares an empty final class in this package; it adds no fields, methods or constructors.
 */
package ccc71.cpu;

public final class ShellHelpers  { //NOSONAR

}

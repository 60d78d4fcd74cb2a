/*
 * Declares an empty class with no fields or methods.
 */
package ccc71.cpu;

public final class Placeholder {
}

/*
 * Declares an empty public class with no members and only Object as superclass.
 */
package ccc71.at.activities;

public class PlaceholderBase {
}

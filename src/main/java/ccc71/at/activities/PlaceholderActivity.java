/*
 * Declares an empty class that adds no fields or methods beyond those of Object.
 */
package ccc71.at.activities;

public class PlaceholderActivity {
}

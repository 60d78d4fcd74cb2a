/*
 * Declares another Activity subclass with no members of its own, so it keeps the default behavior.
 */
package ccc71.at.activities;

import android.app.Activity;

public class SimpleActivity extends Activity {
}

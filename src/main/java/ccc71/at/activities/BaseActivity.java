/*
 * Declares an empty subclass that adds nothing to android.app.Activity.
 */
package ccc71.at.activities;

import android.app.Activity;

public class BaseActivity extends Activity {
}

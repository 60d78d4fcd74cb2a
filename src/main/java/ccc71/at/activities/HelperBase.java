/*
 * Declares an activity type that adds nothing to BaseActivity and inherits all of its behavior.
 */
package ccc71.at.activities;

import ccc71.base3.BaseActivity;

public class HelperBase extends BaseActivity {
}

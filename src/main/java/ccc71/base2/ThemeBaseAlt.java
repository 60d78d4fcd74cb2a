/*
 * A second subclass of BaseActivity, also adding no members of its own.
 */
package ccc71.base2;

import ccc71.base3.BaseActivity;

public class ThemeBaseAlt extends BaseActivity {
}

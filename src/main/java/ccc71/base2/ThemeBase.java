/*
 * Subclasses BaseActivity without adding or overriding any members.
 */
package ccc71.base2;

import ccc71.base3.BaseActivity;

public class ThemeBase extends BaseActivity {
}

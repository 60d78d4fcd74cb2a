package ccc71.at.activities;

import ccc71.base3.BaseActivity;

/**
 * Extends ccc71.base3.BaseActivity, not the BaseActivity declared in this package.
 */
public class SupportBase extends BaseActivity {
}

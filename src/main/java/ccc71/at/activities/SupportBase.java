package ccc71.at.activities;

import ccc71.ui.BaseActivity;

/**
 * Extends ccc71.ui.BaseActivity, not the BaseActivity declared in this package.
 */
public class SupportBase extends BaseActivity {
}

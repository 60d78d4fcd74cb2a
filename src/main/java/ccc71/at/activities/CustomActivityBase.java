/*
 * Declares a final, empty subclass of SingleFragmentActivity that cannot be extended.
 */
package ccc71.at.activities;

import ccc71.ui.SingleFragmentActivity;

public final class CustomActivityBase extends SingleFragmentActivity {
}

/*
 * Declares a final subclass of FragmentContainerActivity that adds nothing and cannot itself be
 * extended.
 */
package ccc71.at.activities;

import ccc71.base3.FragmentContainerActivity;

public final class ThemedActivity extends FragmentContainerActivity {
}

package ccc71.at.activities;

/** Marks a tab fragment that the tab activity refreshes when its tab is shown again. */
public interface RefreshableFragment {
}

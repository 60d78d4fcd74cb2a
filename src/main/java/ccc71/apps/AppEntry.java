package ccc71.apps;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import app.support.Formatter;

public class AppEntry implements Comparable<Object> {
	public String packageName;
    public String label;
    public Drawable icon;
    public boolean isSystemApp;
    public ApplicationInfo appInfo;

    /**
     * Orders entries by label through Formatter.collator; the argument must be an AppEntry or
     * the cast throws.
     */
    @Override
    public int compareTo(Object o1) {
        AppEntry entry = (AppEntry)o1;
        return Formatter.collator.compare(label, entry.label);
    }
}

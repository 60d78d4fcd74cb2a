/*
 * Holds one tab's tag, title, fragment class and creation arguments; the visible flag and fragment
 * instance start unset and TabbedActivity fills them in.
 */
package ccc71.base3;

import android.os.Bundle;

public final class TabInfo {

    public String tag;
    Class<?> fragmentClass;
    Bundle arguments;
    boolean visible;
    public SearchFragment fragment;
    public String title;

    TabInfo(String iTag, String iTitle,
            Class<?> iFragmentClass, Bundle iArguments) {
        tag = iTag;
        fragmentClass = iFragmentClass;
        arguments = iArguments;
        title = iTitle;
    }
}

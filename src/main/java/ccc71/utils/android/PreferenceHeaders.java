/*
 * Builds a PreferenceActivity header from resource ids for title, summary and icon plus a launch
 * intent, and appends it to the given list.
 */
package ccc71.utils.android;

import android.content.Intent;
import android.preference.PreferenceActivity;

import java.util.List;

public abstract class PreferenceHeaders {
    public static void addHeader(List<PreferenceActivity.Header> target, int titleRes, int summaryRes, int iconRes, Intent intent) {
        PreferenceActivity.Header header = new PreferenceActivity.Header();
        header.summaryRes = summaryRes;
        header.titleRes = titleRes;
        header.iconRes = iconRes;
        header.intent = intent;
        // Appending keeps headers in call order, and duplicates are not checked.
        target.add(header);
    }
}

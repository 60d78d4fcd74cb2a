/*
 * Builds a PreferenceActivity header from title, summary and icon resource ids plus an intent, and
 * appends it to the given list.
 */
package ccc71.utils.android;

import android.content.Intent;
import android.preference.PreferenceActivity;

import java.util.List;

public abstract class HeaderUtils {
	public static void addHeader(List list,int titleId, int titleSummary, int icon, Intent intent){
		PreferenceActivity.Header header = new PreferenceActivity.Header();
		header.summaryRes = titleSummary;
		header.titleRes = titleId;
		header.iconRes = icon;
		header.intent = intent;
		list.add(header);
	}
}

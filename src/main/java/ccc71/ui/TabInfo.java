/*
 * Holds one tab's tag, title, fragment class and arguments, its fragment once created, and whether
 * the tab is currently hidden.
 */
package ccc71.ui;

import android.os.Bundle;

public final class TabInfo
{
	Class<?> fragmentClass;
	Bundle arguments;
	public String tag;
	public String title;

	TabInfo(String tag, String title, Class<?> fragmentClass, Bundle arguments)
	{
		this.tag = tag;
		this.fragmentClass = fragmentClass;
		this.arguments = arguments;
		this.title = title;
	}
	public SearchableFragment fragment;
	
	boolean hidden;
}

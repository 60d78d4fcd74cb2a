/*
 * Dialog base class that applies the app's dialog theme and its decorations each time content is
 * set. Every setContentView overload ends in the (View, LayoutParams) one. That overload reapplies
 * the theme and sets 4-pixel padding. Unless skipDecor is set, it also scales the view tree,
 * colors the title and, when button theming is on, passes getButtonIcons() to
 * ThemeUtils.setButtonIcons. applyTitleColors is static, so it also works on dialogs not derived
 * from this class.
 */
package ccc71.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.billing.AppUtils;
import ccc71.at.at_application;
import ccc71.base3.ThemeUtils;

public class ThemedDialog extends Dialog {
	protected Activity activity;
	
	/**
	 * Get a color map to color buttons 
	 */
	public int[][] getButtonIcons() {
		// Returns null here; subclasses override it to supply the map used when button theming is
		// enabled.
		return null;
	}
	
	public ThemedDialog(Activity _activity) {
    	super(_activity, AppUtils.getDialogTheme());
    	this.activity = _activity;
    }
	
	private boolean skipDecor;
	
	/**
	 * Any byte value selects this constructor and the value is never read. The dialog gets the
	 * default theme, and skipDecor stops setContentView from scaling, coloring the title or
	 * setting button icons.
	 */
	public ThemedDialog(Activity _activity, byte skip) {
    	super(_activity);
    	this.activity = _activity;
    	this.skipDecor = true;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void setContentView(int layout) {
		Context context = getContext();
		// The theme is set on the context before inflating, so the inflated views take the dialog
		// theme's attributes.
		context.setTheme(AppUtils.getDialogTheme());
		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(layout, null);
		setContentView(root, null);
	}
	
	@Override
	public void setContentView(View view) {
		setContentView(view, null);
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getContext().setTheme(AppUtils.getDialogTheme());
		if (params == null)
			super.setContentView(view);
		else
			super.setContentView(view, params);
		view.setPadding(4, 4, 4, 4);
		if (!skipDecor) {
			// A scaling or title-coloring failure is swallowed, so decoration problems do not stop
			// the content from being set. Button icons are applied outside this try.
			try {
				if (ViewGroup.class.isInstance(view))
					ThemeUtils.applyScaling(activity, (ViewGroup) view);
				ThemedDialog.applyTitleColors(activity, this);
			} catch (Exception e) {
			}
			if(at_application.isButtonThemingEnabled())
				ThemeUtils.setButtonIcons(this, getButtonIcons());
		}
	}

	@Override
	public void setTitle(int resid) {
		super.setTitle(getContext().getString(resid));
	}
	
	public static void applyTitleColors(Context activity, Dialog dialog) {
		try {
			// tint the title divider with the accent color
			View v = null;
			// getIdentifier returns 0 when the name is absent from the android package, so the
			// lookup finds no view and that step is skipped.
			int titleDividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
			if (dialog.getWindow() != null)
				v = dialog.getWindow().getDecorView().findViewById(titleDividerId);
			if (v != null)
				v.setBackgroundColor(at_application.getAccentColor());
			
			// color the title text, falling back to the plain title view
			int alertTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android");
			TextView alertTitle = (TextView) dialog.getWindow().getDecorView().findViewById(alertTitleId);
			if (alertTitle != null) {
				alertTitle.setTextColor( ! at_application.isLightTheme() ? Color.WHITE : Color.BLACK);
			} else {
				int titleId = activity.getResources().getIdentifier("title", "id", "android");
				TextView title = (TextView) dialog.getWindow().getDecorView().findViewById(titleId);
				if (title != null) {
					title.setTextColor( ! at_application.isLightTheme() ? Color.WHITE : Color.BLACK);
				}
			}
			
		} catch (Exception e) {
		}	
	    	
	}
}

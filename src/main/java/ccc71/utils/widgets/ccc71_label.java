/*
 * A bold label sized at 70% of the application font size. The overridden setTextSize ignores every
 * later call, so only the constructor's direct super call sets the size. Its colour is a state
 * list: a fixed colour when disabled, otherwise the TextAppearance colour or black or white for
 * light and dark themes.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;

import ccc71.at.res.StyleAttrs;
import ccc71.at.at_application;

public class ccc71_label extends AppCompatTextView {
	
	
	public ccc71_label(Context context) {
		this(context, null);
	}
		
	@SuppressLint("PrivateResource")
	public ccc71_label(final Context context, AttributeSet attrs) {
		super(context, attrs);
			
		if (!isInEditMode()) {
			super.setTextSize(at_application.getFontSize() * 0.7f);
			
			int textColor = 0;
			
			if (attrs != null) {
				Log.d("android_tuner", "ccc71_label - Parsing attributes (id:" + getId() + ")");
				int[] ta = StyleAttrs.TextAppearance;
				TypedArray a = context.obtainStyledAttributes(attrs, ta, 0, 0);
	
				// Index 3 of StyleAttrs.TextAppearance supplies the colour. 0 means unset and
				// selects the theme default below.
				textColor = a.getInt(3, 0);
				
				a.recycle();
			} 
			
			// The disabled state comes first because a ColorStateList uses the first matching
			// state set, and the empty set matches every state.
			int [][] states = new int[][] {
		    		new int[] {-android.R.attr.state_enabled},
		    	    new int[] {}
		    	};
		    	
		    int [] colors = new int[] {
		    		0x80808080, 
		    	    textColor==0?at_application.isLightTheme()?0xff000000:0xffffffff:textColor
		    	    };
		    						
			ColorStateList stateList = new ColorStateList(states, colors);
			setTextColor(stateList);
			
		}
		
		setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Log.d("android_tuner", "ccc71_label - Enabled state =" + enabled);
	}
	
	@Override
	public void setTextSize(float size) {
	}
	
}

/*
 * A bold header in the application accent colour at 70% of the app font size, using a fixed colour
 * in the layout editor. setTextSize ignores calls, so the size stays fixed.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ccc71.at.at_application;

public class ccc71_label_header extends AppCompatTextView {
	public ccc71_label_header(Context context) {
		this(context, null);
	}
	
	public ccc71_label_header(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (!isInEditMode()) {
			super.setTextSize(at_application.getFontSize() * 0.7f);
			
			super.setTextColor(at_application.getAccentColor());
		}
		else
			setTextColor(0xff33b5e5);
		
		setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	}
	
	@Override
	public void setTextSize(float size) {
	}
}

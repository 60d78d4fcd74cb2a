/*
 * An AppCompat text view that, in all three constructors, sets a normal default typeface and,
 * outside the layout editor, the app-wide text size from at_application. The switch button builds
 * its labels from it and then overrides the size and weight.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ccc71.at.at_application;

public class ccc71_text_view extends AppCompatTextView {
	public ccc71_text_view(Context context) {
		super(context);
		this.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		if (!isInEditMode()) {
			this.setTextSize(at_application.getTextSize());  
		}
	}

	public ccc71_text_view(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		if (!isInEditMode()) {
			this.setTextSize(at_application.getTextSize());  
		}
	}

	public ccc71_text_view(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		if (!isInEditMode()) {
			this.setTextSize(at_application.getTextSize());  
		}    
	}

}

/*
 * Radio button that tints its button drawable with the app accent color and ignores
 * setTextSize(float). Before Lollipop a color-matrix filter paints the drawable in the accent
 * color; from Lollipop on a tint list shows gray when disabled and the accent otherwise.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import ccc71.at.at_application;

public class ccc71_radio_button extends AppCompatRadioButton {

	public ccc71_radio_button(Context context) {
		this(context, null);
	}
	
	@SuppressLint("PrivateResource")
	public ccc71_radio_button(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor forces the normal default typeface; the three-argument one keeps
		// what the style gives.
		setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	}

	@SuppressLint("PrivateResource")
	public ccc71_radio_button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setTextSize(float textSize) {
		//A NO-OP
	}

	/**
	 * Built on first use and reused for every later button drawable.
	 */
	private ColorFilter colorFilter;

	@Override
	public void setButtonDrawable(Drawable drawable) {
		int color;
		// In edit mode a fixed opaque color is used instead of the accent.
		if (!isInEditMode())
			color=at_application.getAccentColor();
		else 
			color=0xFF33B5E5;
		
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
			if (colorFilter == null) {

				// Each color row ignores the source and outputs a fixed channel from color, while
				// the last row keeps source alpha, so the drawable keeps its shape but its pixels
				// take the accent color.
				final float[] mat= {
						0,0,0,0,(color&0xFF0000)>>16,
						0,0,0,0,(color&0xFF00)>>8,
						0,0,0,0,(color&0xFF),
						0,0,0,1,0
				};

				colorFilter = new ColorMatrixColorFilter(mat);
			}

			drawable.setColorFilter(colorFilter);
		} else {
			// ColorStateList takes the first matching entry, so the disabled entry must precede
			// the one that matches every other state.
			int[][] states = new int[][] {
					new int[] { -android.R.attr.state_enabled}, // disabled
					new int[] {0} // enabled
			};

			int[] checkcolors = new int[] {
					Color.GRAY ,color 
			};
			ColorStateList myList = new ColorStateList(states, checkcolors);
			drawable.setTintList(myList);
		}
		super.setButtonDrawable(drawable);
	}
	
}

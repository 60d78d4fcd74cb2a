package ccc71.at.res;

import ccc71.pmw2.R;

/**
 * Attribute sets read with obtainStyledAttributes by the app's custom views. Each array is in
 * ascending id order, as obtainStyledAttributes requires, and the views read it by index.
 */
public final class StyleAttrs {
	// 0 text size, 1 typeface, 2 text style, 3 text colour
	public static final int[] TextAppearance = {android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.textColor};
	// 0 colours (string-array), 1 orientation, 2 texts (string-array), 3 off text, 4 on text, 5 disabled-on text
	public static final int[] ccc71_switch_button = {R.attr.colors, R.attr.layoutOrientation, R.attr.texts, R.attr.textsOff, R.attr.textsOn, R.attr.textsOnDisabled};
	// 0 maximum, 1 minimum, 2 step, 3 unit
	public static final int[] ccc71_seek_value_bar = {R.attr.maxValue, R.attr.minValue, R.attr.stepValue, R.attr.unitText};
}

/*
 * Groups fixed integer resource IDs for layouts, drawables and views into three nested holders of
 * static final constants.
 */
package ccc71.layout;

public final class CircleResources {

	/**
	 * These are compile-time constants, so callers inline the values; changing one means
	 * recompiling every class that reads it.
	 */
	public static final class QCircleLayouts {
		public static final int qcircle_complex = 2130903301;
		public static final int qcircle_dialog_layout = 2130903302;
		public static final int qcircle_dialog_layout_yes_no = 2130903303;
		public static final int qcircle_empty = 2130903304;
		public static final int qcircle_horizontal = 2130903305;
		public static final int qcircle_sidebar = 2130903306;
		public static final int qcircle_vertical = 2130903307;
	}

	/**
	 * The plain, dark and semi-transparent back button backgrounds are separate entries, so a
	 * caller picks the variant itself.
	 */
	public static final class CircleDrawables {
		public static final int back_button_background = 2130837634;
		public static final int back_button_background_dark = 2130837635;
		public static final int back_button_background_semi_transparent = 2130837636;
		public static final int backover = 2130837637;
		public static final int backover_dark = 2130837638;
		public static final int circlebackground = 2130837697;
	}

	/**
	 * All values here are distinct from one another, so each name refers to exactly one view ID.
	 */
	public static final class CircleViewIds {
		public static final int backButton = 2131623950;
		public static final int buttons = 2131624498;
		public static final int circle = 2131624497;
		public static final int circlelayout = 2131624491;
		public static final int content = 2131624492;
		public static final int divider = 2131624493;
		public static final int image = 2131624053;
		public static final int main = 2131624496;
		public static final int negative = 2131624500;
		public static final int positive = 2131624499;
		public static final int root = 2131624490;
		public static final int side1 = 2131624494;
		public static final int side2 = 2131624495;
		public static final int text = 2131623973;
		public static final int title = 2131623977;
	}
}

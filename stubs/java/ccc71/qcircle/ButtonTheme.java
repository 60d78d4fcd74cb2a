// Stand-in for the LG QuickCircle (cover screen) SDK's ButtonTheme, a device SDK that is not
// served; only the members at_qcircle_single uses.
package ccc71.qcircle;

public final class ButtonTheme {
	public static final int TRANSPARENT = 0;
	public static final int DARK = 1;
	public static final int LIGHT = 2;
}

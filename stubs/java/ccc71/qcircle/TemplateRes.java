// Stand-in for the LG QuickCircle (cover screen) SDK's TemplateRes, a device SDK that is not
// served: the SDK's resource ids, as listed in ccc71.layout.CircleResources.
package ccc71.qcircle;

import ccc71.layout.CircleResources;

public final class TemplateRes {
	public static final class drawable {
		public static final int back_button_background = CircleResources.CircleDrawables.back_button_background;
		public static final int back_button_background_dark = CircleResources.CircleDrawables.back_button_background_dark;
		public static final int backover = CircleResources.CircleDrawables.backover;
		public static final int backover_dark = CircleResources.CircleDrawables.backover_dark;
	}
}

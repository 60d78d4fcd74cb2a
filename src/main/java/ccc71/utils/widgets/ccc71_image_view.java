/*
 * An image view that, when themed icons are on and it is not in the layout editor, reads
 * android:src from the raw XML attributes. It then re-applies that resource through HueIcons, as
 * an accent icon or a hue icon depending on the application setting.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import ccc71.at.at_application;
import app.billing.HueIcons;

public class ccc71_image_view extends AppCompatImageView {

	public ccc71_image_view(Context context) {
		this(context, null);
	}

	public ccc71_image_view(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode() && at_application.useThemedIcons()) {
			if (attrs == null)
				return;
			
			String src = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
			// A literal or absent src keeps whatever the superclass already loaded.
			if (src == null || !src.startsWith("@"))
				return;
			int resourceId = Integer.parseInt(src.substring(1));
			
			if (at_application.useAccentIcons()) {
				HueIcons.setAccentIcon(this, resourceId);
				
			}
			else {
				HueIcons.setHueIcon(context, this, resourceId);
			}
		}
	}

}

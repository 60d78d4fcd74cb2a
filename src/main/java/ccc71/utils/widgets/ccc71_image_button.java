/*
 * An ImageButton that, when the application reports HueIcons support, swaps its image for a
 * HueIcons drawable or icon chosen by the numeric resource id in its src attribute. It dims itself
 * with a half-transparent multiply filter while disabled. It keeps itself as the real long-click
 * listener and holds any other listener aside; that listener is called first, and the content
 * description is shown as a toast when it declines the event.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import ccc71.at.at_application;
import app.billing.HueIcons;

public class ccc71_image_button extends ImageButton implements View.OnLongClickListener {

	private OnLongClickListener longClickListener; 
	private int iconResId;
	
	public ccc71_image_button(Context context) {
		this(context, null);
	}

	public ccc71_image_button(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode() && at_application.hasHueIcons() && attrs != null) {
				String src = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
				if (src != null && src.startsWith("@")) {
					// The digits after "@" become the resource id.
					iconResId = Integer.parseInt(src.substring(1));
					if (at_application.useHueDrawables()) {
						setImageDrawable(HueIcons.getHueDrawable(context, iconResId));
					} else {
						HueIcons.setHueIcon(context, this, iconResId);
						if (!isEnabled()) {
							setColorFilter(0x80ffffff, PorterDuff.Mode.MULTIPLY);
						}
					}
				}
		}
		setOnLongClickListener(this);
	}
	
	@Override 
	public void setOnLongClickListener(OnLongClickListener l) {
		// Only the button itself reaches the superclass, so the toast fallback stays in place; any
		// other listener, null included, is stored for onLongClick.
		if (l == this) {
			super.setOnLongClickListener(l);
		} else {
			longClickListener = l; 
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled)
			setColorFilter(null);
		else
			setColorFilter(0x80ffffff, PorterDuff.Mode.MULTIPLY);
	}

	@Override
	public boolean onLongClick(View v) {
		// The toast is shown when no listener is stored or when the stored one returns false.
		if (longClickListener != null) {
			if (!longClickListener.onLongClick(v))
				return showDescriptionToast();	
		}
		else
			return showDescriptionToast();
		return true;
	}

	@SuppressLint("InlinedApi")
	private boolean showDescriptionToast() {
		CharSequence description = getContentDescription();
		if (description != null) {
			String title = description.toString();
			if (title.length() != 0) {
				int [] coords = new int[2];
				getLocationInWindow(coords);
				Toast toast = Toast.makeText(getContext(), title, Toast.LENGTH_SHORT);
				// The toast is placed from the top-left corner: a 10-character title gives an x
				// offset of 5 * 12 = 60 to the left of the button, and y is 128 above it.
				int xg = coords[0] - ((title.length() / 2) * 12);
				int yg = coords[1] - 128;
				toast.setGravity(Gravity.TOP | Gravity.START, xg, yg);
				toast.show();
				return true;
			}
		}
		return false;
	}

}

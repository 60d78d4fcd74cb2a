/*
 * Builds a file browser row: an outer LinearLayout holding a horizontal container with a 32 dp
 * icon and a single-line label that is cut in the middle when too long. Only the icon-and-text
 * constructor creates these children, so the setters need an item built that way. When the
 * hue-icon preference is on, icons go through HueIcons; otherwise the resource is set directly. A
 * bitmap icon clears the hue tag first.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ccc71.at.at_application;
import app.billing.AppUtils;
import app.billing.HueIcons;

public class ccc71_browser_item extends LinearLayout {

	protected LinearLayout container;
    protected ImageView iconView;
    protected TextView labelView;
    protected int defaultTextColor;

    /**
     * Creates no children; container, iconView and labelView stay null.
     */
    public ccc71_browser_item(Context context) {
        super(context);
    }

    public ccc71_browser_item(Context context, int icon_id, String txt) {
		super(context);
         
        float scale = getResources().getDisplayMetrics().density;
        container = new LinearLayout(context);
        LinearLayout.LayoutParams laParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(container, laParams);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // Two dp of padding on every side, which is 4 px at density 2.
        int p = (int) (2 * scale);
        setPadding(p, p, p, p);
        setGravity(Gravity.CENTER_VERTICAL);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (at_application.useHueIcons())
        	HueIcons.setHueIcon(context, iconView, icon_id);
        else
        	iconView.setImageResource(icon_id);
        iconView.setPadding(2,2,2,2);
    	// 32 dp converted to pixels, so the icon box has the same physical size on any screen
    	// density.
    	float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams((int)px, (int)px);
        container.addView(iconView, ilp);
        ilp.gravity = Gravity.CENTER;

        labelView = new ccc71_text_view(context);
        labelView.setSingleLine();
        labelView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        labelView.setText(txt);
        labelView.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(labelView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        // Captured once so setDefaultTextColor can undo any later setTextColor call.
        defaultTextColor = labelView.getTextColors().getDefaultColor();
    }

    public ccc71_browser_item(Context context, AttributeSet attrs) {
		super(context, attrs);
    }

    public void setIcon(Bitmap icon) {
        Log.d("android_tuner","Set icon bitmap on " + labelView.getText() + " / " + iconView);
        // Clears the hue tag so the view no longer carries hue-icon state once it shows a plain
        // bitmap.
        HueIcons.clearHueTag(iconView);
        iconView.setImageBitmap(icon);
    }

    public void setIcon(int icon) {
    	Context context = getContext();
        
        Log.d("android_tuner","Set standard icon on " + labelView.getText() + " / " + iconView);
        
    	if (at_application.useHueIcons())
    		HueIcons.setHueIcon(context, iconView, icon);
    	else
    		iconView.setImageResource(icon);
    }
    
    public void setFileName(String text) {
        labelView.setText(text);
    }

    public void setTextSize(float size) {
    	// The size is taken in scaled pixels, the TextView default unit.
    	labelView.setTextSize(size);
    }

    public void setDefaultTextColor() {
    	labelView.setTextColor(defaultTextColor);
    }
    public void setTextColor(int color) {
    	labelView.setTextColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colors the inner container rather than this view, so the padding around it keeps its own
        // background.
        container.setBackgroundColor(color);
    }

    public void setTextItalic(boolean italic) {
    	AppUtils.setItalic(labelView, italic);
    }
}

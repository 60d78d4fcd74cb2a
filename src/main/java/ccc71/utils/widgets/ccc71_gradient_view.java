/*
 * A plain view filled with a solid color rectangle, the application accent by default, set through
 * HueIcons. It fills whatever size the parent offers and uses its suggested minimum only on an
 * unspecified axis. The easy button uses it as a 1px divider.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

import app.billing.HueIcons;
import ccc71.at.at_application;

/**
 * A divider view filled with the main application accent color
 *
 */
public class ccc71_gradient_view extends View {

    public ccc71_gradient_view(Context context) {
        this(context, null);
    }

    public ccc71_gradient_view(Context context, AttributeSet attrs) {
        super(context, attrs);

        int color;
        if (isInEditMode())
            color = 0xff33b5e5;
        else
            color = at_application.getAccentColor();
        setColor(color);
    }

    /**
     * Builds a new rectangle ShapeDrawable each call, so repeated calls replace the background
     * rather than editing it.
     */
    public void setColor(int color) {
        ShapeDrawable view_bg = new ShapeDrawable(new RectShape());
        view_bg.getPaint().setColor(color);
        HueIcons.setViewBackground(this, view_bg);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Both EXACTLY and AT_MOST take the full spec size, so wrap_content fills the offered
        // space. For example, an AT_MOST 720 width measures 720.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // fall back to the suggested minimum when the parent sets no constraint
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                widthSize = getSuggestedMinimumWidth();
                break;
            default:
                break;
        }
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                heightSize = getSuggestedMinimumHeight();
                break;
            default:
                break;
        }

        setMeasuredDimension(widthSize, heightSize);
    }

}

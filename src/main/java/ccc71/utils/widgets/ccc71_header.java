/*
 * A bold text view sized from the application scale and colored with the accent. Edit mode uses 14
 * and a fixed color. Outside calls to setTextSize are ignored, so the constructor sets the size
 * through super. Disabling lowers the color's alpha.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ccc71.at.at_application;

/**
 * The header is a text view that follows the main application color scheme (accent color)
 *
 */
public class ccc71_header extends AppCompatTextView {

    public ccc71_header(Context context) {
        this(context, null);
    }

    public ccc71_header(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            super.setTextSize(at_application.getScale());
            setTextColor(at_application.getAccentColor());
        } else {
            super.setTextSize(14);
            setTextColor(0xff33b5e5);
        }
        setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Reapplies the current enabled state so a header already disabled, for example from
        // layout attributes, starts with the dimmed color.
        setEnabled(isEnabled());
    }

    @Override
    public void setTextSize(float size) {
        // ignored: the text size is set once in the constructor
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Context context = getContext();
        if (isEnabled()) {
            if (!isInEditMode())
                setTextColor(at_application.getAccentColor());
            else
                setTextColor(0xff33b5e5);
        }
        else {
            // Masking with 0x80ffffff keeps only the top alpha bit, so an opaque accent drops to
            // alpha 0x80, about half transparent.
            if (!isInEditMode())
                setTextColor((at_application.getAccentColor()&0x80ffffff));
            else
                setTextColor(0x8033b5e5);
        }
    }

}

package ccc71.utils.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Plain button base of ccc71_button: an AppCompatButton with the theme's own look, to which
 * ccc71_button adds the app's preferences.
 */
public class ccc71_raw_button extends AppCompatButton {
    public ccc71_raw_button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

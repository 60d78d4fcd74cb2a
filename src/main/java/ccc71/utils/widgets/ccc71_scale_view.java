package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Text cell of a history text row: an app-sized text view whose text can be underlined, which
 * separator rows use.
 */
public class ccc71_scale_view extends ccc71_text_view {
	public ccc71_scale_view(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUnderline(boolean underline) {
		if (underline)
			setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		else
			setPaintFlags(getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
	}
}

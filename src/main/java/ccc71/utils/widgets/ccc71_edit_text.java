/*
 * An AppCompat edit text that recolors its background with the application accent color. It can
 * also take over the Back key before the input method sees it. setActivityBackButton and
 * setDialogDismissButton register the target, and the activity wins when both are set.
 */
package ccc71.utils.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import ccc71.at.at_application;

public class ccc71_edit_text extends AppCompatEditText {

    private ColorFilter colorFilter;
    private Activity activity;
    private Dialog dialog;

    public ccc71_edit_text(Context context) {
        super(context);
    }

    public ccc71_edit_text(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivityBackButton(Activity activity) {
        this.activity = activity;
    }

    public void setDialogDismissButton(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Builds a color matrix once and caches it. The matrix replaces every pixel's red, green and
     * blue with the accent's components while keeping alpha. For accent 0xff33b5e5 the offsets are
     * 0x33, 0xb5 and 0xe5, so the whole background turns that color. Any exception, such as from a
     * null background, is swallowed, and the drawable still reaches super.
     */
    @Override
    public void setBackgroundDrawable(Drawable background) {
        try {
            if (isInEditMode() == false) {
                if (colorFilter == null) {
                    int accent_color = at_application.getAccentColor();
                    int red = (accent_color & 0x00ff0000);
                    int green = (accent_color & 0x0000ff00);
                    int blue = (accent_color & 0x000000ff);
                    float[] colorTransform =
                            {0, 0, 0, 0, (red >> 16),
                                    0, 0, 0, 0, (green >> 8),
                                    0, 0, 0, 0, (blue),
                                    0, 0, 0, 1.0f, 0};

                    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorTransform);
                    this.colorFilter = colorFilter;
                }

                background.setColorFilter(colorFilter);
            }
        }catch (Exception e) {}
        super.setBackgroundDrawable(background);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            if (activity != null) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    activity.onBackPressed();
                }
                return true;
            }
            else if (dialog != null) {
                dialog.dismiss();
                return true;
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }
}

/*
 * Shows a time on a button and, when tapped, opens a popup holding an inflated time picker and an
 * OK button, then writes the chosen hour and minute back into the stored Date. The Date given to
 * setCurrentTime is stored by reference, so later edits also change the caller's object, and it
 * must be set before the first tap. The OK button shares onClick with the button itself and goes
 * through onTimeChanged, which updates the date and text and then closes the popup. After the
 * popup is laid out, onGlobalLayout moves it up if it would run past the bottom of the screen.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import app.billing.HueIcons;
import app.billing.AppUtils;
import ccc71.at.at_application;
import ccc71.pmw2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ccc71_drop_time extends AppCompatButton implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, PopupWindow.OnDismissListener, TimePicker.OnTimeChangedListener {
    private Date date;
    /**
     * Non-null only while the popup is shown; onDismiss clears it.
     */
    private PopupWindow popup;

    private View dialogView;
    private TimePicker timePicker;

    private TimeChangedListener listener;

    public interface TimeChangedListener {
    }

    public void setOnTimeChanged(TimeChangedListener onTimeChanged) {
        listener = onTimeChanged;
    }

    public ccc71_drop_time(Context context) {
        this(context, null);
    }

    /**
     * Same setup as the other drop buttons: an arrow on the right, raw 10-pixel side padding, and
     * an XML src of the form @ plus a decimal number that replaces the arrow.
     */
    public ccc71_drop_time(Context context, AttributeSet attrs) {
        super(context, attrs);

        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop, 0);
        setMaxLines(1);
        setPadding(10, 0, 10, 0);
        setMinHeight(0);
        setOnClickListener(this);
        if (attrs != null) {
            String style = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
            if (style != null && style.startsWith("@"))
                try {
                    Integer layoutId = Integer.parseInt(style.substring(1));
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, layoutId, 0);
                } catch (Exception e) {
                }
        }
        setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    }

    /**
     * In 24-hour mode the text is "15:05"; otherwise it is "03:05 PM" followed by the zone.
     */
    private void updateText() {
        String format = "hh:mm a zz";
        if (DateFormat.is24HourFormat(getContext()))
            format = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        setText(sdf.format(date));
    }

    /**
     * Acts only when the new date differs from the stored one; an open picker is moved to the new
     * hour and minute.
     */
    public void setCurrentTime(Date d) {
        if (date == null || !date.equals(d)) {
            date = d;
            updateText();
            if (timePicker != null) {
                timePicker.setCurrentHour(d.getHours());
                timePicker.setCurrentMinute(d.getMinutes());
            }
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public void onClick(View view) {
        // The button itself opens the picker; any other view reaching here is the popup's OK
        // button.
        if (view == this) {

            Context ctx = getContext();

            //create a popup window which includes this xml definition
            dialogView = LayoutInflater.from(ctx).inflate(R.layout.at_drop_time, null);
            timePicker = (TimePicker) dialogView.findViewById(R.id.tp_time);
            timePicker.setCurrentHour(date.getHours());
            timePicker.setCurrentMinute(date.getMinutes());
            timePicker.setIs24HourView(DateFormat.is24HourFormat(ctx));
            ccc71_button btn = (ccc71_button) dialogView.findViewById(R.id.button_ok);
            btn.setOnClickListener(this);

            // The width matches the button and the height wraps the picker; the popup is built
            // non-focusable and made focusable just below.
            popup = new PopupWindow(dialogView, this.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, false);
            //hack to dismiss
            popup.setTouchInterceptor(new OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_OUTSIDE) {
                        if (popup != null)
                            popup.dismiss();
                    }
                    return false;
                }
            });
            popup.setTouchable(true);
            popup.setFocusable(true);
            popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            // Paints the picker's first grandchild, or its first child if that is not a group,
            // with the theme colour; which inner view this is depends on the platform's picker
            // layout.
            View toApplyColor = timePicker.getChildAt(0);
            if (toApplyColor != null && toApplyColor instanceof ViewGroup)
                toApplyColor = ((ViewGroup) toApplyColor).getChildAt(0);
            if (toApplyColor != null)
                toApplyColor.setBackgroundColor(at_application.getThemeColor());

            // The outer view gets the opposite theme colour. A zero colour falls back to white or
            // opaque black for the picker.
            if (at_application.isLightTheme()) {
                popup.setBackgroundDrawable(HueIcons.loadDrawable(ctx, android.R.color.background_light));
                dialogView.setBackgroundColor(AppUtils.getColorCompat(ctx, android.R.color.background_dark));
                int color = AppUtils.getColorCompat(ctx, android.R.color.background_light);
                if (color != 0)
                    timePicker.setBackgroundColor(color);
                else
                    timePicker.setBackgroundColor(Color.WHITE);
            } else {
                popup.setBackgroundDrawable(HueIcons.loadDrawable(ctx, android.R.color.background_dark));
                dialogView.setBackgroundColor(AppUtils.getColorCompat(ctx, android.R.color.background_light));
                int color = AppUtils.getColorCompat(ctx, android.R.color.background_dark);
                if (color != 0)
                    timePicker.setBackgroundColor(color);
                else
                    timePicker.setBackgroundColor(0xff000000);
            }
            popup.setClippingEnabled(false);
            popup.setOutsideTouchable(false);
            popup.showAsDropDown(this);
            popup.setOnDismissListener(this);
            // The popup's real height is only known after layout, so the position check runs in
            // onGlobalLayout.
            dialogView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        } else {
            // Reads the picker's values and applies them as if the picker had reported a change.
            onTimeChanged(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hour, int minutes) {
        // The text is rebuilt only when the hour or minute differs; the popup is closed either
        // way.
        if (date.getMinutes() != minutes || date.getHours() != hour) {
            date.setMinutes(minutes);
            date.setHours(hour);
            updateText();
        }
        if (popup != null) {
            popup.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        popup = null;
    }

    @Override
    public void onGlobalLayout() {
        // Removes itself first so the check runs once per opening; the removal method was renamed
        // in API 16, hence the version branch.
        Context ctx = dialogView.getContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            dialogView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            dialogView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        int height = dialogView.getHeight();
        if (!ViewConfiguration.get(ctx).hasPermanentMenuKey()) {
            int resourceId = ctx.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                ctx.getResources().getDimensionPixelSize(resourceId);
            }
        }
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int screen_height = metrics.heightPixels;

        int[] position = new int[2];
        getLocationOnScreen(position);
        int bottom = getHeight();
        bottom += position[1];

        // max is the lowest on-screen position the button's bottom can have with the whole popup
        // still fitting below it. With a 1920-pixel screen and a 600-pixel popup, max is 1320; if
        // the button's bottom is at 1500, the popup is shown again 180 pixels higher.
        int max = screen_height - height;
        if (max < 0)
            max = 0;
        if (bottom > max && popup != null) {
            // dismiss runs onDismiss, which nulls popup, so the reference is saved and restored
            // before the popup is shown again at the new offset.
            PopupWindow pw = popup;
            popup.dismiss();
            popup = pw;
            popup.showAsDropDown(this, 0, max - bottom);
        }
    }
}

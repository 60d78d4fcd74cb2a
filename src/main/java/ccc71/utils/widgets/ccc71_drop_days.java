/*
 * Shows a button whose text lists the days held in a bitmask and, when tapped, opens a popup list
 * of day names with an OK button under it. selectedDays is the bitmask, with bit i standing for
 * day i of Formatter's names, and checkedDays mirrors it as one flag per day. setSelectedDays
 * keeps the mask, the flags, the adapter's array and the button text in step. The popup's OK
 * button reuses this class's onClick, which tells it apart from the button itself by the view
 * passed in, and rebuilds the bitmask from the flags.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.support.Formatter;
import ccc71.at.at_application;
import ccc71.pmw2.R;

public class ccc71_drop_days extends AppCompatButton implements View.OnClickListener {
    /**
     * The day names fix the list length, and checkedDays below is sized from them, so this field
     * must stay declared before it.
     */
    private String[] dayNames = Formatter.dayOfWeekNames();

    private int[] dayIcons;
    private boolean[] checkedDays = new boolean[dayNames.length];
    /**
     * Bit i set means day i is chosen; for example 5 (bits 0 and 2) chooses the first and third
     * names.
     */
    private int selectedDays;

    /**
     * Non-null only while the popup is shown; the dismiss listener resets it.
     */
    private PopupWindow popup;
    private DaysListAdapter adapter;
    private ListView listView;
    private OnOKListener okListener;


    public interface OnOKListener {

    }

    public void setOnOKListener(OnOKListener listener) {
        okListener = listener;
    }

    public ccc71_drop_days(Context context) {
        this(context, null);
    }

    /**
     * Puts a drop arrow on the right. If the XML src attribute in the android namespace has the
     * form @ followed by a decimal number, that number is used as the drawable id instead; any
     * other value is ignored by the empty catch.
     */
    public ccc71_drop_days(Context context, AttributeSet attrs) {
        super(context, attrs);


        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop, 0);
        setMaxLines(1);
        setPadding(10,0,10,0);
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
    }

    /**
     * Rebuilds the flags from the mask and the text from the names of the set bits, joined by a
     * comma and a space; for days 5 the text is the names of days 0 and 2. A mask of 0 gives empty
     * text, and bits at or above the number of names are ignored. An existing adapter is given the
     * new array and redrawn.
     */
    public void setSelectedDays(int days) {
        selectedDays = days;
        String result = "";
        int len = dayNames.length;
        checkedDays = new boolean[len];
        for (int i=0; i<len; i++) {
            if ((days & (1<<i)) != 0) {
                result += Formatter.dayOfWeekName(i) + ", ";
                checkedDays[i] = true;
            } else {
                checkedDays[i] = false;
            }
        }
        // Cuts the final two-character separator; skipped when no bit matched, so substring never
        // gets a negative end.
        if (result.length() != 0)
            result = result.substring(0, result.length() - 2);
        if (adapter != null) {
            // After this the adapter and this widget refer to the same array object.
            adapter.checked = checkedDays;
            adapter.notifyDataSetChanged();
        }
        setText(result);
    }

    @Override
    public void onClick(View view) {
        // The button itself opens the popup; any other view reaching here is the popup's OK
        // button.
        if (view == this) {
            Context ctx = getContext();
            LinearLayout ll = new LinearLayout(ctx);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setPadding(1,1,1,1);
            listView = new ListView(ctx);
            adapter = new DaysListAdapter(this, dayNames, dayIcons);
            // Called after the adapter exists so that the adapter receives a fresh checked array
            // matching selectedDays.
            setSelectedDays(selectedDays);

            listView.setAdapter(adapter);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            ll.addView(listView, lp);
            ccc71_button btn = new ccc71_button(ctx);
            btn.setText(android.R.string.ok);
            btn.setOnClickListener(this);
            ll.addView(btn, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            Paint paint = new Paint();
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, at_application.getTextSize(), dm));
            int h = 0;
            if (dayNames != null)
                h = dayNames.length;
            else
                h = 1;
            // One row per day plus one for the OK button, each getTextSize() plus 20, then a
            // divider per day; for 7 names and a text size of 14 that is 8 * 34 = 272 before
            // dividers, then converted from dip to pixels.
            float size = (h + 1) * (at_application.getTextSize() + 20); // button
            size += (h) * listView.getDividerHeight();
            float y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, dm);

            popup = new PopupWindow(ll, this.getWidth(), (int) y, true);
            // Shrinks the popup when the space below the button is smaller than the computed
            // height.
            int maxH = popup.getMaxAvailableHeight(this);
            if (maxH < y)
                popup.setHeight(maxH);
            popup.setTouchInterceptor(new OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    // A tap outside the popup closes it; returning false leaves every touch to
                    // normal handling.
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
            // The outer layout gets the opposite theme colour, so its 1-pixel padding shows as a
            // border. A zero colour from resources falls back to white or opaque black for the
            // list.
            if (at_application.isLightTheme()) {
                popup.setBackgroundDrawable(ctx.getResources()
                        .getDrawable(android.R.color.background_light));
                ll.setBackgroundColor(ctx.getResources().getColor(
                        android.R.color.background_dark));
                int color = ctx.getResources().getColor(android.R.color.background_light);
                if (color != 0)
                    listView.setBackgroundColor(color);
                else
                    listView.setBackgroundColor(Color.WHITE);
            } else {
                popup.setBackgroundDrawable(ctx.getResources()
                        .getDrawable(android.R.color.background_dark));
                ll.setBackgroundColor(ctx.getResources().getColor(
                        android.R.color.background_light));
                int color = ctx.getResources().getColor(android.R.color.background_dark);
                if (color != 0)
                    listView.setBackgroundColor(color);
                else
                    listView.setBackgroundColor(0xff000000);
            }
            popup.setClippingEnabled(false);
            popup.setOutsideTouchable(false);
            popup.showAsDropDown(this);

            // Clearing popup on dismiss lets the OK path and the outside-touch handler skip a
            // second dismiss.
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popup = null;
                }
            });
        } else {
            if (adapter != null) {
                // Takes the adapter's current array as the new flags.
                checkedDays = adapter.checked;
            }
            if (popup != null) {
                popup.dismiss();
            }
            // The mask is rebuilt and the text redrawn only when an OK listener is set; otherwise
            // selectedDays keeps its old value.
            if (okListener != null) {
                selectedDays = 0;
                int len = checkedDays.length;
                // Flag i sets bit i; for example flags true, false, true give 1 | 4 = 5.
                for (int i=0; i<len; i++) {
                    if (checkedDays[i]) {
                        selectedDays |= (1<<i);
                    }
                }
                setSelectedDays(selectedDays);
            }
        }
    }
}

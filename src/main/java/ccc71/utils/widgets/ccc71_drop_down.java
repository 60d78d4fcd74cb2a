/*
 * Turns a button into a single-choice drop-down: tapping it opens a popup list built from entries
 * and optional icons, and picking a row stores its index, sets the button text and notifies a
 * listener. entries holds the displayed strings and entryValues an optional parallel array read
 * with the same index, so setSelectedValue and getSelectedValue rely on both arrays lining up. The
 * setText override keeps selectedIndex in step with the text, so setting the text directly also
 * selects a matching entry. Deleting a row is only reported to the deletion listener; the entries
 * array is left as it was.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.billing.HueIcons;
import ccc71.at.at_application;
import ccc71.pmw2.R;
import stats.ItemState;

import java.lang.ref.WeakReference;

public class ccc71_drop_down extends AppCompatButton implements View.OnClickListener,  AdapterView.OnItemClickListener {

    private PopupWindow popup;

    private String[] entries;
    private String[] entryValues;
    private WeakReference<Activity> activity;
    private int[] icons;
    /**
     * -1 means nothing is selected; otherwise it is an index into entries.
     */
    private int selectedIndex = -1;

    public interface OnItemSelectedListener {
        public void onItemSelected(ccc71_drop_down box, int selected);
    }

    public interface OnItemDeletedListener {
        public void onItemDeleted(ccc71_drop_down box, int deleted);
    }

    private OnItemSelectedListener itemSelectedListener;
    private OnItemDeletedListener itemDeletedListener;
    boolean showDeleteIcon;

    public ccc71_drop_down(Context context) {
        super(context);
        initAttributes(null);
    }

    public ccc71_drop_down(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    /**
     * Edit mode (layout preview) skips the at_application theme calls and uses the plain arrow.
     * Padding is 10 dp scaled by screen density, for example 20 px at density 2, and is also the
     * gap between the text and the arrow. An XML src of the form @ plus a decimal number replaces
     * the arrow drawable.
     */
    private void initAttributes(AttributeSet attrs) {
        if (!isInEditMode()) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, at_application.isLightTheme() ? R.drawable.av_down_light : R.drawable.av_down, 0);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Tinting compound drawables needs API 23 (M), so older versions keep the untinted
                // arrow.
                setCompoundDrawableTintList(ColorStateList.valueOf(at_application.getThemeColor()));
            }
        } else {
            setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.av_down, 0);
        }
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        setMaxLines(1);
        setCompoundDrawablePadding(padding);
        setPadding(padding, 0, padding, 0);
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

    /** Keep track of the calling activity. */
    public void setActivity(Activity a) {
        // The reference is weak so this widget does not keep the activity alive; getActivity
        // returns null if none was set or it has been collected.
        activity = new WeakReference<Activity>(a);
    }
    public Activity getActivity() {
        return (activity != null ? activity.get() : null);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Keeps selectedIndex matching the text; text with no matching entry leaves the previous
        // index unchanged.
        selectByText(text != null ? text.toString() : null);
    }

    public void setEntries(int array_id) {
        setEntries(getContext().getResources().getStringArray(array_id));
    }
    public void setEntryValues(int array_id) {
        setEntryValues(getContext().getResources().getStringArray(array_id));
    }
    public void setEntryValues(String[] entryValues) {
        this.entryValues = entryValues;
    }
    /**
     * Re-derives the index from the current text, then sets the minimum width to the widest entry
     * measured at the app text size plus 15, treated as dip. If the popup is open, it is dismissed
     * and reopened so the list shows the new entries.
     */
    public void setEntries(String[] entries) {
        this.entries = entries;
        selectByText(getText().toString());
        Paint textPaint = new Paint();
        if (!this.isInEditMode())
            textPaint.setTextSize(at_application.getTextSize());
        float maxWidth = 0;
        for (String e : entries) {
            float w = textPaint.measureText(e);
            if (w > maxWidth)
                maxWidth = w;
        }
        if (maxWidth != 0) {
            setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxWidth + 15, getContext().getResources().getDisplayMetrics()));
        }
        if (popup != null) {
            popup.dismiss();
            onClick(this);
        }
    }

    public String[] getEntries() {
        return entries;
    }

    /**
     * With entries null nothing changes. An index out of range, such as -1, clears both the
     * selection and the text. setText here goes through the override above.
     */
    public void setSelected(int selected) {
        if (entries != null) {
            if (selected >= 0 && selected < entries.length) {
                selectedIndex = selected;
                setText(entries[selectedIndex]);
                this.requestLayout();
            } else {
                selectedIndex = -1;
                setText("");
                this.requestLayout();
            }
        }
    }

    /**
     * Selects the index of the first value equal to value; no match or null input leaves the
     * selection as it is.
     */
    public void setSelectedValue(String value) {
        if (entryValues != null && value != null) {
            int len = entryValues.length;
            for (int i = 0; i < len; i++) {
                if (entryValues[i].equals(value)) {
                    setSelected(i);
                    return;
                }
            }
        }
    }

    /**
     * Null clears the selection; otherwise the first equal entry is selected, and unknown text
     * changes nothing.
     */
    public void setSelected(String text) {
        if (text == null) {
            setSelected(-1);
            return;
        }
        if (entries != null) {
            int len = entries.length;
            for (int i = 0; i < len; i++) {
                if (entries[i].equals(text)) {
                    setSelected(i);
                    return;
                }
            }
        }
    }

    public int getSelected() {
        return selectedIndex;
    }

    public String getSelectedEntry() {
        if (entries != null)
            if (selectedIndex >= 0 && selectedIndex < entries.length)
                return entries[selectedIndex];
        return null;
    }

    public String getSelectedValue() {
        if (entryValues != null)
            if (selectedIndex >= 0 && selectedIndex < entryValues.length)
                return entryValues[selectedIndex];
        return null;
    }

    /**
     * Builds a fresh list and popup on every tap. The adapter gets the current index so it can
     * mark that row, and a delete callback that forwards the row id to the deletion listener.
     */
    @Override
    public void onClick(View view) {
        Context ctx = getContext();
        LinearLayout ll = new LinearLayout(ctx);
        ll.setPadding(1,1,1,1);
        final ListView listView = new ListView(ctx);
        DropDownAdapter adapter = new DropDownAdapter(ccc71_drop_down.this, entries, icons);
        adapter.selectedIndex = selectedIndex;
        adapter.deleteListener = new DropDownAdapter.DeleteListener() {
            public void onDelete(int id) {
                if (itemDeletedListener != null)
                    itemDeletedListener.onItemDeleted(ccc71_drop_down.this, id);
            }
        };

        listView.setAdapter(adapter);
        ll.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setOnItemClickListener(ccc71_drop_down.this);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        Paint paint = new Paint();
        paint.setTextSize(at_application.getTextSize());
        Rect bounds = new Rect();
        float h = 0;
        if (entries != null) {
            for (String e : entries) {
                paint.getTextBounds(e,0 , e.length(), bounds);
                h = h + bounds.height();
            }
        }
        int count = 1;
        if (entries != null)
            count = entries.length;
        // Each row counts getTextSize() plus 28, with a divider between rows, converted from dip:
        // 3 entries at size 14 give 42 * 3 = 126 plus two dividers. With no entries, one row is
        // assumed.
        h = (at_application.getTextSize() + 28) * count; // items
        h += (count - 1) * listView.getDividerHeight();
        float y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, dm);

        popup = new PopupWindow(ll, this.getWidth(), (int) y, true);
        // Caps the height at the space available below the button.
        int maxH = popup.getMaxAvailableHeight(this);
        if (maxH < y)
            popup.setHeight(maxH);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // An outside tap dismisses the popup; returning false lets every touch continue to
                // the popup's own handling.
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

        if (at_application.isLightTheme()) {
            popup.setBackgroundDrawable(HueIcons.loadDrawable(ctx, R.drawable.context_menu_light));
        } else {
            popup.setBackgroundDrawable(HueIcons.loadDrawable(ctx, R.drawable.context_menu_dark));
        }
        popup.setClippingEnabled(false);
        popup.setOutsideTouchable(false);
        popup.showAsDropDown(this);

        // Nulling popup on dismiss is what setEntries checks to decide whether to reopen the list.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popup = null;
            }
        });

        // Scrolls the list to the selected row when that row lies outside the visible range, so
        // the current choice is in view when the popup opens.
        if (selectedIndex != -1) {
            int pos = selectedIndex;
            if (pos >= 0 && pos < listView.getCount()) {
                int start = listView.getFirstVisiblePosition();
                int end = listView.getLastVisiblePosition();
                if (pos < start || pos >= end)
                    listView.setSelection(pos);
            }
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setOnItemDeletedListener(OnItemDeletedListener listener) {
        itemDeletedListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The index is stored and the text set before the listener runs, so the listener sees the
        // new index through getSelected. Failures while dismissing are ignored.
        setSelected(position);
        if (itemSelectedListener != null)
            itemSelectedListener.onItemSelected(ccc71_drop_down.this, position);
        if (popup != null) {
            try {
                popup.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Every match overwrites selectedIndex, so with duplicate entries the last one wins; null
     * text, null entries or no match leave it unchanged.
     */
    private void selectByText(String text) {
        if (text != null && entries != null) {
            int len = entries.length;
            for (int i = 0; i < len; i++) {
                if (entries[i].equals(text)) {
                    selectedIndex = i;
                }
            }
        }
    }

    /**
     * Fills entries from the item names and icons from their colour values, index for index.
     * Unlike the String[] form, it does not reselect by text, resize the button or refresh an open
     * popup.
     */
    public void setEntries(ItemState[] entries) {
        int len = entries.length;

        this.entries = new String[len];
        this.icons = new int[len];
        for (int i = 0; i < len; i++) {
            this.entries[i] = entries[i].name;
            this.icons[i] = entries[i].color;
        }
    }
}

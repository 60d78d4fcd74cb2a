/*
 * Supplies a list of labelled check-box rows for ccc71_drop_days and keeps each row's checked
 * state in the checked array, indexed by position. getView builds or recycles a horizontal row
 * with the check box at child 0 and the text at child 1. It tags the row with its check box and
 * the check box with its position, then binds state, label and color. Row clicks go to onClick,
 * which flips the stored flag. Check-box changes go to onCheckedChanged, which writes the new
 * value back, so checked stays the one record callers read.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ccc71.at.at_application;

import java.lang.ref.WeakReference;

/**
 * Acts as its own click, touch and checked-change listener, so every row reports back into the
 * same checked array.
 */
final class DaysListAdapter extends BaseAdapter implements View.OnClickListener,
		View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Held weakly so the adapter does not keep the owner view alive; getView returns an empty
	 * placeholder once it is cleared.
	 */
	private WeakReference<ccc71_drop_days> ownerRef;
	private String[] labels;
	private int[] itemColors;
	private int textColor;
	float textSize;

	/**
	 * One flag per label, all false at start; its length always matches labels, so a null or empty
	 * label list gives an empty array.
	 */
	boolean[] checked;

	DaysListAdapter(ccc71_drop_days owner, String[] labels, int[] itemColors) {
		ownerRef = new WeakReference<ccc71_drop_days>(owner);
		Context context = owner.getContext();
		// The owner's text color is read and then replaced in both branches: a light theme uses
		// the dark background color for text, a dark theme the light one.
		textColor = owner.getTextColors().getDefaultColor();
		if (at_application.isLightTheme())
			textColor = context.getResources().getColor(
					android.R.color.background_dark);
		else
			textColor = context.getResources().getColor(
					android.R.color.background_light);
		if (labels != null)
			this.labels = labels;
		else
			this.labels = new String[0];
		checked = new boolean[this.labels.length];
		this.itemColors = itemColors;
		// The owner's text size is in pixels, which is why rows apply it with COMPLEX_UNIT_PX.
		textSize = owner.getTextSize();
	}

	@Override
	public final int getCount() {
		return labels.length;
	}

	@Override
	public final Object getItem(int position) {
		return labels[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so normal click handling still runs.
		return false;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ccc71_drop_days owner = ownerRef.get();
		if (owner == null) {
			// dumb view to make ListView happy
			if (convertView == null && parent != null)
				convertView = new View(parent.getContext());
			return convertView;
		}
		Context context = owner.getContext();
		if (context == null) {
			// dumb view to make ListView happy
			if (convertView == null && parent != null)
				convertView = new View(parent.getContext());
			return convertView;
		}
		LinearLayout rowView;
		ccc71_check_box checkItem;
		TextView tv;
		if (convertView != null) {
			rowView = (LinearLayout) convertView;
			// A recycled row is expected to be one this method built, with the check box first and
			// the text second.
			checkItem = (ccc71_check_box) rowView.getChildAt(0);
			tv = (TextView) rowView.getChildAt(1);
		} else {
			rowView = new LinearLayout(owner.getContext());
			checkItem = new ccc71_check_box(context);
			checkItem.setPreventTouch(true);
			checkItem.setOnCheckedChangeListener(this);
			rowView.setTag(checkItem);
			rowView.addView(checkItem, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tv = new ccc71_text_view(context);
			rowView.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			final float scale = context.getResources().getDisplayMetrics().density;
			int base = (int) (5 * scale);
			int v = (int) (15 * scale);
			tv.setPadding(base, v, v, base);
			tv.setGravity(Gravity.CENTER);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			rowView.setLayoutParams(lp);
		}
		// The position tag is set before setChecked because setChecked on a recycled box can fire
		// onCheckedChanged, which reads this tag; with the old tag it would write the previous
		// row's slot.
		checkItem.setTag(Integer.valueOf(position));
		checkItem.setChecked(checked[position]);
		tv.setText(labels[position]);
		// A non-null itemColors needs an entry for every position; a zero entry means the theme
		// text color is used.
		if (itemColors != null && itemColors[position] != 0)
			tv.setTextColor(itemColors[position]);
		else
			tv.setTextColor(textColor);
		rowView.setOnClickListener(this);
		return rowView;
	}

	@Override
	public final void onClick(View rowView) {
		// The row's tag is its check box, and that box's tag is its current position, so a click
		// on row 3 flips checked[3] and shows the new value.
		ccc71_check_box cb = (ccc71_check_box) rowView.getTag();
		int id = (Integer) cb.getTag();
		checked[id] = !checked[id];
		// setChecked also fires onCheckedChanged, which stores the same value again.
		cb.setChecked(checked[id]);
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Keeps checked in step when the box itself changes, using the position tag set in
		// getView.
		int id = (Integer) buttonView.getTag();
		checked[id] = isChecked;
	}
}

/*
 * Supplies the rows of a ccc71_drop_down list from a label array and paints the row at
 * selectedIndex with the selection color. Each row is a horizontal LinearLayout with an optional
 * delete icon and a text view. getView builds a row once; on recycling it only rebinds tags,
 * typeface, background, text and color. The delete icon's click handler reads its row position
 * from the icon's tag. When the owner has an activity it asks for confirmation through a
 * YesNoDialog, then reports the position to deleteListener.
 */
package ccc71.utils.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ccc71.at.AtConstants;
import ccc71.at.at_application;
import ccc71.colorpicker.YesNoDialog;
import app.billing.AppUtils;
import ccc71.pmw2.R;

import java.lang.ref.WeakReference;

/**
 * When owner.showDeleteIcon is true, each row has a delete icon at child 0 and the text at child 1.
 * Otherwise the text is child 0. Recycled rows rely on flag staying the same as when the row was
 * built.
 */
final class DropDownAdapter extends BaseAdapter {

	/**
	 * Weak so the list does not keep the drop-down alive; getView and the delete handler both stop
	 * once it is gone.
	 */
	WeakReference<ccc71_drop_down> ownerRef;
	String[] items;
	int[] itemColors;
	int textColor;
	/**
	 * Row drawn with the selection color; it starts at 0, so the first row is highlighted until
	 * this is set.
	 */
	int selectedIndex;
	float textSize;
	/**
	 * Receives the position of the row to delete; while it is null, a delete click does nothing
	 * beyond the prompt.
	 */
	DeleteListener deleteListener;

	public interface DeleteListener {
		void onDelete(int id);
	}

	public DropDownAdapter(ccc71_drop_down owner, String[] items, int[] itemColors) {
		ownerRef = new WeakReference<ccc71_drop_down>(owner);
		Context context = owner.getContext();
		// Replaced in both branches below by a theme color, so only the theme decides the default
		// text color.
		textColor = owner.getTextColors().getDefaultColor();
		if (at_application.isLightTheme())
			textColor = context.getResources().getColor(
					android.R.color.background_dark);
		else
			textColor = context.getResources().getColor(
					android.R.color.background_light);
		if (items != null)
			this.items = items;
		else
			this.items = new String[0];
		this.itemColors = itemColors;
		textSize = owner.getTextSize();
	}

	@Override
	public final int getCount() {
		return items.length;
	}

	@Override
	public final Object getItem(int position) {
		return items[position];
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
	public final View getView(final int position, View convertView, ViewGroup parent) {
		ccc71_drop_down owner = ownerRef.get();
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
		TextView tv;
		if (convertView != null) {
			rowView = (LinearLayout) convertView;
			if (owner.showDeleteIcon) {
				// The click handler reads the icon's tag when clicked, so a recycled icon must get
				// the new position or it would report the row it was built for.
				rowView.getChildAt(0).setTag(position);
			} 
			tv = (TextView) rowView.getChildAt(owner.showDeleteIcon? 1:0);
			// Set on every rebind so a typeface applied to an earlier row does not carry over.
			tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		} else {
			rowView = new LinearLayout(owner.getContext());
			if (owner.showDeleteIcon) {
				LinearLayout.LayoutParams ild = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				// These margins are raw pixels, not scaled by density.
				ild.setMargins(5,2,5,2);
				ImageView ic = new ImageView(context);
				ic.setImageResource(R.drawable.exclude_active);
				ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// The position is read from this tag on each click rather than captured, because
				// the icon is reused for other rows.
				ic.setTag(position);
				rowView.addView(ic, ild);
				ic.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int position = (Integer) v.getTag();
						ccc71_drop_down owner = ownerRef.get();
						if (owner == null)
							return;
						final Activity act = owner.getActivity();
						// With no activity no dialog can be shown, so the delete is reported at
						// once without confirmation.
						if (act == null) {
							Log.w("android_tuner","Cannot delete charger config, no activity context!");
							if (deleteListener != null)
								deleteListener.onDelete(position);
							return;
						}
						act.setTheme(AppUtils.getAppTheme());
						new YesNoDialog(act, AtConstants.AppState.chargerSlots-1, R.string.yes_no_delete_charger, new YesNoDialog.Callback() {
							@Override
							public void onResult(boolean yes) {
								// Only a yes answer reaches the listener, with the position read
								// when the icon was clicked.
								if (yes && deleteListener != null)
									deleteListener.onDelete(position);									
							}
						});							
					}							
				});
			} 
			tv = new ccc71_text_view(context);
			rowView.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			final float scale = context.getResources().getDisplayMetrics().density;
			int base = (int) (5 * scale);
			// At density 2, base gives 10 px of side padding and v gives 30 px above and below.
			int v = (int) (15 * scale);
			tv.setPadding(base, v, base, v);
			tv.setGravity(Gravity.CENTER);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			rowView.setLayoutParams(lp);
		}
		// The background is set on every bind, so a recycled row that was selected does not keep
		// the highlight.
		if (selectedIndex == position)
			rowView.setBackgroundColor(at_application.getSelectionColor());
		else
			rowView.setBackgroundColor(1);
		tv.setText(items[position]);
		// A zero color entry falls back to the theme text color; a non-null array must cover every
		// position.
		if (itemColors != null && itemColors[position] != 0)
			tv.setTextColor(itemColors[position]);
		else
			tv.setTextColor(textColor);
		return rowView;
	}
}

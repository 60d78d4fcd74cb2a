/*
 * Builds one row of a history table from an encoded string. setText clears the row and rebuilds
 * its child views, choosing between a divider, a single label, a coloured label, or a series of
 * icons and scaled text cells. The choice depends on how many '|' fields the string has. In a
 * multi-field string the last field holds the colour, R.<number> fields become icons, and
 * @colour@text overrides the colour of one cell. In live mode the third cell forwards clicks to
 * the registered ToggleListener, and the layout parameters are static and shared by every row.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.billing.HueIcons;

public class ccc71_history_text_row extends LinearLayout {

	/**
	 * Kept from construction so every child view created in setText is built with the same
	 * attribute set.
	 */
	private AttributeSet attrs;
	private Context context;
	private String text = null;
	private ToggleListener viewSwitchListener = null;

	public ccc71_history_text_row(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.attrs = attrs;
	}

	public ccc71_history_text_row(Context context) {
		this(context, null);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		text = null;
		removeAllViews();
	}

	public String getText() {
		return text;
	}

	/**
	 * Shared by all instances and configured once in the static block below, so changing them
	 * alters every row.
	 */
	private static LayoutParams wrapParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
	private static LayoutParams weightParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
	/**
	 * Icons get a fixed 25-pixel width and fill the row height.
	 */
	private static LayoutParams iconParams = new LayoutParams(25, LayoutParams.FILL_PARENT); 
	/**
	 * The divider is full width and 2 pixels tall.
	 */
	private static LayoutParams dividerParams = new LayoutParams(LayoutParams.FILL_PARENT, 2); 
	static {
		wrapParams.leftMargin = 5;
		wrapParams.rightMargin = 5;
		wrapParams.gravity = Gravity.CENTER;

		iconParams.leftMargin = 2;
		iconParams.rightMargin = 2;
		iconParams.gravity = Gravity.CENTER;

		weightParams.leftMargin = 5;
		weightParams.rightMargin = 5;
		weightParams.gravity = Gravity.CENTER; 
	}
	
		
		
	/**
	 * text must not be null. Old children are removed first, so each call replaces the row instead
	 * of appending. Example: "Name|Value|-16777216" has three fields, so two scaled cells are
	 * built and both take their colour from the last field.
	 */
	@SuppressLint("ResourceType")
	public void setText(boolean is_live, String text) {
		this.text = text;
		this.removeAllViews();
		// A leading underscore marks a separator. On its own it draws an accent divider; otherwise
		// it is stripped and the text cells are underlined.
		boolean is_separator = (text.length() != 0 && text.charAt(0) == '_');
		if (is_separator && text.length() == 1) {
			View view = new View(context, attrs);
			HueIcons.setViewBackground(view, HueIcons.createAccentDrawable());
			addView(view, dividerParams);
			return;
		}
		// Empty text leaves the row with no children.
		if (text.length() == 0)
			return;
		
		
		if (is_separator) {
			text = text.substring(1);
		}
		text = text.trim();
		// split drops trailing empty fields, so "a|" yields one field and takes the single-label
		// branch.
		String[] parts = text.split("\\|");
		int length = parts.length;
		if (length == 1) {
			ccc71_label view = new ccc71_label(context, attrs);
			view.setText(parts[0]);
			view.setGravity(Gravity.CENTER);
			view.setId(1);
			addView(view, weightParams);
		}
		else if (length == 2) {
			ccc71_label view = new ccc71_label(context, attrs);
			view.setText(parts[0]);
			view.setGravity(Gravity.CENTER);
			// Parsed as a long and narrowed, so colours written as unsigned ARGB values above
			// Integer.MAX_VALUE still fit. A non-numeric field throws NumberFormatException.
			view.setTextColor((int) Long.parseLong(parts[1]));
			addView(view, weightParams);
		}
		else {
			int color;
			boolean has_icon = false;
			// Every field except the last becomes a cell. Empty fields are skipped but still
			// advance i, so ids and the slot rules below count the skipped position.
			for (int i=0; i<length-1; i++) {
				String part = parts[i];
				if (part.length() == 0)
					continue;
				// Reset for each field so that a per-cell @colour@ override does not carry over to
				// the next cell.
				color = (int) Long.parseLong(parts[length-1]);
				ccc71_scale_view view = new ccc71_scale_view(context, attrs);
				view.setId(i);
				// Fields of the form R.<number> become icons. A resource id of 0 leaves an empty
				// ImageView that still takes icon space.
				if ((part.length() > 1) && (part.charAt(0) == 'R') && (part.charAt(1) == '.')) {
					int res_id = Integer.parseInt(part.substring(2));
					ImageView icon = new ImageView(context, attrs);
					if (res_id != 0) { 
						icon.setImageResource(res_id);
					}
					icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
					icon.setId(i);
					addView(icon, iconParams);
					// Only an icon in the first slot sets has_icon.
					if (i == 0) has_icon = true;
				}
				else {
					if (part.charAt(0) == '@') {
						// For "@123@Text", split gives ["", "123", "Text"], so a length of 3 takes
						// the colour from the middle field. Any other shape shows the raw part,
						// including the @.
						String[] text_metrics = part.split("@");
						if (text_metrics.length == 3) {
							color = (int) Long.parseLong(text_metrics[1]);
							view.setText(text_metrics[2]);
						}
						else {
							view.setText(part);
						}
					}
					else {
						view.setText(part);
					}
					// set text color
					if (is_live && i <= 1) {
						// In live mode the first two cells get this fixed colour whatever the
						// field colour is.
						view.setTextColor(0x1000000);
					}
					else if (!is_live && color != 0){
						// Outside live mode, a colour of 0 leaves the view's own default colour.
						view.setTextColor(color);
					}
					// Only the third slot is clickable, and only in live mode.
					if (is_live && i == 2) {
						view.setOnClickListener(clickListener);
					}
					
					if (is_separator)
						view.setUnderline(true);
					// Slots 0 and 1 wrap their content; later slots share the remaining width by
					// weight.
					if (i <= 1 || (has_icon && i==1))
						addView(view, wrapParams);
					else
						addView(view, weightParams);
				}
			}
		}
	}	
	
	/**
	 * Passes 5 and false to the registered listener, and does nothing when none is set.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (viewSwitchListener != null)
				viewSwitchListener.onToggle(5, false);
		}
	};
	
	/**
	 * Replaces any earlier listener; passing null stops the click forwarding.
	 */
	public void setOnViewSwitch(ToggleListener listener) {
		this.viewSwitchListener = listener;
	}
}

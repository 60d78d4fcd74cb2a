/*
 * Implements a preference row for one widget toggle slot. The slot is stored as a single string,
 * "id+caption" or "id+caption+extra", in at_settings' preferences instead of the default ones.
 * onSetInitialValue and onRestoreInstanceState split that string at SEPARATOR into value, summary
 * and extraValue. The picker dialog, the delete button and the caption editor change those fields
 * and rebuild and persist the string. Picking a toggle or editing a caption first asks
 * callChangeListener and commits only if it returns true. Picking the toggle whose index equals
 * TweakRegistry.TOGGLE_COUNT also calls the ShortcutListener.
 */
package ccc71.at.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ccc71.at.at_application;
import ccc71.at.data.TweakRegistry;
import app.billing.AppUtils;
import ccc71.pmw2.R;
import ccc71.utils.android.ThemedAlertDialogBuilder;

public class at_widget_toggle extends Preference {

	private ShortcutListener shortcutListener;

    public interface ShortcutListener {
        public void onShortcut();
    }

    public void setOnShortcutListener(ShortcutListener listener) {
        shortcutListener = listener;
    }

	/**
	 * Parsing splits at the first and second occurrences of SEPARATOR. A caption containing '+'
	 * therefore has everything after it read back as extraValue.
	 */
	public static String SEPARATOR = "+";
	String extraValue;
	String summary; //caption
	/**
	 * "-1" marks an unused slot. The caption editor skips persisting while value is "-1".
	 */
	String value = "-1"; //toggle id

	ImageView typeIcon, deleteButton;
	EditText nameEdit;

	/**
	 * Becomes true once a parent ListView has been adjusted, so the parent walk runs at most once
	 * per instance.
	 */
	private boolean focusFixed;

	Button button;

	public at_widget_toggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.at_toggle_preference);

		focusFixed = false;
	}

	public final String getDisplayText() {
		return getTitleFor(value);
	}

	public final String getTitleFor(String value) {
        // value must be numeric; otherwise parseInt throws NumberFormatException to the caller.
        return TweakRegistry.getToggleLabel(getContext(),Integer.parseInt(value));
	}

	public final int getIconResource() {
		// Any exception, for example from a non-numeric value, makes this return R.drawable.empty.
		try {
			getContext();
			Integer.parseInt(value);
			getExtraInt();
			return TweakRegistry.getSupportLevel();
		} catch(Exception e) {
		}
		return R.drawable.empty;
	}

	/**
	 * Returns 0 when extraValue is null or not numeric.
	 */
	private int getExtraInt() {
		if (extraValue != null) {
			try {
				return Integer.parseInt(extraValue);
			} catch(NumberFormatException e) {
			}
		}
		return 0;
	}

	public void setValue(String newValue) {
		// After persisting, onSetInitialValue(true, ...) ignores newValue and re-reads the stored
		// string, so the fields are rebuilt from what was actually saved.
		persistString(newValue);
		onSetInitialValue(true, newValue);
		notifyChanged();
	}

	@Override
	protected void onClick() {
		// nameEdit is assigned only in onBindView, so a click requires the view to have been bound
		// first.
		nameEdit.setSelected(true);
		super.onClick();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		Log.i("android_tuner", "Toggle prefs binding with " + view);

		// If the caption editor held focus when the row is rebound, focus is moved to the row
		// view.
		if (nameEdit != null && nameEdit.isFocused()) {
			view.requestFocus();
		}

		// hide the title
		try {
			if (view != null && view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				if (vg.getChildCount() >= 2) {
					//find wrapper layout
					int child = 0;

					// With three children the title is taken to be at index 1, otherwise at index
					// 0. The child after it is widened to fill the row.
					if (vg.getChildCount() == 3)
						child = 1;

					View item = vg.getChildAt(child);
					if (item != null) {
						item.setVisibility(View.GONE);
						// The title is both hidden and given zero width, so no space is reserved
						// for it.
						item.getLayoutParams().width = 0;
					}
					item = vg.getChildAt(child+1);
					if (item != null) {
						item.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
						item.requestLayout();
					}
				}
			}
		} catch (Exception e) {
			Log.w("android_tuner", "Failed to hide title", e);
		}

		typeIcon = (ImageView) view.findViewById(R.id.toggle_type);
		deleteButton = (ImageView) view.findViewById(R.id.toggle_delete);		
		if (at_application.isLightTheme()) {
			deleteButton.setImageResource(R.drawable.navigation_cancel_light);
		}
		nameEdit = (EditText) view.findViewById(R.id.toggle_name);
		button = (Button) view.findViewById(R.id.toggle_button);

		typeIcon.setImageResource(getIconResource());

		nameEdit.setText(summary);

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// delete the shortcut
				summary = "";
				extraValue = "";
				value = "-1";

				typeIcon.setImageResource(R.drawable.empty);
				nameEdit.setText("");

				// Deleting stores "-1+", which re-parses to value "-1" and an empty caption. The
				// listener is then called directly instead of through callChangeListener, so it
				// cannot veto, and a change listener must be set.
				at_widget_toggle.this.persistString(value + SEPARATOR);

				// update text
				notifyChanged();
				// trigger the change listener
				getOnPreferenceChangeListener().onPreferenceChange(at_widget_toggle.this, value + SEPARATOR);
			}
		});
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context context = getContext();
				ThemedAlertDialogBuilder diagBuilder = AppUtils.createDeviceHelper(at_widget_toggle.this.getContext())
						.setTitleRes(R.string.title_select_toggle)
						.setNegative(android.R.string.cancel, null);
				if (at_application.isHoloTheme())
					diagBuilder.setViewRes(R.layout.at_toggle_picker_holo);
				else 
					diagBuilder.setViewRes(R.layout.at_toggle_picker);
				final AlertDialog diag = diagBuilder.show();
				//add a highlight for value
                int highlight = TweakRegistry.getToggleId(Integer.parseInt(at_widget_toggle.this.value));
				if (highlight != -1) {
					View view = diag.findViewById(highlight);
                    if (view != null) {
                        view.setBackgroundColor(android.graphics.Color.GRAY);
                    }
				}
				
				//add click listener to all toggles
                int count = TweakRegistry.getToggleCount();
				// Every toggle index i is looked up as a view in the dialog and tagged with i.
				// Indices without a matching view are only logged.
				for(int i=0; i<count; i++) {
                    int id = TweakRegistry.getToggleId(i);
                    TweakRegistry.getToggleReceiver();
					final View view = diag.findViewById(id);
                   
					if (view != null) {
						view.setTag(i);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// TweakRegistry.indexOfToggleId turns the clicked view id,
								// together with the current value, into the new value string.
								String id = String.valueOf(TweakRegistry.indexOfToggleId(v.getId(),Integer.parseInt(at_widget_toggle.this.value)));
                                Log.v("android_tuner","Toggle selected "+id+" previously "+at_widget_toggle.this.value);

								diag.dismiss();
								// The listener receives "id+title" and can veto. The dialog is
								// already dismissed, so on a false result nothing changes.
								if (callChangeListener(id + SEPARATOR + getTitleFor(id)) == false) {
									Log.w("android_tuner","Toggle not changed, dropping update");
									return;
								}

								value = id;

								//clean invalid setting
								if (getIconResource() == -1)
									value = "0";

								// A new pick replaces any custom caption with the toggle's label,
								// while extraValue is kept in the persisted string.
								summary = getDisplayText();
								typeIcon.setImageResource( getIconResource() );
								nameEdit.setText(summary);
								if (extraValue != null)
									persistString(value + SEPARATOR + summary + SEPARATOR + extraValue);
								else
									persistString(value + SEPARATOR + summary);

								//notification update for any change
								notifyChanged();

								try {
									// A value whose index equals TOGGLE_COUNT also fires the
									// shortcut listener. Parse failures are ignored.
									int toggleId = Integer.parseInt(value);
									if (toggleId == TweakRegistry.TOGGLE_COUNT) { //trigger the shortcut listener
										if (shortcutListener != null) {
											shortcutListener.onShortcut();
										}
									}
								} catch (Exception ex) {
								}
							}
						});
						// When the second child of an option row is a TextView, it is restyled as
						// 16 sp list text.
						if (view instanceof ViewGroup) {
							ViewGroup vg = (ViewGroup) view;
							if (vg.getChildCount() > 1) {
								View item = vg.getChildAt(1);
								if (item instanceof TextView) {
									TextView desc = (TextView) item;
									desc.setTextSize(16);
									desc.setTextAppearance(context, android.R.style.Widget_ListView);
								}
							}
						}
					} else {
						Log.w("android_tuner", "Toggle UNKNOWN unavailable!");
					}
				}
			}
		});
		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					//fix focus issues inside the enclosing list view
					if (!focusFixed)
					{
						Log.d("android_tuner","Trying to fix focus issues from "+v);
						// Walks up the parents to the first ListView and sets
						// FOCUS_AFTER_DESCENDANTS on it, so the caption EditText can take focus
						// inside the list.
						ViewGroup view = (ViewGroup)v.getParent();
						while(view != null) {
							Log.d("android_tuner","Checking parent "+view);
							if (view instanceof ListView)
							{
								Log.d("android_tuner","Found list view "+view);
								ListView lv = (ListView)view;
								focusFixed = true;
								lv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
								return;
							}
							view = (ViewGroup)view.getParent();
						}
					}
				} else {
                    if (value.equals("-1")) //toggle not used
                        return;
					EditText txt = (EditText) v;
					String newSummary = txt.getText().toString();
					Log.d("android_tuner", "Focus on toggle:" + newSummary + " (" + hasFocus + ")");
					// Persisting happens only when the text changed. On a veto, summary keeps its
					// old value even though the edit box still shows the new text.
					if (!newSummary.equals(summary)) { //persist current edit
						if (callChangeListener(extraValue != null ? value + SEPARATOR + newSummary + SEPARATOR + extraValue
								: value + SEPARATOR + newSummary) == false) {
							return;
						}

						summary = newSummary;
						Log.v("android_tuner", "Persist(editor) " + summary + "= " +value);
						at_widget_toggle.this.persistString(extraValue != null ? value + SEPARATOR + summary + SEPARATOR + extraValue
								: value + SEPARATOR + summary);
						Log.d("android_tuner", "Stored value:" + at_widget_toggle.this.getPersistedString(value));
					}
				}
			}
		});
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as a string, and onSetInitialValue casts it back to String.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue)
		{
			// Restore persisted state here
			value = getPersistedString(value);
			// A stored literal "null" is treated as an unused slot.
			if (value.equals("null")) {
				value = "-1";
			}
		}
		else
		{
			// Without a restore, the default must be a numeric toggle index, because
			// getDisplayText parses it. For example, "3" is persisted as "3+" plus the label of
			// toggle 3.
			value = (String) defaultValue;
			if (summary == null) {
				summary = getDisplayText();
			}

			extraValue = null;
			persistString(value + SEPARATOR + summary);
		}

		// Check for extra value
		if (value != null) {
			// "5+Wifi+2" gives value "5", summary "Wifi" and extraValue "2". "5+Wifi" sets
			// extraValue to null. "5" leaves summary and extraValue as they were.
			int sep = value.indexOf(SEPARATOR);
			if (sep != -1) {
				summary = value.substring(sep + 1);
				value = value.substring(0, sep);

				// check for extra value
				sep = summary.indexOf(SEPARATOR);
				if (sep != -1) {
					extraValue = summary.substring(sep + 1);
					summary = summary.substring(0, sep);
				} else {
					extraValue = null;
				}
			}
		} else {
			// A missing persisted string with a null default ends up as the unused slot "-1".
			value = "-1";
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference is re-read from storage, so only the superclass state is saved.
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		// Save instance state
		final SavedState myState = new SavedState(superState);
		// Uses the same composite format as the persisted string, so restoring can split it the
		// same way.
		myState.value = extraValue != null ? value + SEPARATOR + summary + SEPARATOR + extraValue : value + SEPARATOR + summary;
		myState.text = summary;
		myState.extra = extraValue;
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Checks the exact class, so any other state object is passed to the superclass untouched.
		if (!state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		// Restore instance state
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());

		// Restore state here
		value = myState.value;
		summary = myState.text;
		extraValue = myState.extra;

		Log.w("android_tuner","Instance type = "+value);

		// Check for extra value
		int sep = value.indexOf(SEPARATOR);
		if (sep != -1) {
			summary = value.substring(sep + 1);
			value = value.substring(0, sep);
			
			//check for extra value
			sep = summary.indexOf(SEPARATOR);
			if (sep != -1) {
				extraValue = summary.substring(sep + 1);
				summary = summary.substring(0, sep);
			} else {
				extraValue = null;
			}
			Log.w("android_tuner","Restore proper value:"+value+" / "+summary+" / "+extraValue);
		}
		notifyChanged();
	}

	static class SavedState extends BaseSavedState {
		// Member that holds the setting's value
		String value;
		String text;
		String extra;

		public SavedState(Parcel source) {
			super(source);

			// Restore the saved instance state
			value = source.readString();
			// Fields must be read in the order writeToParcel writes them: value, text, extra.
			text = source.readString();

			// Extra is always written, as null when unset.
			extra = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);

			// Save the instance state
			dest.writeString(value);
			dest.writeString(text);

			dest.writeString(extra);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	//override to use the app's shared preferences
	@Override
	protected boolean persistString(String value) {
		// An unchanged value is reported as persisted without writing.
		if (value.equals(getPersistedString(null)))
			return true;

		// Writes go to at_settings' editor with apply(). When that editor is null, storage falls
		// back to the standard Preference storage.
		SharedPreferences.Editor editor = at_settings.getEditor(getContext());
		if (editor != null) {
			editor.putString(getKey(), value);
			editor.apply();
			Log.w("android_tuner", "Persisted " + getKey() + " string: " + value);
			return true;
		}
		return super.persistString(value);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// at_settings is loaded before each read so that at_settings.prefs can be non-null.
		at_settings.load(getContext());
		if (at_settings.prefs != null)
			return at_settings.prefs.getString(getKey(), defaultReturnValue);
		Log.w("android_tuner", "get Persisted string " + getKey() + " from Android shared preferences!");
		return super.getPersistedString(defaultReturnValue);
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		// Returns the same preferences that persistString and getPersistedString use, so reads and
		// writes stay in one store.
		at_settings.load(getContext());
		if (at_settings.prefs != null)
			return at_settings.prefs;
		return super.getSharedPreferences();
	}
}

/*
 * Shows, for one package, a table of the manifest components that declare intent actions, each
 * with a check box that enables or disables the component, and the component's actions listed
 * beneath it. onCreate reads layout sizes, colours, the event name and description arrays, the
 * manifest parser and the package name. onCreateView builds the empty table and fills it once a
 * background task has read each component's disabled state. Toggling a check box runs
 * onCheckedChanged, which flips the component off the UI thread and then checks the result.
 * Tapping an action runs onClick, which shows a snackbar or the event's description. The parent
 * activity must be an at_process_tabs, since onCreate casts to it.
 */
package ccc71.at.activities.tm;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ccc71.at.at_application;
import ccc71.at.data.ApkManifestParser;
import ccc71.at.data.BatteryInfo;
import app.billing.AppUtils;
import ccc71.database.AppDatabase;
import ccc71.colorpicker.YesNoDialog;
import ccc71.cpu.PackageTools;
import ccc71.pmw2.R;
import ccc71.ui.SearchableFragment;
import ccc71.ui.TabActivity;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.widgets.ccc71_check_box;

@SuppressLint("InlinedApi")
public class TaskEventsFragment extends SearchableFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Opened in onCreate and closed and cleared in onDestroy.
	 */
	protected BatteryInfo eventLoader;
    protected ApkManifestParser apkManifest;
    /**
     * Parallel to eventDescriptions: an action matched to eventNames[e] gets e as its row's view
     * id, and onClick uses that id to index eventDescriptions, so both arrays need the same order
     * and length.
     */
    private String[] eventNames;
    private String[] eventDescriptions;
    /**
     * Used for action rows; onCreate sets span 2 so the action text runs under both the name and
     * the check box columns.
     */
    protected TableRow.LayoutParams fullRowParams = new TableRow.LayoutParams(android.widget.TableRow.LayoutParams.MATCH_PARENT, android.widget.TableRow.LayoutParams.WRAP_CONTENT);
    /**
     * Fixed-width cell for the check box column, sized in onCreate.
     */
    protected TableRow.LayoutParams valueColumnParams;
    protected int padding;

    protected int fontSize;

    protected String processId;
    /**
     * Taken from the fragment arguments, or else from the parent's selected process; if it is
     * still null, onCreateView leaves the table empty.
     */
    protected String packageName;
    protected int backgroundColor = Color.BLACK;
    protected boolean advancedMode;
    /**
     * Used for the component name cell, centred vertically against the check box.
     */
    protected TableRow.LayoutParams centerParams = new TableRow.LayoutParams(android.widget.TableRow.LayoutParams.MATCH_PARENT, android.widget.TableRow.LayoutParams.WRAP_CONTENT);
    
    @Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		TabActivity parent = (TabActivity) getActivity();
		float density = parent.displayDensity;
		// Width grows with the text scale, e.g. textScale 4 at density 2 gives (6 + 4) * 2 = 20
		// px.
		int elementWidth = (int) ((6 + parent.textScale) *  density);
		valueColumnParams = new TableRow.LayoutParams(elementWidth, TableRow.LayoutParams.WRAP_CONTENT);
		valueColumnParams.rightMargin = (int) (getResources().getDisplayMetrics().density * 10);
		// Every one of these margins is 2 dp in pixels, truncated, e.g. 3 px at density 1.5.
		fullRowParams.topMargin = fullRowParams.bottomMargin = valueColumnParams.bottomMargin = valueColumnParams.leftMargin = valueColumnParams.topMargin = (int) (getResources().getDisplayMetrics().density * 2);
		fullRowParams.span = 2; 
		fullRowParams.gravity = Gravity.CENTER_VERTICAL; 
		centerParams.gravity = Gravity.CENTER_VERTICAL; 
        this.backgroundColor = at_application.getBackgroundColor();
        advancedMode = at_application.isAdvancedMode();
        eventNames = getResources().getStringArray(R.array.event_names);
        eventDescriptions = getResources().getStringArray(R.array.event_descriptions);
        fontSize = ccc71.at.prefs.AppPrefs.getFontSize(parent);
        padding = ccc71.at.prefs.AppPrefs.getPadding(parent);
	    eventLoader = new BatteryInfo(parent);
	    // May be null, in which case onCreateView returns an empty table.
	    apkManifest = ((at_process_tabs) parent).manifestParser;

	    Bundle params = getArguments();
	    if (params != null) {
	    	processId = params.getString("ccc71.at.pid");
	    	packageName = params.getString("ccc71.at.packagename");
	    }

	    // Falls back to the parent's selected process only when the arguments gave no package
	    // name.
	    if (packageName == null) {
	    	if ((((at_process_tabs) parent).selectedProcess != null))
	    		packageName = ((at_process_tabs) parent).selectedProcess.packageName;
	    }

	    setHasOptionsMenu(true);
    }

	/**
	 * One row per manifest component (activity or receiver declaring actions) with a switch showing
	 * whether it is enabled, then one row per action; an action known in event_names gets that
	 * event's index as view id, others -1 (custom event). The states are read off the UI thread.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getActivity());
		final TableLayout table = new TableLayout(getActivity());
		// Column 0 (names) both stretches and shrinks, so long names wrap instead of pushing the
		// fixed-width check box column off screen.
		table.setColumnStretchable(0, true);
		table.setColumnShrinkable(0, true);
		scroll.addView(table);
		// contentView is set before the early return, so the empty scroll view is still the
		// fragment's content when there is nothing to show.
		contentView = scroll;
		if (apkManifest == null || packageName == null)
			return contentView;
		// A fixed array snapshot, so the background loop and onPostExecute index the same
		// components that disabled[] is aligned with.
		final ApkManifestParser.ManifestComponent[] components = apkManifest.components.toArray(new ApkManifestParser.ManifestComponent[0]);
		// Filled in doInBackground and read in onPostExecute only after the background work has
		// completed.
		final boolean[] disabled = new boolean[components.length];
		new BackgroundTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				for (int i = 0; i < components.length; i++)
					disabled[i] = PackageTools.isComponentDisabled(getAppContext(), packageName, components[i].name);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The fragment may be detached by the time the task ends; then no rows are added.
				if (getActivity() == null)
					return;
				for (int i = 0; i < components.length; i++) {
					ApkManifestParser.ManifestComponent component = components[i];
					TableRow row = new TableRow(getActivity());
					row.setBackgroundColor(backgroundColor);
					TextView name = new TextView(getActivity());
					name.setText(component.name);
					name.setTextSize(fontSize);
					name.setPadding(padding, padding, padding, padding);
					row.addView(name, centerParams);
					ccc71_check_box enabled = new ccc71_check_box(getActivity());
					enabled.setChecked(!disabled[i]);
					// onCheckedChanged reads the package from index 1 and the class name from
					// index 2 of this tag.
					enabled.setTag(new Object[]{component, packageName, component.name});
					enabled.setOnCheckedChangeListener(TaskEventsFragment.this);
					row.addView(enabled, valueColumnParams);
					table.addView(row);
					for (String action : component.actions) {
						TableRow actionRow = new TableRow(getActivity());
						TextView actionText = new TextView(getActivity());
						// -1 marks an action with no known event; onClick shows the custom-event
						// snackbar for it.
						int eventId = -1;
						for (int e = 0; e < eventNames.length; e++) {
							// Matches either the whole action or its last dotted part, e.g. action
							// "a.b.SCREEN_ON" matches an entry "SCREEN_ON" through
							// endsWith(".SCREEN_ON"); the break keeps the first matching index.
							if (action.equals(eventNames[e]) || action.endsWith("." + eventNames[e])) {
								eventId = e;
								break;
							}
						}
						actionText.setText(action);
						actionText.setTextSize(fontSize);
						// Four times the left padding indents each action under its component row.
						actionText.setPadding(padding * 4, padding, padding, padding);
						actionText.setId(eventId);
						actionText.setOnClickListener(TaskEventsFragment.this);
						actionRow.addView(actionText, fullRowParams);
						table.addView(actionRow);
					}
				}
			}
		}.execute2();
		return contentView;
	}

	@Override
	public final void onDestroy() {
		// Clearing the field makes a second call skip the close.
		if (eventLoader != null) {
			eventLoader.close();
			eventLoader = null;
		}
	    super.onDestroy();
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		TabActivity parent = (TabActivity) getActivity();
		if (parent == null)
			return;
		// The tag was set in onCreateView as {component, packageName, component name}.
		Object[] arguments = (Object[]) buttonView.getTag();
		final String pkg = (String) arguments[1];
		final String cls = (String) arguments[2];
		new BackgroundTask() {
			boolean succeeded = false;
			boolean wasDisabled;
			@Override
			public final Object doInBackground(Object[] params) {
				TabActivity parent = (TabActivity) TaskEventsFragment.this.getActivity();
				if (parent == null)
					return null;
				wasDisabled = PackageTools.isComponentDisabled(parent, pkg, cls);
				// Acts only when the current state disagrees with the box: a checked box on a
				// disabled component enables it, and an unchecked box on an enabled one disables
				// it. If they already agree, succeeded stays false and onPostExecute shows
				// nothing.
				if (wasDisabled == isChecked) {
					AppDatabase db = new AppDatabase(parent);
					succeeded = true;
					if (wasDisabled)
						PackageTools.enablePackage(parent, pkg, cls);
					else
						PackageTools.disablePackage(parent, pkg, cls);
					
					db.close2();
				}
				return null;
	        }
			@Override
	        public final void onPostExecute(Object result) {
	    		TabActivity parent = (TabActivity) TaskEventsFragment.this.getActivity();
	    		// Skips the check when the activity is gone or no change was attempted.
	    		if (parent == null || parent.isFinishing() || !succeeded)
	    			return;
	    		//check value
	    		boolean isDisabledNow = PackageTools.isComponentDisabled(parent, pkg, cls);
	    		// Success means the state flipped, e.g. wasDisabled false and isDisabledNow true
	    		// gives the disable-ok message.
	    		if (!wasDisabled == isDisabledNow) {
	    			AppUtils.showSnackbar(buttonView, isDisabledNow ? R.string.text_startup_disable_ok : R.string.text_startup_enable_ok);
	    		}
	    		else {
	    			AppUtils.showSnackbar(buttonView, !isDisabledNow ? R.string.text_startup_disable_ko : R.string.text_startup_enable_ko);
	    			// Reverting the box fires onCheckedChanged again with the opposite value;
	    			// since the component state did not change, that call finds the state already
	    			// agreeing and does nothing.
	    			buttonView.setChecked(!isChecked);
	    		}
	        }
		}.execute2(new Void[0]);
	}

	@Override
	public void onClick(View v) {
		TabActivity parent = (TabActivity) getActivity();
		if (parent == null || parent.isFinishing())
			return;
		
		// The view id is the event index set in onCreateView, or -1.
		final int eventId = v.getId();
		if (eventId == -1) {
			//custom event
			AppUtils.showSnackbar(v, R.string.text_custom_event);
		}
		else {
			// eventId is the index into eventNames, so eventDescriptions must be at least as long
			// as eventNames.
			String eventDescription = eventDescriptions[eventId];
			new YesNoDialog(parent, 
					-1, 
					eventDescription,
					null, false, false);
		}
	
	}
}

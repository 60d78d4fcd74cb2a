/*
 * Shows release notes in a dialog. A string array of group|text entries is folded into a list of
 * VersionInfo items, where each group gives one bold header item and one body item that gathers
 * the group's remaining lines. VersionAdapter renders these items as rows of a ListView placed
 * above a checkbox tied to the keep-informed preference. The three dialog buttons are set up by
 * assigning listener and label fields inherited from DialogActivity: OK closes the dialog, the
 * help button opens a help web page and closes, and the middle button opens the rate-app address
 * while leaving the dialog open.
 */
package ccc71.at.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.billing.AppUtils;
import app.support.VersionChecker;
import ccc71.at.prefs.at_settings;
import ccc71.base3.DialogActivity;
import ccc71.base3.ThemeUtils;
import ccc71.pmw2.R;
import ccc71.utils.widgets.ccc71_check_box;
import ccc71.utils.widgets.ccc71_text_view;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class at_version extends DialogActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Starts empty, so leading entries whose group is empty fall into the else branch while
		// info is still null, and they are skipped.
		String curGroup = "";
		//entries are formatted as group|text
		String [] versions_list = getResources().getStringArray(R.array.versions_array);
		ArrayList<VersionInfo> infoList = new ArrayList<VersionInfo>(versions_list.length);
    	VersionInfo info = null;
    	for (String item : versions_list) {
    		// The bar is escaped because split takes a regex; trailing empty pieces are dropped,
    		// so "1.0|" yields a single piece.
    		String [] pieces = item.split("\\|");
    		// A new group flushes the pending body item, adds a header item carrying the first
    		// line's text, then opens a fresh body item. Example: 1.0|First, 1.0|Fix A, 1.0|Note:
    		// x gives a header (1.0, First) and a body of "• Fix A\nNote: x".
    		if (!pieces[0].equals(curGroup)) {
    			if (info != null)
    				infoList.add(info);
    			info = new VersionInfo();
    			info.isHeader = true;
    			curGroup = pieces[0];
    			info.title = curGroup;
    			if (pieces.length > 1)
    				info.text = pieces[1];
    			else
    				info.text = "";
    			infoList.add(info);
    			info = new VersionInfo();
    			info.title = curGroup;
    		} else {
    			if (info == null) continue;
    			if (info.text == null) info.text = "";
        		if (pieces.length > 1) {
        			// Lines containing a colon are appended plainly on a new line. Other lines get
        			// a bullet, preceded by a newline unless the body is still empty. A line with
        			// no text adds a blank line.
        			if (pieces[1].contains(":"))
        				info.text += "\n"+pieces[1];
        			else {
        				if (info.text.length() != 0)
        					info.text += "\n\u2022 "+pieces[1];
        				else
        					info.text += "\u2022 "+pieces[1];
        			}
        		} else
        			info.text += "\n";
    		}
    	}
    	// Flushes the last body item; a group with only its header line still yields a body item
    	// whose text is null.
    	if (info != null)
    		infoList.add(info);
    	
    	VersionInfo[]items = new VersionInfo[infoList.size()];
		infoList.toArray(items);
		
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		String version = "";
		if (packageInfo != null)
			 version = packageInfo.versionName;
		
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ListView lv = new ListView(this);
		
		lv.setAdapter(new VersionAdapter(this, items));
		
        // Weight 1 lets the list take the height left over after the checkbox.
        ll.addView(lv, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, 
        		LinearLayout.LayoutParams.WRAP_CONTENT,1));
        
        CheckBox cb = new ccc71_check_box(this);
        // The checkbox starts checked when VersionChecker reports not keep-informed, and its
        // listener saves KeepInformed as the inverse of the checked state.
        cb.setChecked(!VersionChecker.isKeepInformed(this));
        cb.setText(R.string.versioning_check_box);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = at_settings.getEditor(at_version.this);
				editor.putBoolean("KeepInformed", !isChecked);
				at_settings.commit(editor);
			}
		});
        ll.addView(cb, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, 
        		LinearLayout.LayoutParams.MATCH_PARENT));
        
        okListener = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		okTextRes = android.R.string.ok;
        
		this.cancelListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the help page, then closes the dialog.
				AppUtils.openUrl(getApplicationContext(), "http://www.app-help.example/android/?q=node/456");
				finish();
			}
		};
		cancelTextRes = R.string.prefs_title_help;
        
		// Unlike the other two buttons, this one does not call finish, so the dialog stays open
		// after the rating link is opened.
		this.middleListener = new View.OnClickListener() {
			public void onClick(View v) {
				String rateUrl = getString(R.string.text_rate_app_url);
				AppUtils.openUrl(getApplicationContext(), rateUrl);
			}
		};
		middleTextRes = R.string.text_rate_app;
		
        setTitle(R.string.versioning_title);
        setContentView(ll);
	}
	
    
	/**
	 * Adapter used to display version information
	 */
	private static final class VersionAdapter extends BaseAdapter {     
		private VersionInfo[] items;  
		/**
		 * Weak reference to the hosting activity, read again in each getView call to build and
		 * scale rows.
		 */
		WeakReference<at_version> activityRef;
		/**
		 * Screen density, cached once for the padding math in getView.
		 */
		float density;
		
		public VersionAdapter(at_version activity, VersionInfo[] items) {
			activityRef = new WeakReference<at_version>(activity);
			this.items = items;
			density = activity.getResources().getDisplayMetrics().density;
		}
		
		@Override
		public final int getCount() {
			return items.length;
		}
		
		@Override
		public final boolean hasStableIds() {
			// Ids equal positions, and these stay stable because items is assigned only in the
			// constructor.
			return true;
		}
		
		@Override
		public final Object getItem(int position) {
			return items[position];
		}
		
		@Override
		public final long getItemId(int position) {
			return position;
		}
		
		
		@SuppressLint("InlinedApi")
		@Override
		public final View getView( int position, View convertView,ViewGroup parent ) {
			at_version activity = activityRef.get();
			VersionInfo item = items[position];
			LinearLayout ll;
			TextView titleView;
			TextView textView;
			
			// Takes half of ten density-scaled pixels, then halves that twice with integer
			// division: density 2.0 gives 10, 5 and 2, and density 1.5 gives 7, 3 and 1.
			int padding_10 = (int)(10*density*0.5f);
			int padding_5 = padding_10/2;
			int padding_2 = padding_5/2;
			
			// A new row is a horizontal LinearLayout with the title at child 0 and the text at
			// child 1; the recycled branch depends on that order.
			if (convertView == null) {
				ll = new LinearLayout(activity);
				ll.setPadding(padding_5, padding_5, padding_5, padding_5);
				
				titleView = new ccc71_text_view(activity);
				titleView.setGravity(Gravity.CENTER);
				ll.addView(titleView,new LinearLayout.LayoutParams(
		        		LinearLayout.LayoutParams.WRAP_CONTENT, 
		        		LinearLayout.LayoutParams.MATCH_PARENT));
				((LinearLayout.LayoutParams) titleView.getLayoutParams()).setMargins(padding_10, padding_10, padding_10, padding_2);
				
				textView = new ccc71_text_view(activity);
				textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				
				// Web addresses in the text become clickable links.
				textView.setAutoLinkMask(Linkify.WEB_URLS);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				ll.addView(textView,new LinearLayout.LayoutParams(
		        		LinearLayout.LayoutParams.MATCH_PARENT, 
		        		LinearLayout.LayoutParams.MATCH_PARENT));
				
			} else {
				ll = (LinearLayout) convertView;
				titleView = (TextView) ll.getChildAt(0);
				textView = (TextView) ll.getChildAt(1);
			}
			
			textView.setText(item.text);
			
			ThemeUtils.applyScaling(activity, ll);
        	
			// Both branches set the typeface and margins because a recycled row may last have
			// shown the other kind. Headers get a bold title and bold text with a larger top
			// margin; body rows get a blank title and a larger bottom margin.
			if (item.isHeader) {
	        	titleView.setText(item.title);
	        	titleView.setTypeface(Typeface.DEFAULT_BOLD); 
	        	textView.setTypeface(Typeface.DEFAULT_BOLD);
	        	((LinearLayout.LayoutParams) textView.getLayoutParams()).setMargins(padding_10, padding_10, padding_10, padding_2);
	        } else {
	        	titleView.setText("");
	        	titleView.setTypeface(Typeface.DEFAULT);
	        	textView.setTypeface(Typeface.DEFAULT);
	        	((LinearLayout.LayoutParams) textView.getLayoutParams()).setMargins(padding_10, padding_2, padding_10, padding_10);
	        }
			return ll;
		}
	}   
    /**
     * Class that defines version information
     */
    private static final class VersionInfo {
    	/**
    	 * Chooses between header and body styling in getView.
    	 */
    	public boolean isHeader;
    	/**
    	 * Group name; it is set on body items too but displayed only for headers.
    	 */
    	public String title;
    	/**
    	 * Null for a body item whose group had no lines beyond its header.
    	 */
    	public String text;
    }

}

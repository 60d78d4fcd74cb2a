/*
 * Support tab: it chooses one of three layouts by theme and wires the version, support, in-app and
 * rate buttons. It also hides the debug button and turns Enter in the help search box into an
 * online search.
 */
package ccc71.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import ccc71.at.activities.at_version;
import ccc71.at.at_application;
import ccc71.at.prefs.d$1;
import ccc71.pmw2.R;
import app.billing.AppUtils;

public class SupportTabFragment extends BaseTabFragment {
	@Override
	protected final void setupViews() {	
		View v = contentView;
		
		v.findViewById(R.id.button_version).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				// NEW_TASK lets the screen start even when the context is not an activity.
				Intent intent = new Intent(R(), at_version.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				a(intent);
			}
		});
		v.findViewById(R.id.button_support).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				final Context context = c();
				
				new d$1(context, context.getString(R.string.text_preparing), context).e(new Void[0]);
			}
		});
		final View inappButton = v.findViewById(R.id.button_inapp);
		inappButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				try {
					// Looked up by name at run time; when the class is absent, a click only logs
					// an error.
					Class<?> adsClass = Class.forName("ccc71.admob.full_screen_ads");
					Intent intent = new Intent(R(), adsClass);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					a(intent);
				} catch (ClassNotFoundException e) {
					Log.e("android_tuner","Failed to open in-app screen");
				}
			}
		});
		
		v.findViewById(R.id.button_debug).setVisibility(View.GONE);
		v.findViewById(R.id.button_rate).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				String uri = d().getString(R.string.text_rate_app_url);
		    	AppUtils.openUrl(R(), uri);
			}
		});
		
		EditText et = (EditText) v.findViewById(R.id.search_online_help);
		
		// Only afterTextChanged acts; TextWatcher requires the other two.
		et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			
			@Override
			public final void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			
			@Override
			public final void afterTextChanged(Editable s) {
				String text = s.toString();
				// Enter key submits the search query
				if (text.endsWith("\n")) {
					// Clearing calls this method again with empty text, which has no newline and
					// so does nothing; text was read beforehand.
					s.clear();
					// Every newline is dropped, e.g. "boot loop\n" becomes "boot loop".
					text = text.replace("\n", "");
					
					String uri = "http://www.app-help.example/android/?q=search/node/";
					// The query is appended encoded, between the search path and the fragment.
					uri += Uri.encode(text);
					uri += "#main-content-area";
					AppUtils.openUrl(R(), uri);
				}
			}
		});		
	}
	@Override
	protected final int clearSuggestions() {
		// Holo themes get the light or the dark holo layout; every other theme gets the plain one.
		if (at_application.isHoloTheme()) {
			if (at_application.isLightTheme())
				return R.layout.at_easy_tabs_support_holo_light;
			return R.layout.at_easy_tabs_support_holo_dark;
		}
		return R.layout.at_easy_tabs_support;
	}
	
}

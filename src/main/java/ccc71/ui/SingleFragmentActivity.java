/*
 * Activity that shows one fragment inside a LinearLayout with the id content_view and picks a
 * dialog theme from darkTheme before creation. On resume it looks the fragment up and, if it is a
 * SearchableFragment, calls onShown2; on pause it calls onHidden2 on that same stored fragment.
 */
package ccc71.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.billing.AppUtils;
import ccc71.base3.BaseLicensedActivity;
import ccc71.pmw2.R;

/**
 * Base class for activities showing a single fragment in a full-size content view
 */
@SuppressLint({"Registered","InlinedApi"})
public class SingleFragmentActivity extends BaseLicensedActivity {
	private Fragment contentFragment;
	protected boolean darkTheme = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so a subclass must set it before this method runs.
		if (darkTheme) {
			setTheme(AppUtils.getDialogTheme());
		} else {
			setTheme(AppUtils.getDialogThemeNoTitle());
		}
		super.onCreate(savedInstanceState);

		LinearLayout ll = new LinearLayout(this);
		ll.setId(R.id.content_view);
		setContentView(ll);
		
		
		// The layout params may be null after setContentView, so the full-size settings are
		// applied only if they exist.
		ViewGroup.LayoutParams params = ll.getLayoutParams();
		//well, at least try
		if (params != null) {
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Looked up again on every resume; onPause reuses this stored reference.
		contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_view);
		if (contentFragment != null) {
			if (contentFragment instanceof SearchableFragment) {
				((SearchableFragment)contentFragment).onShown2();
			}			
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (contentFragment != null) {
			if (contentFragment instanceof SearchableFragment) {
				((SearchableFragment)contentFragment).onHidden2();
			}			
		}
	}
}

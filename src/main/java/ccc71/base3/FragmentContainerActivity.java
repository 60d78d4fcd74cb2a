/*
 * Hosts a single fragment in a LinearLayout with the content_view id and fills its parent. On each
 * resume it looks the fragment up again and calls onShown2 when it is a SearchableFragment; on
 * pause it calls onHidden2 on the fragment found at the last resume.
 */
package ccc71.base3;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ccc71.pmw2.R;
import app.billing.AppUtils;
import ccc71.ui.SearchableFragment;

@SuppressLint({ "Registered", "InlinedApi" })
public class FragmentContainerActivity extends BaseLicensedActivity {
	protected boolean darkTheme = false;
	private Fragment contentFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// darkTheme is read before super.onCreate, so a subclass must set it in its field
		// initialiser. True gives the titled dialog theme; the default gives the no-title theme.
		if (darkTheme) {
			int theme = AppUtils.getDialogTheme();
			setTheme(theme);
		}
		else {
			int theme = AppUtils.getDialogThemeNoTitle();
			setTheme(theme);
		}
		super.onCreate(savedInstanceState);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setId(R.id.content_view);
		this.setContentView(layout);
		
		// Params are adjusted after the layout is installed, since they exist only once it has a
		// parent.
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		if (params!=null) {
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		// The fragment is looked up again on every resume because it may have been added or
		// replaced since; onPause uses this cached result.
		contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_view);
		if (contentFragment!=null && contentFragment instanceof SearchableFragment) {
			((SearchableFragment) contentFragment).onShown2();
		}
	}
	
	@Override 
	protected void onPause() {
		super.onPause();
		if (contentFragment!=null && contentFragment instanceof SearchableFragment) {
			((SearchableFragment) contentFragment).onHidden2();
		}
	}
}

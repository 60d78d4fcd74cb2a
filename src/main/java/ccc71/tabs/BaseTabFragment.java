package ccc71.tabs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ccc71.ui.SearchableFragment;

/**
 * Subclasses give a layout id through getLayoutId and attach listeners in setupViews.
 * Both run on creation and again on every configuration change.
 */
public abstract class BaseTabFragment extends SearchableFragment {
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setView2(inflater, container, getLayoutId());
		setupViews();		
		return contentView;
	}
	
	protected abstract int getLayoutId();
	protected abstract void setupViews();
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useAds = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		// The layout is replaced here, so setupViews must attach every listener again.
		updateView2(getLayoutId());
		setupViews();
	}
	
	
}

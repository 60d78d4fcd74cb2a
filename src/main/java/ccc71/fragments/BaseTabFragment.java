/*
 * Base for tab fragments: a subclass supplies a theme-dependent layout id through clearSuggestions
 * and binds its views in setupViews. This class passes that id to the inherited inflateContent and
 * runs setupViews again after each configuration change.
 */
package ccc71.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ccc71.base3.SearchFragment;

public abstract class BaseTabFragment extends SearchFragment {
	
	@Override
	public final View inflateContent(LayoutInflater inflater,
			ViewGroup container) {
		inflateContent(inflater, container, clearSuggestions());
		setupViews();
		
		return contentView;
	}
	// Returns the layout resource to inflate for the current theme
	protected abstract int clearSuggestions();
	
	@Override
	public final void a(Bundle savedInstanceState) {		
		super.a(savedInstanceState);
		bindFlag = true;
	}
	
	protected abstract void setupViews();
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		setContentLayout(clearSuggestions());
		// The views of the reset layout need their listeners bound again.
		setupViews();
	}

}

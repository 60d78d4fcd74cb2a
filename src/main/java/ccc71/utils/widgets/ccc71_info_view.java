/*
 * A dismissible info banner made of a text block and a close icon, whose visibility is stored in
 * preferences under "info_view_show_" plus the view id. initViews reads that flag; when it is
 * false, the view and its descendants are collapsed to zero height and no children are built.
 * Tapping the icon writes false for the key, then animates height and alpha to zero over 250 ms.
 * shown is read only at construction, and setVisibility and onLayout consult it to keep a
 * dismissed banner hidden.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ccc71.at.at_application;
import ccc71.at.prefs.UiPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.pmw2.R;

public class ccc71_info_view extends LinearLayout implements View.OnClickListener {

	/**
	 * Fixed at construction; false means the banner was dismissed earlier and must stay collapsed.
	 */
	boolean shown = true;
	
	public ccc71_info_view(Context context) {
		super(context);
		initViews(context, null);
	}
	
	public ccc71_info_view(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The parent assigns layout params after construction, so the collapse is repeated here to
		// zero the height.
		if (!shown){
			collapseView(this);
		}
	}
	
	/**
	 * Recursively hides v and every descendant and sets each existing layout height to 0, so no
	 * gap remains.
	 */
	private void collapseView(View v) {
		v.setVisibility(View.GONE);
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp != null) {
			lp.height = 0;
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int count = vg.getChildCount();
			for (int i=0; i<count; i++){
				collapseView(vg.getChildAt(i));
			}
		}
	}
	
	ccc71_text_view textView;
	ccc71_image_view imageView;
	
	private void initViews(Context context, AttributeSet attr) {
		// first initialize visible variable
		shown = isInEditMode() || UiPrefs.getBoolean(getContext(), "info_view_show_" + getId());
		if (!shown) {
			collapseView(this);
			return;
		}
		
		setOrientation(VERTICAL);
		
		RelativeLayout rl = new RelativeLayout(context);
				
		textView = new ccc71_text_view(context);
		textView.setId(R.id.tv);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			textView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
		}
		textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

		imageView = new ccc71_image_view(context);
		imageView.setId(R.id.img);
		imageView.setOnClickListener(this);
		
		String text = null;
		if (attr != null) {
			// Reads the raw XML value. A resource reference arrives as '@' plus a numeric id and
			// is resolved; a failed parse leaves the text unset, and any other value is shown
			// literally.
			text = attr.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
			if ((text != null) && (text.startsWith("@"))) {
				try
				{
					int resourceID = Integer.parseInt(text.substring(1));
					textView.setText(resourceID);
				}
				catch (Exception ex)
				{
				}
			}
			else
			{
				textView.setText(text);
			}
		}
		
		if (isInEditMode()) {
			imageView.setImageResource(R.drawable.navigation_cancel);
		}
		else {
			// Sized at 70% of the application font size; onLayout reapplies this so later font
			// changes take effect.
			textView.setTextSize(at_application.getFontSize() * 0.7f);	

			imageView.setImageResource((at_application.isLightTheme()?R.drawable.navigation_cancel_light:R.drawable.navigation_cancel));
		}
		
		// Makes web URLs in the text tappable.
		Linkify.addLinks(textView, Linkify.WEB_URLS);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		float density = context.getResources().getDisplayMetrics().density;
		// Converts 15 dp to pixels; for example, at density 2.0 the margin is 30 px on every side.
		int wide = (int) (15 * density);
		params.setMargins(wide, wide, wide, wide);
		rl.addView(textView, params);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		// ALIGN_PARENT_END needs API 17, so older releases align to the right edge instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
		}
		else {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}
		rl.addView(imageView, params);
		
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Added as the first child of the vertical layout.
		addView(rl, 0, lparams); 
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// textView is null when the banner was collapsed at construction, because initViews
		// returned early.
		if (!isInEditMode() && textView != null)
			textView.setTextSize(at_application.getFontSize() * 0.7f);	
		super.onLayout(changed, l, t, r, b);
		
		// If a dismissed banner still received height, its layout height is forced back to 0 for
		// the next layout pass.
		if (!shown && getHeight() != 0) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (lp != null) {
				lp.height = 0;
			}
		}
	}

	/**
	 * The preference is written before the animation starts, so the dismissal persists even if the
	 * animation is cut short. Example: a 200 px banner is at 100 px and alpha 0.5 halfway through
	 * the 250 ms.
	 */
	public void onClick(View v) {
		final int initialHeight = getMeasuredHeight();

		Context context = getContext();
		String key = "info_view_show_" + getId();
		at_settings.load(context);
		Log.v("android_tuner", "Saving UI prefs " + key + " = false");
		SharedPreferences.Editor editor = at_settings.prefs.edit();
		editor.putBoolean(key, false);
		at_settings.commit(editor);
		
		Animation anim = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {            
				if (interpolatedTime >= 1) {
					setVisibility(View.GONE);
				}
				ViewGroup.LayoutParams lp = getLayoutParams();
				// Height shrinks linearly from the measured height to 0 while alpha fades in step,
				// and requestLayout makes the parent relayout on each frame.
				lp.height = (int) (initialHeight * (1 - interpolatedTime));
				setAlpha(1 - interpolatedTime);
				requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the view again once the animation ends, whatever the last
				// applyTransformation call did.
				setVisibility(View.GONE);
			}
		});

		anim.setDuration(250);
		startAnimation(anim);
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Ignored while shown is false, including the GONE that collapseView sends to this view,
		// so a dismissed banner relies on its zero height.
		if (shown)
			super.setVisibility(visibility);
	}
}

/*
 * Horizontal usage bar: an optional title on the left, then a frame that stacks three layers. The
 * bottom layer holds two weighted colored bars, the middle holds used and free size labels, and a
 * centred percentage text sits on top. The constructor picks theme-dependent text colors, reads
 * the title and bar color from XML attributes, and builds the views in that order, so later-added
 * views draw over earlier ones. setPercent and setUsedFree resize the two bars by replacing their
 * layout weights. setBusy inserts or removes a spinner in front of the title.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.support.Formatter;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import app.billing.HueIcons;

public class ccc71_usage_bar extends LinearLayoutCompat {
    TextView titleView;
    TextView freeBar, usedBar;
    TextView percentView;
    TextView freeView;
    TextView usedView;
    private String title;
    private float textSize;
    private int barColor;
    boolean darkTheme = false;
    private int usedTextColor;
    private int freeTextColor;
    
    public ccc71_usage_bar(Context context) {
    	this(context, null);
    }
    
    @SuppressLint("RtlHardcoded") public ccc71_usage_bar(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	// Edit mode (layout preview) skips the app lookups, leaving colors and text size at 0.
    	if (!isInEditMode()) {
    		darkTheme = at_application.isDarkTheme();
    		if (darkTheme) {
    			freeTextColor = 0xff000000;
    			usedTextColor = 0xffffffff;
    		} else {
    			freeTextColor = 0xffffffff;
    			usedTextColor = 0xff000000;
    		}
    		textSize = AppPrefs.getFontSize();
    		barColor = at_application.getAccentColor();
    		// A dim accent on a dark theme needs white free text, e.g. RGB 48+63+159 = 270 < 384.
    		if (darkTheme && Color.red(barColor) + Color.green(barColor) + Color.blue(barColor) < 384)
    			freeTextColor = 0xffffffff;
    	}
    	if (attrs != null){
    		title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","title");
    		// A resource reference arrives as "@" plus a numeric id; the digits are parsed and
    		// looked up, and any failure leaves an empty title.
    		if(title != null && title.startsWith("@")) {
				try {
					int titleValue = Integer.parseInt(title.substring(1));
					title = context.getResources().getString(titleValue);
				} catch(Exception e) {
					title = "";
				}
			}
    		String color = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "color");
    		if (color != null) {
    			try {
    				// A color that cannot be parsed is ignored, keeping the accent color.
    				barColor = Color.parseColor(color);
    			} catch(Exception e) {}
    		}
    	}
    	titleView = new ccc71_text_view(context);
    	titleView.setTextSize(textSize);
		titleView.setTextColor(barColor);
		titleView.setGravity(Gravity.CENTER);
		if (title == null || title.length() == 0) {
			titleView.setVisibility(GONE);
		}
		else {
			titleView.setVisibility(VISIBLE);
			titleView.setText(title);
		}
    	addView(titleView, new LinearLayoutCompat.LayoutParams(
    			ViewGroup.LayoutParams.WRAP_CONTENT,
    			ViewGroup.LayoutParams.MATCH_PARENT));
    	((LayoutParams) titleView.getLayoutParams()).setMargins(5, 0, 5, 0);
		((LayoutParams) titleView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
    	
		FrameLayout frame = new FrameLayout(context);
		frame.setLayoutParams(new LinearLayoutCompat.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.WRAP_CONTENT));
		// Frame children are layered: bars first, labels next, percentage last and on top.
		frame.setPadding(2, 2, 2, 2);
		addView(frame);
		((LayoutParams) frame.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
    	
    	LinearLayoutCompat ll = new LinearLayoutCompat(context);
    	ll.setLayoutParams(new LinearLayoutCompat.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
    	ll.setPadding(2, 2, 2, 2);
    	
		freeBar = new ccc71_text_view(context);
		freeBar.setGravity(Gravity.CENTER);
		freeBar.setTextSize(textSize);
		if (!isInEditMode()) {
			// The bar backgrounds are built from barColor, light for freeBar and shaded for
			// usedBar.
			freeBar.setBackgroundDrawable(HueIcons.createLightDrawable(barColor));
		}
		ll.addView(freeBar, new LinearLayoutCompat.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		
		usedBar = new ccc71_text_view(context);
		usedBar.setGravity(Gravity.CENTER);
		usedBar.setTextSize(textSize);
		if (!isInEditMode()) {
			usedBar.setBackgroundDrawable(HueIcons.createShadedDrawable(barColor));
		}
		ll.addView(usedBar, new LinearLayoutCompat.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		
		frame.addView(ll);
		
		percentView = new ccc71_text_view(context);
		percentView.setTextSize(textSize);
		percentView.setGravity(Gravity.CENTER);
		percentView.setLines(1);
		percentView.setMaxLines(1);
		percentView.setEllipsize(TruncateAt.END);
		
		ll = new LinearLayoutCompat(context);
    	ll.setLayoutParams(new LinearLayoutCompat.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
    	ll.setPadding(2, 2, 2, 2);
    	
		usedView = new ccc71_text_view(context);
		usedView.setTextSize(textSize);
		usedView.setLines(1);
		usedView.setEllipsize(TruncateAt.END);
		usedView.setTextColor(usedTextColor);
		usedView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		usedView.setPadding(5, 0, 0, 0);
		ll.addView(usedView, new LinearLayoutCompat.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		
		freeView = new ccc71_text_view(context);
		freeView.setEllipsize(TruncateAt.END);
		freeView.setLines(1);
		freeView.setTextSize(textSize);
		freeView.setTextColor(freeTextColor);
		freeView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		freeView.setPadding(0, 0, 5, 0);
		ll.addView(freeView, new LinearLayoutCompat.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		
		frame.addView(ll);
		
		// Added last, so the percentage text draws over both bars and the size labels.
		frame.addView(percentView, 
				new LinearLayoutCompat.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT)
		);
    }
    
    @SuppressLint("SetTextI18n")
	public void setPercent(int percentage) {
    	percentView.setText(String.valueOf(percentage) + "%");
    	// Text color switches at 50% to match the bar color most likely under the centred text.
    	if (percentage >= 50)
    		percentView.setTextColor(usedTextColor);
    	else
    		percentView.setTextColor(freeTextColor);
    		
		// Weights are relative: for 30, usedBar gets 70 and freeBar 30. Both size labels are
		// cleared.
		usedBar.setLayoutParams(
				new LinearLayoutCompat.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
						100-percentage)
		);
		freeView.setText("");
		freeBar.setLayoutParams(new LinearLayoutCompat.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
						percentage)
		);
		usedView.setText("");
    }
    public void setPercent(int percentage, String text) {
    	percentView.setText(text);
    	if (percentage >= 50)
    		percentView.setTextColor(usedTextColor);
    	else
    		percentView.setTextColor(freeTextColor);
    	// -1 gives usedBar weight 101 and hides freeBar, so usedBar fills the row; only this
    	// overload makes freeBar visible again.
    	if (percentage == -1) {
    		usedBar.setLayoutParams(
    				new LinearLayoutCompat.LayoutParams(
    						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
    						100-percentage)
    		);
    		freeView.setText("");
    		freeBar.setLayoutParams(new LinearLayoutCompat.LayoutParams(
    						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
    						percentage)
    		);
    		freeBar.setVisibility(View.GONE);
    		usedView.setText("");
    	} else {
    		// Same weights as setPercent(int), e.g. 40 gives usedBar 60 and freeBar 40, and
    		// freeBar is shown again.
    		usedBar.setLayoutParams(
    				new LinearLayoutCompat.LayoutParams(
    						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
    						100-percentage)
    		);
    		freeView.setText("");
    		freeBar.setLayoutParams(new LinearLayoutCompat.LayoutParams(
    						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
    						percentage)
    		);
    		freeBar.setVisibility(View.VISIBLE);
    		usedView.setText("");
    	}
    }
    
    public void setUsedFree(long used, long free) {
    	// With both values at zero, percentage is set to 100 directly to avoid division by zero.
    	long percentage;
    	if (free + used == 0) {
    		percentage = 100;
    	} else {
    		// Integer maths in long avoids int overflow for large byte counts, e.g. used 3 and
    		// free 1 give 100·1/4 = 25.
    		percentage = 100 * free / (free + used);
    	}
		percentView.setText("");
		
		// A zero free size shows no label rather than a zero size.
		if (free == 0)
			freeView.setText("");
		else {
			freeView.setText(Formatter.formatSizeShort(free));
		}
		usedView.setText(Formatter.formatSizeShort(used));
		// usedBar takes weight percentage and freeBar the rest: 25 gives 25 and 75; both sizes
		// zero gives 100 and 0.
		usedBar.setLayoutParams(
				new LinearLayoutCompat.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
						(int) percentage)
		);
		freeBar.setLayoutParams(new LinearLayoutCompat.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
						(int) (100 - percentage))
		);
    }
    /**
     * An empty or null title hides the title view so it takes no space.
     */
    public void setTitle(String titleToUse) {
    	title = titleToUse;
		if (title == null || title.length() == 0) {
			titleView.setVisibility(GONE);
			titleView.setText("");
		}
		else {
			titleView.setVisibility(VISIBLE);
			titleView.setText(title);
		}
    }
    
    /**
     * Only the title color and bar backgrounds change; the label and percentage text colors stay
     * as set in the constructor.
     */
    public void setColor(int color) {
    	barColor = color;
    	titleView.setTextColor(barColor);
		freeBar.setBackgroundDrawable(HueIcons.createLightDrawable(barColor));
		usedBar.setBackgroundDrawable(HueIcons.createShadedDrawable(barColor));
    }
    
    /**
     * usedView and freeView keep the size they were given in the constructor.
     */
    public void setTextSize(float fontSize) {
    	textSize = fontSize;
    	freeBar.setTextSize(textSize);
    	usedBar.setTextSize(textSize);
    	titleView.setTextSize(textSize);
		percentView.setTextSize(textSize);
    }
    
    public void setBusy(boolean busy) {
    	if (busy) {
    		// Nothing to put the spinner in front of when there are no children.
    		if (getChildCount() == 0)
    			return;
    		View child = getChildAt(0);
    		// The title view has no id, so a first child without an id means no spinner is
    		// present; this stops repeated busy calls from adding more.
    		if (child.getId() == View.NO_ID) {
	    		ProgressBar progressBar = new ProgressBar(getContext());
	        	progressBar.setIndeterminate(true);
	        	// The hash code serves as an id that lets setBusy(false) recognise its own
	        	// spinner.
	        	progressBar.setId(this.hashCode());
	        	// Spinner side in pixels is font size times density, e.g. 14 × 2.0 = 28 px.
	        	int size = (int) (AppPrefs.getFontSize() * getContext().getResources().getDisplayMetrics().density);
	        	LayoutParams params = new LayoutParams(size, size);
		    	params.gravity = Gravity.CENTER;
		    	params.setMargins(2, 2, 2, 2);
		    	addView(progressBar, 0, params);
    		}
        	
    	} else if (getChildCount() != 0) {
    		View child = getChildAt(0);
    		// Only a first child carrying the spinner id is removed; other children stay.
    		if (child.getId() == this.hashCode())
    			removeView(child);
    	}
    }
}

/*
 * Horizontal progress bar that draws progress in the app accent color at a fixed 6 dp height.
 * setProgressDrawable swaps whatever drawable it receives for a cached two-layer drawable,
 * setColor clears that cache and rebuilds it, and requests to become indeterminate are ignored.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;

import ccc71.at.at_application;
import app.billing.HueIcons;

public class ccc71_progress_bar extends ProgressBar {
	/**
	 * Cached replacement drawable; null means it is rebuilt from color on the next
	 * setProgressDrawable.
	 */
	private LayerDrawable layerDrawable; 
	/**
	 * 0 means unset and is replaced by the accent color when the drawable is built.
	 */
	private int color;
	
	public ccc71_progress_bar(Context context) {
		this(context,null);
	}

	public ccc71_progress_bar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	@Override
	@SuppressLint("InlinedApi")
	public void setProgressDrawable(Drawable d) {
		
		if (!isInEditMode()) {
			if (color ==0) {
				color = at_application.getAccentColor();
			}
		
			if (layerDrawable ==null) {
				// One dp in pixels after truncation, e.g. 2 at density 2.0 or 1 at density 1.5.
				int i=(int) (1*getContext().getResources().getDisplayMetrics().density);
				// Both layers clip horizontally from the start edge, so the progress level reveals
				// them left to right; they differ only in the second createFrameDrawable argument.
				ClipDrawable progress = new ClipDrawable(HueIcons.createFrameDrawable(color,255,i), Gravity.START, ClipDrawable.HORIZONTAL);
		        ClipDrawable secondaryProgress = new ClipDrawable(HueIcons.createFrameDrawable(color,128,i), Gravity.START, ClipDrawable.HORIZONTAL);

		        Drawable[] progresses={progress,secondaryProgress};
				layerDrawable =new LayerDrawable(progresses) ;
				// These ids tell ProgressBar which layer receives the primary and which the
				// secondary level.
				layerDrawable.setId(0, android.R.id.progress);
				layerDrawable.setId(1, android.R.id.secondaryProgress);
			 }
		}
		
		// In edit mode nothing is built, so the given drawable is used.
		super.setProgressDrawable( layerDrawable!=null ? layerDrawable : d);
	}

	
	public void setColor(int color) {
		
		if (this.color !=color) {
			Log.i("android_tuner","Changing progress drawable from color "+String.format("%08x", this.color)+" to "+ String.format("%08x", color));
			this.color=color;
			layerDrawable= null;
			// The current drawable is only a fallback; outside edit mode a fresh layer drawable in
			// the new color replaces it.
			setProgressDrawable(getProgressDrawable());
		}
	}

	
	@Override
	public synchronized void setIndeterminate(boolean indeterminate) {
		// DO NOTHING		
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width comes from the normal measure; height is forced to 6 dp, e.g. 18 px at density 3.
		setMeasuredDimension(getMeasuredWidth(), (int)(6*getContext().getResources().getDisplayMetrics().density));
	}
	
}

/*
 * Shows one text tab per page of a ccc71_view_pager in a horizontally scrolling strip and draws an
 * accent-colored line under the current tab, or over it for a bottom strip. setViewPager must come
 * first: it takes the pager's page-change listener and builds the tabs, after which the scroll
 * callbacks move the line, recolor the selected tab and keep it in view. Building the tabs arms a
 * two-pass layout handler that lets tabs wrap their text, then stretches them to fill a wider
 * strip or scrolls to the current one. Page events are passed on to pageChangeListener.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import app.billing.AppUtils;
import ccc71.pmw2.R;

public class ccc71_pager_tab_strip extends HorizontalScrollView implements ViewPager.OnPageChangeListener, View.OnClickListener,
		View.OnLongClickListener, ViewTreeObserver.OnGlobalLayoutListener {
	private LinearLayout tabContainer;
	/**
	 * Gets every page callback after the strip has handled it, because the strip itself occupies
	 * the pager's listener slot.
	 */
	public ViewPager.OnPageChangeListener pageChangeListener;
	/**
	 * Set through the overridden setOnLongClickListener and used only for long-clicks on the tabs,
	 * via onLongClick.
	 */
	public OnLongClickListener longClickListener;
	
	private ccc71_view_pager viewPager;
	private int tabCount;

	/**
	 * Tab the indicator starts from; during a swipe it is the left-hand page reported by
	 * onPageScrolled.
	 */
	private int selectedPosition = 0;
	/**
	 * Fraction from 0 to 1 of the way from selectedPosition toward the next tab; 0 puts the line
	 * exactly under the selected tab.
	 */
	private float positionOffset = 0;

	private Paint indicatorPaint;
	private int indicatorColor;
	/**
	 * Starts in dp and is turned into pixels in the constructor; it is the line's thickness and
	 * also the tabs' top and bottom padding.
	 */
	private int indicatorHeight = 3;

	private int tabPadding = 5;
	private float textSize = 12;

	private LinearLayout.LayoutParams tabLayoutParams;
	/**
	 * True from addLayoutListener until the first global-layout pass, telling onGlobalLayout to
	 * run its wrap-content pass.
	 */
	private boolean adjustPending;
	/**
	 * When true the line is drawn along the top edge instead of the bottom.
	 */
	private boolean bottomStrip=false;
	
	public ccc71_pager_tab_strip(Context context) {
		this(context,null);
	}

	public ccc71_pager_tab_strip(Context context,AttributeSet attrs) {
		super(context, attrs);
		// Makes the container at least as wide as the strip, so narrow weighted tabs spread across
		// it.
		setFillViewport(true);
		
		tabContainer = new LinearLayout(context);
		tabContainer.setOrientation(LinearLayout.HORIZONTAL);

		addView(tabContainer, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		setHorizontalScrollBarEnabled(false);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Scaled once here, e.g. at density 2 the 3 dp line becomes 6 px and the 5 dp padding 10
		// px.
		indicatorHeight = (int) (indicatorHeight * dm.density);
		tabPadding = (int) (tabPadding * dm.density);
		if (! this.isInEditMode()) { // skip in design mode
			// settings
			indicatorColor = at_application.getAccentColor();
			textSize = AppPrefs.getTextSize(context);
		}

		indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setStyle(Paint.Style.FILL);
		indicatorPaint.setColor(indicatorColor);

		int margin = context.getResources().getDimensionPixelSize(R.dimen.screen_margin);
		// Every tab receives a copy of these params, with weight 1 so the tabs share spare width.
		tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT ,1);
		tabLayoutParams.setMargins(margin, margin, margin, margin);
	}

	public void setViewPager(ccc71_view_pager pager) {
		this.viewPager = pager;
		// Replaces any listener already on the pager; other code should register through this
		// strip's setOnPageChangeListener to keep receiving events.
		pager.setOnPageChangeListener(this);
		populateTabs();
	}
	
	@Override
	public int indexOfChild(View child) {
		return tabContainer.indexOfChild(child);
	}
	
	public void setBottomStrip(boolean bottom) {
		if (bottomStrip != bottom) {
			bottomStrip = bottom;
			invalidate();
		}
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		// Not handed to the superclass; tabs report long-clicks to onLongClick, which forwards
		// them here.
		longClickListener=l;
	}
	
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}
	
	public final void populateTabs() {
		tabContainer.removeAllViews();
		// Needs setViewPager first, since the count and titles come from the pager's adapter; old
		// tabs are removed above so repeated calls don't duplicate them.
		this.tabCount = viewPager.getAdapter().getCount();
		for (int i = 0; i < tabCount; i++) {
			addTab(i, viewPager.getAdapter().getPageTitle(i).toString());
		}
		//we will make all views wrap their contents, and then equalize their width
		addLayoutListener();
	}
	
	@SuppressLint("PrivateResource")
	private void addTab(int position, String title) {
		TextView tab = new ccc71_text_view(getContext());
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setTextSize(textSize);
		tab.setText(title);
		tab.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		tab.setFocusable(true);
		tab.setOnClickListener(this);
		tab.setOnLongClickListener(this);

		tab.setPadding(tabPadding, indicatorHeight, tabPadding, indicatorHeight);
		// The MarginLayoutParams copy keeps size and margins but not the LinearLayout weight, so
		// weight is copied by hand; each tab needs its own params because onGlobalLayout changes
		// widths per tab.
		LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) tabLayoutParams);
		tabParams.weight = tabLayoutParams.weight;
		tabContainer.addView(tab, position, tabParams);
		
		int i = tabContainer.indexOfChild(tab);
		boolean light = at_application.isLightTheme();
		// Only the tab at selectedPosition gets the primary text color; the scroll callbacks later
		// swap primary and secondary as the page changes.
		if (i==selectedPosition) {
			tab.setTextColor(AppUtils.getColorCompat(getContext(),light ? R.color.abc_primary_text_material_light  : R.color.abc_primary_text_material_dark));
		} else {
			tab.setTextColor(AppUtils.getColorCompat(getContext(),light ? R.color.abc_secondary_text_material_light : R.color.abc_secondary_text_material_dark));
		}
	}
	
	/**
	 * Returns the line's horizontal span with x as left edge and y as right edge. Example: current
	 * tab 0..100, next 100..220, offset 0.25 gives 25..130.
	 */
	private PointF getIndicatorPosition() {
		if (tabContainer == null)
			return new PointF(0,0);
		
		// default: line below current tab
		View currentTab = tabContainer.getChildAt(selectedPosition);
		float start = currentTab.getLeft();
		float end = currentTab.getRight();
		
		// if there is an offset, start interpolating left and right coordinates
		// between current and next tab
		if (positionOffset > 0f && selectedPosition < tabCount - 1) {

			// Only reached when a next tab exists, so the last tab never blends past the end.
			View nextTab = tabContainer.getChildAt(selectedPosition + 1);
			final float nextTabLeft = nextTab.getLeft();
			final float nextTabRight = nextTab.getRight();

			start = (positionOffset * nextTabLeft + (1f - positionOffset) * start);
			end = (positionOffset * nextTabRight + (1f - positionOffset) * end);
		}
		
		return new PointF(start, end);
	}

	/**
	 * Scrolls just enough to show the indicator span. Example: scrollX 0, width 300, span 280..360
	 * fails the first two tests and scrolls to 60, aligning the right edge; a span starting left
	 * of scrollX is aligned to the left edge instead.
	 */
	private void scrollToIndicator() {
		if (tabCount == 0) {
			return;
		}
			
		PointF range = getIndicatorPosition();
		float lineLeft=range.x;
		float lineRight=range.y;
		
		if (lineLeft>getScrollX() && lineRight<getScrollX()+getWidth()) {
			return;
		}

		// keeps left aligned
		if (lineLeft < getScrollX()) {
			scrollTo((int) lineLeft, 0);
			return;
		}

		// keeps right aligned
		if (lineRight>getScrollX()+getWidth() ) {
			scrollTo((int) (lineRight-getWidth()), 0);
			return;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With no tabs getIndicatorPosition has no child to measure, and in edit mode the accent
		// color was never read, so nothing is drawn.
		if (isInEditMode() || tabCount == 0) {
			return;
		}

		// Height places the bottom-edge line; a bottom strip instead draws from 0 to
		// indicatorHeight.
		final int height = getHeight();
		
		PointF range = getIndicatorPosition();
		float lineLeft = range.x;
		float lineRight = range.y;
		
		// draw indicator line
		if (bottomStrip)
			canvas.drawRect(lineLeft, 0, lineRight, indicatorHeight, indicatorPaint);
		else
			canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, indicatorPaint);
	}


	/**
	 * Public so the two-pass width adjustment can be re-run; populateTabs calls it after
	 * rebuilding the tabs.
	 */
	public final void addLayoutListener() {
		adjustPending=true;
		tabContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}


	/**
	 * Runs twice per addLayoutListener: it unregisters itself each time, and the first pass
	 * re-registers so the second sees the wrap-content widths.
	 */
	@Override
	public void onGlobalLayout() {
		
		if (viewPager==null) {
			return;
		}
		Log.v("android_tuner","Adjusting tab widgets (trigger)");
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
			getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
			getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	
		// first pass: let all tabs wrap their content, then lay out again
		if (adjustPending) {
			int count=tabContainer.getChildCount();
			for(int i=0;i<count;i++) {
				View v=tabContainer.getChildAt(i);
				// Hidden or not yet measured tabs keep their layout params.
				if (v.isShown() && v.getWidth()>0) {
					ViewGroup.LayoutParams lp=v.getLayoutParams();
					lp.width=LayoutParams.WRAP_CONTENT;
					v.setLayoutParams(lp);
				}
			}
			tabContainer.requestLayout();
			adjustPending=false;
			tabContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
			return;
		}
		
		// second pass: stretch tabs to fill the strip, or scroll to the current one
		if (getWidth()>tabContainer.getWidth()) {
			// One scale factor for all tabs. Example: strip 600 px, tabs 400 px gives 1.5, so a
			// 100 px tab becomes (int)(150 + 1) = 151, the +1 making up for the int truncation.
			float diff=(float)getWidth()/tabContainer.getWidth();
			int count=tabContainer.getChildCount();
			for(int i=0;i<count;i++) {
				View v=tabContainer.getChildAt(i);
				if (v.isShown() && v.getWidth()>0) {
					ViewGroup.LayoutParams lp=v.getLayoutParams();
					lp.width=(int) ((float) v.getWidth()*diff+1);
					v.setLayoutParams(lp);
				}
			}
			tabContainer.requestLayout();
		} else {
			
			// Tabs already overflow the strip, so scroll right until the current tab's right edge
			// is visible instead of stretching.
			View currentTab = tabContainer.getChildAt(viewPager.getCurrentItem());
			int distToCurrent=0;
			if (currentTab!=null) {
				distToCurrent=currentTab.getRight()-getWidth();
			}
			if (distToCurrent>0) {
				scrollBy(distToCurrent, 0);
			}
		
		}
		// Syncs with the pager's current item after the width change, with the line resting on
		// that tab.
		selectedPosition=viewPager.getCurrentItem();
		positionOffset=0;
		
		scrollToIndicator();
		invalidate();
	}

	@SuppressLint("PrivateResource") 
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { 
		if (selectedPosition!=position && tabContainer!=null) {
			boolean light = at_application.isLightTheme();
			
			((TextView) tabContainer.getChildAt(selectedPosition)).setTextColor(AppUtils.getColorCompat(getContext(),light ? R.color.abc_secondary_text_material_light : R.color.abc_secondary_text_material_dark));
			((TextView) tabContainer.getChildAt(position)).setTextColor(AppUtils.getColorCompat(getContext(),light ? R.color.abc_primary_text_material_light  : R.color.abc_primary_text_material_dark));
		}
		selectedPosition = position;
		this.positionOffset = positionOffset;

		scrollToIndicator();
		invalidate();
		
		if (null != pageChangeListener) {
			pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public final void onPageSelected(int state) {
		if (null != pageChangeListener) {
			pageChangeListener.onPageSelected(state);
		}
	}
	
	@SuppressLint("PrivateResource") 
	@Override
	public final void onPageScrollStateChanged(int state) {

		// scroll state idle
		if (state == 0) {
			// State 0 is the pager's idle state: the swipe has settled, so the strip snaps to the
			// current item, clears the offset and fixes colors if another tab was still marked.
			int pos=viewPager.getCurrentItem();
			if (selectedPosition!=pos) {
				boolean light = at_application.isLightTheme();
				((TextView) tabContainer.getChildAt(selectedPosition)).setTextColor(AppUtils.getColorCompat(getContext(),light ? R.color.abc_secondary_text_material_light : R.color.abc_secondary_text_material_dark));
				((TextView) tabContainer.getChildAt(pos)).setTextColor(AppUtils.getColorCompat(getContext(),light ? R.color.abc_primary_text_material_light  : R.color.abc_primary_text_material_dark));
			}
			selectedPosition = pos;
			positionOffset = 0;
			scrollToIndicator();
		}

		if (null != pageChangeListener) {
			pageChangeListener.onPageScrollStateChanged(state);
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		if (longClickListener!=null) {
			Log.v("android_tuner","Received long-click on "+view+" - calling receiver");
			return longClickListener.onLongClick(view);
		} else {
			Log.v("android_tuner","Received long-click on "+view+" - NOT calling receiver");
			return false;
		}
	}
	
	@Override
	public void onClick(View view) {
		// Tabs are added in page order, so the container index is the page; setCurrentItem then
		// drives the scroll callbacks that move the line.
		int position=tabContainer.indexOfChild(view);
		viewPager.setCurrentItem(position);
	}
}

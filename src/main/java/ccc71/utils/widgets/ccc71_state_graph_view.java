/*
 * Draws one horizontal bar per entry of stateData, stacked upward from the bottom, each with its
 * name on the left and each sample coloured by MonitorTable.lookup of the entry's pid and the
 * sample value. The visible window is measured in samples: each sample takes baseScale *
 * zoomFactor pixels, shift counts samples back from the newest, and GestureHandler drives zoom and
 * shift through the ZoomController methods. onSizeChanged derives the drawable width and baseScale
 * that setShift, setZoomFactor and onDraw rely on, and setStateData refreshes them when new data
 * arrives. Vertical grid lines are laid leftward from the right edge at a spacing taken from
 * getGridLength.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import ccc71.at.at_application;
import ccc71.at.data.ProcessInfo;
import app.billing.AppUtils;
import ccc71.monitor.MonitorTable;

public class ccc71_state_graph_view extends View implements ZoomController {
	/**
	 * Label column width and row height in dp, converted to pixels in the constructors.
	 */
	static int leftMarginDp = 40;
	static int tickSizeDp = 12;
	private int lineColor = 0xFFFFFFFF;
	/**
	 * Alpha 0x40 keeps the grid faint over the bars.
	 */
	private int gridColor = 0x40FFFFFF;
	private int highlightColor = 0xFF000000;
	private int tickSizePx;
	private int marginPx;
	private int width;
	private int height;
	private float zoomFactor = 1.0f;
	/**
	 * Samples hidden to the right of the window; setShift keeps it between 0 and the sample count
	 * minus the visible portion.
	 */
	public float shift = 0.0f;
	/**
	 * Pixels per sample at zoom 1; see updateBaseScale.
	 */
	private float baseScale = 1.0f;
	/**
	 * Width available for bars: view width minus half a tick minus the label margin.
	 */
	private int drawableWidth;
	private int timeRange;
	private int sampleCount;    
	private Paint paint = new Paint();
	private int clipLeft;
	private int clipRight;
	private int clipBottom;
	/**
	 * Drawing ignores the keys; rows follow index order, and the first entry's cpuTimes size sets
	 * the scroll limit.
	 */
	public SparseArray<ProcessInfo> stateData = new SparseArray<ProcessInfo>();   	
	private GestureHandler gestureHandler;
	private TouchEventListener onEvent = null;
    
	public ccc71_state_graph_view(Context context) {
		super(context);

		gestureHandler = new GestureHandler(context);

    	float density = context.getResources().getDisplayMetrics().density;
    	tickSizePx = (int) (tickSizeDp * density);
        marginPx = (int) (leftMarginDp * density);
		    	
		// The light theme swaps to dark lines and grid with a white highlight.
		if (at_application.isLightTheme()) {
			lineColor = 0xFF000000;
			gridColor = 0x40000000;
			highlightColor = 0xFFFFFFFF;
		}		
	}

	public ccc71_state_graph_view(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		gestureHandler = new GestureHandler(context);

    	float density = context.getResources().getDisplayMetrics().density;
    	tickSizePx = (int) (tickSizeDp * density);
        marginPx = (int) (leftMarginDp * density);
        
		// Edit mode skips the application theme lookup and keeps the dark-theme colours.
		if (!isInEditMode() && at_application.isLightTheme()) {
			lineColor = 0xFF000000;
			gridColor = 0x40000000;
			highlightColor = 0xFFFFFFFF;
		}		
	}

    /**
     * Grid spacing picked from timeRange: up to 60 gives 300, up to 300 gives 1800, anything
     * larger 3600; onDraw turns it into pixels through sampleCount.
     */
    public int getGridLength() {
		if (timeRange <= 60)
			return 5 * 60;
		else if (timeRange <= 300)
			return 30 * 60;
		return 3600;
	}

    public void setZoomFactor(float value) {
    	if (this.zoomFactor != value)
    	{
    		// Zoom is clamped to 1..10, and shift grows by half the lost width so the centre stays
    		// put. Example: drawableWidth 800, baseScale 1, zoom 1 to 2: portions 800 and 400, so
    		// shift grows by 200 samples.
    		int oldPortion = (int) (drawableWidth / this.zoomFactor); 
    		this.zoomFactor = value;
    		if (this.zoomFactor < 1.0f)
    			this.zoomFactor = 1.0f;
    		else if (this.zoomFactor > 10)
    			this.zoomFactor = 10;
    		int newPortion = (int) (drawableWidth / this.zoomFactor);
    		setShift(shift + (oldPortion-newPortion)/(2*baseScale));
    		this.invalidate();
    	}
    }

    @Override
    public final void applyZoom(float value) { setZoomFactor(zoomFactor * value); }

    @Override
    public float getZoomFactor() { return zoomFactor; }

    @Override
    public final float applyShift(float value) {
    	// Converts a pixel drag into samples, so the same finger movement scrolls fewer samples
    	// when zoomed in.
    	return setShift(shift+value/(baseScale*zoomFactor));
    } 

    @Override
    public float getShift() { return shift; }
    
    public final float setShift(float value) {
    	shift = value;
    	int totalDraw = 0;
    	if (stateData != null && stateData.size() != 0)		
    		totalDraw = stateData.valueAt(0).cpuTimes.size();
    	// The upper limit is applied first, so when fewer samples exist than fit on screen the
    	// lower clamp wins and shift ends at 0. The clamped value is returned so callers see how
    	// far it really moved.
    	if (shift > totalDraw - (int) (drawableWidth / (baseScale*zoomFactor))) 
    		shift = totalDraw - (int) (drawableWidth / (baseScale*zoomFactor));
    	if (shift < 0)
    		shift = 0;
    	this.invalidate();
    	return shift;
    }

    /**
     * Must be called while the view has a parent, since it requests the parent's layout; the
     * minimum height becomes one row per entry.
     */
    public void setStateData(SparseArray<ProcessInfo> stateData, int timeRange, int sampleCount) {
    	this.stateData = stateData;
    	this.sampleCount = sampleCount;
    	this.timeRange = timeRange;
    	this.updateBaseScale();
    	getParent().requestLayout();
    	this.setMinimumHeight(this.getCurrentHeight());
    }

    @Override
	protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
		//we only draw the graphs inside the rectangle
    	SparseArray<ProcessInfo> stateData = this.stateData;
    	// Nothing is drawn without data or in layout previews.
    	if (stateData == null || this.isInEditMode()) {
    		return;
    	}
    	boolean isXLarge = AppUtils.isXLargeScreen(getContext());
    	float tickSize;
    	if (isXLarge)
    		tickSize = tickSizePx;
    	else
    		tickSize = tickSizePx * 0.75f;
		int leftMarginP = marginPx;
		int rightMarginP = clipRight;
    	// The top edge is clipLeft, which onSizeChanged sets to 0.
    	int topMarginP = clipLeft;
    	int bottomMarginP = clipBottom;
    	paint.setDither(true);
    	paint.setAntiAlias(true);
    	paint.setStrokeWidth(1.5F);

    	// Number of samples that fit across the drawable width at the current scale and zoom.
    	int portion = (int) (drawableWidth / (baseScale*zoomFactor));
    	
    	//one row per state entry
    	int size = stateData.size();
    	int j = 1;
    	paint.setColor(lineColor);
    	// Text and bar baselines sit near the bottom, and each later row moves up by tickSize,
    	// e.g. offsets 0, 12 and 24 px for a 12 px tick on extra-large screens.
    	int xTextPos = isXLarge?(bottomMarginP+3):(bottomMarginP+7);
    	xTextPos -= tickSizePx >> 1;
    	int yStartPos = isXLarge?(bottomMarginP):(bottomMarginP+2);
    	yStartPos -= tickSizePx >> 1;
    	for (int i = 0; i < size; i++) {
    		ProcessInfo item = stateData.valueAt(i); 
    		int rowOffset = (int) ((j - 1)*tickSize);
    		//draw item names
            paint.setColor(lineColor);

            paint.setTextSize(tickSizePx*.75f);
            // Labels end 2 px left of the margin, so they are right-aligned in the label column.
            float lw = paint.measureText(item.name);
    		canvas.drawText(item.name,
    				0,
                    item.name.length(),
                    leftMarginP-lw-2,
    				xTextPos-rowOffset+1,
    				paint);

    		paint.setStrokeWidth(tickSizePx*.375f+2);
    		paint.setColor(0xFFCCCCCC);
    		canvas.drawLine(
        			leftMarginP,
                    yStartPos-rowOffset,    			
					rightMarginP,
					yStartPos-rowOffset,
					paint);

    		paint.setStrokeWidth(tickSizePx*.375f);
    		paint.setColor(highlightColor);
    		canvas.drawLine(
        			leftMarginP,
                    yStartPos-rowOffset,    			
					rightMarginP,
					yStartPos-rowOffset,
					paint);
    		
    		// The window starts at size - portion - shift, never below index 1; whatsLeft counts
    		// empty slots when there are too few samples, so the newest sample still lands at the
    		// right edge. Example: 30 samples, portion 40, shift 0: start 1, end 30, whatsLeft 11,
    		// and samples 1..29 fill slots 11..39.
    		if (item.cpuTimes.size() >= 2) {
    			int startPosition = (int) (item.cpuTimes.size() - portion - shift);
    			if (startPosition <= 0)
    				startPosition = 1;
    			int effectiveDraw = portion;
    			int endPosition = startPosition+effectiveDraw;
    			if (endPosition > item.cpuTimes.size())
    				endPosition = item.cpuTimes.size();
    			int whatsLeft = effectiveDraw-(endPosition-startPosition);
    			// One extra sample is drawn when available so the last segment reaches the right
    			// edge; the clip trims it.
    			if (endPosition < item.cpuTimes.size())
    				endPosition++;   			
   				canvas.clipRect(leftMarginP, topMarginP, rightMarginP, bottomMarginP);
    			for (int k = startPosition; k < endPosition; k++) {
    	    		int colorId = item.cpuTimes.get(k);
    				int nextPosition = whatsLeft+k-startPosition;
    	    		paint.setColor(MonitorTable.lookup(item.pid, colorId));
    	    		canvas.drawLine(
    	    				leftMarginP+(nextPosition*baseScale*zoomFactor),
    	    		   			yStartPos - rowOffset, 
							leftMarginP+((nextPosition+1)*baseScale*zoomFactor),
							yStartPos - rowOffset,
							paint);
    	    	}
    			// REPLACE restores a full-view clip for the next row and the grid.
    			canvas.clipRect(0,0,width,height, Region.Op.REPLACE);
			}
    		j++;
    	}
    	
		//DRAW THE GRID
    	paint.setStrokeWidth(1.5F);
    	// Example: grid length 300, zoom 1, 600 px between the margins and 900 samples give a line
    	// every 200 px leftward from the right edge.
    	float dx = (getGridLength() * zoomFactor * (rightMarginP - leftMarginP))/sampleCount;
    	paint.setColor(gridColor);
    	// Negative spacing or a zero sample count skips the grid.
    	if (dx >= 0 && sampleCount != 0) {
    		for (float i = rightMarginP; i > leftMarginP; i -= dx) {
    			//draw verticals
    			canvas.drawLine(
    				i, 
    				topMarginP,
    				i,
    				bottomMarginP,
    				paint);
    		}
    	}    	    	
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureHandler.onTouchEvent(this, event, this)) {
			// Once the gesture handler takes the event, the parent is stopped from intercepting,
			// so a scrolling container does not steal the pan or pinch.
			this.getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.width = w;
		this.height = h;
        this.clipLeft = 0;
        // Half a tick is kept free on the right.
        this.clipRight = this.width  - (tickSizePx >> 1); 
        this.clipBottom = this.height;
		drawableWidth = clipRight - marginPx ;
		this.updateBaseScale();
		// Tells the listener the current zoom after each resize.
		if (this.onEvent != null)
			onEvent.onZoom(this, zoomFactor);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int w = MeasureSpec.getSize(widthMeasureSpec); 
		int h = MeasureSpec.getSize(heightMeasureSpec); 
	    int wMode = MeasureSpec.getMode(widthMeasureSpec); 
	    int hMode = MeasureSpec.getMode(heightMeasureSpec); 
		int height;
		// These are all three measure modes, so the height is always one row per entry and only
		// the width follows the parent.
		if (hMode == MeasureSpec.AT_MOST || hMode == MeasureSpec.UNSPECIFIED || hMode == MeasureSpec.EXACTLY)
			height = getCurrentHeight();
		else
			height = h;
		
		setMeasuredDimension(w, height);
	}
	
	public final void updateBaseScale() {
		// Example: drawableWidth 600, timeRange 60 and sampleCount 120 give 300. A zero product,
		// as before the first size change, falls back to 1.
		baseScale = (float) drawableWidth * timeRange / sampleCount;
		if (baseScale == 0)
			baseScale = 1.0f;
	}

	public void setOnEvent(TouchEventListener onEvent) {
		this.onEvent = onEvent;
	}
 
	@Override
	public TouchEventListener getOnEvent() {
		return this.onEvent;
	}
	
	/**
	 * Row count times the row height used in onDraw: a full tick on extra-large screens, three
	 * quarters of one otherwise.
	 */
	private int getCurrentHeight() {
		int activities = (stateData != null?stateData.size():0);
		return (int) (activities * (AppUtils.isXLargeScreen(this.getContext())?tickSizePx:tickSizePx*.75f));
	}
}

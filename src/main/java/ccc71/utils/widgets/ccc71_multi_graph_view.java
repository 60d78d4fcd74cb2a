/*
 * Plots per-process time series (CPU, memory or thread counts, picked by graphType) as filled,
 * outlined paths inside a framed grid, with value labels on the left and start and end timestamps
 * underneath. setData stores the series and the sampling parameters. onSizeChanged and updateScale
 * turn these into pixel geometry, and onDraw reads all of it on every frame. Zoom and horizontal
 * scroll arrive through the ZoomController methods, which GestureHandler drives from onTouchEvent.
 * setShift clamps the scroll offset against the sample count of the first series in the array.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import ccc71.at.at_application;
import ccc71.at.data.ProcessInfo;
import app.billing.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ccc71_multi_graph_view extends View implements ZoomController {
	/**
	 * Static, so every instance shares one formatter; it is used only in onDraw for the two
	 * timestamps under the graph.
	 */
	private static DateFormat timeFormat = new SimpleDateFormat("dd|HH:mm:ss", Locale.US);
	
	/**
	 * Density-independent sizes; the constructor multiplies them by the display density to get
	 * textSize and leftMargin in pixels.
	 */
	static int textSizeDp = 12;
	private int textSize;
	
	static int leftMarginDp = 40;
	private int leftMargin;
	
	/** Colour a recorded series gets until one is chosen for it (drawn from the series' uid). */
	public static final int DEFAULT_COLOR = 0xFF33B5E5;
	/**
	 * Static, so the constructor's switch to black for a light theme changes the label colour for
	 * every instance, not just this one.
	 */
	public static int textColor = 0xFFFFFFFF;
	private int frameColor = 0x60FFFFFF;
	private int gridColor = 0x40FFFFFF;
	/**
	 * Pixels per sample at zoom 1, set by updateScale; each x coordinate in onDraw is a sample
	 * offset times pixelsPerUnit times zoomFactor.
	 */
	private float pixelsPerUnit = 1;
	private float zoomFactor = 1;
	/**
	 * Scroll offset in samples counted back from the newest sample; 0 shows the latest data.
	 */
	private float shift = 0;
	
	/**
	 * When false, the series with pid 0 is left out of both the value-range scan and the drawing.
	 */
	private boolean includeTotal = true;
	
	private int viewWidth;
    private int viewHeight;
    
    /**
     * Edges of the plot rectangle, computed in onSizeChanged from the view size and text size.
     */
    private int topY;
    private int bottomY;
    private int rightX;
    private int graphWidth;
    
    private int refreshRate;
    private int sampleInterval;
    private String title;
    private Date startDate = null;
    
    private Paint paint = new Paint();
    private SparseArray<ProcessInfo> processes = null;
	private int minHeight;
    
    private TouchEventListener onEventListener = null;
    
    private GestureHandler touchHandler;
    /**
     * Sample index range used by the most recent series drawn in onDraw, exposed through the
     * getters.
     */
    private int rangeBegin, rangeEnd;
    private int selectedProcess = 0;
    private int selectedColor = 0;
    
    public ccc71_multi_graph_view(Context context) {
    	this(context, null);
    }
    
    public ccc71_multi_graph_view(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	touchHandler = new GestureHandler(context);
		final Resources res = context.getResources();
		final float scale = res.getDisplayMetrics().density;
		textSize = (int) (textSizeDp * scale);
    	leftMargin = (int) (leftMarginDp * scale);
    	// isInEditMode skips the at_application theme lookup when the view is rendered in a layout
    	// editor.
    	if (!isInEditMode() && at_application.isLightTheme()) {
			frameColor = 0x60000000;
			textColor = 0xFF000000;
			gridColor = 0x40000000;
		}
    	// Room for two text lines; onDraw draws nothing while the view is shorter than half of
    	// this.
    	minHeight = textSize * 2;
    	setMinimumHeight(minHeight);
    }
    
    public int getProcessCount() {
		return processes.size();
	}

	public int getRefreshRate() {
		return refreshRate;
	}

	public int getRangeBegin() {
		return rangeBegin;
	}

	public int getRangeEnd() {
		return rangeEnd;
	}
    
    /**
     * Builds d HH:MM:SS, zero-padding each field and dropping larger fields that are zero. For
     * 3725 s: seconds "05", 62 minutes gives "02:05", 1 hour gives "01:02:05", and no day part.
     * Days wrap at 30.
     */
    private static String formatTime(int seconds) {
    	String s = "" + (seconds % 60);
    	if (s.length() == 1)
    		s = "0" + s;
    	int minutes = seconds / 60;
    	if (minutes > 0) {
    		s = (minutes % 60) + ":" + s;
    		if (s.length() == 4)
    			s = "0" + s;
    		int hours = minutes / 60;
    		if (hours > 0) {
    			s = (hours % 24) + ":" + s;
        		if (s.length() == 7)
        			s = "0" + s;
        		int days = hours / 24;
        		if (days > 0) {
        			s = (days % 30) + "d " + s;
        		}
    		}
    	}
    	return s;
    }
    
    /**
     * Grid spacing in seconds, chosen from the sampling rate: 5 minutes up to a rate of 60, 30
     * minutes up to 300, otherwise one hour.
     */
    private int getGridLength() {
    	if (refreshRate <= 60) {
    		return 5 * 60;
    	}
    	else
    	if (refreshRate <= 5 * 60) {
    		return 30 * 60;
    	}
    	return 60 * 60;
    }
    
    public String getGridLengthString() {
    	return formatTime(getGridLength());
    }
    
    public String getLengthString() {
    	// Visible span in seconds equals the samples in the window times refreshRate. With
    	// graphWidth 400, pixelsPerUnit 2, zoom 1 and rate 5, that is 200 samples, 1000 s, shown
    	// as "16:40".
    	int seconds = (int) ((float) graphWidth * refreshRate / (pixelsPerUnit * zoomFactor));
    	return formatTime(seconds);
    }
    
    /**
     * Clamps zoom to 1..10, then shifts by half the change in window width so the centre sample
     * stays put. applyShift divides by the new zoomFactor, which is already stored at that point.
     */
    public void setZoomFactor(float factor) {
    	if (zoomFactor != factor) {
        	float windowSize = graphWidth / zoomFactor;
    		zoomFactor = factor;
    		if (zoomFactor < 1.0f)
    			zoomFactor = 1.0f;
    		else
    		if (zoomFactor > 10.0f)
    			zoomFactor = 10.0f;
    		windowSize -= (int) (graphWidth / zoomFactor);
    		applyShift(windowSize * zoomFactor / 2.0f); // preserve center
    		invalidate();
    	}
    }
    
    @Override
    public final void applyZoom(float factor) {
    	setZoomFactor(zoomFactor * factor);
    }
    
    @Override
    public float getZoomFactor() {
    	return zoomFactor;
    }
    
    @Override
    public final float applyShift(float windowShift) {
    	// Converts a pixel distance into samples at the current scale, then lets setShift clamp
    	// it; returns the shift that was actually applied.
    	return setShift(shift + windowShift / (pixelsPerUnit * zoomFactor));
    }
    
    @Override
    public float getShift() {
    	return shift;
    }
    
    /**
     * The upper bound is the first series' sample count minus the samples in the window. It falls
     * back to cpuTimes when the selected list is empty and to 0 with no data. The lower bound is
     * applied second, so with fewer samples than the window holds the shift ends at 0.
     */
    public final float setShift(float windowShift) {
    	shift = windowShift;
    	int maxSize = 0;
    	
    	if (processes != null && processes.size() != 0) {
        	switch(graphType) {
    		default:
    		case 0:
        		maxSize = processes.valueAt(0).cpuTimes.size();
        		break;
    		case 1:
        		maxSize = processes.valueAt(0).memoryUsage.size();
        		break;
    		case 2:
        		maxSize = processes.valueAt(0).threadIds.size();
                break;
        	}
        	if (maxSize == 0) {
        		maxSize = processes.valueAt(0).cpuTimes.size();
        	}
    	}
    	if (shift > (maxSize - (int) (graphWidth / (pixelsPerUnit * zoomFactor)))) {
    		shift = (maxSize - (int) (graphWidth / (pixelsPerUnit * zoomFactor)));
    	}
    	if (shift < 0.0f) {
    		shift = 0.0f;
    	}

    	invalidate();
    	return shift;
    }
    
    private float hideLevel = 0.0f;
    
    /**
     * Series with pid > 0 whose nice value is below sampleInterval * hideLevel are skipped in
     * onDraw; 0 hides none.
     */
    public void setHideLevel(float level) {
    	if (hideLevel != level) {
    		hideLevel = level;
    		invalidate();
    	}
    }
    
    /**
     * Wraps a single series in a fresh array keyed by its pid; a null series gives an empty array,
     * so only the frame and labels are drawn.
     */
    public void setData(ProcessInfo q, boolean excludeTotal, int rate, int interval, String s, Date date) {
    	processes = new SparseArray<ProcessInfo>();
    	if (q != null) {
    		processes.put(q.pid, q);
    	}
        
        setData(processes, excludeTotal, rate, interval, s, date);
    }

    public void setData(ProcessInfo q, boolean excludeTotal, String s) {
    	processes = new SparseArray<ProcessInfo>();
    	if (q != null) {
    		processes.put(q.pid, q);
    	}
        
        setData(processes, excludeTotal, s);
    }

    public void setData(ProcessInfo q, boolean excludeTotal) {
    	processes = new SparseArray<ProcessInfo>();
    	if (q != null) {
    		processes.put(q.pid, q);
    	}
        
        setData(processes, excludeTotal);
    }

    /**
     * With processes null, onDraw returns before drawing anything, including the frame.
     */
    public final void clearData() {
    	processes = null;
    	shift = 0;
    	invalidate();
    }
    
    /**
     * The only overload that sets rate and interval, so it is the one that rescales and scrolls
     * back to the newest data. The other overloads keep the previous scale and shift.
     */
    public void setData(SparseArray<ProcessInfo> qs, boolean excludeTotal, int rate, int interval, String s, Date date) {
        processes = qs;
        refreshRate = rate;
        sampleInterval = interval;
        title = s;
        startDate = date;
        includeTotal = excludeTotal;
        
        updateScale();
        
        setShift(0);
        
        invalidate();
    }
    
    public void setData(SparseArray<ProcessInfo> qs, boolean excludeTotal, String s) {
        processes = qs;
        title = s;
        includeTotal = excludeTotal;

        invalidate();
    }
    
    public void setData(SparseArray<ProcessInfo> qs, boolean excludeTotal) {
        processes = qs;
        includeTotal = excludeTotal;
        invalidate();
    }
    
    private boolean temperatureMode;
    /**
     * There is no setter to turn this off; once set, it stops the -64 check below from switching
     * to the unscaled (uHz) mode.
     */
    public void setTemperatureMode() {
    	temperatureMode = true;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	try {
    		if (getHeight() < minHeight / 2) {
    			return;
    		}
    		// Reads the field once, so the rest of this frame works on a single array even if
    		// setData or clearData replace the field.
    		SparseArray<ProcessInfo> processes = this.processes;
    		if (processes == null) {
    			return;
    		}

	        boolean isTablet = AppUtils.isXLargeScreen(getContext());
	        
	        int leftX = leftMargin;
	        
	        int minY = topY;
	        int maxY = bottomY;
	        int lastPid;
	        int size;
	        
	        size = processes.size();
        	// A single series keeps its own pid as lastPid. With several series, lastPid stays
        	// negative only when the first pid is negative and every key lies between -48 and -16;
        	// otherwise it becomes 0.
        	lastPid = size > 0 ? processes.valueAt(0).pid : 0;
        	if (size != 1 && lastPid >= 0) {
        		lastPid = 0;
        	}
        	
        	if (lastPid <= 0 && processes.size() > 1) {
        		for (int i = 0; i < processes.size(); i++) {
        			int p = processes.keyAt(i);
        			if (p <= -16 && p >= -48) {
        				continue;
        			}
        			lastPid = 0;
    				break;
        		}
        	}
        	
        	// In this mode values are plotted without the divide-by-10 scaling applied below.
        	boolean isScreenApp = lastPid == -64 && !temperatureMode;
        	
    		paint.setDither(true);
    		paint.setAntiAlias(true);
    		paint.setStrokeWidth(1.5f);
    		paint.setColor(frameColor);
    		
    		canvas.drawLine(leftX, minY, leftX, maxY, paint);
    		
    		canvas.drawLine(rightX, minY, rightX, maxY, paint);
    		
    		canvas.drawLine(leftX, maxY, rightX, maxY, paint);
    		
    		canvas.drawLine(leftX, minY, rightX, minY, paint);
    		
    		int len = rightX - leftX;
    		float dx = getGridLength();
    		dx *= zoomFactor;
    		dx *= len;
    		dx /= sampleInterval; // pixels between vertical grid lines
    		
    		paint.setColor(gridColor);
    		
    		//vertical
    		if (dx >= 0 && sampleInterval != 0) {
    			// Lines are laid out from the right edge leftwards, so the gridlines follow the
    			// newest sample; the sampleInterval check avoids stepping by an infinite dx.
    			for (float x = rightX; x > leftX; x -= dx) {
    				canvas.drawLine(x, minY, x, maxY, paint);
    			}
    		}
    		
    		//horizontal
    		float height = maxY - minY;
    		// Ten equal horizontal bands regardless of the data range.
    		float mdy = height / 10.0f;
    		if (mdy > 0) {
        		for (float y = minY; y < maxY; y += mdy) {
        			canvas.drawLine(leftX, y, rightX, y, paint);
        		}
    		}
    		
    		// A null title is replaced in the field itself, so later frames see the empty string
    		// too.
    		if (title == null) {
    			title = "";
    		}
    		
    		if (isTablet)
    			paint.setTextSize(textSize);
    		else
    			paint.setTextSize(0.75f * textSize);
    		float x;
    		x = paint.measureText(title);
    		int y = maxY + textSize + 2;
    		paint.setColor(textColor);
    		canvas.drawText(title, 0, title.length(), (leftX + rightX - x) / 2.0f, y, paint);
    		
    		paint.setTextSize(textSize);
    		
            // Number of samples the current window holds at this zoom.
            int count = (int) (graphWidth / (pixelsPerUnit * zoomFactor));
            boolean uHz = isScreenApp;
    		
    		int dataMin;
    		int dataMax;
    		float dataDiff;
    		
    		int maxCount = 0;
    		dataMin = Integer.MAX_VALUE;
    		dataMax = 0;
    		
    		size = processes.size();
    		
    		// find value range
    		for (int k = 0; k < size; k++) {
    			ProcessInfo q = processes.valueAt(k);
    			if (q == null || hiddenProcesses.contains(q.pid)) {
    				continue;
    			}
    			if (q.nice < sampleInterval * hideLevel  && q.pid > 0)
    				continue;
    			if (!includeTotal && q.pid == 0) {
					continue; //exclude sum
    			}
    			if (q.pid < 0 && processes.size() != 1 && lastPid >= 0) {
    				continue;
    			}
				switch(graphType) {
				default:
				case 0:
		    		maxCount = q.cpuTimes.size();
		    		break;
				case 1:
		    		maxCount = q.memoryUsage.size();
		    		break;
				case 2:
		    		maxCount = q.threadIds.size();
		            break;
				}
		        
				int start = (int) (maxCount - count - shift - 1);
                if (start < 0) {
                    start = 0;
                }
		        int end = start + count + 2; //one element before and after
		        if (end > maxCount) {
		        	end = maxCount;
		        }
    			for (int i = start; i < end; i++) {
    				int value;
    				switch(graphType) {
    				default:
    				case 0:
    					value = q.cpuTimes.get(i).intValue();
    					break;
    				case 1:
    					value = q.memoryUsage.get(i).intValue();
    					break;
    				case 2:
    					value = q.threadIds.get(i).intValue();
    	                break;
    				}
    				
    				if (value > dataMax) {
    					dataMax = value;
    				}
    				if (dataMin > value) {
    					dataMin = value;
    				}
    			}
    		}
    		
    		// The axis is kept in tenths of the raw value, rounded outward. For a raw max of 473
    		// and min of 38 this gives dataMax 48 and dataMin 3, an axis from 30 to 480.
    		if (!uHz) { // figure out upper and lower limits
    			dataMax += 1;
    			dataMax = (dataMax / 10 + 1); //make sure scale max is higher than biggest value
    			dataMin = (dataMin / 10); //make sure scale min is lower than lowest value
    		}
    		
    		// Rounds the top of the axis down to a multiple of ten, e.g. 48 becomes 40.
    		if (lastPid == -16) {
    			dataMax = (dataMax / 10) * 10;
    		}
    		
    		dataDiff = (dataMax - dataMin);
    		
    		String maxLabel;
    		String minLabel;
    		int maxUnit, minUnit;
    		//maxLabel
    		switch (graphType) {
    		case 0:
    			maxLabel = String.valueOf(dataMax / 10.0f);
        		maxUnit = 0;
    			break;
    		default:
    		case 1:
    			if (dataMax <= 100) {
    				maxLabel = String.valueOf(dataMax * 10.0f);
            		maxUnit = 0;
    			}
    			else {
    				// Above 100, integer division drops the last digit before scaling, e.g. 2048
    				// shows "20.4" with an MB unit.
    				maxLabel = String.valueOf(dataMax / 10 / 10.0f);
            		maxUnit = 1;
    			}
    			break;
    		case 2:
    			if (dataMax <= 100000) {
    				maxLabel = String.valueOf(dataMax / 10 / 10.0f);
            		maxUnit = 0;
    			}
    			else {
    				maxLabel = String.valueOf(dataMax / 10000 / 10.0f);
            		maxUnit = 1;
    			}
                break;
    		}

    		//minLabel
    		switch (graphType) {
    		case 0:
    			minLabel = String.valueOf(dataMin / 10.0f);
        		minUnit = 0;
    			break;
    		default:
    		case 1:
    			if (dataMin <= 100) {
    				minLabel = String.valueOf(dataMin * 10.0f);
            		minUnit = 0;
    			}
    			else {
    				minLabel = String.valueOf(dataMin / 10 / 10.0f);
            		minUnit = 1;
    			}
    			break;
    		case 2:
    			if (dataMin <= 100000) {
    				minLabel = String.valueOf(dataMin / 10 / 10.0f);
            		minUnit = 0;
    			}
    			else {
    				minLabel = String.valueOf(dataMin / 10000 / 10.0f);
            		minUnit = 1;
    			}
                break;
    		}
    		
    		paint.setColor(textColor);
    		
    		x = paint.measureText(maxLabel);
    		
    		y = textSize;
    		// Right-aligned against the left frame line and vertically centred on the top
    		// gridline; the unit label sits one text line lower.
    		canvas.drawText(maxLabel, 0, maxLabel.length(), leftX - x - 2.0f, minY + (textSize >> 1), paint);
    		
    		//KB/MB
    		if (graphType != 0) {
    			x = paint.measureText(maxUnit != 0 ? "MB" : "KB");
    			canvas.drawText(maxUnit != 0 ? "MB" : "KB", 0, 2, leftX - x - 2.0f, minY + y + (textSize >> 1), paint);
    		}
    		
            // The bottom label and its unit need more than two text lines of height, or they would
            // overlap the top label.
            if (viewHeight > textSize << 1) {
        		x = paint.measureText(minLabel);
        		y = minLabel.length();
        		canvas.drawText(minLabel, 0, y, leftX - x - 2.0f, maxY + 5, paint);
        		
        		//KB/MB
        		if (graphType != 0) {
	        		canvas.drawText(minUnit != 0 ? "MB" : "KB", 0, 2, leftX - paint.measureText(minUnit != 0 ? "MB" : "KB") - 2.0f, maxY + textSize + 5, paint);
        		}
            }
            
    		// The selected pid's path is set aside and drawn after all the others, so it ends up
    		// on top in selectedColor.
    		Path selected = null;
    		
    		// draw graphs
    		for (int k = 0; k < size; k++) {
    			ProcessInfo q = processes.valueAt(k);
    			if (q == null) {
    				continue;
    			}
    			if (q.nice < sampleInterval * hideLevel && q.pid > 0) {
    				continue;
    			}
    			if (hiddenProcesses.contains(q.pid)) {
    				continue;
    			}
    			if (q.pid < 0 && processes.size() != 1 && lastPid >= 0) {
    				continue;
    			}
    			if (!includeTotal && q.pid == 0) {
					continue; //exclude sum
    			}
				switch(graphType) {
				default:
				case 0:
		    		maxCount = q.cpuTimes.size();
		    		break;
				case 1:
		    		maxCount = q.memoryUsage.size();
		    		break;
				case 2:
		    		maxCount = q.threadIds.size();
		            break;
				}
		        
	            // At least two samples are needed, because the path starts at rangeBegin and then
	            // draws from index start onward.
	            if (maxCount < 2) {
					//too few samples
					continue;
				}
				
		        int start = (int) (maxCount - count - shift);
                // start is at least 1, so rangeBegin = start - 1 is a valid index for the first
                // point of the path.
                if (start <= 0) {
                    start = 1;
                }
                if (start > maxCount) {
                    start = maxCount;
				}
		        int end = start + count;
		        if (end > maxCount) {
		        	end = maxCount;
		        }
		        
		        rangeBegin = start - 1;
				rangeEnd = end;
		        
		        // offset of the first point when there are fewer samples than the window holds
		        int data_start = count - (end - start);
		        
		        // When the window is scrolled back, one extra sample past it is drawn so the line
		        // continues to the right edge before clipping.
		        if (end < maxCount) {
		        	end++;
		        }

		        int firstValue;
    			switch(graphType) {
				default:
				case 0:
					firstValue = q.cpuTimes.get(rangeBegin).intValue();
					break;
				case 1:
					firstValue = q.memoryUsage.get(rangeBegin).intValue();
					break;
				case 2:
					firstValue = q.threadIds.get(rangeBegin).intValue();
	                break;
    			}
    			
    			// Maps a value to a pixel height above maxY. Outside uHz mode dataMin is scaled
    			// back to raw units and the result is divided by 10, to match the tenths used for
    			// dataDiff.
    			int point = (int) ((firstValue - (uHz ? dataMin : dataMin * 10)) * height / dataDiff) / (uHz ? 1 : 10);
    			if (point > maxY) {
    				point = maxY;
    			}
    			else if (point < 0) {
    				point = 0;
    			}
                paint.setStrokeWidth(1.5f);
                // The series' uid is used directly as an ARGB colour.
                paint.setColor(q.uid);
                
        		path.reset();
            	// The path starts and ends on the bottom line, so the filled shape covers the area
            	// under the curve. Points outside 0..maxY are left out rather than clamped.
            	path.moveTo(leftX + data_start * zoomFactor * pixelsPerUnit, maxY);
            	path.lineTo(leftX + data_start * zoomFactor * pixelsPerUnit, maxY - point);
            	// Clipped to the plot rectangle so the extra sample past the window cannot draw
            	// into the label margins; the REPLACE call below resets the clip for the next
            	// series.
            	canvas.clipRect(leftX, minY, rightX, maxY);
                for (int i = start; i < end; i++) {
                	int value;
    				switch(graphType) {
    				default:
    				case 0:
    					value = q.cpuTimes.get(i).intValue();
    					break;
    				case 1:
    					value = q.memoryUsage.get(i).intValue();
    					break;
    				case 2:
    					value = q.threadIds.get(i).intValue();
                        break;
    				}
	        	    point = (int) ((value - (uHz ? dataMin : dataMin * 10)) * height / dataDiff) / (uHz ? 1 : 10);
	                if (point <= maxY && point >= 0) {
	                	path.lineTo(leftX + (data_start + i - start + 1) * zoomFactor * pixelsPerUnit, maxY - point);
	                }
				}
            	path.lineTo(leftX + (data_start + end - start) * zoomFactor * pixelsPerUnit, maxY);
            	path.lineTo(leftX + data_start * zoomFactor * pixelsPerUnit, maxY);
	    		// Only the first series with the selected pid is kept. The shared path field is
	    		// replaced with a new object so the next series' reset does not wipe the saved
	    		// path.
	    		if (selectedProcess == q.pid && selected == null) {
	    			selected = path;
                	path = new Path();
	    		}
	    		else {
                	paint.setStyle(Paint.Style.STROKE);
                	paint.setStrokeWidth(1.5f);
                    canvas.drawPath(path, paint);
                	paint.setStyle(Paint.Style.FILL);
                    paint.setAlpha(0x80);
                    canvas.drawPath(path, paint);
                    paint.setAlpha(0xFF);
	    		}
                canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE); // restore clip
    		}
    		
    		if (selected != null) {
                canvas.clipRect(leftX, minY, rightX, maxY);
	    		paint.setStrokeWidth(2.0f);
	    		paint.setColor(selectedColor);
            	paint.setStyle(Paint.Style.STROKE);
            	paint.setStrokeWidth(1.5f);
                canvas.drawPath(selected, paint);
            	paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(0x80);
                canvas.drawPath(selected, paint);
                paint.setAlpha(0xFF);
                canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE); // restore clip
    		}
    		
			// The right timestamp is startDate plus one sample interval (or the current time),
			// moved back by shift * refreshRate seconds. The left one is count * refreshRate
			// seconds earlier still. With a rate of 5 and a shift of 10, the right label moves
			// back 50 s.
			Calendar cal = Calendar.getInstance();
			if (startDate != null) {
				cal.setTime(startDate);
				cal.add(Calendar.SECOND, sampleInterval);
			}
			else {
				cal.setTime(new Date());
			}
			cal.add(Calendar.SECOND, (int) (-shift * refreshRate));
			
			Date date = cal.getTime();
			String string1 = timeFormat.format(date);
			cal.setTime(date);
			cal.add(Calendar.SECOND, -count * refreshRate);
			date = cal.getTime();
			String string2 = timeFormat.format(date);
			
    		paint.setColor(textColor);
    		
    		if (isTablet)
    			paint.setTextSize(textSize);
    		else
    			paint.setTextSize(0.75f * textSize);
    		
    		float w = paint.measureText(string1);
    		
    		canvas.drawText(string1, 0, string1.length(), rightX - w, maxY + textSize + 2, paint);
    		
            // The left timestamp uses the same height condition as the bottom value label.
            if (viewHeight > textSize << 1) {
        		canvas.drawText(string2, 0, string2.length(), leftX, maxY + textSize + 2, paint);
            }
		} catch (Exception e) {
			Log.e("android_tuner", "Failed to draw frame", e);
		}
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	// let the TouchHandler handle the event if it wants
    	if (touchHandler.onTouchEvent(this, event, this)) {
    		getParent().requestDisallowInterceptTouchEvent(true);
    		return true;
    	}
    	return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	viewWidth = w;
        viewHeight = h;
        
        // Leaves half a text line above and to the right, and one and a half lines below for the
        // title and timestamps. With textSize 24: topY 12, rightX w-12, bottomY h-36.
        topY = textSize >> 1;
        rightX = viewWidth - (textSize >> 1);
        bottomY = viewHeight - textSize - (textSize >> 1);
        
        graphWidth = rightX - leftMargin;
        
        // Must run after graphWidth is updated, because pixelsPerUnit is derived from it; the
        // listener then receives the current zoom for the new size.
        updateScale();
        
        if (onEventListener != null) {
        	onEventListener.onZoom(this, zoomFactor);
        }
        
        super.onSizeChanged(w, h, oldw, oldh);
    }

	/**
	 * Example: graphWidth 400, refreshRate 5 and sampleInterval 1000 give 2 pixels per sample. A
	 * zero result, as before layout or before a rate is set, becomes 1.
	 */
	public final void updateScale() {
		pixelsPerUnit = graphWidth * (float) refreshRate / (float) sampleInterval; // pixels per sample
        if (pixelsPerUnit == 0) {
        	pixelsPerUnit = 1.0f;
        }
	}
	
    public void setOnEvent(TouchEventListener onEvent) {
    	onEventListener = onEvent;
    }
    
    @Override
    public TouchEventListener getOnEvent() {
    	return onEventListener;
    }

	/**
	 * setShift and the data reads in onDraw treat any other value as cpu.
	 */
	private int graphType = 0; // 0 = cpu, 1 = memory, 2 = threads
	
	public void setGraph(int type) {
		if (graphType != type) {
			graphType = type;
			invalidate();
		}
	}
    
    private Path path = new Path();

	public void setSelectedProcess(int pid) {
		setSelectedProcess(pid, at_application.getHighlightColor());
	}
	
	/**
	 * The colour is stored only when the pid changes, so calling again with the same pid and a new
	 * colour has no effect.
	 */
	public void setSelectedProcess(int pid, int selectedColor) {
		if (selectedProcess != pid) {
			this.selectedProcess = pid;
			this.selectedColor = selectedColor;
			invalidate();
		}
	}
	
    private ArrayList<Integer> hiddenProcesses = new ArrayList<Integer>();

	/**
	 * The caller's list is kept by reference, so later changes to it appear on the next redraw.
	 */
	public void setHiddenProcesses(ArrayList<Integer> hp) {
		hiddenProcesses = hp;
		invalidate();
	}
}

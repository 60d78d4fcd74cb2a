/*
 * Draws a filled line graph of the cpuTimes samples of one or more ProcessInfo entries, with a
 * grid, min and max value labels, a caption and start and end time labels. setData supplies the
 * samples and timing, onSizeChanged derives the graph box and pixelsPerUnit, and onDraw plots the
 * window of samples chosen by zoomFactor and scrollOffset. Touch goes to a GestureHandler, which
 * drives zoom and scroll back through the ZoomController methods; these clamp the values and
 * redraw. scrollOffset counts samples back from the newest, so 0 shows the latest data at the
 * right edge.
 */
package ccc71.utils.widgets;

import android.content.Context;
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
import ccc71.at.prefs.AppPrefs;
import app.billing.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ccc71_batterygraphview extends View implements ZoomController {

	/**
	 * Sizes in dp: defaultMarginDp becomes leftMargin and defaultLabelDp becomes padding, both
	 * scaled by screen density in the constructor.
	 */
	static int defaultMarginDp = 40;
	static int defaultLabelDp = 12;
	private int lineColor = 0x60FFFFFF;
	private int textColor = 0xFFFFFFFF;
	private int gridColor = 0x40FFFFFF;
	private int graphTop, graphRight, graphBottom;
	private int width, height;
	private int padding;
	private Path path;
	private int sampleSeconds;
	private int sampleCount;
	private int graphInnerWidth;
	private String label;
	/**
	 * Pixels per sample at zoom 1, derived in onSizeChanged and updateScale from the graph width,
	 * sample interval and sampleCount.
	 */
	private float pixelsPerUnit = 1.0f;
	private float zoomFactor = 1.0f;
	/**
	 * Number of samples the visible window is moved back from the newest; setScrollOffset keeps it
	 * between 0 and the start of the last full window.
	 */
	public float scrollOffset = 0.0f;
	private Paint paint;
	public SparseArray<ProcessInfo> data = null;
	private TouchEventListener onEvent = null;
	/**
	 * Formats day of month and time of day for the start and end labels under the graph.
	 */
	private static DateFormat timeFormat = new SimpleDateFormat("dd|HH:mm:ss", Locale.US);
	private Date startTime = null;
	private GestureHandler touchHandler;
	private int leftMargin;
	
	public ccc71_batterygraphview(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchHandler = new GestureHandler(context);
		path = new Path();
		paint = new Paint();
		final float scale = context.getResources().getDisplayMetrics().density;
		padding = (int) (defaultLabelDp * scale);
		leftMargin = (int) (defaultMarginDp * scale);
		// Edit mode skips the application theme lookup and keeps the dark-theme colors.
		if (!isInEditMode())
			if (at_application.isLightTheme()) {
				lineColor = 0x60000000;
				textColor = 0xff000000;
				gridColor = 0x40000000;
			}
	}

	public ccc71_batterygraphview(Context context) {
		this(context, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
	}

	/**
	 * Grid spacing in seconds grows with the sample interval: a 30 s interval gives a line every
	 * 300 s, a 120 s interval every 1800 s, and anything over 300 s every 3600 s.
	 */
	public int getGridLength() {
		if (sampleSeconds <= 60) // up to 1min
			return 300; // 5min
		if (sampleSeconds <= (60 * 5)) // up to 5 mins
			return 1800; // 30mins
		return 3600;// 1h
	}

	public void setZoomFactor(float zoomFactor) {
		if (this.zoomFactor == zoomFactor)
			return;
		// Samples visible before and after the change; half their difference is shifted so the
		// zoom stays centered. At 300 px width, going from zoom 1 to 2 gives 300 and 150, a shift
		// of 75.
		int oldN = (int) (graphInnerWidth / this.zoomFactor);
		this.zoomFactor = zoomFactor;
		// Zoom is held between 1 and 10.
		if (this.zoomFactor < 1) {
			this.zoomFactor = 1;
		} else if (this.zoomFactor > 10) {
			this.zoomFactor = 10;
		}
		int newN = (int) (graphInnerWidth / this.zoomFactor);
		int shift = (oldN - newN) / 2;
		// Multiplying by the zoom here cancels the zoom divisor in applyShift, so the offset moves
		// by shift / pixelsPerUnit.
		applyShift(shift * this.zoomFactor);
		invalidate();
	}

	@Override
	public final void applyZoom(float zoom) {
		setZoomFactor(this.zoomFactor * zoom);
	}

	@Override
	public float getZoomFactor() {
		return zoomFactor;
	}

	@Override
	public final float applyShift(float shift) {
		// Converts a pixel shift into samples at the current scale and zoom.
		return setScrollOffset(scrollOffset + (shift / (pixelsPerUnit * zoomFactor)));
	}

	@Override
	public float getShift() {
		return scrollOffset;
	}

	public final float setScrollOffset(float offset) {
		// With no data the offset is always reset to 0.
		if (data == null) {
			scrollOffset = 0.0f;
			return scrollOffset;
		}
		if (scrollOffset == offset)
			return offset;
		
		scrollOffset = offset;
		// clamp offset to the data range
		int dataSize;
		// Only the first entry's sample count sets the scroll range.
		if (data.size() == 0)
			dataSize = 0;
		else
			dataSize = data.valueAt(0).cpuTimes.size();
		
		// The upper limit keeps one full window visible: with 500 samples, a 300 px width,
		// pixelsPerUnit 1 and zoom 2, the window is 150 samples and the offset tops out at 350.
		if (scrollOffset > dataSize
				- (int) (graphInnerWidth / (pixelsPerUnit * zoomFactor)))
			scrollOffset = (float) (dataSize
					- (int) (graphInnerWidth / (pixelsPerUnit * zoomFactor)));
		// Checked after the upper clamp, so when there are fewer samples than fit in a window the
		// offset ends at 0.
		if (scrollOffset < 0.0f)
			scrollOffset = 0.0f;
		invalidate();
		
		return scrollOffset;
	}
	
	/**
	 * Wraps a single ProcessInfo, keyed by its pid, in a new map; a null argument gives an empty
	 * map rather than null, so onDraw still draws the frame.
	 */
	public void setData(ProcessInfo data, int sampleRate, int sampleTime,
			String label, Date startTime) {
		this.data = new SparseArray<ProcessInfo>();
		if (data != null) {
			this.data.put(data.pid, data);
			// For the pid -258 series, values held in tenths are rounded with the preference step
			// and stored back in tenths, rewriting the caller's list in place; a step of 0 leaves
			// them unchanged.
			if (data.pid == -258) {
				int intScale = AppPrefs.getRoundingStep(getContext());
				if (intScale != 0) {
					int size = data.cpuTimes.size();
					int value;
					for (int i=0;i<size;i++) {
						value = data.cpuTimes.get(i); 
						value = (int)AppPrefs.scaleValue(intScale, value / 10.0f);
						data.cpuTimes.set(i, value*10);
					}
				}
			}
		}
		setData(this.data,sampleRate,sampleTime,label,startTime);
	}


	/**
	 * Does not recompute pixelsPerUnit; when the view size is unchanged, call updateScale
	 * afterwards, since onSizeChanged is the only other place that sets it.
	 */
	public void setData(SparseArray<ProcessInfo> data, int sampleRate, int sampleTime,
			String label, Date startTime) {
		this.data = data;
		this.sampleSeconds = sampleRate;
		this.sampleCount = sampleTime;
		this.label = label;
		this.startTime = startTime;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (data == null)
			return;
		
		float textSize;
		// Text is padding high on extra-large screens and three quarters of that elsewhere.
		if (AppUtils.isXLargeScreen(getContext()))
			textSize = padding;
		else 
			textSize = 0.75f * padding;

		int xStart = leftMargin; 
		int xEnd = graphRight;
		int yStart = graphTop;
		int yEnd = graphBottom;
		
		int pid = 0;
		// The decimal scaling of the min and max labels applies only when exactly one series is
		// shown.
		if (data.size() == 1)
			pid = data.valueAt(0).pid;
		int division = 1;
		if (pid == -258)
			division = 10; //add one more decimal to the display
		else if (pid == -262)
			division = 100; //display with 2 decimals
		
		// draw grid
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1.5f);
		paint.setColor(lineColor);

		canvas.drawLine(xStart, yStart, xStart, yEnd, paint); // left side line
		canvas.drawLine(xEnd, yStart, xEnd, yEnd, paint);// right side line
		canvas.drawLine(xStart, yEnd, xEnd, yEnd, paint);// bottom line
		canvas.drawLine(xStart, yStart, xEnd, yStart, paint);// top line
		
		// Pixel spacing of vertical grid lines: zoom 1, a 300 s grid, a 360 px graph and
		// sampleCount 3600 give 30 px.
		float xInc = zoomFactor * (float) getGridLength() * (xEnd - xStart)
				/ (float) sampleCount;
		paint.setColor(gridColor);

		if (xInc != 0) {
			if (sampleCount != 0) {
				// Lines start at the right edge, where the newest sample sits, and step left.
				for (float i = xEnd; i > xStart; i -= xInc) {
					canvas.drawLine(i, yStart, i, yEnd, paint);
				}
			}
		}
		float barHeight = yEnd - yStart;
		float diff = barHeight / 10; // height segments
		if (diff > 0) {
			for (float i = yStart; i < yEnd; i += diff) {
				canvas.drawLine(xStart, i, xEnd, i, paint);
			}
		}
		
		if (label == null)
			label = "";

		paint.setTextSize(textSize);
		float txtSize = paint.measureText(label);

		paint.setColor(textColor);
		canvas.drawText(label, 0, label.length(),
				(xStart + xEnd - txtSize) / 2, yEnd + padding + 2, paint);

		paint.setTextSize(padding);
		// Number of samples that fit in the visible width at the current scale and zoom.
		int stepDrawn = (int) (graphInnerWidth / (pixelsPerUnit * zoomFactor));
		try {
			int size = data.size();
			// maxValue starts at 0, so the top label is never below 0. The window takes two extra
			// samples so the edge values count too.
			int maxValue = 0;
			int minValue = Integer.MAX_VALUE;
			for (int item=0;item<size;item++) {
				ProcessInfo info = data.valueAt(item);
				int start = (int) ((info.cpuTimes.size() - stepDrawn) - scrollOffset - 1);
				if (start < 0)
					start = 0;
				int end = start + stepDrawn + 2;// one more to fill the right edge
				if (end > info.cpuTimes.size())
					end = info.cpuTimes.size();
				
				int value;
				for (int i = start; i < end; ++i) {
					value = info.cpuTimes.get(i);
					if (value > maxValue)
						maxValue = value;				
					if (value < minValue)
						minValue = value;
				}
			}
			float mmx = maxValue;
			float mmn = minValue;
			float d = mmx - mmn;
			// y0 is the zero line. With minValue -50, maxValue 150 and a 200 px graph, it sits 50 px
			// above the bottom. When every value is positive, it is held at the bottom.
			float y0 = yEnd + (mmn * barHeight / d);
			if (y0 > yEnd)
				y0 = yEnd;
			String maxLabel = String.valueOf((float)maxValue/division);
			String minLabel = String.valueOf((float)minValue/division);
			paint.setColor(textColor);
			txtSize = paint.measureText(maxLabel);
			
			// draw max label left of the graph
			canvas.drawText(maxLabel, 0, maxLabel.length(), xStart - txtSize - 2, (padding >> 1) + yStart, paint);
			txtSize = paint.measureText(minLabel);

			// draw min label left of the graph
			canvas.drawText(minLabel, 0, minLabel.length(), xStart - txtSize - 2, yEnd + 5, paint);
			// Plotting is clipped to the graph box, so anything drawn past its edges is cut off.
			canvas.clipRect(xStart, yStart, xEnd, yEnd); // clip rectangle: left,
			// top, right, bottom
			
			// draw process data
			
			for (int item=0;item<size;item++) {
				ProcessInfo info = data.valueAt(item);
				int cpuTimeCount = info.cpuTimes.size();
				// A series needs at least two samples, because the path begins with the sample
				// before start.
				if (cpuTimeCount < 2)
					continue;
				int color = at_application.getGraphColor();
				
				// start is at least 1, so start - 1 is always a valid index for the left-edge
				// value.
				int start = (int) ((info.cpuTimes.size() - stepDrawn) - scrollOffset);
				if (start <= 0)
					start = 1;
				int end = start + stepDrawn;
				if (end > info.cpuTimes.size())
					end = info.cpuTimes.size();
				// inc counts empty sample slots when fewer samples exist than fit, and pushes the
				// path right by that many. With stepDrawn 150, 100 samples and no scroll, start
				// becomes 1, end 100 and inc 51.
				int inc = stepDrawn - (end - start);
				if (end < info.cpuTimes.size())
					end++; // one more to fill the right edge
				// Values map to pixels above the bottom relative to minValue, so the smallest
				// value in the window sits on the bottom line.
				int prev = (int) ((info.cpuTimes.get(start-1) - mmn) * barHeight / d);// value before
				if (prev > yEnd) {
					prev = yEnd;
				} else if (prev < 0) {
					prev = 0;
				}
				// The path runs up the left edge, through each sample, then down to the zero line
				// and back, forming a closed shape that is stroked and then filled at half alpha.
				path.reset();
				path.moveTo(xStart + (inc * pixelsPerUnit * zoomFactor), y0);// bottom left
				path.lineTo(xStart + (inc * pixelsPerUnit * zoomFactor), yEnd - prev);// top left
				for (int i = start; i < end; i++) {
					int next = (int) ((info.cpuTimes.get(i) - mmn) * barHeight / d);
					path.lineTo(xStart + ((inc + i - start + 1) * pixelsPerUnit * zoomFactor), yEnd - next);
				}
				path.lineTo(xStart + ((inc + end - start) * pixelsPerUnit * zoomFactor), y0);// bottom right
				path.lineTo(xStart + (inc * pixelsPerUnit * zoomFactor), y0);// bottom left
				paint.setColor(color);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1.5f);
				canvas.drawPath(path, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setAlpha(128);
				canvas.drawPath(path, paint);
				paint.setAlpha(255);
			}

			
			// Replaces the clip with the whole view so the time labels below the graph can be
			// drawn.
			canvas.clipRect(0.0f, 0.0f, width, height, Region.Op.REPLACE);
			Calendar cal = Calendar.getInstance();
			// The newest sample's time is startTime plus sampleCount seconds, or the current time
			// when no start is given; it is then moved back by the scroll offset in seconds.
			if (startTime != null) {
				cal.setTime(startTime);
				cal.add(Calendar.SECOND, sampleCount);
			} else {
				cal.setTime(new Date());
			}
			cal.add(Calendar.SECOND, (int) (-1 * scrollOffset * sampleSeconds));
			Date date = cal.getTime(); 
			String endText = timeFormat.format(date);
			cal.setTime(date);
			// The start label is one visible window of samples earlier than the end label.
			cal.add(Calendar.SECOND, -1 * stepDrawn * sampleSeconds);
			date = cal.getTime(); 
			String startText = timeFormat.format(date);

			paint.setColor(textColor);
			paint.setTextSize(textSize);
			txtSize = paint.measureText(endText);

			// draw end time under the right side of the graph
			canvas.drawText(endText, 0, endText.length(),
					xEnd - txtSize, yEnd + padding + 2, paint);
			canvas.drawText(startText, 0, startText.length(),
					xStart, yEnd + padding + 2, paint);

		} catch (Exception e) {
			// skip the rest of the drawing on error
			Log.e("android_tuner", "Failed to draw ccc71_batterygraphview", e);
			// Restores paint style and alpha in case the failure came between the fill and the
			// reset, so the next draw does not inherit them.
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha(255);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When the gesture handler consumes the event, the parent is told not to intercept the
		// rest of the gesture, so a scrolling container does not take over a drag.
		if (touchHandler.onTouchEvent(this, event, this)) {
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		width = w;
		height = h;
		// The box leaves half the padding above and on the right, and one and a half times the
		// padding below for the caption and time labels.
		graphTop = padding  >> 1;
		graphRight = width - (padding >> 1);
		graphBottom = height - padding;
		graphBottom -= padding >> 1;
		graphInnerWidth = graphRight - leftMargin;
		// With a 300 px graph, a 10 s interval and sampleCount 3000, each sample is 1 px wide.
		pixelsPerUnit = ((float) graphInnerWidth * (float) sampleSeconds)
		/ (float) sampleCount;
		super.onSizeChanged(w, h, ow, oh);
	}
	
	public final void updateScale() {
		pixelsPerUnit = ((float) graphInnerWidth * (float) sampleSeconds)
		/ (float) sampleCount;
	}
	
	
	public void setOnEvent(TouchEventListener onEvent) {
		this.onEvent = onEvent;
	}

	@Override
	public TouchEventListener getOnEvent() {
		return onEvent;
	}

}

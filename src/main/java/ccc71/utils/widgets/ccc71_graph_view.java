/*
 * Draws battery history samples as a scrollable, zoomable time graph inside an Android view.
 * setData copies the samples and sets a default value scale from configured bounds. onSizeChanged
 * lays out the plot rectangle. onDraw turns the zoom factor and shift into a time window ending at
 * endDate, maps each sample in that window to pixels, and paints axes, grid, labels, markers,
 * highlight, the curve and optional Screen and Plug rows. Touches inside the plot go to a
 * GestureHandler, which moves the view through applyZoom and applyShift; both keep shift within
 * the recorded history and redraw. setHighlight and getDateRange repeat onDraw's window
 * arithmetic, so all three must change together.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import ccc71.at.AtConstants;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.database.ConfigDatabase;
import ccc71.widgetdata.BatteryMarker;
import ccc71.widgetdata.ChargeSample;
import ccc71.widgetdata.ValueBounds;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shift is stored in units of pixelScale * pixelsPerHour / zoomFactor seconds: 600 seconds at zoom
 * 1 and 5 seconds at the maximum zoom of 120. The visible span is MAX_VISIBLE_SECONDS /
 * zoomFactor, which runs from 5 days down to 1 hour.
 */
public class ccc71_graph_view extends View implements ZoomController {

    // Visible time span at zoom factor 1, in seconds (5 days)
    private static final int MAX_VISIBLE_SECONDS = 432000;

    /**
     * These colours are static, so the light-theme values the constructor assigns replace them for
     * every instance in the process, not only the one being built.
     */
    static int colorAxisMinor = 0x30ffffff;
    public static int colorMajorTick = 0x60a0a0ff;
    public static int colorMinorTick = 0x60ffffa0;
    private static int colorAxis = 0x60ffffff;
    private static int colorText = 0xffffffff;
    private static int colorHighlight = 0xa0f0f050;
    private static int colorBarFill = 0x18ff0000;

    /**
     * Sizes in dp; the constructor multiplies them by display density, so at density 2 the text is
     * 24 px and leftMargin is 80 px.
     */
    static int textSizeDp = 12;
    static int baseHeightDp = 40;


    final private int paddingDp           = 5;
    private int       marginDp            = 5;
    /**
     * pixelsPerHour is also the highest zoom factor, and the divisor that turns zoom into pixels
     * per hour in onDraw.
     */
    final          int pixelsPerHour      = 120;
    final          int sampleStep         = 1;
    final          int pixelsPerUnit      = 120;

    float hourScale = 5.0f;
    /**
     * pixelScale and pixelsPerHour together convert shift into seconds, so changing pixelScale
     * changes how far one shift unit moves the window and the limit computed in setShiftClamped.
     */
    float pixelScale = 5.0f;
    /**
     * Kept between 1 and pixelsPerHour by setZoomFactor.
     */
    private float zoomFactor = 1.0f;
    /**
     * How far the window's end lies before endDate; never negative, and capped by setShiftClamped.
     */
    private float shift = 0.0f;

    private Context context = null;
    private AtConstants.GraphType dataType = AtConstants.GraphType.Percent;
    private String originalTitle, title;
    /**
     * Fixed scale used when autoScale is off, filled by setData from configured bounds; the
     * defaults give a 0 to 1 range before any data arrives.
     */
    private int scaleMin = 1;
    private int scaleMax = 0;

    /**
     * Set through setTemperatureUnit, which must come before setData so the Temperature title and
     * bound conversion use it; an unset unit string concatenates as null.
     */
    private int temperatureUnitIndex;
    private String temperatureUnit;

    /**
     * Right edge of the window before shift is applied; onDraw, setHighlight and getDateRange all
     * measure back from it.
     */
    private Date endDate = new Date();
    private Paint paint = new Paint();
    /**
     * This view's own copy of the samples, read as oldest first: setShiftClamped treats index 0 as
     * the oldest, and onDraw's scan takes the first sample past each window edge.
     */
    private ArrayList<ChargeSample> records = new ArrayList<>();
    private boolean showMarkerLabels = true;
    /**
     * Null rather than an empty array when there are no markers, which onDraw checks before
     * reserving label space.
     */
    private BatteryMarker markers[] = null;
    private boolean secondBattery;
    private boolean showSecondaryGraph = false;
    private boolean autoScale = true;
    private boolean themeColor = true;
    /**
     * Reused between frames; each branch of onDraw that draws a path resets it first.
     */
    private Path primaryPath = new Path(), secondaryPath = new Path();
    private DateFormat timeFormat;
    private int textSize;
    private int leftMargin;
    /**
     * Plot rectangle edges, set in onSizeChanged; the left edge is leftMargin, which is fixed in
     * the constructor.
     */
    private int graphTop, graphRight, graphBottom;
    private int marginPx;
    private int tickLength;
    private TouchEventListener onEventListener = null;
    private int viewWidth, viewHeight;
    /**
     * Decided on ACTION_DOWN for the whole gesture, so a drag that starts outside the plot never
     * reaches the gesture handler, even if it moves inside.
     */
    boolean touchInside = true;

    private int colorChargeUp = 0xffff2020;
    private int colorDischargeDown = 0xff20ff20;
    private long highlightStart; // Start time of highlighting period (millis)
    private long highlightEnd; // End time of highlighting period (millis)
    /**
     * Minimum time in millis between two samples for a segment to count as charging; setData sets
     * it to 0, and every check requires it to be above 0.
     */
    private int minGap; // Time in millis

    private int colorChargeAlt = 0xffff2020;
    private int colorDischargeAlt = 0xff2020ff;
    private int colorFlat = 0xffffffff;

    private GestureHandler touchHandler;

    /**
     * Converts the dp sizes to pixels once and picks a 24-hour or 12-hour stamp format from the
     * system setting. Outside edit mode, a light theme from at_application switches the colours,
     * so layout previews keep the dark ones.
     */
    public ccc71_graph_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchHandler = new GestureHandler(context);

        this.context = context;

        // Locale.US fixes the am/pm marker regardless of device locale; the day of month leads so
        // stamps from different days stay distinct.
        if (android.text.format.DateFormat.is24HourFormat(this.context))
            timeFormat = new SimpleDateFormat("dd|HH:mm", Locale.US);
        else
            timeFormat = new SimpleDateFormat("dd|hh:mm aa", Locale.US);

        float scale = context.getResources().getDisplayMetrics().density;
        textSize = (int) (textSizeDp * scale);
        leftMargin = (int) (baseHeightDp * scale);
        tickLength = (int) (5 * scale);
        marginPx = (int) (marginDp * scale);

        // Initialize light / dark
        if (!isInEditMode() && at_application.isLightTheme()) {
            colorAxis = 0x60000000;
            colorAxisMinor = 0x30000000;
            colorText = 0xff000000;
            colorMajorTick = 0xd0000000;
            colorMinorTick = 0x80000000;
            colorHighlight = 0xa0a0a000;

            colorChargeUp = 0xffcc2020;
            colorDischargeDown = 0xff20cc20;
            colorDischargeAlt = 0xff2020cc;

            colorChargeAlt = 0xffcc2020;
            colorFlat = 0xff000000;
        }

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public ccc71_graph_view(Context context) {
        this(context, null);
    }

    /**
     * Formats the visible span as [d ]hh:mm:ss, adding each larger unit only once the span reaches
     * it. At zoom 1, 432000 s gives seconds 00, then 7200 minutes gives 00:00, 120 hours gives
     * 00:00:00, and 5 days gives 5d 00:00:00. At zoom 120, 3600 s gives 01:00:00.
     */
    public String getLengthString() {
        int length = (int) (getMaxVisibleLength() / zoomFactor);

        // Seconds
        int lengthSecs = length % 60;
        String lengthString = "" + lengthSecs;
        if (lengthString.length() == 1)
            lengthString = "0" + lengthString;

        // Minutes
        length /= 60;
        if (length > 0) {
            lengthString = (length % 60) + ":" + lengthString;
            // A one-digit minute makes a 4-character string such as 7:05, padded to 07:05; a
            // one-digit hour likewise gives a length of 7 below.
            if (lengthString.length() == 4)
                lengthString = "0" + lengthString;

            // Hours
            length /= 60;
            if (length > 0) {
                lengthString = (length % 24) + ":" + lengthString;
                if (lengthString.length() == 7)
                    lengthString = "0" + lengthString;

                // Days
                length /= 24;
                // Days wrap at 30, but zoomFactor is at least 1, so the span never exceeds 5 days
                // and the wrap never shows.
                if (length > 0)
                    lengthString = (length % 30) + "d " + lengthString;
            }
        }
        return lengthString;
    }

    /**
     * Clamps the factor to 1..pixelsPerHour and rescales shift so the window's midpoint stays at
     * the same time. oldPixelsBack and both spans are in seconds. At shift 0, going from zoom 1 to
     * 2 gives a back distance of 0 - (216000 - 432000) / 2 = 108000 s. That is shift 108000 / (600
     * / 2) = 360, which is then clamped to the history.
     */
    public void setZoomFactor(float factor) {
        // Compared before clamping, so a repeated out-of-range request still runs and re-clamps to
        // the same value.
        if (zoomFactor == factor)
            return;

        float oldPixelsBack = (shift * pixelScale) * pixelsPerHour / zoomFactor;
        float oldPixelSpan = MAX_VISIBLE_SECONDS / zoomFactor;
        zoomFactor = factor;
        if (zoomFactor < 1)
            zoomFactor = 1;
        else if (zoomFactor > pixelsPerHour)
            zoomFactor = pixelsPerHour;

        float newPixelSpan = MAX_VISIBLE_SECONDS / zoomFactor;
        float newPixelsBack = oldPixelsBack - (newPixelSpan - oldPixelSpan) / 2;

        // zoomFactor already holds the new value here, so the divisor is the new number of seconds
        // per shift unit.
        setShiftClamped(newPixelsBack / (pixelScale * pixelsPerHour / zoomFactor));
        invalidate();
    }

    @Override
    public final void applyZoom(float deltaFactor) {
        // deltaFactor is a ratio: 2 halves the visible span, 0.5 doubles it.
        this.setZoomFactor(zoomFactor * deltaFactor);
    }

    @Override
    public final float applyShift(float deltaShift) {
        // Returns the clamped value, so a caller can tell how much of its delta took effect.
        return setShiftClamped(shift + deltaShift);
    }

    @Override
    public float getZoomFactor() {
        return zoomFactor;
    }

    @Override
    public float getShift() {
        return shift;
    }

    /**
     * The upper limit lets the window start reach, but not pass, records[0]: in seconds back,
     * maxShift equals that sample's age minus MAX_VISIBLE_SECONDS / zoomFactor. With the oldest
     * sample 10 days old at zoom 1, span = 864000 / 120 - 3600 = 3600 and maxShift = 720. That is
     * 720 * 600 = 432000 s back, so the window covers 10 to 5 days ago. Age is measured from the
     * current time, not from endDate.
     */
    private float setShiftClamped(float newShift) {
        shift = newShift;

        if (records == null || records.size() == 0) { // No data
            shift = 0;
        } else {
            float span = (new Date().getTime() - records.get(0).timestamp.getTime()) / 1000f * zoomFactor / pixelsPerHour;
            span -= 3600;
            float maxShift = span / pixelScale;

            if (shift > maxShift) {
                shift = maxShift;
            }
        }

        // Applied after the upper limit, so when the history is shorter than one window, maxShift
        // is negative and shift ends at 0.
        if (shift < 0f) {
            shift = 0f;
        }

        this.invalidate();
        return shift;
    }

    /**
     * Only stores the values; the title and scale pick them up at the next setData.
     */
    public void setTemperatureUnit(int index, String unit) {
        temperatureUnitIndex = index;
        temperatureUnit = unit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {

            // Until samples are loaded, nothing is drawn, not even the axes.
            if (records.size() == 0) {
                return;
            }

            int color = this.getDrawingCacheBackgroundColor();
            if (color != 0) {
                canvas.drawColor(color);
            }

            paint.setDither(true);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(1);

            float textH = textSize - 2;
            int bottomMargin = 0;

            // Room for the Screen and Plug rows; the cast applies to textH + 2, which equals
            // textSize, so the margin is 2 * textSize.
            if (showSecondaryGraph)
                bottomMargin = (int) (textH + 2) * 2;

            int topMargin = 0;
            // Half a text line of headroom for marker labels, which are drawn at the top of the
            // view.
            if (markers != null && showMarkerLabels)
                topMargin = textSize >> 1;

            int plotTop = graphTop + topMargin;
            int plotBottom = graphBottom - bottomMargin;

            // Draw the axis
            paint.setColor(colorAxis);
            canvas.drawLine(leftMargin, plotTop, leftMargin, plotBottom, paint);
            canvas.drawLine(graphRight, plotTop, graphRight, plotBottom, paint);
            canvas.drawLine(leftMargin, plotBottom, graphRight, plotBottom, paint);
            canvas.drawLine(leftMargin, plotTop, graphRight, plotTop, paint);

            boolean moreDatapoints = records.size() >= 2;

            Calendar c = Calendar.getInstance();

            if (endDate == null)
                endDate = new Date();

            c.setTime(endDate);
            // Moves the window end back from endDate by the shift in seconds; the start is then
            // one visible span earlier.
            c.add(Calendar.SECOND, (int) (-shift * pixelScale * pixelsPerHour / zoomFactor));

            Date end = c.getTime();
            String endStamp = timeFormat.format(end);

            // Get the date and decide where to start
            c.setTime(end);
            c.add(Calendar.SECOND, (int) (-MAX_VISIBLE_SECONDS / zoomFactor));
            Date start = c.getTime();
            final String startStamp = timeFormat.format(start);

            long startTime = start.getTime();
            long endTime = end.getTime();

            // scaleMin holds the top of the scale, scaleMax its bottom
            int min = scaleMax;
            // Equal fixed bounds would make range zero, and the integer divisions by range below
            // would throw, so max is bumped by one.
            int max = min == scaleMin ? min + 1 : scaleMin;

            int count = records.size();
            int startIndex = -1, endIndex = -1;
            // Finds the first sample after startTime and the first at or after endTime. startIndex
            // steps back two so the curve begins left of the window and runs into its edge.
            // endIndex is exclusive, and the +1 keeps the first sample beyond the right edge.
            // Example: with samples at minutes 0, 10, 20, 30 and a window of 15..25, startIndex is
            // 2 - 2 = 0 and endIndex is 3 + 1 = 4.
            for (int index = 0; index < count; ++index) {
                ChargeSample record = records.get(index);
                if (record == null || record.timestamp == null)
                    continue;
                long time = record.timestamp.getTime();
                if (startIndex == -1 && time > startTime) {
                    startIndex = index - 2;
                }
                if (endIndex == -1 && time >= endTime) {
                    endIndex = index + 1;
                }
            }

            if (startIndex > count)
                startIndex = count - 1;
            if (endIndex > count)
                endIndex = count - 1;

            // startIndex is below zero when the first in-window sample is index 0 or 1, or when no
            // sample is newer than startTime; all of these start drawing from index 0.
            if (startIndex < 0)
                startIndex = 0;
            if (endIndex < 0)
                endIndex = count;
            // If no sample reaches endTime, endIndex stays -1 and becomes count, so the newest
            // sample is drawn.
            if (endIndex < startIndex)
                endIndex = count - 1;

            // Autoscale covers samples startIndex + 1 to endIndex - 1. With a second battery it
            // includes that curve's values too, so both curves share one axis.
            if (autoScale) {
                max = Integer.MIN_VALUE;
                min = Integer.MAX_VALUE;
                for (int index = startIndex + 1; index < endIndex; index++) {
                    ChargeSample record = records.get(index);
                    int value = getPrimaryValue(record);

                    if (value > max)
                        max = value;
                    if (value < min)
                        min = value;
                    if (secondBattery) {
                        value = getSecondaryValue(record);
                        if (value > max)
                            max = value;
                        if (value < min)
                            min = value;
                    }
                }
                if (max == min)
                    max = min + 1;
            }

            // REPLACE discards whatever clip the canvas arrived with in favour of the whole view,
            // so labels can sit outside the plot rectangle.
            canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);

            // Temperature values are plotted times ten, so labels divide by 10 (a plotted 375
            // prints as 37.5); PercentHour labels divide by 100.
            int divider = 1;
            if (dataType == AtConstants.GraphType.Temperature)
                divider = 10;
            else if (dataType == AtConstants.GraphType.PercentHour)
                divider = 100;

            String maxTicks = (divider != 1) ?
                    String.valueOf((float) max / divider) : String.valueOf(max);
            String minTicks = (divider != 1) ?
                    String.valueOf((float) min / divider) : String.valueOf(min);

            paint.setTextSize(textSize);
            paint.setColor(colorText);
            float textWidth = paint.measureText(maxTicks);
            // Right-aligned two pixels left of the plot; paddingDp is added to y without density
            // scaling, so it acts as 5 px.
            canvas.drawText(maxTicks, 0, maxTicks.length(), leftMargin - textWidth - 2, plotTop + paddingDp, paint);

            textWidth = paint.measureText(minTicks);
            canvas.drawText(minTicks, 0, minTicks.length(), leftMargin - textWidth - 2, plotBottom + paddingDp, paint);

            // Graph title
            textWidth = paint.measureText(title);
            canvas.drawText(title, 0, title.length(), (leftMargin + graphRight - textWidth) / 2, graphBottom + textSize + paddingDp, paint);

            // X-axis
            int plotWidth = graphRight - leftMargin;
            // The window covers 120 / zoomFactor hours, so with a plotWidth of 600 at zoom 1 an
            // hour is 5 px wide.
            double hourWidth = plotWidth * zoomFactor / pixelsPerHour; // Pixels per hour
            paint.setColor(colorAxisMinor);
            // Hourly lines are used only when an hour is wider than tickLength. offset is the time
            // since the last whole hour before end, in pixels, and places the first line: with end
            // at 14:30 and hourWidth 10, that line sits 5 px left of graphRight, at 14:00.
            if (hourWidth > tickLength) {
                // One line per hour
                float offset = (float) ((end.getMinutes() * 60 + end.getSeconds()) * hourWidth / 3600.0);
                int hour = end.getHours();
                float x = graphRight;
                while (x - offset > leftMargin) {
                    float lineX = x - offset;
                    // Midnight lines take the major colour and noon lines the minor one; hour
                    // counts down as x moves left.
                    if (hour % 24 == 0) {
                        paint.setColor(colorMajorTick);
                        canvas.drawLine(lineX, plotTop, lineX, plotBottom, paint);
                    } else if (hour % 12 == 0) {
                        paint.setColor(colorMinorTick);
                        canvas.drawLine(lineX, plotTop, lineX, plotBottom, paint);
                    } else {
                        paint.setColor(colorAxisMinor);
                        canvas.drawLine(lineX, plotTop, lineX, plotBottom, paint);
                    }
                    hour--;
                    // Wraps 0 to 24 so the following midnight still satisfies hour % 24 == 0.
                    if (hour == 0)
                        hour = 24;
                    x = (float) (x - hourWidth);
                }
            } else {
                // One line every 12 hours
                float offset = (float) (hourWidth * (end.getHours() % 12 * 3600 + end.getMinutes() * 60 + end.getSeconds()) / 3600.0);
                // Starts at the last 00:00 or 12:00 boundary. With end at 15:30 and hourWidth 2,
                // offset is 2 * 12600 / 3600 = 7 px, and that line is the 12:00 one.
                int hour = end.getHours() - end.getHours() % 12;
                float x = graphRight;
                while (x - offset > leftMargin) {
                    float lineX = x - offset;
                    if (hour % 24 == 0) {
                        paint.setColor(colorMajorTick);
                        canvas.drawLine(lineX, plotTop, lineX, plotBottom, paint);
                    } else {
                        paint.setColor(colorMinorTick);
                        canvas.drawLine(lineX, plotTop, lineX, plotBottom, paint);
                    }
                    hour -= 12;
                    if (hour <= 0)
                        hour += 24;
                    x = (float) (x - hourWidth * 12.0);
                }
            }

            int plotHeight = plotBottom - plotTop;
            int range = max - min;

            // Value v sits at plotBottom - (v - min) * plotHeight / range. With min -50, max 150,
            // plotHeight 400 and plotBottom 500, zero is at 400. When min is above zero, this
            // falls below the plot and is clamped to plotBottom.
            float zeroY = (float) min * plotHeight / range + plotBottom;
            if (zeroY > plotBottom)
                zeroY = plotBottom;

            // The zero line and its label appear only when zero lies strictly inside the plot;
            // otherwise the else branch draws a plain grid from the top.
            if (zeroY > graphTop && zeroY < plotBottom) {
                paint.setColor(colorMinorTick);
                canvas.drawLine(leftMargin, zeroY, graphRight, zeroY, paint);
                textWidth = paint.measureText("0");
                paint.setColor(colorText);
                canvas.drawText("0", 0, 1, leftMargin - textWidth - 2, zeroY + paddingDp, paint);
                paint.setColor(colorAxisMinor);

                // Grid lines every tenth of the plot height, stepped outward from the zero line so
                // one line passes exactly through zero.
                float span = plotHeight / 10f;

                // Draw up
                for (float yDraw = zeroY + span; yDraw < plotBottom; yDraw += span)
                    canvas.drawLine(leftMargin, yDraw, graphRight, yDraw, paint);

                // Draw down
                for (float yDraw = zeroY - span; yDraw > plotTop; yDraw -= span)
                    canvas.drawLine(leftMargin, yDraw, graphRight, yDraw, paint);

                if (moreDatapoints && range > 1) {
                    // When grid lines are no farther apart than a text line, labels go on every
                    // second line so they do not overlap.
                    float labelSpan = span <= textSize ? span * 2 : span;
                    paint.setColor(colorText);
                    String previousStamp = "";

                    // Labels below the zero line
                    for (float yDraw = zeroY + labelSpan; yDraw < plotBottom - textSize; yDraw += labelSpan) {
                        // Inverse of the y mapping: with the numbers above, yDraw 440 gives (500 -
                        // 440) * 200 / 400 - 50 = -20. previousStamp suppresses a label repeated
                        // by truncation, and 0 is skipped because the zero line already carries
                        // it.
                        int yPos = (int) ((plotBottom - yDraw) * range / plotHeight + min);

                        String yAxisLabel = (divider != 1) ? String.valueOf((float) yPos / divider) : String.valueOf(yPos);

                        if (!yAxisLabel.equals(previousStamp) && !yAxisLabel.equals("0")) {
                            textWidth = paint.measureText(yAxisLabel);
                            canvas.drawText(yAxisLabel, 0, yAxisLabel.length(), leftMargin - textWidth - 2, yDraw + paddingDp, paint);
                            previousStamp = yAxisLabel;
                        }
                    }

                    // Labels above the zero line
                    for (float yDraw = zeroY - labelSpan; yDraw > plotTop + textSize; yDraw -= labelSpan) {
                        int yPos = (int) ((plotBottom - yDraw) * range / plotHeight + min);

                        String yAxisLabel = (divider != 1) ? String.valueOf((float) yPos / divider) : String.valueOf(yPos);

                        if (!yAxisLabel.equals(previousStamp) && !yAxisLabel.equals("0")) {
                            textWidth = paint.measureText(yAxisLabel);
                            canvas.drawText(yAxisLabel, 0, yAxisLabel.length(), leftMargin - textWidth - 2, yDraw + paddingDp, paint);
                            previousStamp = yAxisLabel;
                        }
                    }
                }
            } else {
                // Still draw grid
                paint.setColor(colorAxisMinor);

                float span = plotHeight / 10f;

                // Without a visible zero line, grid lines start one span below the top of the plot
                // and run down to plotBottom.
                for (float yDraw = graphTop + span + topMargin; yDraw < plotBottom; yDraw += span)
                    canvas.drawLine(leftMargin, yDraw, graphRight, yDraw, paint);

                if (moreDatapoints && range > 1) {
                    float labelSpan = span <= textSize ? span * 2 : span;
                    paint.setColor(colorText);
                    String previousStamp = "";

                    // Print Y values
                    for (float yDraw = labelSpan + graphTop + topMargin; yDraw < plotBottom - textSize; yDraw += labelSpan) {
                        int yPos = (int) ((plotBottom - yDraw + 1) * range / plotHeight + min);

                        String yAxisLabel = (divider != 1) ? String.valueOf((float) yPos / divider) : String.valueOf(yPos);

                        if (!yAxisLabel.equals(previousStamp)) {
                            textWidth = paint.measureText(yAxisLabel);
                            canvas.drawText(yAxisLabel, 0, yAxisLabel.length(), leftMargin - textWidth - 2, yDraw + paddingDp, paint);
                            previousStamp = yAxisLabel;
                        }
                    }
                }

            }

            // Draw the graph
            paint.setStrokeWidth(2);
            // Markers, highlight and curve need at least two samples; a single sample leaves only
            // axes, grid and stamps.
            if (moreDatapoints) {
                // Draw markers;
                if (markers != null) {
                    int lastXLabel = 0;

                    // Only markers strictly inside the window are drawn, each as a vertical line
                    // coloured by marker.level.
                    for (BatteryMarker marker : markers) {
                        long timestamp = marker.startTime;
                        if (timestamp > startTime && timestamp < endTime) {
                            // Calculate offsets
                            int offset = (int) ((timestamp - startTime) * plotWidth / (endTime - startTime));
                            float strWidth = paint.measureText(marker.label);

                            if (showMarkerLabels) {
                                paint.setColor(Color.TRANSPARENT);
                                paint.setStrokeWidth(textSize);
                                int halfWidth = (int) strWidth >> 1;
                                canvas.drawLine(leftMargin + offset - halfWidth, textSize >> 1, leftMargin + offset + halfWidth, textSize >> 1, paint);
                            }

                            paint.setColor(marker.level);
                            paint.setStrokeWidth(1.5f);
                            canvas.drawLine(leftMargin + offset, plotTop, leftMargin + offset, plotBottom, paint);

                            // A label is drawn only if it starts to the right of where the last
                            // drawn label ended, so crowded markers keep their lines but drop
                            // labels; lastXLabel holds that end, relative to leftMargin.
                            if (showMarkerLabels && (lastXLabel == 0 || !(lastXLabel >= offset - strWidth / 2))) {
                                lastXLabel = (int) (offset + strWidth / 2);
                                canvas.drawText(marker.label, leftMargin + offset - ((int) strWidth >> 1), textSize, paint);
                            }
                        }
                    }
                    paint.setStrokeWidth(1.5f);
                }

                float plugY = graphBottom - textH;
                // From here the clip is the plot area, extended down to just past the Plug row, so
                // the curve and the rows below stay between the left and right axes.
                canvas.clipRect(leftMargin, plotTop, graphRight, textSize * 0.575f + plugY + 8, Region.Op.REPLACE);

                int graphColor = at_application.getGraphColor();
                // The second battery's colour swaps the green and blue channels of the theme
                // colour, so the two curves differ.
                int secondColor = Color.argb(255, Color.red(graphColor), Color.blue(graphColor), Color.green(graphColor));

                long timeSpan = endTime - startTime;

                // Highlighted period
                if (highlightStart != 0 && highlightEnd != 0) {
                    // A zero start or end means no highlight; the box is four lines, with its top
                    // one pixel above graphTop and its bottom one pixel below plotBottom.
                    paint.setColor(colorHighlight);
                    int highlightStartX = (int) ((highlightStart - startTime) * plotWidth / timeSpan);
                    int highlightEndX = (int) ((highlightEnd - startTime) * plotWidth / timeSpan);
                    float x1 = highlightStartX + leftMargin;
                    float x2 = highlightEndX + leftMargin;
                    float yAbove = graphTop - 1;
                    float yBelow = plotBottom + 1;
                    canvas.drawLine(x1, yAbove, x2, yAbove, paint);
                    canvas.drawLine(x1, yBelow, x2, yBelow, paint);
                    canvas.drawLine(x1, graphTop, x1, plotBottom, paint);
                    canvas.drawLine(x2, graphTop, x2, plotBottom, paint);
                }

                ChargeSample record;
                ChargeSample lastRecord;

                // Both curves are built as closed shapes: up from the zero line at the first
                // sample, along each sample, then across to graphRight and back along zero.
                // Filling them shades the area between each curve and zero.
                if (secondBattery) {
                    primaryPath.reset();
                    secondaryPath.reset();

                    paint.setColor(graphColor);

                    record = records.get(startIndex);
                    int startX = (int) ((record.timestamp.getTime() - startTime) * plotWidth / timeSpan);
                    int startY = (getPrimaryValue(record) - min) * plotHeight / range;
                    int st1Y = (getSecondaryValue(record) - min) * plotHeight / range;

                    primaryPath.moveTo(leftMargin + startX, zeroY);
                    secondaryPath.moveTo(leftMargin + startX, zeroY);
                    primaryPath.lineTo(leftMargin + startX, plotBottom - startY);
                    secondaryPath.lineTo(leftMargin + startX, plotBottom - st1Y);

                    lastRecord = null;
                    for (int index = startIndex + 1; index < endIndex; index++) {
                        record = records.get(index);
                        int endX = (int) ((record.timestamp.getTime() - startTime) * plotWidth / timeSpan);
                        int endPrimaryY = (getPrimaryValue(record) - min) * plotHeight / range;
                        int endSecondaryY = (getSecondaryValue(record) - min) * plotHeight / range;

                        // Segments that qualify get a full-height colorBarFill band behind the
                        // curve. A sample flagged isDischarging always qualifies; a plugged one
                        // qualifies only when x advanced and level or voltage moved by more than 1
                        // since the previous sample.
                        boolean charging = record.isDischarging || (record.isPlugged && endX - startX > 0 && lastRecord != null
                                && (Math.abs(lastRecord.level - record.level) > 1 || Math.abs(lastRecord.voltage - record.voltage) > 1));

                        if (charging && minGap > 0 && (record.timestamp.getTime() - lastRecord.timestamp.getTime() < minGap))
                            charging = false;

                        if (charging) {
                            paint.setColor(colorBarFill);
                            // When the segment ends at or left of the plot's left edge, the band
                            // is drawn to leftMargin instead.
                            if (endX <= 0)
                                canvas.drawRect(leftMargin + startX, graphTop, leftMargin, plotBottom, paint);
                            else
                                canvas.drawRect(leftMargin + startX, graphTop, leftMargin + endX, plotBottom, paint);
                        }
                        primaryPath.lineTo(leftMargin + endX, plotBottom - endPrimaryY);
                        secondaryPath.lineTo(leftMargin + endX, plotBottom - endSecondaryY);

                        lastRecord = record;
                        startX = endX;
                    }
                    primaryPath.lineTo(graphRight, zeroY);
                    secondaryPath.lineTo(graphRight, zeroY);
                    primaryPath.lineTo(leftMargin + startX, zeroY);
                    secondaryPath.lineTo(leftMargin + startX, zeroY);

                    paint.setColor(graphColor);
                    // Stroked at full opacity, then filled at alpha 128, so the outline stands out
                    // from the area. Alpha returns to 255 because the same paint draws everything
                    // after.
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(primaryPath, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAlpha(128);
                    canvas.drawPath(primaryPath, paint);
                    paint.setAlpha(255);

                    paint.setColor(secondColor);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(secondaryPath, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAlpha(128);
                    canvas.drawPath(secondaryPath, paint);
                    paint.setAlpha(255);
                } else if (themeColor) {
                    primaryPath.reset();
                    paint.setColor(graphColor);

                    record = records.get(startIndex);
                    int startPrimX = (int) ((record.timestamp.getTime() - startTime) * plotWidth / timeSpan);
                    int st1Y1 = (getPrimaryValue(record) - min) * plotHeight / range;

                    primaryPath.moveTo(leftMargin + startPrimX, zeroY);
                    primaryPath.lineTo(leftMargin + startPrimX, plotBottom - st1Y1);

                    lastRecord = null;
                    for (int index = startIndex + 1; index < endIndex; index++) {
                        record = records.get(index);
                        int endPrimX = (int) ((record.timestamp.getTime() - startTime) * plotWidth / timeSpan);
                        int endSt1Y = (getPrimaryValue(record) - min) * plotHeight / range;

                        boolean charging = record.isDischarging || (record.isPlugged && endPrimX - startPrimX > 0 && lastRecord != null
                                && Math.abs(lastRecord.level - record.level) > 1);

                        if (charging && minGap > 0 && (record.timestamp.getTime() - lastRecord.timestamp.getTime() < minGap))
                            charging = false;

                        if (charging && endPrimX - startPrimX > 0 && (lastRecord == null || !record.equals(lastRecord))) {
                            paint.setColor(colorBarFill);
                            canvas.drawRect(leftMargin + startPrimX, graphTop, leftMargin + endPrimX, plotBottom, paint);
                        }
                        primaryPath.lineTo(leftMargin + endPrimX, plotBottom - endSt1Y);

                        startPrimX = endPrimX;
                        lastRecord = record;
                    }
                    primaryPath.lineTo(graphRight, zeroY);
                    primaryPath.lineTo(leftMargin, zeroY);

                    paint.setColor(graphColor);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(primaryPath, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAlpha(128);
                    canvas.drawPath(primaryPath, paint);
                    paint.setAlpha(255);
                } else {
                    record = records.get(startIndex);
                    int previousX = (int) ((record.timestamp.getTime() - startTime) * plotWidth / timeSpan);
                    int previousY = (getPrimaryValue(record) - min) * plotHeight / range;

                    primaryPath.moveTo(leftMargin + previousX, zeroY);
                    primaryPath.lineTo(leftMargin + previousX, plotBottom - previousY);

                    lastRecord = null;
                    for (int index = startIndex + 1; index < endIndex; index++) {
                        record = records.get(index);
                        int endPrimX = (int) ((record.timestamp.getTime() - startTime) * plotWidth / timeSpan);
                        int endSt1Y = (getPrimaryValue(record) - min) * plotHeight / range;

                        if (endSt1Y == previousY) {
                            paint.setColor(colorFlat);
                        } else if (endSt1Y > previousY) {
                            if (record.status == 4)
                                paint.setColor(colorChargeAlt);
                            else if (record.status == 2)
                                paint.setColor(colorDischargeAlt);
                            else
                                paint.setColor(colorDischargeDown);
                        } else {
                            paint.setColor(colorChargeUp);
                        }

                        boolean charging = record.isDischarging || (record.isPlugged && endPrimX - previousX > 0 && lastRecord != null
                                && Math.abs(lastRecord.level - record.level) > 1);

                        if (charging && minGap > 0 && (record.timestamp.getTime() - lastRecord.timestamp.getTime() < minGap))
                            charging = false;

                        // The mask caps alpha at 0xaa and clears some blue bits: 0xffff2020
                        // becomes 0xaaff2000.
                        if (charging)
                            paint.setColor(paint.getColor() & 0xaaffff88);

                        canvas.drawLine(leftMargin + previousX, plotBottom - previousY, leftMargin + endPrimX, plotBottom - endSt1Y, paint);

                        previousX = endPrimX;
                        lastRecord = record;
                        previousY = endSt1Y;
                    }
                }

                // The Screen and Plug rows use the state of the sample at each segment's start
                // (lastRecord) and skip zero-width segments; lastRecord still advances on those
                // steps.
                if (!showSecondaryGraph) {
                    canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);
                } else {
                    // Screen and plug state bars below the graph
                    lastRecord = records.get(startIndex);
                    int startX = (int) ((lastRecord.timestamp.getTime() - startTime) * plotWidth / timeSpan);

                    for (int index = startIndex + 1; index < endIndex; index++) {
                        record = records.get(index);
                        int endX = (int) ((record.timestamp.getTime() - startTime) * plotWidth / timeSpan);
                        if (endX != startX) {
                            boolean charging = record.isDischarging || (record.isPlugged && endX - startX > 0 && lastRecord != null
                                    && Math.abs(lastRecord.level - record.level) > 1);

                            if (charging && minGap > 0 && (record.timestamp.getTime() - lastRecord.timestamp.getTime() < minGap))
                                charging = false;

                            if (charging) {
                                paint.setColor(colorBarFill);
                                paint.setStrokeWidth(textSize * 0.275f);
                            } else {
                                // Colour 0 is fully transparent, so unplugged stretches leave the
                                // Screen row blank.
                                paint.setColor(lastRecord.plugged ? 0xa0cccc00 : 0);
                                paint.setStrokeWidth(textSize * 0.375f);
                            }
                            float x1 = leftMargin + startX;
                            float x2 = leftMargin + endX;
                            float screenY = graphBottom + (textSize >> 1) - textH + 4;
                            canvas.drawLine(x1, screenY, x2, screenY, paint);

                            // Outside qualifying segments, the Plug row colour follows
                            // lastRecord.status values 2, 1 or 4; any other status draws
                            // transparent.
                            if (charging)
                                paint.setColor(colorBarFill);
                            else
                                paint.setColor(lastRecord.status == 2 ? 0xa02020ff
                                        : lastRecord.status == 1 ? 0xa020ff20
                                        : lastRecord.status == 4 ? 0xa0ff2020 : 0);
                            float plugLineY = plugY + 4 - (textSize >> 1);
                            canvas.drawLine(x1, plugLineY, x2, plugLineY, paint);
                            startX = endX;
                        }
                        lastRecord = record;
                    }

                    canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);
                    paint.setTextSize(textSize * 0.8f);
                    paint.setColor(colorText);
                    // Row labels are drawn after the clip is widened back to the whole view, at
                    // 0.8 of the normal text size.
                    canvas.drawText("Screen", 0, 6, leftMargin - paint.measureText("Screen") - 2, (int) (graphBottom + textSize - textH + 2), paint);
                    canvas.drawText("Plug", 0, 4, leftMargin - paint.measureText("Screen") - 2, (int) (plugY + 2), paint);
                }
            }

            // Restores the full text size after the row labels, then draws the window's start
            // stamp left-aligned and its end stamp right-aligned under the plot.
            paint.setColor(colorText);
            paint.setTextSize(textSize);
            textWidth = paint.measureText(endStamp);
            canvas.drawText(endStamp, 0, endStamp.length(), graphRight - textWidth, graphBottom + textSize + paddingDp, paint);
            canvas.drawText(startStamp, 0, startStamp.length(), leftMargin, graphBottom + textSize + paddingDp, paint);

        } catch (Exception ex) {
            // A failed draw leaves the graph partly drawn
            Log.e("android_tuner", "Failed to draw ccc71_graph_view", ex);
            // An exception between a setStyle or setAlpha pair could leave the shared paint
            // stroked or half transparent; this returns it to fill at full alpha, the state a
            // successful draw ends in.
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
        }
    }

    /**
     * Maps a sample to the integer plotted for the current type. Temperature converts record.rate
     * and multiplies by 10 to keep one decimal. ConsumptionW multiplies record.id by
     * record.temperature and divides by 1000, so 500 and 4000 give 2000. Percent, and any type
     * without a case, uses record.level.
     */
    private int getPrimaryValue(ChargeSample record) {
        int value;

        switch (this.dataType) {

            case Temperature:
                value = (int) (10 * AppPrefs.convertTemperature(temperatureUnitIndex, record.rate));
                break;

            case Consumption:
                value = record.id;
                break;

            case ConsumptionW:
                value = record.id * record.temperature / 1000;
                break;

            case Voltage:
                value = record.temperature;
                break;

            case PercentHour:
                value = record.count;
                break;

            default:
                value = record.level;
                break;
        }

        return value;
    }

    /**
     * Value for the second battery curve, read from different fields: minLevel for Consumption,
     * maxLevel for PercentHour, and voltage for Percent and other unlisted types. Temperature and
     * Voltage return the same value as the primary.
     */
    private int getSecondaryValue(ChargeSample record) {
        int value;
        switch (this.dataType) {

            case Consumption:
                value = record.minLevel;
                break;

            case ConsumptionW:
                value = record.minLevel * record.temperature / 1000;
                break;

            case Temperature:
                value = (int) (10 * AppPrefs.convertTemperature(temperatureUnitIndex, record.rate));
                break;

            case Voltage:
                value = record.temperature;
                break;

            case PercentHour:
                value = record.maxLevel;
                break;

            default:
                value = record.voltage;

        }

        return value;
    }

    public boolean getAutoScale() {
        return autoScale;
    }

    /**
     * Takes effect at the next redraw; this setter does not invalidate.
     */
    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public void setMarkers(BatteryMarker markers[]) {
        setMarkers(markers, showMarkerLabels);
    }

    /**
     * An empty array is stored as null. The label flag is stored only when there are markers, so
     * clearing the markers keeps the previous setting.
     */
    public void setMarkers(BatteryMarker markers[], boolean showLabels) {
        if (markers == null || markers.length == 0)
            this.markers = null;
        else {
            this.markers = markers;
            this.showMarkerLabels = showLabels;
        }
        this.invalidate();
    }

    /**
     * Keeps the current endDate.
     */
    public void setData(AtConstants.GraphType type, ArrayList<ChargeSample> charges, int title) {
        setData(type, charges, title, endDate);
    }

    /**
     * Copies the samples and sets the type, title and end date, then picks the fixed scale from
     * the configured value bounds. A null sample list leaves everything unchanged.
     */
    public void setData(AtConstants.GraphType type, ArrayList<ChargeSample> charges, int title, Date newEndDate) {

        if (charges == null)
            return;

        // Off the main thread this logs an error with a stack trace but still loads the data.
        if (!Looper.getMainLooper().getThread().equals(Thread.currentThread()))
            Log.e("android_tuner", "Loading ccc71_graph_view data from background thread", new Exception());
        else
            Log.w("android_tuner", "Loading ccc71_graph_view data " + this);

        dataType = type;
        // title is a string resource id; originalTitle keeps the plain text, so the unit suffix
        // below is added once per call rather than piling up.
        this.originalTitle = this.title = context.getResources().getString(title);

        if (newEndDate != null)
            endDate = newEndDate;

        // clear followed by addAll keeps this view's own list, so later changes to the caller's
        // list do not alter the graph.
        this.records.clear();
        this.records.addAll(charges);

        minGap = 0;
        if (minGap < 0)
            minGap = 0;

        this.title = originalTitle;
        // Each case stores the bounds' min value in scaleMax and the max value in scaleMin,
        // matching onDraw's use of scaleMax as the bottom. ConsumptionW scales the Consumption
        // bounds by bounds.minLevel / 1000, as getPrimaryValue scales id by temperature. Types
        // without a case keep the previous scale.
        ValueBounds bounds = ConfigDatabase.createValueBounds();
        switch (this.dataType) {
            case Temperature:
                this.title += " (" + temperatureUnit + ")";
                scaleMax = (int) (10 * AppPrefs.convertTemperature(temperatureUnitIndex, bounds.minFloat));
                scaleMin = (int) (10 * AppPrefs.convertTemperature(temperatureUnitIndex, bounds.maxFloat));
                break;

            case Consumption:
                scaleMax = bounds.minInt;
                scaleMin = bounds.maxInt;
                break;

            case ConsumptionW:
                scaleMax = bounds.minInt * bounds.minLevel / 1000;
                scaleMin = bounds.maxInt * bounds.minLevel / 1000;
                break;

            case Voltage:
                scaleMax = bounds.minLevel;
                scaleMin = bounds.maxLevel;
                break;

            case Percent:
                scaleMin = 100;
                scaleMax = 0;
                break;

            case PercentHour:
                scaleMax = (int) bounds.minRate;
                scaleMin = (int) bounds.maxRate;
                break;
        }

        invalidate();
    }


    /**
     * A second curve is allowed only for Consumption, ConsumptionW, Percent and PercentHour; for
     * any other type the flag is forced off. This reads dataType, so call it after setData.
     */
    public void setSecondBattery(boolean second) {
        if (dataType == AtConstants.GraphType.Consumption
                || dataType == AtConstants.GraphType.ConsumptionW
                || dataType == AtConstants.GraphType.Percent
                || dataType == AtConstants.GraphType.PercentHour) {
            if (secondBattery != second) {
                secondBattery = second;
                this.invalidate();
            }
        } else if (secondBattery) {
            secondBattery = false;
            this.invalidate();
        }
    }

    /**
     * Stores the highlight period and, when asked, scrolls so it shows. If it ends after the
     * window, the window end moves to highlightEnd. If it starts before the window, the window is
     * placed to end one visible span after highlightStart.
     */
    public void setHighlight(long start, long end, boolean shouldScrollToShow) {
        if (highlightStart != start || highlightEnd != end) {
            highlightStart = start;
            highlightEnd = end;

            // Both values zero means the highlight was cleared, so nothing scrolls.
            if ((highlightEnd != 0 || highlightStart != 0) && shouldScrollToShow) {
                // Figure out whether to scroll
                Calendar c = Calendar.getInstance();
                c.setTime(endDate);
                c.add(Calendar.SECOND, (int) (-shift * pixelScale * pixelsPerHour / zoomFactor));
                Date end2 = c.getTime();
                c.add(Calendar.SECOND, (int) (-MAX_VISIBLE_SECONDS / zoomFactor));
                Date start2 = c.getTime();

                Date newEndDate = null;
                if (highlightEnd < end2.getTime() || highlightStart > start2.getTime()) {
                    if (highlightEnd > end2.getTime())
                        newEndDate = new Date(highlightEnd);
                    else if (highlightStart < start2.getTime())
                        newEndDate = new Date(highlightStart + (long) (MAX_VISIBLE_SECONDS * 1000f / zoomFactor));
                }

                // Converts the millisecond distance from endDate into shift units: at zoom 1 one
                // unit is 600000 ms, so a target one day back gives shift 144.
                if (newEndDate != null)
                    setShiftClamped((endDate.getTime() - newEndDate.getTime()) / (pixelScale * 1000 * pixelsPerHour / zoomFactor));
            }
            invalidate();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int touchX = (int) motionEvent.getX();
        int touchY = (int) motionEvent.getY();
        // The touch area is the plot inset by marginPx on every side, minus the Screen and Plug
        // rows when they are shown.
        Rect bounds = new Rect(
                leftMargin + marginPx,
                graphTop + marginPx,
                graphRight - marginPx,
                graphBottom - marginPx - (showSecondaryGraph ? textSize * 2 : 0));
        int action = motionEvent.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        if (actionCode == MotionEvent.ACTION_DOWN) {
            touchInside = bounds.contains(touchX, touchY);
        }
        // Once the handler consumes an event, the parent, such as a scroll container, can no
        // longer take over the gesture.
        if (touchInside && touchHandler.onTouchEvent(this, motionEvent, this)) {
            // Don't pass the event to containing ScrollView or similar.
            this.getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        // Reached on UP only when the handler did not consume it; the reset lets the next gesture
        // start fresh.
        if (actionCode == MotionEvent.ACTION_UP) {
            touchInside = true;
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        // The top keeps one text line for marker labels, and the bottom keeps two for the title
        // and time stamps; the left edge stays at the constructor's leftMargin.
        graphTop = textSize;
        graphRight = viewWidth - textSize;
        graphBottom = viewHeight - textSize * 2;
        super.onSizeChanged(w, h, oldw, oldh);
        // Listeners hear of the new size only after the plot rectangle has been updated.
        if (getOnEvent() != null) {
            getOnEvent().onGraphResized();
        }
    }

    public void setOnEvent(TouchEventListener listener) {
        this.onEventListener = listener;
    }

    @Override
    public TouchEventListener getOnEvent() {
        return onEventListener;
    }

    /**
     * Returns the visible window as {start, end}, computed the same way onDraw computes it,
     * falling back to the current time when endDate is null.
     */
    public Date[] getDateRange() {
        Calendar c = Calendar.getInstance();
        if (endDate == null) {
            c.setTime(new Date());
        } else {
            c.setTime(endDate);
        }
        c.add(Calendar.SECOND, (int) (-shift * pixelScale * pixelsPerHour / zoomFactor));
        Date end = c.getTime();
        c.add(Calendar.SECOND, (int) (-MAX_VISIBLE_SECONDS / zoomFactor));
        Date start = c.getTime();
        return new Date[]{start, end};
    }

    /**
     * A second battery forces themeColor to true, whatever value is requested.
     */
    public void setThemeColor(boolean newThemeColor) {
        if (newThemeColor == themeColor) return;
        themeColor = newThemeColor || secondBattery;
        invalidate();
    }

    public String getGridLengthString() {
        return "1h";
    }

    public int getMaxVisibleLength() {
        return MAX_VISIBLE_SECONDS;
    }
}

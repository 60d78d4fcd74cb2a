/*
 * A round picker: a ring of colors sweeping around the center, with a filled circle in the middle
 * that shows the current color. Touching the ring sets the center color from the angle and reports
 * it to the change listener; a press that starts in the center and is released there reports the
 * color to the select listener. touching and opaque carry state between touch events and onDraw,
 * which draws an outline around the center circle while a center press is active. onMeasure keeps
 * the view square and sets the center and radius that onTouchEvent uses.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ccc71.colorpicker.ColorPickerDialog.OnColorChangedListener;
import ccc71.colorpicker.ColorPickerDialog.OnColorSelectedListener;

public class ccc71_color_view extends View {
    private int centerX = 80;
    private int centerY = 80;
    private int radius = 30;
    private boolean touching;
    private boolean opaque;
    private Paint colorPaint;
    private Paint wheelPaint;
    /**
     * The last color repeats the first, so the sweep closes without a seam at angle 0.
     */
    private final int[] sweepColors = new int[]{0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000};
    private OnColorChangedListener changeListener;
    private OnColorSelectedListener selectListener;
    private RectF oval;

    public ccc71_color_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        SweepGradient sweepGradient = new SweepGradient(0, 0, sweepColors, null);
        wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wheelPaint.setShader(sweepGradient);
        wheelPaint.setStyle(Paint.Style.STROKE);
        // The stroke width takes radius's initial 30 pixels, because radius is recomputed from
        // density only after this line.
        wheelPaint.setStrokeWidth(radius);
        centerX = (int) (80f * context.getResources().getDisplayMetrics().density);
        centerY = (int) (80f * context.getResources().getDisplayMetrics().density);
        radius = (int) (centerX / 2.5);
        float r = centerX - (wheelPaint.getStrokeWidth()) * 0.5f;
        oval = new RectF(-r, -r, r, r);
    }

    public ccc71_color_view(Context context) {
        this(context, null);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener colorSelect) {
        selectListener = colorSelect;
    }

    public void setOnColorChangeUpdater(OnColorChangedListener colorChangeUpdater) {
        changeListener = colorChangeUpdater;
    }

    public void setInitialColor(int initColor) {
        colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorPaint.setColor(initColor);
        colorPaint.setStrokeWidth(5f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The center and radius come from the actual size on each draw; the center circle's radius
        // is 40% of half the width.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        radius = (int) (centerX / 2.5);
        float r = centerX - (wheelPaint.getStrokeWidth()) * 0.5f;
        if (oval == null) {
            oval = new RectF(-r, -r, r, r);
        }
        if (oval.left != r) {
            oval.left = oval.top = -r;
            oval.bottom = oval.right = r;
        }
        // Translating makes the view center the origin, which is also the point the sweep gradient
        // was built around.
        canvas.translate(centerX, centerY);
        canvas.drawOval(oval, wheelPaint);
        // colorPaint stays null until setInitialColor is called. This falls back to a copy of the
        // wheel paint.
        if (colorPaint == null) colorPaint = new Paint(wheelPaint);
        canvas.drawCircle(0, 0, radius, colorPaint);
        // During a center press, an outline is drawn one stroke width beyond the circle: opaque
        // while the finger is over the center and half transparent when it is dragged off. Style
        // and color are restored afterward, because setAlpha changes the paint color.
        if (touching) {
            int c = colorPaint.getColor();
            colorPaint.setStyle(Paint.Style.STROKE);
            if (opaque) {
                colorPaint.setAlpha(255);
            } else {
                colorPaint.setAlpha(128);
            }
            canvas.drawCircle(0, 0, radius + colorPaint.getStrokeWidth(), colorPaint);
            colorPaint.setStyle(Paint.Style.FILL);
            colorPaint.setColor(c);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An exact width forces the height to match, and an exact height forces the width to
        // match. The height spec is handled last, so it wins when both are exact.
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                w = (w < (centerX * 2)) ? w : 2 * centerX;
                break;
            case MeasureSpec.EXACTLY:
                h = w;
                break;
            case MeasureSpec.UNSPECIFIED:
                w = 2 * centerX;
                break;
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                h = (h < (centerX * 2)) ? h : 2 * centerX;
                break;
            case MeasureSpec.EXACTLY:
                w = h;
                break;
            case MeasureSpec.UNSPECIFIED:
                h = 2 * centerX;
                break;
        }
        // The center is a quarter of w+h; w 300 and h 300 give 150, and a radius of 150/2.5 = 60.
        centerX = centerY = (h + w) >> 2;
        radius = (int) ((centerX) / 2.5);
        setMeasuredDimension(w, h);
    }

    private static int interpolate(int start, int end, float fraction) {
        // Adds the rounded step from start toward end; a fraction of 0.5 from 0 to 255 gives 128.
        int i = start + Math.round(fraction * (end - start));
        return i;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX() - centerX;
        final float y = event.getY() - centerY;
        boolean inCenter = Math.sqrt(x * x + y * y) <= radius;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = inCenter;
                if (inCenter) {
                    opaque = true;
                    invalidate();
                    break;
                }
                // a touch outside the center picks a color like a move does
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    if (opaque != inCenter) {
                        opaque = inCenter;
                        invalidate();
                    }
                } else {
                    // The atan2 angle is turned into a fraction of a turn in [0, 1); with y
                    // growing downward, negative angles get 1 added.
                    float f1 = (float) Math.atan2(y, x) / 6.283185F;
                    if (f1 < 0.0F) {
                        f1 += 1.0F;
                    }
                    colorPaint.setColor(f1 <= 0.0F ?
                            sweepColors[0] :
                            f1 >= 1.0F ?
                                    sweepColors[(sweepColors.length - 1)] :
                                    interpColor(sweepColors, f1));
                    if (changeListener != null) {
                        changeListener.onColorChanged(colorPaint.getColor());
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A color is selected only when the press began in the center and ended there;
                // ending anywhere else just clears the press.
                if (touching) {
                    if (inCenter) {
                        if (selectListener != null) {
                            selectListener.onColorSelected(colorPaint.getColor());
                        }
                    }
                    touching = false;
                    invalidate();
                }
            default:
                break;
        }
        return true;
    }

    private int interpColor(int colors[], float unit) {
        // With 7 colors, unit is scaled to 0..6 and the two neighboring colors are blended channel
        // by channel. Unit 0.25 gives position 1.5, halfway between the second and third colors,
        // so red going from 255 to 0 gives 128.
        if (unit <= 0) return colors[0];
        if (unit >= 1) return colors[colors.length - 1];
        float pos = unit * (colors.length - 1);
        int i = (int) pos;
        pos -= i;
        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = interpolate(Color.alpha(c0), Color.alpha(c1), pos);
        int r = interpolate(Color.red(c0), Color.red(c1), pos);
        int g = interpolate(Color.green(c0), Color.green(c1), pos);
        int b = interpolate(Color.blue(c0), Color.blue(c1), pos);
        return Color.argb(a, r, g, b);
    }
}

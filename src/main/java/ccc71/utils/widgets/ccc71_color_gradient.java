/*
 * A vertical strip that runs from white at the top, through the current color in the middle, to
 * black at the bottom, and turns a touch position into a color on that ramp. setInitialColor
 * stores the base color and builds the gradient. onMeasure updates the bounds, the stored size and
 * the half height, and rebuilds the gradient if one exists; onDraw strokes the bounds with it.
 * Every touch event computes the opaque color under the finger, logs it and passes it to the
 * listener.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import ccc71.colorpicker.ColorPickerDialog.OnColorChangedListener;

@SuppressWarnings("unused")
public class ccc71_color_gradient extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int width = 48;
    private int height = 160;
    private int halfHeight = 80;
    private Shader shader;
    private Rect rect;
    private OnColorChangedListener listener;
    private int color;

    public ccc71_color_gradient(Context context, AttributeSet attrs) {
        super(context, attrs);
        width = (int) (48f * context.getResources().getDisplayMetrics().density);
        height = (int) (160f * context.getResources().getDisplayMetrics().density);
        // halfHeight splits the ramp into its white-to-color and color-to-black halves and is
        // recomputed on each measure.
        halfHeight = height / 2;
        rect = new Rect(0, 0, width, height);
        if (isInEditMode()) {
            setInitialColor(0xff0000ff);
        }
    }

    public ccc71_color_gradient(Context context) {
        this(context, null);
    }

    public void setOnColorChangeUpdater(OnColorChangedListener colorUpdater) {
        listener = colorUpdater;
    }

    public void setInitialColor(int initColor) {
        if (color != initColor) {
            color = initColor;
            // The gradient uses the current size and is rebuilt on measure. Because color starts at 0, an
            // initial 0 leaves the shader unset.
            shader = new LinearGradient(0, 0, 0, height, new int[]{
                    0xffffffff, color, 0xff000000}, null, Shader.TileMode.CLAMP);
            rect = new Rect(0, 0, width, height);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setShader(shader);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        if (canvas != null) canvas.drawRect(rect, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // AT_MOST caps the size at the stored size, EXACTLY keeps the spec and UNSPECIFIED takes
        // the stored size. The chosen size is kept for the next pass.
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                w = (w < width) ? w : width;
                break;
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.UNSPECIFIED:
                w = width;
                break;
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                h = (h < height) ? h : height;
                break;
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.UNSPECIFIED:
                h = height;
                break;
        }
        width = w;
        rect.right = width;
        height = h;
        rect.bottom = height;
        if (shader != null) {
            shader = new LinearGradient(0, 0, 0, height, new int[]{
                    0xffffffff, color, 0xff000000}, null, Shader.TileMode.CLAMP);
        }
        halfHeight = height / 2;
        setMeasuredDimension(w, h);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        //validate and fix possible negative or too large Y values
        if (y > height)
            y = height;
        else if (y < 0)
            y = 0;

        // Only the RGB channels of the base color are read; the result is always opaque.
        int orgRed = (color >> 16 & 0xFF);
        int orgGreen = (color >> 8 & 0xFF);
        int orgBlue = (color & 0xFF);

        int red;
        int green;
        int blue;

        // Below the middle, each channel scales from the base value down to 0. With height 320,
        // red 200 and y 240, 80*200/160 gives 100.
        if (y > halfHeight) {
            red = (int) (((height - y) * orgRed)) / halfHeight;
            green = (int) (((height - y) * orgGreen)) / halfHeight;
            blue = (int) (((height - y) * orgBlue)) / halfHeight;
        } else {
            // At and above the middle, each channel blends from 255 toward the base value. With
            // red 200 and y 80, (80*255 + 200*80)/160 gives 227, and y 160 gives exactly 200.
            red = (int) (((halfHeight - y) * 255f + (((orgRed) * y))) / halfHeight);
            green = (int) (((halfHeight - y) * 255f + (((orgGreen) * y))) / halfHeight);
            blue = (int) (((halfHeight - y) * 255f + ((y * (orgBlue)))) / halfHeight);
        }

        int newColor = Color.argb(255, red, green, blue);

        // Every event, moves included, writes a debug log line with the new and base colors.
        Log.d("android_tuner", "Color gradient " + String.format("%x", newColor) + " current  " + String.format("%x", color));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onColorChanged(newColor);
                break;
            case MotionEvent.ACTION_MOVE:
                if (listener != null) listener.onColorChanged(newColor);
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) listener.onColorChanged(newColor);
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}

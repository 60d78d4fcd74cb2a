/*
 * A vertical strip that shows the current color fading from full alpha at the top to transparent
 * at the bottom, and reports that color with an alpha chosen by touch height. setInitialColor sets
 * the color and builds the gradient. onMeasure resizes the bounds and the stored size, and
 * rebuilds the gradient once one exists. onDraw strokes the bounds with that gradient, and touch
 * events turn the y position into an alpha value that is passed to the listener.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ccc71.colorpicker.ColorPickerDialog.OnColorChangedListener;

public class ccc71_color_alpha extends View{
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnColorChangedListener listener;
	private int width = 48;
	private int height = 160;
	private Shader shader;
	private int color;
	private Rect rect;
	
	public ccc71_color_alpha(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The preferred size is 48 by 160 dp, for example 96 by 320 pixels at density 2.
		width = (int)(48f*context.getResources().getDisplayMetrics().density);
		height = (int)(160f*context.getResources().getDisplayMetrics().density);
		rect = new Rect(0,0,width,height);
		if (isInEditMode()) {
			color = 0xff0000ff;
			setInitialColor(color);    		
		}		
	}

	public ccc71_color_alpha(Context context) {
		this(context, null);
	}
	
	public void setOnColorChangeUpdater(OnColorChangedListener colorChangeUpdater) {
		listener = colorChangeUpdater;
	}
	
	public void setInitialColor(int initColor) {
		if (color != initColor) {
			color = initColor;
			// The gradient runs down the height and is rebuilt when the view is measured. The end
			// color has the same RGB with alpha 0.
			shader = new LinearGradient(0,0, 0, height, 
					new int[] {color, color&0xffffff}, 
					null, 
					Shader.TileMode.CLAMP);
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
		if (canvas != null)
			canvas.drawRect(rect, paint);		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // AT_MOST caps the size at the preferred size, EXACTLY keeps the given size and
        // UNSPECIFIED uses the preferred size. The result is stored back, so the next AT_MOST pass
        // caps at the last measured size.
        switch (widthMode) {
        case MeasureSpec.AT_MOST:
        	w = (w<width)?w:width;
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
			h = (h<height)?h:height;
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
        if (shader != null)
        	shader = new LinearGradient(0,0, 0, height, 
        			new int[] {color, color&0xffffff}, 
        			null, 
        			Shader.TileMode.CLAMP);
        setMeasuredDimension(w,h);
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();

        //validate and fix possible negative or too large Y values
        if (y > height) 
        	y = height;
        else if (y < 0) 
        	y = 0;
              
        // Alpha falls linearly from 255 at the top to 0 at the bottom while the RGB stays the
        // same. With height 320 and y 80, 240*255/320 gives 191.
        int finalColor = color&0xffffff|(((int)((height-y)*255f))/height)<<24;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE: 
		    if (listener != null) 
		    	listener.onColorChanged(finalColor);	
	        break;
        case MotionEvent.ACTION_UP: 
	        if (listener != null) 
	        	listener.onColorChanged(finalColor);	
            break;
        }
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }
}

/*
 * Draws one or two lines of text, split on CRLF and wrapped to the measured width, with a rule
 * along the top and bottom edges. setFontSize must run before any instance is measured or drawn,
 * because wrapText and onDraw use the static paint and metrics it builds. setText clears the
 * wrapped lines and requests layout. onMeasure then rewraps them and, unless the height is exact,
 * sizes the view as line count times lineHeight.
 */
package ccc71.utils.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import java.util.ArrayList;

public class ccc71_log_view extends AppCompatImageView {

	private int textColor = 0;
	
	public ccc71_log_view(Context context) {
		super(context);
	}

	private static Paint paint;
	public static float lineHeight;
	private static float baselineOffset;
	
	public static void setFontSize(Context context, float fontSize) {
		
		final Context applicationContext = context.getApplicationContext();
		// With no application context, the previous paint and metrics are kept.
		if (applicationContext == null) return;

		final Resources resources = applicationContext.getResources();

		paint = new Paint();

		// Scaled by display density; for example, 12 at density 2.0 gives 24 px.
		paint.setTextSize(fontSize * resources.getDisplayMetrics().density);
		paint.setColor(0xffCCCCCC);
		paint.setAntiAlias(true);
	
		Paint.FontMetrics fontMetrics = new Paint.FontMetrics(); 
		paint.getFontMetrics(fontMetrics);
		// top is negative, so bottom - top is the full glyph height, and adding leading gives the
		// line pitch.
		lineHeight = fontMetrics.leading + fontMetrics.bottom - fontMetrics.top;
		// The distance from a line's top to its baseline, used by onDraw to place each line.
		baselineOffset = -fontMetrics.top;  
	}

	
	private String firstLine = null, secondLine = null;
	private String[] wrappedLines = null;
	public String getText() {
		if (secondLine != null)
			return firstLine + "\r\n" + secondLine;
		return firstLine;
	}
	
	public void setText(String text) {
		// Only the first CRLF splits the text; any later ones stay inside secondLine.
		int pos = text.indexOf("\r\n");
		if (pos != -1) {
			firstLine = text.substring(0, pos);
			secondLine = text.substring(pos+2);
		}
		else {
			firstLine = text;
			secondLine = null;
		}
		// Cleared so the next onMeasure wraps the new text.
		wrappedLines = null;
		requestLayout();
	}
	
	public void setTextColor(int color) {
		textColor = color;
	}

	public int getTextColor() {
		return textColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = paint.getColor();
		
		// A colour of 0 keeps the shared paint colour. Otherwise the colour is swapped in and
		// restored at the end, so other instances still see the original.
		if (textColor != 0)
			paint.setColor(textColor);
		
		for (int i = 0; i < wrappedLines.length; i++) {
			// draw that line
			canvas.drawText(wrappedLines[i], 0, ((i * lineHeight) + baselineOffset), paint);
		}

		int height = canvas.getHeight();
		int width = canvas.getWidth();
		canvas.drawLine(0, 0, width, 0, paint);
		canvas.drawLine(0, height - 1, width, height - 1, paint);
		
		if (textColor != 0)
			paint.setColor(color);
	}
	
	private static ArrayList<String> wrapText(String text, int pixel) {
		ArrayList<String> result = new ArrayList<String>();
		
		if (text != null) {
			// breakText returns how many characters fit in pixel. When it returns 0, an empty line
			// is added and i moves forward by one, skipping that character.
			if ((int) paint.measureText(text) > pixel) {
				int nbBreak = 0;
				for(int i = 0 ; i < text.length(); i += nbBreak) {
					// get the number of character for a display width of nbPixel
					nbBreak = paint.breakText(text, i, text.length(), true, pixel, null);
					result.add(text.substring(i, i + nbBreak));
					if (nbBreak == 0) { 
						nbBreak = 1; // Prevent to freeze ! 
					}
				}
			}
			else {
				result.add(text);
			}
		}
		return result;
	}

	@Override
	@SuppressLint("SwitchIntDef")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width, height;
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		// Wrapped lines are cached until setText clears them, so a later width alone does not
		// rewrap.
		if (wrappedLines == null) {
			ArrayList<String> result = wrapText(firstLine, width); 
			if (secondLine != null) 
				result.addAll(wrapText(secondLine, width));
			wrappedLines = result.toArray(new String[result.size()]);
		}
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		switch (heightMode) {
		case MeasureSpec.EXACTLY:
			height = MeasureSpec.getSize(heightMeasureSpec);
			break;
		default:
			// For example, three wrapped lines at a lineHeight of 20 px give a height of 60.
			height = (int) (wrappedLines.length * lineHeight);
			break;
		}
				
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Ignored, since size is set for all instances through setFontSize.
	 */
	public void setTextSize(float size) {
	}
}

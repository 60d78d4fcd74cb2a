/*
 * Draws a single round gauge into a bitmap and pushes it to the widget. loadSettings clamps the
 * requested quality to what the screen allows and derives from it the pixel geometry (size,
 * strokes, arcRect, shadowRadius). It also loads colors and two stats: centerStat fills the ring
 * and levelStat supplies the center text. updateWidget redraws only when forced, when the phone
 * state changes for extra icons, or when the value or text differs from the cached lastLevel and
 * lastText. It then builds new views and calls renderBitmap, which reads the geometry fields, so
 * loadSettings must run first.
 */
package ccc71.at.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import ccc71.widget.WidgetEntry;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.WidgetPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.at.receivers.phone.PhoneState;
import ccc71.pmw2.R;

public class at_widget_single extends at_widget_data_1x1 {
	protected int size;
	protected int strokeWidth;
	protected int innerStrokeWidth;
		
	protected RectF arcRect;
	protected int shadowRadius;	
	
	/**
	 * Render scale factor; 2 until loadSettings reads the preference.
	 */
	protected int quality = 2;
	
	protected boolean useDarkColors;
	
	/**
	 * The -1 and null values mean nothing has been drawn yet, which forces the first redraw.
	 */
	private int lastPhoneState = -1;
	private Integer lastLevel = null;
	private String lastText = null;
	
	/**
	 * Each color array has seven stops matching gradientPositions, and its first and last entries
	 * are equal, so the sweep gradient closes without a seam.
	 */
	private int[] ringColorsPrimary=new int[] {-2142186497,-2141126816,-2130706433,-2130706592,-2130737088,-2130747296,-2142186497};
	private int[] levelColorsDark=new int[] {-11480065,-10420384,-1,-160,-30656,-40864,-11480065};
	
	private int[] ringColorsSecondary=new int[] {-2130747296,-2130737088,-2130706592,-2130706433,-2141126816,-2142186497,-2130747296};
	private int[] levelColorsLight=new int[] {-40864,-30656,-160,-1,-10420384,-11480065,-40864};
	
	private float[] gradientPositions=new float[] {0.0f,0.2f,0.4f,0.6f,0.8f,0.985f,1f};
	
	/**
	 * Returns the largest quality whose square bitmap fits a budget of four bytes per screen
	 * pixel: q = sqrt(budget / (maxSize*maxSize*4)). For a 1080x1920 screen at density 3, the
	 * budget is 8294400, maxSize is 220, and 8294400/193600 is 42, so the result is 6.
	 */
	public static int getMaxQuality(Context global_context)
	{
		int maxBitmapSize = 
				global_context.getResources().getDisplayMetrics().heightPixels*
				global_context.getResources().getDisplayMetrics().widthPixels*4;
		
		int maxSize=(int)(72.0f*global_context.getResources().getDisplayMetrics().density+0.5f+4f);
		
		return (int)Math.sqrt(maxBitmapSize / (maxSize * (maxSize * 4)));
	}
			
	@Override
	public final void loadSettings(WidgetEntry entry, Context global_context) {
		
		int widgetId = entry.widgetId;
        at_settings.load(global_context);
        // entry.quality keeps the requested value, while the field may be lowered below; the
        // default is "2".
        quality = entry.quality = Integer.parseInt(at_settings.prefs.getString(global_context.getString(R.string.PREFSKEY_WIDGET_QUALITY) + widgetId, "2"));
        
        int maxQuality = getMaxQuality(global_context);
		// A device maximum of 0 still leaves quality at 1; for example, requesting 8 on a device
		// whose maximum is 6 gives 6.
		if (maxQuality<quality) {
			if (maxQuality>0)
				quality = maxQuality;
			else
				quality = 1;
		}
                
		// size is the gauge diameter, 72dp times quality. Quality 2 at density 3 gives 432,
		// strokeWidth 28 and innerStrokeWidth 9.
		size = (int)(global_context.getResources().getDisplayMetrics().density*(quality*72)+0.5f);
		
		strokeWidth = size/15;
		innerStrokeWidth = strokeWidth/3;
		// The rectangle is inset by half a stroke so the thick ring stays inside the bitmap, then
		// shifted by -size/2 to centre it on the origin, matching the canvas translate in
		// renderBitmap. With size 432 and stroke 28 the edges run from 14 to 418, then from -202
		// to 202.
		arcRect = new RectF(strokeWidth/2, strokeWidth/2, size-strokeWidth/2, size-strokeWidth/2);
		arcRect.offset((-size) >> 1,(-size) >> 1);
		
		shadowRadius = quality*2;
		
		WidgetHelper.displayOption = AppPrefs.getDisplayOption(global_context);
				
		entry.textColor = WidgetPrefs.getWidgetTextColor(global_context, entry.widgetId); 
		entry.graphColor = WidgetPrefs.getWidgetGraphColor(global_context, entry.widgetId);
		entry.graph2Color = WidgetPrefs.getWidgetGraph2Color(global_context, entry.widgetId);
		entry.bgColor = WidgetPrefs.getWidgetBgColor(global_context, entry.widgetId);
		
		entry.centerType = WidgetPrefs.getWidgetGauge(global_context, entry.widgetId);
		// centerType is one higher than the type passed to createStatData and getUpdateFlags, so 1
		// is subtracted in each place.
		entry.centerStat = createStatData(global_context,entry,entry.centerType-1);
		
		entry.levelValue = WidgetPrefs.getWidgetGaugeCenter(global_context, entry.widgetId);
		// A value of -1 reuses the ring's stat for the center text instead of creating a second
		// one.
		if (entry.levelValue==-1) {
			entry.levelValue = entry.centerType-1;
			entry.levelStat = entry.centerStat;
		} else
			entry.levelStat = createStatData(global_context,entry,entry.levelValue);
		
		// This flag picks which color sets renderBitmap uses; it stays false when no stat was
		// created.
		useDarkColors = ((entry.centerStat!=null) && entry.centerStat.isInverted());  
				
		entry.dirtyFlags |= WidgetHelper.getUpdateFlags(global_context,entry.centerType-1);
		entry.dirtyFlags |= WidgetHelper.getUpdateFlags(global_context,entry.levelValue);
						
		entry.topIcon = WidgetPrefs.getSingleWidgetIconTop(
				global_context,entry.widgetId); 
		entry.bottomIcon = WidgetPrefs.getSingleWidgetIconBottom(
				global_context,entry.widgetId);
	}	
	
	@Override
	protected final void reloadSettings(WidgetEntry entry, Context global_context) {
		// Reloading reruns the full load, recomputing the geometry and the stats.
		loadSettings(entry, global_context);	
	}
	
	@Override
	protected final void releaseViews(WidgetEntry entry,Context global_context,int flags) {
		// Only the cached views are dropped; updateWidget builds a new RemoteViews on its next
		// redraw.
		entry.remoteViews = null;
	}
	
	
	@Override
	protected final void prepare(Context global_context) {
	}
	
	@Override
	protected final void updateWidget(WidgetEntry entry, Context global_context,boolean updateAll) {
    	
		boolean refresh = at_widget_single.forceUpdate;
		// extra icon types follow the phone state, so a state change needs a redraw
		if (!refresh && (entry.bottomIcon>=extraTypeOffset || entry.topIcon>=extraTypeOffset) &&
				lastPhoneState != PhoneState.pendingId) {
			// Recording pendingId stops the next call from refreshing again for the same phone
			// state.
			lastPhoneState = PhoneState.pendingId;
			refresh = true;
		}
		
		int level = 0;
		if (entry.centerStat != null) {
			// Change detection uses getValue, while renderBitmap draws getPercent. lastLevel is
			// unboxed for the != comparison, so values are compared, and the null check before it
			// keeps the unboxing from failing.
			level = entry.centerStat.getValue();
		}
		
		String text = "n/a";
		if (entry.levelStat != null) {
			text = entry.levelStat.getText();
		}
		
		// redraw only when the shown value or text changed
		refresh = refresh || lastLevel==null || lastLevel!=level || lastText==null || !lastText.equals(text);

		// When nothing changed, no views are built and the widget keeps its previous image.
		if (!refresh)
			return;
		
		entry.remoteViews = new RemoteViews(global_context.getPackageName(),R.layout.at_widget_single_1x1);

		
		setShortcutIntent(global_context, entry.remoteViews, entry.widgetId, R.id.frame_layout, entry.frameShortcut);
		
		if (entry.topIcon!=-1) {
			setIconResource(entry.remoteViews, R.id.top_icon, entry.topIcon);
		}
		else {
			entry.remoteViews.setViewVisibility(R.id.top_icon, View.INVISIBLE);
		}
		
		if (entry.bottomIcon!=-1)
			setIconResource(entry.remoteViews, R.id.bottom_icon, entry.bottomIcon);
		else {
			entry.remoteViews.setViewVisibility(R.id.bottom_icon, View.INVISIBLE);
		}

		// The cache is updated before rendering, so a failed push is not retried until the value
		// or text changes.
		lastLevel = level;
		lastText = text;		
		
		Bitmap result = renderBitmap(entry, null);

		if (result != null) {
			entry.remoteViews.setImageViewBitmap(R.id.widget_image, result);
			// The bitmap is recycled after the push attempt, whether it succeeded or not.
			if (!result.isRecycled()) {	
				if (appWidgetManager!=null) {
					try {
						appWidgetManager.updateAppWidget(entry.widgetId, entry.remoteViews);
					} catch (Exception e) {
						Log.e("android_tuner","Failed using bitmap "+result+" from "+entry.remoteViews+" e:"+e.getMessage());			
					}
				} else {
					Log.e("android_tuner","appWidgetManager is NULL!");
				}
				result.recycle();
			}
		}
		
	}
	
		
	/**
	 * Reuses the given bitmap after clearing it to transparent, or allocates a square of size plus
	 * a shadowRadius margin on each side. It then draws a background disc, the scaled center text,
	 * a thin full ring and a thicker level arc, and returns the same bitmap.
	 */
	public final Bitmap renderBitmap(WidgetEntry entry, Bitmap bitmap) {
		
		if (bitmap != null)
			bitmap.eraseColor(Color.TRANSPARENT);
		else
			bitmap = Bitmap.createBitmap(size+shadowRadius*2, size+shadowRadius*2, Bitmap.Config.ARGB_8888);
		
		int level = 0;
		if (entry.centerStat != null) {
			level = entry.centerStat.getPercent();
		}
		
		String text = "n/a";
		if (entry.levelStat != null) {
			text = entry.levelStat.getText();
		}
		
		// An empty text is shown as "n/a", which also keeps the text bounds from being empty.
		if(text.length() == 0) {
			text = "n/a";
		}
		
		
		Canvas workSurface = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setDither(true);
		
		paint.setColor(entry.bgColor);
		// A stroke of size/2 on a circle of radius size/4 covers radii 0 to size/2, so it fills a
		// disc of the background color.
		paint.setStrokeWidth(size>>1);
		workSurface.drawCircle(size>>1 ,size>>1,size>>2 , paint);		
							
		int shadowColor;
		
		// A textColor of 0 picks the text color from the level: 5*level/100, clamped to 0 through
		// 5, so level 50 gives index 2. The last stop, equal to the first, is never chosen here.
		if (entry.textColor==0) {			
			int colorIndex = (levelColorsLight.length - 2)*level/100;
			if (colorIndex > levelColorsLight.length - 2)
				colorIndex = levelColorsLight.length-2;
			else if (colorIndex < 0)
				colorIndex = 0;
						
			shadowColor = (useDarkColors?levelColorsDark[colorIndex]:levelColorsLight[colorIndex]);
			if (shadowColor==0)
				shadowColor = 0xffbbbbbb;
			
			paint.setColor(shadowColor);
			// From here shadowColor holds only a shadow alpha, 170.
			shadowColor = 170;
		} else {
			int statColor = entry.textColor;
			shadowColor = Math.min(170, Color.alpha(statColor));
			paint.setColor(statColor);
		}
		
		// Shifting the alpha into the top byte gives a black shadow with that alpha; 170 gives
		// 0xAA000000.
		paint.setShadowLayer((shadowRadius >> 1), shadowRadius, shadowRadius, shadowColor<<24);
    	
		paint.measureText(text);
    	Rect r = new Rect();
    	paint.getTextBounds(text, 0, text.length(), r);
    	// The text is measured at the default size and then scaled so its width fits size-4*stroke
    	// and its height fits size-5*stroke, taking the smaller factor. With size 432 and stroke
    	// 28 the limits are 320 and 292.
    	float textSize = paint.getTextSize();
    	// scale the text to fit inside the ring
    	paint.setTextSize(
    		Math.min(
    		   textSize * ( size - strokeWidth*4 )/r.width(),
    		   textSize * ( size - strokeWidth*5 )/r.height()
    		)
    	);
    	
		// The bounds are measured again at the new size so the centering uses the real dimensions.
		paint.measureText(text);
    	paint.getTextBounds(text, 0, text.length(), r);
    	
		paint.setStyle(Paint.Style.FILL);
		// x centers the text by its width, and the baseline sits half the text height below the
		// middle, which roughly centers it vertically.
		workSurface.drawText(text, (size-r.width())/2,	(r.height()+size)/2, paint);
		
						
		paint.setStyle(Paint.Style.STROKE);
		// The origin moves to the gauge center and rotates by -90 so that angle 0 of the arcs and
		// sweep gradients is at the top; arcRect was already centered on the origin.
		workSurface.translate(size >> 1, size >> 1);
		workSurface.rotate(-90);
		
		// A graphColor of 0 selects the gradient pair; otherwise the track uses graph2Color and
		// the level arc uses graphColor.
		if (entry.graphColor == 0) {
			if (useDarkColors) {
				paint.setShader(new SweepGradient(0, 0, ringColorsPrimary, gradientPositions));
				shadowColor = 170;
			} else {
				paint.setShader(new SweepGradient(0, 0, ringColorsSecondary, gradientPositions));
				shadowColor = 170;
			}
		} else {
			shadowColor = Math.min(170, Color.alpha(entry.graph2Color));
			paint.setColor(entry.graph2Color);
		}
		
		paint.setShadowLayer(shadowRadius, -shadowRadius, shadowRadius, shadowColor<<24);
		
		paint.setStrokeWidth(innerStrokeWidth);
		// A full 360-degree thin ring acts as the track under the level arc.
		workSurface.drawArc(arcRect, 0, 360, false, paint);
		
		if (entry.graphColor == 0) {
			if (useDarkColors) {				
				paint.setShader(new SweepGradient(0, 0, levelColorsDark, gradientPositions));
				shadowColor = 170;
			} else {
				paint.setShader(new SweepGradient(0, 0, levelColorsLight, gradientPositions));
				shadowColor = 170;
			}
		} else {
			shadowColor = Math.min(170, Color.alpha(entry.graphColor));
			paint.setColor(entry.graphColor);
		}
		
		paint.setShadowLayer(shadowRadius, -shadowRadius, shadowRadius, shadowColor<<24);
		paint.setStrokeWidth(strokeWidth);
		// The sweep is integer math: level 75 gives 270 degrees, and level 0 draws no arc.
		workSurface.drawArc(arcRect, 0, 360*level/100, false, paint);		

		return bitmap;
	}
	
}

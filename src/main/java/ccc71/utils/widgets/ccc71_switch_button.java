/*
 * A multi-state segmented switch: a row or column of text labels sits inside a container, and a
 * separate "track" button is sized and moved to cover the selected label and tinted with that
 * label's color. The constructor reads labels, colors and orientation from XML attributes, falling
 * back to two off/on labels, then inflates the layout, creates one label view per text and places
 * the track. A click on the widget, header or track moves the selection forward through
 * setChecked(int), wrapping at the end. Dragging the track moves and resizes it live, and on
 * release it snaps to the label under its center. updateTrack needs laid-out sizes, so it is run
 * again from a one-shot global layout listener and retried by posting.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.res.StyleAttrs;
import ccc71.pmw2.R;
import ccc71.base3.ThemeUtils;

import java.util.Arrays;

public class ccc71_switch_button extends LinearLayout implements View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, Checkable {
	private AppCompatButton track;
	private OnCheckedChangeListener listener;
	/**
	 * One label view per entry of texts, aligned by index with texts and colors, and rebuilt
	 * whenever texts changes.
	 */
	private TextView[] textViews;
	private String headerText;
	private String[] texts;
	/**
	 * A zero entry means "use the app theme color"; buildTextViews replaces zeros with that color
	 * in place.
	 */
	private int[] colors;
	private LinearLayout container;
	/**
	 * Index of the selected label; setChecked(int) and setThreeState keep it in the range [0,
	 * texts.length).
	 */
	private int checkedIndex = 0;
	private int orientation = 0;
	/**
	 * Touch coordinate along the orientation axis at ACTION_DOWN; dragged becomes true once a move
	 * passes 10 pixels from it.
	 */
	private float dragStart;
	private boolean dragged = false;
	/**
	 * Button theme read in buildLayout; updateTrack reads it again to decide whether to tint the
	 * track.
	 */
	private int theme;

	public ccc71_switch_button(Context context) 
	{
		this(context, null);        
	}

	public ccc71_switch_button(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		try {

			if (attrs != null) {
				TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.ccc71_switch_button, 0, 0);

				// In StyleAttrs.ccc71_switch_button, this code reads index 1 as the orientation,
				// index 2 as the label array and index 0 as the color array.
				orientation = a.getInt(1, 0);     

				int arrayId = a.getResourceId(2, 0);
				if (arrayId != 0) {
					texts = getResources().getStringArray(arrayId);
				}

				arrayId = a.getResourceId(0, 0);
				if (arrayId != 0) {
					String[] colorsTmp =getResources().getStringArray(arrayId);            
					int nb = colorsTmp.length;
					colors = new int[nb];
					for (int i = 0; i < nb; i++) {
						// Entries without a leading "#" stay 0, so they later receive the theme
						// color.
						if (colorsTmp[i].startsWith("#")) {
							colors[i] = Color.parseColor(colorsTmp[i]);
						}
					}
				}

				//and recycle the TypedArray
				a.recycle();

				// The header comes from the standard android:text attribute; a raw "@…" value is
				// resolved through the attribute's resource id, or failing that by parsing the
				// digits after "@", and any failure leaves no header.
				headerText = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
				if (headerText != null && headerText.startsWith("@")) {
					try {
						int id = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
						if (id == 0) id = Integer.parseInt(headerText.substring(1));
						headerText = context.getString(id);
					} catch (Exception e) {
						headerText = null;
					}
				}               
			}   
			// With no label array, the switch has two states: off at index 0 and on at index 1.
			if (texts == null) {
				texts = new String[] {
						context.getString(R.string.text_off),
						context.getString(R.string.text_on)
				};
			}
			int nb = texts.length;
			if (colors == null) colors = new int[nb];


			// buildLayout must run before setAttributes because the text setters call
			// buildTextViews, which needs container; updateTrack usually sees zero sizes here and
			// reschedules itself.
			setOnClickListener(this);
			buildLayout(context);

			setAttributes(context, attrs);

			buildTextViews(context);
			updateTrack();
		} catch (Exception e) {
			// A failure is logged instead of thrown, so inflation continues with a partly built
			// widget.
			Log.e("android_tuner", "Failed to initialize ccc71_switch_button", e);
		}
	}
	/**
	 * Reads off, on and disabled-on texts from attribute indices 3, 4 and 5; a disabled-on text
	 * turns on three states and fills index 2.
	 */
	public void setAttributes(Context context, AttributeSet attrs) 
	{
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.ccc71_switch_button, 0, 0);

			//read the state texts
			String on = (String) a.getText(4);
			String disabledOn = (String) a.getText(5);
			String off = (String) a.getText(3);

			if (off != null) this.setTextOff(off);
			if (disabledOn != null) {
				setThreeState(true);
				this.setTextOn(on, disabledOn);
			} else {
				if (on != null) this.setTextOn(on);
			}

			//and recycle the TypedArray
			a.recycle();
		}
	}    
	/**
	 * Enabling grows texts and colors to three slots, with a default third label and a zero color;
	 * disabling cuts both to two and clamps checkedIndex to 1. More than three labels count as not
	 * three-state, so enabling leaves them alone and disabling cuts them to two.
	 */
	final public void setThreeState(boolean enabled) {
		boolean isEnabled = texts.length == 3;
		if (enabled != isEnabled) {
			if (enabled) {
				if (texts.length < 3) {
					texts = Arrays.copyOf(texts, 3);
					colors = Arrays.copyOf(colors, 3);
					texts[2] = this.getContext().getString(R.string.text_initd);
				}
			} else {
				texts = Arrays.copyOf(texts, 2);
				colors = Arrays.copyOf(colors, 2);
				if (checkedIndex > 1) checkedIndex = 1;
			}
			buildTextViews(this.getContext());
		}
	}
	/**
	 * Each single-text setter only replaces an existing slot, then rebuilds the labels.
	 */
	public void setTextOn(String text) {
		if (texts != null && texts.length > 1) {
			texts[1] = text;
			buildTextViews(this.getContext());
		}
	}
	/**
	 * Always leaves at least three slots, growing colors with texts so they stay aligned.
	 */
	public void setTextOn(String enabledText, String disabledText) {
		if (texts != null) {
			if (texts.length > 2){
				texts[1] = enabledText;
				texts[2] = disabledText;
			} else {
				texts = Arrays.copyOf(texts, 3);
				colors = Arrays.copyOf(colors, 3);
				texts[1] = enabledText;
				texts[2] = disabledText;
			}
			buildTextViews(this.getContext());
		}
	}
	public void setTextOff(String text) {
		if (texts != null && texts.length > 0) {
			texts[0] = text;
			buildTextViews(this.getContext());
		}
	}
	public void setTextOnOff(String text_on, String text_off) {
		if (texts != null && texts.length > 1) {
			texts[0] = text_off;
			texts[1] = text_on;
			buildTextViews(this.getContext());
		}
	}
	@Override
	public void setOrientation(int orientation)
	{
		// Rebuilds only on a real change; the same value is a no-op.
		if (this.orientation != orientation) {
			this.orientation = orientation;
			// The superclass constructor calls this before the fields are set.
			if (texts == null) return;
			buildLayout(this.getContext());
			buildTextViews(this.getContext());
		}
	}
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Attached only to the track.
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN :
			Log.v("android_tuner", "Track pressed down");
			dragged = false;

			// Remember where we started (for dragging)
			dragStart = (orientation == LinearLayout.HORIZONTAL?event.getX():event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			float dragOffset = (orientation == LinearLayout.HORIZONTAL?event.getX():event.getY()) - dragStart;

			// The new position is the track's current leading edge plus the drag offset.
			int initialPosition = 0;
			if (orientation == LinearLayout.HORIZONTAL) {
				initialPosition = track.getLeft();
			} else {
				initialPosition = track.getTop();   
			}

			Log.v("android_tuner", "Track moved " + dragOffset);

			// The |= keeps this true for the rest of the gesture once the threshold is passed.
			dragged |= (Math.abs(dragOffset) > 10);

			int width = 0;
			View parentView = (View) track.getParent();
			if (orientation == LinearLayout.HORIZONTAL) {            
				width = parentView.getWidth()-track.getWidth();
			} else {
				width = parentView.getHeight()-track.getHeight();
			}

			// Clamps the track inside its parent: with a parent 300 wide and a track 100 wide the
			// limit is 200, so at left 150 an offset of +80 becomes +50.
			if (dragOffset + initialPosition < 0) {
				dragOffset = -initialPosition;
			} else if (dragOffset + initialPosition > width) {
				dragOffset = (width-initialPosition);
			}

			FrameLayout.LayoutParams paramLinearLayout;
			paramLinearLayout = (FrameLayout.LayoutParams) track.getLayoutParams();
			if (orientation == LinearLayout.VERTICAL) {
				paramLinearLayout.setMargins(0, (int) (initialPosition + dragOffset), 0, 0);
			} else {
				paramLinearLayout.setMargins((int) (initialPosition + dragOffset), 0, 0, 0);
			}

			// Stops ancestors such as scroll containers from taking over the drag.
			this.requestDisallowInterceptTouchEvent(true);

			// Interpolation needs a following label, so over the last label realWidth stays 0 and
			// the track size is left unchanged.
			int indexStart = indexAt(orientation == LinearLayout.HORIZONTAL?track.getLeft():track.getTop());

			int realWidth = 0;
			int currentPosition = (int) (initialPosition+dragOffset);
			if (indexStart < textViews.length-1) {
				TextView current = textViews[indexStart];
				TextView next = textViews[indexStart+1];
				// Sizes add twice the container inset, matching the sizing in updateTrack.
				int currentWidth = (orientation == LinearLayout.VERTICAL?current.getHeight()+2*container.getTop():current.getWidth()+2*container.getLeft());
				int nextWidth = (orientation == LinearLayout.VERTICAL?next.getHeight()+2*container.getTop():next.getWidth()+2*container.getLeft());
				int startPosition = (orientation == LinearLayout.VERTICAL?current.getTop():current.getLeft());
				int stopPosition = (orientation == LinearLayout.VERTICAL?next.getTop():next.getLeft());
				float range = stopPosition-startPosition;

				// interpolate the track size between the two neighbouring texts
				realWidth = (int) (((currentPosition-startPosition)/range*nextWidth) +  ((stopPosition - currentPosition)/range*currentWidth));
			}
			if (realWidth != 0) {
				if (orientation == LinearLayout.HORIZONTAL){
					paramLinearLayout.width = realWidth;
				} else {
					paramLinearLayout.height = realWidth;
				}
			}

			track.requestLayout();
			return true;
		case MotionEvent.ACTION_UP:
			Log.v("android_tuner", "Track pressed up " + dragged);

			if (dragged) {
				// Snaps to the label under the track's center; indexAt keeps the current selection
				// when the center is over no label.
				int pos = (orientation == LinearLayout.HORIZONTAL?track.getLeft()+track.getWidth()/2:track.getTop()+track.getHeight()/2);
				setChecked(indexAt(pos));
				Log.v("android_tuner", "Track pressed up, new state " + checkedIndex);
				updateTrack();
				Log.v("android_tuner", "Track pressed up, done activating new state");
			}
			// Returning false for a plain tap lets the track's own click handling run, which calls
			// toggle.
			return dragged;
		}
		return false;    
	}
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) 
	{
		this.listener = listener;
	}

	@Override
	public void onGlobalLayout() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Removes itself, so this runs only once for each registration made in buildLayout;
			// the removal method name depends on the API level.
			this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		} else {
			this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}

		if (orientation == LinearLayout.HORIZONTAL) {
			// In horizontal mode the background button is stretched to its parent's full width.
			Button button = (Button) findViewById(R.id.button);		
			View parent = (View) button.getParent();

			button.getLayoutParams().width = parent.getWidth();
		}

		updateTrack();
	}

	@Override
	public void setChecked(boolean state) {
		// False maps to index 0 and true to index 1; index 2 already counts as checked, so
		// setChecked(true) leaves a three-state switch at index 2.
		boolean isChecked = (checkedIndex == 0?false:true);
		if (isChecked == state) return;
		this.checkedIndex = (state?1:0);
		if (listener != null) listener.onCheckedChanged(this, state);
		updateTrack();
	}

	@Override
	public boolean isChecked() {
		return checkedIndex == 0?false:true;
	}

	@Override
	public void toggle() {
		// Steps forward and wraps through setChecked(int): 0→1→0 with two labels, 0→1→2→0 with
		// three.
		setChecked(checkedIndex+1);
	}

	@Override
	public void onClick(View view) {
		toggle();
	}
	@Override
	public void setEnabled(boolean enabled) {
		// Disabling clears the track tint; enabling again restores it through updateTrack.
		if (isEnabled() == enabled) return; //no change
		super.setEnabled(enabled);

		Button button = (Button) findViewById(R.id.button);    
		button.setEnabled(enabled);

		TextView textView = (TextView) findViewById(R.id.switch_header);
		textView.setEnabled(enabled);

		if (!enabled) {
			track.setSupportBackgroundTintList(null);
		} else {
			updateTrack();
		}

		track.setEnabled(enabled);

	}
	public void setText(int resid) {
		TextView textView = (TextView) findViewById(R.id.switch_header);
		textView.setText(resid);
	}
	public void setText(String text) {
		TextView textView = (TextView) findViewById(R.id.switch_header);
		textView.setText(text);
	}
	public String getText() {
		TextView textView = (TextView) findViewById(R.id.switch_header);
		return textView.getText().toString();
	}
	public void setChecked(int state) {
		while (state >= texts.length) state -= texts.length;
		if (state < 0) state = 0;
		if (checkedIndex == state) return;
		this.checkedIndex = state;
		if (listener != null) listener.onCheckedChanged(this, state != 0);
		updateTrack();    
	}
	
	/**
	 * Finds the label whose span on the orientation axis contains the position; both edges count,
	 * so a shared edge goes to the earlier label. Otherwise it returns the current selection.
	 */
	private int indexAt(int position) {
		int idx = textViews.length;
		for (int i = 0; i < idx; i++) {
			View view = textViews[i];
			if (orientation == LinearLayout.HORIZONTAL && view.getLeft() <= position && view.getRight() >= position)
				return i;
			if (orientation == LinearLayout.VERTICAL && view.getTop() <= position && view.getBottom() >= position)
				return i;
		}
		return checkedIndex;
	}
	private void buildLayout(Context context) 
	{
		this.removeAllViews();

		LinearLayout top;
		if (orientation == LinearLayout.VERTICAL) {      
			top = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.at_switch_button_vertical, this, false);
		} else {
			top = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.at_switch_button_horizontal, this, false);
		}        

		int nb = top.getChildCount();
		// Moves the inflated children directly into this view, always taking index 0 because each
		// removal shifts the rest down.
		for (int i = 0; i < nb; i++) {
			View view = top.getChildAt(0);
			top.removeViewAt(0);
			this.addView(view);
		}

		AppCompatButton button = (AppCompatButton) findViewById(R.id.button);

		// The background button ignores focus and clicks, so taps reach this layout's own
		// listener.
		button.setFocusable(false);
		button.setClickable(false);    

		// -1 skips theming in edit mode, 0 means a transparent button, and a positive value is a
		// 1-based index into ThemeUtils.buttonBackgrounds.
		theme = (isInEditMode()?-1:AppPrefs.getButtonTheme(context));    
		if (theme >= 0) {
			if (theme == 0) {
				button.setBackgroundColor(Color.TRANSPARENT);
			} else {
				button.setBackgroundResource(ThemeUtils.buttonBackgrounds[theme - 1]);
				button.setSupportBackgroundTintList(ColorStateList.valueOf(Color.GRAY));  
				button.setSupportBackgroundTintMode(PorterDuff.Mode.MULTIPLY); 
			}
			float scale = context.getResources().getDisplayMetrics().density;
			int padding = (int) (6*scale);
			int paddingBottom = (int) (8*scale);
			button.setPadding(padding, padding, padding, paddingBottom);
			ViewGroup.LayoutParams params = button.getLayoutParams();
			if (params instanceof ViewGroup.MarginLayoutParams && theme != 0) {
				ViewGroup.MarginLayoutParams marginParams = 
						(ViewGroup.MarginLayoutParams) params;
				int margin = (int) (0*scale);
				marginParams.setMargins(margin, margin, margin, margin);
				button.setLayoutParams(marginParams);
			}            
		}
		TextView textView = (TextView) findViewById(R.id.switch_header);
		textView.setText(headerText);
		textView.setOnClickListener(this);

		track = (AppCompatButton) findViewById(R.id.track);
		track.setOnClickListener(this);
		track.setOnTouchListener(this);

		if (theme > 0) {
			track.setBackgroundResource(ThemeUtils.buttonBackgrounds[theme - 1]);
		}

		container = (LinearLayout) findViewById(R.id.ll);
		container.setBackgroundColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Maximum elevation keeps the labels and the track drawn above the themed background
			// button.
			container.setZ(Float.MAX_VALUE);
			track.setZ(Float.MAX_VALUE);
		}    

		// Registered on every rebuild; onGlobalLayout removes it after its first call.
		getViewTreeObserver().addOnGlobalLayoutListener(this);       

	}
	private void buildTextViews(Context context) 
	{
		// Labels use 70% of the app text size.
		float textSize = (isInEditMode()?10:at_application.getTextSize()*0.7f);

		float scale = context.getResources().getDisplayMetrics().density;
		int dpAsPixels = (int) (10*scale);

		container.removeAllViews();
		int nb = texts.length;
		// Each label is a ccc71_text_view, then given a bold typeface and the smaller size.
		textViews = new ccc71_text_view[nb];
		for (int i = 0; i < nb; i++) {
			textViews[i] = new ccc71_text_view(context);
			textViews[i].setTextSize(textSize);            
			textViews[i].setText(texts[i]);
			textViews[i].setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			textViews[i].setPadding(dpAsPixels, 0, dpAsPixels, 0);
			container.addView(textViews[i]);            
		}
		int color = (isInEditMode()?-13388315:at_application.getThemeColor());
		for (int i=0; i < nb; i++) {
			// Only zero entries are filled, so a color filled once keeps that value in later
			// rebuilds.
			if (colors[i] == 0) colors[i] = color;
		}
		requestLayout();              
	}
	private void updateTrack() {
		if (textViews == null) return; 

		int nb = textViews.length;
		for (int i=0; i < nb; i++) {
			if (checkedIndex == i) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) track.getLayoutParams();
				if (orientation == LinearLayout.VERTICAL) {
					// The track covers the selected label plus the container inset on both sides,
					// and its leading margin matches the label's offset.
					params.height = textViews[i].getHeight()+2*container.getTop();
					params.setMargins(0, textViews[i].getTop(), 0, 0);              
				} else {
					params.width = textViews[i].getWidth()+2*container.getLeft();
					params.setMargins(textViews[i].getLeft(), 0, 0, 0);
				}
				// A zero size means layout has not happened yet; the retry repeats every 100 ms
				// while the widget is shown.
				if (params.height == 0 || params.width == 0) {
					// views not laid out yet, retry later
					postDelayed(new Runnable() {
						public void run()
						{
							if (ccc71_switch_button.this.isShown())
								updateTrack();
						}
					}, 100);
				}
				int color = colors[i];
				// The track is tinted only when theme is 4 or less; higher themes keep the
				// drawable's own colors.
				if (theme <= 0 || theme > 0 && theme <= 4) {
					if (this.isEnabled()) {
						track.setSupportBackgroundTintList(ColorStateList.valueOf(color));
					} else {
						track.setSupportBackgroundTintList(null);
					}
				}

				if (isInEditMode() || !at_application.isLightTheme()) {
					// Chooses black text on bright colors by the RGB sum: (200,200,0) sums to 400,
					// which gives black. The two branches differ only at exactly 384.
					if (Color.red(color) + Color.green(color) + Color.blue(color) > 384) 
						textViews[i].setTextColor(Color.BLACK);
					else 
						textViews[i].setTextColor(Color.WHITE);
				} else {
					if (Color.red(color) + Color.green(color) + Color.blue(color) >= 384) 
						textViews[i].setTextColor(Color.BLACK);
					else 
						textViews[i].setTextColor(Color.WHITE);                
				}                
				track.requestLayout();
			} else {
				// Labels that are not selected get a dimmed text color.
				textViews[i].setTextColor(0x80808080);
			}
		}

	}
	
	/**
	 * Called with true for every index except 0.
	 */
	public interface OnCheckedChangeListener {
		public void onCheckedChanged(ccc71_switch_button buttonView, boolean isChecked);
	}
	public int getChecked() {
		return checkedIndex;
	}

}

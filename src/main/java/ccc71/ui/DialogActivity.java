/*
 * Activity shown as a floating dialog, which places any content view in the android.R.id.custom
 * area of at_dialog_activity and sets up ok, cancel and middle buttons from the text and listener
 * fields. Subclasses must set those fields before calling setContentView, because they are read
 * only there. The window is then themed, the title divider is collapsed, and layoutDialog centers
 * the window and, after the next layout, caps it to 90% of the screen. A button click runs its
 * listener and then finishes the activity.
 */
package ccc71.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import app.billing.AppUtils;
import ccc71.pmw2.R;

/**
 * Base class for all floating popup dialog(s)
 * 
 */
@SuppressLint("Registered")
public class DialogActivity extends Activity implements View.OnClickListener {
	/**
	 * A text resource of zero hides the matching button; it is read only in setContentView.
	 */
	protected int okTextRes;
	protected View.OnClickListener okListener;
	protected int cancelTextRes;
	protected View.OnClickListener cancelListener;
	protected int middleTextRes;	
	protected View.OnClickListener middleListener;
	private ViewGroup contentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(AppUtils.getDialogTheme());
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inf = LayoutInflater.from(this);
		View view = inf.inflate(layoutResID, null);
		setContentView(view, null);
	}
	
	@Override
	public void setContentView(View view) {
		setContentView(view, null);
	}
	
	
	
	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		LayoutInflater inf = LayoutInflater.from(this);
		// Also shows whether setContentView has run: layoutDialog does nothing while this is null.
		contentView = (ViewGroup)inf.inflate(R.layout.at_dialog_activity, null);
		
		// The supplied view is added to this custom area, which is expected to be a ViewGroup.
		ViewGroup customView = (ViewGroup)contentView.findViewById(android.R.id.custom);
		//setup custom area
		customView.addView(view);

		//setup ok button
		Button button = (Button)contentView.findViewById(R.id.button_ok);
		if (okTextRes != 0) {
			button.setText(okTextRes);
			button.setOnClickListener(this);
		} else {
			button.setVisibility(View.GONE);
		}

		//setup cancel button
		button = (Button)contentView.findViewById(R.id.button_cancel);
		if (cancelTextRes != 0) {
			button.setText(cancelTextRes);
			button.setOnClickListener(this);
		} else {
			button.setVisibility(View.GONE);
		}

		//setup middle button
		button = (Button)contentView.findViewById(R.id.button_middle);
		if (middleTextRes != 0) {
			button.setText(middleTextRes);
			button.setOnClickListener(this);
			// Visibility is set explicitly only for the middle button; ok and cancel rely on the
			// layout's default visibility.
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}
		
		if (params != null) {
			super.setContentView(contentView,params);				
		} else {
			super.setContentView(contentView);				
		}
		
		ThemeHelper.themeViews(this, contentView);
		
		//remove the title divider
		try {
            // Looks up the platform title divider; if no view is found the null branch only logs,
            // and any exception is logged and ignored so the content still gets laid out.
            int dividerId = getResources().getIdentifier( "titleDivider", "id", "android");
            Log.d("android_tuner", "got title divider id: " + dividerId);
            View divider = getWindow().getDecorView().findViewById(dividerId);
            if (divider != null)
            {
    			Log.d("android_tuner", "got title divider view: " + divider);
            	// Collapses the divider by clearing its background color and setting its height to
            	// zero.
            	divider.setBackgroundColor(0);
            	ViewGroup.LayoutParams layoutParams = divider.getLayoutParams();
            	layoutParams.height = 0;
            } else {
    			Log.d("android_tuner", "Divider view not found");            	
            }
		} catch (Exception e) {
			Log.w("android_tuner", "Failed to set title divider", e);
		}
		
		layoutDialog();
	}
	
	@Override
 	public void onConfigurationChanged(Configuration newConfig) {
		// Runs before super, and each call registers a new one-shot layout listener.
		layoutDialog();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void setTitle(int titleId) {
		// Resolves the resource to a string so every title goes through setTitle(CharSequence).
		setTitle(getString(titleId));
	}

	private void layoutDialog() {
		if (contentView != null) {
			Window window = getWindow();
			window.setGravity(Gravity.CENTER);
			window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// The listener removes itself on its first callback, so the size cap runs once for
			// each layoutDialog call, after the window has been measured; before Jelly Bean the
			// older removal method is used.
			window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					
					// limit the dialog to 90% of the screen
					Window window = getWindow();
					int width = window.getDecorView().getWidth();
					int height = window.getDecorView().getHeight();

					WindowManager.LayoutParams params = window.getAttributes();
					
					DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
					// For a 1080×1920 display the limits are 972×1728; a 1000×1500 decor view gets
					// width 972 and keeps its height.
					int maxWidth = (int) (0.9 * displayMetrics.widthPixels);
					int maxHeight = (int) (0.9 * displayMetrics.heightPixels);
					if (width > maxWidth) {
						params.width = maxWidth;
					}
					if (height > maxHeight) {
						params.height = maxHeight;
					}
					window.setAttributes(params);
				}
			});	
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// When the listener is null a click does nothing and the dialog stays open; finish runs
		// only after a listener has run.
		if (id == R.id.button_cancel) {
			if (cancelListener != null) {
				cancelListener.onClick(v);
				finish();
			}
		} else if (id == R.id.button_ok) {
			if (okListener != null) {
				okListener.onClick(v);
				finish();
			}
		} else if (id == R.id.button_middle) {
			if (middleListener != null) {
				middleListener.onClick(v);
				finish();
			}
		}
	}
}

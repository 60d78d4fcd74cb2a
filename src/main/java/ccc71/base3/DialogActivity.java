/*
 * Activity whose content is shown inside a dialog frame with up to three buttons: OK, cancel and
 * middle. Subclasses must set the text-resource and listener fields before calling setContentView,
 * because button labels and visibility are decided there once; a zero text resource hides that
 * button. After the content is installed, the window is centred at wrap-content size and capped at
 * 90% of the screen once a layout pass reports its size, and this is redone on configuration
 * change. Clicking a button runs its listener and then finishes the activity; with no listener,
 * the click does nothing.
 */
package ccc71.base3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import ccc71.pmw2.R;
import app.billing.AppUtils;

@SuppressLint("Registered")
public class DialogActivity extends Activity implements View.OnClickListener {
	protected View.OnClickListener okListener;
	protected View.OnClickListener cancelListener;
	protected View.OnClickListener middleListener;
	protected int okTextRes;
	protected int cancelTextRes;
	protected int middleTextRes;
	/**
	 * Null until setContentView runs; applyDialogLayout does nothing while it is null.
	 */
	private ViewGroup contentContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		int theme = AppUtils.getDialogTheme();
		setTheme(theme);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override 
	public void setContentView(int layoutResID) {
		setContentView(LayoutInflater.from(this).inflate(layoutResID,null), null);
	}

	@Override
	public void setContentView(View layout) {
		setContentView(layout, null);
	}
	
	@Override
	public void setContentView(View layout, ViewGroup.LayoutParams params) {
		// The caller's layout goes into the android.R.id.custom slot of the dialog frame.
		contentContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.at_dialog_activity, null);
		ViewGroup contentView = (ViewGroup) contentContainer.findViewById(android.R.id.custom);
		contentView.addView(layout);
		
		Button button = (Button) contentContainer.findViewById(R.id.button_ok);
		// Example: if okTextRes is 0, the OK button is GONE; if it is nonzero, the button shows
		// that label and this activity handles its click. The middle button is also set VISIBLE
		// explicitly.
		if (okTextRes!=0) {
			button.setText(okTextRes);
			button.setOnClickListener(this);
		}
		else {
			button.setVisibility(View.GONE);
		}

		button = (Button) contentContainer.findViewById(R.id.button_cancel);
		if (cancelTextRes!=0) {
			button.setText(cancelTextRes);
			button.setOnClickListener(this);
		}
		else {
			button.setVisibility(View.GONE);
		}
		
		button = (Button) contentContainer.findViewById(R.id.button_middle);
		if (middleTextRes!=0) {
			button.setText(middleTextRes);
			button.setOnClickListener(this);
			button.setVisibility(View.VISIBLE);
		}
		else {
			button.setVisibility(View.GONE);
		}

		if (params!=null)
			super.setContentView(contentContainer, params);
		else
			super.setContentView(contentContainer);
		
		ThemeUtils.applyScaling(this,contentContainer);
		
    	// The platform title divider is looked up by name and, when present, made transparent with
    	// zero height. Any error during the lookup is ignored.
    	try {
			int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
			View divider = getWindow().getDecorView().findViewById(dividerId);
			if (divider != null) {
				divider.setBackgroundColor(Color.TRANSPARENT);
				ViewGroup.LayoutParams params2 = divider.getLayoutParams();
				params2.height = 0;
			}
    	}
    	catch (Exception ex) {
    	}
		
        applyDialogLayout();
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		// Size limits are reapplied before the superclass handles the new configuration.
		applyDialogLayout();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void setTitle(int resId) {
		setTitle(getString(resId));
	}
	
	private void applyDialogLayout() {
		if (contentContainer!=null) {
	        Window window = getWindow();
	        window.setGravity(Gravity.CENTER);
	        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        View view = getWindow().getDecorView();
	        ViewTreeObserver observer = view.getViewTreeObserver();
	        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public final void onGlobalLayout() {
	                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	                    // Jelly Bean added removeOnGlobalLayoutListener; older releases only have
	                    // removeGlobalOnLayoutListener.
	                    contentContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                } else {
	                	contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	                }
	                
	                // limit the window to 90% of the screen
	                Window window = getWindow();
	                int width = window.getDecorView().getWidth();
	                int height = window.getDecorView().getHeight();
	                WindowManager.LayoutParams params = window.getAttributes();
	                
	                DisplayMetrics metrics = getResources().getDisplayMetrics();
					// Example: on a 1080x1920 screen the limits are 972x1728, so a 1000-pixel-wide
					// window is cut to 972 while an 800-pixel height stays as it is.
					int maxWidth = (int)(metrics.widthPixels*0.9);
					int maxHeight = (int)(metrics.heightPixels*0.9);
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
		// Each button finishes the activity only after its listener has run; without a listener
		// the dialog stays open.
		if (id==R.id.button_cancel) {
			if (cancelListener!=null) {
				cancelListener.onClick(v);
				finish();
			}
		}
		else if (id==R.id.button_ok) {
			if (okListener!=null) {
				okListener.onClick(v);
				finish();
			}
		}
		else if (id==R.id.button_middle) {
			if (middleListener!=null) {
				middleListener.onClick(v);
				finish();
			}
		}
	}
}

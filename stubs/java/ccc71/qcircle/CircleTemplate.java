// Stand-in for the LG QuickCircle (cover screen) SDK's CircleTemplate, a device SDK that is not
// served: the round cover layout with a content image and a back button; a tap on the content
// starts the intent set for the full app.
package ccc71.qcircle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CircleTemplate {
	private final Activity activity;
	private final FrameLayout layout;
	private final ImageView content;
	private BackButton backButton;
	private Intent intent;

	public CircleTemplate(Activity activity, TemplateType type) {
		this.activity = activity;
		layout = new FrameLayout(activity);
		content = new ImageView(activity);
		content.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	public void addBackButton(BackButton button) {
		backButton = button;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	/** A tap on the content opens the intent given to setIntent. */
	public void applyIntent() {
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (intent != null)
					activity.startActivity(intent);
			}
		});
	}

	public void setDrawable(Drawable drawable) {
		content.setImageDrawable(drawable);
	}

	public void prepare() {
		layout.removeAllViews();
		layout.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		if (backButton != null && backButton.button != null)
			layout.addView(backButton.button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	public View getLayout() {
		return layout;
	}

	public void destroy() {
		layout.removeAllViews();
		intent = null;
	}
}

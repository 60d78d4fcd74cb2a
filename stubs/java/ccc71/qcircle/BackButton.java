// Stand-in for the LG QuickCircle (cover screen) SDK's BackButton, a device SDK that is not
// served: an image button that closes the cover activity.
package ccc71.qcircle;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class BackButton {
	public final ImageView button;

	public BackButton(final Context context) {
		button = new ImageView(context);
		button.setImageResource(android.R.drawable.ic_menu_revert);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof Activity)
					((Activity) context).finish();
			}
		});
	}
}

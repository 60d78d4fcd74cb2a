/*
 * Base for ad layouts that arrange a bar and a root view, sharing a context.
 */
package ccc71.layout;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class AdLayoutBase {
	protected Context context = null; 

	protected abstract void arrangeLayouts(RelativeLayout bar, RelativeLayout root);
}

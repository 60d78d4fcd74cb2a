package ccc71.dialogs;

import android.support.v7.app.d;

/**
 * Common base for dialogs; it adds nothing to its superclass.
 */
public class BaseDialog extends d {

}

/*
 * Counts down on a dialog button, rewriting its label with the seconds left once a second, then
 * enables the button and restores its plain label. Each run reposts itself through the handler
 * until the count is spent.
 */
package ccc71.colorpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import ccc71.pmw2.R;

final class ButtonCountdown implements Runnable {
    final YesNoDialog outer;
    final int dialogId;
    final AlertDialog dialog;
    final View button;
    final boolean yes;
    final Activity activity;
    final Handler handler;
    /**
     * Fixed to false, so the final run enables the button; the branch that answers and dismisses
     * the dialog is not taken.
     */
    final boolean dismissOnDone = false;
    /**
     * Starting at 3, the runs show "(3)", "(2)" and "(1)", one second apart. The fourth run finds
     * 0 and enables the button.
     */
    private int remaining = 3;
    ButtonCountdown(YesNoDialog outer, int dialogId, AlertDialog dialog, View button, boolean yes, Activity activity, Handler handler) {
        this.outer = outer;
        this.dialogId = dialogId;
        this.dialog = dialog;
        this.button = button;
        this.yes = yes;
        this.activity = activity;
        this.handler = handler;
    }

    @SuppressLint("SetTextI18n")

    @Override
    public void run() {
        int msg;
        if (remaining-- == 0) {
            if (dismissOnDone) {
                if (outer.callback != null) {
                    Log.w("android_tuner", "Dialog " + dialogId + " dismissed");
                    YesNoDialog.shownDialogIds.remove((Integer) dialogId);
                    outer.callback.onResult(true);
                    outer.callback = null;
                    dialog.dismiss();
                }
            } else {
                Log.d("android_tuner", "Enabling button " + button);
                button.setEnabled(true);
                ((Button) button).setText((yes) ? R.string.text_yes : android.R.string.ok);
            }
        } else {
            if (yes) {
                msg = R.string.text_yes;
            } else {
                msg = android.R.string.ok;
            }

            ((Button) button).setText(activity.getString(msg) + " (" + (remaining + 1) + ")");
            handler.postDelayed(this, 1000);
        }
    }
}

/*
 * Builds and shows an alert dialog directly from the constructor. Each call reports the answer
 * through the callback: true for Yes or OK, false for No or any other close. A static list of
 * shown ids stops the same dialog id from opening twice at once. A stored flag per id lets the
 * user opt out, after which the callback gets true right away with no dialog. When delayYes is
 * set, ButtonCountdown keeps the positive button disabled for a few seconds.
 */
package ccc71.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ccc71.at.AtConstants;
import ccc71.at.prefs.at_settings;
import app.billing.AppUtils;
import ccc71.pmw2.R;
import ccc71.utils.android.ThemedAlertDialogBuilder;
import ccc71.utils.widgets.ccc71_check_box;
import ccc71.utils.widgets.ccc71_text_view;

import java.util.ArrayList;

/**
 * Display a Yes/No Dialog, but avoid displaying the same one multiple times,
 * and provide the possibility for the user to disable any questions
 * that can be answered by either Yes or No.
 * Note: the callback is also called when user dismisses the dialog without
 * otherwise answering to it.
 */
public final class YesNoDialog {
    /**
     * Application context; the positive handler uses it to write the opt-out flag.
     */
    Context context;
    /**
     * Set to null after a button answers, so the dismiss listener, which fires when the dialog
     * then closes, does not report a second result. ButtonCountdown reads and clears it too.
     */
    Callback callback;
    /**
     * Shared by all instances. An id is added when its dialog opens and removed when it is
     * answered, dismissed or auto-answered. The id -1 is never added.
     */
    static ArrayList<Integer> shownDialogIds = new ArrayList<Integer>();

    public interface Callback {
        void onResult(boolean success);
    }

    /**
     * The convenience constructors default to showing No and not delaying Yes. A message resource
     * id is resolved through getString.
     */
    public YesNoDialog(Activity activity, int dialogId, String message,
                       Callback callback) {
        this(activity, dialogId, message, callback, true, false);
    }

    public YesNoDialog(Activity activity, int dialogId, int messageId,
                       Callback callback) {
        this(activity, dialogId, activity.getString(messageId), callback, true,
                false);
    }

    public YesNoDialog(Activity activity, int dialogId, int messageId,
                       Callback callback, boolean showNo) {
        this(activity, dialogId, activity.getString(messageId), callback, showNo,
                false);
    }

    public YesNoDialog(Activity activity, int dialogId, int messageId,
                       Callback callback, boolean showNo, boolean delayButton) {
        this(activity, dialogId, activity.getString(messageId), callback, showNo,
                delayButton);
    }

    public YesNoDialog(Activity activity, int dialogId, String message,
                       Callback callback, boolean showNo, boolean delayYes) {
        this.context = activity.getApplicationContext();

        //avoid showing the same dialogId twice
        if (dialogId != -1) {
            Log.w("android_tuner", "Dialog " + dialogId + " shown: " + shownDialogIds.contains(dialogId));
            if (shownDialogIds.contains(dialogId)) {
                return;
            } else {
                shownDialogIds.add(dialogId);
            }
        }

        this.callback = callback;

        //if ask yes/no is disabled, auto-dismiss
        if (!isAskEnabled(activity, dialogId)) {
            Log.w("android_tuner", "Dialog " + dialogId + " auto-dismissed");
            shownDialogIds.remove((Integer) dialogId);
            if (this.callback != null) {
                callback.onResult(true);
            }
            return;
        }

        final CheckBox checkbox;
        // The opt-out checkbox exists only for real ids. Its text asks about not asking again, or
        // not saying again when there is no No button.
        if (dialogId != -1) {
            checkbox = new ccc71_check_box(activity);
            if (showNo) {
                checkbox.setText(R.string.text_yes_no_do_not_ask_again);
            } else {
                checkbox.setText(R.string.text_yes_no_do_not_say_again);
            }
        } else {
            checkbox = null;
        }

        final ThemedAlertDialogBuilder builder = AppUtils.createDeviceHelper(activity);
        // With a checkbox, the message sits in a ScrollView with weight 1 above the checkbox, so
        // long text scrolls while the checkbox stays in place. The padding is 12 density units; at
        // density 2 that is 24 pixels.
        if (checkbox != null) {
            //add checkbox to dialog
            float density = activity.getResources().getDisplayMetrics().density;
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            int p = (int) (12 * density);
            layout.setPadding(p, p, p, p);
            ScrollView scroll = new ScrollView(activity);
            TextView msg = new ccc71_text_view(activity);
            // The message is treated as HTML only if it contains both '<' and '>'.
            if (message.contains("<") && message.contains(">")) {
                msg.setText(Html.fromHtml(message));
            } else {
                msg.setText(message);
            }
            msg.setTextAppearance(activity,
                    android.R.style.TextAppearance_Medium);
            p = (int) (5 * density);
            msg.setPadding(p, p, p, p);
            scroll.addView(msg);
            layout.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            layout.addView(checkbox);
            builder.setViewWithPadding(layout);
        } else {
            if (message.contains("<") && message.contains(">")) {
                builder.setMessageText(Html.fromHtml(message));
            } else {
                builder.setMessageText(message);
            }
        }

        //set default button responses
        builder.setPositive(
                (showNo) ? R.string.text_yes : android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        // The checkbox is read only when dialogId is not -1, which is the only
                        // case where it exists.
                        if ((dialogId != -1) && (checkbox.isChecked())) {
                            setAskEnabled(context, dialogId, false);
                        }
                        // The callback is cleared here, so the dismiss that follows the click does
                        // not report false.
                        if (YesNoDialog.this.callback != null) {
                            Log.w("android_tuner", "Dialog " + dialogId + " dismissed");
                            shownDialogIds.remove((Integer) dialogId);
                            YesNoDialog.this.callback.onResult(true);
                            YesNoDialog.this.callback = null;
                        }
                    }

                });
        // The No button is added only when showNo is true; it reports false.
        if (showNo) {
            builder.setNegative(R.string.text_no,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            if (YesNoDialog.this.callback != null) {
                                Log.w("android_tuner", "Dialog " + dialogId + " dismissed");
                                shownDialogIds.remove((Integer) dialogId);
                                YesNoDialog.this.callback.onResult(false);
                                YesNoDialog.this.callback = null;
                            }
                        }
                    });
        }
        // The dialog can be cancelled unless its id equals AtConstants.AppState.dialogIdCount - 1.
        final AlertDialog dialog = builder.setCancelableFlag(
                (dialogId == AtConstants.AppState.dialogIdCount - 1) ?
                        false : true).show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(
                    DialogInterface dialog) {
                // This reports false only if no button answered first, such as when the user
                // presses back or touches outside the dialog.
                if (YesNoDialog.this.callback != null) {
                    Log.w("android_tuner", "Dialog " + dialogId + " dismissed");
                    shownDialogIds.remove((Integer) dialogId);
                    YesNoDialog.this.callback.onResult(false);
                }
            }

        });
        // While "do not ask again" is ticked, No is disabled. The opt-out is saved only by the
        // positive handler, and auto-answers are always true.
        if ((showNo) && (checkbox != null)) {
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(
                        CompoundButton buttonView,
                        boolean isChecked) {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(
                            !isChecked);
                }

            });
        }
        // Walks up three parents from the checkbox to reach the view that holds the custom layout
        // inside the alert. It gives that view zero height with weight 1 so it fills the free
        // space. Any exception is only logged.
        if (checkbox != null) {
            try {
                View textView = (View) checkbox.getParent();
                if (textView != null) {
                    textView = (View) textView.getParent();
                }
                if (textView != null) {
                    textView = (View) textView.getParent();
                }
                if (textView != null) {
                    ViewGroup.LayoutParams params = textView.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = 0;
                    //weight needs to be applied on LinearLayout children
                    if (params instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) params).weight = 1;
                        Log.d("android_tuner", "Setting weight on message view" + textView);
                    } else {
                        Log.w("android_tuner", "Impossible to set weight on message view" + params);
                    }

                    textView.requestLayout();
                } else {
                    Log.w("android_tuner", "Impossible to set weight on message view - not found");
                }
            } catch (Exception e) {
                Log.e("android_tuner", "Failed to adjust checkbox within dialog box, checkbox may disappear", e);
            }
        }

        // The Yes button is disabled, and the countdown starts 50 ms later. It is posted on a
        // Handler bound to the calling thread's looper.
        if (delayYes) {
            View yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Log.d("android_tuner", "Delay YES with button " + yesButton);
            if (yesButton != null) {
                Log.d("android_tuner", "Disabling button " + yesButton);
                yesButton.setEnabled(false);
                Handler handler = new Handler();
                handler.postDelayed(
                        new ButtonCountdown(this, dialogId, dialog, yesButton, showNo, activity, handler),
                        50);
            }
        }
    }

    /**
     * Loads the settings, then reads "YesNo_Ask_" plus the id. The flag defaults to true when it
     * has never been stored.
     */
    public static boolean isAskEnabled(Context context, int dialogId) {
        at_settings.load(context);
        return at_settings.prefs.getBoolean("YesNo_Ask_" + dialogId, true);
    }

    /**
     * Writes the same "YesNo_Ask_" key that isAskEnabled reads, through the settings editor and
     * commit.
     */
    public static void setAskEnabled(Context context, int dialogId, boolean isAskEnabled) {
        SharedPreferences.Editor editor = at_settings.getEditor(context);
        editor.putBoolean("YesNo_Ask_" + dialogId, isAskEnabled);
        at_settings.commit(editor);
    }

}

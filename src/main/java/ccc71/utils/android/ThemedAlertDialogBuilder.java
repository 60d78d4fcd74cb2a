/*
 * Builds AlertDialogs with the app's dialog theme, hue-aware icons and its own background and
 * sizing. The standard builder setters return this, and some are routed to helpers such as
 * setThemedIcon, setViewRes, setViewWithPadding, setPositive and setNegative; these helpers return
 * the concrete builder type, so calls chain without casts. show and createAndShow create and
 * display the dialog and then restyle its window. They apply ThemeUtils.applyDialogStyle, replace
 * the backgrounds, center the window, cap it to 90% of the screen once it is laid out and remove
 * list dividers.
 */
package ccc71.utils.android;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import ccc71.at.at_application;
import ccc71.base3.ThemeUtils;
import ccc71.pmw2.R;
import app.billing.HueIcons;
import app.billing.AppUtils;

public final class ThemedAlertDialogBuilder extends AlertDialog.Builder {

    @Override
    public final AlertDialog.Builder setAdapter(ListAdapter adapter,
            android.content.DialogInterface.OnClickListener listener) {
        super.setAdapter(adapter, listener);
        return this;
    }

    @Override
    public final AlertDialog.Builder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    /**
     * A resource id gets hue colouring through setThemedIcon, while a Drawable passed to the other
     * overload is used unchanged.
     */
    @Override
    public final AlertDialog.Builder setIcon(int iconId) {
        return setThemedIcon(iconId);
    }

    @Override
    public final AlertDialog.Builder setIcon(Drawable drawable) {
        super.setIcon(drawable);
        return this;
    }

    @Override
    public final AlertDialog.Builder setMessage(int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @Override
    public final AlertDialog.Builder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    /**
     * The neutral button, unlike the positive and negative ones, goes straight to the platform
     * setter.
     */
    @Override
    public final AlertDialog.Builder setNegativeButton(int textId,
            android.content.DialogInterface.OnClickListener listener) {
        return setNegative(textId, listener);
    }

    @Override
    public final AlertDialog.Builder setNeutralButton(int textId,
            android.content.DialogInterface.OnClickListener listener) {
        super.setNeutralButton(textId, listener);
        return this;
    }

    @Override
    public final AlertDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        return this;
    }

    @Override
    public final AlertDialog.Builder setPositiveButton(int textId,
            android.content.DialogInterface.OnClickListener listener) {
        return setPositive(textId, listener);
    }

    @Override
    public final AlertDialog.Builder setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public final AlertDialog.Builder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    /**
     * The layout is inflated with the stored application context instead of the platform's own
     * id-based setView.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public final AlertDialog.Builder setView(int layoutResId) {
        return setViewRes(layoutResId);
    }

    /**
     * The view gets screen_margin padding on all four sides.
     */
    @Override
    public final AlertDialog.Builder setView(View view) {
        return setViewWithPadding(view);
    }

    /**
     * The application context from the constructor, used for icons, inflation, styling and display
     * metrics; the dialog itself is themed from the context passed to super.
     */
    private Context context;

    public ThemedAlertDialogBuilder(Context context) {
        // The theme comes from AppUtils.getDialogTheme, so every dialog built here shares it.
        super(context, AppUtils.getDialogTheme());
        this.context = context.getApplicationContext();
    }

    public final ThemedAlertDialogBuilder setThemedIcon(int iconId) {
        // Both hue branches load the icon through HueIcons.getHueDrawable; without hue the plain
        // resource id is used.
        if (at_application.isHueEnabled()) {
            if (at_application.useHueBitmap()) {
                super.setIcon(HueIcons.getHueDrawable(context, iconId));
            } else
                super.setIcon(HueIcons.getHueDrawable(context, iconId));
        } else
            super.setIcon(iconId);
        return this;
    }

    @Override
    public final AlertDialog show() {
        // Plain show never forces the soft keyboard open.
        return createAndShow(false);
    }

    public final AlertDialog createAndShow(boolean showKeyboard) {
        // Create.
        AlertDialog dialog = super.create();
        // The soft-input mode is set before show() so the keyboard opens as the window appears.
        if (showKeyboard)
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Show.
        dialog.show();

        // Styling runs after show(), once the dialog's view hierarchy exists.
        // Apply dialog stile.
        ThemeUtils.applyDialogStyle(context, dialog);

        try {
            // The platform's parentPanel id is looked up by name at runtime, because it is not
            // among the public resource ids.
            int id = context.getResources().getIdentifier("parentPanel",
                    "id", "android");
            View parentPanel = dialog.getWindow().getDecorView();
            // The whole decor view gets the light or dark dialog background, while parentPanel and
            // its direct children are made transparent so that background shows through.
            if (parentPanel != null)
                parentPanel.setBackgroundResource(at_application.isLightTheme() ? R.drawable.at_dialog_background_light : R.drawable.at_dialog_background_dark);
            parentPanel = dialog.getWindow().getDecorView().findViewById(id); // parentPanel
            if (parentPanel != null) {
                HueIcons.setViewBackground(parentPanel, null);
                parentPanel.setBackgroundColor(Color.TRANSPARENT);
                if (parentPanel instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) parentPanel;
                    int max = vg.getChildCount();
                    for (int index = 0; index < max; index++) {
                        View v = vg.getChildAt(index);
                        HueIcons.setViewBackground(v, null);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        } catch (Exception ex) {
        }
       
        // Set layout params.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);

        // WRAP_CONTENT sizes the window to its content; the layout listener below then caps each
        // side.
        window.setLayout(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        // Observe decor view to limit the dialog to 90% of the screen.
        window.getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public final void onGlobalLayout() {
                        Window window = dialog.getWindow();
                        int width = window.getDecorView().getWidth();
                        int height = window.getDecorView().getHeight();
                        android.view.WindowManager.LayoutParams params = window.getAttributes();
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        // On a 1080x1920 screen, for example, the caps are 972 and 1728 pixels; a
                        // side already within its cap keeps its size.
                        int maxWidth = (int) (metrics.widthPixels * 0.9);
                        int maxHeight = (int) (metrics.heightPixels * 0.9);
                        if (width > maxWidth)
                            params.width = maxWidth;
                        if (height > maxHeight)
                            params.height = maxHeight;
                        window.setAttributes(params);
                        // The listener stays registered until the decor view has a positive width,
                        // so the caps are applied again on each layout pass until then.
                        boolean ready = (width > 0 && height >= 0);
                        if (ready) {
                            // removeOnGlobalLayoutListener exists only from API 16; older versions
                            // use the deprecated removeGlobalOnLayoutListener.
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                dialog.getWindow().getDecorView().getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            } else {
                                dialog.getWindow().getDecorView().getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
                });

        // Ajust divider visibility.
        ListView listView = dialog.getListView();
        // getListView is null unless the dialog shows a list, such as one set through setAdapter.
        if (listView != null) {
            listView.setDivider(null);
            listView.setDividerHeight(0);
        }

        // Return dialog.
        return dialog;
    }

    public final ThemedAlertDialogBuilder setTitleRes(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    public final ThemedAlertDialogBuilder setTitleText(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    /**
     * The layout is inflated with the application context and a null parent, so the root's own
     * layout params are not applied.
     */
    public final ThemedAlertDialogBuilder setViewRes(int layoutId) {
        LayoutInflater li = LayoutInflater.from(context);
        super.setView(li.inflate(layoutId, null));
        return this;
    }
    
    public final ThemedAlertDialogBuilder setViewWithPadding(View v) {
        super.setView(v);
        // The padding replaces any padding the passed view already had, and the margin is read
        // from that view's own resources.
        int margin = (int) v.getResources().getDimension(R.dimen.screen_margin);
        v.setPadding(margin, margin, margin, margin);
        return this;
    }

    public final ThemedAlertDialogBuilder setPositive(int labelId,
            DialogInterface.OnClickListener listener) {
        super.setPositiveButton(labelId, listener);
        return this;
    }

    public final ThemedAlertDialogBuilder setNegative(int labelId,
            DialogInterface.OnClickListener listener) {
        super.setNegativeButton(labelId, listener);
        return this;
    }

    public final ThemedAlertDialogBuilder setMessageRes(int messageId) {
        super.setMessage(messageId);
        return this;
    }

    public final ThemedAlertDialogBuilder setMessageText(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    public final ThemedAlertDialogBuilder setCancelableFlag(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    public final ThemedAlertDialogBuilder setCancelCallback(DialogInterface.OnCancelListener cancel) {
        super.setOnCancelListener(cancel);
        return this;
    }

}

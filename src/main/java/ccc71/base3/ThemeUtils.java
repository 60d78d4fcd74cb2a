/*
 * Themes and scales views by the light or dark app theme, the button theme preference and the
 * application scale, and also runs start-up work in the background and calls an ads class by
 * reflection. scaleViews walks a view tree recursively and is reached through applyScaling,
 * applyScalingWithFlag and applyDialogStyle. The two setButtonIcons overloads pick an icon column
 * per row by theme. checkRootAsync initializes in the background and reports numbered stages back
 * to a TabCallback host, and the ad helpers log instead of throwing when the ads class is absent.
 */
package ccc71.base3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.billing.HueIcons;
import app.support.PurchaseManager;
import app.billing.AppUtils;
import app.support.VersionChecker;
import ccc71.at.ScriptConstants;
import ccc71.at.StartupHelper;
import ccc71.at.at_application;
import ccc71.at.activities.at_version;
import ccc71.at.prefs.AppPrefs;
import ccc71.cpu.ShellRunner;
import ccc71.dialog.ThemedDialog;
import ccc71.colorpicker.YesNoDialog;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.widgets.ccc71_check_box;
import ccc71.utils.widgets.ccc71_easy_button;
import ccc71.utils.widgets.ccc71_firewall_check_box;
import ccc71.utils.widgets.ccc71_info_view;
import ccc71.utils.widgets.ccc71_radio_button;
import ccc71.utils.widgets.ccc71_switch_button;
import ccc71.utils.widgets.ccc71_usage_bar;

import java.lang.reflect.Method;

@SuppressLint("Registered")
public final class ThemeUtils {

    /**
     * Host contract for checkRootAsync; isFinishing is checked before each stage acts on the host,
     * and a host that is also an Activity can show the root warning.
     */
    public interface TabCallback {
        Context getContext();
        void onInitDone(PermissionCallback callback);
        void refreshView();
        void onReady();
        boolean isFinishing();
    }

    /**
     * Runs StartupHelper.ensureInitialized and the version check in a BackgroundTask and reports
     * through progress stages. Stage 0 refreshes the view and may open at_version. Stage 1 may
     * show the root warning.
     */
    static void checkRootAsync(final TabCallback callback) {
        if (! callback.isFinishing())
            new BackgroundTask<Void, Integer, Void>() {
                // Each is written in doInBackground before the publishProgress call whose handler
                // reads it, so that stage sees the value set by this run.
                boolean rootAccess;
                boolean initialized=false;
                boolean versionChanged = false;

                @Override
                protected final Void doInBackground(Void... arg0) {
                    boolean initSuccess = false;
                    try {
                        initSuccess = StartupHelper.ensureInitialized(callback);
                    }
                    catch (Exception e) {
                        Log.e("android_tuner", "Initialization failed", e);
                    }

                    // Without successful initialization versionChanged stays false, and stage 0
                    // only refreshes the view.
                    if (initSuccess) {
                        versionChanged = VersionChecker.checkVersionChanged(callback.getContext());
                    }
                    // Published even when initialization failed or threw, so the host view is
                    // refreshed in every case.
                    publishProgress(0);

                    if (initSuccess) {
                        // A copy of the static flag taken now; later changes to
                        // ShellRunner.suAvailable do not alter what stage 1 reads.
                        rootAccess = ShellRunner.suAvailable;

                        publishProgress(1);
                    }

                    return null;
                }

                @SuppressLint("StringFormatInvalid")
                @Override
                protected final void onProgressUpdate(Integer... status) {
                    switch (status[0]) {
                        case 0:
                            if (! callback.isFinishing()) {
                                callback.refreshView();

                                if (versionChanged) {
                                    Context context = callback.getContext();
                                    try {
                                        String curVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
                                        String saveVersionName = VersionChecker.getInstalledVersion(context);
                                        // The stored version is only rewritten when it differs,
                                        // while the keep-informed check runs whenever
                                        // versionChanged is set; any exception, such as a failed
                                        // package lookup, is swallowed so stage 0 still ends.
                                        if (! saveVersionName.equals(curVersionName)) {
                                            VersionChecker.setInstalledVersion(context, curVersionName);
                                        }
                                            if (VersionChecker.isKeepInformed(context)) {
                                                Intent intent = new Intent(context, at_version.class);
                                                // getContext need not return an Activity, and
                                                // starting an activity from a non-Activity context
                                                // needs FLAG_ACTIVITY_NEW_TASK.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                    } catch (Exception e) {
                                    }

                                }
                            }
                            break;
                        case 1:
                            if (! callback.isFinishing()) {
                                // YesNoDialog needs an Activity, so a host that is only a
                                // TabCallback never shows the root warning.
                                if (rootAccess && callback instanceof Activity) {
                                    new YesNoDialog((Activity)callback, ScriptConstants.defaults.rootWarningId-1, ((Activity)callback).getString(R.string.root_warning, ((Activity)callback).getString(R.string.app_name)), new YesNoDialog.Callback() {
                                        @Override
                                        public final void onResult(boolean ok) {
                                            // Declining clears the static ShellRunner.suAvailable and
                                            // shows a second notice with id -1.
                                            if (! ok) {
                                                new YesNoDialog((Activity)callback, -1, ((Activity)callback).getString(R.string.root_refused_warning, ((Activity)callback).getString(R.string.app_name)), null, false, false);
                                                ShellRunner.suAvailable = false;
                                            }
                                        }
                                    },true, true);
                                }
                            }
                            break;
                        case 2:
                            if (! callback.isFinishing()) {
                                callback.onReady();
                            }
                            break;
                    }
                }

                @Override
                protected final void onPostExecute(Void e) {
                    // When already purchased nothing runs here; otherwise the purchase check's
                    // result calls onReady whatever granted is, if the host is still alive.
                    if (! PurchaseManager.purchased) {
                        PurchaseManager.checkPurchase(callback.getContext(), BaseActivity.removeAdsKey, new PermissionCallback() {
                            @Override
                            public final void onResult(boolean granted) {
                                if (! callback.isFinishing())
                                    callback.onReady();
                            }
                        });
                    }
                }

            }.execute2();
    }

    public static void reset() {
    }

    public static final int[] themeColors = {
            0xFF157AD5,
            0xFF157AD5,
            0xFF157AD5,
            0xFF157AD5,
            0xFF157AD5,
            0xFF157AD5,
            0xFFD51515,
            0xFFD51515,
            0xFF15D515,
            0xFF15D515,
            0xFFF2D500,
            0xFFF2D500
    };

    /**
     * Indexed with buttonTheme minus 1, so theme 1 uses the first entry and theme 13 the trailing
     * 0, which setBackgroundResource treats as no background; theme 0 never reads the array. Odd
     * indexes count as reversed buttons when text color is chosen.
     */
    public static final int[] buttonBackgrounds = {
            R.drawable.buttons_ics,
            R.drawable.buttons_ics_light,
            R.drawable.buttons_ics_engrave,
            R.drawable.buttons_ics_light_engrave,
            R.drawable.buttons_blue,
            R.drawable.buttons_blue_light,
            R.drawable.buttons_red,
            R.drawable.buttons_red_light,
            R.drawable.buttons_green,
            R.drawable.buttons_green_light,
            R.drawable.buttons_orange,
            R.drawable.buttons_orange_light,
            0 //transparent
    };

    /**
     * Set button icons according to the current theme
     */
    public static void setButtonIcons(final Activity act, int[][] buttons) {
        if (buttons == null) return;

        // Each row is a view id, then the dark-theme icon at index 1 and the light-theme icon at
        // index 2, so every row needs at least three entries; rows whose view is not found are
        // skipped.
        int themeIndex = 1;
        boolean lightTheme = at_application.isLightTheme();
        if (lightTheme) {
            themeIndex = 2;
        }

        for (int[] buttonInfo : buttons) {
            View view = act.findViewById(buttonInfo[0]);
            if (view != null) {
                // ImageButton is itself an ImageView and gets the same call; a Button whose icon
                // is 0 loses all compound drawables.
                if (view instanceof ImageButton)
                    ((ImageButton)view).setImageResource(buttonInfo[themeIndex]);
                else if (view instanceof ImageView)
                    ((ImageView)view).setImageResource(buttonInfo[themeIndex]);
                else if (view instanceof Button) {
                    Button b = ((Button)view);
                    if (buttonInfo[themeIndex] == 0)
                        b.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                    else {
                        // Only the first non-null compound slot is replaced, loaded through
                        // HueIcons, and the other slots are kept. A Button with no compound
                        // drawable is left unchanged.
                        Drawable[] drawable = b.getCompoundDrawables();
                        for (int i=0; i<drawable.length; i++) {
                            if (drawable[i] != null) {
                                drawable[i] = HueIcons.loadDrawable(act, buttonInfo[themeIndex]);
                                b.setCompoundDrawablesWithIntrinsicBounds(drawable[0], drawable[1], drawable[2], drawable[3]);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set button icons according to the current theme
     */
    public static void setButtonIcons(final ThemedDialog act, int[][] buttons) {
        if (buttons == null) return;

        // Uses the same row layout as the Activity overload, with views looked up through the
        // dialog.
        int themeIndex = 1;
        boolean lightTheme = at_application.isLightTheme();
        if (lightTheme) {
            themeIndex = 2;
        }

        for (int[] buttonInfo : buttons) {
            View view = act.findViewById(buttonInfo[0]);
            if (view != null) {
                if (view instanceof ImageButton)
                    ((ImageButton)view).setImageResource(buttonInfo[themeIndex]);
                else if (view instanceof ImageView)
                    ((ImageView)view).setImageResource(buttonInfo[themeIndex]);
                else if (view instanceof Button) {
                    Button b = ((Button)view);
                    if (buttonInfo[themeIndex] == 0)
                        b.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                    else {
                        Drawable[] drawable = b.getCompoundDrawables();
                        for (int i=0; i<drawable.length; i++) {
                            if (drawable[i] != null) {
                                // put the icon at the same position as the existing one
                                int[] drawableIds = new int[4];
                                // The other three ids stay 0, so any other compound drawables on
                                // the Button are removed. This resource is set directly rather
                                // than through HueIcons.
                                drawableIds[i] = buttonInfo[themeIndex];
                                b.setCompoundDrawablesWithIntrinsicBounds(drawableIds[0], drawableIds[1], drawableIds[2], drawableIds[3]);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Either id may be missing from view, and that icon is then left alone.
     */
    public static void updateSearchIcons(View view) {
        ImageView image = (ImageView)view.findViewById(R.id.search_button);
        if (image != null) {
            boolean lightTheme = at_application.isLightTheme();
            if (lightTheme)
                image.setImageResource(R.drawable.action_search_light);
            else image.setImageResource(R.drawable.action_search);
        }
        image = (ImageView)view.findViewById(R.id.search_close_btn);
        if (image != null) {
            boolean lightTheme = at_application.isLightTheme();
            if (lightTheme)
                image.setImageResource(R.drawable.navigation_cancel_light);
            else image.setImageResource(R.drawable.navigation_cancel);

        }
    }

    /**
     * The decor view is scaled only when the dialog has a window; title colors are applied either
     * way.
     */
    public static void applyDialogStyle(Context context, Dialog dialog) {
        Window w = dialog.getWindow();
        if (w != null) {
            ViewGroup root = (ViewGroup) w.getDecorView();
            ThemeUtils.applyScaling(context, root);
        }
        ThemedDialog.applyTitleColors(context, dialog);
    }

    public static void applyScaling(final Context context, final ViewGroup view) {
        if (context != null) {
            final float scale = at_application.getScale();
            // Button text gets 70% of the scale: a scale of 20 gives text size 20 and button text
            // 14, both read by setTextSize as scaled pixels.
            scaleViews(context, view, scale, scale*0.7f);
        }
    }

    public static void applyScalingWithFlag(final Context context, final ViewGroup view, boolean flag) {
        final float scale = at_application.getScale();
        // With flag set, ordinary text drops to 80%, so a scale of 20 gives 16 while buttons still
        // get 14.
        scaleViews(context, view, flag ? scale*0.8f : scale, scale*0.7f);
    }

    /**
     * Paddings and margins are in pixels from the display density: 5 at density 1.5 is 7.5,
     * truncated to 7 by the int cast.
     */
    private static void scaleViews(final Context context, ViewGroup view, float textSize, float buttonTextSize) {
        if (view == null) return;

        final float scale = context.getResources().getDisplayMetrics().density;

        int buttonTheme = AppPrefs.getButtonTheme(context);
        boolean lightTheme = at_application.isLightTheme();
        boolean reverseTheme = ! lightTheme;

        int count = view.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = view.getChildAt(i);
            // The listed custom widgets are skipped whole, children included, so their own styling
            // stays as it is.
            if (v instanceof ccc71_usage_bar) {
                continue;
            } else if (v instanceof ccc71_switch_button) {
                continue;
            } else if (v instanceof ccc71_firewall_check_box) {
                continue;
            } else if (v instanceof ccc71_info_view) {
                continue;
            } else if (v instanceof ccc71_radio_button)
                continue;
            else if (v instanceof ccc71_easy_button)
                continue;
            else if (v instanceof ccc71_check_box)
                continue;

            // Order matters: ImageButton falls into the ImageView branch, and Button is tested
            // before TextView because a Button is a TextView.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                scaleViews(context, vg, textSize, buttonTextSize);
            } else if (v instanceof ImageView) {

                // A negative button theme leaves image views untouched; a positive one restyles
                // only views that already have a background.
                if (buttonTheme == 0) {
                    // no button background
                    v.setBackgroundColor(Color.TRANSPARENT);
                } else if (buttonTheme > 0 && ((ImageView)v).getBackground() != null) {

                    v.setBackgroundResource(buttonBackgrounds[buttonTheme - 1]);
                    v.setPadding((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));

                    ViewGroup.LayoutParams layout = v.getLayoutParams();
                    if (layout instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlayout = (ViewGroup.MarginLayoutParams) layout;

                        mlayout.setMargins((int)(1 * scale), (int)(1 * scale), (int)(1 * scale), (int)(1 * scale));

                        if (! ImageButton.class.isInstance(v)) {
                            // Plain ImageViews get a height of 29 dp on wide screens and 25 dp
                            // otherwise; ImageButtons keep theirs.
                            mlayout.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, at_application.isWideScreen() ? 29 : 25, context.getResources().getDisplayMetrics());
                        }
                    }

                }
            } else if (v instanceof Button) {
                Button b = (Button) v;

                // Text is resized for every button theme, but background, padding, margins and
                // text color change only for themes 0 and above.
                b.setTextSize(buttonTextSize);

                if (buttonTheme >= 0) {
                    if (buttonTheme == 0) {
                        // no button background
                        b.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        b.setBackgroundResource(buttonBackgrounds[buttonTheme-1]);
                    }
                    b.setPadding((int)(6 * scale), (int)(6 * scale), (int)(6 * scale), (int)(8 * scale));
                    ViewGroup.LayoutParams layout = v.getLayoutParams();
                    if (layout instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlayout = (ViewGroup.MarginLayoutParams) layout;
                        mlayout.setMargins((int)(2 * scale), (int)(2 * scale), (int)(2 * scale), (int)(2 * scale));
                    }

                    // apply text color when the button style differs from the theme
                    boolean reverseButton = ((buttonTheme-1)%2 != 0);
                    if (reverseButton != reverseTheme) {
                        if (reverseButton) {
                            b.setTextColor(AppUtils.getColorCompat(context, android.R.color.primary_text_light));
                        } else {
                            b.setTextColor(AppUtils.getColorCompat(context, android.R.color.primary_text_dark));
                        }
                    }
                }
            } else if (v instanceof TextView) {
                if (! EditText.class.isInstance(v)) {
                    ((TextView) v).setTextSize(textSize);
                    CharSequence str = ((TextView)v).getText();
                    if (str != null) {
                        String str2 = str.toString();
                        if (str2 != null) {
                            if (str2.contains("http://"))
                                Linkify.addLinks((TextView)v, Linkify.WEB_URLS);
                        }
                    }

                }
            }
        }
    }

    /**
     * Static methods are invoked with a null receiver; if the class or a method is missing, the
     * error is logged and no ads appear. Both calls share one try, so a failed attach skips the
     * interstitial.
     */
    static void loadAds(final Activity activity) {
        try {
            Class<?> enabler = Class.forName("ccc71.ads.AdsEnabler");
            Method setProActivity = enabler.getMethod("attachAdView", Activity.class, boolean.class, int.class, int.class);
            setProActivity.invoke(null, activity, false, R.drawable.at_ads, R.drawable.at_ads_large);
            Method showInterstitial = enabler.getMethod("showInterstitial", Activity.class, boolean.class);
            showInterstitial.invoke(null, activity, false);
        } catch (Exception e) {
            Log.e("android_tuner", "Failed to load ads", e);
        }
    }

    /**
     * Same lookup as loadAds with one call; failures are only logged.
     */
    static void pauseAds(final Activity activity) {
        try {
            Class<?> enabler = Class.forName("ccc71.ads.AdsEnabler");
            Method setProActivity = enabler.getMethod("pauseAdView", Activity.class);
            setProActivity.invoke(null, activity);
        } catch (Exception e) {
            Log.e("android_tuner", "Failed to load ads", e);
        }
    }

    /**
     * Same lookup as loadAds with one call; failures are only logged.
     */
    static void detachAds(final Activity activity) {
        try {
            Class<?> enabler = Class.forName("ccc71.ads.AdsEnabler");
            Method setProActivity = enabler.getMethod("detachAdView", Activity.class);
            setProActivity.invoke(null, activity);
        } catch (Exception e) {
            Log.e("android_tuner", "Failed to unload ads", e);
        }
    }
}

/*
 * Builds a compound button from child views. A full-size inner ccc71_button sits in a frame, with
 * a content layer over it holding a bold title, an accent divider, and a row of icon, text and an
 * optional settings gear. A translucent overlay covers the frame while disabled. The constructor
 * reads android-namespace attributes (text, title, src, action) and the button-style preference to
 * pick the backgrounds, text colors and icons. Clicks land on the inner button and are passed on
 * to the caller's listener with this view as the source. Background requests are redirected to the
 * inner button and the gear.
 */
package ccc71.utils.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.billing.HueIcons;
import app.billing.AppUtils;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.pmw2.R;
import ccc71.base3.ThemeUtils;

/**
 * The easy button is a compound text button that follows the main application color scheme (dark, light, etc.)
 *
 */
public class ccc71_easy_button extends LinearLayout implements View.OnClickListener {

    /**
     * Fills the whole frame behind the content layer; it takes the real clicks and, through the
     * setBackgroundResource override, carries the background.
     */
    private ccc71_button button;
    /**
     * Set by setOnClickListener and called from onClick; the caller never receives the inner
     * button as the source view.
     */
    private OnClickListener clickListener;
    private TextView text;
    private TextView title;
    /**
     * Default colors of the freshly built inner button; title and text use them whenever the
     * button style gives no matching color.
     */
    private ColorStateList textColors;
    private ImageView icon;
    /**
     * Gear button at the end of the text row; it stays GONE unless the android:action attribute is
     * present.
     */
    private ImageButton settings;



    public ccc71_easy_button(Context context) {
        this(context, null);
    }

    /**
     * Also disables the inner button, since that is the view taking clicks, and shows the overlay.
     * The overlay is found by id, so this only works once the constructor has added it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.button.setEnabled(enabled);
        View disabler = findViewById(R.id.disabler);
        disabler.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    public ccc71_easy_button(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Edit mode has no application state, so it assumes the dark theme.
        boolean lightTheme = isInEditMode() ? false : at_application.isLightTheme();

        // fiveDp is 5dp in pixels. At density 2.0 it is 10px, so padding is 20px,
        // small_padding is 10px and the frame's top margin is 30px.
        float fiveDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        int padding = (int)(2 * fiveDp);
        int small_padding = (int)(1 * fiveDp);

        FrameLayout frame = new FrameLayout(context);
        // The frame is added before its params are edited, because only then does it have
        // LinearLayout.LayoutParams to cast and change.
        addView(frame);
        ((LinearLayout.LayoutParams)frame.getLayoutParams()).setMargins(0, (int)(3*fiveDp), 0, 0);
        ((LinearLayout.LayoutParams)frame.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams)frame.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;

        this.button = new ccc71_button(context);
        button.setId(R.id.button);
        frame.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Read right after the button is built, before any style changes, so it holds the button's
        // default text colors.
        textColors = button.getTextColors();

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        frame.addView(buttonLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayout.setPadding(padding, padding, padding, padding);
        // On Lollipop and later the content layer gets the highest Z, so it is drawn above every
        // sibling in the frame, the button included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buttonLayout.setZ(Float.MAX_VALUE);
        }

        this.title = new ccc71_text_view(context);
        title.setId(R.id.title);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        buttonLayout.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ccc71_gradient_view divider = new ccc71_gradient_view(context);
        // A 1px-high accent line with a bottom margin of small_padding before the icon row.
        buttonLayout.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        ((LinearLayout.LayoutParams)divider.getLayoutParams()).setMargins(0, 0, 0, small_padding);

        LinearLayout textLayout = new LinearLayout(context);
        buttonLayout.addView(textLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.icon = new ImageView(context);
        icon.setId(R.id.src);
        textLayout.addView(icon, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams)icon.getLayoutParams()).setMargins(0, 0, padding, 0);
        ((LinearLayout.LayoutParams)icon.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;

        this.text = new ccc71_text_view(context);
        text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        text.setId(R.id.text);
        text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        // Weight 1 lets the text take the width left between the icon and the settings button.
        textLayout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        this.settings = new ImageButton(context);
        settings.setId(R.id.settings);
        settings.setPadding(padding, padding, padding, padding);

        // Edit mode and the non-action-icon setting use the plain settings drawable; otherwise the
        // action icon matches the light or dark theme.
        if (isInEditMode() || !at_application.useActionIcons()) {
            settings.setImageResource(R.drawable.settings);
        } else {
            if (lightTheme)
                settings.setImageResource(R.drawable.ic_action_settings_light);
            else
                settings.setImageResource(R.drawable.ic_action_settings);
        }
        textLayout.addView(settings, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams)settings.getLayoutParams()).setMargins(padding, 0, 0, 0);
        ((LinearLayout.LayoutParams)settings.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        settings.setVisibility(View.GONE);

        // Translucent black overlay over the whole frame. setEnabled shows it while disabled and
        // finds it by this id.
        View disabler = new View(context);
        disabler.setId(R.id.disabler);
        disabler.setBackgroundColor(0x70000000);
        disabler.setVisibility(GONE);
        frame.addView(disabler, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        this.requestLayout();

        // Button style from preferences: 0 gives the empty background, n > 0 picks
        // buttonBackgrounds[n - 1], and a negative value sets no background. Edit mode acts as 0.
        int theme = isInEditMode() ? 0 : AppPrefs.getButtonStyle(context);
        int textColor = 0;
        if (theme > 0) {
            // Odd styles are dark and even ones light: style 1 gives 0 % 2 = 0 (dark), style 2
            // gives 1 (light). A text color is forced only when the style's shade matches the app
            // theme; otherwise textColor stays 0 and the button's own colors are kept.
            boolean themeLight = (((theme - 1) % 2) != 0);
            if (themeLight == lightTheme) {
                if (themeLight)
                    textColor = AppUtils.getColorCompat(context, android.R.color.primary_text_light);
                else
                    textColor = AppUtils.getColorCompat(context, android.R.color.primary_text_dark);
            }
        }

        // This goes through the override below, so the background lands on the inner button and
        // the gear, which must already exist at this point.
        if (theme == 0) {
            setBackgroundResource(R.drawable.empty);
        } else if (theme > 0) {
            setBackgroundResource(ThemeUtils.buttonBackgrounds[theme-1]);
        }

        int res = 0;
        int text_res = 0;
        String title_str = null;
        String action_str = null;

        // Without attrs (the one-argument constructor), title_str stays null and all of the text,
        // title and icon setup below is skipped.
        if (attrs != null) {
            text_res = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", R.string.text_n_a);
            // A missing title falls back to the text_n_a string, so title_str is always non-null
            // whenever attrs is present.
            int title_res = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", R.string.text_n_a);
            title_str = context.getString(title_res);
            res = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", R.drawable.icon);
            // An unresolvable src returns the default icon id. In that case a raw value starting
            // with '?' is treated as a theme attribute id and resolved through the theme.
            if (res == R.drawable.icon) {
                String src = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
                if (src != null && src.startsWith("?")) {
                    src = src.substring(1);
                    // resolve the theme attribute to its drawable
                    int source_resource = AppUtils.parseIntOr(src, -1);
                    int[] attrsArray = new int[] {source_resource};
                    TypedArray ta = context.getTheme().obtainStyledAttributes(attrsArray);
                    // Resolves to 0 when the theme does not define the attribute. The TypedArray
                    // is recycled right after this single read.
                    res = ta.getResourceId(0, 0);
                    ta.recycle();
                }
            }
            action_str = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "action");

        }


        if (title_str != null) {
            // The preference to hide icons is skipped in edit mode, so the designer always shows
            // the icon.
            boolean hide_icon = (!isInEditMode() && AppPrefs.hideButtonIcons(context));
            if (action_str != null) {
                settings.setVisibility(View.VISIBLE);
                // 32dp square, which is 64px at density 2.
                settings.getLayoutParams().width = (int)(32*getResources().getDisplayMetrics().density);
                settings.getLayoutParams().height = (int)(32*getResources().getDisplayMetrics().density);
                // Copied into a final local so the anonymous listener can capture it.
                final String action = action_str;
                settings.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Context context = getContext();
                        Intent intent = new Intent(context, at_settings.class);
                        intent.putExtra(":android:show_fragment", action);
                        // startActivity from a context that is not an Activity requires
                        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
                        if (!(context instanceof Activity)) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                });
            }
            // Text is 0.7 and title 0.8 of the scale, in the default sp unit: with edit mode's 12
            // that gives 8.4 and 9.6.
            float scale;
            if (isInEditMode())
                scale = 12;
            else
                scale = at_application.getScale();
            if (text_res != -1)
                text.setText(text_res);
            else
                text.setText("");
            text.setTextSize(0.7f*scale);
            if (textColor != 0)
                text.setTextColor(textColor);
            else
                text.setTextColor(textColors);

            title.setText(title_str);
            title.setTextSize(scale*0.8f);
            if (textColor != 0)
                title.setTextColor(textColor);
            else
                title.setTextColor(textColors);

            // When hidden, the icon is neither loaded nor resized.
            if (hide_icon) {
                this.icon.setVisibility(View.INVISIBLE);
            }
            else {
                // Hue icons are tinted through HueIcons, either as accent icons or hue icons
                // depending on the action-icon setting; otherwise the raw resource is shown.
                if (!isInEditMode() && at_application.useHueIcons()) {
                    if (at_application.useActionIcons())
                        HueIcons.setAccentIcon(icon, res);
                    else
                        HueIcons.setHueIcon(context, icon, res);
                }
                else
                    icon.setImageResource(res);
                icon.getLayoutParams().width = (int)(32*getResources().getDisplayMetrics().density);
                icon.getLayoutParams().height = (int)(32*getResources().getDisplayMetrics().density);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation of 5dp, which is 10px at density 2.
            float z = getResources().getDisplayMetrics().density*5;
            setZ(z);
        }
    }

    /**
     * The caller's listener is only stored. The inner button gets this view as its listener, and
     * onClick passes clicks on.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        button.setOnClickListener(this);
    }

    /**
     * Never gives this layout a background; the request goes to the inner button and the gear. The
     * null checks cover calls that arrive before the constructor has created them.
     */
    @Override
    public void setBackgroundResource(int resid) {
        if (button != null)
            button.setBackgroundResource(resid);
        if (settings != null)
            settings.setBackgroundResource(resid);
    }

    /**
     * Reports this compound view, not the inner button, as the clicked view; with no listener
     * stored, the click is dropped.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null) clickListener.onClick(this);

    }
}

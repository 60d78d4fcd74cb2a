/*
 * Applies the current theme and font scale to activity and dialog views, and also starts the
 * asynchronous initialization and the ad calls. The light-theme flag from at_application selects
 * icon columns in the icon setters. The button style preference and font scale drive applyTheme,
 * which recursively restyles image views, buttons and text views under a group. themeViews,
 * themeViewsScaled and themeDialog compute scales or find the group and delegate to it. initAll
 * hands an InitListener to InitTask, and the ad methods call a class loaded by name, so its
 * absence only produces a log entry.
 */
package ccc71.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;

import app.billing.AppUtils;
import app.billing.HueIcons;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.dialog.ThemedDialog;
import ccc71.pmw2.R;
import ccc71.utils.widgets.ccc71_button;
import ccc71.utils.widgets.ccc71_check_box;
import ccc71.utils.widgets.ccc71_easy_button;
import ccc71.utils.widgets.ccc71_firewall_check_box;
import ccc71.utils.widgets.ccc71_info_view;
import ccc71.utils.widgets.ccc71_radio_button;
import ccc71.utils.widgets.ccc71_switch_button;
import ccc71.utils.widgets.ccc71_text_view;
import ccc71.utils.widgets.ccc71_usage_bar;

@SuppressLint("Registered")
public final class ThemeHelper {

	/**
	 * Contract InitTask relies on: getContext supplies the Context for version and billing work,
	 * isFinishing guards each UI step, onBeforeInit runs on progress 0 and onInitFinished runs
	 * when initialization completes.
	 */
	public interface InitListener {
		void onBeforeInit();
		void onResult(Callback callback);
		void onInitFinished();

		Context getContext();
		boolean isFinishing();
	};

	/**
	 * Starts the asynchronous initialization for the listener
	 */
	static void initAll(final InitListener listener) {
		// A listener that is already finishing gets no task, so none of its callbacks run.
		Log.d("android_tuner", "at_activity.initAll("+listener+", "+listener.isFinishing()+");");

		if (listener.isFinishing()) {
			return;
		}
		// launch async task
		new InitTask (listener).execute2(new Void[0]);
	}

	/**
	 * Theme all button(s) according to the current theme
	 * @param act our activity
	 * @param buttons List of all buttons to theme
	 */
	public static void setButtonIcons(final Activity act, final int[][] buttons) {
		if (buttons == null) return;
		// Each row is {view id, dark-theme icon, light-theme icon}; the light theme picks column
		// 2, otherwise column 1.
		final int index;
		if (at_application.isLightTheme())
			index = 2;
		else
			index = 1;

		for (final int[] btn : buttons) {
			final View button = act.findViewById(btn[0]);
			if (button != null) {
				if (button instanceof ImageButton) {
					((ImageButton) button).setImageResource(btn[index]);
				} else if (button instanceof ImageView) {
					((ImageView) button).setImageResource(btn[index]);
				} else if (button instanceof Button) {
					final Button b = (Button) button;
					// A zero icon id clears all four compound drawables of the button.
					if (btn[index] != 0) {
						final Drawable[] icons = b.getCompoundDrawables();
						// Only the first occupied slot, in left, top, right, bottom order, gets
						// the drawable from HueIcons.loadDrawable; the other existing drawables
						// are passed back unchanged.
						for (int i=0; i<icons.length; i++) {
							if (icons[i] != null) {
								icons[i] = HueIcons.loadDrawable(act, btn[index]);
								b.setCompoundDrawablesWithIntrinsicBounds(icons[0], icons[1], icons[2], icons[3]);
								break;
							}
						}
					} else {
						b.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
					}

				}
			}
		}
	}

	/**
	 * Theme all button(s) according to the current theme
	 * @param act dialog holding the buttons
	 * @param buttons List of all buttons to theme
	 */
	public static void setCompoundIcons(final ThemedDialog act, final int[][] buttons) {
		if (buttons == null) return;
		final int index;
		if (at_application.isLightTheme())
			index = 2;
		else
			index = 1;

		for (final int[] btn : buttons) {
			final View button = act.findViewById(btn[0]);
			if (button != null) {
				if (button instanceof ImageButton) {
					((ImageButton) button).setImageResource(btn[index]);
				} else if (button instanceof ImageView) {
					((ImageView) button).setImageResource(btn[index]);
				} else if (button instanceof Button) {
					final Button b = (Button) button;
					if (btn[index] != 0) {
						final Drawable[] icons = b.getCompoundDrawables();
						for (int i=0; i<icons.length; i++) {
							if (icons[i] != null) {
								// Unlike setButtonIcons, a fresh id array is built, so the other
								// slots are cleared: a button with icons at left and top ends up
								// with {res, 0, 0, 0}, keeping only the left one.
								int[] icon = new int[4];
								icon[i] = btn[index];
								b.setCompoundDrawablesWithIntrinsicBounds(icon[0], icon[1], icon[2], icon[3]);
								break;
							}
						}
					} else {
						b.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
					}

				}
			}
		}
	}

	/**
	 * Set search action bar icons according to the selected theme
	 * @param searchBar The search toolbar to theme
	 */
	public static void setSearchIcons(final View searchBar) {
		// Each of the two icons is set on its own; a missing view is only logged and does not stop
		// the other.
		ImageView img = searchBar.findViewById(R.id.search_button);
		if (img != null) {
			if (at_application.isLightTheme())
				img.setImageResource(R.drawable.action_search_light);
			else
				img.setImageResource(R.drawable.action_search);
		} else {
			Log.w("android_tuner", "Cannot set search icon, view not found");
		}
		img = searchBar.findViewById(R.id.search_close_btn);
		if (img != null) {
			if (at_application.isLightTheme())
				img.setImageResource(R.drawable.navigation_cancel_light);
			else
				img.setImageResource(R.drawable.navigation_cancel);
		} else {
			Log.w("android_tuner", "Cannot set search close icon, view not found");
		}
	}

	/**
	 * Theme all views for the specified dialog
	 * @param ctx Our context, used for theming
	 * @param dlg Dialog
	 */
	public static void themeDialog(Context ctx, Dialog dlg) {
		// theme all views
		ViewGroup vg;
		// Without a window only the title colors are applied.
		if (dlg.getWindow() != null)
			vg = (ViewGroup) dlg.getWindow().getDecorView();
		else
			vg = null;

		if (vg != null) {
			themeViews(ctx, vg);
		}
		ThemedDialog.applyTitleColors(ctx, dlg);
	}

	public static void reset() {
	}

	/**
	 * Theme all views of the group
	 * @param ctx Our context, used for theming
	 * @param vg View group whose children are themed
	 */
	public static void themeViews(Context ctx, ViewGroup vg) {
		if (ctx == null) {
			return;
		}

		// Headers use the full font scale and other text 70% of it; with a scale of 20, text views
		// get 20 and buttons 14, both in sp through setTextSize.
		float fontScaleFactor = at_application.getFontScale();
		float headerScale = fontScaleFactor;
		float otherScale = fontScaleFactor*0.7f;
		applyTheme(ctx, vg, headerScale, otherScale);
	}

	static void themeViewsScaled(Context ctx, ViewGroup vg, boolean small) {
		float fontScaleFactor = at_application.getFontScale();
		float headerScale = fontScaleFactor;
		// small shrinks only headers: a scale of 20 gives headers 16 while other text stays at 14.
		if (small) {
			headerScale *= 0.8f;
		}
		float otherScale = fontScaleFactor*0.7f;

		applyTheme(ctx, vg, headerScale, otherScale);
	}

	/**
	 * Indexed by the button style preference minus one. Dark and light variants alternate, so odd
	 * positions hold the light versions, and style 13 reaches the trailing 0.
	 */
	public static final int [] buttonBackgrounds = {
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
			0
	};

	/**
	 * Twelve opaque ARGB values: the first six are identical, then the rest come in equal adjacent
	 * pairs.
	 */
	public static final int [] colors = {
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
			0xFFF2D500,
	};

	/**
	 * Walks the view tree depth first. The style index from AppPrefs chooses the background: 0
	 * makes backgrounds transparent, a positive value selects buttonBackgrounds[index-1], and a
	 * negative value leaves backgrounds alone while text sizes are still applied.
	 */
	private static void applyTheme(Context ctx, ViewGroup vg, float headerScale, float otherScale) {
		if (vg == null) {
			return;
		}

		Resources res = ctx.getResources();
		// Pixel sizes below are dp values times density: 5 dp of padding becomes 10 px at density
		// 2.0.
		float dp = res.getDisplayMetrics().density;

		int index = AppPrefs.getButtonStyle(ctx);
		boolean dark = !at_application.isLightTheme();

		int count = vg.getChildCount();
		for (int idx = 0; idx < count; ++idx) {
			final View child = vg.getChildAt(idx);
			// Custom widgets are checked before ViewGroup, so they are neither restyled nor
			// descended into, even when they have children.
			if (child instanceof ccc71_usage_bar
					|| child instanceof ccc71_switch_button
					|| child instanceof ccc71_firewall_check_box
					|| child instanceof ccc71_info_view
							|| child instanceof ccc71_radio_button
							|| child instanceof ccc71_button
							|| child instanceof ccc71_text_view
							|| child instanceof ccc71_easy_button
							|| child instanceof ccc71_check_box
					) {
				// leave it alone
			} else if (child instanceof ViewGroup) {
				// recursive call
				applyTheme(ctx, (ViewGroup) child, headerScale, otherScale);
			} else if (child instanceof ImageView) {
				ImageView i = (ImageView) child;
				if (index == 0) {
					Log.v("android_tuner", "Theming image view "+child.getId());
					i.setBackgroundColor(0);
				} else if (index > 0) {
					Log.v("android_tuner", "Theming image view "+child.getId());
					// Only image views that already have a background get the button background,
					// padding and margins; image views without a background are left as they are.
					if (i.getBackground() != null) {
						i.setBackgroundResource(buttonBackgrounds[index-1]);
						int innerPadding = (int) (5*dp);
						i.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
						ViewGroup.LayoutParams layout_paras = child.getLayoutParams();
						if (layout_paras instanceof ViewGroup.MarginLayoutParams) {
							ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout_paras;
							int outerMargins = (int) (1*dp);
							params.setMargins(outerMargins,outerMargins,outerMargins,outerMargins);
							// ImageButton extends ImageView, so this keeps image buttons at their
							// own height while other image views get 25 dp, or 29 dp on wide
							// screens.
							if (!ImageButton.class.isInstance(child))
								params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										(at_application.isWideScreen()?29 :25), ctx.getResources().getDisplayMetrics());
						}
					}
				}
			} else if (child instanceof Button) {
				Log.v("android_tuner", "Theming button view "+child.getId());
				Button b = (Button) child;
				b.setTextSize(otherScale);
				if (index >= 0) {
					if (index == 0) {
						b.setBackgroundColor(0);
					} else {
						b.setBackgroundResource(buttonBackgrounds[index-1]);
					}
					int innerPadding = (int) (6*dp);
					int innerPaddingTB = (int) (8*dp);
					b.setPadding(innerPadding, innerPadding, innerPadding, innerPaddingTB);
					ViewGroup.LayoutParams buttons_paras = child.getLayoutParams();
					if (buttons_paras instanceof ViewGroup.MarginLayoutParams) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) buttons_paras;
						int outerMargins = (int) (2*dp);
						params.setMargins(outerMargins,outerMargins,outerMargins,outerMargins);
					}

					// pick the text color that fits the button background
					boolean lightButton = (index-1)%2 != 0;
					// lightButton is true at odd array positions: style 2 uses entry 1, and 1%2 is
					// 1; for style 0, (0-1)%2 is -1 in Java, so it also counts as light. The color
					// changes only when lightButton and dark differ, meaning a light button in the
					// light theme gets primary_text_light and a dark button in the dark theme gets
					// primary_text_dark; other pairs keep their color.
					if (lightButton != dark) {
						if (lightButton) {
							b.setTextColor(AppUtils.getColorCompat(ctx, android.R.color.primary_text_light));
						} else {
							b.setTextColor(AppUtils.getColorCompat(ctx, android.R.color.primary_text_dark));
						}
					}
				}
			} else if (child instanceof TextView && !EditText.class.isInstance(child)) {
				// Buttons are TextViews but were handled above, so this branch reaches only plain
				// text views; EditText is excluded and keeps its own text size.
				Log.v("android_tuner", "Theming text view "+child.getId());
				TextView txt = (TextView) child;
				txt.setTextSize(headerScale);
				CharSequence title = txt.getText();
				if (title != null && title.toString().contains("http://")) {
					Linkify.addLinks(txt, Linkify.WEB_URLS);
				}
			}
		}
	}

	/**
	 * The ads class is found by name through reflection; a missing class or method, or a failing
	 * call, only produces a log entry. The ad view is attached first, then an interstitial is
	 * requested.
	 */
	static void showAds(final Activity act) {
		try {
			Class<?> ads = Class.forName("ccc71.ads.AdsEnabler");
			Method attach = ads.getMethod("attachAdView", Activity.class, boolean.class, int.class, int.class);
			attach.invoke(null, act, false, R.drawable.at_ads,
					R.drawable.at_ads_large);

			Method intt = ads.getMethod("showInterstitial", Activity.class, boolean.class);
			intt.invoke(null, act, false);
		}catch (Exception e) {
			Log.e("android_tuner", "Failed to load ads", e);
		}

	}

	/**
	 * Same reflective lookup as showAds; pauses the attached ad view.
	 */
	static void pauseAds(final Activity act) {
		try {
			Class<?> ads = Class.forName("ccc71.ads.AdsEnabler");
			Method attach = ads.getMethod("pauseAdView", Activity.class);
			attach.invoke(null, act);
		}catch (Exception e) {
			Log.e("android_tuner", "Failed to load ads", e);
		}
	}

	/**
	 * Same pattern; detaching failures are logged and otherwise ignored.
	 */
	static void hideAds(final Activity act) {
		try {
			Class<?> ads = Class.forName("ccc71.ads.AdsEnabler");
			Method detach = ads.getMethod("detachAdView", Activity.class);
			detach.invoke(null, act);
		}catch (Exception e) {
			Log.e("android_tuner", "Failed to unload ads", e);
		}
	}
}

/*
 * Builds recoloured icons and simple coloured drawables from the app's accent colour. The main
 * path starts in setHueIconAsync. It tags an ImageView with its pending BackgroundTask, icon id
 * and colour, runs buildHueDrawable through that task, and applies the result only if the tag
 * still names the same task. buildHueDrawable looks in an in-memory SparseArray and then the icon
 * database under the key "hue.<id>" before hue-shifting the bitmap pixel by pixel, and it stores
 * new accent-colour results in both places; clearCache empties both. Other helpers tint resources
 * to a flat colour, compose launcher icons and make framed rectangle drawables.
 */
package app.billing;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import ccc71.at.at_application;
import android.support.v4.content.ContextCompat;
import ccc71.database.PackageIconDatabase;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;

import java.lang.reflect.Method;

/**
 * Utility methods for creating tinted/hue-shifted icons
 */
public final class HueIcons {

    /**
     * Accent-coloured drawables keyed only by icon resource id. Entries don't record the colour
     * they were built with, so after the accent colour changes they stay in use until clearCache
     * runs.
     */
    private static SparseArray<BitmapDrawable> drawableCache = new SparseArray<>();

    /**
     * Returns null instead of throwing when the resource can't be loaded, so callers must check
     * the result. The framework getDrawable is used from Lollipop on, and the support library
     * before that.
     */
    public static Drawable loadDrawable(Context context, int iconId) {
        try {
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
               return context.getDrawable(iconId);
           else
               return ContextCompat.getDrawable(context, iconId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stacks a shadow rectangle under the coloured one, with the shadow colour passed through
     * AppUtils.adjustColor with a step of 80 on light themes and -80 otherwise. width insets both
     * layers at top and bottom, and the front layer gets one extra pixel on every side so a
     * one-pixel shadow edge shows around it. For example, width 0 leaves the shadow full size and
     * insets the front rect by 1 all round.
     */
    public static Drawable createFrameDrawable(int color, int alpha, int width) {
        ShapeDrawable rect = new ShapeDrawable(new RectShape());
        rect.getPaint().setColor(color);
        rect.setAlpha(alpha);

        int shadowStep = (at_application.isLightTheme() ? 80 : -80);
        ShapeDrawable shadow = new ShapeDrawable(new RectShape());
        shadow.getPaint().setColor(AppUtils.adjustColor(color, shadowStep));
        shadow.setAlpha(alpha);

        Drawable[] layers = new Drawable[] {shadow, rect};
        LayerDrawable layerDrawable = new LayerDrawable(layers);

        layerDrawable.setLayerInset(0, 0, width, 0, width);
        layerDrawable.setLayerInset(1, 1, width + 1, 1, width + 1);
        return layerDrawable;
    }

    public static Drawable createAccentDrawable() {
        ShapeDrawable rect = new ShapeDrawable(new RectShape());
        rect.getPaint().setColor(at_application.getHueColor());
        return rect;
    }

    /**
     * Uses the colour as is on light themes; on dark themes each RGB channel is halved and alpha
     * forced to 255, so 0xFF80C040 becomes 0xFF406020.
     */
    public static Drawable createShadedDrawable(int color) {
        if (at_application.isLightTheme())
            return createFrameDrawable(color, 255, 0);
        else
            return createFrameDrawable(Color.argb(255, Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2), 255, 0);
    }

    /**
     * Mirror of createShadedDrawable: halved channels on light themes, the unchanged colour on
     * dark ones.
     */
    public static Drawable createLightDrawable(int color) {
        if (at_application.isLightTheme())
            return createFrameDrawable(Color.argb(255, Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2), 255, 0);
        else
            return createFrameDrawable(color, 255, 0);
    }

    /**
     * Keeps the saturation and value of the given colour but takes the hue from the accent colour.
     * The result is always opaque because HSVToColor is given no alpha.
     */
    public static int applyAccentHue(int color) {
        int hue = at_application.getHueColor();
        float[] hsv = new float[3];
        Color.colorToHSV(hue, hsv);

        float[] icon_hsv = new float[3];
        Color.colorToHSV(color, icon_hsv);
        hsv[1] = icon_hsv[1];
        hsv[2] =icon_hsv[2];

        return Color.HSVToColor(hsv);
    }


    /**
     * Tints the whole icon through the view's colour filter, which uses SRC_ATOP mode, instead of
     * building a new bitmap.
     */
    public static void setAccentIcon(ImageView imageView, int iconId) {
        imageView.setImageResource(iconId);
        imageView.setColorFilter(at_application.getHueColor());
    }

    /**
     * A colour of 0 means the accent colour, because buildHueDrawable substitutes it.
     */
    public static void setHueIcon(Context context, final ImageView imageView, final int iconId) {
        setHueIconAsync(context, imageView, iconId, 0);
    }

    /**
     * With the tag gone, the next setHueIconAsync starts a fresh task even for the same icon and
     * colour. A pending task's onPostExecute also finds no tag and drops its result.
     */
    public static void clearHueTag(ImageView imageView) {
        imageView.setTag(R.id.tag_hue, null);
    }

    /**
     * The view's tag_hue tag holds {task, iconId, color}. A repeat request for the same icon and
     * colour returns at once. A different request cancels the older task and clears the image so
     * the stale icon isn't shown while the new one is built.
     */
    public static void setHueIconAsync(final Context context, final ImageView imageView, final int iconId, final int color) {
        // Icon id 0 is refused and logged with a stack trace that shows the caller.
        if (iconId == 0) {
            Log.w("android_tuner", "Trying to set 0 icon",new Exception());
            return;
        }
        final Object currentHueTag = imageView.getTag(R.id.tag_hue);
        if (currentHueTag != null) {
            Object[] hueTag = (Object[])currentHueTag;
            BackgroundTask oldTask = (BackgroundTask)hueTag[0];
            int oldIconId = (Integer)hueTag[1];
            int oldColor = (Integer)hueTag[2];
            if (oldIconId != iconId || oldColor != color) {
                if (oldTask != null) {
                    // The running build notices this through its future.isCancelled() checks in
                    // hueShiftBitmap and buildHueDrawable, which stop the pixel loop and skip
                    // caching.
                    oldTask.cancel(false);
                    Log.v("android_tuner", "Clearing hue icon " + iconId);
                    imageView.setImageDrawable(null);
                }
            } else {
                return;
            }
        }

        final BackgroundTask<Void, Void, Void> myThis = new BackgroundTask<Void, Void, Void>() {

            BitmapDrawable hueDrawable;
            @Override
            public final Void doInBackground(Void... params) {
                // Passing the task lets hueShiftBitmap stop early and buildHueDrawable skip
                // caching once it is cancelled.
                hueDrawable = buildHueDrawable(context, iconId, color, this);
                return null;
            }

            @Override
            public final void onPostExecute(Void result) {
                final Object currentHueTag = imageView.getTag(R.id.tag_hue);
                // clearHueTag may have removed the tag in the meantime, in which case the result
                // is dropped.
                if (!(currentHueTag instanceof Object[])) return;
                Object[] hueTag = (Object[])currentHueTag;
                BackgroundTask newTask = (BackgroundTask)hueTag[0];
                // Only the task recorded in the view's current tag may set the image, so a reused
                // view never shows an icon from an earlier request.
                if (newTask != this || future.isCancelled()) {
                    Log.v("android_tuner", "Not updating hue icon " + iconId + " - already changed or cancelled");
                    return;
                }
                // A view that has been detached from its parent is left untouched.
                if (imageView.getParent() != null) {
                    Log.v("android_tuner", "Updating hue icon " + iconId + " / " + imageView);
                    imageView.setImageDrawable(hueDrawable);
                    imageView.invalidate();
                }
            }

        };
        // onPostExecute compares this first entry with itself, so the image is updated only when
        // the value returned by executeSerial is that same task.
        imageView.setTag(R.id.tag_hue, new Object[] {myThis.executeSerial(), iconId, color});
    }

    /**
     * Deletes every icon row whose package matches GLOB hue*, which covers the hue.<id> keys
     * written by buildHueDrawable, then empties the memory cache. A failed delete is only logged,
     * and the memory cache is still cleared.
     */
    public static void clearCache(Context context) {
        PackageIconDatabase db = new PackageIconDatabase(context, null);
        try {
            int nb = db.getDatabase().delete("icons", "package GLOB 'hue*'", null);
            Log.v("android_tuner", "Removed "+ nb+ " hue drawables");
        } catch (Exception e) {
            Log.e("android_tuner","Failed to delete hue drawables", e);
        }
        db.close2();
        drawableCache.clear();
    }

    /**
     * Flat tint in the accent colour, unlike getTintedDrawable, which hue-shifts.
     */
    public static BitmapDrawable getHueDrawable(Context context, int icon)
    {
        return HueIcons.tintDrawable(context, icon, at_application.getHueColor());
    }

    /**
     * Composes a launcher icon on a fixed background colour. A tint of -1 keeps the icon's own
     * colours, and any other value paints its visible pixels flat in that RGB. From Android O it
     * builds an adaptive bitmap and renders it back through Icon's non-public loadDrawableInner.
     * Before O, or if that fails, it draws a circle-backed bitmap at the launcher's large icon
     * size.
     */
    public static Bitmap createLauncherIcon(Context context, int icon, int tint)
    {
        Drawable iconDrawable = HueIcons.loadDrawable(context, icon);
        Bitmap b = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Icon iconBitmap = null;
            if (iconDrawable != null) {
                float density = context.getResources().getDisplayMetrics().density;
                // Adaptive icon layers are 108dp with the inner 72dp visible, so the 18dp offset
                // centres the icon, and a further 10dp inset on each side shrinks it to 52dp. At
                // density 2 this gives a 216px bitmap with icon bounds 56..160.
                int ADAPTIVE_ICON_SIZE = (int)(108*density);
                int ICON_SIZE = (int)(72*density);
                int FALLOUT_SIZE = (int)(18*density);
                int GRADIENT_SIZE = (int)(10*density);
                b = Bitmap.createBitmap(ADAPTIVE_ICON_SIZE,  ADAPTIVE_ICON_SIZE, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                canvas.drawColor(0xFF00BE21);
                if (tint != -1) {
                    // The RGB rows ignore the source colour and emit the tint's red, green and
                    // blue as constant offsets, while alpha passes through. The shape keeps its
                    // outline but becomes one solid colour.
                    float colorTransform[] = {
                            0, 0, 0, 0, (tint & 0xFF0000) >> 16,
                            0, 0, 0, 0, (tint & 0xFF00) >> 8,
                            0, 0, 0, 0, tint & 0xFF,
                            0, 0, 0, 1, 0};

                    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorTransform);
                    iconDrawable.setColorFilter(colorFilter);
                }
                iconDrawable.setBounds(FALLOUT_SIZE + GRADIENT_SIZE, FALLOUT_SIZE + GRADIENT_SIZE, FALLOUT_SIZE + ICON_SIZE - GRADIENT_SIZE, FALLOUT_SIZE + ICON_SIZE - GRADIENT_SIZE);
                iconDrawable.draw(canvas);
                // The filter is removed after drawing so the drawable is left as it was found.
                iconDrawable.setColorFilter(null);
                iconBitmap = Icon.createWithAdaptiveBitmap(b);
            } else {
                iconBitmap = Icon.createWithResource(context, icon);
            }
            if (iconBitmap != null) {
                try {
                    // loadDrawableInner is reached by reflection because it is not public API. Any
                    // Throwable here is logged and the drawing path below is used instead.
                    Method drawableMethod = iconBitmap.getClass().getDeclaredMethod("loadDrawableInner", Context.class);
                    drawableMethod.setAccessible(true);
                    iconDrawable = (Drawable) drawableMethod.invoke(iconBitmap, context);
                    b = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(b);
                    iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
                    iconDrawable.draw(canvas);
                    return b;
                } catch (Throwable e1) {
                    Log.w("android_tuner", "Failed to get adaptative icon", e1);
                }
            }
        }


        if (iconDrawable != null) {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            // The icon takes iconSize/1.5 and starts at a margin of iconSize/6, which centres it.
            // For example, size 96 gives margin 16 and bounds 16..80 on a circle of radius 48.
            int iconSize = activityManager.getLauncherLargeIconSize();
            final double iconScale = 1.5;
            int iconMargin = iconSize / 6;
            // Bitmap converter
            b = Bitmap.createBitmap(iconSize,  iconSize, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            /* small circle */
            int origin = iconSize / 2;
            Paint circlePaint = new Paint();
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(0xFF00BE21);
            c.drawCircle(origin, origin, origin, circlePaint);
            /* icon */
            iconDrawable.setBounds(iconMargin, iconMargin, (int)(iconSize / iconScale) + iconMargin, (int)(iconSize / iconScale) + iconMargin);
            if (tint != -1) {
                float colorTransform[] = {
                        0, 0, 0, 0, (tint & 0xFF0000) >> 16,
                        0, 0, 0, 0, (tint & 0xFF00) >> 8,
                        0, 0, 0, 0, tint & 0xFF,
                        0, 0, 0, 1, 0};
                ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorTransform);
                iconDrawable.setColorFilter(colorFilter);
            }
            iconDrawable.draw(c);
            iconDrawable.setColorFilter(null);
            return b;
        }
        return null;
    }

    /**
     * Draws the resource at its intrinsic size with every visible pixel set to the tint's RGB,
     * keeping its alpha. If the resource can't be loaded, an empty BitmapDrawable is returned
     * rather than null.
     */
    public static BitmapDrawable tintDrawable(Context context, int icon, int tint)
    {
        BitmapDrawable newDrawable = null;
        Drawable bd = HueIcons.loadDrawable(context, icon);
        if (bd != null) {
            Bitmap srcBmp = Bitmap.createBitmap(bd.getIntrinsicWidth(), bd.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(srcBmp);

            float colorTransform[] = {
                    0, 0, 0, 0, (tint & 0xFF0000) >> 16,
                    0, 0, 0, 0, (tint & 0xFF00) >> 8,
                    0, 0, 0, 0, tint & 0xFF,
                    0, 0, 0, 1, 0};

            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorTransform);
            bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
            bd.setColorFilter(colorFilter);
            bd.draw(canvas);
            bd.setColorFilter(null);
            newDrawable = new BitmapDrawable(context.getResources(), srcBmp);
        }

        if (newDrawable == null) {
            newDrawable = new BitmapDrawable();
        }
        return newDrawable;
    }

    /**
     * Colour 0 selects the accent colour, so this result is cached.
     */
    public static BitmapDrawable getTintedDrawable(Context context, int icon) {
        return buildHueDrawable(context, icon, 0, null);
    }

    public static BitmapDrawable getTintedDrawableWithColor(Context context, int icon, int tint) {
        return buildHueDrawable(context, icon, tint, null);
    }

    /**
     * Returns the accent-coloured icon from memory or the database when present. Otherwise it
     * loads the resource and either desaturates it or hue-shifts it to the colour's hue with
     * saturation scaled by the colour's saturation. Only BitmapDrawable resources are handled;
     * anything else gives null. Accent results are saved to both caches unless the task was
     * cancelled, since a cancelled hueShiftBitmap returns the unshifted source.
     */
    private static BitmapDrawable buildHueDrawable(Context context, int icon, int color, BackgroundTask<Void, Void, Void> task) {
        final int hue = at_application.getHueColor();
        if (color == 0) color = hue;
        if (color == hue) {
            BitmapDrawable bmp = drawableCache.get(icon);
            if (bmp != null) return bmp;

            PackageIconDatabase db = new PackageIconDatabase(context, null);
            bmp = db.loadIcon("hue." + String.valueOf(icon));
            db.close2();
            if (bmp != null) return bmp;
        }

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        BitmapDrawable newDrawable = null;
        Drawable drawable = loadDrawable(context, icon);
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            // A colour with zero saturation (grey, black or white) has no hue to shift to, so the
            // icon is rendered in greyscale instead.
            if (hsv[1] == 0)  {
                bd.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
                Bitmap bitmap = Bitmap.createBitmap(bd.getIntrinsicWidth(), bd.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                ColorMatrix colorMatrix  = new ColorMatrix();
                colorMatrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
                paint.setColorFilter(filter);
                canvas.drawBitmap(bd.getBitmap(), 0, 0, paint);
                newDrawable = new BitmapDrawable(context.getResources(), bitmap);
            }
            else {
                Bitmap srcBmp = bd.getBitmap();
                newDrawable = new BitmapDrawable(context.getResources(), hueShiftBitmap(srcBmp, hsv[0], hsv[1], task));
            }
            if (color == hue && (task == null || !task.future.isCancelled())) {
                PackageIconDatabase db = new PackageIconDatabase(context, null);
                db.saveIcon("hue." + String.valueOf(icon), newDrawable, newDrawable.getIntrinsicWidth(), newDrawable.getIntrinsicHeight());
                db.close2();
                drawableCache.put(icon, newDrawable);
            }
        }

        return newDrawable;
    }

    /**
     * Sets each visible pixel's hue to targetHue, scales its saturation by saturateFactor and
     * keeps its value; fully transparent pixels are skipped. For example, targetHue 200 with
     * factor 0.5 turns HSV (30, 0.8, 0.9) into (200, 0.4, 0.9). Cancellation is checked at each
     * visible pixel and returns the source bitmap unchanged.
     */
    private static Bitmap hueShiftBitmap(Bitmap originalBitmap, float targetHue, float saturateFactor, BackgroundTask<Void, Void, Void> task) {
        int width  = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        int[] pixels = new int[width * height];
        float[] hsv = new float[3];
        originalBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int alpha = (pixel) >> 24;
            if (alpha != 0) {
                if (task != null && task.future.isCancelled()) return originalBitmap;
                Color.colorToHSV(pixel, hsv);
                hsv[0] = targetHue;

                if (hsv[1] != 0) {
                    hsv[1] *= saturateFactor;
                }
                pixels[i] = Color.HSVToColor(hsv) & (alpha << 24) + 0xFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * setBackground exists only from Jelly Bean; older releases use setBackgroundDrawable.
     */
    public static void setViewBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(drawable);
        else
            view.setBackgroundDrawable(drawable);
    }
}

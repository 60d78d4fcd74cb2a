/*
 * Stand-in for Google Mobile Ads' AdSize (the SDK is not served here): the banner size the app
 * uses.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /** Full screen width, height after the screen (-1, -2 as in the SDK). */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

/*
 * Stand-in for Google Mobile Ads' AdView (the SDK is not served here): an empty banner view that
 * loads no ad. Like the SDK's banner it takes the room of its ad size, so the banner's place shows
 * on the screen, and holds the web view an ad would be shown in (left blank), which its pause,
 * resume and destroy act on. loadAd tells its listener, on the main thread, that the ad failed to
 * load (ERROR_CODE_NO_FILL), so the app's own placeholder stays in view.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private String adUnitId;
    private AdSize adSize;
    private final WebView webView;

    public AdView(Context context) {
        super(context);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** The room the ad size asks for; a smart banner is as wide as allowed and 32, 50 or 90 dp high after the screen's height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int screenHeight = getResources().getConfiguration().screenHeightDp;
        int width = adSize.width == -1 ? MeasureSpec.getSize(widthMeasureSpec) : Math.round(adSize.width * density);
        int height = adSize.height != -2 ? adSize.height : screenHeight <= 400 ? 32 : screenHeight <= 720 ? 50 : 90;
        super.onMeasure(MeasureSpec.makeMeasureSpec(resolveSize(width, widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resolveSize(Math.round(height * density), heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void pause() {
        webView.onPause();
    }

    public void resume() {
        webView.onResume();
    }

    public void destroy() {
        adListener = null;
        webView.destroy();
    }
}

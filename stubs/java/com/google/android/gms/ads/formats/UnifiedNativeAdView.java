// Stand-in for Google Mobile Ads (AdMob): no ad ever fills, so no native ad is ever handed out.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    public UnifiedNativeAdView(Context context) { super(context); }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setNativeAd(UnifiedNativeAd ad) {}

    public void setMediaView(MediaView view) {}

    public View getHeadlineView() { return null; }

    public View getBodyView() { return null; }

    public View getCallToActionView() { return null; }

    public View getIconView() { return null; }

    public View getStarRatingView() { return null; }

    public View getPriceView() { return null; }

    public View getStoreView() { return null; }
}

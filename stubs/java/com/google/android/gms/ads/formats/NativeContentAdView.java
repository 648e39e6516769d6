// Stand-in for Google Mobile Ads (AdMob): no ad ever fills, so no native ad is ever handed out.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeContentAdView extends FrameLayout {
    public NativeContentAdView(Context context) { super(context); }

    public NativeContentAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setNativeAd(NativeContentAd ad) {}

    public void setMediaView(MediaView view) {}

    public View getHeadlineView() { return null; }

    public View getBodyView() { return null; }

    public View getCallToActionView() { return null; }

    public View getAdvertiserView() { return null; }

    public View getImageView() { return null; }

    public View getLogoView() { return null; }
}

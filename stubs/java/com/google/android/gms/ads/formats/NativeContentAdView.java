// Stand-in for Google Mobile Ads (AdMob): no ad ever fills, so no native ad is ever handed out.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** Holds the views that show an ad's parts. */
public class NativeContentAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View advertiserView;
    private View imageView;
    private View logoView;

    public NativeContentAdView(Context context) { super(context); }

    public NativeContentAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Ignored here; the SDK registers the ad with this view to track impressions and clicks.
     */
    public void setNativeAd(NativeContentAd ad) {}

    /**
     * Ignored here; the SDK shows the ad's media there.
     */
    public void setMediaView(MediaView view) {}

    public void setHeadlineView(View view) { headlineView = view; }

    public View getHeadlineView() { return headlineView; }

    public void setBodyView(View view) { bodyView = view; }

    public View getBodyView() { return bodyView; }

    public void setCallToActionView(View view) { callToActionView = view; }

    public View getCallToActionView() { return callToActionView; }

    public void setAdvertiserView(View view) { advertiserView = view; }

    public View getAdvertiserView() { return advertiserView; }

    public void setImageView(View view) { imageView = view; }

    public View getImageView() { return imageView; }

    public void setLogoView(View view) { logoView = view; }

    public View getLogoView() { return logoView; }
}

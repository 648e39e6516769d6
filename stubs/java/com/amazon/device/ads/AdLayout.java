// Stand-in for Amazon Mobile Ads: no ad ever fills.
package com.amazon.device.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private AdListener listener;

    public AdLayout(Context context, AdSize size) { super(context); }

    public void setListener(AdListener listener) { this.listener = listener; }

    /**
     * Never requests an ad, unlike Amazon's; it reports no fill.
     */
    public boolean loadAd() { return NoFill.report(this, listener); }

    public boolean loadAd(AdTargetingOptions options) { return loadAd(); }

    public boolean isLoading() { return false; }

    public boolean isShowing() { return false; }

    public void destroy() {}
}

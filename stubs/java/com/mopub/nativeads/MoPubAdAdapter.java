// Stand-in for MoPub: no ad ever fills.
package com.mopub.nativeads;

import android.app.Activity;
import android.widget.Adapter;

public class MoPubAdAdapter {
    public MoPubAdAdapter(Activity activity, Adapter original, MoPubNativeAdPositioning.MoPubServerPositioning positioning) {}

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {}
}

// Stand-in for InMobi: no ad ever fills.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.inmobi.ads.listeners.NativeAdEventListener;

public class InMobiNative {
    private final NativeAdEventListener listener;

    /**
     * Context and placement id are ignored, whereas InMobi requests an ad for that placement.
     */
    public InMobiNative(Context context, long placementId, NativeAdEventListener listener) { this.listener = listener; }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoadFailed(this, new InMobiAdRequestStatus("No fill")));
    }

    public String getAdTitle() { return null; }

    public String getAdDescription() { return null; }

    public String getAdIconUrl() { return null; }

    public String getAdCtaText() { return null; }

    public float getAdRating() { return 0; }

    public View getPrimaryViewOfWidth(Context context, View convertView, ViewGroup parent, int width) { return null; }

    public void reportAdClickAndOpenLandingPage() {}
}

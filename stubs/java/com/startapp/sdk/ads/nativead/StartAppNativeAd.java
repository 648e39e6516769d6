// Stand-in for Start.io (StartApp): no ad ever fills.
package com.startapp.sdk.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import java.util.ArrayList;

public class StartAppNativeAd extends Ad {
    public enum CampaignAction { LAUNCH_APP, OPEN_MARKET }

    public StartAppNativeAd(Context context) {}

    /**
     * Preferences are ignored; Start.io requests ads matching them.
     */
    public boolean loadAd(NativeAdPreferences preferences, AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailedToReceiveAd(this));
        return true;
    }

    public ArrayList<NativeAdDetails> getNativeAds() { return new ArrayList<>(); }
}

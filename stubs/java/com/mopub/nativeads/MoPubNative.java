// Stand-in for MoPub: no ad ever fills.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPubNative {
    private final MoPubNativeNetworkListener listener;

    /**
     * The ad unit id is unused; MoPub requests its ads.
     */
    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) { this.listener = listener; }

    public void makeRequest(RequestParameters parameters) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL));
    }

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd ad);

        void onNativeFail(NativeErrorCode errorCode);
    }
}

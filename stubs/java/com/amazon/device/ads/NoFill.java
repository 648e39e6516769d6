// Stand-in for Amazon Mobile Ads: no ad ever fills.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

/** Reports "no fill" to a listener later on the main thread. */
final class NoFill {
    private NoFill() {}

    static boolean report(Ad ad, AdListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(ad, new AdError(AdError.ErrorCode.NO_FILL, "No ad to show")));
        }
        return true;
    }
}

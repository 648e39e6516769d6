// Stand-in for Google Mobile Ads (AdMob): no ad ever fills.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) { return this; }

        public AdRequest build() { return new AdRequest(); }
    }
}

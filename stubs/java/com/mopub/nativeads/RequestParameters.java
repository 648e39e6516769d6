// Stand-in for MoPub: no ad ever fills.
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {
    public enum NativeAdAsset { MAIN_IMAGE, ICON_IMAGE }

    public static class Builder {
        /**
         * Discards the set; MoPub keeps it.
         */
        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) { return this; }

        public RequestParameters build() { return new RequestParameters(); }
    }
}

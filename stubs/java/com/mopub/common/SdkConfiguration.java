// Stand-in for MoPub: no ad ever fills.
package com.mopub.common;

public class SdkConfiguration {
    public static class Builder {
        public Builder(String adUnitId) {}

        public SdkConfiguration build() { return new SdkConfiguration(); }
    }
}

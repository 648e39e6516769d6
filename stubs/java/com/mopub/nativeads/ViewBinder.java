// Stand-in for MoPub: no ad ever fills.
package com.mopub.nativeads;

public class ViewBinder {
    public static class Builder {
        public Builder(int layoutId) {}

        public Builder iconImageId(int id) { return this; }

        public ViewBinder build() { return new ViewBinder(); }
    }
}

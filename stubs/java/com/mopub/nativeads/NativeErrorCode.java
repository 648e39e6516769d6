// Stand-in for MoPub: no ad ever fills.
package com.mopub.nativeads;

public enum NativeErrorCode {
    NETWORK_NO_FILL
}

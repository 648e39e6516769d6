// Stand-in for MoPub: no ad ever fills.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}

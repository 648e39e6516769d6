// Stand-in for Google Mobile Ads (AdMob): no ad ever fills.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}

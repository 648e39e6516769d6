// Stand-in for Start.io (StartApp): no ad ever fills.
package com.startapp.sdk.ads.nativead;

import android.view.View;

public interface NativeAdDetails {
    String getTitle();

    String getDescription();

    String getImageUrl();

    String getSecondaryImageUrl();

    float getRating();

    StartAppNativeAd.CampaignAction getCampaignAction();

    void registerViewForInteraction(View view);
}

// Stand-in for Unity Ads: never initialised, so no ad is ever ready.
package com.unity3d.services.banners;

import android.app.Activity;
import com.unity3d.services.banners.view.BannerPosition;

public final class UnityBanners {
    private UnityBanners() {}

    public static void loadBanner(Activity activity, String placementId) {}

    public static void setBannerPosition(BannerPosition position) {}
}

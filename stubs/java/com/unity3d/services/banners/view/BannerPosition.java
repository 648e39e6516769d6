// Stand-in for Unity Ads: never initialised, so no ad is ever ready.
package com.unity3d.services.banners.view;

public enum BannerPosition {
    BOTTOM_CENTER
}

// Stand-in for Unity Ads: never initialised, so no ad is ever ready.
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED }

    private UnityAds() {}

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {}

    public static boolean isInitialized() { return false; }

    public static boolean isReady(String placementId) { return false; }

    public static void show(Activity activity, String placementId) {}
}

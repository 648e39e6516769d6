// Stand-in for the app's ad service (AdMob, Amazon and the other networks): it shows no ads.
package app.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashMap;

/**
 * Stand-in for the ad service (AdMob, Amazon and the other networks are not rebuilt here): it
 * shows no ads. Every ad is "not loaded": the show calls return false and, as a network with no ad
 * to show, tell their listener nothing; native ad slots stay empty and banners stay out of their
 * holders.
 */
public class AdManager {

    private static AdManager instance;

    /**
     * Told whether an ad was shown, only after a show call returned true; after a false return it
     * is never called and the caller continues by itself.
     */
    public interface AdResultListener {
        void onResult(boolean shown);
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * True for the share of calls that ratio (0..1) gives, so an ad is tried on that share.
     */
    public boolean passesRatio(double ratio) {
        return Math.random() < ratio;
    }

    public boolean showInterstitial(Context context, AdResultListener listener) {
        return false;
    }

    public boolean showAdmobInterstitial(Context context, AdResultListener listener) {
        return false;
    }

    public boolean canShowLoadMore() {
        return false;
    }

    public boolean canShowLoadMoreComment() {
        return false;
    }

    public boolean canShowSkinView() {
        return false;
    }

    public void showLoadMoreInterstitial(Context context) {
    }

    public void showLoadMoreCommentInterstitial(Context context) {
    }

    public void showSearchInterstitial(Context context) {
    }

    public void showSkinViewInterstitial(Context context) {
    }

    public void showAppOpenAd(Context context, android.app.Activity activity) {
    }

    /**
     * The next native ad to place in a list, or null: none is loaded.
     */
    public HashMap getNativeAdItem() {
        return null;
    }

    /**
     * The view of a native ad item; an empty, hidden view, since no ad is loaded.
     */
    public View inflateNativeAdView(int type, ViewGroup parent, Object nativeAd) {
        View view = new View(parent.getContext());
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * The native ad waiting for the full-screen ad screen, or null: none is loaded.
     */
    public <T> T pollNativeAd() {
        return null;
    }

    public void populateNativeAdView(Object nativeAd, View adView) {
    }

    public void loadBanner(Context context, RelativeLayout holder, String placement, String adUnitId) {
    }

    public void refreshBanner(Context context) {
    }

    public void removeBanner(Context context, RelativeLayout holder) {
    }
}

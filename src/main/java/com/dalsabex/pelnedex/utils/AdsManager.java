/*
 * Picks and shows ads from several SDKs: AdMob and Amazon interstitials, fullscreen native ads in
 * a dialog, rewarded videos, Unity Ads placements, list native ads from AdMob with InMobi and
 * StartApp as fallbacks, paired AdMob/Amazon banners, a search interstitial and an app-open ad.
 * One shared instance holds all state, mostly in maps keyed by a Context object or by its string
 * plus a network suffix, so a Context must be initialized before its ads are shown and removed
 * afterwards. Show calls first roll against a Unity ratio from SharedPreferences, then walk Remote
 * Config ratios, and end at the plain interstitial. Completion callbacks are stored and later
 * fired from SDK listeners when the ad closes. Every AdMob request carries a content rating read
 * from SharedPreferences through getAdRequest.
 */
package com.dalsabex.pelnedex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.R;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.NativeAd;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;
import com.inmobi.ads.listeners.NativeAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.startapp.sdk.ads.nativead.NativeAdPreferences;
import com.startapp.sdk.ads.nativead.StartAppNativeAd;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.UnityBanners;
import com.unity3d.services.banners.view.BannerPosition;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Holds every ad SDK object and the bookkeeping around them. Callers reach it through instance(),
 * so lists such as the rewarded queue and the banner map are shared by the whole process.
 */
public class AdsManager {
    /**
     * Set only by the app-open ad callbacks: true from the moment that ad shows until it is
     * dismissed. While it is true, showAdIfAvailable fetches instead of showing, so two app-open
     * ads never overlap.
     */
    private static boolean isShowingAd = false;
    /**
     * Created lazily by instance(). Building it starts SDK initialization, so the first instance()
     * call also starts network work.
     */
    private static AdsManager fSingleton = null;
    /**
     * Interstitial objects keyed by the Context's toString plus "_ADMOB" or "_AMZ". Because the
     * key is a string, each Activity instance gets its own pair, and a lookup only matches the
     * exact Context the init method was given.
     */
    private HashMap mInterstitialAds;
    /**
     * Callback to run when the interstitial shown for a Context closes. Keyed by the Context
     * object, not its string, and replaced on each show that passes a non-null callback.
     */
    private static HashMap mInterstitialAdsCompletes;
    /**
     * String keys of AdMob interstitials that are open right now; onAdOpened adds the key and
     * onAdClosed removes it.
     */
    private static ArrayList mInterstitialOpenedList;

    /**
     * One search interstitial bound to the application context. LoadSearchInterstitial creates it
     * once and then reloads that same object.
     */
    private InterstitialAd searchInterstitialAdForAdMob;
    private final String TEST_DEVICE = "66C7DC61749E2D6F72CDF6DC8FB6B54D";
    private final String FACEBOOK_TEST_DEVICE = "2f6fbe66110173cd734d484f24cd162d";

    /**
     * Set from the MobileAds completion callback, which runs asynchronously, so it still reads
     * false right after instance() first returns.
     */
    private boolean admobInitialized = false;

    /**
     * Finish callback shared by several paths. Interstitial and Unity closes pass true, the
     * rewarded path passes whether a reward was earned, and LoadAds reuses it to report whether a
     * native ad loaded.
     */
    public interface Complete {
        void onComplete(boolean rewarded);
    }

    /**
     * Loader for list native ads. LoadAds builds it once and reuses it; loadAdmobNative does
     * nothing while it is still null.
     */
    private AdLoader admobNativeAd;
    private NativeAd facebookNativeAd;
    /**
     * Created in LoadAds with the application context. loadStartAppNative loads through it and
     * then reads every ad it holds.
     */
    private StartAppNativeAd startAppNativeAd;
    /**
     * Queue of StartApp native ad details. It stays null until the first AdMob native failure
     * calls loadStartAppNative, and each later load swaps in a new list.
     */
    private ArrayList startAppNativeAdMap;
    /**
     * Loaded AdMob native ads waiting for GetNativeAdsInfo. Null means LoadAds has not reached its
     * AdMob branch, and GetNativeAdsInfo then returns null.
     */
    private ArrayList admobNativeAdMap;
    /**
     * InMobi native ads that finished loading. Null until the first AdMob native failure starts an
     * InMobi load.
     */
    private ArrayList inmobiNativeAdMap;
    /**
     * Per-Context banner record. Each value is a HashMap with "container", "admob" and "amazon"
     * entries plus "admob_loaded" and "amazon_loaded" Boolean flags. LoadBanner builds the record
     * and DestroyBanner removes it.
     */
    private HashMap bannerMap = new HashMap();
    /**
     * When true, InitAdMobAds sizes the AdMob banner to the screen width through getAdSize; when
     * false it uses SMART_BANNER.
     */
    private boolean isAdaptiveBanner = true;


    /**
     * Game ID passed to UnityAds.initialize in InitUnityAds.
     */
    private String unityGameID = "YOUR_UNITY_GAME_ID";
    /**
     * Test-mode flag passed to UnityAds.initialize.
     */
    private boolean testMode = false;

    /**
     * Starts AppLovin and Google Mobile Ads with the application context. The interstitials are
     * built only in the non-Amazon branch, inside the MobileAds completion callback; in the Amazon
     * branch nothing builds them until InitInterstitialAds is called directly. Amazon test mode
     * and logging are switched off here only in the Amazon branch; LoadBanner switches them off
     * again for each banner.
     */
    public AdsManager() {
        try {
            Logger.W(Logger.getTag(), "ADS] initialize AdMob.. isAmazon?? " + Constants.AMAZON_FEATURE);
            if (Constants.AMAZON_FEATURE) {
                AppLovinSdk.initializeSdk(Application.getAppContext(), new AppLovinSdk.SdkInitializationListener() {
                    @Override
                    public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                        Logger.W(Logger.getTag(), "AppLovinSDK initialized");
                    }
                });
                MobileAds.initialize(Application.getAppContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        admobInitialized = true;
                    }
                });
                AdRegistration.enableTesting(false);
                AdRegistration.enableLogging(false);
            } else {
                AppLovinSdk.initializeSdk(Application.getAppContext(), new AppLovinSdk.SdkInitializationListener() {
                    @Override
                    public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                        Logger.W(Logger.getTag(), "AppLovinSDK initialized");
                    }
                });
                MobileAds.initialize(Application.getAppContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        // Runs once MobileAds reports readiness, with the application context. The
                        // interstitial map keys built here therefore use the application context's
                        // string, and only a show call given that same context finds them.
                        InitInterstitialAds(Application.getAppContext());
                        admobInitialized = true;
                    }
                });
            }
        } catch (Exception e) {
            // An SDK that throws during setup is printed and swallowed, so instance() still
            // returns an object. Whether admobInitialized later turns true then depends on whether
            // MobileAds.initialize was reached.
            e.printStackTrace();
        }
    }


    /**
     * Returns the flag set by the MobileAds completion callback. No other code sets it.
     */
    public boolean isAdmobInitialized() {
        return admobInitialized;
    }


    /**
     * Synchronized so two threads racing on the first call cannot each run the SDK-starting
     * constructor.
     */
    public static synchronized AdsManager instance() {
        if (fSingleton == null) {
            fSingleton = new AdsManager();

        }
        return fSingleton;
    }

    /**
     * Rolls a uniform value in [0, 100) and returns true when it is below percentRatio expressed
     * as a percent. percentRatio is a fraction: 0.25 becomes 25.0 and passes about a quarter of
     * the time. A ratio of 0 never passes, and 1 or more always passes.
     */
    public boolean checkRatio(double percentRatio) {
        // Seeded with the current millisecond, so two calls in the same millisecond draw the same
        // value.
        Random random = new Random(System.currentTimeMillis());
        double from = 0.0;
        double to = 100.0;
        double checkPercent = random.nextDouble() * (to - from) + from;
        double ratio = percentRatio * 100.0;

        Logger.W(Logger.getTag(), "DEBUG ADS Check " + checkPercent + ", " + ratio);
        return checkPercent < ratio;
    }


    /**
     * -----------------------------------------------------------------------------------
     * AdMob / Amazon Ads
     * -----------------------------------------------------------------------------------
     */

    public void DestroyAds(Context context) {
        Logger.W(Logger.getTag(), "Destroy Ads start " + mInterstitialAds + " :: " + mInterstitialAdsCompletes);
        // Drops both interstitials for this Context, using the same "_AMZ" and "_ADMOB" string
        // keys the init methods build, then the stored callback keyed by the Context object. Only
        // the map entries go; no destroy call is made on the ad objects.
        if (mInterstitialAds != null) {
            mInterstitialAds.remove(context + "_AMZ");
        }
        if (mInterstitialAds != null) {
            mInterstitialAds.remove(context + "_ADMOB");
        }
        Logger.W(Logger.getTag(), "Destroy Ads Interstitial " + mInterstitialAds);
        if (mInterstitialAdsCompletes != null) {
            mInterstitialAdsCompletes.remove(context);
        }
        Logger.W(Logger.getTag(), "Destroy Ads Interstitial Completes " + mInterstitialAdsCompletes);
    }

    /**
     * Queue of fullscreen native ads. The loader callback appends to it and getFullScreenNativeAd
     * takes from the front.
     */
    private ArrayList mFullscreenNativeAds;
    /**
     * Rewarded video instances ready to show. An instance is listed from its load until it grants
     * a reward or closes, and the close handler uses membership to tell whether a reward was
     * earned.
     */
    private ArrayList mRewardedAds;
    /**
     * Built once in InitFullscreenNativeAd and reused for every refill. Each load asks it for
     * three ads.
     */
    private AdLoader mFullscreenNativeAdLoader;


    /**
     * Picks one full-screen ad for the Context and returns whether one was shown. It first tries a
     * Unity interstitial at the stored Unity ratio. Then, unless Remote Config says show-only and
     * this is not the Amazon build, it walks a configured sequence of rewarded, native and
     * interstitial slots using one random roll. Anything that falls through ends in
     * showInterstitial. The callback fires later, when the chosen ad closes.
     */
    public boolean ShowAds(final Context context, final Complete complete) {
        Logger.W(Logger.getTag(), "Show Interstitial Ads");

        FirebaseRemoteConfig firebaseRemoteConfig = null;

        // Remote Config is touched only when Play services is present. Otherwise it stays null and
        // the defaults below apply.
        if( isGooglePlayServicesAvailable( context ) ){
            firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        }

        try {
            // Unity needs an Activity to show, so any other Context skips straight to the other
            // networks.
            if (context instanceof Activity) {
                SharedPreferences sp = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                // A fraction from 0 to 1. A missing value reads as 0, which checkRatio never
                // passes.
                float unityAdsRatio = sp.getFloat("INTERSTITIAL_UNITY_ADS_RATIO", 0);

                Logger.W(Logger.getTag(), "Show Interstitial Unity Ads :: " + unityAdsRatio);
                if (checkRatio(unityAdsRatio)) {
                    if (showUnityAd((Activity) context, "Interstitial")) {
                        // Stored so the Unity finish listener can fire it. A later Unity show
                        // replaces any callback that has not yet fired.
                        mUnityCompletion = complete;
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Defaults to true, so without Remote Config only the interstitial fallback is used.
        boolean show_only = true;
        if (firebaseRemoteConfig != null) {
            show_only = firebaseRemoteConfig.getBoolean("android_interstitial_show_only");
        }
        // The Amazon build always walks the ratio sequence, whatever Remote Config says.
        if (Constants.AMAZON_FEATURE) {
            show_only = false;
        }

        if (!show_only) {
            // Native and rewarded shares default to 0, which makes the interstitial share 1 when
            // no config is present.
            double interstitial_ratio, native_ratio = 0, rewarded_ratio = 0;

            List<String> sequence = null;
            if (firebaseRemoteConfig != null) {
                native_ratio = firebaseRemoteConfig.getDouble("android_interstitial_native_ads_ratio_download");
                rewarded_ratio = firebaseRemoteConfig.getDouble("android_interstitial_rewarded_ads_ratio_download");
                String seq = firebaseRemoteConfig.getString("android_interstitial_seq");
                // An empty sequence string falls back to rewarded, then native, then interstitial.
                if (seq.length() == 0) {
                    Logger.W(Logger.getTag(), "Interstitial Debug] sequence :: config is null");
                    seq = "r,n,i";
                }
                Logger.W(Logger.getTag(), "Interstitial Debug] sequence :: " + seq + " :: " + new ArrayList<>(Arrays.asList(seq.split("[\\s,]+"))));
                // Splits on commas and whitespace, so "r, n ,i" gives [r, n, i]. Only the first
                // letter of each entry is checked below, so "rewarded" counts as r.
                sequence = new ArrayList<>(Arrays.asList(seq.split("[\\s,]+")));
            }
            // The interstitial share is whatever the other two leave. For example, native 0.2 and
            // rewarded 0.3 give 0.5.
            interstitial_ratio = 1 - native_ratio - rewarded_ratio;

            Logger.W(Logger.getTag(), "Interstitial Debug] ratios interstitial : [" + interstitial_ratio + "] native : [" + native_ratio + "] rewarded : [" + rewarded_ratio + "]");

            // One roll in [0, 100) serves the whole sequence. Each slot that does not show an ad
            // subtracts its own share, so the roll is compared against consecutive bands.
            double checkPercent = getPercent();

            for (String s : sequence) {
                Logger.W(Logger.getTag(), "Interstitial Debug] sequence " + s + " : " + checkPercent + " [" + s.startsWith("r") + "," + s.startsWith("n") + "," + s.startsWith("i") + "]");

                if (s.startsWith("r")) {
                    double ratio = rewarded_ratio * 100.0;
                    if (checkPercent < ratio) {
                        Logger.W(Logger.getTag(), "Interstitial Debug] rewarded show " + checkPercent + " loaded : " + existRewardedAds(context));
                        if (existRewardedAds(context)) {
                            // The reward amount is dropped; only the closed-with-reward flag
                            // reaches the caller's callback.
                            if (showRewardedAd(context, new RewardComplete() {
                                @Override
                                public void onRewarded(int amount) {

                                }

                                @Override
                                public void onComplete(boolean rewarded) {
                                    if (complete != null) {
                                        complete.onComplete(rewarded);
                                    }
                                }

                            })) {
                                return true;
                            }
                        }
                    }
                    // Subtracting moves the roll into the next band. With rewarded 0.3, native 0.2
                    // and a roll of 42: r checks 42 < 30, which fails, and the roll becomes 12; n
                    // checks 12 < 20, which passes, so a native ad is tried. If a slot is hit but
                    // its ad is not ready, the roll turns negative, and every later slot then
                    // passes its check, even one whose share is 0.
                    checkPercent = checkPercent - ratio;
                }

                if (s.startsWith("n")) {
                    double ratio = native_ratio * 100.0;
                    if (checkPercent < ratio) {
                        Logger.W(Logger.getTag(), "Interstitial Debug] none back native show " + checkPercent + " loaded : " + existFullscreenNativeAds(context));
                        // A native slot that is hit but has nothing queued moves on like a miss,
                        // still subtracting its share.
                        if (existFullscreenNativeAds(context)) {
                            if (showFullscreenNativeAds(context, complete)) {
                                return true;
                            }
                        }
                    }
                    checkPercent = checkPercent - ratio;
                }

                if (s.startsWith("i")) {
                    double ratio = interstitial_ratio * 100.0;
                    // Hitting the interstitial band only breaks out of the loop. Both ways reach
                    // the interstitial fallback below, so this slot's only effect is to stop later
                    // slots from being tried.
                    if (checkPercent < ratio) {
                        break;
                    }
                }
            }
            Logger.W(Logger.getTag(), "Interstitial Debug] interstitial show " + checkPercent);
        }

        Logger.W(Logger.getTag(), "Interstitial Debug] interstitial show falback admob or amazon interstitial");
        // Reached when nothing else was shown. It returns false when neither interstitial for this
        // Context is ready, and complete is not called in that case.
        return showInterstitial(context, complete);
    }


    /**
     * Uniform in [0, 100), drawn independently of checkRatio.
     */
    public static double getPercent() {
        Random random = new Random();
        double from = 0.0;
        double to = 100.0;
        return random.nextDouble() * (to - from) + from;
    }

    /**
     * Returns true only for SUCCESS. Any other status, user-resolvable or not, gives false, and no
     * dialog is shown to the user.
     */
    public boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
            }
            return false;
        }
        return true;
    }


    /**
     * Creates the Amazon and AdMob interstitials for this Context once, keyed by its string, and
     * starts loading them. Later calls for the same Context find both keys and only repeat the
     * Amazon app-key setup and the native and rewarded setup. The fullscreen native and rewarded
     * loads need Play services.
     */
    public void InitInterstitialAds(final Context context) {

        // This is a static setting on HttpURLConnection, so it turns off automatic redirect
        // following for every connection in the process, not only ad traffic.
        HttpURLConnection.setFollowRedirects(false);

        if (mInterstitialAds == null) {
            mInterstitialAds = new HashMap();
        }
        if (mInterstitialAdsCompletes == null) {
            mInterstitialAdsCompletes = new HashMap();
        }
        if (mInterstitialOpenedList == null) {
            mInterstitialOpenedList = new ArrayList();
        }

        Logger.W(Logger.getTag(), "Interstitial Ads Init.. " + context);
        // Runs before the AdMob entry exists. Its own request therefore loads only the Amazon ad,
        // and the AdMob request further down reloads both.
        InitInterstitialAdsAmz(context);

        if (!mInterstitialAds.containsKey(context + "_ADMOB")) {
            InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Logger.W(Logger.getTag(), "Admob onAdClosed");
                    // The callback stays in the map after it fires. It runs again on the next
                    // close for this Context unless a new show replaces it or DestroyAds removes
                    // it.
                    if (mInterstitialAdsCompletes.containsKey(context)) {
                        ((Complete) mInterstitialAdsCompletes.get(context)).onComplete(true);
                    }
                    mInterstitialOpenedList.remove(context + "_ADMOB");
                    // Reloading straight after a close keeps an ad ready for the next ShowAds.
                    // requestNewInterstitial reloads the Amazon interstitial for the same Context
                    // as well.
                    requestNewInterstitial(context);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    mInterstitialOpenedList.add(context + "_ADMOB");
                    Logger.W(Logger.getTag(), "Admob onAdOpened.." + mInterstitialOpenedList.size());
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Logger.W(Logger.getTag(), "Admob onAdLoaded");
                }
            });
            // Stored before the request because requestNewInterstitial looks the ad up in the map
            // by key instead of taking it as an argument.
            mInterstitialAds.put(context + "_ADMOB", interstitialAd);
            requestNewInterstitial(context);
        }


        if (isGooglePlayServicesAvailable(context)) {

            InitFullscreenNativeAds(context);
            InitRewardedAds(context);

        }

    }


    /**
     * Registers the Amazon app key from resources. Once per Context it creates an Amazon
     * interstitial whose dismiss listener fires the stored callback and reloads.
     */
    public void InitInterstitialAdsAmz(final Context context) {

        if (mInterstitialAds == null) {
            mInterstitialAds = new HashMap();
        }
        if (mInterstitialAdsCompletes == null) {
            mInterstitialAdsCompletes = new HashMap();
        }
        String amazonAppKey = context.getString(R.string.amazon_ads_id);
        // Set on every call, even when this Context already has an Amazon interstitial.
        AdRegistration.setAppKey(amazonAppKey);
        /*Amazon Setting*/
        Logger.W(Logger.getTag(), "Interstitial Ads Init.. Amz ");
        if (!mInterstitialAds.containsKey(context + "_AMZ")) {
            final com.amazon.device.ads.InterstitialAd interstitialAd = new com.amazon.device.ads.InterstitialAd(context);
            interstitialAd.setListener(new DefaultAdListener() {

                @Override
                public void onAdLoaded(final Ad ad, final AdProperties adProperties) {
                    Logger.W(Logger.getTag(), "Amz onAdLoaded... " + adProperties.getAdType());
                }

                @Override
                public void onAdFailedToLoad(final Ad ad, final AdError error) {
                    Logger.W(Logger.getTag(), "Amz onAdFailedToLoad... " + error.getCode() + " :: " + error.getMessage());
                }

                @Override
                public void onAdDismissed(final Ad ad) {
                    Logger.W(Logger.getTag(), "Amz onAdDismissed... ");
                    // Same lookup by Context object as the AdMob close handler, so either
                    // network's close fires the one callback stored for this Context.
                    if (mInterstitialAdsCompletes.containsKey(context)) {
                        ((Complete) mInterstitialAdsCompletes.get(context)).onComplete(true);
                    }
                    requestNewInterstitial(context);
                }

            });

            mInterstitialAds.put(context + "_AMZ", interstitialAd);
            requestNewInterstitial(context);
        }

    }


    /**
     * Loads whichever of the two interstitials exists for the Context. The instanceof checks also
     * skip absent keys, because get returns null and null is never an instance.
     */
    private void requestNewInterstitial(final Context context) {
        if (mInterstitialAds != null
                && (mInterstitialAds.containsKey(context + "_ADMOB")
                || mInterstitialAds.containsKey(context + "_AMZ"))) {

            if (mInterstitialAds.get(context + "_ADMOB") instanceof InterstitialAd) {
                InterstitialAd adMob = (InterstitialAd) mInterstitialAds.get(context + "_ADMOB");

                try {
                    // Interstitials use their own rating key with "PG" as the default. If reading
                    // preferences throws, the no-argument getAdRequest reads the default rating
                    // key instead.
                    String rating = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_INTERSTITIAL", "PG");
                    adMob.loadAd(getAdRequest(rating));
                } catch (Exception e) {
                    adMob.loadAd(getAdRequest());
                }
                Logger.W(Logger.getTag(), "Interstitial Ads requestNewInterstitial.. ");
            }

            if (mInterstitialAds.get(context + "_AMZ") instanceof com.amazon.device.ads.InterstitialAd) {
                com.amazon.device.ads.InterstitialAd amzInter = (com.amazon.device.ads.InterstitialAd) mInterstitialAds.get(context + "_AMZ");

                amzInter.loadAd();
                Logger.W(Logger.getTag(), "Interstitial Ads requestNewInterstitial.. Amz ");
            }

        }
    }


    /**
     * Shows the AdMob interstitial if it is loaded, otherwise the Amazon one if it is ready.
     * Either way it records complete under the Context so the close listener can call it. Returns
     * false, without calling complete, when neither exists or neither is ready.
     */
    public boolean showInterstitial(Context context, Complete complete) {
        if (mInterstitialAds == null || (!mInterstitialAds.containsKey(context + "_ADMOB")
                && !mInterstitialAds.containsKey(context + "_AMZ"))) {
            Logger.W(Logger.getTag(), "Show Interstitial..."
                    + context + " :: "
                    + (mInterstitialAds == null) + " :: "
                    + (mInterstitialAds == null || !mInterstitialAds.containsKey(context + "_ADMOB")) + " :: "
                    + (mInterstitialAds == null || !mInterstitialAds.containsKey(context + "_AMZ")));

            return false;
        }

        if (mInterstitialAds.get(context + "_ADMOB") instanceof InterstitialAd) {
            InterstitialAd interstitial = (InterstitialAd) mInterstitialAds.get(context + "_ADMOB");
            Logger.W(Logger.getTag(), "Show Interstitial... admob loaded : " + interstitial.isLoaded());
            if (interstitial.isLoaded()) {
                interstitial.show();
                // Stored after show(). A null callback leaves any earlier callback for this
                // Context in place, and that one then fires on close.
                if (complete != null) {
                    mInterstitialAdsCompletes.put(context, complete);
                }
                Logger.W(Logger.getTag(), "Show.. Admob Interstitial");
                return true;
            }

            // This check sits inside the AdMob branch, so an Amazon ad is considered only when an
            // AdMob interstitial also exists for this Context.
            if (mInterstitialAds.get(context + "_AMZ") instanceof com.amazon.device.ads.InterstitialAd) {
                com.amazon.device.ads.InterstitialAd amzInter = (com.amazon.device.ads.InterstitialAd) mInterstitialAds.get(context + "_AMZ");
                Logger.W(Logger.getTag(), "Show Interstitial... amazon loaded : " + amzInter.isReady());
                if (amzInter.isReady()) {
                    amzInter.showAd();
                    if (complete != null) {
                        mInterstitialAdsCompletes.put(context, complete);
                    }
                    Logger.W(Logger.getTag(), "Show.. Amazon Interstitial");
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Creates the queue before loading, because the loader callback throws results away while the
     * queue is null.
     */
    public void InitFullscreenNativeAds(Context context) {
        if (mFullscreenNativeAds == null) {
            mFullscreenNativeAds = new ArrayList();
        }
        InitFullscreenNativeAd(context);
    }


    /**
     * Starts a load only when the queue is empty and no load is running. The loader is built once,
     * with the first Context passed in, and reused after that.
     */
    private void InitFullscreenNativeAd(final Context context) {

        if (mFullscreenNativeAds != null && mFullscreenNativeAds.size() > 0) {
            Logger.W(Logger.getTag(), "Interstitial Debug] Fullscreen Native Ad is exist...." + mFullscreenNativeAds.size());
            return;
        }

        String unitId = context.getString(R.string.fullscreen_native_ad_unit_id);

        if (mFullscreenNativeAdLoader != null && mFullscreenNativeAdLoader.isLoading()) {
            Logger.W(Logger.getTag(), "Interstitial Debug] Fullscreen Native Ad is loading....");
            return;
        }

        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        if (mFullscreenNativeAdLoader == null) {
            mFullscreenNativeAdLoader = new AdLoader.Builder(context, unitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(final UnifiedNativeAd unifiedNativeAd) {
                            // With no queue, the loaded ad is not kept.
                            if (mFullscreenNativeAds == null) return;
                            mFullscreenNativeAds.add(unifiedNativeAd);
                            Logger.W(Logger.getTag(), "Interstitial Debug] Fullscreen Native Ad Unified " + unifiedNativeAd + " : " + unifiedNativeAd.getHeadline() + " :: " + mFullscreenNativeAds.size() + " : " + unifiedNativeAd.getMediationAdapterClassName());
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(final int error) {
                            super.onAdFailedToLoad(error);
                            if (mFullscreenNativeAds == null) return;
                            Logger.W(Logger.getTag(), "Interstitial Debug] Fullscreen Native Ad Error while loading Admob Native Ad " + error);
                        }
                    })
                    .withNativeAdOptions(adOptions)
                    .build();
        }

        try {
            String rating = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_INTERSTITIAL", "PG");
            // Asks for up to three ads. Each one arrives separately through the unified listener
            // and is appended.
            mFullscreenNativeAdLoader.loadAds(getAdRequest(rating), 3);
        } catch (Exception e) {
            mFullscreenNativeAdLoader.loadAds(getAdRequest(), 3);
        }

    }


    /**
     * True when at least one ad is queued. The Context argument plays no part.
     */
    private boolean existFullscreenNativeAds(Context context) {
        if (mFullscreenNativeAds == null) return false;
        return (mFullscreenNativeAds.size() > 0);
    }


    /**
     * Takes the next queued ad and shows it in a fullscreen Dialog that cannot be cancelled. Only
     * the close button dismisses it and fires complete with true. Returns true once the dialog is
     * shown, even if the ad view could not be inflated and the container is empty.
     */
    private boolean showFullscreenNativeAds(final Context context, final Complete complete) {
        // Taking the ad can start a three-ad reload when it empties the queue.
        UnifiedNativeAd unifiedAd = AdsManager.instance().getFullScreenNativeAd();
        if (unifiedAd == null) {
            return false;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Dialog nativeAdsDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // requestFeature has to run before setContentView; the platform throws if content is
        // already set.
        nativeAdsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        nativeAdsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        nativeAdsDialog.setContentView(inflater.inflate(R.layout.dialog_fullscreen_native_ad, null));

        ImageButton imageButton = (ImageButton) nativeAdsDialog.findViewById(R.id.btn_close);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nativeAdsDialog.dismiss();
                if (complete != null) {
                    complete.onComplete(true);
                }
            }
        });

        ViewGroup container = (ViewGroup) nativeAdsDialog.findViewById(R.id.ads_container);
        UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.item_admob_native_unified_fullscreen, container, false);

        Logger.W(Logger.getTag(), "Interstitial Debug] Fullscreen Native activity init (Unified Ad)" + unifiedAd + " :: " + adView);

        if (adView != null) {
            AdsManager.instance().populateUnifiedAdView(unifiedAd, adView);
            container.addView(adView);
        }

        // With back presses and outside touches disabled, the close button is the one path that
        // dismisses the dialog and calls complete.
        nativeAdsDialog.setCanceledOnTouchOutside(false);
        nativeAdsDialog.setCancelable(false);
        nativeAdsDialog.show();

        return true;
    }


    /**
     * Removes and returns the first queued ad, or returns null on an empty queue. When that
     * removal empties the queue, it starts a new three-ad load so the next call has stock.
     * Precondition: InitFullscreenNativeAds has already created both the queue and the loader.
     */
    public UnifiedNativeAd getFullScreenNativeAd() {
        if (mFullscreenNativeAds.size() > 0) {
            UnifiedNativeAd ad = (UnifiedNativeAd) mFullscreenNativeAds.get(0);
            if (mFullscreenNativeAds.size() > 0) {
                mFullscreenNativeAds.remove(0);
            }
            Logger.W(Logger.getTag(), "Interstitial Debug] Fullscreen Native Ad opened left " + mFullscreenNativeAds.size());
            // Refills only on the transition to empty, so a queue still holding ads is not
            // reloaded.
            if (mFullscreenNativeAds.size() == 0) {
                try {
                    String rating = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_INTERSTITIAL", "PG");
                    mFullscreenNativeAdLoader.loadAds(getAdRequest(rating), 3);
                } catch (Exception e) {
                    mFullscreenNativeAdLoader.loadAds(getAdRequest(), 3);
                }
                Logger.W(Logger.getTag(), "Interstitial Debug] Fullscreen Native Ad opened reload ");
            }
            return ad;
        }
        return null;
    }


    /**
     * Creates the list before loading because the load listener appends to it.
     */
    public void InitRewardedAds(Context context) {
        if (mRewardedAds == null) {
            mRewardedAds = new ArrayList();
        }
        InitRewardedAd(context);
    }


    /**
     * Gets the SDK's rewarded video instance for the Context, attaches a listener and starts a
     * load. On load the instance is listed in mRewardedAds; on close it is unlisted and loaded
     * again. showRewardedAd later replaces this listener with one of its own.
     */
    private void InitRewardedAd(final Context context) {
        String unitId = context.getString(R.string.rewarded_ad_unit_id);

        RewardedVideoAd rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd loaded");
                // Appended without a contains check, unlike the load handler in showRewardedAd, so
                // the same instance can be listed twice.
                mRewardedAds.add(rewardedAd);
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd opened");
            }

            @Override
            public void onRewardedVideoStarted() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd started");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd closed");
                // Unlisting first means the instance is not offered again until the reload below
                // succeeds.
                mRewardedAds.remove(rewardedAd);

                String rating = "PG";
                try {
                    rating = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_INTERSTITIAL", "PG");
                } catch (Exception e) {

                }
                rewardedAd.loadAd(unitId, getAdRequest(rating));
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd rewarded " + rewardItem.getType() + " : " + rewardItem.getAmount());
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd left application");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int error) {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd load failed " + error);
            }

            @Override
            public void onRewardedVideoCompleted() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd rewarded video completed");
            }
        });

        // Falls back to "PG" when preferences cannot be read.
        String rating = "PG";
        try {
            rating = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_INTERSTITIAL", "PG");
        } catch (Exception e) {

        }
        rewardedAd.loadAd(unitId, getAdRequest(rating));
    }

    /**
     * True when at least one instance is listed as loaded. The Context is not consulted.
     */
    private boolean existRewardedAds(Context context) {
        if (mRewardedAds == null) return false;
        return (mRewardedAds.size() > 0);
    }

    /**
     * Pending Unity callbacks. The finish listener fires and clears each one, and the interstitial
     * and reward callbacks can both be pending at once.
     */
    private Complete mUnityCompletion;
    private RewardComplete mUnityRewardCompletion;

    /**
     * Tries a Unity "Reward" placement first, then the first listed rewarded video. With nothing
     * listed, complete gets false at once and the method returns false. Otherwise the instance's
     * listener is swapped for one that reports the reward and the close to this caller, and the ad
     * is shown if it is loaded.
     */
    public boolean showRewardedAd(final Context context, final RewardComplete complete) {

        try {
            if (context instanceof Activity) {
                SharedPreferences sp = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                float unityAdsRatio = sp.getFloat("INTERSTITIAL_UNITY_ADS_RATIO", 0);

                Logger.W(Logger.getTag(), "Show Interstitial Unity Reward Ads :: " + unityAdsRatio);
                if (checkRatio(unityAdsRatio)) {

                    if (showUnityAd((Activity) context, "Reward")) {
                        // Stored for the Unity finish listener, which reports a reward of 1 and
                        // true whatever the finish state, skipped and error included.
                        mUnityRewardCompletion = complete;
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mRewardedAds == null || mRewardedAds.size() == 0) {
            if (complete != null) {
                complete.onComplete(false);
            }
            return false;
        }
        // Only the first listed instance is shown.
        final RewardedVideoAd ad = (RewardedVideoAd) mRewardedAds.get(0);

        ad.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd loaded");
                // Guarded so a reload does not list the same instance twice.
                if (!mRewardedAds.contains(ad)) {
                    mRewardedAds.add(ad);
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd closed is rewarded ? " + mRewardedAds.contains(ad));
                if (complete != null) {
                    // Reward is read from list membership. onRewarded unlists the instance, so if
                    // it is still listed at close, no reward was earned and false is passed.
                    if (mRewardedAds.contains(ad)) {
                        complete.onComplete(false);
                    } else {
                        complete.onComplete(true);
                    }
                }
                String rating = "PG";
                try {
                    rating = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_INTERSTITIAL", "PG");
                } catch (Exception e) {

                }
                String unitId = context.getString(R.string.rewarded_ad_unit_id);
                // Reloads the same instance. Its onRewardedVideoAdLoaded adds it to the list
                // again unless it is already listed.
                ad.loadAd(unitId, getAdRequest(rating));
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd rewarded");

                if (complete != null) {
                    // This removal is what marks the ad as rewarded for the close handler.
                    mRewardedAds.remove(ad);
                    complete.onRewarded(rewardItem.getAmount());
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int error) {
            }

            @Override
            public void onRewardedVideoCompleted() {
            }
        });

        // If the listed instance is not loaded, false is returned and complete is never called,
        // unlike the empty-list case.
        if (ad.isLoaded()) {
            ad.show();
            return true;
        } else {
            Logger.W(Logger.getTag(), "Rewarded ad not loaded..");
            return false;
        }
    }


    /**
     * -----------------------------------------------------------------------------------
     * Native Ads
     * -----------------------------------------------------------------------------------
     */


    private NativeAdPreferences getStartAppPrefs() {
        // Built fresh for each load, with the SDK downloading the ad bitmaps itself.
        return new NativeAdPreferences()
                .setAdsNumber(3)                // Load 3 Native Ads
                .setAutoBitmapDownload(true)
                .setSecondaryImageSize(1)
                .setPrimaryImageSize(4);
    }

    /**
     * Replaces the StartApp list with an empty one and starts a load. When the ad arrives, every
     * ad the SDK holds is appended. Needs startAppNativeAd, which only LoadAds creates.
     */
    private void loadStartAppNative() {

        // Pro builds never load native ads.
        if (Constants.PRO_VERSION) return;

        startAppNativeAdMap = new ArrayList();
        startAppNativeAd.loadAd(getStartAppPrefs(), new AdEventListener() {

            @Override
            public void onReceiveAd(com.startapp.sdk.adsbase.Ad ad) {
                Logger.W(Logger.getTag(), "NativeAds StartApp Native Ad received ");
                // getNativeAds returns the whole loaded set, so one receive event fills the fresh
                // list with all of them.
                for (NativeAdDetails details : startAppNativeAd.getNativeAds()) {
                    Logger.W(Logger.getTag(), "NativeAds StartApp Native Ad received ");
                    startAppNativeAdMap.add(details);
                }
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.sdk.adsbase.Ad ad) {
                Logger.W(Logger.getTag(), "NativeAds StartApp Native Ad failed ");
            }
        });
    }


    /**
     * Creates a new InMobi native object on each call and loads it. Only a successful load appends
     * it to the list, so a failure leaves the list unchanged.
     */
    private void loadInmobiNative() {
        if (Constants.PRO_VERSION) return;

        if (inmobiNativeAdMap == null) {
            inmobiNativeAdMap = new ArrayList();
        }

        InMobiNative nativeAd = new InMobiNative(Application.getAppContext(), 1560583114510L, new NativeAdEventListener() {
            @Override
            public void onAdReceived(InMobiNative inMobiNative) {
                super.onAdReceived(inMobiNative);
                Logger.W(Logger.getTag(), "NativeAds Inmobi Native Ad received " + inMobiNative.getAdTitle());
            }

            @Override
            public void onAdLoadSucceeded(InMobiNative inMobiNative) {
                super.onAdLoadSucceeded(inMobiNative);
                Logger.W(Logger.getTag(), "NativeAds Inmobi Native Ad load succeeded " + inMobiNative.getAdTitle());
                // onAdReceived only logs; this is the one place an InMobi ad enters the list.
                inmobiNativeAdMap.add(inMobiNative);
            }

            @Override
            public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onAdLoadFailed(inMobiNative, inMobiAdRequestStatus);
                Logger.W(Logger.getTag(), "NativeAds Inmobi Native Ad Failed " + inMobiAdRequestStatus.getMessage());
            }

            @Override
            public void onAdImpressed(InMobiNative inMobiNative) {
                super.onAdImpressed(inMobiNative);
                Logger.W(Logger.getTag(), "NativeAds Inmobi Native Ad impressed ");
            }

            @Override
            public void onAdClicked(InMobiNative inMobiNative) {
                super.onAdClicked(inMobiNative);
                Logger.W(Logger.getTag(), "NativeAds Inmobi Native Ad clicked ");
            }

            @Override
            public void onAdStatusChanged(InMobiNative inMobiNative) {
                super.onAdStatusChanged(inMobiNative);
                Logger.W(Logger.getTag(), "NativeAds Inmobi Native Ad status changed ");
            }

        });
        nativeAd.load();
    }

    /**
     * Starts a three-ad load on the existing loader. It does nothing in a pro build, before
     * LoadAds has built the loader, or while a load is already running.
     */
    private void loadAdmobNative() {

        if (Constants.PRO_VERSION) return;

        if (admobNativeAd == null) return; // Not initialized

        if (admobNativeAd != null && admobNativeAd.isLoading()) {
            Logger.W(Logger.getTag(), "NativeAds Admob Native already loading..");
            return;
        }
        try {
            // List native ads use PREF_ADMOB_CONTENT_RATING_NATIVEAD, separate from the
            // interstitial and banner rating keys.
            String rating = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_NATIVEAD", "PG");
            Logger.W(Logger.getTag(), "RATING :: " + rating);
            admobNativeAd.loadAds(getAdRequest(rating), 3);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.W(Logger.getTag(), "RATING :: Exception");
            admobNativeAd.loadAds(getAdRequest(), 3);
        }

    }


    /**
     * Prepares the list native networks. It initializes MoPub and InMobi, then builds the AdMob
     * native loader once and loads. Each AdMob ad that loads reports true through complete. On
     * AdMob failure it loads StartApp and InMobi the first time, may schedule an AdMob retry after
     * 60 seconds, and reports false.
     */
    public void LoadAds(Context context, boolean isConfirm, final Complete complete) {

        if (Constants.PRO_VERSION) return;

        // Native list ads are prepared only when USE_NATIVE_ADS is on.
        if (Constants.USE_NATIVE_ADS) {

            Logger.W(Logger.getTag(), "ADS LOAD : " + Constants.PRO_VERSION);

            if (startAppNativeAd == null) {
                startAppNativeAd = new StartAppNativeAd(Application.getAppContext());
            }


            String id = "YOUR_MOPUB_AD_UNIT_ID";
            SdkConfiguration.Builder configurationBuilder = new SdkConfiguration.Builder(id);
            // MoPub is initialized on every LoadAds call; its completion only logs.
            MoPub.initializeSdk(Application.getAppContext(), configurationBuilder.build(), new SdkInitializationListener() {

                @Override
                public void onInitializationFinished() {
                    Logger.W(Logger.getTag(), "MOPUB init completed");
                }
            });


            // An empty consent object is passed to InMobi init.
            JSONObject consentObject = new JSONObject();
            InMobiSdk.init(Application.getAppContext(), "YOUR_INMOBI_ACCOUNT_ID", consentObject, new com.inmobi.sdk.SdkInitializationListener() {
                @Override
                public void onInitializationComplete(Error error) {
                    if (null != error) {
                        Logger.W(Logger.getTag(), "INMOBI init complete error " + error);
                    } else {
                        Logger.W(Logger.getTag(), "INMOBI init completed");
                    }

                }
            });


            if (Constants.USE_ADMOB_NATIVE_ADS) {

                // While a load runs, the call stops after SDK init and skips building the loader
                // and calling loadAdmobNative.
                if (admobNativeAd != null && admobNativeAd.isLoading()) {
                    Logger.W(Logger.getTag(), "Admob Native Ad is loading....");
                    return;
                }

                if (admobNativeAdMap == null) {
                    admobNativeAdMap = new ArrayList();
                }

                VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

                String unitId = Application.getAppContext().getString(R.string.admob_native_unit_id);
                // The loader and its listeners are built once. Every later load therefore reports
                // to the complete callback captured by the first LoadAds call that built it, not
                // to later callers' callbacks.
                if (admobNativeAd == null) {
                    admobNativeAd = new AdLoader.Builder(Application.getAppContext(), unitId)
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    Logger.W(Logger.getTag(), "NativeAds Admob Native Ad UnifiedAd " + unifiedNativeAd.getBody() + " :: " + unifiedNativeAd.getVideoController().hasVideoContent() + " : " + unifiedNativeAd.getMediationAdapterClassName());
                                    // Each of up to three ads fires complete separately, so the
                                    // callback can run several times for one load.
                                    admobNativeAdMap.add(unifiedNativeAd);
                                    if (complete != null) {
                                        complete.onComplete(true);
                                    }
                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(int error) {
                                    super.onAdFailedToLoad(error);
                                    Logger.W(Logger.getTag(), "NativeAds Admob Native Ad Error while loading Admob Native Ad " + error);
                                    // The null checks mean the fallback networks are loaded only
                                    // on the first AdMob failure. Later refills come from
                                    // GetNativeAdsInfo.
                                    if (startAppNativeAdMap == null) {
                                        loadStartAppNative();
                                    }
                                    if (inmobiNativeAdMap == null) {
                                        loadInmobiNative();
                                    }
                                    // Retries only while no AdMob ad is stocked, the app is in its
                                    // resumed-after-start state and the loader is idle. The
                                    // Handler is bound to the thread running this listener, and
                                    // 60000 ms is 60 seconds.
                                    if (admobNativeAdMap.isEmpty() && Application.isResumedAfterStart() && admobNativeAd.isLoading() == false) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Logger.W(Logger.getTag(), "NativeAds Admob Native Ad Error reload after delayed 60");
                                                loadAdmobNative();
                                            }
                                        }, 60000);
                                    }
                                    if (complete != null) {
                                        complete.onComplete(false);
                                    }
                                }
                            })
                            .withNativeAdOptions(adOptions)
                            .build();

                }
                loadAdmobNative();


            }

        }


    }


    /**
     * Hands out one native ad as a map holding a network flag, "TYPE" set to "ADS" and the ad
     * object under that network's item key, removing the ad from its list. AdMob is preferred.
     * InMobi, then StartApp, are used only when the AdMob list exists but is empty. Returns null
     * when AdMob native ads are disabled or no list has an ad.
     */
    public HashMap GetNativeAdsInfo() {

        if (Constants.USE_ADMOB_NATIVE_ADS) {

            if (admobNativeAdMap != null && !admobNativeAdMap.isEmpty()) {
                Random random = new Random(System.currentTimeMillis());
                // Picks a random stocked ad. With three ads, nextInt(3) yields 0, 1 or 2.
                int sequence = random.nextInt(admobNativeAdMap.size());
                Logger.W(Logger.getTag(), "NativeAds Admob Exist Ads " + admobNativeAdMap.size() + " selected " + sequence);

                HashMap adsInfo = new HashMap();
                adsInfo.put("ADMOB_NATIVE", true);
                adsInfo.put("TYPE", "ADS");
                adsInfo.put("ADMOB_ITEM", admobNativeAdMap.get(sequence));
                admobNativeAdMap.remove(sequence);
                // Taking the last AdMob ad starts a refill: through LoadAds if the loader was
                // never built, otherwise through loadAdmobNative unless a load is already running.
                if (admobNativeAdMap.size() == 0) {
                    if (admobNativeAd == null) {
                        LoadAds(Application.getAppContext(), false, null);
                    } else {
                        if (admobNativeAd != null && admobNativeAd.isLoading()) {
                            Logger.W(Logger.getTag(), "Admob Native Ad is loading....");
                        } else {
                            loadAdmobNative();
                            Logger.W(Logger.getTag(), "NativeAds Reload Admob.. reload empty");
                        }
                    }
                }

                return adsInfo;
            }

            // An empty AdMob list starts an AdMob reload before a fallback ad is chosen from
            // InMobi or StartApp.
            if (admobNativeAdMap != null && admobNativeAdMap.isEmpty()) {
                loadAdmobNative();
                Logger.W(Logger.getTag(), "NativeAds Admob Reload because no admob");
                if (inmobiNativeAdMap != null && !inmobiNativeAdMap.isEmpty()) {
                    Random random = new Random(System.currentTimeMillis());
                    int sequence = random.nextInt(inmobiNativeAdMap.size());

                    HashMap adsInfo = new HashMap();
                    adsInfo.put("INMOBI_NATIVE", true);
                    adsInfo.put("TYPE", "ADS");
                    adsInfo.put("INMOBI_ITEM", inmobiNativeAdMap.get(sequence));
                    inmobiNativeAdMap.remove(sequence);

                    // A new InMobi object is loaded once the list runs dry.
                    if (inmobiNativeAdMap.size() == 0) {
                        loadInmobiNative();
                        Logger.W(Logger.getTag(), "NativeAds Reload Inmobi.. reload empty");
                    }
                    Logger.W(Logger.getTag(), "NativeAds Admob Inmobi..");
                    return adsInfo;
                } else {
                    if (startAppNativeAdMap != null && !startAppNativeAdMap.isEmpty()) {
                        Random random = new Random(System.currentTimeMillis());
                        int sequence = random.nextInt(startAppNativeAdMap.size());

                        HashMap adsInfo = new HashMap();
                        adsInfo.put("STARTAPP_NATIVE", true);
                        adsInfo.put("TYPE", "ADS");
                        adsInfo.put("STARTAPP_ITEM", startAppNativeAdMap.get(sequence));
                        startAppNativeAdMap.remove(sequence);

                        // loadStartAppNative swaps in a new list, so the emptied one is dropped.
                        if (startAppNativeAdMap.isEmpty()) {
                            loadStartAppNative();
                            Logger.W(Logger.getTag(), "NativeAds Reload StartApp.. reload empty");
                        }
                        Logger.W(Logger.getTag(), "NativeAds StartApp..");
                        return adsInfo;
                    }
                }
            } else if (admobNativeAdMap == null) {
                Logger.W(Logger.getTag(), "NativeAds Admob Not Initialized..");
            }

        }

        // Reached when AdMob natives are disabled, the AdMob list is null, or every list is empty.
        return null;
    }


    /**
     * Inflates the shared wrapper layout and fills it with one AdMob native ad, using the vertical
     * layout for listStyle 0 and the horizontal one for any other value. Unified, app-install and
     * content ads each go to their own populate method; any other item leaves the wrapper empty.
     */
    public View populateAdmobNativeView(int listStyle, ViewGroup adContainer, Object item) {

        LayoutInflater inflater = (LayoutInflater) adContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup parentView = (ViewGroup) inflater.inflate(R.layout.item_admob_native_advanced, adContainer, false);

        // The wrapper is inflated without attaching to adContainer and then emptied, so it holds
        // only the ad view added below.
        parentView.removeAllViews();
        if (item instanceof UnifiedNativeAd) {
            UnifiedNativeAd nativeAd = (UnifiedNativeAd) item;
            UnifiedNativeAdView adView;
            if (listStyle == 0) {
                adView = (UnifiedNativeAdView) inflater.inflate(R.layout.item_admob_native_unified, parentView, false);
            } else {
                adView = (UnifiedNativeAdView) inflater.inflate(R.layout.item_admob_native_unified_horizontal, parentView, false);
            }
            Logger.W(Logger.getTag(), "DBG NATIVE ADS " + item + " :: " + adView);
            populateUnifiedAdView(nativeAd, adView);
            parentView.addView(adView);
        } else if (item instanceof NativeAppInstallAd) {
            NativeAppInstallAd adData = (NativeAppInstallAd) item;
            NativeAppInstallAdView adView;
            if (listStyle == 0) {
                adView = (NativeAppInstallAdView) inflater.inflate(R.layout.item_admob_native_install, parentView, false);
            } else {
                adView = (NativeAppInstallAdView) inflater.inflate(R.layout.item_admob_native_install_horizontal, parentView, false);
            }
            Logger.W(Logger.getTag(), "DBG NATIVE ADS " + item + " :: " + adView);
            populateAppInstallAdView(adData, adView);
            parentView.addView(adView);
        } else if (item instanceof NativeContentAd) {
            NativeContentAd adData = (NativeContentAd) item;
            NativeContentAdView adView;
            if (listStyle == 0) {
                adView = (NativeContentAdView) inflater.inflate(R.layout.item_admob_native_content, parentView, false);
            } else {
                adView = (NativeContentAdView) inflater.inflate(R.layout.item_admob_native_content_horizontal, parentView, false);
            }
            populateContentAdView(adData, adView);
            parentView.addView(adView);
        }

        return parentView;
    }

    /**
     * Reuses the AdMob unified layouts for an InMobi ad and binds it by hand in
     * populateInmobiAdView. A non-InMobi item leaves the wrapper empty.
     */
    public View populateInmobiNativeView(int listStyle, ViewGroup adContainer, Object item) {

        LayoutInflater inflater = (LayoutInflater) adContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup parentView = (ViewGroup) inflater.inflate(R.layout.item_admob_native_advanced, adContainer, false);

        parentView.removeAllViews();
        if (item instanceof InMobiNative) {
            final InMobiNative nativeAd = (InMobiNative) item;
            View adView;
            if (listStyle == 0) {
                adView = inflater.inflate(R.layout.item_admob_native_unified, parentView, false);
            } else {
                adView = inflater.inflate(R.layout.item_admob_native_unified_horizontal, parentView, false);
            }
            Logger.W(Logger.getTag(), "NativeAds Inmobi ADS " + item + " :: " + adView);
            populateInmobiAdView(nativeAd, adView, parentView);
            parentView.addView(adView);
        }

        return parentView;
    }


    /**
     * Binds InMobi text into the unified layout's ids and inserts InMobi's own primary view beside
     * the hidden image view. A click anywhere on the card is reported to InMobi, and the
     * call-to-action button is made non-clickable so it does not take the tap itself.
     */
    private void populateInmobiAdView(final InMobiNative nativeAd, View adView, View container) {

        if (adView == null) {
            return;
        }

        TextView headlineView = adView.findViewById(R.id.appinstall_headline);
        TextView bodyView = adView.findViewById(R.id.appinstall_body);
        Button call2ActionButton = adView.findViewById(R.id.appinstall_call_to_action);
        SimpleDraweeView iconView = adView.findViewById(R.id.appinstall_app_icon);
        TextView priceView = adView.findViewById(R.id.appinstall_price);
        RatingBar ratingBar = adView.findViewById(R.id.appinstall_stars);
        TextView storeView = adView.findViewById(R.id.appinstall_store);
        SimpleDraweeView imageView = adView.findViewById(R.id.appinstall_image);

        // The layout's image and media views are hidden; InMobi supplies its own primary view
        // instead.
        imageView.setVisibility(View.GONE);
        adView.findViewById(R.id.appinstall_media).setVisibility(View.GONE);

        if (headlineView != null) {
            Logger.W(Logger.getTag(), "NativeAds Inmobi Title " + nativeAd.getAdTitle());
            headlineView.setText(nativeAd.getAdTitle());
            headlineView.setVisibility(View.VISIBLE);
        } else {
            headlineView.setVisibility(View.INVISIBLE);
        }
        if (bodyView != null) {
            bodyView.setText(nativeAd.getAdDescription());
        }
        if (ratingBar != null) {
            ratingBar.setRating((float) nativeAd.getAdRating());
        }

        View primaryView = null;
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
            ViewGroup adView2 = (ViewGroup) imageView.getParent();
            // Sized to the image parent's width as measured now. Before the first layout pass that
            // width is 0.
            View view = nativeAd.getPrimaryViewOfWidth(adView.getContext(), container, adView2, adView2.getWidth());
            adView2.addView(view);
            primaryView = view;
        }
        // With an icon URL, the icon view shows it. In a layout without an icon view, the icon
        // goes into the image view and the primary view is hidden.
        if( nativeAd.getAdIconUrl() != null ) {
            if( iconView != null ) {
                iconView.setImageURI( nativeAd.getAdIconUrl() );
                iconView.setVisibility( View.VISIBLE );
            } else {
                Logger.W(Logger.getTag(), "NativeAds Inmobi Icon URL Image to Image");
                imageView.setImageURI( nativeAd.getAdIconUrl() );
                imageView.setVisibility( View.VISIBLE );
                imageView.setClickable( false );
                if( primaryView != null )
                    primaryView.setVisibility( View.GONE );
            }
        }
        // Store and price text are cleared rather than hidden.
        if (storeView != null) {
            storeView.setText("");
        }
        if (priceView != null) {
            priceView.setText("");
        }

        // call to action button
        if (call2ActionButton != null) {
            if (nativeAd.getAdCtaText() != null) {
                call2ActionButton.setText(nativeAd.getAdCtaText());
            } else {
                // Falls back to "Open" when the ad gives no call-to-action text.
                call2ActionButton.setText("Open");
            }

            call2ActionButton.setClickable(false);
        }

        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nativeAd.reportAdClickAndOpenLandingPage();
            }
        });

    }


    /**
     * Uses the same wrapper and unified layouts as the InMobi path, filled from a StartApp
     * NativeAdDetails. Any other item leaves the wrapper empty.
     */
    public View populateStartAppNativeView(int listStyle, ViewGroup adContainer, Object item) {

        LayoutInflater inflater = (LayoutInflater) adContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup parentView = (ViewGroup) inflater.inflate(R.layout.item_admob_native_advanced, adContainer, false);

        parentView.removeAllViews();
        if (item instanceof NativeAdDetails) {
            final NativeAdDetails nativeAd = (NativeAdDetails) item;
            View adView;
            if (listStyle == 0) {
                adView = inflater.inflate(R.layout.item_admob_native_unified, parentView, false);
            } else {
                adView = inflater.inflate(R.layout.item_admob_native_unified_horizontal, parentView, false);
            }
            Logger.W(Logger.getTag(), "NativeAds StartApp ADS ");
            populateStartAppAdView(nativeAd, adView);
            parentView.addView(adView);
        }

        return parentView;
    }


    /**
     * Registers the card with StartApp before binding, so interactions on adView go through the
     * SDK. The main image URL goes into both the image and the icon views, and a secondary image
     * then replaces the icon when present.
     */
    private void populateStartAppAdView(NativeAdDetails nativeAd, View adView) {

        if (adView == null) {
            return;
        }

        nativeAd.registerViewForInteraction(adView);

        TextView headlineView = adView.findViewById(R.id.appinstall_headline);
        TextView bodyView = adView.findViewById(R.id.appinstall_body);
        Button call2ActionButton = adView.findViewById(R.id.appinstall_call_to_action);
        SimpleDraweeView iconView = adView.findViewById(R.id.appinstall_app_icon);
        TextView priceView = adView.findViewById(R.id.appinstall_price);
        RatingBar ratingBar = adView.findViewById(R.id.appinstall_stars);
        TextView storeView = adView.findViewById(R.id.appinstall_store);
        SimpleDraweeView imageView = adView.findViewById(R.id.appinstall_image);

        imageView.setVisibility(View.VISIBLE);
        adView.findViewById(R.id.appinstall_media).setVisibility(View.GONE);

        if (headlineView != null) {
            Logger.W(Logger.getTag(), "NativeAds StartApp Title " + nativeAd.getTitle());
            headlineView.setText(nativeAd.getTitle());
            headlineView.setVisibility(View.VISIBLE);
        } else {
            headlineView.setVisibility(View.INVISIBLE);
        }
        if (bodyView != null) {
            bodyView.setText(nativeAd.getDescription());
        }
        if (ratingBar != null) {
            ratingBar.setRating((float) nativeAd.getRating());
        }

        if (imageView != null) {

            // With no main image, both image and icon are hidden; the secondary-image step below
            // can undo that.
            if (nativeAd.getImageUrl() != null ) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageURI(nativeAd.getImageUrl());

                if (iconView != null) {
                    iconView.setImageURI(nativeAd.getImageUrl());
                    iconView.setVisibility(View.VISIBLE);
                }
            } else {
                imageView.setVisibility(View.GONE);
                if (iconView != null) {
                    iconView.setVisibility(View.GONE);
                }
            }
        }
        // When the layout has no icon view, the image is hidden first, and the next check then
        // puts the secondary image into it.
        if (nativeAd.getSecondaryImageUrl() != null) {
            if (iconView != null) {
                iconView.setImageURI(nativeAd.getSecondaryImageUrl());
                iconView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

            if (imageView != null) {
                if (imageView.getVisibility() == View.GONE) {
                    Logger.W(Logger.getTag(), "NativeAds Secondary Image to Image");
                    imageView.setImageURI(nativeAd.getSecondaryImageUrl());
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }
        if (storeView != null) {
            storeView.setText("");
        }
        if (priceView != null) {
            priceView.setText("");
        }

        // call to action button
        if (call2ActionButton != null) {
            // LAUNCH_APP shows "Play" and OPEN_MARKET shows "Download". Any other action keeps the
            // layout's text, and a null action shows "Open".
            if (nativeAd.getCampaignAction() != null) {
                if (nativeAd.getCampaignAction().equals(StartAppNativeAd.CampaignAction.LAUNCH_APP)) {
                    call2ActionButton.setText("Play");
                } else if (nativeAd.getCampaignAction().equals(StartAppNativeAd.CampaignAction.OPEN_MARKET)) {
                    call2ActionButton.setText("Download");
                }
            } else {
                call2ActionButton.setText("Open");
            }

            call2ActionButton.setClickable(false);
        }

    }


    /**
     * Maps the unified layout's ids onto the ad view's asset slots, fills each asset or hides its
     * view when the ad lacks it, and then registers the ad. Public because showFullscreenNativeAds
     * also uses it on the fullscreen layout.
     */
    public void populateUnifiedAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        if (adView == null) {
            return;
        }

        VideoController vc = nativeAd.getVideoController();
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        // The static image view is hidden; images and video go through the MediaView registered
        // below.
        ImageView imageView = adView.findViewById(R.id.appinstall_image);
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }

        MediaView mediaView = (MediaView) adView.findViewById(R.id.appinstall_media);
        if (mediaView != null) {
            adView.setMediaView(mediaView);
        }

        if (adView.getHeadlineView() != null) {
            if (nativeAd.getHeadline() != null) {
                ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            } else {
                ((TextView) adView.getHeadlineView()).setText("");
            }
        }

        // A missing body leaves whatever text the layout already had.
        if (adView.getBodyView() != null && nativeAd.getBody() != null) {
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        // Buttons get "Go" when the ad has no call to action.
        if (adView.getCallToActionView() != null) {
            if (nativeAd.getCallToAction() != null) {
                ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            } else {
                ((Button) adView.getCallToActionView()).setText("Go");
            }
        }

        if (adView.getIconView() != null) {
            if (nativeAd.getIcon() != null) {
                adView.getIconView().setVisibility(View.VISIBLE);
                try {
                    // Prefers the decoded drawable and falls back to the icon URI. Any exception
                    // while setting it hides the icon.
                    if (nativeAd.getIcon().getDrawable() != null) {
                        ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                    } else if (nativeAd.getIcon().getUri() != null) {
                        ((ImageView) adView.getIconView()).setImageURI(nativeAd.getIcon().getUri());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    adView.getIconView().setVisibility(View.GONE);
                }
            } else {
                adView.getIconView().setVisibility(View.GONE);
            }
        }

        Logger.W(Logger.getTag(), "Ads Check Unified Ad " + vc + " : " + vc.hasVideoContent() + " :: " + nativeAd.getMediationAdapterClassName() + " :: " + nativeAd.getHeadline());

        if (adView.getPriceView() != null) {
            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.GONE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }
        }

        if (adView.getStoreView() != null) {
            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.GONE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }
        }

        // A rating view the layout marks INVISIBLE is left as it is, so a layout can keep ratings
        // hidden.
        if (adView.getStarRatingView() != null && adView.getStarRatingView().getVisibility() != View.INVISIBLE) {
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad. The SDK will populate the adView's MediaView
        // with the media content from this native ad.
        adView.setNativeAd(nativeAd);

    }


    /**
     * Binds a legacy app-install ad. With video content and a media view in the layout, the video
     * is shown and the image hidden; otherwise the first image is shown. On tablets the visible
     * media or image gets wrap-content width and 150 dp height.
     */
    private void populateAppInstallAdView(NativeAppInstallAd nativeAd, NativeAppInstallAdView adView) {
        VideoController vc = nativeAd.getVideoController();
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        if (adView.getBodyView() != null)
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());

        Logger.W(Logger.getTag(), "Ads Check Install Ad " + vc + " : " + vc.hasVideoContent());

        ImageView imageView = adView.findViewById(R.id.appinstall_image);

        // Video takes priority when both a video and a media view are present.
        if (vc.hasVideoContent() && adView.findViewById(R.id.appinstall_media) != null) {
            MediaView mediaView = (MediaView) adView.findViewById(R.id.appinstall_media);
            adView.setMediaView(mediaView);
            mediaView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);

            Logger.W(Logger.getTag(), String.format(Locale.getDefault(), "Video status: Ad contains a %.2f:1 video asset.",
                    vc.getAspectRatio()));

            if (Application.isTablet(Application.getAppContext())) {
                mediaView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mediaView.getLayoutParams().height = CommUtils.dpToPx(150);
            }
        } else if (imageView != null) {
            if (adView.findViewById(R.id.appinstall_media) != null) {
                adView.findViewById(R.id.appinstall_media).setVisibility(View.GONE);
            }

            adView.setImageView(imageView);
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = nativeAd.getImages();
            // An ad with no images leaves the image view's current drawable.
            if (!images.isEmpty() && imageView != null) {
                imageView.setImageDrawable(images.get(0).getDrawable());
            }

            if (Application.isTablet(Application.getAppContext())) {
                imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                imageView.getLayoutParams().height = BitmapUtils.dpToPx(150);
            }
        }

        if (adView.getPriceView() != null) {
            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.GONE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }
        }

        if (adView.getStoreView() != null) {
            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.GONE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }
        }

        if (adView.getStarRatingView() != null && adView.getStarRatingView().getVisibility() != View.INVISIBLE) {
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad. The SDK will populate the adView's MediaView
        // with the media content from this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Binds a legacy content ad. The first image goes to the image view, or to the logo view when
     * the layout has none, and a logo image then overrides the logo view. Video, when present and
     * the layout has a media view, replaces the image.
     */
    private void populateContentAdView(NativeContentAd nativeContentAd, NativeContentAdView adView) {

        VideoController vc = nativeContentAd.getVideoController();
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));


        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        if (adView.getBodyView() != null)
            ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());

        if (adView.getAdvertiserView() != null)
            ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

        List<com.google.android.gms.ads.formats.NativeAd.Image> images = nativeContentAd.getImages();

        if (images.size() > 0) {
            if (adView.getImageView() != null) {
                ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());

                if (Application.isTablet(Application.getAppContext())) {
                    adView.getImageView().getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    adView.getImageView().getLayoutParams().height = BitmapUtils.dpToPx(150);
                }
            } else {
                ((ImageView) adView.getLogoView()).setImageDrawable(images.get(0).getDrawable());
            }
        }

        com.google.android.gms.ads.formats.NativeAd.Image logoImage = nativeContentAd.getLogo();

        // Without a logo, the logo view is hidden only when an image view exists. Otherwise it may
        // be showing the first image set above.
        if (logoImage != null) {
            adView.getLogoView().setVisibility(View.VISIBLE);
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
        } else {
            if (adView.getImageView() != null) {
                adView.getLogoView().setVisibility(View.GONE);
            }
        }

        Logger.W(Logger.getTag(), "Ads Check Content Ad " + vc + " : " + vc.hasVideoContent());

        // Shows the video in the content media view and hides the image; without video the media
        // view is hidden.
        if (vc.hasVideoContent() && adView.findViewById(R.id.contentad_media) != null) {
            MediaView mediaView = (MediaView) adView.findViewById(R.id.contentad_media);
            adView.setMediaView(mediaView);
            mediaView.setVisibility(View.VISIBLE);
            adView.getImageView().setVisibility(View.GONE);

            Logger.W(Logger.getTag(), String.format(Locale.getDefault(), "Video status: Ad contains a %.2f:1 video asset.", vc.getAspectRatio()));

            if (Application.isTablet(Application.getAppContext())) {
                mediaView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mediaView.getLayoutParams().height = CommUtils.dpToPx(150);
            }
        } else if ((adView.findViewById(R.id.contentad_media) != null)) {
            adView.findViewById(R.id.contentad_media).setVisibility(View.GONE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad. The SDK will populate the adView's MediaView
        // with the media content from this native ad.
        adView.setNativeAd(nativeContentAd);
    }


    /**
     * Uses the default rating key, or "PG" if preferences cannot be read.
     */
    public AdRequest getAdRequest() {
        try {
            String rating = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_DEFAULT", "PG");
            return getAdRequest(rating);
        } catch (Exception e) {
            e.printStackTrace();
            return getAdRequest("PG");
        }

    }

    /**
     * Builds an AdMob request whose extras carry the maximum content rating and, when the consent
     * manager reports non-personalized mode, npa set to "1". The rating string is passed through
     * as given.
     */
    public AdRequest getAdRequest(String rating) {

        Bundle extras = new Bundle();
        boolean nonPersonalized = ConsentManager.instance().isNonPersonalized();
        if( nonPersonalized ) {
            extras.putString("npa", "1");
        }
        extras.putString("max_ad_content_rating", rating); // MAX_AD_CONTENT_RATING_G MAX_AD_CONTENT_RATING_PG MAX_AD_CONTENT_RATING_T MAX_AD_CONTENT_RATING_MA

        Logger.W(Logger.getTag(), "ADS]Ads Request " + nonPersonalized + " WITH CONTENT RATING :: " + rating + " :: " + Constants.AMAZON_FEATURE);
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }


    /**
     * Adds both an AdMob banner and an Amazon banner to bannerParent, records them in bannerMap
     * under the Context, and loads only the preferred network. The other network loads through the
     * listeners' failure and swap logic. A second call for the same Context replaces the record
     * but leaves the first pair of views in the layout.
     */
    public void LoadBanner(final Context context, final RelativeLayout bannerParent, final String bannerID, final String amazonAppID) {

        try {
            if (bannerMap == null) {
                bannerMap = new HashMap();
            }

            HashMap adsContainer = new HashMap();
            adsContainer.put("container", bannerParent);

            String bannerAdId = bannerID;
            // In the Amazon build the passed bannerID is replaced by a fixed unit id string.
            if (Constants.AMAZON_FEATURE) {
                bannerAdId = "YOUR_ADMOB_BANNER_UNIT_ID";
            }
            AdView adView = InitAdMobAds(context, bannerAdId);

            bannerParent.addView(adView);
            adsContainer.put("admob", adView);

            // Sets the Amazon app key for the whole SDK on every banner load.
            AdRegistration.setAppKey(amazonAppID);
            AdRegistration.enableTesting(false);
            AdRegistration.enableLogging(false);

            AdLayout amazonAdView = InitAmazonAds(context);
            bannerParent.addView(amazonAdView);
            adsContainer.put("amazon", amazonAdView);

            // The record is stored before any load starts because the listeners read and update it
            // through setBannerLoaded and getAdView; without it, the loaded flags would not be
            // kept.
            bannerMap.put(context, adsContainer);


            // USE_AMAZON_ADS_FIRST chooses which network loads first. Each load-success listener
            // then calls swapBanner to show the preferred network.
            if (!Constants.USE_AMAZON_ADS_FIRST) {
                Logger.W(Logger.getTag(), "ADS]AdMobAds load ");
                try {
                    String rating = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_BANNER", "PG");
                    adView.loadAd(getAdRequest(rating));
                } catch (Exception e) {
                    adView.loadAd(getAdRequest());
                }
            } else {
                Logger.W(Logger.getTag(), "ADS]AmazonAds load ");
                amazonAdView.loadAd(getAmazonAdOption());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.W(Logger.getTag(), "ADS] AdLoads Count " + bannerMap.size());
    }

    private AdTargetingOptions getAmazonAdOption() {
        return new AdTargetingOptions();
    }

    /**
     * Re-adds to the stored container any banner view that has no parent, then reloads each one.
     * For a Context with no record every lookup returns null, so nothing happens.
     */
    public void NeedReloadBanner(Context context) {

        if (Constants.PRO_VERSION) return;
        Logger.W(Logger.getTag(), "ADS] Refresh ads..");
        try {
            RelativeLayout banner = getAdContainer(context);

            AdView adView = getAdView(context, AdView.class);
            AdLayout amazonAdView = getAdView(context, AdLayout.class);

            if (adView != null) {
                if (adView.getParent() == null) {
                    banner.addView(adView);
                }
                try {
                    String rating = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_BANNER", "PG");
                    adView.loadAd(getAdRequest(rating));
                } catch (Exception e) {
                    adView.loadAd(getAdRequest());
                }
            }
            if (amazonAdView != null) {
                if (amazonAdView.getParent() == null) {
                    banner.addView(amazonAdView);
                }
                amazonAdView.loadAd(getAmazonAdOption());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Works out the screen width in dp for an adaptive banner; for example, 1080 px at density
     * 2.625 gives 411 dp. A non-Activity Context makes the cast throw, and the resources' display
     * metrics are used instead.
     */
    private AdSize getAdSize(Context context) {
        // Determine the screen width to use for the ad width.
        int adWidth;
        try {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            adWidth = (int) (widthPixels / density);
        } catch (Exception e) {
            e.printStackTrace();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        }


        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }


    /**
     * Destroys both banner views and removes the record, but only while the container still has
     * children. An empty container leaves the record in bannerMap.
     */
    public void DestroyBanner(final Context context) {
        try {
            if (bannerMap.containsKey(context)) {
                RelativeLayout banner = getAdContainer(context);
                if (banner != null && banner.getChildCount() != 0) {

                    AdView adMobView = getAdView(context, AdView.class);
                    AdLayout amazonAdView = getAdView(context, AdLayout.class);

                    try {
                        if (adMobView != null)
                            adMobView.destroy();
                        if (amazonAdView != null)
                            amazonAdView.destroy();
                        bannerMap.remove(context);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates the AdMob banner view. On load it marks admob loaded and lets swapBanner choose the
     * visible network. On failure it marks admob not loaded and hides the AdMob view when the
     * Amazon banner has loaded.
     */
    private AdView InitAdMobAds(final Context context, String bannerID) {

        Logger.W(Logger.getTag(), "ADS]AdMobAds Banner Init " + bannerID);

        AdView adView = new AdView(context);
        if (isAdaptiveBanner) {
            adView.setAdSize(getAdSize(context));
        } else {
            adView.setAdSize(AdSize.SMART_BANNER);
        }
        adView.setAdUnitId(bannerID);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.W(Logger.getTag(), "ADS]AdMobAds Banner onAdLoaded");

                setBannerLoaded(context, "admob", true);

                // Passes the preferred network rather than the one that just loaded; swapBanner
                // shows the preferred one if it has loaded, otherwise the other.
                if (Constants.USE_AMAZON_ADS_FIRST) {
                    swapBanner(context, "amazon");
                } else {
                    swapBanner(context, "admob");
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Logger.W(Logger.getTag(), "ADS]AdMobAds Banner onAdFailed " + i);

                setBannerLoaded(context, "admob", false);

                if (bannerLoaded(context, "amazon")) {
                    // Make invisible
                    AdView ad = getAdView(context, AdView.class);
                    if (ad != null) {
                        ad.setVisibility(View.GONE);
                    }
                }
            }
        });

        return adView;
    }


    /**
     * Creates an Amazon banner that spans the parent's width. On failure it loads the AdMob banner
     * if that has not loaded yet. For NO_FILL, when reload is enabled, it also retries the Amazon
     * load after USE_AMAZON_ADS_RELOAD_SEC milliseconds.
     */
    private AdLayout InitAmazonAds(final Context context) {

        Logger.W(Logger.getTag(), "ADS]AmazonAds " + AdRegistration.getVersion());

        final AdLayout adViewForAmazon = new AdLayout(context, com.amazon.device.ads.AdSize.SIZE_AUTO_NO_SCALE);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adViewForAmazon.setLayoutParams(layoutParams);
        adViewForAmazon.setListener(new com.amazon.device.ads.AdListener() {
            @Override
            public void onAdLoaded(com.amazon.device.ads.Ad ad, AdProperties adProperties) {
                Logger.W(Logger.getTag(), "ADS]AmazonAds onAdLoaded " + ad + ", " + adProperties);
                setBannerLoaded(context, "amazon", true);

                if (Constants.USE_AMAZON_ADS_FIRST) {
                    swapBanner(context, "amazon");
                } else {
                    swapBanner(context, "admob");
                }

            }

            @Override
            public void onAdFailedToLoad(com.amazon.device.ads.Ad ad, AdError adError) {
                setBannerLoaded(context, "amazon", false);

                Logger.W(Logger.getTag(), "ADS]AmazonAds onAdFailedToLoad " + ad + ", " + adError.getMessage() + ":: " + adError.getCode());
                // Falls back only when AdMob has not already succeeded, so a loaded AdMob banner
                // is not requested again.
                boolean bannerLoaded = bannerLoaded(context, "admob");
                AdView adView = getAdView(context, AdView.class);
                if (adView != null) {
                    if (bannerLoaded == false) {
                        try {
                            String rating = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_BANNER", "PG");
                            adView.loadAd(getAdRequest(rating));
                        } catch (Exception e) {
                            adView.loadAd(getAdRequest());
                        }
                        Logger.W(Logger.getTag(), "ADS]AdMobAds fallback.." + adView.isShown() + ", " + adView.isLoading() + ", " + bannerLoaded);
                    }
                }

                if (Constants.USE_AMAZON_ADS_RELOAD_WHEN_NO_ADS) {
                    if (adError.getCode() == AdError.ErrorCode.NO_FILL) {
                        // Posted on the Context's main looper because the delayed load touches the
                        // view.
                        Handler handler = new Handler(context.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.W(Logger.getTag(), "ADS]Application.isResumedAfterStart() :: " + Application.isResumedAfterStart());

                                // No retry while the app is not resumed, and nothing schedules
                                // another, so the chain stops here.
                                if (Application.isResumedAfterStart() == false) {
                                    // stop because no ads
                                    Logger.W(Logger.getTag(), "ADS]AmazonAds onAdFailedToLoad after reload... stop");
                                } else {
                                    Logger.W(Logger.getTag(), "ADS]AmazonAds onAdFailedToLoad after reload... " + Constants.USE_AMAZON_ADS_RELOAD_SEC + " msec " + adViewForAmazon.isShown() + " :: " + adViewForAmazon.isLoading() + " :: " + adViewForAmazon.isShowing() + " :: " + adViewForAmazon.isActivated());
                                    adViewForAmazon.loadAd(getAmazonAdOption());
                                }
                            }
                        }, Constants.USE_AMAZON_ADS_RELOAD_SEC);
                    }
                }
            }

            @Override
            public void onAdExpanded(com.amazon.device.ads.Ad ad) {
                Logger.W(Logger.getTag(), "ADS]AmazonAds onAdExpanded " + ad);
            }

            @Override
            public void onAdCollapsed(com.amazon.device.ads.Ad ad) {
                Logger.W(Logger.getTag(), "ADS]AmazonAds onAdCollapsed " + ad);
            }

            @Override
            public void onAdDismissed(com.amazon.device.ads.Ad ad) {
                Logger.W(Logger.getTag(), "ADS]AmazonAds onAdDismissed " + ad);
            }

        });

        return adViewForAmazon;
    }


    /**
     * Reads the name + "_loaded" flag from the Context's record. Returns false when the name is
     * null, there is no record, the flag was never set, or the value is not a Boolean.
     */
    private boolean bannerLoaded(final Context context, String name) {
        if (name == null) return false;

        if (bannerMap.containsKey(context) == false) return false;

        try {
            HashMap adsContainer = (HashMap) bannerMap.get(context);
            if (adsContainer.containsKey(name + "_loaded")) {
                Object loaded = adsContainer.get(name + "_loaded");
                if (((Boolean) loaded).booleanValue() == true) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Writes the flag into the Context's record. With no record the lookup is null, the put throws
     * and is caught, so nothing is stored.
     */
    private void setBannerLoaded(final Context context, String name, boolean loaded) {
        try {
            HashMap adsContainer = (HashMap) bannerMap.get(context);
            adsContainer.put(name + "_loaded", loaded);
            bannerMap.put(context, adsContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps the requested class to a record key: AdView to "admob" and AdLayout to "amazon". Any
     * other class, a missing record or a missing entry gives null, and type.cast returns the view
     * already typed.
     */
    private <T> T getAdView(final Context context, Class<T> type) {
        if (bannerMap.containsKey(context) == false) return null;

        try {
            String name = null;
            if (type == AdView.class)
                name = "admob";
            else if (type == AdLayout.class) {
                name = "amazon";
            }

            if (name == null) return null;

            HashMap adsContainer = (HashMap) bannerMap.get(context);
            Object adsView = adsContainer.containsKey(name) ? adsContainer.get(name) : null;

            if (adsView == null) return null;

            return type.cast(adsView);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns the RelativeLayout stored under "container", or null when there is no record or the
     * cast fails.
     */
    private RelativeLayout getAdContainer(final Context context) {
        if (bannerMap.containsKey(context) == false) return null;

        RelativeLayout container = null;
        try {
            HashMap adsContainer = (HashMap) bannerMap.get(context);
            container = (RelativeLayout) adsContainer.get("container");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return container;
    }


    /**
     * Shows one banner and hides the other. For "admob" it shows AdMob if loaded, else Amazon if
     * loaded; "amazon" is the mirror case. A view switching from hidden to visible is loaded
     * again. If neither has loaded, nothing changes.
     */
    private void swapBanner(final Context context, String forceNetwork) {

        if (forceNetwork == null) return;

        AdView adView = getAdView(context, AdView.class);
        AdLayout adLayout = getAdView(context, AdLayout.class);

        // Built only for the log line at the end.
        String loaded = "";
        if (bannerLoaded(context, "admob")) {
            loaded += "[admob]";
        }
        if (bannerLoaded(context, "amazon")) {
            loaded += "[amazon]";
        }

        if (forceNetwork.equalsIgnoreCase("admob")) { // Admob Ads
            if (bannerLoaded(context, "admob")) {
                // Reloading only on the hidden-to-visible switch stops a loop: the reload's
                // success listener calls swapBanner again, finds the view already visible and does
                // not reload.
                if (adView.getVisibility() != View.VISIBLE) {
                    adView.setVisibility(View.VISIBLE);

                    try {
                        String rating = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_BANNER", "PG");
                        adView.loadAd(getAdRequest(rating));
                    } catch (Exception e) {
                        adView.loadAd(getAdRequest());
                    }
                }
                if (adLayout.getVisibility() != View.GONE)
                    adLayout.setVisibility(View.GONE);
            } else if (bannerLoaded(context, "amazon")) {
                if (adLayout.getVisibility() != View.VISIBLE) {
                    adLayout.setVisibility(View.VISIBLE);
                    adLayout.loadAd();
                }
                if (adView.getVisibility() != View.GONE)
                    adView.setVisibility(View.GONE);
            }
        } else if (forceNetwork.equalsIgnoreCase("amazon")) { // Amazon Ad Only
            if (bannerLoaded(context, "amazon")) {
                if (adLayout.getVisibility() != View.VISIBLE) {
                    adLayout.setVisibility(View.VISIBLE);
                    adLayout.loadAd();
                }

                if (adView.getVisibility() != View.GONE)
                    adView.setVisibility(View.GONE);
            } else if (bannerLoaded(context, "admob")) {
                if (adView.getVisibility() != View.VISIBLE) {
                    adView.setVisibility(View.VISIBLE);
                    try {
                        String rating = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_BANNER", "PG");
                        adView.loadAd(getAdRequest(rating));
                    } catch (Exception e) {
                        adView.loadAd(getAdRequest());
                    }
                }
                if (adLayout.getVisibility() != View.GONE)
                    adLayout.setVisibility(View.GONE);
            }
        }

        Logger.W(Logger.getTag(), "ADS]Ads Swapped request (" + forceNetwork + ") loaded : " + loaded + " :: AdMob : " + (adView != null ? adView.getVisibility() : "Null") + " ,Amazon : " + (adLayout != null ? adLayout.getVisibility() : "Null"));
    }


    /**
     * Interstitial for search
     */
    public void LoadSearchInterstitial() {
        // Creates the search interstitial on the application context once, with a close listener
        // that loads the next one, then loads it. Pro builds skip all of this.
        if (Constants.PRO_VERSION) return;

        Context context = Application.getAppContext();
        // Create an ad.

        if (searchInterstitialAdForAdMob == null) {

            searchInterstitialAdForAdMob = new InterstitialAd(context);
            searchInterstitialAdForAdMob.setAdUnitId(context.getString(R.string.search_interstitial_ad_unit_id));

            searchInterstitialAdForAdMob.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Logger.W(Logger.getTag(), "ADS] Search.. Admob onAdClosed");
                    LoadSearchInterstitial();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Logger.W(Logger.getTag(), "ADS] Search.. Admob onAdOpened..");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Logger.W(Logger.getTag(), "ADS] Search.. Admob onAdLoaded");
                }
            });
        }

        try {
            String rating = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_ADMOB_CONTENT_RATING_INTERSTITIAL", "PG");
            searchInterstitialAdForAdMob.loadAd(getAdRequest(rating));
        } catch (Exception e) {
            searchInterstitialAdForAdMob.loadAd(getAdRequest());
        }

    }


    /**
     * Tries a Unity "Search" placement at the Unity ratio first. Otherwise a loaded AdMob search
     * interstitial is shown when a roll passes PREF_ADMOB_RATIO_INTERSTITIAL_SEARCH, whose default
     * of 1.0 shows it every time. If the ad was never created a load starts instead; an ad that
     * exists but has not loaded is left alone.
     */
    public void showSearchInterstitial(Context context) {
        if (Constants.PRO_VERSION) return;

        try {
            if (context instanceof Activity) {
                SharedPreferences sp = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                float unityAdsRatio = sp.getFloat("INTERSTITIAL_UNITY_ADS_RATIO", 0);

                Logger.W(Logger.getTag(), "Show Interstitial Unity Ads :: " + unityAdsRatio);
                if (checkRatio(unityAdsRatio)) {
                    if (showUnityAd((Activity) context, "Search")) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (searchInterstitialAdForAdMob != null) {
            if (searchInterstitialAdForAdMob.isLoaded()) {
                try {
                    float ratio = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getFloat("PREF_ADMOB_RATIO_INTERSTITIAL_SEARCH", 1.0f);
                    float check = (float) getPercent();
                    // Skips when the roll is at or above the ratio in percent. For example, ratio
                    // 0.4 gives 40, so a roll of 55 skips. If reading the ratio throws, the ad is
                    // shown.
                    if ((ratio * 100.0f) < check) {
                        Logger.W(Logger.getTag(), "ADS] Search.. do not show ad " + ratio + " : " + check);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                searchInterstitialAdForAdMob.show();
            }
        } else {
            LoadSearchInterstitial();
        }

    }




    /**
     * -----------------------------------------------------------------------------------
     * Unity Ads
     * -----------------------------------------------------------------------------------
     */

    public void InitUnityAds(final Activity context) {
        // Initializes Unity Ads with a listener whose finish event settles any pending Unity
        // callback. Once Unity reports itself initialized, later calls return here, so that
        // listener stays in place.
        if (UnityAds.isInitialized()) {
            Logger.W(Logger.getTag(), "UNITY ADS] Already initialized..");
            return;
        }
        IUnityAdsListener unityAdsListener = new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String s) {
                Logger.W(Logger.getTag(), "UNITY ADS] [READY] " + s);

                if (s.equalsIgnoreCase("banner_main")) {
                }

            }

            @Override
            public void onUnityAdsStart(String s) {
                Logger.W(Logger.getTag(), "UNITY ADS] [START] " + s);
            }

            @Override
            public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
                String state = null;
                if (finishState == UnityAds.FinishState.COMPLETED) {
                    state = "Completed";
                } else if (finishState == UnityAds.FinishState.SKIPPED) {
                    state = "Skipped";
                } else if (finishState == UnityAds.FinishState.ERROR) {
                    state = "Error";
                }

                Logger.W(Logger.getTag(), "UNITY ADS] [FINISH] " + s + " :: " + state);

                // Both pending callbacks fire on any finish, whatever the placement and finish
                // state, and are then cleared so each runs once.
                if (mUnityRewardCompletion != null) {
                    mUnityRewardCompletion.onRewarded(1);
                    mUnityRewardCompletion.onComplete(true);
                    mUnityRewardCompletion = null;
                }
                if (mUnityCompletion != null) {
                    mUnityCompletion.onComplete(true);
                    mUnityCompletion = null;
                }

            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
                Logger.W(Logger.getTag(), "UNITY ADS] [ERROR] " + s);
            }
        };
        UnityAds.initialize(context, unityGameID, unityAdsListener, testMode);
    }


    /**
     * Posts a Unity banner load for placement "banner_main" on the main thread after ms
     * milliseconds.
     */
    private void loadBannerAfterMS(final Activity context, long ms) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.W(Logger.getTag(), "UNITY ADS][BANNER] [LOAD] " + UnityAds.isInitialized());
                showUnityBanner(context, "banner_main");
            }
        }, ms);
    }

    /**
     * Shows the placement only when Unity reports it ready. Otherwise it returns false without
     * starting a load.
     */
    public boolean showUnityAd(Activity activity, String placementID) {
        if (UnityAds.isReady(placementID)) {
            // Unity Ads is ready to show!
            UnityAds.show(activity, placementID);
            return true;
        }
        return false;
    }



    /**
     * With no container, asks Unity to load the main banner. With one, it tags the container and
     * adds it to the activity's R.id.main view, unless a view tagged "UNITY_ADS" is already there,
     * so the banner is added at most once.
     */
    private void checkUnityBanner(Activity context, View container) {
        if (container == null) {
            UnityBanners.loadBanner(context, "banner_main");
        } else {
            ViewGroup parentView = context.findViewById(R.id.main);
            View view = parentView.findViewWithTag("UNITY_ADS");
            if (view == null) {
                Logger.W(Logger.getTag(), "UNITY ADS][BANNER] [CHECK][ADD]");
                container.setTag("UNITY_ADS");
                parentView.addView(container);
            }
        }
    }


    /**
     * Sets bottom-center placement before the load.
     */
    private void showUnityBanner(Activity context, String placementID) {
        UnityBanners.setBannerPosition(BannerPosition.BOTTOM_CENTER);
        UnityBanners.loadBanner(context, placementID);
    }


    /**
     * -----------------------------------------------------------------------------------
     * App Open Ads
     * -----------------------------------------------------------------------------------
     */

    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    /**
     * Wall-clock milliseconds of the last app-open load. It is 0 until the first load, which makes
     * the age check fail.
     */
    private long loadTime = 0;


    /**
     * Loads a portrait app-open ad unless a fresh one is already held. On success it stores the ad
     * and the load time. A call made while a request is still running starts another request.
     */
    public void fetchAppOpenAd(Application application) { // will use before show
        if (isAdAvailable()) {
            return;
        }

        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAppOpenAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                Logger.W(Logger.getTag(), "AppOpenAd loaded");
                loadTime = (new Date()).getTime();
            }

            @Override
            public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error.
                if (loadAdError != null) {
                    Logger.W(Logger.getTag(), "AppOpenAd load failed " + loadAdError.getMessage());
                }
            }
        };

        AdRequest request = getAdRequest();
        AppOpenAd.load(
                application, "YOUR_ADMOB_APP_OPEN_UNIT_ID", request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }


    /**
     * True when an ad is held and it loaded less than four hours ago.
     */
    public boolean isAdAvailable() {
        boolean wasLoadTimeLessThanNHoursAgo = wasLoadTimeLessThanNHoursAgo(4);

        Logger.W(Logger.getTag(), "AppOpenAd was load time less then 4 hours ago ? " + wasLoadTimeLessThanNHoursAgo);

        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo;
    }


    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // For example, an ad loaded 3 hours ago gives 10,800,000 ms, which is below 14,400,000 ms,
        // so it is still fresh.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }



    /**
     * Shows the held app-open ad on currentActivity when one is fresh, none is showing, and a roll
     * passes admob_appopenad_ratio. That ratio defaults to 0, so the ad is off until set. When one
     * is already showing or none is fresh it fetches instead; when the roll fails it returns
     * without fetching.
     */
    public void showAdIfAvailable(final Application application, final Activity currentActivity) { // will use after fetch
        if (currentActivity == null) return;

        float ratio = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getFloat ("admob_appopenad_ratio", 0.0f);

        Logger.W(Logger.getTag(), "AppOpenAd check showing? " + isShowingAd + " : available? " + isAdAvailable());

        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd || !isAdAvailable()) {
            Logger.W(Logger.getTag(), "AppOpenAd will fetch");
            fetchAppOpenAd(application);
            return;
        }

        Logger.W(Logger.getTag(), "AppOpenAd ratio :: " + ratio);

        if( checkRatio(ratio) == false ) {
            Logger.W(Logger.getTag(), "AppOpenAd ratio false");
            return;
        }

        Logger.W(Logger.getTag(), "AppOpenAd will shown");

        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Cleared on dismiss so the same ad is not shown twice, and a new one is
                        // requested.
                        appOpenAd = null;
                        isShowingAd = false;
                        fetchAppOpenAd(application);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        isShowingAd = true;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        if (adError != null) {
                            Logger.W(Logger.getTag(), "AppOpenAd error " + adError.getMessage());
                        }
                    }
                };

        appOpenAd.show(currentActivity, fullScreenContentCallback);
    }


    /**
     * Adds a reward-amount callback. The AdMob path passes the reward item's amount; the Unity
     * path passes 1.
     */
    public interface RewardComplete extends Complete {
        void onRewarded(int amount);
    }


    /** Views whose native-ad impressions and clicks are tracked; the ad networks are not rebuilt, so only the list is kept. */
    private final ArrayList<View> mEventNativeViews = new ArrayList<>();

    /**
     * Adds a view once, ignoring null and views already listed. The list keeps strong references
     * until SetRemoveEventNativeView clears it.
     */
    public void SetEventNativeView(View view) {
        if (view != null && !mEventNativeViews.contains(view))
            mEventNativeViews.add(view);
    }

    /**
     * Empties the list for every caller at once.
     */
    public void SetRemoveEventNativeView() {
        mEventNativeViews.clear();
    }
}

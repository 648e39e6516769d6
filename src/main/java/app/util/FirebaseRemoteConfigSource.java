/*
 * Implements RemoteConfigSource on top of Firebase Remote Config. addListener fetches and
 * activates remote values, copies a fixed set of them into the PREF_PELNEDEX SharedPreferences and
 * into a few AppConfig and UserSession fields, logs one diagnostic key, then reports the fetch
 * result to the caller. The typed getters read activated values directly from Firebase and fall
 * back to the caller's default only when the read throws.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.UserSession;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Map;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

/**
 * Firebase Remote Config based implementation.
 */
public class FirebaseRemoteConfigSource implements RemoteConfigSource {

    /**
     * Shared Firebase instance; the getters and the copy step read from it.
     */
    private final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    /**
     * Fetches at most once per hour (3600 s) and activates the result. On success it copies the
     * values and logs the diagnostic key before the callback runs, so the preferences are already
     * written when the caller hears true. On failure nothing is written and the callback gets
     * false.
     */
    @Override
    public void addListener(final BooleanListener callback) {
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            try {
                                // A failure while copying is logged, and the diagnostic log and
                                // the callback still run.
                                writeFetchedValues();
                            } catch (Exception e) {
                                DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch write failed: " + e.getMessage());
                            }
                            // For fetchAndActivate the result is true when newly fetched values
                            // were activated; it is passed through only to the log line.
                            logEditorOptionFetch((Boolean) task.getResult());
                        } else {
                            DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch Failed");
                        }
                        callback.onChanged(task.isSuccessful());
                    }
                });
    }

    /**
     * A missing key does not throw; Firebase returns its own static default, an empty string, so
     * defaultValue applies only if the call raises an exception. The same holds for the boolean
     * and double getters, which return false and 0.
     */
    @Override
    public String getString(String key, String defaultValue) {
        try {
            return remoteConfig.getString(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return remoteConfig.getBoolean(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public double readDouble(String key, double defaultValue) {
        try {
            return remoteConfig.getDouble(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Logs whether the enable_ask_editor_option key is present after a successful fetch, with its source and value. */
    private void logEditorOptionFetch(Boolean activated) {
        try {
            Map all = remoteConfig.getAll();
            FirebaseRemoteConfigValue v = (FirebaseRemoteConfigValue) all.get("enable_ask_editor_option");
            if (v == null) {
                DebugLog.logWarning(DebugLog.callerTag(),
                        "Firebase Fetch enable_ask_editor_option: absent (keys=" + all.size() + ", activated=" + activated + ")");
                return;
            }
            int source = v.getSource();
            // 1 = default value, 2 = remote value, anything else = static
            String sourceStr = (source == 2) ? "REMOTE" : (source == 1 ? "DEFAULT" : "STATIC");
            DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch enable_ask_editor_option: present=true source="
                    + sourceStr + " value=" + v.asBoolean() + " (keys=" + all.size() + ", activated=" + activated + ")");
        } catch (Exception e) {
            DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch enable_ask_editor_option log failed: " + e.getMessage());
        }
    }

    /**
     * Copies the fetched values into PREF_PELNEDEX, with each key committed on its own. The steps
     * down to the consent block are not guarded, so an exception there stops every later key. From
     * the consent block on, each key is wrapped separately, so a bad value skips only that key.
     */
    private void writeFetchedValues() {
        Context appContext = Application.getAppContext();
        final SharedPreferences pref = appContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        // Example: " Amazon, b" becomes "amazon,b". It is stored, read back, and its first entry
        // "amazon" sets AppConfig.amazonFirst to true. A value with no comma counts as a single
        // entry. An empty value skips the whole block and leaves both the stored key and
        // amazonFirst unchanged.
        String adsSequceStr = remoteConfig.getValue("android_banner_ads_sequence").asString();
        if (adsSequceStr != null && adsSequceStr.length() > 0) {
            adsSequceStr = adsSequceStr.replaceAll(" ", "").toLowerCase();
            pref.edit().putString("PREF_ADS_SEQUENCE", adsSequceStr).commit();
            adsSequceStr = pref.getString("PREF_ADS_SEQUENCE", null);
            String keyAds = null;
            if (adsSequceStr != null) {
                int commaIndex = adsSequceStr.indexOf(",");
                keyAds = commaIndex >= 0 ? adsSequceStr.substring(0, commaIndex) : adsSequceStr;
                AppConfig.amazonFirst = keyAds.contentEquals("amazon");
            }
            DebugLog.logWarning(DebugLog.callerTag(), "ADS CHECK SEQUENCE = " + adsSequceStr + " :: " + keyAds + " :: Amazon First " + AppConfig.amazonFirst);
        }

        // Stored as a float; the double is narrowed, so values with more precision than a float
        // are rounded.
        double commentOutRatio = remoteConfig.getValue("android_interstitial_ad_ratio_comment_out").asDouble();
        pref.edit().putFloat("PREF_ADS_INTERSTITIAL_COMMENT_OUT", (float) commentOutRatio).commit();
        DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch Succeed INTERSTITIAL_RATIO_COMMENT_OUT " + commentOutRatio);

        // The flag is sent as a number: any value above zero enables it (1 gives true, 0 or a
        // negative value gives false).
        boolean featuredEnable = remoteConfig.getValue("community_featured_segment_enable").asDouble() > 0;
        DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch Succeed PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE " + featuredEnable);
        pref.edit().putBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", featuredEnable).commit();

        double adRatio = remoteConfig.getValue("android_nativead_admob_featured_count").asDouble();
        // The log shows both the float and the truncated long, so 2.7 appears as 2.7 :: 2.
        DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch Succeed PREF_COMMUNITY_FEATURED_ADMOB_NATIVE_RATIO " + (float) adRatio + " :: " + (long) adRatio);
        pref.edit().putFloat("PREF_COMMUNITY_FEATURED_ADMOB_NATIVE_RATIO", (float) adRatio).commit();

        // Must follow the two writes above: the forced values replace whatever the remote sent,
        // and writing them earlier would let the remote values win.
        if (AppConfig.featuredSegmentForced) {
            pref.edit().putBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", true).commit();
            pref.edit().putFloat("PREF_COMMUNITY_FEATURED_ADMOB_NATIVE_RATIO", 0.15f).commit();
        }

        // adRatio is reused for unrelated keys. Each value is logged and stored before the next
        // read overwrites it.
        adRatio = remoteConfig.getValue("android_block_back_key_when_ads_shown").asDouble();
        DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch Succeed PREF_BACK_KEY_BLOCK_RATIO " + (float) adRatio + " :: " + (long) adRatio);
        pref.edit().putFloat("PREF_BACK_KEY_BLOCK_RATIO", (float) adRatio).commit();

        adRatio = remoteConfig.getValue("interstitial_ad_ratio_skin_download").asDouble();
        DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch Succeed PREF_INTERSTITIAL_SKIN_DOWNLOAD_RATIO " + (float) adRatio + " :: " + (long) adRatio);
        pref.edit().putFloat("PREF_INTERSTITIAL_SKIN_DOWNLOAD_RATIO", (float) adRatio).commit();

        adRatio = remoteConfig.getValue("interstitial_ad_ratio_skin_export").asDouble();
        DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch Succeed PREF_INTERSTITIAL_SKIN_EXPORT_RATIO " + (float) adRatio + " :: " + (long) adRatio);
        pref.edit().putFloat("PREF_INTERSTITIAL_SKIN_EXPORT_RATIO", (float) adRatio).commit();

        adRatio = remoteConfig.getValue("rewarded_video_ad_ratio_skin_download").asDouble();
        DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch Succeed PREF_REWARDED_SKIN_DOWNLOAD_RATIO " + (float) adRatio + " :: " + (long) adRatio);
        pref.edit().putFloat("PREF_REWARDED_SKIN_DOWNLOAD_RATIO", (float) adRatio).commit();

        adRatio = remoteConfig.getValue("rewarded_video_ad_ratio_skin_export").asDouble();
        DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch Succeed PREF_REWARDED_SKIN_EXPORT_RATIO " + (float) adRatio + " :: " + (long) adRatio);
        pref.edit().putFloat("PREF_REWARDED_SKIN_EXPORT_RATIO", (float) adRatio).commit();

        // Stored and also set on UserSession, so both copies carry the same value.
        String privacyURL = remoteConfig.getValue("privacy_policy_url ").asString();
        DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch Succeed PREF_PRIVACY_POLICY_URL " + privacyURL);
        pref.edit().putString("PREF_PRIVACY_POLICY_URL", privacyURL).commit();
        UserSession.getInstance().setPolicyUrl(privacyURL);

        // privacyURL is reused here; the consent form URL is stored and set on UserSession in the
        // same way.
        privacyURL = remoteConfig.getValue("admob_consent_form_url").asString();
        DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch Succeed PREF_ADMOB_CONSENT_FORM_URL " + privacyURL);
        pref.edit().putString("PREF_ADMOB_CONSENT_FORM_URL", privacyURL).commit();
        UserSession.getInstance().setConsentUrl(privacyURL);

        privacyURL = remoteConfig.getValue("android_version_release").asString();
        DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch Succeed PREF_VERSION_RELEASE " + privacyURL);
        pref.edit().putString("PREF_VERSION_RELEASE", privacyURL).commit();

        // NullPointerException, ClassCastException and IllegalArgumentException are caught. When
        // any occurs, PREF_ENABLE_ASK_CONSENT keeps its previous value. Any other exception stops
        // all later writes.
        boolean enableAskConsent = false;
        try {
            enableAskConsent = remoteConfig.getValue("android_enable_ask_consent").asBoolean();
            DebugLog.logWarning(DebugLog.callerTag(), "Firebase Fetch Succeed PREF_ENABLE_ASK_CONSENT " + enableAskConsent);
            pref.edit().putBoolean("PREF_ENABLE_ASK_CONSENT", enableAskConsent).commit();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Each content-rating key is read and committed independently, so a failure skips only
        // that one preference.
        try {
            String contentRating = remoteConfig.getValue("admob_content_rating_nativead").asString();
            pref.edit().putString("PREF_ADMOB_CONTENT_RATING_NATIVEAD", contentRating).commit();
        } catch (Exception ex) { ex.printStackTrace(); }
        try {
            String contentRating = remoteConfig.getValue("admob_content_rating_banner").asString();
            pref.edit().putString("PREF_ADMOB_CONTENT_RATING_BANNER", contentRating).commit();
        } catch (Exception ex) { ex.printStackTrace(); }
        try {
            String contentRating = remoteConfig.getValue("admob_content_rating_interstitial").asString();
            pref.edit().putString("PREF_ADMOB_CONTENT_RATING_INTERSTITIAL", contentRating).commit();
        } catch (Exception ex) { ex.printStackTrace(); }
        try {
            String contentRating = remoteConfig.getValue("admob_content_rating_default").asString();
            pref.edit().putString("PREF_ADMOB_CONTENT_RATING_DEFAULT", contentRating).commit();
        } catch (Exception ex) { ex.printStackTrace(); }

        // Each ratio is narrowed to float before storing. A non-numeric value makes asDouble
        // throw, and only that key is skipped.
        try {
            double ratio = remoteConfig.getValue("interstitial_ad_ratio_search").asDouble();
            pref.edit().putFloat("PREF_ADMOB_RATIO_INTERSTITIAL_SEARCH", (float) ratio).commit();
        } catch (Exception ex) { ex.printStackTrace(); }
        try {
            double ratio = remoteConfig.getValue("interstitial_ad_ratio_comments_load_more").asDouble();
            pref.edit().putFloat("PREF_ADMOB_RATIO_INTERSTITIAL_LOAD_MORE_COMMENT", (float) ratio).commit();
        } catch (Exception ex) { ex.printStackTrace(); }
        try {
            double ratio = remoteConfig.getValue("interstitial_ad_ratio_load_more").asDouble();
            pref.edit().putFloat("PREF_ADMOB_RATIO_INTERSTITIAL_LOAD_MORE", (float) ratio).commit();
        } catch (Exception ex) { ex.printStackTrace(); }
        try {
            double ratio = remoteConfig.getValue("interstitial_ad_ratio_skin_view").asDouble();
            pref.edit().putFloat("PREF_ADMOB_RATIO_INTERSTITIAL_SKIN_VIEW", (float) ratio).commit();
        } catch (Exception ex) { ex.printStackTrace(); }
        try {
            double ratio = remoteConfig.getValue("interstitial_ad_ratio_search_tab").asDouble();
            pref.edit().putFloat("PREF_ADMOB_RATIO_INTERSTITIAL_SEARCH_TAB", (float) ratio).commit();
        } catch (Exception ex) { ex.printStackTrace(); }

        try {
            double ratio = remoteConfig.getValue("interstitial_ad_ratio_create_skin").asDouble();
            pref.edit().putFloat("PREF_ADMOB_RATIO_INTERSTITIAL_CREATE_SKIN", (float) ratio).commit();
        } catch (Exception ex) { ex.printStackTrace(); }
        try {
            double ratio = remoteConfig.getValue("interstitial_ad_ratio_convert_128").asDouble();
            pref.edit().putFloat("PREF_ADMOB_RATIO_INTERSTITIAL_CONVERT_128", (float) ratio).commit();
        } catch (Exception ex) { ex.printStackTrace(); }

        try {
            // Reads through Firebase's getString directly rather than getValue; a missing key
            // stores Firebase's static default, an empty string.
            String keywords = remoteConfig.getString("search_block_keywords");
            pref.edit().putString("SEARCH_BLOCK_KEYWORDS", keywords).commit();
        } catch (Exception ex) { ex.printStackTrace(); }

        try {
            double ratio = remoteConfig.getValue("interstitial_unity_ads_ratio").asDouble();
            pref.edit().putFloat("INTERSTITIAL_UNITY_ADS_RATIO", (float) ratio).commit();
        } catch (Exception ex) { ex.printStackTrace(); }

        try {
            String enableForCountryCodes = remoteConfig.getString("enable_email_signup_country_codes");
            // Stored under the same name as the remote key, unlike the PREF_ prefixed keys above.
            pref.edit().putString("enable_email_signup_country_codes", enableForCountryCodes).commit();
        } catch (Exception ex) { ex.printStackTrace(); }

        try {
            // asBoolean throws on values it cannot read as a boolean, which leaves the stored flag
            // unchanged.
            boolean disableFlag = remoteConfig.getValue("disable_email_signup").asBoolean();
            pref.edit().putBoolean("disable_email_signup", disableFlag).commit();
        } catch (Exception ex) { ex.printStackTrace(); }

        try {
            boolean allowAvatarFromPhotos = remoteConfig.getValue("allow_avatar_from_photos").asBoolean();
            pref.edit().putBoolean("allow_avatar_from_photos", allowAvatarFromPhotos).commit();
        } catch (Exception ex) { ex.printStackTrace(); }

        try {
            // The value is read twice, once to log it and once to store it, and both reads use the
            // same activated config.
            DebugLog.logWarning(DebugLog.callerTag(), "AppOpenAd Config " + remoteConfig.getValue("admob_appopenad_ratio").asDouble());
            pref.edit().putFloat("admob_appopenad_ratio", (float) remoteConfig.getValue("admob_appopenad_ratio").asDouble()).commit();
        } catch (Exception ex) { ex.printStackTrace(); }

        try {
            DebugLog.logWarning(DebugLog.callerTag(), "Display Subscription day modualr Config " + remoteConfig.getValue("display_subscription_day_modular").asDouble());
            pref.edit().putFloat("display_subscription_day_modular", (float) remoteConfig.getValue("display_subscription_day_modular").asDouble()).commit();
        } catch (Exception ex) { ex.printStackTrace(); }

        try {
            // The last two keys follow the same narrow-and-commit pattern, and each is guarded on
            // its own.
            double ratio = remoteConfig.getValue("aps_interstitial_ads_ratio").asDouble();
            pref.edit().putFloat("APS_INTERSTITIAL_ADS_RATIO", (float) ratio).commit();
        } catch (Exception ex) { ex.printStackTrace(); }

        try {
            double ratio = remoteConfig.getValue("aps_banner_ads_ratio").asDouble();
            pref.edit().putFloat("APS_BANNER_ADS_RATIO", (float) ratio).commit();
        } catch (Exception ex) { ex.printStackTrace(); }
    }
}

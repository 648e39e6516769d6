/*
 * Central holder of app-wide settings with no methods: compile-time feature switches, mutable
 * global flags, key strings, request codes and editor palette sizes. Every field is static, so all
 * code in the process reads and writes one shared copy through the class name. The final fields
 * are fixed at build time, while the non-final ones act as shared runtime state whose initializers
 * are only starting values.
 */
package com.dalsabex.pelnedex;

public class Constants {
    /**
     * Static final booleans with literal values are compile-time constants, so Java copies them
     * into every class that reads them and may drop code behind a false branch; a change takes
     * effect only once those readers are recompiled.
     */
    public static final boolean SUPPORT_128_SKINS = true;
    public static final boolean SUPPORT_128_SKINS_CREATE = false;
    public static final boolean USE_MOVABLE_PALETTE = true;
    public static final boolean USE_TEMPLATE_SKIN_COPY = false;  // 현재 템플릿 스킨 복사로 스킨 생성은 안되도록.
    public static final boolean USE_CAPE_FEATURE = false;
    public static final boolean USE_TOUR_GUIDE = false;
    public static final boolean USE_NOTIFY_ADAPTER_IN_LIST = false;
    public static final boolean USE_UPDATE_NOTIFICATION = true;
    public static final boolean USE_SHARE_SKINPACK = false;
    public static final boolean USE_SKIN_CHANGE_FROM_MCPE = true;

    /**
     * Global Options
     */
    public static String PRIVACY_URL;
    /**
     * Like PRIVACY_URL above, TERMS_URL and SUPPORT_URL have no initializer, so they hold null
     * until code assigns them; any reader that runs earlier must allow for null.
     */
    public static String TERMS_URL;
    public static String SUPPORT_URL;

    /**
     * NEWS_URL takes the value of AppConfig.newsUrl once, when Constants is first initialized;
     * assigning either field later does not change the other.
     */
    public static String NEWS_URL = AppConfig.newsUrl;

    /**
     * Global Variables
     */
    public static boolean INITIALIZED = false;
    /**
     * INITIALIZED above and the flags from here on are not final, so any code can change them at
     * runtime; nothing in this class stores them, so each process start begins again from these
     * initial values.
     */
    public static boolean NEED_TO_REFRESH_WARDROBE = false;
    public static boolean HAS_AMAZON_ADM = false;
    public static boolean AMAZON_FEATURE = false;
    public static boolean AMAZON_UNDERGROUND_FEATURE = false;
    public static boolean USE_PAINT_LONG_PRESS = false;
    public static boolean USE_EDITOR_FULL_CHANGE = true;
    public static boolean USE_EDITOR_FULL_CHANGE_TUTORIAL = true;
    public static boolean USE_FABRIC_ANSWERS = true;
    public static boolean PRO_VERSION = false;
    public static boolean SAVE_WARDROBE_WHEN_VIEWER_OPEN = false;

    // AdMob
    public static boolean bUpdatedProfile = false;
    public static boolean needRefreshAds = false;
    public static boolean USE_NATIVE_ADS = true;
    public static boolean USE_INAPP_PURCHASE = true;
    public static boolean USE_CHART_BOOST = false;  // Chart Boost Ads를 사용할 것인지. false: 사용하지 않음.
    public static boolean CHART_BOOST_ADS_LOADED = false;   // Chart boost Ads가 loaded 되었는지.
    public static boolean USE_MOPUB_NATIVE_ADS = false;
    public static boolean USE_MESSENGER_NOTIFICATION = false;
    public static boolean USE_DEBUG_FEATURED = false;
    public static boolean USE_FLURRY_NATIVE_ADS = false;
    public static boolean USE_SOURCE_TRACKING = true;
    public static boolean USE_ADMOB_NATIVE_ADS = true;
    public static boolean USE_AMAZON_ADS_FIRST = true;
    public static boolean USE_AMAZON_ADS_RELOAD_WHEN_NO_ADS = true;
    public static int USE_AMAZON_ADS_RELOAD_SEC = 60*1000;  // 60 seconds.

    // skins from web
    public static final String EXTRA_SKINS_FROM_WEB_INFO = "SKINS_FROM_WEB_INFO";

    /**
     * The string values, not the field names, are what gets passed along, so the writer and the
     * reader must use the same constant.
     */
    public static final String ARG_NAV_SECTION_NUMBER = "section_number";
    public static final String ARG_NAV_SECTION_TITLE = "section_title";

    /**
     * PREF_FILE_NAME and the PREF_ keys below are plain strings; data saved under one is found
     * again only by the exact same text, so changing a value here loses access to data saved under
     * the old one, while renaming only the Java field does not.
     */
    public static final String PREF_FILE_NAME = "PREF_PELNEDEX";
    public static final String PREF_VERSION = "PREF_VERSION";
    public static final String PREF_MIGRATE_TO_DATABASE = "PREF_MIGRATE_TO_DATABASE";
    public static final String PREF_COLOR_SELECTED_IDX = "PREF_COLOR_SELECTED_IDX";
    public static final String PREF_WARDROBE = "PREF_WARDROBE";
    public static final String PREF_SHOWN_PERMISSION_REQUEST = "PREF_SHOWN_PERMISSION_REQUEST";
    public static final String PREF_VERSION_RELEASE = "PREF_VERSION_RELEASE";
    public static final String PREF_CHECK_DUP_VIEW_ID = "PREF_CHECK_DUP_VIEW_ID";
    public static final String PREF_BACK_KEY_BLOCK_RATIO = "PREF_BACK_KEY_BLOCK_RATIO";
    public static final String PREF_TOOLTIP_EDITOR = "PREF_TOOLTIP_EDITOR";
    public static final String PREF_TOOLTIP_EDITOR_FULL_CHANGE = "PREF_TOOLTIP_EDITOR_FULL_CHANGE";
    public static final String PREF_TOOLTIP_EDITOR_1 = "PREF_TOOLTIP_EDITOR_1";
    public static final String PREF_TOOLTIP_CREATE_NEW = "PREF_TOOLTIP_CREATE_NEW";
    public static final String PREF_TOOLTIP_START_ONBOARDING = "PREF_TOOLTIP_START_ONBOARDING";
    public static final String PREF_EEA_CHECKED = "PREF_EEA_CHECKED";
    public static final String PREF_ENABLE_ASK_CONSENT = "PREF_ENABLE_ASK_CONSENT";
    public static final String PREF_AMAZON_CONFIGS = "PREF_AMAZON_CONFIGS";

    public static final String PREF_TEMP_SKIN_PATH = "PREF_TEMP_SKIN_PATH";
    public static final String PREF_TEMP_SKIN_INFO = "PREF_TEMP_SKIN_INFO";
    public static final String PREF_TEMP_SKIN_TITLE = "PREF_TEMP_SKIN_TITLE";
    public static final String PREF_TEMP_SKIN_TYPE = "PREF_TEMP_SKIN_TYPE";
    public static final String PREF_TEMP_SKIN_RESTORE_PATH = "PREF_TEMP_SKIN_RESTORE_PATH";
    public static final String PREF_TEMP_LOGIN_INFO = "PREF_TEMP_LOGIN_INFO";
    public static final String PREF_TEMP_CROP_INFO = "PREF_TEMP_CROP_INFO";

    public static final String PREF_COLOR_LIST = "PREF_COLOR_LIST";
    public static final String PREF_PRIVACY_POLICY_URL = "PREF_PRIVACY_POLICY_URL";
    public static final String PREF_READ_NEWS_URL = "PREF_READ_NEWS_URL";
    public static final String PREF_ADMOB_CONSENT_FORM_URL = "PREF_ADMOB_CONSENT_FORM_URL";
    public static final String PREF_CONTENT_FILTERING_KEYWORD = "PREF_CONTENT_FILTERING_KEYWORD";
    public static final String PREF_MODERATION_CUSTOM_KEYWORD = "PREF_MODERATION_CUSTOM_KEYWORD";
    public static final String PREF_MODERATION_DEFAULT_KEYWORD_HIDE_SKIN = "PREF_MODERATION_DEFAULT_KEYWORD_HIDE_SKIN";
    public static final String PREF_MODERATION_DEFAULT_KEYWORD_HIDE_COMMENT = "PREF_MODERATION_DEFAULT_KEYWORD_HIDE_COMMENT";
    public static final String PREF_MODERATION_DELAY_SKIN = "PREF_MODERATION_DELAY_SKIN";
    public static final String PREF_REWARDED_SKIN_DOWNLOAD_RATIO = "PREF_REWARDED_SKIN_DOWNLOAD_RATIO";
    public static final String PREF_REWARDED_SKIN_EXPORT_RATIO = "PREF_REWARDED_SKIN_EXPORT_RATIO";
    public static final String PREF_NEW_UI_UPDATE = "PREF_NEW_UI_UPDATE";
    public static final String PREF_INTERSTITIAL_SKIN_DOWNLOAD_RATIO = "PREF_INTERSTITIAL_SKIN_DOWNLOAD_RATIO";
    public static final String PREF_INTERSTITIAL_SKIN_EXPORT_RATIO = "PREF_INTERSTITIAL_SKIN_EXPORT_RATIO";
    public static final String PREF_COMMUNITY_FEATURED_ADMOB_NATIVE_RATIO = "PREF_COMMUNITY_FEATURED_ADMOB_NATIVE_RATIO";

    public static final String PREF_COMMUNITY_LOGIN_PROVIDER = "PREF_COMMUNITY_LOGIN_PROVIDER";
    public static final String PREF_COMMUNITY_LOGIN_WITH_FB = "PREF_COMMUNITY_LOGIN_WITH_FB";
    public static final String PREF_COMMUNITY_USER_NAME = "PREF_COMMUNITY_USER_NAME";
    public static final String PREF_COMMUNITY_USER_BIO = "PREF_COMMUNITY_USER_BIO";
    /**
     * The value ends in _URL although the field name does not; stored data lives under the value,
     * so keep the string exactly as written.
     */
    public static final String PREF_COMMUNITY_USER_AVATAR = "PREF_COMMUNITY_USER_AVATAR_URL";
    public static final String PREF_COMMUNITY_USER_INFO = "PREF_COMMUNITY_USER_INFO";
    public static final String PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE = "PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE";

    public static final String PREF_ADMOB_RATIO_INTERSTITIAL_CREATE_SKIN = "PREF_ADMOB_RATIO_INTERSTITIAL_CREATE_SKIN";
    public static final String PREF_ADMOB_RATIO_INTERSTITIAL_SEARCH_TAB = "PREF_ADMOB_RATIO_INTERSTITIAL_SEARCH_TAB";
    public static final String PREF_ADMOB_RATIO_INTERSTITIAL_SEARCH = "PREF_ADMOB_RATIO_INTERSTITIAL_SEARCH";
    public static final String PREF_ADMOB_RATIO_INTERSTITIAL_CONVERT_128 = "PREF_ADMOB_RATIO_INTERSTITIAL_CONVERT_128";
    public static final String PREF_ADMOB_CONTENT_RATING_BANNER = "PREF_ADMOB_CONTENT_RATING_BANNER";
    public static final String PREF_ADMOB_CONTENT_RATING_NATIVEAD = "PREF_ADMOB_CONTENT_RATING_NATIVEAD";
    public static final String PREF_ADMOB_CONTENT_RATING_INTERSTITIAL = "PREF_ADMOB_CONTENT_RATING_INTERSTITIAL";
    public static final String PREF_ADMOB_CONTENT_RATING_DEFAULT = "PREF_ADMOB_CONTENT_RATING_DEFAULT";

    public static final String PREF_ADS_INTERSTITIAL_COMMENT_OUT = "PREF_ADS_INTERSTITIAL_COMMENT_OUT";
    public static final String PREF_ADS_SEQUENCE = "PREF_ADS_SEQUENCE";
    public static final String PREF_ADS_TIMER = "PREF_ADS_TIMER";

    public static final String PREF_SHOW_UPDATED = "PREF_SHOW_UPDATED";
    /**
     * ShownUpdateDialog sits among the keys but is a mutable in-memory flag, not a key; it starts
     * false on every process start and nothing in this class links it to PREF_SHOW_UPDATED.
     */
    public static boolean ShownUpdateDialog = false;

    public static final String ORG_IMG_WITHOUT_TEMPLATE = "ORG_IMG_WITHOUT_TEMPLATE";
    /**
     * A state held in some other string matches these markers only through equals, because a
     * string built elsewhere need not be the same object.
     */
    public static final String IMAGE_LOAD_STATE_LOADING = "LOADING";
    public static final String IMAGE_LOAD_STATE_LOADED = "LOADED";

    // AWS related
    public static String SHARE_PREFIX;
    /**
     * SHARE_PREFIX and UPLOAD_PREFIX, like the URLs above, start as null and get a value only when
     * some code assigns one.
     */
    public static String UPLOAD_PREFIX;

    /**
     * Two-character delimiter, comma then space; text joined with it splits back cleanly only on
     * the same two characters, since splitting on a bare comma leaves leading spaces.
     */
    public static final String separator = ", ";
    /**
     * A result callback tells requests apart only by these codes, so each must stay distinct from
     * every other code here; as given, the eight values from 1000 through 10000 have no repeats.
     */
    public static final int PERMISSION_REQUEST_READ_WRITE_STORAGE = 9990;
    public static final int PERMISSION_CHECK_READ_WRITE_STORAGE = 9991;

    public static final int REQUEST_CODE_ASK_PERMISSIONS = 9999;
    public static final int REQUEST_CODE_ASK_PERMISSIONS_EXPORT = 9998;
    public static final int REQUEST_CODE_SHARE_CREDIT = 9997;
    public static final int REQ_CODE_CREATE_NEW_FROM_PHOTO = 1000;
    public static final int REQ_CODE_REFRESH_WARDROBE = 1001;
    public static final int REQUEST_CODE_ASK_PERMISSIONS_READ_PHONE_STATE = 10000;

    public static final int FRAGMENT_MAX_COUNT = 10;
    public static final int EDITOR_MAX_RECENT_COLOR_COUNT = 20; // 2의 배수.
    public static final int EDITOR_COLOR_COUNT_FOR_DEFAULT = 5; // Default color count for horizontal palette. Color count for portrait mode.
    public static final int EDITOR_COLOR_COUNT_FOR_TABLET_ADDITION = 3; // Added color count for tablets.
    public static final int EDITOR_COLOR_COUNT_FOR_LANDSCAPE_ADDITION = 2; // Added color count for landscape mode.

}

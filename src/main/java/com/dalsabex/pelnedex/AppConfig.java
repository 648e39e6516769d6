package com.dalsabex.pelnedex;

/**
 * Process-wide switches and flags. The switches keep their values for the whole run unless a
 * line names them on the left of an assignment; the flags are raised by one screen and read by
 * another.
 */
public class AppConfig {

    // Ads and purchases: nothing here removes ads or unlocks anything; no line sets these.
    public static boolean adsDisabled = false;
    public static boolean ADS_DISABLED = false;
    public static boolean disableAds = false;
    public static boolean noAds = false;
    public static boolean adsRemoved = false;
    public static boolean adFree = false;
    public static boolean isAdFree = false;
    public static boolean isPro = false;
    public static boolean proVersion = false;
    public static boolean premium = false;
    public static boolean extrasDisabled = false;
    public static boolean adsChecked = false;
    public static boolean suppressNextAd = false;
    public static boolean consentChanged = false;
    public static String publisherId = null;

    // Stores and ad networks.
    public static boolean isAmazon = false;
    public static boolean amazon = false;
    public static boolean amazonFirst = false;
    public static boolean useAdm = false;

    // Device and start.
    public static boolean isTablet = false;
    public static boolean appStarted = false;
    public static boolean developerMode = false;

    // Editors.
    public static boolean immersiveMode = false;
    public static boolean newLayout = false;
    public static boolean useNewEditor = false;
    public static boolean editorChoiceEnabled = true;
    public static boolean fullSkinEdit = false;
    public static boolean autoSaveOnOpen = false;
    public static boolean extendedPages = false;
    public static boolean extraToolsEnabled = true;
    public static boolean extendedToolsEnabled = false;
    public static boolean advancedTools = false;
    public static boolean tutorialEnabled = true;

    // Credit metadata written into and read from skin files.
    public static boolean metaEnabled = true;
    public static boolean embedMetadata = true;
    public static boolean metadataEmbed = true;
    public static boolean skinMetadataEnabled = true;
    public static boolean WRITE_MODEL_METADATA = true;
    public static boolean copyImportMetadata = true;

    // Community.
    public static boolean thumbnailCheck = true;
    public static boolean featuredSegmentForced = false;

    // Flags raised by one screen for another.
    public static boolean wardrobeChanged = false;
    public static boolean newSkinAdded = false;
    public static boolean skinGenerated = false;
    public static boolean skinShared = false;
    public static boolean communityChanged = false;
    public static boolean mainTabsDirty = false;
    public static boolean searchFromViewer = false;
    public static boolean sectionFlag = false;

    // Addresses; null ones fall back to the defaults of their readers.
    public static String newsUrl = "https://webapp.example/news.html";
    public static String shareUrl = null;
    public static String s3Url = null;
    public static String PELNEDEX_TOS_URL = "https://webapp.example/terms-of-service.html";
    public static String PELNEDEX_PRIVACY_URL = "https://webapp.example/privacy-policy.html";
}

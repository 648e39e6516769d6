package app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.UserSession;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

// Consent Manager for AdMob
public class ConsentManager {

    /**
     * Consent state sent to the page as JSON. Gson serializes the fields under their Java names,
     * and loadConsentData rebuilds the object from the same shape.
     */
    private static class ConsentData {
        private final String version = "1.0.2";
        private final String platform = "android";
        /**
         * Raw sets serialize as JSON arrays and start empty, so a fresh object sends empty lists
         * to the page.
         */
        private HashSet adProviders = new HashSet();
        private HashSet vendors = new HashSet();
        private HashSet purposes = new HashSet();
        private Boolean isInEea = Boolean.valueOf(false);
        /**
         * UNKNOWN until a stored record says otherwise; a missing record in loadConsentData yields
         * these defaults.
         */
        private ConsentStatus status = ConsentStatus.UNKNOWN;
        private boolean consentGiven = false;
        private boolean adFree = false;
        private String consentString = "";

        ConsentData() {
        }

        /**
         * Returns the literal rather than the field, so the value is "android" even if
         * deserialized JSON held something else.
         */
        public String getPlatform() {
            return "android";
        }
    }

    /**
     * Target type for the stored update response that parseUpdatedConsent reads with Gson.
     */
    protected static abstract class ConsentUpdateResponse {
    }

    /**
     * Created on first getInstance call and then shared by every caller.
     */
    private static ConsentManager instance;
    /**
     * Set only by init; it is used to build the dialog, read preferences and start activities, and
     * the MainActivity cast in the ad_free branch depends on it.
     */
    private Context context;
    private boolean consentUpdated;
    private String[] publisherIds = new String[]{"pub-0000000000000000"};
    /**
     * Guards the public methods so they return early or return false before init has run.
     */
    private boolean initialized = false;

    /**
     * The application label as the package manager resolves it, sent to the page as app_name.
     */
    private static String getAppName(Context appContext) {
        return appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString();
    }

    /**
     * Turns the launcher icon into an inline image so the page can show it without fetching a
     * file.
     */
    private static String getAppIconDataUrl(Context appContext) {
        PackageManager pm = appContext.getPackageManager();
        Drawable icon = pm.getApplicationIcon(appContext.getApplicationInfo());
        // The bitmap takes the drawable's intrinsic size, and the bounds below stretch the
        // drawable to fill it.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // Base64.DEFAULT inserts line breaks into the encoded text, and the data URL keeps them.
        return "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Reads the consent record kept under mobileads_consent/consent_string. An empty or missing
     * string yields a default ConsentData; otherwise Gson parses the stored JSON.
     */
    private static ConsentData loadConsentData(Context appContext) {
        SharedPreferences pref = appContext.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
        String consentDataStr = pref.getString("consent_string", "");
        DebugLog.logWarning(DebugLog.callerTag(), " Consent Data String.. " + consentDataStr);
        return TextUtils.isEmpty(consentDataStr) ? new ConsentData() : new Gson().fromJson(consentDataStr, ConsentData.class);
    }

    /**
     * Wraps info as {"args":{"info":info}} and forms a javascript: URL. With func f and info
     * {"a":1}, the info string is escaped again and the result is
     * javascript:f({"args":{"info":"{\"a\":1}"}}).
     */
    private static String buildJsCall(String func, String info) {
        Map infoPack = new HashMap();
        infoPack.put("info", info);
        Map packArgs = new HashMap();
        packArgs.put("args", infoPack);
        Gson gson = new Gson();
        return String.format("javascript:%s(%s)", func, gson.toJson(packArgs));
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized ConsentManager getInstance() {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    // The dialog is built on this context; the other public methods return early until this runs.
    public void init(Context context) {
        this.context = context;
        this.initialized = true;
    }

    /**
     * Runs after the consent page has loaded (see onPageFinished), because the JavaScript function
     * it calls must already exist in that page.
     */
    private void loadConsentDialog(final WebView webView, String privacyPolicyUrl) {
        SharedPreferences pref = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        Map options = new HashMap();
        // All three choices are always offered, together with the app's identity and the policy
        // URL.
        options.put("app_name", getAppName(context));
        options.put("app_icon", getAppIconDataUrl(context));
        options.put("offer_personalized", true);
        options.put("offer_non_personalized", true);
        options.put("offer_ad_free", true);
        options.put("app_privacy_url", privacyPolicyUrl);
        // Starts from the stored record and is replaced only by the branch below.
        ConsentData consentData = loadConsentData(context);
        if (AppConfig.isAmazon) {
            // In isAmazon builds the EEA flag comes from the consentUpdated field and not from the
            // consent SDK.
            options.put("is_request_in_eea_or_unknown", consentUpdated);
            options.put("plat", "android_amazon");
            // A stored update response is merged in; with none, the data from mobileads_consent is
            // sent unchanged.
            String consentInfo = pref.getString("UPDATE_CONSENT_RESPONSE", null);
            if (consentInfo != null) {
                consentData = parseUpdatedConsent(consentData, consentInfo);
            }

        } else {
            // Otherwise the flag is what the consent SDK reports for the request location.
            options.put("is_request_in_eea_or_unknown", ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown());
            options.put("plat", consentData.getPlatform());
        }
        options.put("consent_info", consentData);
        Gson gson = new Gson();
        // The whole options map is first turned into a JSON string, then wrapped again by
        // buildJsCall, so the page receives it as the info string.
        webView.loadUrl(buildJsCall("setUpConsentDialog", gson.toJson(options)));
    }

    /**
     * Returns without showing anything for ad-free builds or when no network is available, and
     * both checks come before the init check. Otherwise it builds a non-cancelable full-screen
     * dialog holding a WebView.
     */
    public void showConsentDialog() {
        // Consent Doesn't need to be shown if Ad Free..
        if (AppConfig.adFree || !UserSession.getInstance().isNetworkAvailable(context)) {
            return;
        }
        if (!initialized) {
            DebugLog.logWarning(DebugLog.callerTag(), "Consent Manager not initialized");
            return;
        }
        final SharedPreferences pref = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        final String admobConsentUrl = UserSession.getInstance().getAdmobConsentUrl();
        // Back press and outside touches cannot close the dialog, so it closes only through a
        // dismiss action from the page.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        final WebView webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript must be on for the page and for the javascript: URL that loadConsentDialog
        // sends.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean override = false;
                if (url != null && !url.isEmpty() && url.startsWith("consent://")) {
                    DebugLog.logWarning(DebugLog.callerTag(), "URL " + url);
                    Uri uri = Uri.parse(url);
                    String status = uri.getQueryParameter("status");
                    String action = uri.getQueryParameter("action");
                    DebugLog.logWarning(DebugLog.callerTag(), "Consent URL " + uri.getHost() + " : " + uri.getPath() + " : " + action + "] " + status);
                    // The action query parameter selects the handler: browser opens a link,
                    // dismiss stores a choice. Other actions leave override false.
                    switch (action) {
                        // user has clicked a link
                        case "browser":
                            String linkUrl = uri.getQueryParameter("url");
                            DebugLog.logWarning(DebugLog.callerTag(), "BROWSER : " + linkUrl);
                            // Opens the link outside the WebView, so the consent page stays loaded
                            // in the dialog.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                            context.startActivity(i);
                            override = true;
                            break;
                        // user has chosen an option
                        case "dismiss":
                            ConsentStatus consent = ConsentStatus.UNKNOWN;
                            switch (status) {
                                case "personalized":
                                    consent = ConsentStatus.PERSONALIZED;
                                    // Only the personalized choice sets PREF_EEA_CHECKED.
                                    pref.edit().putBoolean("PREF_EEA_CHECKED", true).commit();
                                    onConsentChanged(true);
                                    break;
                                case "non_personalized":
                                    consent = ConsentStatus.NON_PERSONALIZED;
                                    onConsentChanged(false);
                                    break;
                                // When AppConfig.adFree is set, the break exits only the inner
                                // switch, so the storing step below still runs with consent
                                // UNKNOWN and status "ad_free".
                                case "ad_free":
                                    if (AppConfig.adFree) {
                                        dialog.dismiss();
                                        break;
                                    }
                                    if (context instanceof MainActivity) {
                                        ((MainActivity) context).showPurchaseDialog();
                                    }
                                    // Returns without dismissing, so the consent dialog stays open
                                    // behind the purchase flow.
                                    return true;
                            }
                            if (AppConfig.isAmazon) {
                                // Compares the new status string with the stored one, whose
                                // default is "unknown". The first personalized choice makes
                                // consentChanged true; repeating the same choice later makes it
                                // false.
                                AppConfig.consentChanged = !status.equals(pref.getString("AMZ_CONSENT_STATUS", "unknown"));
                                pref.edit().putString("AMZ_CONSENT_STATUS", status).commit();
                                dialog.dismiss();
                            } else {
                                // The SDK status is compared before it is overwritten, so the
                                // comparison sees the previous choice.
                                AppConfig.consentChanged = ConsentInformation.getInstance(context).getConsentStatus() != consent;
                                ConsentInformation.getInstance(context).setConsentStatus(consent);
                                dialog.dismiss();
                            }
                            override = true;
                            break;
                    }
                }
                return override;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only an exact match with the consent URL captured when the dialog was built
                // triggers setup. Redirects and other pages finish without it.
                if (url.contentEquals(admobConsentUrl)) {
                    DebugLog.logWarning(DebugLog.callerTag(), "onPageFinished");
                    loadConsentDialog(view, UserSession.getInstance().getPolicyUrl());
                }
                super.onPageFinished(view, url);
            }
        });
        // Loading starts before the dialog is shown, and onPageFinished fills the form when the
        // load completes.
        webView.loadUrl(admobConsentUrl);
        dialog.setContentView(webView);
        dialog.show();
    }

    private void onConsentChanged(boolean personalized) {
    }

    /**
     * False before init or without a context. Otherwise true only for NON_PERSONALIZED, so both
     * UNKNOWN and PERSONALIZED give false.
     */
    public boolean isNonPersonalized() {
        if (!initialized) {
            DebugLog.logWarning(DebugLog.callerTag(), "Consent Manager not initialized");
            return false;
        }
        if (context == null) {
            return false;
        }
        return ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED;
    }

    /**
     * Returns false before init, without a context or when offline; otherwise it returns the
     * consent SDK's EEA-or-unknown flag.
     */
    public boolean isEeaRequest() {
        if (!initialized) {
            DebugLog.logWarning(DebugLog.callerTag(), "Consent Manager not initialized");
            return false;
        }
        if (context == null) {
            return false;
        }
        if (!UserSession.getInstance().isNetworkAvailable(context)) {
            return false;
        }
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        DebugLog.logWarning(DebugLog.callerTag(), "EEA Check.. " + consentInformation.isRequestLocationInEeaOrUnknown());
        return consentInformation.isRequestLocationInEeaOrUnknown();
    }

    // always ends in a NullPointerException
    private ConsentData parseUpdatedConsent(ConsentData cd, String consentJson) {
        Gson gson = new Gson();
        java.util.Objects.requireNonNull(gson.fromJson(consentJson, ConsentUpdateResponse.class));
        new HashSet<>();
        throw null;
    }
}

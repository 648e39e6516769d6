package com.dalsabex.pelnedex.utils;

import android.app.Activity;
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
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.inmobi.sdk.InMobiSdk;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.tapjoy.Tapjoy;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one shared Context and Handler for all consent work, so every method acts on the context
 * given to the most recent Init call.
 */
public class ConsentManager {
    /**
     * Created lazily by instance(); it stays null until the first call.
     */
    private static ConsentManager fSingleton = null;

    /**
     * Set by Init and used for preferences, dialogs and casts to Activity or MainActivity, so the
     * dialogs need an Activity context with a live window.
     */
    private Context context = null;

    /**
     * Only the first entry goes into the HTTP request URL, but the whole array is copied into
     * ConsentData.publisherIds.
     */
    private String publisherIds[] = {"pub-0000000000000000"};

    /**
     * Becomes true in Init before any request starts; until then every public method logs a
     * warning and returns early or returns false.
     */
    private boolean initialized = false;
    // Cached EEA check result
    private boolean inEEAOrUnknown = false;

    // HANDLER
    private Handler uiThread = null;

    /**
     * The method is synchronized, so threads that call it at the same moment for the first time
     * still share one instance; it does not call Init.
     */
    public static synchronized ConsentManager instance() {
        if (fSingleton == null) {
            fSingleton = new ConsentManager();
        }

        return fSingleton;
    }

    /**
     * Starts the consent check for one of two build flavours; requests run asynchronously, and
     * their results arrive later on the main looper.
     */
    public void Init(Context context) {
        this.context = context;
        // The flag is set before the AMAZON_FEATURE branch because requestConsentFromURL returns
        // at once if it is still false.
        this.initialized = true;

        // AMAZON_FEATURE builds never reach the consent library's update request and use the HTTP
        // pubvendors lookup instead.
        if (Constants.AMAZON_FEATURE) {
            requestConsentFromURL(context);
        }
        else {
            // Clear Tag forUnderAgeOfConsent
            ConsentInformation.getInstance(context).setTagForUnderAgeOfConsent(false);

            // Check Consent Status
            uiThread = new Handler(Looper.getMainLooper());

            // The listener decides whether a form is needed; it does not store anything itself.
            ConsentInformation.getInstance(context).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    Logger.W(Logger.getTag(), "onConsentInfoUpdated " + consentStatus.name() + " :: " + ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown());
                    // The form opens only when the request location is EEA or unknown and no
                    // choice is stored yet (status UNKNOWN); a stored PERSONALIZED or
                    // NON_PERSONALIZED status skips it.
                    if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown() && consentStatus == ConsentStatus.UNKNOWN) {
                        // The post puts makeConsentForm, which builds a Dialog and a WebView, on
                        // the main looper.
                        uiThread.post(new Runnable() {
                            @Override
                            public void run() {
                                makeConsentForm();
                            }
                        });
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // On failure no form is shown; the error is logged and reported as a
                    // "consent_update_error" event.
                    Logger.W(Logger.getTag(), "onFailedToUpdateConsentInfo " + errorDescription);

                    AnalyzeManager.instance().actionEvent("consent_update_error", null);
                }
            });
        }
    }

    /**
     * Asks the pubvendors endpoint whether the request comes from the EEA, but only when nothing
     * is cached and no choice is stored; the work happens on a new thread, and any dialog is
     * posted back to the main looper.
     */
    public void requestConsentFromURL(final Context context) {
        if (!this.initialized) {
            Logger.W(Logger.getTag(), "Consent Manager not initialized");
            return;
        }

        // Check Cached..
        final SharedPreferences sp = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        // The cached flag is restored before the early returns, so the field holds the last stored
        // value even when no request is sent.
        this.inEEAOrUnknown = sp.getBoolean("IN_EEA_OR_UNKNOWN", false);
        // PREF_EEA_CHECKED is set after the age dialog is answered, after a personalized choice,
        // or for users who are not logged in; once it is true the network is never asked again.
        if (sp.getBoolean("PREF_EEA_CHECKED", false)) {
            return;
        }

        // Any stored choice other than "unknown", such as "personalized", "non_personalized" or
        // "ad_free", means the user already decided, so no request is made.
        String consentStatus = sp.getString("AMZ_CONSENT_STATUS", "unknown");
        if (!consentStatus.equalsIgnoreCase("unknown")) {
            return;
        }

        // Init creates the Handler only in the non-AMAZON branch, so this path creates it on first
        // use.
        if (uiThread == null) {
            uiThread = new Handler(Looper.getMainLooper());
        }

        // Check Again..
        Thread thread = new Thread() {
            public void run() {
                // The publisher id goes into the query, and the response is expected to be JSON
                // with an is_request_in_eea_or_unknown key.
                String uri = "https://adservice.google.com/getconfig/pubvendors?es=2&pubs=" + publisherIds[0];
                HttpURLConnection uc = null;
                try {
                    URL url = new URL(uri);
                    uc = (HttpURLConnection) url.openConnection();
                    // 30000 ms is a 30-second limit on opening the connection.
                    uc.setConnectTimeout(30000);
                    uc.setRequestMethod("GET");
                    uc.setDoInput(true);

                    // User-Agent 설정
                    uc.setRequestProperty("User-Agent", context.getPackageName());

                    // 서버로부터 데이터 받음
                    int responseCode = uc.getResponseCode();
                    // Both 200 and 301 are handled as success and their bodies are read.
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_MOVED_PERM) { // 완료 => 200, 301
                        int size;
                        BufferedInputStream buf = new BufferedInputStream(uc.getInputStream());
                        byte[] data;
                        // The byte buffer is sized from Content-Length; when the length is missing
                        // (-1) or 0, data stays null.
                        if (uc.getContentLength() > 0) {
                            data = new byte[uc.getContentLength()];
                        } else {
                            data = null;
                        }

                        String responseText;
                        // JSON bodies are read as UTF-8 text, line by line, and each line is
                        // followed by a newline, so the preallocated data buffer is not needed
                        // here.
                        if (uc.getContentType().toLowerCase().contains("application/json")) {
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while((line = bufferedReader.readLine()) != null) {
                                sb.append(line).append("\n");
                            }
                            responseText = sb.toString();
                        } else {
                            // A non-JSON body with no known length is dropped silently; the
                            // finally block still disconnects.
                            if (data == null) return;
                            byte[] buffer = new byte[1024];
                            int offset = 0;
                            // The body is copied in 1024-byte chunks into data at a running
                            // offset, so a 2500-byte body is copied as 1024, 1024 and 452 bytes.
                            while ((size = buf.read(buffer)) > 0) {
                                System.arraycopy(buffer, 0, data, offset, size);
                                offset += size;
                            }

                            responseText = new String(data);
                        }
                        Logger.W(Logger.getTag(), "Length " + responseText.length() + " :: " + uc.getContentType());
                        Logger.W(Logger.getTag(), responseText);

                        // A body that is not valid JSON throws JSONException, which is caught
                        // below, so nothing is cached.
                        JSONObject jsonResult = new JSONObject(responseText);
                        // Only a response that carries the key updates the cache; the raw text is
                        // kept for updateDialogContent, which later merges it into ConsentData.
                        if (jsonResult.has("is_request_in_eea_or_unknown")) {
                            inEEAOrUnknown = jsonResult.optBoolean("is_request_in_eea_or_unknown", false);
                            // commit writes synchronously, which is acceptable here because this
                            // runs off the main thread.
                            sp.edit().putBoolean("IN_EEA_OR_UNKNOWN", inEEAOrUnknown).commit();
                            sp.edit().putString("UPDATE_CONSENT_RESPONSE", responseText).commit();

                            // Posted because the dialogs created in the branches below must be
                            // built on the main looper.
                            uiThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (inEEAOrUnknown) {
                                        // With AMAZON_UNDERGROUND_FEATURE the user is stored as
                                        // "ad_free" and the cached EEA flag is cleared, so no
                                        // consent form opens; logged-in users only get the age
                                        // dialog.
                                        if (Constants.AMAZON_UNDERGROUND_FEATURE) {
                                            inEEAOrUnknown = false;
                                            sp.edit().putString("AMZ_CONSENT_STATUS", "ad_free").commit();
                                            sp.edit().putBoolean("IN_EEA_OR_UNKNOWN", inEEAOrUnknown).commit();

                                            // EEA CHECK
                                            if (NetworkManager.instance().isValidCommunityLogIn()) {
                                                checkEEAAge();
                                            }
                                        }
                                        else {
                                            // EEA CHECK
                                            if (NetworkManager.instance().isValidCommunityLogIn()) {
                                                // Logged-in EEA users get the age dialog instead of
                                                // the consent form, and everyone else gets the form.
                                                checkEEAAge();
                                            }
                                            else {
                                                makeConsentForm();
                                            }
                                        }
                                    }
                                }
                            });
                        }

                        Logger.D(Logger.getTag(), "Response : " + jsonResult);
                    } else {
                        // If getErrorStream returns null, the InputStreamReader constructor throws
                        // NullPointerException before invalidMsg is cleared, so "Unknown.. " is
                        // logged.
                        String invalidMsg = "Unknown.. ";
                        try {
                            InputStream errorStream = uc.getErrorStream();
                            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(errorStream, "UTF8"), 1024);

                            String s;

                            invalidMsg = "";
                            while ((s = bufferedreader.readLine()) != null) {
                                invalidMsg += s;
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        Logger.D(Logger.getTag(), "FAIL : " + invalidMsg);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NegativeArraySizeException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every exit from the try block, including the early return for a body
                    // with no length.
                    if (uc != null) {
                        uc.disconnect();
                    }
                }
            }
        };

        // The method returns at once; the cache and any dialog are updated later from the thread.
        thread.start(); // 스레드 시작
    }

    public void makeConsentForm()
    {
        // Pro builds never show the form, and offline devices skip it because the page is remote.
        if (Constants.PRO_VERSION) return;
        if (!NetworkManager.instance().isOnline(context)) return;

        if (!this.initialized) {
            Logger.W(Logger.getTag(), "Consent Manager not initialized");
            return;
        }

        // Prefs
        final SharedPreferences sp = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        // This URL is both the page to load and the key that onPageFinished compares against
        // before it injects data.
        final String privacyUrl = NetworkManager.instance().getAdMobConsent();

        // Place in custom dialog
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        // Init WebView
        WebView webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript must be on because updateDialogContent drives the page with a javascript:
        // URL.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        if (url == null || url.isEmpty() || !url.startsWith("consent://")) {
                            return false;
                        }

                        Logger.W(Logger.getTag(), "URL " + url);
                        Uri uri = Uri.parse(url);
                        String statusString = uri.getQueryParameter("status");
                        String actionString = uri.getQueryParameter("action");
                        Logger.W(Logger.getTag(), "Consent URL " + uri.getHost() + " : " + uri.getPath() + " : " + actionString + "] " + statusString);

                        switch (actionString) {
                            // Nothing happens when the page reports load_complete; the data is
                            // injected from onPageFinished instead.
                            case "load_complete":
                                break;

                            case "dismiss":
                                // If the status is not recognized, consentStatus stays UNKNOWN and
                                // is still stored below.
                                ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
                                switch (statusString) {
                                    // In a non-pro build, ad_free opens the remove-ads dialog from
                                    // MainActivity and returns true, leaving the consent form open
                                    // and storing nothing.
                                    case "ad_free":
                                        if (Constants.PRO_VERSION) {
                                            dialog.dismiss();
                                            break;
                                        }
                                        if (context instanceof MainActivity) {
                                            ((MainActivity)context).OpenRemoveAdsDialog();
                                        }
                                        return true;

                                    // Only personalized sets PREF_EEA_CHECKED; for
                                    // non_personalized in AMAZON_FEATURE builds, the stored
                                    // AMZ_CONSENT_STATUS alone stops later requests at the
                                    // "unknown" check.
                                    case "personalized":
                                        consentStatus = ConsentStatus.PERSONALIZED;
                                        sp.edit().putBoolean("PREF_EEA_CHECKED", true).commit();

                                        // Passes the choice to the ad SDKs at once, before the
                                        // status is saved.
                                        setAdsConsent(true);
                                        break;

                                    case "non_personalized":
                                        consentStatus = ConsentStatus.NON_PERSONALIZED;
                                        setAdsConsent(false);
                                        break;
                                }

                                if (Constants.AMAZON_FEATURE) {
                                    String currentStatus = sp.getString("AMZ_CONSENT_STATUS", "unknown");
                                    // needRefreshAds is true only when the choice changes, so
                                    // going from "unknown" to "personalized" is true, while
                                    // choosing "personalized" again is false.
                                    Constants.needRefreshAds = !TextUtils.equals(currentStatus, statusString);
                                    sp.edit().putString("AMZ_CONSENT_STATUS", statusString).commit();
                                    dialog.dismiss();
                                }
                                else {
                                    ConsentStatus currentStatus = ConsentInformation.getInstance(context).getConsentStatus();
                                    // Same rule as in the AMAZON_FEATURE branch, but the
                                    // comparison uses the consent library's stored ConsentStatus.
                                    Constants.needRefreshAds = !(currentStatus == consentStatus);
                                    ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
                                    dialog.dismiss();
                                }
                                return true;

                            // Opens the page's url parameter in an external app through
                            // ACTION_VIEW, leaving the dialog open.
                            case "browser":
                                String browserUrl = uri.getQueryParameter("url");
                                Logger.W(Logger.getTag(), "BROWSER : " + browserUrl);

                                Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
                                context.startActivity(intent);
                                return true;
                        }

                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Only a finished load of the exact form URL triggers injection, so later
                        // navigations inside the WebView do not rerun setUpConsentDialog.
                        if (url.contentEquals(privacyUrl)) {
                            Logger.W(Logger.getTag(), "onPageFinished");
                            // The policy URL, not the form URL, is what the page receives as
                            // app_privacy_url.
                            String policyUrl = (NetworkManager.instance().getPolicy());
                            updateDialogContent(view, policyUrl);
                        }
                        super.onPageFinished(view, url);
                    }
                });

        // Load Url
        webView.loadUrl(privacyUrl);

        // Show Dialog
        dialog.setContentView(webView);
        // Shown right away, while the page is still loading in the transparent WebView.
        dialog.show();
    }

    /**
     * Sets whether or not ads are personalized based on a user's consent.
     */
    private void setAdsConsent(boolean consent) {
        // StartApp
        StartAppSDK.setUserConsent(context,
                "pas",  // Consent Type
                System.currentTimeMillis(), // Event Time
                consent);  // User consent toggle state

        // InMobi
        JSONObject consentObject = new JSONObject();
        // put only throws for invalid keys or values, so the catch is not expected to run for
        // these literal values.
        try {
            // Provide correct consent value to sdk which is obtained by User
            consentObject.put("gdpr_consent_available", true);
            consentObject.put("gdpr", consent ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called even if the JSON building failed, with whatever keys were added.
        InMobiSdk.updateGDPRConsent(consentObject);

        // Tapjoy
        Tapjoy.setUserConsent(consent ? "1" : "0");

        // AppLovin SDK
        AppLovinPrivacySettings.setHasUserConsent(consent, context);
        // When consent is false, no age flag is sent to AppLovin, so any value set earlier stays.
        if (consent) {
            // Only set if user has accepted that they are in the Digital Age of Consent
            AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);
        }
    }

    /**
     * Returns true only when the consent library holds NON_PERSONALIZED; in AMAZON_FEATURE builds
     * it always returns false.
     */
    public boolean isNonPersonalized() {
        if (!this.initialized) {
            Logger.W(Logger.getTag(), "Consent Manager not initialized");
            return false;
        }

        if (Constants.AMAZON_FEATURE) {
            if (Constants.AMAZON_FEATURE) return false;

            return inEEAOrUnknown;
        }

        // Guards against a null context, for example when Init was called with null.
        if (context == null) return false;
        return (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED);
    }

    /**
     * Returns the consent library's EEA-or-unknown flag; it returns false when offline, before
     * Init, or in AMAZON_FEATURE builds.
     */
    public boolean isLocationInEea() {
        if (!this.initialized) {
            Logger.W(Logger.getTag(), "Consent Manager not initialized");
            return false;
        }

        if (Constants.AMAZON_FEATURE) {
            if (Constants.AMAZON_FEATURE) return false;

            return inEEAOrUnknown;
        }

        if (context == null) return false;
        if (!NetworkManager.instance().isOnline(context)) return false;
        Logger.W(Logger.getTag(), "EEA Check.. " + ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown());
        return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
    }

    /**
     * Shows a one-time dialog to logged-in users from layout R.layout.dialog_eea; cancel logs the
     * user out, and either button records PREF_EEA_CHECKED.
     */
    public void checkEEAAge() {
        if (!this.initialized) {
            Logger.W(Logger.getTag(), "Consent Manager not initialized");
            return;
        }

        try {
            final SharedPreferences sp = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            boolean answered = sp.getBoolean("PREF_EEA_CHECKED", false);
            Logger.W(Logger.getTag(), "EEA... check.. " + answered);
            // Once answered, the dialog never appears again.
            if (answered) return;

            // Users who are not logged in are marked as checked without seeing a dialog, so a
            // later login does not bring it back.
            if (!NetworkManager.instance().isValidCommunityLogIn()) {
                sp.edit().putBoolean("PREF_EEA_CHECKED", true).commit();
                Logger.W(Logger.getTag(), "EEA... check.. not logged in " + sp.getBoolean("IN_EEA_OR_UNKNOWN", false));
                return;
            }

            final Dialog dialog = new Dialog(context);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The cast requires context to be an Activity, since the layout is inflated with that
            // Activity's inflater.
            dialog.setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_eea, null));

            // Setting Dialog Size
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // WRAP_CONTENT sizes the window to the layout instead of the default dialog width.
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int vID = v.getId();
                    // The dialog is dismissed before the logout call, so it never outlives the
                    // action.
                    dialog.dismiss();

                    switch (vID) {
                        case R.id.btn_confirm:
                            break;

                        case R.id.btn_cancel:
                            Logger.W(Logger.getTag(), "Logout...");

                            // Log out
                            if (context instanceof MainActivity) {
                                ((MainActivity)context).logout();
                            }
                            break;
                    }

                    // Both buttons record the answer, so confirm and cancel alike end the age
                    // check for good.
                    sp.edit().putBoolean("PREF_EEA_CHECKED", true).commit();
                }
            };

            dialog.findViewById(R.id.btn_confirm).setOnClickListener(clickListener);
            dialog.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);

            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    // method for creating calling a javascript function.
    private static String createJavascriptCommand(String commandName, String jsonInfo) {
        final String template = "javascript:%s(%s)";
        Gson gson = new Gson();

        // Convert to map. There has to be a more elegant way of doing this, but seems like
        // GSON only uses reflection to deserialize if the object is a valid property of the
        // the type being deserialized to.
        Map info = new HashMap();
        info.put("info", jsonInfo);
        Map args = new HashMap();
        args.put("args", info);

        return String.format(template, commandName, gson.toJson(args));
    }

    /**
     * Gathers app name, icon, offer flags, EEA flag, platform and ConsentData into one map and
     * sends it to the page; the privacyUrl parameter holds the value from NetworkManager's
     * getPolicy.
     */
    private void updateDialogContent(WebView webView, String privacyUrl) {
        final SharedPreferences sp = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        Map<String, Object> info = new HashMap<>();
        info.put("app_name", getApplicationName(context));
        info.put("app_icon", getAppIconURIString(context));

        // All three choices are always offered, so the ad_free, personalized and non_personalized
        // buttons are all enabled.
        Boolean show = true;
        info.put("offer_personalized", show);
        info.put("offer_non_personalized", show);
        info.put("offer_ad_free", show);

        info.put("app_privacy_url", privacyUrl);

        // Update Consent Data
        ConsentData consentData = loadConsentData(context);
        // AMAZON_FEATURE builds report the cached flag and "android_amazon", and merge the cached
        // pubvendors response into ConsentData; that merge also saves it.
        if (Constants.AMAZON_FEATURE) {
            // For UI
            info.put("is_request_in_eea_or_unknown", inEEAOrUnknown);

            // Update platform string
            info.put("plat", "android_amazon");

            String responseText = sp.getString("UPDATE_CONSENT_RESPONSE", null);
            if (responseText != null) {
                consentData = updateConsentData(consentData, responseText);
            }
        }
        else {
            // Other builds take the EEA flag from the consent library and the platform from
            // ConsentData, which is always "android".
            info.put("is_request_in_eea_or_unknown", ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown());
            info.put("plat", consentData.getSDKPlatformString());
        }
        info.put(
                "consent_info",
                consentData);

        // Pass info to the javascript and update dialog
        Gson gson = new Gson();
        // Loading the javascript: URL runs setUpConsentDialog inside the already-loaded page.
        webView.loadUrl(createJavascriptCommand("setUpConsentDialog", gson.toJson(info)));
    }

    /**
     * Merges a pubvendors response into ConsentData, saves it, and returns the same object. If any
     * network is non-personalized, the providers are limited to the companies those networks list.
     * Example: networks [{is_npa:true, company_ids:["a"]}, {is_npa:false}] with companies a and b
     * give providers {a} and hasNpaWp true.
     */
    private ConsentData updateConsentData(ConsentData consentData, String responseText) {
        Gson gson = new Gson();
        ServerResponse response = gson.fromJson(responseText, ServerResponse.class);

        HashSet<AdProvider> providers;
        boolean hasNpaWp;

        HashSet<String> npaPublisherPartnerIds = new HashSet<>();
        if (response.adNetworkLookupResponses != null) {
            boolean hasNonPersonalizedWallPaper = false;
            for (AdNetworkLookupResponse adNetworkLookupResponse : response.adNetworkLookupResponses) {
                // Only networks flagged is_npa add their company ids, and any single one sets the
                // non-personalized flag.
                if (adNetworkLookupResponse.isNPA) {
                    if (adNetworkLookupResponse.companyIds != null) {
                        npaPublisherPartnerIds.addAll(adNetworkLookupResponse.companyIds);
                    }
                    hasNonPersonalizedWallPaper = true;
                }
            }

            hasNpaWp = hasNonPersonalizedWallPaper;
        }
        else {
            hasNpaWp = false;
        }

        // When the response has no companies, the provider set is empty.
        if (response.companies == null) {
            providers = new HashSet<>();
        } else {
            if (hasNpaWp) {
                List<AdProvider> npaAdProviders = new ArrayList<>();
                for (AdProvider company : response.companies) {
                    if (npaPublisherPartnerIds.contains(company.getId())) {
                        npaAdProviders.add(company);
                    }
                }
                providers = new HashSet<>(npaAdProviders);
            } else {
                providers = new HashSet<>(response.companies);
            }
        }

        boolean updated = false;
        // A change in the non-personalized flag alone forces the consent reset below, even if the
        // providers are the same.
        if (consentData.hasNonPersonalizedPublisherId() != hasNpaWp) {
            updated = true;
        }

        consentData.setHasNonPersonalizedPublisherId(hasNpaWp);
        consentData.setRawResponse(responseText);
        consentData.setPublisherIds(new HashSet<>(Arrays.asList(publisherIds)));
        consentData.setAdProviders(providers);
        consentData.setRequestLocationInEeaOrUnknown(response.isRequestLocationInEeaOrUnknown);
        // Outside the EEA the new data is saved as is, and any earlier consent is kept.
        if (!response.isRequestLocationInEeaOrUnknown) {
            saveConsentData(consentData);
        } else {
            // Inside the EEA, a provider set that differs from the consented one, or a changed
            // flag, resets the status to UNKNOWN with source "sdk" and clears the consented
            // providers.
            if (!consentData.getAdProviders().equals(consentData.getConsentedAdProviders()) || updated) {
                consentData.setConsentSource("sdk");
                consentData.setConsentStatus(ConsentStatus.UNKNOWN);
                consentData.setConsentedAdProviders(new HashSet<AdProvider>());
            }
            saveConsentData(consentData);
        }

        return consentData;
    }

    /**
     * Uses the app label from the manifest, resolved through PackageManager.
     */
    private static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Renders the launcher icon into a PNG data URI that the page can use directly as an image
     * source.
     */
    private static String getAppIconURIString(Context context) {
        final String imageFormat = "data:image/png;base64,%s";
        PackageManager packageManager = context.getPackageManager();
        Drawable applicationDrawable = packageManager.getApplicationIcon(context.getApplicationInfo());

        // Draw into a bitmap so that vector drawables are handled as well.
        Bitmap bitmap = Bitmap.createBitmap(applicationDrawable.getIntrinsicWidth(), applicationDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        applicationDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        applicationDrawable.draw(canvas);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        // Base64.DEFAULT inserts line breaks into the encoded text.
        return String.format(imageFormat, Base64.encodeToString(byteArray, Base64.DEFAULT));
    }

    /**
     * Reads the JSON that saveConsentData stored under "consent_string"; an empty or missing value
     * yields new defaults.
     */
    private static ConsentData loadConsentData(Context context) {
        String consentString = context.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE).getString("consent_string", "");
        Logger.W(Logger.getTag(), " Consent Data String.. " + consentString);
        if (TextUtils.isEmpty(consentString)) {
            return new ConsentData();
        }

        Gson gson = new Gson();
        // Gson calls the no-argument constructor first, so fields missing from the JSON keep the
        // constructor's defaults.
        return gson.fromJson(consentString, ConsentData.class);
    }

    /**
     * apply writes in the background, so a load right after it still sees the new value in memory.
     */
    private void saveConsentData(ConsentData consentData) {
        SharedPreferences.Editor editor = context.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        editor.putString("consent_string", gson.toJson(consentData));
        editor.apply();
    }

    private static class ConsentData {

        @SerializedName("tag_for_under_age_of_consent")
        private Boolean underAgeOfConsent;

        @SerializedName("providers")
        private HashSet<AdProvider> adProviders;

        @SerializedName("consent_state")
        private ConsentStatus consentStatus;

        @SerializedName("pub_ids")
        private HashSet<String> publisherIds;

        @SerializedName("version")
        private final String sdkVersionString = getSDKVersionString();

        @SerializedName("is_request_in_eea_or_unknown")
        private boolean isRequestLocationInEeaOrUnknown;

        @SerializedName("consented_providers")
        private HashSet<AdProvider> consentedAdProviders;

        @SerializedName("has_any_npa_wp")
        private boolean hasNonPersonalizedPublisherId;

        @SerializedName("plat")
        private final String sdkPlatformString = getSDKPlatformString();

        @SerializedName("consent_source")
        private String consentSource;

        @SerializedName("raw_response")
        private String rawResponse;

        /**
         * Defaults: empty sets, not under age, UNKNOWN status, outside the EEA, no
         * non-personalized networks, and an empty raw response.
         */
        ConsentData () {
            this.adProviders = new HashSet<>();
            this.consentedAdProviders = new HashSet<>();
            this.publisherIds = new HashSet<>();
            this.underAgeOfConsent = false;
            this.consentStatus = ConsentStatus.UNKNOWN;
            this.isRequestLocationInEeaOrUnknown = false;
            this.hasNonPersonalizedPublisherId = false;
            this.rawResponse = "";
        }

        boolean isTaggedForUnderAgeOfConsent() {
            // Unboxes the Boolean field, which the constructor sets to false.
            return underAgeOfConsent;
        }

        void tagForUnderAgeOfConsent(boolean isUnderAge) {
            this.underAgeOfConsent = isUnderAge;
        }

        HashSet<AdProvider> getAdProviders() {
            return adProviders;
        }

        void setAdProviders(HashSet<AdProvider> adProviders) {
            this.adProviders = adProviders;
        }

        ConsentStatus getConsentStatus() {
            return consentStatus;
        }

        void setConsentStatus(ConsentStatus consentStatus) {
            this.consentStatus = consentStatus;
        }

        HashSet<String> getPublisherIds() {
            return publisherIds;
        }

        void setPublisherIds(HashSet<String> publisherIds) {
            this.publisherIds = publisherIds;
        }

        boolean isRequestLocationInEeaOrUnknown() {
            return isRequestLocationInEeaOrUnknown;
        }

        void setRequestLocationInEeaOrUnknown(boolean requestLocationInEeaOrUnknown) {
            isRequestLocationInEeaOrUnknown = requestLocationInEeaOrUnknown;
        }

        HashSet<AdProvider> getConsentedAdProviders() {
            return consentedAdProviders;
        }

        void setConsentedAdProviders(HashSet<AdProvider> consentedAdProviders) {
            this.consentedAdProviders = consentedAdProviders;
        }

        boolean hasNonPersonalizedPublisherId() {
            return hasNonPersonalizedPublisherId;
        }

        void setHasNonPersonalizedPublisherId(boolean hasNonPersonalizedPublisherId) {
            this.hasNonPersonalizedPublisherId = hasNonPersonalizedPublisherId;
        }

        public String getSDKVersionString() {
            return "1.0.2";
        }

        public String getSDKPlatformString() {
            return "android";
        }

        public String getConsentSource() {
            return consentSource;
        }

        public void setConsentSource(String consentSource) {
            this.consentSource = consentSource;
        }

        String getRawResponse() {
            return rawResponse;
        }

        void setRawResponse(String rawResponse) {
            this.rawResponse = rawResponse;
        }
    }

    // consent data .. class
    protected static class ServerResponse {

        /**
         * Each entry describes one ad network; updateConsentData reads only is_npa and
         * company_ids.
         */
        @SerializedName("ad_network_ids")
        List<AdNetworkLookupResponse> adNetworkLookupResponses;

        @SerializedName("is_request_in_eea_or_unknown")
        Boolean isRequestLocationInEeaOrUnknown;

        List<AdProvider> companies;
    }

    /**
     * Gson target for one entry of ad_network_ids in the pubvendors response.
     */
    private static class AdNetworkLookupResponse {

        @SerializedName("ad_network_id")
        private String id;

        @SerializedName("is_npa")
        private boolean isNPA;

        @SerializedName("company_ids")
        private List<String> companyIds;

        @SerializedName("not_found")
        private boolean notFound;

        @SerializedName("lookup_failed")
        private boolean lookupFailed;
    }

}

/*
 * Wraps the program's calls to its backend services: community accounts, skin listings, likes and
 * comments, shared-skin uploads, remote configuration, skin downloads and push registration. Most
 * public request methods build a URL and parameters, then hand off to GetData (GET with a query
 * string) or SendData (JSON body). Both run the HTTP call on the calling thread and post the
 * OnCompleteListener result to the main looper, and they sign requests to the community base with
 * a timestamp and a Native token. Identity state (community user id, upload user id, advertising
 * id, push token) lives in fields backed by the NETWORK_PREF and PREF_PELNEDEX preference files.
 * File uploads use an AWS credentials provider that InitAWS must set up first, by asking the
 * backend for an identity id and token.
 */
package com.dalsabex.pelnedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import app.util.FileUtils;
import app.util.JsonUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TrackingManager;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.securitytoken.model.ExpiredTokenException;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    private static final String TAG = "NetworkManager";
    private final String UPLOAD_PREFIX_URL = "https://s3.amazonaws.com/myapp-bucket";
    private final String SHARE_PREFIX_URL = "https://myapp.example/share";
    /**
     * Endpoint roots, each passed through UserSession.backendUrl once when the class loads.
     * mCommBaseURL also decides whether SendData, SyncData and GetData add the timestamp and token
     * signing headers, through a contains check on the full request URL.
     */
    private static String mBaseURL = UserSession.backendUrl("https://mcskins.myapp.example/4");
    private static String UPLOADER_URL = UserSession.backendUrl("https://data.appmaker.example/mcskins/upload");
    private static String mCommBaseURL = UserSession.backendUrl("https://api.myapp.example/7");
    private static String mSearchBaseURL = UserSession.backendUrl("https://searchapi.myapp.example/4/skins/search");
    /**
     * User id for uploads, search and the uploader request. It is filled lazily from the community
     * id, or from getDeviceId when no one is logged in, and LoginSetUserId overwrites it.
     */
    private static String mUserId;
    /**
     * In-memory copy of the community login id stored under PREF_USER_ID. It is read through
     * getUserId, which loads it from preferences whenever the field is null.
     */
    private static String mCommUserId;
    private static String mUserAgent;
    /**
     * Shared instance, created lazily and handed out by instance().
     */
    private static NetworkManager fSingleton;
    /**
     * AWS credentials for S3 uploads and SNS. The field stays null until RefreshProvider builds
     * it, and it is reset to null when a refresh meets an expired token.
     */
    private CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * Parts of the User-Agent string; SetUserAgent fills them and getUserAgent joins them once.
     */
    public static String bundleName;
    public static String bundleVersion;
    public static String model;
    public static String osName;
    public static String osVersion;
    public static String packageName;
    /**
     * Application context used for preferences and connectivity checks. It is set by instance() or
     * by InitAWS, whichever runs first.
     */
    private static Context mContext;
    /**
     * Holder for the advertising id. The background task in initAdid writes it, and request
     * threads read it through getAdid.
     */
    private Adid adid;

    /**
     * Keys in the NETWORK_PREF preference file: the stored SNS endpoint ARN, the last push
     * registration id, and the logged-in community user id.
     */
    private static final String PREF_NETWORK = "NETWORK_PREF";
    private static final String PREF_ENDPOINT_ARN = "NETWORK_ENDPOINT_ARN";
    private static final String PREF_REGISTRATION_ID = "NETWORK_REGISTRATION_ID";
    private static final String PREF_USER_ID = "NETWORK_USER_ID";

    /**
     * Hashes of blocked skins, compared against md5 hashes of downloaded images. It stays null
     * until getBlockHashes or setBlockHashes fills it.
     */
    private ArrayList<String> mBlockHashes;

    /**
     * Creates the singleton on the first call and fills mContext from the Application while it is
     * still null. Because the method is synchronized, concurrent first calls build only one
     * instance.
     */
    public static synchronized NetworkManager instance() {
        if (fSingleton == null) {
            fSingleton = new NetworkManager();
        }
        if (mContext == null) {
            mContext = Application.getAppContext();
        }
        // Every call replaces the current thread's StrictMode policy with one that permits
        // everything. The blocking network calls made by the request methods therefore raise no
        // StrictMode violation on the thread that called instance().
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        return fSingleton;
    }

    /**
     * Starts the advertising id lookup at construction, so getAdid has a value once the background
     * task finishes. Requests sent earlier fall back to the stored preference copy, or leave out
     * the adid header.
     */
    public NetworkManager() {
        initAdid();
    }

    private void initAdid() {
        adid = new Adid();

        // The lookup runs through AsyncTask's default serial executor, off the main thread,
        // because AdvertisingIdClient.getAdvertisingIdInfo blocks.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo =AdvertisingIdClient.getAdvertisingIdInfo(Application.getAppContext());
                    // When the user has not limited ad tracking, the Play services id is used.
                    // When they have, a device id from FileUtils takes its place.
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        Logger.W( Logger.getTag(), "Tracking ID ENABLED" + adid.getAdid());
                        if (adInfo.getId() != null)
                            adid.setAdid(adInfo.getId());
                    } else {
                        String id = FileUtils.getDeviceId();
                        Logger.W(Logger.getTag(), "Tracking ID Generated "+ id);
                        adid.setAdid(id);
                    }

                    // The id is stored under ADID so later launches can send it before this task
                    // completes. A null id leaves the previously stored value in place.
                    SharedPreferences settings = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
                    if( adid.getAdid()!= null)
                        settings.edit().putString("ADID", adid.getAdid()).commit();

                    Logger.W(Logger.getTag(), "Tracking ID " + adid.getAdid());
                } catch (IOException exception) {
                    exception.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException exception) {
                    exception.printStackTrace();
                } catch (GooglePlayServicesRepairableException exception) {
                    exception.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Prefers the in-memory id and falls back to the ADID preference written by initAdid. It
     * returns null when neither is set, and callers then leave out the adid header.
     */
    private String getAdid(){
        if(adid.getAdid() != null && adid.getAdid().length() > 0) {
            return adid.getAdid();
        }else {
            SharedPreferences settings = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
            if(settings.contains("ADID"))
                return  settings.getString("ADID", null);
        }
        return null;
    }

    /**
     * Stores the policy page address. Null or empty input is ignored, so the stored or default
     * value stays.
     */
    public void setPolicy(String url) {
        if (url == null || url.length() == 0) return;
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        settings.edit().putString("policy_url", url).commit();
    }

    /**
     * Returns the stored policy address, or the built-in default when setPolicy has never stored
     * one.
     */
    public String getPolicy() {
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        return settings.getString("policy_url", "https://myapp.example/privacy-policy.html");
    }

    /**
     * Follows the same store-if-nonempty rule as setPolicy, under the admob_consent_url key.
     */
    public void setAdMobConsent(String url) {
        if (url == null || url.length() == 0) return;
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        settings.edit().putString("admob_consent_url", url).commit();
    }

    public String getAdMobConsent() {
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        return settings.getString("admob_consent_url", "https://myapp.example/consentform.html");
    }

    /**
     * Queries the ad service's publisher-vendor configuration with fixed es and pubs parameters.
     * The URL is outside the community base, so GetData sends it unsigned. When offline, the
     * listener gets the error object at once, on the calling thread.
     */
    public void CheckEEAUsingURL(final OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String url = UserSession.backendUrl("https://adservice.google.com/getconfig/pubvendors");
        HashMap params = new HashMap();
        params.put("es","2");
        params.put("pubs","pub-0000000000000000");

        GetData(url, params, completion);
    }

    /**
     * Fetches the remote configuration synchronously and caches its JSON text in
     * PREF_AMAZON_CONFIGS. A null response (offline or a failed fetch) makes the JSONObject
     * constructor throw. Both exception types are caught, so nothing is stored.
     */
    public void setAmazonConfigure() {
        String response = instance().GetAmazonConfig();
        JSONObject dat = null;
        try {
            dat = new JSONObject(response);
            Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_AMAZON_CONFIGS", dat.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached remote configuration as a Map. If the preference is missing, it fetches
     * and caches the configuration first. It returns null when that fetch also fails, or when the
     * stored text does not parse.
     */
    public Map getAmazonConfigure() {
        SharedPreferences mPrefs = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        Map returned = null;
        if(mPrefs.getString("PREF_AMAZON_CONFIGS", null) == null)
            setAmazonConfigure();

        String string = mPrefs.getString("PREF_AMAZON_CONFIGS", null);
        if (string == null) return null;

        try {
            JSONObject object = new JSONObject(string);
            returned = JsonUtils.toMap(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returned;
    }


    /**
     * Replaces the block list with a new list holding datas' elements. A null datas throws from
     * addAll.
     */
    public void setBlockHashes(List datas) {
        mBlockHashes = new ArrayList();
        mBlockHashes.addAll(datas);
    }

    /**
     * Resolves the block list from memory first, then from the cached configuration's
     * blockedskins.hashes, then from a fresh GetAmazonConfig call. It can still return null when
     * the configuration has no such entry or cannot be fetched, and the next call then tries
     * again.
     */
    public List<String> getBlockHashes(){
        if(mBlockHashes == null) {
            Map map = getAmazonConfigure();
            if(map == null){
                // Reached only when getAmazonConfigure found nothing, so this fetch is a direct
                // retry. A missing blockedskins object leaves jsHashes null, and the resulting
                // NullPointerException is caught.
                String response = instance().GetAmazonConfig();
                JSONObject dat = null;
                try {
                    dat = new JSONObject(response);

                    JSONObject jsHashes = dat.optJSONObject("blockedskins");
                    JSONArray array = jsHashes.getJSONArray("hashes");
                    ArrayList list = new ArrayList();
                    for(int i =0;i<array.length();i++){
                        list.add(array.getString(i));
                    }
                    instance().setBlockHashes(list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }else{
                // The casts require JsonUtils.toMap to return nested objects as Map and arrays as
                // ArrayList.
                if(map.containsKey("blockedskins")){
                    map = (Map) map.get("blockedskins");
                    if(map.containsKey("hashes")) {
                        setBlockHashes((ArrayList) map.get("hashes"));
                    }
                }
            }
        }
        return mBlockHashes;
    }

    /**
     * A user counts as logged in whenever a community id is held in memory or in preferences.
     */
    public boolean isValidCommunityLogIn() {
        return (getUserId() != null);
    }

    public boolean  getCommunityUserPostAgree() {
        return false;
    }

    public String getCommunityUserName() {
        SharedPreferences mPrefs = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        return mPrefs.getString("PREF_COMMUNITY_USER_NAME", null);
    }
    public String getCommunityUserId() {
        return  getUserId();
    }
    //Avoid to use directly
    private String getUserId(){
        // Loads the id from preferences only when the cached field is null. After a logout, each
        // call therefore re-reads preferences and gets null.
        if(mCommUserId == null){
            SharedPreferences settings = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
            mCommUserId = settings.getString(PREF_USER_ID, null);
        }
        return mCommUserId;
    }

    /**
     * Stores or clears the community login; a null userId means logout. Both id fields are updated
     * at the end, so getUserId and the upload code see the change at once.
     */
    public void LoginSetUserId(String userId) {
        SharedPreferences settings = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        // Logout removes the stored id and the cached profile entries (name, avatar, bio, info,
        // provider flags), then signs out of the Facebook and Google SDK sessions.
        if(userId == null){
            settings.edit().remove(PREF_USER_ID).commit();
            mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_COMMUNITY_USER_NAME").commit();
            mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_COMMUNITY_USER_AVATAR_URL").commit();
            mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_COMMUNITY_USER_BIO").commit();
            mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_COMMUNITY_USER_INFO").commit();
            mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_COMMUNITY_LOGIN_WITH_FB").commit();
            mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_COMMUNITY_LOGIN_PROVIDER").commit();

            LoginManager manager =  LoginManager.getInstance();
            if(manager!= null)
                manager.logOut();



            // The Google sign-out uses a freshly built GoogleApiClient. Any exception it raises is
            // only logged, so the rest of logout still runs.
            try{
                GoogleApiClient apiClient = new GoogleApiClient.Builder(mContext).addApi(Auth.GOOGLE_SIGN_IN_API).build();
                Auth.GoogleSignInApi.signOut(apiClient);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            // On login, the id is stored and MainActivity.setFCM is called; both happen before the
            // in-memory fields below change.
            settings.edit().putString(PREF_USER_ID, userId).commit();
            MainActivity.setFCM();
        }
        mCommUserId = userId;
        mUserId = userId;

    }

    /**
     * When offline, calls the listener directly on the current thread with an error object and
     * returns false. Unlike SendData and GetData, this early failure is not posted to the main
     * looper.
     */
    private boolean checkNetworkConnection(OnCompleteListener completion){
        if (!isOnline(mContext)) {
            try {
                JSONObject result = new JSONObject("{\"error\":{\"message\":\"connection is not reachable\"}}");
                completion.onComplete(false, result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Cached push token, plus a flag that stops more than one asynchronous Firebase token request
     * from starting at a time.
     */
    private String notificationToken = null;
    private boolean  requested = false;

    /**
     * With HAS_AMAZON_ADM, the token is the endpoint ARN stored by setEndpointArn; otherwise it is
     * the Firebase token. When the Firebase token is not yet available, one async request is
     * started and this call returns null. A later call then sees the token stored by the success
     * listener.
     */
    private String getNotificationToken(){
        if(notificationToken ==null){
            if (Constants.HAS_AMAZON_ADM) {

                try {
                    SharedPreferences settings = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
                    notificationToken = settings.getString(PREF_ENDPOINT_ARN, null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                try {

                    if(FirebaseInstanceId.getInstance().getToken() != null)
                        notificationToken = FirebaseInstanceId.getInstance().getToken();
                    else {
                        try {
                            if(requested) return null;
                            if(notificationToken != null) return notificationToken;
                            requested = true;
                            // The success listener is registered with the current activity, so the
                            // Task removes it when that activity stops.
                            FirebaseInstanceId.getInstance().getInstanceId()
                                    .addOnSuccessListener(Application.getCurrentActivity(), new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(InstanceIdResult instanceIdResult) {
                                            notificationToken = instanceIdResult.getToken();
                                            requested = false;
                                        }
                                    });


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }

            }
        }
        return notificationToken;
    }

    /**
     * The device token sent to the backend is the md5 of ANDROID_ID, taken from getVendorId.
     */
    private String getDeviceToken(){
        return getVendorId();
    }

    /**
     * Posts a purchase receipt to the amazon or google order endpoint, chosen by
     * Constants.AMAZON_FEATURE. The receipt must be JSON text; otherwise the listener is told of
     * failure with null data.
     */
    public void SendReceipt(String receipt, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String mode = (Constants.AMAZON_FEATURE)?"amazon":"google";
        String url = mBaseURL+"/"+mode+"/order";
        try {
            JSONObject params = new JSONObject(receipt);
            SendData(params, "POST", url, completion);
        } catch (JSONException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        }
    }

    /**
     * Opens a session with an email and password, or creates the account when toSignup is true.
     */
    public void LoginWithEmail(String email, String password, boolean toSignup, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        HashMap postData = new HashMap();
        String url = mCommBaseURL+"/user/session";
        postData.put("signup", toSignup);
        postData.put("email", email.trim());
        // The push token is sent only alongside a device token: under endpoint_arn with
        // HAS_AMAZON_ADM, otherwise under registration_token.
        String token = getDeviceToken();
        if(token != null) {
            postData.put("device_token", token);
            if(getNotificationToken()!= null){
                if (Constants.HAS_AMAZON_ADM) {
                    postData.put("endpoint_arn", getNotificationToken());
                }else {
                    postData.put("registration_token", getNotificationToken());
                }
            }
        }
        // The password is sent as an md5 of the password with a fixed suffix appended; FindEmail
        // hashes the same way.
        postData.put("password", CommUtils.md5(password+"-SALT_PLACEHOLDER"));

        SendData(new JSONObject(postData), "POST", url, completion);
    }

    /**
     * Same session request as LoginWithEmail, authenticated by a Google id token instead of a
     * password.
     */
    public void LoginWithGoogle(String uid, String token, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        HashMap postData = new HashMap();
        String url = mCommBaseURL+"/user/session";
        postData.put("userid", uid);
        postData.put("id_token", token);
        String dtoken = getDeviceToken();
        if(dtoken != null) {
            postData.put("device_token", dtoken);
            if(getNotificationToken()!= null){
                if (Constants.HAS_AMAZON_ADM) {
                    postData.put("endpoint_arn", getNotificationToken());
                }else {
                    postData.put("registration_token", getNotificationToken());
                }
            }
        }
        SendData(new JSONObject(postData), "POST", url, completion);
    }

    /**
     * Facebook variant of the session request; expires is sent as given, under expires_at.
     */
    public void LoginWithFacebook(
            String uid,
            String token,
            double expires,
            final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        HashMap postData = new HashMap();
        String url = mCommBaseURL+"/user/session";
        postData.put("userid", uid);
        postData.put("access_token", token);
        postData.put("expires_at", expires);
        String dtoken = getDeviceToken();
        if(dtoken != null) {
            postData.put("device_token", dtoken);
            if(getNotificationToken()!= null){
                if (Constants.HAS_AMAZON_ADM) {
                    postData.put("endpoint_arn", getNotificationToken());
                }else {
                    postData.put("registration_token", getNotificationToken());
                }
            }
        }
        SendData(new JSONObject(postData), "POST", url, completion);
    }


    /**
     * Listing modes for GetCommunitySkins; getTypeStringCommSkins maps each one to the server's
     * type value.
     */
    public enum COMM_TYPE {
        POPULAR,
        RECENT,
        FEEDS,
        PROFILE,
        HASHTAG,
    }

    /**
     * Selects which follow list GetFollow requests.
     */
    public enum COMM_GET_FOLLOW_TYPE {
        FOLLOWERS,
        FOLLOWING,
    }

    /**
     * Target kind of a Report call, mapped to a URL segment by getTypeStringReport.
     */
    public enum COMM_REPORT_TYPE {
        SKIN,
        USER,
        COMMENT,
    }

    /**
     * Search mode for GetCommunitySkinsWithKeyword: SKIN sends the keyword as q, and USER sends
     * the profile type.
     */
    public enum COMM_SEARCH_TYPE {
        SKIN,
        USER,
    }

    /**
     * Result callback for the asynchronous requests. success comes from the response's success
     * flag. result is the parsed body, an error object, or null after transport or parse failures.
     */
    public interface OnCompleteListener {
        void onComplete(boolean success, JSONObject result);
    }

    /**
     * Posts migration parameters. On success, it stores the returned user record and maps its
     * provider (google or fb) to the stored login provider. It has no up-front connectivity check
     * and relies on SendData's own offline handling.
     */
    public void MigrateWithParams(final Map params, final OnCompleteListener completion) {
        String url = mCommBaseURL+"/user/migrate";
        SendData(new JSONObject(params), "POST", url, new OnCompleteListener() {
            @Override
            public void onComplete(boolean success, JSONObject data) {
                if(success){
                    try{
                        SharedPreferences mPrefs = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                        if(data.has("data")) {
                            JSONObject userData = data.getJSONObject("data");
                            Logger.W(Logger.getTag(), "[MIGRATE] result :: " + userData);
                            mPrefs.edit().putString("PREF_COMMUNITY_USER_INFO", userData.toString()).commit();
                            // Only google and fb set a provider; any other value leaves the
                            // previously stored provider untouched.
                            if(userData.has("provider")){
                                if(userData.getString("provider").equalsIgnoreCase("google")){
                                    mPrefs.edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "google").commit();
                                }else if(userData.getString("provider").equalsIgnoreCase("fb")) {
                                    mPrefs.edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "facebook").commit();
                                }
                            }
                        }
                    }catch (Exception e ){
                        e.printStackTrace();
                    }

                }
                // The caller's listener runs after the preferences are written, and here it may be
                // null.
                if(completion!= null){
                    completion.onComplete(success, data);
                }
            }
        });
    }

    /**
     * Deletes the session for userId; a null userId fails at once with null data.
     */
    public void Logout(String userId, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;
        if (userId == null){
            completion.onComplete(false, null);
            return;
        }

        String url = mCommBaseURL + "/user/" + userId +"/session";

        String token = getDeviceToken();
        // Adds one query key only: the push token when known, otherwise the device token. With no
        // device token, the DELETE carries no query. For example, with HAS_AMAZON_ADM and a stored
        // ARN, the URL ends in session?endpoint_arn=<arn>.
        if(token != null) {
            if(getNotificationToken()!= null){
                if (Constants.HAS_AMAZON_ADM) {
                    url += "?endpoint_arn="+getNotificationToken();
                }else {
                    url += "?registration_token="+getNotificationToken();
                }
            }else{
                url += "?device_token="+token;
            }
        }
        SendData(null, "DELETE", url, completion);
    }

    /**
     * Asks the backend to start a password reset for the trimmed email.
     */
    public void ForgotPassword(String email, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        HashMap postData = new HashMap();
        String url = mCommBaseURL+"/user/reset";
        postData.put("email", email.trim());
        SendData(new JSONObject(postData), "POST", url, completion);
    }

    /**
     * Looks up the account behind token. The hashed password is sent only when one is given;
     * otherwise the body is an empty JSON object.
     */
    public void FindEmail(String token, String password, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String url = mCommBaseURL+"/username/"+token;

        HashMap postData = new HashMap();
        if(password != null && password.length() > 0)
            postData.put("password", CommUtils.md5(password+"-SALT_PLACEHOLDER"));
        SendData(new JSONObject(postData), "POST", url, completion);

    }

    /**
     * Maps a listing mode to the server's type value. null falls back to popular, while FEEDS and
     * HASHTAG map to feed and taggedskins.
     */
    private String getTypeStringCommSkins(COMM_TYPE type) {
        String returned = "popular";
        if (type != null) {
            switch (type) {
                case POPULAR:
                    returned = "popular";
                    break;
                case RECENT:
                    returned = "recent";
                    break;
                case FEEDS:
                    returned = "feed";
                    break;
                case PROFILE:
                    returned = "profile";
                    break;
                case HASHTAG:
                    returned = "taggedskins";
                    break;
            }
        }
        return returned;
    }

    /**
     * Lists community skins of one mode through GetData. Every value put into the map is a String,
     * because queryString casts each value to String.
     */
    public void GetCommunitySkins(String userId, String queryValue, COMM_TYPE type, int width, String cursor, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String url = mCommBaseURL+"/skins";

        HashMap paramsObj = new HashMap();
        if(userId != null)
            paramsObj.put("userid", userId);

        // Only HASHTAG (as tag) and PROFILE (as username) use queryValue; other modes ignore it.
        if  (queryValue != null) {
            if (type == COMM_TYPE.HASHTAG) {
                paramsObj.put("tag",queryValue);
            } else if (type == COMM_TYPE.PROFILE) {
                paramsObj.put("username", queryValue);
            }
        }
        // A width of 0 or below leaves the parameter out; the shorter overload passes 0.
        if(width > 0)
            paramsObj.put("width", String.valueOf(width));

        paramsObj.put("type", getTypeStringCommSkins(type));

        // Paging differs by mode: POPULAR pages by a numeric start offset, and the other modes
        // page by front_cursor.
        if(cursor != null) {
            if(type == COMM_TYPE.POPULAR){
                paramsObj.put("start",cursor);
            }else {
                paramsObj.put("front_cursor", cursor);
            }
        }

        SharedPreferences mPrefs = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        boolean removeDefaultCommKeyword = mPrefs.getBoolean("PREF_MODERATION_DEFAULT_KEYWORD_HIDE_SKIN", false);
        boolean userSkinPermission = mPrefs.getBoolean("PREF_MODERATION_DELAY_SKIN", false);
        // The two moderation preferences combine into cf: keyword hiding alone gives 1, delayed
        // skins alone gives 2, both give 3, and neither leaves cf out.
        if (removeDefaultCommKeyword && !userSkinPermission) {
            paramsObj.put("cf", "1");
        }else if (!removeDefaultCommKeyword && userSkinPermission) {
            paramsObj.put("cf", "2");
        } else if (removeDefaultCommKeyword && userSkinPermission) {
            paramsObj.put("cf", "3");
        }


        Logger.W(Logger.getTag(), "GetCommunitySkins Params : " + paramsObj);
        GetData(url, paramsObj, completion);
    }

    /** The same list without a thumbnail width. */
    public void GetCommunitySkins(String userId, String queryValue, COMM_TYPE type, String cursor, final NetworkManager.OnCompleteListener completion) {
        GetCommunitySkins(userId, queryValue, type, 0, cursor, completion);
    }

    /**
     * Lists the skins a user liked, paged by front_cursor; userId goes into the path as given,
     * without encoding.
     */
    public void GetCommunitySkinsUserLiked(String userId, String cursor, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String url = mCommBaseURL+"/user/"+userId+"/skins/liked";
        HashMap paramsObj = new HashMap();
        if(cursor != null) paramsObj.put("front_cursor", cursor);
        GetData(url, paramsObj, completion);
    }

    /**
     * type must be non-null, since switching on a null enum throws NullPointerException. USER maps
     * to profile, and every other value maps to search.
     */
    private String getTypeStringSearchSkins(COMM_SEARCH_TYPE type) {
        switch (type) {
            case USER:
                return "profile";
            default:
                return "search";
        }
    }

    /** The same search without a thumbnail width. */
    public void GetCommunitySkinsWithKeyword(String userId, String userName, String keyword, COMM_SEARCH_TYPE type, int continuation, final NetworkManager.OnCompleteListener completion) {
        GetCommunitySkinsWithKeyword(userId, userName, keyword, 0, type, continuation, completion);
    }

    /**
     * Keyword or user search over the skins endpoint. The keyword is sent only for SKIN, and a
     * continuation of 0 or below starts from the beginning.
     */
    public void GetCommunitySkinsWithKeyword(String userId, String userName, String keyword, int width, COMM_SEARCH_TYPE type, int continuation, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String url = mCommBaseURL+"/skins";

        HashMap paramsObj = new HashMap();
        if(userId != null){
            paramsObj.put("userid", userId);
        }

        if (userName != null) {
            paramsObj.put("username", userName);
        }
        if (width > 0)
            paramsObj.put("width", String.valueOf(width));

        paramsObj.put("type", getTypeStringSearchSkins(type));
        if (type == COMM_SEARCH_TYPE.SKIN) {
            paramsObj.put("q",keyword);
        }
        if (continuation > 0)
            paramsObj.put("start", String.valueOf(continuation));

        GetData(url, paramsObj, completion);

    }

    /**
     * Searches users by name; a null keyword sends the request with no parameters.
     */
    public void GetCommunityUsersWithKeyword(String keyword, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String url = mCommBaseURL+"/users";

        HashMap paramsObj = new HashMap();

        if (keyword != null) {
            paramsObj.put("username", keyword);
        }

        GetData(url, paramsObj, completion);

    }

    /**
     * Fetches one skin, with its id URL-encoded into the path. A null or empty id returns without
     * calling the listener.
     */
    public void GetCommunitySkinWithId(String skinId, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        if (skinId == null || skinId.length() == 0) return;
        try {
            String cSkin = URLEncoder.encode(skinId, "utf-8");
            String url = mCommBaseURL+ "/skin/"+ cSkin;
            GetData(url, null, completion);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        }
    }
    /**
     * Same lookup as GetCommunitySkinWithId, with wc appended as a query value. A null or empty id
     * also returns without calling the listener.
     */
    public void GetCommunitySkinWithIdWithComment(String skinId, int wcValue,final NetworkManager.OnCompleteListener completion) {

        if (!checkNetworkConnection(completion)) return;

        if (skinId == null || skinId.length() == 0) return;
        try {
            String cSkin = URLEncoder.encode(skinId, "utf-8");
            String url = mCommBaseURL+ "/skin/"+ cSkin+"?wc="+wcValue;
            GetData(url, null, completion);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        }
    }

    /**
     * Fetches a user by id, URL-encoded into the path. The logged-in identity travels in the
     * userid header that GetData adds, and userId must be non-null for URLEncoder.encode.
     */
    public void GetCommunityUserWithId(String primaryUserId, String userId, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;
        try {
            String encodedUserId = URLEncoder.encode(userId, "utf-8");
            String url = mCommBaseURL+ "/user/"+ encodedUserId;
            GetData(url, null, completion);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        }
    }
    /**
     * Fetches a user by name. An encoding failure reports a "Failed to get user" error object
     * rather than null.
     */
    public void GetCommunityUserWithName(String primaryUserId, String userName, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;
        try {
            String encodedUserName = URLEncoder.encode(userName, "utf-8");
            String url = mCommBaseURL+ "/username/"+ encodedUserName;
            GetData(url, null, completion);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            completion.onComplete(false, makeErrorWithMessage("Failed to get user"));
        }
    }

    /**
     * Records a LIKE_ACTION tracking event, then likes with POST or unlikes with DELETE on the
     * same path.
     */
    public void LikeCommunitySkin(String primaryUserId, String skinId, boolean toLike, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        HashMap params = new HashMap();
        params.put("action", (toLike)?"like":"unlike");
        TrackingManager.instance().customEvent("LIKE_ACTION", params);

        String url = mCommBaseURL+"/skin/"+skinId+"/like";
        if (toLike) {
            SendData(null, "POST", url, completion);
        } else {
            SendData(null, "DELETE", url, completion);
        }
    }

    /**
     * type must be non-null; the default branch returns user.
     */
    private String getTypeStringReport(COMM_REPORT_TYPE type) {
        switch (type) {
            case SKIN:
                return "skin";
            case USER:
                return "user";
            case COMMENT:
                return "comment";
            default:
                return "user";
        }
    }

    /**
     * Builds the report URL from the target kind as /<kind>/<token>/report. The exception is a
     * comment with nexttoken, which nests under the skin as
     * /skin/<token>/comment/<nexttoken>/report. Optional fields are sent only when non-null, and
     * postData travels as a nested reference object.
     */
    public void Report(String token, String nexttoken, COMM_REPORT_TYPE type, String contact, String message, String reportType, Map postData,final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String typeStr = getTypeStringReport(type);

        String url = mCommBaseURL+"/"+typeStr+"/"+token+"/report";
        if(nexttoken !=null && type == COMM_REPORT_TYPE.COMMENT){
            url = mCommBaseURL+"/skin/"+token+"/comment/"+nexttoken+"/report";
        }

        HashMap params = new HashMap();
        if (contact != null) {
            params.put("contact", contact);
        }
        if (message != null) {
            params.put("message", message);
        }
        if (reportType != null) {
            params.put("type", reportType);
        }
        if(postData != null){
            params.put("reference", postData);
        }

        SendData(new JSONObject(params), "POST", url, completion);
    }

    /**
     * Follows with POST, or unfollows with DELETE, on the user's follow path.
     */
    public void Follow(String tokken, boolean follow, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String url = mCommBaseURL+"/user/"+tokken+"/follow";

        if (follow) {
            SendData(null, "POST", url, completion);
        } else {
            SendData(null, "DELETE", url, completion);
        }
    }

    // use image path
    public void ShareSkin(String imagePath, String skinTitle, String skinDesc, boolean arm3px, String creditTo, final NetworkManager.OnCompleteListener completion) {
        // Shares a skin from a local image. It posts the metadata and hash first, and uploads and
        // publishes the file only when the server reports it has not been uploaded yet. An
        // undecodable path returns without calling the listener.
        if (!checkNetworkConnection(completion)) return;

        String url = mCommBaseURL+"/skin/share";
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        if (image == null){
            return;
        }
        String imageHash;
        byte[] imageData = CommUtils.convertBitmapToBytesLoseless(image);
        // For 128×128 images, checks whether the image is a plain 2× enlargement. The image is
        // reduced to 64×64 and scaled back without filtering. If that round trip hashes the same
        // as the original, the 64×64 bytes are hashed instead, so a 64-pixel skin and its doubled
        // copy share one hash.
        if (image.getWidth() == 128 && image.getHeight() == 128) {
            Bitmap imageScaled1 = Bitmap.createScaledBitmap(image, 64, 64, false);
            Bitmap imageScaled2 = Bitmap.createScaledBitmap(imageScaled1, 128, 128, false);
            byte[] imageData2 = CommUtils.convertBitmapToBytesLoseless(imageScaled2);

            String imageHash1 = CommUtils.md5(imageData);
            String imageHash2 = CommUtils.md5(imageData2);

            if (imageHash1.compareToIgnoreCase(imageHash2) == 0) {
                byte[] imageDataSmall = CommUtils.convertBitmapToBytesLoseless(imageScaled1);
                imageHash = CommUtils.md5(imageDataSmall);
            }else {
                imageHash = imageHash1;
            }
            Logger.W( Logger.getTag(),"ImageHash Compare : "+imageHash1 + " : " + imageHash2 + " :: " + imageHash1.compareToIgnoreCase(imageHash2));
        } else {
            imageHash = CommUtils.md5(imageData);
        }
        Logger.W(Logger.getTag(), "ImageHash : " + imageHash + ", Title : " + skinTitle + ", Desc : " + skinDesc + ", arm3px : " + arm3px);

        // width and height are those of the original image, even when the hash came from the 64×64
        // reduction.
        HashMap params = new HashMap();
        params.put("title", skinTitle);
        if (skinDesc != null) {
            params.put("description", skinDesc);
        }
        params.put("arm3px", arm3px);

        params.put("hash", imageHash);
        params.put("width", image.getWidth());
        params.put("height", image.getHeight());
        if (creditTo != null) {
            params.put("credit_to", creditTo);
        }

        Logger.W( Logger.getTag(), "Share....parameters  " + params);

        // The server answers with data.uploaded. true completes at once; false supplies the skinid
        // that UploadAndPublish uses to send the file under its hash.
        SendData(new JSONObject(params), "POST", url, new OnCompleteListener() {
            @Override
            public void onComplete (boolean success, JSONObject data){
                if (!success) {
                    Log.w("Share", "Failed to share.. upload and publish");
                    completion.onComplete(false, data);
                } else {
                    try {
                        JSONObject JSData = data.getJSONObject("data");
                        if (JSData.getBoolean("uploaded")) {
                            completion.onComplete(true, data);
                        } else {
                            String resultId = JSData.getString("skinid");
                            UploadAndPublish(imagePath, resultId, imageHash, completion);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        completion.onComplete(false, null);
                    }
                }
            }
        });

    }

    /**
     * Uploads the file to skins/<hash>.png, then posts publish with the skin id and hash once the
     * upload reports completion. A failure at either step reaches the listener as false with null
     * data.
     */
    private void UploadAndPublish(String path, final String id, final String imageHash, final NetworkManager.OnCompleteListener completion) {
        try {
            UploadMediaForCommunity(path, "skins", imageHash, new OnCompleteListener() {
                @Override
                public void onComplete(boolean success, JSONObject data) {
                    if (!success) {
                        completion.onComplete(false, null);
                    } else {
                        Logger.W(Logger.getTag(), "Success to upload image");
                        String url = mCommBaseURL+ "/skin/"+id+"/publish"+"/"+imageHash;
                        SendData(null, "POST", url, completion);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        }
    }

    /**
     * Uploads a local PNG to the bucket as <destDir>/<fileName>.png with public read access, and
     * reports its public URL under RESULT. waitForCompletion blocks the calling thread, and the
     * listener runs from the progress callback rather than on the main looper.
     */
    public void UploadMediaForCommunity(String sendingPath, String destDir, String fileName, final OnCompleteListener completion) throws JSONException {
        if (credentialsProvider == null) {
            InitAWS(mContext);
        }

        if (mUserId == null || mUserId.length() == 0) {
            completion.onComplete(false, new JSONObject("USER ID is null"));
            return;
        }

        // An empty or null path returns without calling the listener.
        if (sendingPath == null || sendingPath.length() == 0) return;

        final String KEY = destDir+"/" + fileName + ".png";
        final String BucketName = "myapp-bucket";
        final String FilePath = sendingPath;

        Log.d(TAG, "BucketName : " + BucketName + ", KEY : " + KEY + ", FilePath : " + FilePath);
        Logger.W(Logger.getTag(), "Expire... " + credentialsProvider.getSessionCredentitalsExpiration());

        // RefreshProvider creates the provider while it is still null and renews it once its
        // session has expired, before the transfer is built.
        RefreshProvider();

        try {

            PutObjectRequest por = new PutObjectRequest(BucketName, KEY, new File(FilePath));
            // PublicRead lets the returned bucket URL be fetched without credentials.
            por.setCannedAcl(CannedAccessControlList.PublicRead);

            TransferManager transferManager = new TransferManager(credentialsProvider);
            Upload upload = transferManager.upload(por);

            // Only the COMPLETED event calls the listener; all other progress events are ignored.
            upload.addProgressListener(new ProgressListener() {
                @Override
                public void progressChanged(ProgressEvent progressEvent) {
                    if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {

                        Logger.W(Logger.getTag(), "Uploaded Expire... " + credentialsProvider.getSessionCredentitalsExpiration());
                        String img_url = UserSession.backendUrl("https://s3.amazonaws.com/myapp-bucket/" + KEY);

                        HashMap result = new HashMap();
                        result.put("RESULT", img_url);
                        JSONObject obj = new JSONObject(result);
                        Log.d(TAG, "Upload Complete " + obj);

                        completion.onComplete(true, obj);
                    }
                }
            });
            // Blocks until the transfer ends. An interrupt is only logged, and the method then
            // returns without a further listener call.
            try {
                upload.waitForCompletion();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (AmazonS3Exception e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        } catch (AmazonClientException ase) {
            ase.printStackTrace();
            completion.onComplete(false, null);
        }
    }

    /**
     * Asks whether an avatar with this hash already exists; UpdateUser reads the count field of
     * the reply.
     */
    public void GetAvatarInfo(final String hash, final NetworkManager.OnCompleteListener completion){
        if(!checkNetworkConnection(completion)){
            return;
        }
        String url = mCommBaseURL+"/avatar/"+hash;
        GetData(url, null, completion);

    }

    /**
     * Requests the moderation image URL for an avatar hash. It has no up-front connectivity check,
     * so when offline it fails through GetData's posted error.
     */
    public void GetAvatarImageExplicitWithHash(String hash, final NetworkManager.OnCompleteListener completion) {
        String url = mCommBaseURL + "/content/moderation/image/url/" + hash;
        GetData(url, null, completion);
    }

    /**
     * Deletes the skin with the given id through a bodiless DELETE.
     */
    public void DeleteSkin(String tokken, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String url = mCommBaseURL+"/skin/"+tokken;
        SendData(null, "DELETE", url, completion);
    }

    /**
     * Replaces a skin's title, and its description and credit when given, with a PUT.
     */
    public void UpdateSkin(String token, String skinTitle, String skinDesc, String creditTo, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String url = mCommBaseURL+"/skin/"+token;
        HashMap params = new HashMap();
        params.put("title", skinTitle);

        if (skinDesc != null) {
            params.put("description", skinDesc);
        }

        if (creditTo != null) {
            params.put("credit_to", creditTo);
        }

        SendData(new JSONObject(params), "PUT", url, completion);
    }

    /**
     * type must be non-null; it maps to the followers or following path segment.
     */
    private String getTypeStringFollow(NetworkManager.COMM_GET_FOLLOW_TYPE type) {
        switch (type) {
            case FOLLOWERS:
                return "followers";
            case FOLLOWING:
                return "following";
            default:
                return "followers";
        }
    }

    /**
     * Lists the likes of a skin, paged by front_cursor.
     */
    public void GetLikes(String token, String nextToken, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String url = mCommBaseURL+"/skin/"+token+"/likes";
        HashMap params = new HashMap();
        if (nextToken != null) {
            params.put("front_cursor", nextToken);
        }

        GetData(url, params, completion);
    }

    /**
     * Lists the followers or the followed users of token, paged by front_cursor.
     */
    public void GetFollow(String token, NetworkManager.COMM_GET_FOLLOW_TYPE type, String nextToken, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String typeStr = getTypeStringFollow(type);
        String url = mCommBaseURL+"/user/"+token+"/"+typeStr;
        HashMap params = new HashMap();
        if (nextToken != null) {
            params.put("front_cursor", nextToken);
        }

        GetData(url, params, completion);
    }

    /**
     * Lists a skin's comments with cursors in both directions. A limit of 0 or below leaves the
     * page size to the server.
     */
    public void GetComments(String token, String entsFrontCursor, String commentsRearCursor, int limit, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String url = mCommBaseURL+"/skin/"+token+"/comments";
        HashMap postData = new HashMap();
        if (entsFrontCursor != null) {
            postData.put("front_cursor", entsFrontCursor);
        }

        if (commentsRearCursor != null) {
            postData.put("rear_cursor", commentsRearCursor);
        }
        if (limit > 0) {
            postData.put("limit", String.valueOf(limit));
        }

        // The hide-comment moderation preference adds cf=1.
        SharedPreferences sharedPrefs = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        boolean isPublish = sharedPrefs.getBoolean("PREF_MODERATION_DEFAULT_KEYWORD_HIDE_COMMENT", false);

        if (isPublish) {
            postData.put("cf", String.valueOf(1));
        }

        GetData(url, postData, completion);

    }

    /**
     * Posts a comment to the skin; a null comment sends an empty JSON body.
     */
    public void AddComment(String token, String comment, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        String url = mCommBaseURL+"/skin/"+token+"/comment";
        HashMap params = new HashMap();

        if (comment != null) {
            params.put("comment", comment);
        }

        SendData(new JSONObject(params), "POST", url, completion);
    }

    // token is the skin id, nextToken the comment id
    public void RemoveComment(String token, String nextToken, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        // Sent as a DELETE with no body, so SendData sets only a form content type and writes
        // nothing.
        String url = mCommBaseURL+"/skin/"+token + "/comment/"+nextToken;

        SendData(null, "DELETE", url, completion);
    }

    /**
     * Sets agreement_required on the logged-in user. With no community id, the method returns
     * without calling the listener.
     */
    public void UpdateUserAgreement(boolean set_agreed, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        if (getCommunityUserId() == null || getCommunityUserId().length() == 0) return;
        String url = mCommBaseURL+"/user";

        HashMap postData = new HashMap();
        postData.put("agreement_required", set_agreed);
        SendData(new JSONObject(postData), "PUT", url, completion);
    }


    /**
     * Updates the logged-in profile. Without an avatar, this is a single PUT. With imagePath, it
     * first hashes the decoded image and asks GetAvatarInfo whether that avatar exists. If not, it
     * uploads the image to faces/<hash>.png. Only then does it send the PUT carrying
     * avatar=<hash>.
     */
    public void UpdateUser(
            String userName,
            String password,
            String imagePath,
            HashMap<String, Object> oauthParams,
            int ageTag,
            String userBio,
            String email,
            final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        if (getCommunityUserId() == null || getCommunityUserId().length() == 0) return;
        final String url = mCommBaseURL+"/user";

        final HashMap postData = new HashMap();

        if (userName != null) {
            postData.put("username", userName);
        }

        if (password != null && password.length() > 0) {
            // Hashed as the program's login (UserSession.signUp) sends it, so the new password logs in.
            postData.put("password", CommUtils.md5(password + "<PASSWORD_SALT>"));
        }

        if (userBio != null) {
            postData.put("bio", userBio);
        }

        if (email != null) {
            postData.put("email", email);
        }

        // A negative ageTag leaves badge out; 0 and above are sent.
        if(ageTag >= 0){
            postData.put("badge", ageTag);
        }

        // OAuth entries are merged last, so a key they share with a field above replaces that
        // field's value.
        if (oauthParams != null) {
            for (Object key : oauthParams.entrySet()) {
                Map.Entry keys = (Map.Entry)key;
                postData.put((String) keys.getKey(), keys.getValue());
            }
        }

        // An image that cannot be decoded fails at once with null data, before any request is
        // sent.
        if (imagePath != null) {
            Bitmap image = BitmapFactory.decodeFile(imagePath);
            if (image == null) {
                completion.onComplete(false, null);
                return;
            }
            byte[] imageData = CommUtils.convertBitmapToBytesLoseless(image);
            final String imageHash = CommUtils.md5(imageData);

            Logger.W( Logger.getTag(), "ImageHash : " + imageHash + ", userName : "+userName);
            postData.put("avatar", imageHash);

            final String finalPath = imagePath;
            GetAvatarInfo(imageHash, new OnCompleteListener() {
                @Override
                public void onComplete(boolean success, final JSONObject result) {
                    if(!success){
                        completion.onComplete(success, result);
                        return;
                    }
                    try{
                        Map data = JsonUtils.toMap(result);
                        JSONObject params = new JSONObject(postData);
                        // A count of 1 or more means the server already holds this image, so the
                        // upload is skipped. The count is read through its string form, so both
                        // numeric and textual values parse.
                        if(data.containsKey("count") && Integer.parseInt(String.valueOf(data.get("count")))>= 1){
                            // The avatar already exists on the server; resend to the API
                            SendData(params, "PUT", url, completion);
                            return;
                        }
                        try {
                            // Each branch returns after scheduling its own completion. The shared
                            // failure call below runs only when handling the avatar reply throws.
                            UploadMediaForCommunity(finalPath, "faces", imageHash, new OnCompleteListener() {
                                @Override
                                public void onComplete(boolean success, JSONObject jsonObject) {
                                    if (!success) {
                                        completion.onComplete(false, null);
                                    } else {
                                        Logger.W(Logger.getTag(), "Success to upload face image");
                                        SendData(params, "PUT", url, completion);
                                    }
                                }
                            });
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            completion.onComplete(false, makeErrorWithMessage("Failed to update avatar"));
                            return;
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    completion.onComplete(false, makeErrorWithMessage("Failed to update avatar"));

                }
            });
            return;
        }
        SendData(new JSONObject(postData), "PUT", url, completion);
    }

    /**
     * PUTs arbitrary profile fields. On success, it stores the returned data object as the cached
     * user info before calling the optional listener.
     */
    public void UpdateUserWithParams(final Map postData, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        if (getCommunityUserId() == null || getCommunityUserId().length() == 0) return;
        final String url = mCommBaseURL+"/user";
        SendData(new JSONObject(postData), "PUT", url, new OnCompleteListener() {
            @Override
            public void onComplete(boolean b, JSONObject jsonObject) {
                try {
                    if (b && jsonObject.has("data")) {
                        SharedPreferences mPrefs = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                        String userInfo = jsonObject.getJSONObject("data").toString();
                        Logger.W( Logger.getTag(), "USER DATA UPDATE " + userInfo);
                        mPrefs.edit().putString("PREF_COMMUNITY_USER_INFO", userInfo).commit();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(completion!= null) {
                    completion.onComplete(b, jsonObject);
                }
            }
        });
    }

    /**
     * Registers push identifiers on the user record. token goes out as endpoint_arn and tokenADM
     * as registration_token, exactly as passed, with the vendor id as device_token.
     */
    public void UpdateUserToken(String token, String tokenADM, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;

        if (getCommunityUserId() == null || getCommunityUserId().length() == 0) return;
        String url = mCommBaseURL+"/user";

        HashMap postData = new HashMap();
        String dTokken = getVendorId();
        if (dTokken != null) {
            postData.put("device_token", dTokken);
        }

        if(token != null){
            postData.put("endpoint_arn", token);
        }
        if(tokenADM != null){
            postData.put("registration_token", tokenADM);
        }

        SendData(new JSONObject(postData), "PUT", url, completion);
    }

    //To Cancel Push
    public void DeleteUserToken(String token, String tokenADM, final NetworkManager.OnCompleteListener completion) {
        // Removes the push registration for the current session, using the same one-key query rule
        // as Logout. It fails at once with null data when no one is logged in.
        if (!checkNetworkConnection(completion)) return;

        String userToken = getCommunityUserId();
        if(userToken == null) {
            completion.onComplete(false, null);
            return;
        }

        String url = mCommBaseURL+"/user/"+getCommunityUserId()+"/session";
        // USE ONLY ONE KEY ;
        String dTokken = getDeviceToken();
        if (dTokken != null) {
            if(getNotificationToken()!= null){
                String param = null;
                if (Constants.HAS_AMAZON_ADM) {
                    param = "endpoint_arn";
                }else {
                    param = "registration_token";
                }
                url += "?"+param+"="+getNotificationToken();
            }else{
                url += "?device_token="+dTokken;
            }
        }
        SendData(null, "DELETE", url, completion);

    }

    /**
     * Stores token and returns true when it differs from the stored registration id, or when none
     * was stored. An equal token returns false and writes nothing.
     */
    public boolean isRegistrationIdChanged(String token) {
        SharedPreferences settings = Application.getAppContext().getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        String oldID = settings.getString(PREF_REGISTRATION_ID, null);
        if(oldID == null || oldID.contentEquals(token) == false){
            try{
                settings.edit().putString(PREF_REGISTRATION_ID, token).commit();
                Logger.W(Logger.getTag(), "ADM RegistrationID Changed.. " + oldID + "\n\n" + token);
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Creates or recovers the SNS platform endpoint for a registration id and stores it. It
     * returns null in three cases: credentials are not set up yet (InitAWS runs and the caller
     * must try again), regId is null, or the resulting ARN equals the stored one.
     */
    public String CreateEndpoint(String regId){
        if (credentialsProvider == null) {
            InitAWS(mContext);
            return null;
        }

        if (regId == null) return null;

        RefreshProvider();

        AmazonSNSClient client = new AmazonSNSClient(credentialsProvider);

        String endpointArn = null;
        try {
            System.out.println("Creating platform endpoint with token " + regId);
            // The request ties the token to a fixed platform application ARN.
            final CreatePlatformEndpointRequest cpe = new CreatePlatformEndpointRequest()
                    .withPlatformApplicationArn("arn:aws:sns:us-east-1:000000000000:app/ADM/PLATFORM_APP_PLACEHOLDER")
                    .withToken(regId);
            final CreatePlatformEndpointResult createResult = client.createPlatformEndpoint(cpe);
            endpointArn = createResult.getEndpointArn();
        } catch (InvalidParameterException ipe) {
            String message = ipe.getErrorMessage();
            System.out.println("Exception message: " + message);
            // SNS rejects a second endpoint for the same token with a message naming the existing
            // endpoint, and the regex captures that ARN so it is reused. Any other
            // invalid-parameter error is rethrown to the caller.
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same token.*");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                endpointArn = m.group(1);
            } else { throw ipe; }
        } catch(AmazonServiceException e){
            e.printStackTrace();
            Logger.W(Logger.getTag(), "ADM Amazon Service Exception... "+ e.getErrorCode() +", "+ e.getLocalizedMessage());
        }
        Logger.W( Logger.getTag(), "ADM ENDPOINT ARN :::: " + endpointArn);
        // setEndpointArn returns true only when the stored value changed, so an unchanged ARN
        // makes this method return null.
        if(setEndpointArn(endpointArn))
            return endpointArn;
        else
            return null;
    }

    /**
     * Stores id and returns true when it replaces a different or missing value. A null id clears
     * the stored value and returns false, and an unchanged id returns false without writing.
     */
    public boolean setRegistrationId(String id) {
        SharedPreferences settings = Application.getAppContext().getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        String oldID = settings.getString(PREF_REGISTRATION_ID, null);
        if(oldID == null || id == null || oldID.contentEquals(id) == false){
            if(id != null) {
                settings.edit().putString(PREF_REGISTRATION_ID, id).commit();
            }else{
                settings.edit().remove(PREF_REGISTRATION_ID).commit();
                Logger.W( Logger.getTag(), "ADM REGISTRATION ID RESET........");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Applies the same change-detection rule as setRegistrationId to the endpoint ARN, which
     * getNotificationToken reads under HAS_AMAZON_ADM.
     */
    public boolean setEndpointArn(String arn) {
        SharedPreferences settings = Application.getAppContext().getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        String oldID = settings.getString(PREF_ENDPOINT_ARN, null);
        if(oldID == null || arn == null || oldID.contentEquals(arn) == false){
            if(arn != null) {
                settings.edit().putString(PREF_ENDPOINT_ARN, arn).commit();
            }else{
                settings.edit().remove(PREF_ENDPOINT_ARN).commit();
                Logger.W( Logger.getTag(), "ADM ENDPOINT ARN RESET........");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Lists the user's activity feed, paged by front_cursor.
     */
    public void GetActivities(String myId, String nextToken, final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;
        String url = mCommBaseURL+"/user/"+myId+"/activities";
        HashMap postData = new HashMap();
        if (nextToken != null) {
            postData.put("front_cursor", nextToken);
        }

        GetData(url, postData, completion);
    }

    /**
     * Reports a skin view and ignores the result through an empty listener; when offline, the
     * error that SendData posts goes to that listener too.
     */
    public void OpenSkin(String token) {
        String url = mCommBaseURL + "/skin/" + token + "/view";
        SendData(null, "POST", url, new OnCompleteListener() {
            @Override
            public void onComplete(boolean success, JSONObject result) {
            }
        });
    }

    /**
     * Blocks uid with POST or unblocks with DELETE. A null uid fails with a "Not found user ID."
     * error object.
     */
    public void SetUserBlock(boolean to, String uid, final NetworkManager.OnCompleteListener completion){
        if (!checkNetworkConnection(completion)) return;
        if(uid == null){
            completion.onComplete(false, makeErrorWithMessage("Not found user ID."));
            return;
        }
        // Post and Delete
        String url = mCommBaseURL+"/user/"+uid+"/block";

        if(to ==false){
            SendData(null, "DELETE", url, completion);
        }else{
            SendData(null, "POST", url, completion);
        }
    }

    /**
     * Lists featured skins; a start of 0 or below requests the first page.
     */
    public void GetFeaturedSkins(int start,final NetworkManager.OnCompleteListener completion) {
        if (!checkNetworkConnection(completion)) return;
        String url = mCommBaseURL+"/skins/featured";
        HashMap params = new HashMap();
        if(start >0){
            params.put("start", String.valueOf(start));
        }
        GetData(url, params, completion);
    }

    /**
     * Builds an error object in the same shape as the offline error. The single-quoted text relies
     * on org.json accepting single quotes; a message containing a quote fails to parse, and the
     * method then returns null.
     */
    private JSONObject makeErrorWithMessage(String message) {
        try {
            return new JSONObject("{'error':{'message':'"+message+"'}}");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Skin source list from the /config response, cached after the first successful parse. A null
     * result is not cached, so a failure retries on the next call.
     */
    private List skinSrcList = null;
    public List GetSkinSourceConfig() {

        if (skinSrcList != null) return skinSrcList;

        if (!isOnline(mContext)) {
            return null;
        }

        String stringUrl = mBaseURL + "/config";

        try {
            URL url = new URL(stringUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("User-Agent", getUserAgent());

            int response = urlConnection.getResponseCode();
            // A 301 is handled like a 200 and its body is read; any other code only logs the error
            // body.
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_MOVED_PERM) {
                String result;
                byte[] contentOriginal = new byte[0];

                ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
                BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                byte[] buf = new byte[1024];
                int len;
                // The loop stops at the first read that returns 0 or -1 and collects every chunk
                // in order. The bytes are decoded with the platform default charset.
                while ( (len = inputStream.read(buf)) > 0) {
                    contentBytes.write(buf, 0, len);
                }
                contentOriginal = contentBytes.toByteArray();
                result = new String(contentOriginal);

                JSONObject data = new JSONObject(result);

                Log.d(TAG, "Config Response : " + data);

                // skinsrc is read as a string (an array value yields its JSON text), and Gson
                // turns it into a List.
                String skinsrcJson = data.optString("skinsrc");
                if (skinsrcJson != null) {
                    Gson gson =new Gson();
                    skinSrcList = gson.fromJson(skinsrcJson, List.class);
                }
            } else {
                String result = "Unknown";
                InputStream errorStream = urlConnection.getErrorStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                result = total.toString();

                Log.d(TAG, "FAIL : " + result);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return skinSrcList;
    }

    private String config;
    /**
     * Fetches the program configuration once and keeps its JSON text; later calls return the
     * cached text. A failed fetch returns null without caching.
     */
    public String GetConfig() {
        if(config != null) return config;

        if (!isOnline(mContext)) {
            return null;
        }

        String stringUrl = mBaseURL + "/config/pelnedex";

        try {
            URL url = new URL(stringUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("User-Agent", getUserAgent());

            int response = urlConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_MOVED_PERM) {
                String result;
                byte[] contentOriginal = new byte[0];

                ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
                BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                byte[] buf = new byte[1024];
                int len;
                while ( (len = inputStream.read(buf)) > 0) {
                    contentBytes.write(buf, 0, len);
                }
                contentOriginal = contentBytes.toByteArray();
                result = new String(contentOriginal);

                JSONObject data = new JSONObject(result);

                Log.d(TAG, "Config Response : " + data);

                config = data.toString();
            } else {
                String result = "Unknown";
                InputStream errorStream = urlConnection.getErrorStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                result = total.toString();

                Log.d(TAG, "FAIL : " + result);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return config;
    }

    /**
     * Fetches this configuration synchronously on every call, with no caching here;
     * setAmazonConfigure is the caching layer.
     */
    public String GetAmazonConfig() {

        if (!isOnline(mContext)) {
            return null;
        }

        String stringUrl = mBaseURL + "/config/skinseedamz";
        String amazonConfig = null;

        try {
            URL url = new URL(stringUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("User-Agent", getUserAgent());

            int response = urlConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_MOVED_PERM) {
                String result;
                byte[] contentOriginal = new byte[0];

                ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
                BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                byte[] buf = new byte[1024];
                int len;
                while ( (len = inputStream.read(buf)) > 0) {
                    contentBytes.write(buf, 0, len);
                }
                contentOriginal = contentBytes.toByteArray();
                result = new String(contentOriginal);

                JSONObject data = new JSONObject(result);

                Log.d(TAG, "Response : " + data);

                amazonConfig = data.toString();
            } else {
                String result = "Unknown";
                InputStream errorStream = urlConnection.getErrorStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                result = total.toString();

                Log.d(TAG, "FAIL : " + result);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return amazonConfig;
    }


    /**
     * Downloads a skin by player name. Spaces are stripped ("ab cd" becomes "abcd"). The
     * import.url template from GetConfig then replaces the default address, with [USERNAME]
     * substituted. If the configuration is missing or lacks that entry, the caught exception
     * leaves the default address in use.
     */
    public String SkinDownloadFromMinecraftUsername(String username) {
        if (!isOnline(mContext)) {
            return null;
        }
        username = username.replaceAll(" ", "");
        String requestURL = UserSession.backendUrl("https://skins.minecraft.net/MinecraftSkins/"+username+".png");

        String strConfig = GetConfig();

        try {
            JSONObject object = new JSONObject(strConfig);
            object = object.optJSONObject("import");
            String importUrl= object.getString("url");
            requestURL = importUrl;

            if(importUrl.contains("[USERNAME]")){
                requestURL = importUrl.replace("[USERNAME]", username);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        Logger.W(Logger.getTag(), "Download MCSkin USERNAME :: " + requestURL);

        // The same URL is also passed as the Referer value, which SkinDownloadFromUrl leaves out
        // for the default skin host.
        return SkinDownloadFromUrl(requestURL, requestURL, null);
    }

    /**
     * Writes the response body to filePath, using the error stream for any non-200 code, so a
     * redirect or error body is also saved. It returns the file, or null when reading or writing
     * throws IOException. The whole body is held in memory before the file is written.
     */
    private File getFileWithConnection(HttpURLConnection urlConnection, String filePath) {
        byte[] root;
        File output = null;
        try {
            InputStream input = null;
            int response = urlConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK)
            {
                input = urlConnection.getInputStream();
            }
            else
            {
                input = urlConnection.getErrorStream();
            }
            output = new File(filePath);

            BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            ByteArrayOutputStream outputByte = new ByteArrayOutputStream();
            try {
                while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
                    outputByte.write(buffer, 0, bytesRead);
                }
            } finally {
                bufferedInputStream.close();
            }
            Logger.W( Logger.getTag(), "DownloadManager] convert to file : " + output.getAbsolutePath() + " :: " + outputByte.size());
            Logger.W(Logger.getTag(), "DownloadManager] output... : " + outputByte);
            root = outputByte.toByteArray();
            FileOutputStream fileOutputStream = new FileOutputStream(output);
            try {
                fileOutputStream.write(root);
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            output = null;
        }
        return output;
    }


    /**
     * In-progress downloads keyed by URL. The value is 0 while a download runs, and the entry is
     * removed on each return and IOException path of SkinDownloadFromUrl.
     */
    private HashMap downloading = new HashMap();

    /**
     * Downloads a skin image to Download_<md5 of url> in the download store and returns that path,
     * or null on failure. A JSON response returns the JSON text itself instead of a path, so
     * callers must tell the two apart. A redirect whose body is not an image is retried with
     * cookies, then by following Location by hand.
     */
    public String SkinDownloadFromUrl(String skinUrl, String headerUrl, Map params) {
        if (!isOnline(mContext)) {
            return null;
        }

        HttpURLConnection urlConnection;
        String urlPath;
        try {
            // A second call for a URL already in progress spins here while its entry is 0; any
            // other value, or removal of the entry, ends the wait. If the entry disappears between
            // the two checks, unboxing throws NullPointerException, and the method returns null.
            if (downloading.containsKey(skinUrl)) {
                try{
                    // wait while another download of the same url is in progress
                    while (downloading.containsKey(skinUrl)){
                        if ((int) downloading.get(skinUrl) == 0) {
                        } else
                            break;
                    }
                }catch (NullPointerException e){
                    e.printStackTrace();
                    return null;
                }
            }

            // The file name comes from the URL's md5, so repeat downloads of one URL reuse the
            // same path.
            urlPath = BitmapUtils.getStoreAbsolutePath("Download_" + CommUtils.md5(skinUrl), BitmapUtils.StoreType.Download);
            File output = new File(urlPath);


            if(downloading.containsKey(skinUrl)){
                if ((int) downloading.get(skinUrl) < 0) {
                    Logger.D(Logger.getTag(), "DownloadManager] failed.. delete....." + skinUrl);
                    if (output.exists()) {
                        output.delete();
                        output = new File(urlPath);
                    }
                }
            }

            // Any previous file at this path is deleted, so the new response fully replaces it.
            if (output.exists()) {
                Logger.D(Logger.getTag(), "DownloadManager] already exist file " + output.getAbsolutePath());
                output.delete();
                output = new File(urlPath);
            }
            // Marking the URL as in progress before connecting makes concurrent calls for it wait
            // in the loop above.
            downloading.put(skinUrl, 0);
            URL url = new URL(skinUrl);

            long start = System.currentTimeMillis();
            Logger.D(Logger.getTag(), "DownloadManager] download begining");
            Logger.D(Logger.getTag(), "DownloadManager] download url:" + url);
            String UA = System.getProperty("http.agent");


            /* Open a connection to that URL. */
            urlConnection = (HttpURLConnection) url.openConnection();

            Logger.W(Logger.getTag(), "DownloadManager] USER AGENT : " + UA);
            urlConnection.setRequestProperty("User-agent",UA);
            Logger.D(Logger.getTag(), "DownloadManager] Header " + headerUrl);
            // The Referer is sent for every source except the two listed skin hosts.
            if(headerUrl != null
                    && !skinUrl.contains("minecraftskins.net")
                    && !skinUrl.contains("https://skins.minecraft.net/MinecraftSkins/")
                    )
            {
                urlConnection.setRequestProperty("Referer", headerUrl);
            }

            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setDoOutput(false);


            Logger.W(Logger.getTag(), "DownloadManager] Download Content Type "+ urlConnection.getContentType()+" :: "+urlConnection.getResponseCode());
            // Reading the content type sends the request. A JSON body is returned as text and no
            // file is written.
            if(urlConnection.getContentType()!= null && urlConnection.getContentType().toLowerCase().contains("json")){
                try {
                    BufferedInputStream input = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = null;
                    reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null){
                        sb.append(line);
                    }
                    downloading.remove(skinUrl);
                    return sb.toString();

                } catch (Exception e) {
                    e.printStackTrace();
                    downloading.remove(skinUrl);
                }
                return null;
            }


            // redirect is true for a 301, 302 or 303 that reached this code; its body is still
            // saved below.
            boolean redirect = false;
            int response = urlConnection.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_SEE_OTHER) {
                    redirect = true;
                }
            }
            File root = getFileWithConnection(urlConnection, urlPath);

            // A redirect counts as unavailable when nothing was saved or the saved file does not
            // decode as a bitmap. A redirect whose body is already an image is kept.
            boolean unAvailable = (redirect && (root== null || BitmapFactory.decodeFile(root.getAbsolutePath()) ==null));

            if (unAvailable)
            {
                String cookies = urlConnection.getHeaderField("Set-Cookie");
                Logger.D(Logger.getTag(), "DownloadManager] cookies : " + cookies);
                Logger.D(Logger.getTag(), "DownloadManager] redirect " + skinUrl);
                // First retry: the same URL again, carrying the cookies from the redirect response
                // and with automatic redirects off, so the Location header can be read if this
                // attempt also fails.
                urlConnection = (HttpURLConnection) new URL(skinUrl).openConnection();
                urlConnection.setRequestProperty("Cookie", cookies);
                urlConnection.setRequestProperty("User-agent", UA);
                urlConnection.setRequestProperty("Accept", "*/*");
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setDoOutput(false);
                root = getFileWithConnection(urlConnection, urlPath);

                if(root == null || BitmapFactory.decodeFile(root.getAbsolutePath())==null) {
                    cookies = urlConnection.getHeaderField("Set-Cookie");
                    Logger.D(Logger.getTag(), "DownloadManager] cookies : " + cookies);
                    String loc = urlConnection.getHeaderField("Location");
                    Logger.D(Logger.getTag(), "DownloadManager] redirect url : " + loc);
                    if(loc == null){
                        downloading.remove(skinUrl);
                        return null;
                    }

                    // Spaces in the Location value become +; for example, a/b c.png becomes
                    // a/b+c.png.
                    if(loc.contains(" ")){
                        loc = loc.replaceAll(" ", "+");
                        Logger.D(Logger.getTag(), "DownloadManager] redirect url replaced : " + loc);
                    }
                    urlConnection = (HttpURLConnection) new URL (loc).openConnection();
                    urlConnection.setRequestProperty("Cookie", cookies);
                    urlConnection.setRequestProperty("User-agent",UA);
                    urlConnection.setRequestProperty("Accept", "*/*");
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.setDoOutput(false);


                    root = getFileWithConnection(urlConnection, urlPath);

                }
            }

            // A null file means an IOException while saving the last response.
            if (root == null) {
                Logger.D(Logger.getTag(), "DownloadManager] file is null");

                downloading.remove(skinUrl);

                return null;
            }

            // A text response that does not decode as an image returns null, so a text page saved
            // as the file is not returned as a skin path.
            if(urlConnection.getContentType()!= null && urlConnection.getContentType().toLowerCase().contains("text") && BitmapFactory.decodeFile(root.getAbsolutePath())==null ){
                Logger.D(Logger.getTag(), "DownloadManager] content type :: "+urlConnection.getContentType());
                downloading.remove(skinUrl);
                return null;
            }

            // When AMAZON_FEATURE is on, the saved image's lossless bytes are hashed with md5. If
            // the hash is on the list from getBlockHashes, the file is deleted and null is
            // returned.
            if (Constants.AMAZON_FEATURE) {
                List<String> mBlockHashes = instance().getBlockHashes();
                byte[] imageData = CommUtils.convertBitmapToBytesLoseless(BitmapFactory.decodeFile(root.getAbsolutePath()));

                if (imageData!= null){
                    String hash = CommUtils.md5(imageData);
                    Logger.W(Logger.getTag(), "Thumbnail Check Download Hash " + hash);
                    imageData = null; // Count for memory
                    if (mBlockHashes != null && mBlockHashes.contains(hash)) {
                        BitmapUtils.RemoveFileWithAbsolutePath(root.getAbsolutePath());
                        downloading.remove(skinUrl);
                        return null;
                    }

                }
            }

            // When source tracking is on, existing image metadata is kept. When there is none,
            // skinurl and refurl are written into the image file.
            if(Constants.USE_SOURCE_TRACKING) {
                //Try Read and Add it
                HashMap fileMetaData = BitmapUtils.readImageMetadata(root.getAbsolutePath());
                if (fileMetaData == null) {
                    fileMetaData = new HashMap();
                    fileMetaData.put("skinurl", skinUrl);
                    if (headerUrl != null) {
                        fileMetaData.put("refurl", headerUrl);
                    }
                }
                boolean  result =  BitmapUtils.writeImageWithMeta(root.getAbsolutePath(), fileMetaData);
                Logger.W(Logger.getTag(), "Download after Metadata ["+result + "]");
            }

            // Elapsed time is logged in whole seconds; getTotalSpace reports the size of the
            // file's partition, not of the file.
            long time = System.currentTimeMillis() - start;
            Logger.D(Logger.getTag(), "DownloadManager] download ready in " + time / 1000 + " sec " + root.getTotalSpace());
            downloading.remove(skinUrl);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.D(Logger.getTag(), "DownloadManager] Error: " + e);
            downloading.remove(skinUrl);
            urlPath = null;
        }
        return urlPath;
    }

    /**
     * Downloads an image and decodes it straight into a Bitmap, deletes earlier Download_ files,
     * and saves the bitmap as tmp_<millis> in the disk cache. It returns the saved path or null.
     * Connectivity is checked with mContext, while context is used for the cache.
     */
    public String SkinDownloadToCacheFromUrl(Context context , String urlPath) {
        if (!isOnline(mContext)) {
            return null;
        }

        String outputFile = null;
        try {
            URL url = new URL(urlPath);

            long start = System.currentTimeMillis();
            Log.d("DownloadManager", "download begining");
            Log.d("DownloadManager", "download url:" + url);
            /* Open a connection to that URL. */
            URLConnection ucon = url.openConnection();


            /*
             * Define InputStreams to read from the URLConnection.
             */
            InputStream istream = ucon.getInputStream();
            Bitmap stream;
            try {
                stream = BitmapFactory.decodeStream(new BufferedInputStream(istream));
            } finally {
                istream.close();
                if (ucon instanceof HttpURLConnection) {
                    ((HttpURLConnection) ucon).disconnect();
                }
            }

            // A body that does not decode as an image returns null. Earlier downloads stay in
            // place, because they are cleared only after a successful decode.
            if(stream == null){
                Logger.D(Logger.getTag(), "Error: Empty download image.");
                return null;
            }

            BitmapUtils.RemoveFile(BitmapUtils.StoreType.Download,"Download_");

            outputFile = BitmapUtils.saveBitmapInDiskCache(context, "Download", "tmp_"+System.currentTimeMillis(), stream);

            long time = System.currentTimeMillis() - start;
            Logger.D(Logger.getTag(), "download ready in" + time / 1000 + " sec");
        } catch (IOException e) {
            Logger.W(Logger.getTag(), "Error: " + e);
            return null;
        }
        return outputFile;
    }

    /**
     * Runs a skin search synchronously and calls the listener on the calling thread, not through
     * the main looper. A null or empty keyword becomes FEATURED, which switches to the featured
     * endpoint on the main base instead of the search base.
     */
    public void SkinSearchWithKeywords(String keyword, final OnCompleteListener completion) {
        if (!isOnline(mContext)) {
            try {
                JSONObject result = new JSONObject("{\"error\":{\"message\":\"connection is not reachable\"}}");
                completion.onComplete(false, result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        if (keyword == null || keyword.length() == 0) keyword = "FEATURED";
        String encodedStr = Uri.encode(keyword);
        String urlPath = mSearchBaseURL+"?k="+encodedStr;
        if (keyword.equals("FEATURED")) {
            urlPath = mBaseURL + "/find/FEATURED";
        }

        // The search identity falls back from the cached upload id to the community id, then to
        // the device id.
        if(mUserId == null){
            mUserId = getUserId();
            if(mUserId == null){
                mUserId = getDeviceId(mContext);
            }
        }

        // The request is authenticated with a Native token built over the user id, the timestamp
        // in seconds and the fixed words skins and search. The user id, timestamp and token also
        // go out as headers.
        String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis()/1000);
        String [] source = {mUserId,timestamp,"skins","search"};
        String token = Native.getInstance().createToken(source);

        try {

            URL url = new URL(urlPath);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("User-Agent", getUserAgent());
            urlConnection.setRequestProperty("userid", mUserId);
            urlConnection.setRequestProperty("timestamp", timestamp);
            urlConnection.setRequestProperty("token",token);

            int response = urlConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_MOVED_PERM) {
                try {
                    String result;
                    byte[] contentOriginal = new byte[0];
                    BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    // With a known length, the body is copied into an array of exactly that size;
                    // a body longer than declared ends in ArrayIndexOutOfBoundsException, which is
                    // reported as failure. Without a length, the body is read line by line.
                    if (urlConnection.getContentLength() > 0) {
                        contentOriginal = new byte[urlConnection.getContentLength()];
                        byte[] buf = new byte[1024];
                        int len, pos = 0;
                        while ((len = inputStream.read(buf)) > 0) {
                            System.arraycopy(buf, 0, contentOriginal, pos, len);
                            pos += len;
                        }
                        result = new String(contentOriginal);
                    } else {
                        StringBuilder total = new StringBuilder();
                        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = r.readLine()) != null) {
                            total.append(line);
                        }
                        result = total.toString();
                    }

                    JSONObject data = new JSONObject(result);
                    Log.d(TAG, "Response : " + data);

                    // Only a true success flag passes the data on; otherwise failure is reported
                    // with null, and the server's body is dropped.
                    if (data.optBoolean("success") == true) {
                        completion.onComplete(true, data);
                    } else {
                        completion.onComplete(false, null);
                    }

                } catch (ArrayIndexOutOfBoundsException e){
                    e.printStackTrace();
                    completion.onComplete(false, null);
                }

            } else {
                String result;

                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                    result = total.toString();
                    Log.d(TAG, "FAIL : " + result);
                }
                completion.onComplete(false, null);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        } catch (IOException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        } catch (JSONException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        }
    }

    public enum URL_TYPE{
        SHARE,
        UPLOAD,
    };

    /**
     * Takes the SHARE or UPLOAD prefix from Constants when it is set and non-empty, else from the
     * built-in defaults.
     */
    public String GetUrlFromType(URL_TYPE type){

        if(type == URL_TYPE.SHARE){
            String url = Constants.SHARE_PREFIX;
            if(url == null || url.length() == 0){
                url = SHARE_PREFIX_URL;
            }
            return url;
        }else{
            String url = Constants.UPLOAD_PREFIX;
            if(url == null || url.length() == 0){
                url = UPLOAD_PREFIX_URL;
            }
            return url;
        }
    }

    /**
     * Returns the shortened URL read from the shortener's response body. On a redirect response or
     * an I/O error, it returns the request URL built for the shortener instead of a short link.
     */
    public String GetShortUrl(String longURL){
        String buffer = null;

        try {
            // longURL is URL-encoded as the url parameter; if encoding fails, it is inserted raw.
            buffer = UserSession.backendUrl("https://is.gd/create.php?format=simple&url="+URLEncoder.encode(longURL,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            buffer= UserSession.backendUrl("https://is.gd/create.php?format=simple&url="+longURL);
        }

        Logger.W(Logger.getTag(), "Long : " + longURL);

        try {
            URL url = new URL(buffer);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setInstanceFollowRedirects(false);
            if(con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP){
                // a redirect carries no short url in the body
            }else{
                try{
                    String resultURL = "";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    for (String line; (line = reader.readLine()) != null;) {
                        resultURL += line;
                    }
                    Log.d(TAG, "Shorter result. : " + resultURL+", "+resultURL.length());
                    buffer = resultURL;
                }finally {
                    con.disconnect();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    /**
     * Uploads a local image to share/ or temp/, with a key built from the upper-cased user id and
     * the current millis; for example, user ab12 with the clock at 1234 gives temp/AB12-1234.png.
     * The listener gets RESULT with the public URL, and the calling thread blocks until the
     * transfer ends.
     */
    public void UploadMedia(String sendingPath, boolean forSharing, final OnCompleteListener completion) {
        if (credentialsProvider == null) {
            InitAWS(mContext);
        }

        // A missing user id is not an error here: it falls back to the community id, then to the
        // device id.
        if (mUserId == null || mUserId.length() == 0) {
            mUserId = getUserId();
            if (mUserId == null) {
                mUserId = getDeviceId(mContext);
            }
        }

        if (sendingPath == null || sendingPath.length() == 0) return;

        final String KEY = (forSharing ? "share" : "temp") + "/" + mUserId.toUpperCase() + "-" + System.currentTimeMillis()+".png" ;
        final String BucketName = "myapp-bucket";
        final String FilePath = sendingPath;

        Log.d(TAG, "BucketName : "+ BucketName + ", KEY : " + KEY + ", FilePath : " + FilePath);

        RefreshProvider();

        try {

            PutObjectRequest por = new PutObjectRequest(BucketName, KEY, new File(FilePath));
            por.setCannedAcl(CannedAccessControlList.PublicRead);

            TransferManager transferManager = new TransferManager(credentialsProvider);
            Upload upload = transferManager.upload(por);

            upload.addProgressListener(new ProgressListener() {
                @Override
                public void progressChanged(ProgressEvent progressEvent) {
                    if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                        String img_url = UserSession.backendUrl("https://s3.amazonaws.com/myapp-bucket/" + KEY);
                        HashMap result = new HashMap();
                        result.put("RESULT", img_url);
                        JSONObject obj = new JSONObject(result);
                        Log.d(TAG, "Upload Complete " + obj);

                        completion.onComplete(true, obj);
                    }
                }
            });

            try {
                // Blocks until the transfer ends. An interrupt is only logged, and the method
                // returns without a further listener call.
                upload.waitForCompletion();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (AmazonS3Exception e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        } catch (AmazonClientException ase) {
            ase.printStackTrace();
            completion.onComplete(false, null);
        }
    }

    /**
     * md5 of the ANDROID_ID setting, sent as the vendorid header and as the device token.
     */
    public static String getVendorId(){
        String androidId = android.provider.Settings.Secure.getString(Application.getAppContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return  CommUtils.md5(androidId);
    }

    /**
     * Returns the upper-cased id from getUniqueID, falling back to the md5 of ANDROID_ID when
     * getUniqueID gives null.
     */
    public static String getDeviceId(Context context) {
        String deviceId = getUniqueID(context);
        if(deviceId == null){
            final String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            deviceId = CommUtils.md5(androidId);
        }

        return deviceId.toUpperCase();
    }

    /**
     * Builds a four-block id from two hashCodes. The first is the md5 of ANDROID_ID (or of
     * NoAndroidId). The second is the telephony device id when READ_PHONE_STATE is granted, else
     * NoTelephonyId. Each hash becomes two dash-separated 4-digit hex blocks, giving
     * xxxx-xxxx-xxxx-xxxx, and any exception while formatting returns a fixed id.
     */
    private static String getUniqueID(Context context) {
        String deviceUniqueIdentifier = "NoAndroidId", telephonyId = "NoTelephonyId";
        try {

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Application.checkPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
                telephonyId = tm.getDeviceId();
                if (null == telephonyId) {
                    telephonyId = "NoTelephonyId";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try{
            deviceUniqueIdentifier = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (null == deviceUniqueIdentifier) {
                deviceUniqueIdentifier = "NoAndroidId";
            }
            deviceUniqueIdentifier = CommUtils.md5(deviceUniqueIdentifier);
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            return getStringIntegerHexBlocks(deviceUniqueIdentifier.hashCode()) + "-" + getStringIntegerHexBlocks(telephonyId.hashCode());
        }catch (Exception e){
            return "0000-0000-1111-1111";
        }
    }

    /**
     * Formats an int as two 4-digit hex blocks. For example, 255 gives ff, which is padded to
     * 000000ff and then becomes 0000-00ff; -1 gives ffffffff and so ffff-ffff. Integer.toHexString
     * never exceeds 8 digits, so the padding length never goes negative.
     */
    public static String getStringIntegerHexBlocks(int value) {
        //--- normally 8 hex chars
        String hexStr = Integer.toHexString(value);

        //--- we prefer 8 hex chars anyway. So add 0 left padded, if we have less characters
        char[] zeros = new char[8 - hexStr.length()];
        Arrays.fill(zeros,'0');
        hexStr = new String(zeros) + hexStr;

        //--- walk backward through the hex chars and add dashes
        String out="";
        // Walking from the right puts a dash before every fourth digit. With 8 digits this yields
        // a leading dash, which is removed below; for example, 000000ff becomes -0000-00ff, then
        // 0000-00ff.
        for(int i=(hexStr.length()-1), j=0; i >= 0; i--) {
            j++;
            out = hexStr.substring(i, i+1) + out;
            if (j == 4) {
                out = "-" + out;
                //---reset the counter
                j = 0;
            }
        }
        //--- if out starts with a dash, then remove it
        if (out.startsWith("-")) { out = out.substring(1); }

        return out;
    }

    /**
     * Sets mContext and the upload user id when they are missing. It starts setupAWS only when
     * neither identity id nor token is held, and blocks while setupAWS requests and retries.
     */
    public void InitAWS(Context context){
        if (mContext == null) {
            mContext = context;
        }
        if (mUserId == null) {
            mUserId = getUserId();
            if (mUserId == null) {
                mUserId = getDeviceId(context);
            }
        }
        if(uploadIdentityId == null && uploadIdentityToken == null) {
            retryCount = 0;
            setupAWS(context);
        }
    }

    /**
     * Identity id and token from the backend uploader request; RefreshProvider hands both to
     * AWSProvider when it builds credentials.
     */
    private String uploadIdentityId;
    private String uploadIdentityToken;
    private int retryCount;
    /**
     * Requests upload identity keys; once both are held, a second recursive call refreshes the
     * provider. A failed request sleeps 5 s and retries, with the retry count going from 0 to 4.
     * That allows at most five requests and four sleeps (about 20 s) before it gives up and resets
     * the count.
     */
    public void setupAWS(Context context) {
        if(isOnline(context)==false) return;
        if(uploadIdentityId == null || uploadIdentityToken == null) {
            Map keys = null;
            try {
                keys = RequestUploader();
                if(keys != null){
                    //set up again...
                    setupAWS(context);
                }else {
                    try {
                        if(retryCount > 3 ){
                            retryCount =0;
                            return;
                        }
                        Thread.sleep(5000);
                        retryCount ++;
                        setupAWS(context);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            RefreshProvider();
        }
    }

    /**
     * Creates the Cognito provider on first use, seeding AWSProvider with the uploader token and
     * identity id before the first refresh. Later calls refresh only after the session expiry has
     * passed, first copying back the token and id that AWSProvider now holds. An expired token
     * drops the provider and rebuilds it.
     */
    public void RefreshProvider() {
        try {
            if (credentialsProvider == null) {
                credentialsProvider = new CognitoCachingCredentialsProvider(Application.getAppContext(), AWSProvider.getInstance(), Regions.US_EAST_1);
                AWSProvider.getInstance().SetToken(uploadIdentityToken);
                AWSProvider.getInstance().SetIdentityID(uploadIdentityId);
                try {
                    credentialsProvider.refresh();
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            } else if (credentialsProvider.getSessionCredentitalsExpiration() != null && credentialsProvider.getSessionCredentitalsExpiration().getTime() < System.currentTimeMillis()) {
                try{
                    uploadIdentityToken = AWSProvider.getInstance().getToken();
                    uploadIdentityId = AWSProvider.getInstance().getIdentityId();
                    credentialsProvider.refresh();
                } catch(ExpiredTokenException e){
                    e.printStackTrace();
                    // The rebuild seeds AWSProvider with the token and id copied just above.
                    credentialsProvider = null;
                    RefreshProvider();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Sends the upload user id synchronously through SyncData, with a Native token built over the
     * id, the timestamp in seconds and the words request and uploader. On success, it stores
     * identity_id and token and returns the data map; otherwise it returns null.
     */
    public Map<String, String> RequestUploader() throws JSONException {
        if (mUserId == null || mUserId.length() == 0) {
            return null;
        }

        String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis()/1000);
        String urlPath = mBaseURL + "/request/uploader";
        String [] source = {mUserId,timestamp,"request","uploader"};

        String token = Native.getInstance().createToken(source);
        HashMap paramsObj = new HashMap();
        paramsObj.put("userid", mUserId);
        paramsObj.put("token", token);
        paramsObj.put("timestamp", timestamp);

        JSONObject result = SyncData(new JSONObject(paramsObj), "POST", urlPath);
        // optBoolean treats a missing success field as false.
        if(result!= null &&result.optBoolean("success") == true){
            Map data = JsonUtils.toMap(result.optJSONObject("data"));
            uploadIdentityId = (String) data.get("identity_id");
            uploadIdentityToken = (String) data.get("token");
            Logger.D(Logger.getTag(), "ID : "+uploadIdentityId);
            return data;
        }
        return null;
    }

    /**
     * Percent-encodes the whole string with Uri.encode, including slashes and colons.
     */
    public String encodeURL(String urlString) {
        return Uri.encode(urlString);
    }

    /**
     * Fills the static User-Agent parts. The version reads as versionName.versionCode, so 1.2 and
     * 30 give 1.2.30. A missing package leaves bundleVersion null.
     */
    private void SetUserAgent(Context context) {
        // User-Agent: Bundle display name/Bundle version (Model; OS type OS version; Package name)
        bundleName = context.getString(R.string.app_name);
        try {
            packageName = context.getPackageName();
            Logger.W(Logger.getTag(), "PackageName :: " + packageName);
            bundleVersion =  context.getPackageManager().getPackageInfo(packageName, 0).versionName +
                    "." + context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        model = getDeviceName();
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
    }

    /**
     * Avoids repeating the maker. With manufacturer maker, model maker m1 gives Maker m1, while
     * model M1 gives Maker M1.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character; null or empty input gives an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Builds and caches the User-Agent as name/version (model; Android release; package), for
     * example Skins/1.2.30 (Maker M1; Android 10; com.dalsabex.pelnedex). SetUserAgent fills any
     * missing part first.
     */
    public String getUserAgent() {
        if(mUserAgent == null || mUserAgent.length() ==0){
            if (mContext == null) {
                mContext = Application.getAppContext();
            }
            if (mUserAgent == null) {
                // User-Agent: Bundle display name/Bundle version (Model; OS type OS version; Package name)
                if (bundleName == null || bundleVersion == null || model == null || osName == null || osVersion == null)
                {
                    SetUserAgent(mContext);
                }
                mUserAgent = bundleName + "/" + bundleVersion + " (" + model + "; " + osName + " " + osVersion + "; "+packageName+")";
            }
        }
        return mUserAgent;
    }

    /**
     * A network that is still connecting counts as online; context must be non-null.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Joins params into an encoded query in HashMap iteration order; for example, type=recent and
     * width=64 give type=recent&width=64. Keys and values must be Strings, a null becomes an empty
     * string, and the leading & is removed.
     */
    private String queryString(HashMap params) {
        String urlString = "";
        try {
            for (Object o : params.entrySet()) {
                Map.Entry pairs = (Map.Entry) o;
                String name = (String) pairs.getKey();
                String value = (String) pairs.getValue();
                if (name==null)  name = "";
                urlString+="&"+URLEncoder.encode(name, "UTF-8");
                if (value==null)  value = "";
                urlString+="="+URLEncoder.encode(value, "UTF-8");
            }
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(urlString.startsWith("&")){
            urlString = urlString.substring(1);
        }
        return urlString;
    }

    /**
     * Blocking JSON request that returns the parsed body. It returns null for any code other than
     * 200 or 301 and for any I/O or parse error. Unlike SendData, it ignores the success flag and
     * calls no listener, while community URLs get the same signing headers.
     */
    private JSONObject SyncData(JSONObject jsParams, String method, String stringUrl){
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(stringUrl);
            String params = jsParams.toString();
            Log.d(TAG, "Sync BODY LENGTH : " + params.length() + ", " + params.getBytes("UTF-8").length);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod(method);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("User-Agent", getUserAgent());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(params.getBytes("UTF-8").length));

            if (stringUrl.contains(mCommBaseURL)) {
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                String urlPath = url.getPath();
                String token;

                if (isValidCommunityLogIn()) {

                    String[] source = {urlPath, timestamp, method, getUserId()};
                    token = Native.getInstance().createToken(source);
                } else {
                    String[] source = {urlPath, timestamp, method};

                    token = Native.getInstance().createToken(source);
                }
                urlConnection.setRequestProperty("timestamp", timestamp);
                urlConnection.setRequestProperty("token", token);
            }

            // write output stream
            OutputStream os = urlConnection.getOutputStream();
            os.write(params.getBytes("UTF-8"));
            os.flush();

            //
            // Process response
            //

            int response = urlConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_MOVED_PERM) {
                String result;
                byte[] contentOriginal;

                ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
                BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    contentBytes.write(buf, 0, len);
                }
                contentOriginal = contentBytes.toByteArray();
                result = new String(contentOriginal);

                JSONObject data = new JSONObject(result);
                Log.d(TAG, "Sync Response received");

                return data;
            } else {
                String result;

                InputStream errorStream = urlConnection.getErrorStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                result = total.toString();
                Log.d(TAG, "FAIL : " + result);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends a request with an optional JSON body on the calling thread and posts the outcome to
     * the main looper. success mirrors the body's success flag; transport, HTTP and parse failures
     * report false with null.
     */
    private void SendData(JSONObject jsParams, String method, String stringUrl, final OnCompleteListener completion) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (isOnline(mContext) == false) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject result = new JSONObject("{\"error\":{\"message\":\"connection is not reachable\"}}");
                        completion.onComplete(false, result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            return;
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(stringUrl);
            String params = null;
            if(jsParams != null){
                params = jsParams.toString();
                Log.d(TAG, "BODY LENGTH : " + params.length() + ", " + params.getBytes("UTF-8").length);
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod(method);
            Log.d(TAG, method+"] URL : " +stringUrl);
            // The userid header is sent whenever someone is logged in, on any host.
            if(getUserId() != null){
                urlConnection.setRequestProperty("userid", getUserId());
            }
            // Community requests are signed. Native builds the token from the URL path, the
            // timestamp in seconds and the method, plus the user id when logged in, and both
            // timestamp and token go out as headers.
            if (stringUrl.contains(mCommBaseURL)) {
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                String urlPath = url.getPath();
                String token;

                if (isValidCommunityLogIn()) {

                    String[] source = {urlPath, timestamp, method, getUserId()};
                    token = Native.getInstance().createToken(source);
                } else {
                    String[] source = {urlPath, timestamp, method};

                    token = Native.getInstance().createToken(source);
                }
                urlConnection.setRequestProperty("timestamp", timestamp);
                urlConnection.setRequestProperty("token", token);
            }


            // Every request carries the vendor id, plus the advertising id when one is known.
            urlConnection.setRequestProperty("vendorid", getVendorId());
            if(getAdid() !=null)
                urlConnection.setRequestProperty("adid", getAdid());

            // DELETE sends no body, only a form content type. POST and PUT send the JSON body with
            // its exact UTF-8 byte length. User-Agent is set only on the POST and PUT path.
            if(method.equalsIgnoreCase("DELETE")){
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }else if(method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")){
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("User-Agent", getUserAgent());
                if(params != null ){
                    byte[] postData;

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Used only when it has API 19 or more
                        postData = params.getBytes(StandardCharsets.UTF_8);
                    }else {
                        postData = params.getBytes("UTF-8");
                    }
                    urlConnection.setRequestProperty( "Content-Type", "application/json");
                    urlConnection.setRequestProperty( "Content-Length", Integer.toString( postData.length ));

                    OutputStream os = urlConnection.getOutputStream();  // use OutputStream, not DataOutputStream
                    os.write( postData );
                    os.flush();
                }
            }
            //
            // Process response
            //

            int response = urlConnection.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_MOVED_PERM) {
                String result;
                byte[] contentOriginal;
                // Without a Content-Length, the buffer is 8192 bytes; a longer body overruns it
                // inside the copy loop, and the catch reports failure.
                int sizeOfContent= urlConnection.getContentLength();
                if(sizeOfContent < 0 ){
                    sizeOfContent = 8192;
                }

                contentOriginal = new byte[sizeOfContent];
                BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                byte[] buf = new byte[1024];
                int len, pos = 0;
                try{
                    while ((len = inputStream.read(buf)) > 0) {
                        System.arraycopy(buf, 0, contentOriginal, pos, len);
                        pos += len;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            completion.onComplete(false, null);
                        }
                    });
                    return;
                }
                result = new String(contentOriginal);

                final JSONObject data = new JSONObject(result);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.TD(TAG, "NETWORK Post Response : " + data);
                        // A false or missing success flag reports failure but still passes the
                        // parsed body, so its error message reaches the listener.
                        if (data.optBoolean("success") == true) {
                            completion.onComplete(true, data);
                        } else {
                            completion.onComplete(false, data);
                        }
                    }
                });
            } else {
                // A null error stream makes the reader throw NullPointerException. It is caught
                // here so the listener still hears of the failure.
                try{
                    String result;

                    InputStream errorStream = urlConnection.getErrorStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                    result = total.toString();
                    Log.d(TAG, "FAIL : " + result);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            completion.onComplete(false, null);
                        }
                    });
                }catch (NullPointerException e){
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            completion.onComplete(false, null);
                        }
                    });
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    completion.onComplete(false, null);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    completion.onComplete(false, null);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    completion.onComplete(false, null);
                }
            });
        }
    }


    /**
     * GET counterpart of SendData: params become the query string, the same signing and identity
     * headers are added, and the listener is called on the main looper according to the body's
     * success flag.
     */
    private void GetData(String stringUrl, HashMap params, final OnCompleteListener completion) {
        HttpURLConnection urlConnection = null;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (isOnline(mContext) == false) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject result = new JSONObject("{\"error\":{\"message\":\"connection is not reachable\"}}");
                        completion.onComplete(false, result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        // A null map is replaced so the query builder always gets one; an empty map adds no ? to
        // the URL.
        if (params == null) {
            params = new HashMap();
        }

        String query = queryString(params);
        if(query != null && query.length() > 0) {
            stringUrl += "?" + query;
        }

        Log.d(TAG, "GetData URL : " + stringUrl);
        try {
            URL url = new URL(stringUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");

            if (stringUrl.contains(mCommBaseURL)) {
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                String urlPath = url.getPath();
                String token;

                if (isValidCommunityLogIn()) {

                    String[] source = {urlPath, timestamp, "GET", getUserId()};
                    token = Native.getInstance().createToken(source);
                } else {
                    String[] source = {urlPath, timestamp, "GET"};

                    token = Native.getInstance().createToken(source);
                }
                urlConnection.setRequestProperty("timestamp", timestamp);
                urlConnection.setRequestProperty("token", token);

            }

            urlConnection.setRequestProperty("vendorid", getVendorId());
            if(getAdid() !=null) {
                urlConnection.setRequestProperty("adid", getAdid());
            }
            urlConnection.setDoInput(true);
            if(getUserId()!= null) {
                Logger.W(Logger.getTag(), "USER ID : " + getUserId());
                urlConnection.setRequestProperty("userid", getUserId());
            }
            urlConnection.setRequestProperty("User-Agent", getUserAgent());

            int response = urlConnection.getResponseCode();
            // A 301 is treated like a 200, and its body is parsed as JSON.
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_MOVED_PERM) {
                String result;
                byte[] contentOriginal;

                // The buffer is sized from Content-Length. Without one, the length is -1, the
                // allocation throws NegativeArraySizeException, and the last catch reports
                // failure.
                contentOriginal = new byte[urlConnection.getContentLength()];
                BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                byte[] buf = new byte[1024];
                int len, pos = 0;
                while ((len = inputStream.read(buf)) > 0) {
                    System.arraycopy(buf, 0, contentOriginal, pos, len);
                    pos += len;
                }
                result = new String(contentOriginal);

                final JSONObject data = new JSONObject(result);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.TD(TAG, "NETWORK Get Response : " + data);
                        if (data.optBoolean("success") == true) {
                            completion.onComplete(true, data);
                        } else {
                            completion.onComplete(false, data);
                        }
                    }
                });

            } else {
                String result="Unknown.. ";
                try{
                    InputStream errorStream = urlConnection.getErrorStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                    result = total.toString();
                }catch (NullPointerException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "FAIL : " + result);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                            completion.onComplete(false, null);
                    }
                });
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    completion.onComplete(false, null);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    completion.onComplete(false, null);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    completion.onComplete(false, null);
                }
            });
        }  catch (NegativeArraySizeException e) {

            e.printStackTrace();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    completion.onComplete(false, null);
                }
            });
        }
    }

    /**
     * Mutable holder for the advertising id, set by the lookup task in initAdid and read through
     * getAdid.
     */
    class Adid{
        String adid;

        public void setAdid(String adid) {
            this.adid = adid;
        }

        public String getAdid() {
            return adid;
        }
    }
}

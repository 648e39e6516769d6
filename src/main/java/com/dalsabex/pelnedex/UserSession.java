/*
 * Acts as the app's client for the community backend, the skin config service, S3 uploads and push
 * registration, kept as one shared instance that getInstance creates on first use. Public API
 * methods check connectivity, build a URL under apiUrl or mcSkinsUrl with query parameters or a
 * JSON body, and pass it to requestGet or sendWithRefresh. Those helpers block on the calling
 * thread and post the parsed reply to the main looper through ApiCallback; a 401 answer triggers
 * one refreshAccessToken round and then the same request is repeated with refreshing turned off.
 * Login state lives in SharedPreferences: the user id is in NETWORK_PREF and cached in a static
 * field, and the tokens are in PREF_PELNEDEX. Uploads need clientId and the Cognito identity that
 * initialize and setupAws obtain, and they call initialize themselves when no credentials provider
 * exists yet.
 */
package com.dalsabex.pelnedex;

import app.util.AnalyticsService;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.Dialogs;
import app.util.FileUtils;
import app.util.JsonUtils;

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
import android.provider.Settings;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.securitytoken.model.ExpiredTokenException;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class uses raw HashMap, List and Map types for query parameters, JSON bodies and parsed
 * configs, so unchecked and raw-type warnings are silenced for the whole class.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class UserSession {

    // loadAppInfo fills these descriptive app and device fields the first time getUserAgent needs
    // them, and getUserAgent joins them into the User-Agent header.
    public static String packageName;
    public static String appVersion;
    public static String appName;
    public static String deviceModel;
    public static String osName;
    public static String osVersion;

    // Every preference read depends on this context. getInstance, initialize and getPrefs fill it
    // from Application.getAppContext() when it is still null, so it normally holds the application
    // context.
    private static Context appContext;
    // Created lazily inside the synchronized getInstance, so only one instance exists per process.
    private static UserSession instance = null;
    // refreshCredentials holds this monitor while it creates, clears and refreshes the Cognito
    // provider, so two upload paths cannot rebuild the provider at the same time.
    private static final Object lock = new Object();
    // Static cache of the logged-in user id. getUserId loads it from NETWORK_PREF on first use and
    // setUserSession overwrites it, and a null value is what isLoggedIn treats as logged out.
    private static String cachedUserId;
    // Identity used for uploader credentials, S3 keys and search tokens. It is the user id when
    // logged in, or else the upper-cased hashed device id from getDeviceId, and setUserSession
    // resets it to the new user id.
    private static String clientId;
    // These base URLs pass through backendUrl while the class is being initialized, so the
    // backend.url property only takes effect if it is set before UserSession is first touched.
    private static String mcSkinsUrl = backendUrl("https://mcskins.webapp.example/4");
    private static String apiUrl = backendUrl("https://api.webapp.example/11");
    private static String searchUrl = backendUrl("https://searchapi.webapp.example/4/skins/search");

    // identityId and identityToken come from requestUploaderCredentials and are pushed into
    // CognitoProvider before each credentials refresh. cachedConfig keeps the text of the first
    // successful fetchConfig for the life of the instance.
    private String identityId, identityToken, cachedConfig;
    // Counts setupAws retries after a failed credentials request, and is reset to 0 by initialize
    // and once the retry limit is reached.
    private int refreshAttempts;
    // Filled by fetchAdId's background task some time after construction, so early requests may
    // find it empty and fall back to the stored ADID preference.
    private AdIdHolder adIdHolder;
    // Stays null until refreshCredentials first runs, and the upload and push-endpoint methods
    // treat null as meaning AWS setup has not happened yet.
    private CognitoCachingCredentialsProvider credentialsProvider;
    // Raw list parsed by Gson from the config's skinsrc field; once it is non-null,
    // fetchSkinSources returns it without contacting the network again.
    private List skinSources;
    // Image hashes that downloadFile compares against when AppConfig.thumbnailCheck is on; null
    // means not loaded yet, so the next call tries again.
    private ArrayList blockedSkinHashes;

    // Prefix of the public URL returned after an S3 upload completes, and the UPLOAD default for
    // getShareUrl. shareBaseUrl is the SHARE default.
    private final String s3BaseUrl = backendUrl("https://s3.amazonaws.com/pelnedex");
    private final String shareBaseUrl = "https://webapp.example/share";

    // Built once by getUserAgent and then reused for every request that sets a User-Agent header.
    private static String userAgent;
    // With ADM this holds the stored SNS endpoint ARN; otherwise it holds the FCM registration
    // token once the asynchronous fetch has delivered one for a logged-in user.
    private String pushEndpointArn = null;
    // Set while an FCM token request is pending, so repeated getPushToken calls during that time
    // return null instead of starting another request.
    private boolean pushTokenRequested = false;
    // Maps a download URL to 0 while downloadFile is fetching it. Every exit path of downloadFile
    // removes the entry, which releases any other call waiting on the same URL.
    private HashMap downloadStatus;

    // Mutable box that lets fetchAdId's background task store the advertising id after the
    // constructor has already returned.
    class AdIdHolder {
        String adId;

        public String getAdId() {
            return adId;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }
    }

    // getSkinListType turns each value into the type query value, and getCommunitySkins also uses
    // it to choose between the start and front_cursor paging parameters and to decide how keyword
    // is sent.
    public enum ApiSkinType {
        POPULAR, RECENT, FEEDS, PROFILE, HASHTAG
    }

    // Chooses the search mode through getSearchType. Only SKIN sends the q query text.
    public enum SkinType {
        SKIN, USER
    }

    public enum FollowType {
        FOLLOWERS, FOLLOWING
    }

    public enum ShareType {
        SHARE, UPLOAD
    }

    // getReportType maps each value to a path segment. COMMENT additionally nests the report URL
    // under the skin when a comment id is given.
    public enum ReportTarget {
        SKIN, USER, COMMENT
    }

    // success is true only when the server's JSON has "success": true. result can be that JSON
    // body, an {"error":{"message":...}} object built on the client, or null after transport or
    // parse failures.
    public interface ApiCallback {
        void onResult(boolean success, JSONObject result);
    }

    // exception is set only for a missing refresh token or a JSON build failure; a failed network
    // refresh reports false with null.
    public interface RefreshCallback {
        void onResult(boolean success, Exception exception);
    }

    // getInstance runs this constructor. It starts the advertising id lookup right away so that
    // the adid header is ready for later requests.
    public UserSession() {
        downloadStatus = new HashMap();
        fetchAdId();
    }

    /**
     * The setting "backend.url" (a system property such as http://127.0.0.1:8080, read when the base
     * URLs are built) points an outside URL at the stand-in server there, with the URL's host as the
     * first path segment. Without it the URL stays as given.
     */
    public static String backendUrl(String url) {
        String backend = System.getProperty("backend.url");
        if (backend == null || backend.length() == 0) return url;
        return backend + "/" + url.substring(url.indexOf("://") + 3);
    }

    // Static bridge that gives other package classes access to the private errorJson helper of a
    // given session.
    static JSONObject errorJsonFor(UserSession session, String message) {
        return session.errorJson(message);
    }

    // Static bridge to the private sendWithRefresh, so a package class can send a request with the
    // same 401-refresh behaviour.
    static void sendWithRefreshFor(UserSession session, JSONObject reqBody, String method, String requestUrl, ApiCallback callback) {
        session.sendWithRefresh(reqBody, method, requestUrl, callback);
    }

    public void fetchComments(String skinId, String frontCursor, String rearCursor, int limit, ApiCallback callback) {
        getComments(skinId, frontCursor, rearCursor, limit, callback);
    }

    public void getSkinAtWidth(String skinId, int wc, final ApiCallback callback) {
        getSkinWithWc(skinId, wc, callback);
    }

    public void uploadImage(final String filePath, final boolean uploadForShare, final ApiCallback callback) {
        uploadImageToS3(filePath, uploadForShare, callback);
    }

    /**
     * Run at start: a logged-in user without an access token gets one, and an expired token is
     * refreshed, on a worker thread like the callers' requests.
     */
    public void refreshSessionIfNeeded() {
        if (!isLoggedIn()) return;
        // The expiry is stored in epoch seconds and read before the worker thread starts. Its
        // default of -1, which setUserSession also writes on logout, never counts as expired.
        final long expireAt = getPrefs().getLong("CommunityAccessTokenExpireAt", -1);
        new Thread(() -> {
            // A missing token is requested afresh, and a token whose expiry has passed is
            // refreshed. For example, expireAt 5000 with a current time of 5000 s satisfies
            // expireAt <= now and leads to refreshAccessToken.
            if (getAccessToken() == null || getAccessToken().length() == 0) {
                ensureAccessToken();
            } else if (expireAt > 0 && expireAt <= System.currentTimeMillis() / 1000) {
                refreshAccessToken(null);
            }
        }).start();
    }

    // Unlike requestGet, this reports the offline error synchronously on the caller's thread and
    // returns false so the caller can stop. When it returns true, the callback has not been
    // touched.
    private boolean ensureConnected(ApiCallback callback) {
        if (!UserSession.isNetworkAvailable(appContext)) {
            try {
                callback.onResult(false, new JSONObject("{\"error\":{\"message\":\"connection is not reachable\"}}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    // Prefers the id that fetchAdId produced in this run. Otherwise it uses the ADID value
    // persisted by an earlier run, and returns null if neither exists, in which case no adid
    // header is sent.
    private String getAdIdValue() {
        String adidValue = null;
        if (adIdHolder.getAdId() != null && adIdHolder.getAdId().length() > 0) {
            return adIdHolder.getAdId();
        }

        // Get AdId from Previous Value
        SharedPreferences preferences = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);

        if (preferences.contains("ADID")) {
            adidValue = preferences.getString("ADID", null);
        }
        return adidValue;
    }

    // Entry point for every GET: the first 401 answer may trigger one access-token refresh.
    private void requestGet(final String requestUrl, final HashMap getParams, final ApiCallback callback) {
        requestGetInternal(requestUrl, getParams, true, callback);
    }

    // Performs blocking network I/O on the calling thread, yet delivers every outcome, including
    // the offline error, by posting to the main looper. allowRefresh is false for the repeat after
    // a refresh, which caps each call at one retry.
    private void requestGetInternal(final String requestUrl, final HashMap getParams, final boolean allowRefresh, final ApiCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());

        if (!UserSession.isNetworkAvailable(appContext)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onResult(false, new JSONObject("{\"error\":{\"message\":\"connection is not reachable\"}}"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        // A null parameter map is treated as empty. Callers that put the query into requestUrl
        // themselves, such as getSkinWithWc, pass null so that no second "?" is added.
        HashMap params = getParams == null ? new HashMap() : getParams;
        String getParamText = encodeParams(params);
        String fullUrl = requestUrl;
        if (getParamText != null && getParamText.length() > 0) {
            fullUrl += "?" + getParamText;
        }
        Log.d("NetworkManager", "GetData URL : " + fullUrl);

        try {
            URL url = new URL(fullUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");

            // Only requests to the community API are signed. The token covers the URL path without
            // the query string, the epoch-seconds timestamp, the method and, when logged in, the
            // user id, and the server receives the same timestamp in its own header.
            if (fullUrl.contains(apiUrl)) {
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                String path = url.getPath();
                String token;
                if (isLoggedIn()) {
                    token = Native.getInstance().createToken(new String[]{path, timestamp, "GET", this.getUserId()});
                } else {
                    token = Native.getInstance().createToken(new String[]{path, timestamp, "GET"});
                }
                conn.setRequestProperty("timestamp", timestamp);
                conn.setRequestProperty("token", token);
            }

            // Sent on every GET: the hashed ANDROID_ID from getVendorId, which does not depend on
            // login state.
            conn.setRequestProperty("vendorid", UserSession.getVendorId());

            // The Bearer header is attached whenever any access token is stored, even an expired
            // one; an expired token gets a 401, which the branch below turns into a refresh.
            if (getAccessToken() != null) {
                conn.setRequestProperty("Authorization", "Bearer " + getAccessToken());
                DebugLog.logWarning(DebugLog.callerTag(), "RefreshToken get..");
            }

            if (getAdIdValue() != null) {
                conn.setRequestProperty("adid", getAdIdValue());
            }

            conn.setDoInput(true);

            if (getUserId() != null) {
                DebugLog.logWarning(DebugLog.callerTag(), "USER ID : " + getUserId());
                conn.setRequestProperty("userid", getUserId());
            }

            conn.setRequestProperty("User-Agent", getUserAgent());
            conn.setRequestProperty("Accept-Encoding", "identity");

            // getResponseCode is the call that actually sends the request and waits for the status
            // line.
            int statusCode = conn.getResponseCode();

            // The refresh is started from the main looper, and refreshThenGet then repeats this
            // request with allowRefresh false. The refresh call and the repeated GET therefore
            // both run on the main thread.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && allowRefresh) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshThenGet(requestUrl, getParams, callback);
                    }
                });
                return;
            }

            // Only 200 and 301 are read as a body; any other status is logged and reported as
            // false with a null result.
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_MOVED_PERM) {
                String result = "Unknown.. ";
                try {
                    InputStream errorStream = conn.getErrorStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                    result = "";
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        result += line;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                
                Log.d("NetworkManager", "FAIL : " + result);
                
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(false, null);
                    }
                });
            } else {
                String result;
                // getContentLength returns -1 when the server sends no length, as with chunked
                // replies, and then the body is read line by line with newlines added back.
                if (conn.getContentLength() < 0) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        response.append(line + "\n");
                    }

                    rd.close();
                    result = response.toString();
                } else {
                    // With a known length the bytes are copied into a buffer of exactly that size
                    // and decoded with the platform default charset.
                    byte[] buffer = new byte[conn.getContentLength()];
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    int bytesRead = 0, offset = 0;
                    byte[] b = new byte[1024];

                    while ((bytesRead = bis.read(b)) > 0) {
                        System.arraycopy(b, 0, buffer, offset, bytesRead);
                        offset += bytesRead;
                    }

                    result = new String(buffer);
                }

                // Parsing happens on the worker thread, so a body that is not a JSON object ends
                // in the JSONException branch with false and null.
                final JSONObject response = new JSONObject(result);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.logMainThreadDebug("NetworkManager", "NETWORK Get Response : " + response);
                        // The server's success flag decides the boolean, and the body is passed in
                        // both cases so callers can read the error details.
                        if (response.optBoolean("success")) {
                            callback.onResult(true, response);
                        } else {
                            callback.onResult(false, response);
                        }
                    }
                });
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false, null);
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false, null);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false, null);
                }
            });
        } catch (NegativeArraySizeException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false, null);
                }
            });
        }
    }

    // Hashes ANDROID_ID with AppUtils.md5Hash and upper-cases the result. For the same device this
    // gives the upper-case form of getVendorId's value.
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String hashedId = AppUtils.md5Hash(androidId);
        return hashedId.toUpperCase();
    }

    // Keeps the manufacturer from appearing twice. Example: manufacturer "acme" with model "X1"
    // gives "Acme X1", while model "acme X1" already starts with "acme" and becomes "Acme X1"
    // through capitalize alone.
    private String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    // The device token sent at login and logout is the same hashed id as the vendorid header.
    private String getDeviceToken() {
        return getVendorId();
    }

    // Reads the whole reply into memory, using the error stream for any status other than 200, and
    // then overwrites filename with those bytes. Error pages are saved as well, which is why
    // downloadFile later checks whether the file decodes as an image. Any exception yields null.
    private File downloadToFile(HttpURLConnection conn, String filename) {
        try {
            InputStream input = null;
            int statusCode = conn.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                input = conn.getInputStream();
            } else {
                input = conn.getErrorStream();
            }

            File downloadFile = new File(filename);
            BufferedInputStream bin = new BufferedInputStream(input);

            byte[] buff = new byte[8192]; // 2^13bytes = 8Kb.

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int len;
            try {
                while ((len = bin.read(buff)) != -1) {
                    out.write(buff, 0, len);
                }
            } finally {
                bin.close();
            }

            DebugLog.logWarning(DebugLog.callerTag(), "DownloadManager] convert to file : " + downloadFile.getAbsolutePath() + " :: " + out.size());
            DebugLog.logWarning(DebugLog.callerTag(), "DownloadManager] output... : " + out);

            byte[] buffer = out.toByteArray();

            FileOutputStream fos = new FileOutputStream(downloadFile);
            try {
                fos.write(buffer);
            } finally {
                fos.close();
            }
            return downloadFile;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String getPushToken() {
        // The push token is looked up only while nothing is cached; once a value is stored, later
        // calls return it without asking again.
        if (pushEndpointArn == null) {
            if (AppConfig.useAdm) {
                try {
                    // With ADM the value is the endpoint ARN that saveEndpointArn persisted after
                    // createPushEndpoint succeeded.
                    pushEndpointArn = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).getString("NETWORK_ENDPOINT_ARN", null);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // The FCM token arrives asynchronously, so the first call starts the request
                    // and still returns null; login requests made before the listener fires go out
                    // without a registration_token.
                    if (pushTokenRequested) {
                        return null;
                    }

                    pushTokenRequested = true;
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            pushTokenRequested = false;
                            if (!task.isSuccessful()) {
                                DebugLog.logWarning(DebugLog.callerTag(),
                                        "[FCM]Fetching FCM registration token failed : " + task.getException());
                            } else {
                                String registrationId = task.getResult();
                                // The token is kept only if a user is logged in at the moment it
                                // arrives, so a token fetched while logged out is dropped and
                                // requested again on the next call.
                                if (registrationId.length() > 0 && UserSession.getInstance().isLoggedIn()) {
                                    pushEndpointArn = registrationId;
                                }
                            }
                        }
                    });

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    pushTokenRequested = false;
                }
            }
        }
        return pushEndpointArn;
    }

    // A null type, like POPULAR, maps to "popular".
    private String getSkinListType(UserSession.ApiSkinType type) {
        if (type != null) {
            switch (type) {
                case PROFILE:
                    return "profile";
                case RECENT:
                    return "recent";
                case FEEDS:
                    return "feed";
                case HASHTAG:
                    return "taggedskins";
                case POPULAR:
                default:
                    return "popular";
            }
        }
        return "popular";
    }

    // type must not be null, since switching on a null enum throws NullPointerException; the
    // trailing return only satisfies the compiler.
    private String getFollowType(FollowType type) {
        switch (type) {
            case FOLLOWERS:
                return "followers";
            case FOLLOWING:
                return "following";
        }
        return "followers";
    }

    // target must not be null for the same reason as getFollowType.
    private String getReportType(ReportTarget target) {
        switch (target) {
            case SKIN:
                return "skin";
            case USER:
                return "user";
            case COMMENT:
                return "comment";
        }
        return "user";
    }

    private String getSearchType(SkinType skinType) {
        switch (skinType) {
            case SKIN:
                return "search";
            case USER:
                return "profile";
        }
        return "search";
    }

    // Only a non-null value is cached. While logged out, every call reads NETWORK_PREF again, so a
    // user id written there by setUserSession is picked up at once.
    public String getUserId() {
        if (cachedUserId == null) {
            // Get UserId from Previous Value
            SharedPreferences preferences = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
            cachedUserId = preferences.getString("NETWORK_USER_ID", null);
        }
        return cachedUserId;
    }

    // Uses the Application context directly, so it works before initialize or getInstance has set
    // appContext.
    public static String getVendorId() {
        String vendorId = Settings.Secure.getString(Application.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        vendorId = AppUtils.md5Hash(vendorId);
        return vendorId;
    }

    // Runs on AsyncTask's shared executor. When the user limits ad tracking,
    // FileUtils.getDeviceId() is stored in place of the advertising id, and the chosen value is
    // also saved to ADID so the next launch has it before this task finishes. Any exception leaves
    // the holder empty.
    private void fetchAdId() {
        adIdHolder = new AdIdHolder();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = Application.getAppContext();
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        DebugLog.logWarning(DebugLog.callerTag(), "Tracking ID ENABLED" + adIdHolder.getAdId());
                        if (adInfo.getId() != null)
                            adIdHolder.setAdId(adInfo.getId());
                    } else {
                        String adid = FileUtils.getDeviceId();
                        DebugLog.logWarning(DebugLog.callerTag(), "Tracking ID Generated " + adid);
                        adIdHolder.setAdId(adid);
                    }

                    SharedPreferences pref = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);

                    if (adIdHolder.getAdId() != null) {
                        pref.edit().putString("ADID", adIdHolder.getAdId()).commit();
                    }

                    DebugLog.logWarning(DebugLog.callerTag(), "Tracking ID " + adIdHolder.getAdId());

                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // The whole method is synchronized, so only one instance is created. appContext is filled here
    // as well, because several instance methods use it without checking for null.
    public synchronized static UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        if (appContext == null) {
            appContext = Application.getAppContext();
        }

        // Relaxes StrictMode for the thread that called getInstance. The blocking network helpers
        // in this class may then run on whichever thread obtained the instance.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        return instance;
    }

    // A network that is still connecting also counts. This only says a network exists, not that
    // the server answers.
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    // Entry point for POST, PUT and DELETE: like requestGet, one 401 may trigger a refresh before
    // the request is repeated.
    private void sendWithRefresh(final JSONObject reqBody, final String method, final String requestUrl, final ApiCallback callback) {
        sendRequest(reqBody, method, requestUrl, true, callback);
    }

    // Runs from refreshAccessToken's callback, which is already on the main thread, so a failed
    // refresh reports directly instead of posting again.
    private void onRefreshGetResult(final String requestUrl, final HashMap getParams, final ApiCallback callback,
        boolean success, Exception exception) {
        if (success) {
            requestGetInternal(requestUrl, getParams, false, callback);
        } else {
            callback.onResult(false, null);
        }
    }

    // Blocking counterpart of requestGetInternal for any method with an optional JSON body. Every
    // result is posted to the main looper, and allowRefresh false is used both for the repeat
    // after a refresh and for the refresh call itself.
    private void sendRequest(final JSONObject reqBody, final String method, final String requestUrl, final boolean allowRefresh, final ApiCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());

        if (!UserSession.isNetworkAvailable(appContext)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onResult(false, new JSONObject("{\"error\":{\"message\":\"connection is not reachable\"}}"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        try {
            URL url = new URL(requestUrl);

            String body = null;
            if (reqBody != null) {
                body = reqBody.toString();
                Log.d("NetworkManager", "BODY " + body + "LENGTH : " + body.length() + ", " + body.getBytes("UTF-8").length);
            }

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(10000);
            conn.setRequestMethod(method);

            Log.d("NetworkManager", method + "] URL : " + requestUrl);

            // The userid header comes before the signature headers and is sent to any host
            // whenever a user is logged in.
            if (getUserId() != null) {
                conn.setRequestProperty("userid", getUserId());
            }

            // Same signing scheme as for GET, but the signature covers the actual method, so a
            // token made for POST does not match a DELETE on the same path.
            if (requestUrl.contains(apiUrl)) {
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                String path = url.getPath();
                String token;
                if (isLoggedIn()) {
                    token = Native.getInstance().createToken(new String[]{path, timestamp, method, this.getUserId()});
                } else {
                    token = Native.getInstance().createToken(new String[]{path, timestamp, method});
                }
                conn.setRequestProperty("timestamp", timestamp);
                conn.setRequestProperty("token", token);
            }

            conn.setRequestProperty("vendorid", UserSession.getVendorId());

            if (getAccessToken() != null) {
                conn.setRequestProperty("Authorization", "Bearer " + getAccessToken());
                DebugLog.logWarning(DebugLog.callerTag(), "RefreshToken send..");
            }

            if (getAdIdValue() != null) {
                conn.setRequestProperty("adid", getAdIdValue());
            }

            conn.setRequestProperty("Accept-Encoding", "identity");

            // DELETE requests carry no body and only get a form content type. POST and PUT write
            // the JSON body with its exact UTF-8 byte length, and a null body sends only headers.
            if (method.equalsIgnoreCase("DELETE")) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("User-Agent", getUserAgent());

                if (body != null) {
                    byte[] postData = body.getBytes(StandardCharsets.UTF_8);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Content-Length", Integer.toString(postData.length));

                    OutputStream os = conn.getOutputStream();
                    os.write(postData);
                    os.flush();
                }
            }

            final int statusCode = conn.getResponseCode();

            // Same single-retry rule as for GET, passing the original body and method on to
            // refreshThenPost.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && allowRefresh) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshThenPost(reqBody, method, requestUrl, callback);
                    }
                });
                return;
            }

            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_MOVED_PERM) {
                try {
                    InputStream errorStream = conn.getErrorStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                    String result = "";
                    String line;

                    while ((line = reader.readLine()) != null) {
                        result += line;
                    }
                    Log.d("NetworkManager", "FAIL : " + result);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(false, null);
                        }
                    });

                } catch (NullPointerException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(false, null);
                        }
                    });
                }
            } else {
                String result;

                if (conn.getContentLength() < 0) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        response.append(line + "\n");
                    }
                    rd.close();
                    result = response.toString();
                } else {
                    int bufLen = conn.getContentLength();

                    if (bufLen < 0) {
                        bufLen = 8192;
                    }

                    byte[] buffer = new byte[bufLen];
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    int bytesRead = 0, offset = 0;
                    byte[] b = new byte[1024];

                    // Read errors while filling the fixed-length buffer are reported as a failure
                    // right away, and the method returns before any parsing.
                    try {
                        while ((bytesRead = bis.read(b)) > 0) {
                            System.arraycopy(b, 0, buffer, offset, bytesRead);
                            offset += bytesRead;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(false, null);
                            }
                        });
                        return;
                    }
                    result = new String(buffer);
                }

                final JSONObject response = new JSONObject(result);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.logMainThreadDebug("NetworkManager", "NETWORK Post Response : " + response);
                        // As for GET, the body's success flag decides the boolean and the JSON is
                        // forwarded either way.
                        if (response.optBoolean("success")) {
                            callback.onResult(true, response);
                        } else {
                            callback.onResult(false, response);
                        }
                    }
                });
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false, null);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false, null);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false, null);
                }
            });
        }
    }

    // Refreshes the access token, then lets onRefreshGetResult repeat the GET once with refreshing
    // turned off.
    private void refreshThenGet(final String requestUrl, final HashMap getParams, final ApiCallback callback) {
        refreshAccessToken((success, ex) -> onRefreshGetResult(requestUrl, getParams, callback, success, ex));
    }

    // Fills the static app and device fields. Example: versionName "1.2" with versionCode 34 gives
    // appVersion "1.2.34". If the package lookup fails, appVersion stays null and the user agent
    // shows "null" there.
    private void loadAppInfo(Context context) {
        appName = context.getString(StringResources.app_name);
        try {
            packageName = context.getPackageName();
            DebugLog.logWarning(DebugLog.callerTag(), "PackageName :: " + packageName);
            appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName + "." + context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        deviceModel = getDeviceModel();
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
    }

    // Counterpart of onRefreshGetResult for requests with a method and body: a successful refresh
    // repeats the same request once with refreshing turned off.
    private void onRefreshPostResult(final JSONObject reqBody, final String method, final String requestUrl, final ApiCallback callback,
        boolean success, Exception exception) {
        if (success) {
            sendRequest(reqBody, method, requestUrl, false, callback);
        } else {
            callback.onResult(false, null);
        }
    }

    // Refreshes the access token, then lets onRefreshPostResult repeat the original request.
    private void refreshThenPost(final JSONObject reqBody, final String method, final String requestUrl, final ApiCallback callback) {
        refreshAccessToken((success, ex) -> onRefreshPostResult(reqBody, method, requestUrl, callback, success, ex));
    }

    // Builds the same {"error":{"message":...}} shape as the offline reply. org.json accepts the
    // single quotes, and null is returned when the text cannot be parsed.
    private JSONObject errorJson(String message) {
        try {
            return new JSONObject("{'error':{'message':'" + message + "'}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // PREF_PELNEDEX holds the access and refresh tokens and the profile data, while the user id
    // and push ids live in NETWORK_PREF.
    private SharedPreferences getPrefs() {
        if (appContext == null) {
            appContext = Application.getAppContext();
        }

        return appContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
    }

    // Every key and value must be a String, since both are cast; a null becomes an empty string.
    // Example: {"type":"popular","width":"64"} gives "type=popular&width=64" (order follows
    // HashMap iteration), and the leading "&" of the first pair is removed.
    private String encodeParams(HashMap params) {
        String param = "";

        try {
            Iterator i = params.entrySet().iterator();

            while (i.hasNext()) {
                HashMap.Entry p = (HashMap.Entry) i.next();
                String key = (String) p.getKey();
                String value = (String) p.getValue();

                param += "&" + URLEncoder.encode(key != null ? key : "", "UTF-8") + "=" +
                        URLEncoder.encode(value != null ? value : "", "UTF-8");
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return param.startsWith("&") ? param.substring(1) : param;
    }

    // Any error, even an Error thrown by the SDK, becomes null, which refreshCredentials treats as
    // credentials that need a refresh.
    private Date getCredentialsExpiration(CognitoCachingCredentialsProvider credProvider) {
        if (credProvider != null) {
            try {
                return credProvider.getSessionCredentitalsExpiration();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    // Blocking POST used only to request uploader credentials. It returns the parsed reply or null
    // for any failure or status other than 200 or 301, and it sends neither Bearer, vendorid nor
    // adid headers. reqBody must not be null.
    private JSONObject syncRequest(JSONObject reqBody, String method, String requestUrl) {
        JSONObject json = null;

        try {
            URL url = new URL(requestUrl);
            String body = reqBody.toString();

            Log.d("NetworkManager", "Sync BODY " + body + "LENGTH : " + body.length() + ", " + body.getBytes("UTF-8").length);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(10000);
            conn.setRequestMethod(method);

            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setRequestProperty("User-Agent", getUserAgent());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Length", Integer.toString(body.getBytes("UTF-8").length));

            if (requestUrl.contains(apiUrl)) {
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                String path = url.getPath();
                String token;
                if (isLoggedIn()) {
                    token = Native.getInstance().createToken(new String[]{path, timestamp, method, this.getUserId()});
                } else {
                    token = Native.getInstance().createToken(new String[]{path, timestamp, method});
                }
                conn.setRequestProperty("timestamp", timestamp);
                conn.setRequestProperty("token", token);
            }

            conn.setRequestProperty("Accept-Encoding", "identity");

            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.flush();

            int statusCode = conn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_MOVED_PERM) {
                InputStream errorStream = conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                String result = "";
                String line;

                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                Log.d("NetworkManager", "FAIL : " + result);
            } else {
                String result = null;

                if (conn.getContentLength() < 0) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        response.append(line + "\n");
                    }
                    rd.close();
                    result = response.toString();
                } else {
                    byte[] buffer = new byte[conn.getContentLength()];
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    int bytesRead = 0, offset = 0;
                    byte[] b = new byte[1024];

                    while ((bytesRead = bis.read(b)) > 0) {
                        System.arraycopy(b, 0, buffer, offset, bytesRead);
                        offset += bytesRead;
                    }
                    result = new String(buffer);
                }

                json = new JSONObject(result);
                if (json != null) {
                    Log.d("NetworkManager", "Sync Response : " + json);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    // Uploads the file to skins/<imageHash>.png first and then POSTs the publish call for that
    // skin and hash. The caller's callback receives either the upload failure or the publish
    // response.
    private void uploadAndPublishSkin(final String imagePath, final String skinId, final String imageHash, final ApiCallback callback) {
        try {
            uploadToS3(imagePath, "skins", imageHash, new ApiCallback() {
                @Override
                public void onResult(boolean success, JSONObject result) {
                    if (!success) {
                        callback.onResult(false, null);
                    } else {
                        DebugLog.logWarning(DebugLog.callerTag(), "Success to upload image");

                        String httpUrl = apiUrl + "/skin/" + skinId + "/publish/" + imageHash;
                        sendWithRefresh(null, "POST", httpUrl, callback);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(false, null);
        }
    }

    // Runs the blocking HTTP upload on a new thread and posts the result to the main looper. On
    // success it delivers {"RESULT": url}, the same shape the S3 progress listeners produce.
    private void uploadFileFallback(final String filePath, final String bucket, final ApiCallback callback) {
        // The upload runs on a worker thread
        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = uploadBitmapToBucket(filePath, bucket);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            callback.onResult(false, null);
                        } else {
                            Map<String, String> response = new HashMap<String, String>();
                            response.put("RESULT", result);
                            JSONObject json = new JSONObject(response);
                            Log.d("NetworkManager", "Upload Complete " + json);
                            callback.onResult(true, json);
                        }
                    }
                });
            }
        });
        uploadThread.start();
    }

    public String getCommunityUserName() {
        return appContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_COMMUNITY_USER_NAME", null);
    }

    public String getCurrentUserId() {
        return getUserId();
    }

    // Blocking. The cached Amazon config is tried first (getAmazonConfigs fetches and stores it if
    // needed), and if that yields no map, the config is fetched again and parsed directly. The
    // expected shape is {"blockedskins":{"hashes":[...]}}. If parsing fails, the field stays null
    // and the next call tries again.
    public List getBlockedSkinHashes() {
        if (blockedSkinHashes == null) {
            String amazonJson;
            Map amazonMap = getAmazonConfigs();

            if (amazonMap == null) {
                amazonJson = UserSession.getInstance().fetchAmazonConfig();
                JSONArray jsonArray;

                try {
                    JSONObject obj = new JSONObject(amazonJson);
                    jsonArray = obj.optJSONObject("blockedskins").getJSONArray("hashes");

                    List hashes = new ArrayList();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        hashes.add(jsonArray.getString(i));
                    }

                    UserSession.getInstance().setBlockedSkinHashes(hashes);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else {
                if (amazonMap.containsKey("blockedskins")) {
                    Map skinHashes = (Map) amazonMap.get("blockedskins");
                    if (skinHashes.containsKey("hashes")) {
                        // The hashes list from JsonUtils.toMap is cast to ArrayList and then
                        // copied by setBlockedSkinHashes.
                        setBlockedSkinHashes((ArrayList) skinHashes.get("hashes"));
                    }
                }
            }
        }
        return blockedSkinHashes;
    }

    public void getSkin(String skinId, final ApiCallback callback) {
        // A null or empty skinId ends the call without invoking the callback; only the offline
        // case reports back.
        if (ensureConnected(callback) && skinId != null && skinId.length() != 0) {
            try {
                String httpUrl = apiUrl + "/skin/" + URLEncoder.encode(skinId, "utf-8");
                requestGet(httpUrl, null, callback);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                callback.onResult(false, null);
            }
        }
    }

    public void getSkinWithWc(String skinId, int wc, final ApiCallback callback) {
        if (ensureConnected(callback) && skinId != null && skinId.length() != 0) {
            try {
                // The skin id is URL-encoded before it goes into the path, but wc is appended
                // directly, so requestGet receives null parameters to avoid a second "?".
                String httpUrl = apiUrl + "/skin/" + URLEncoder.encode(skinId, "utf-8") + "?wc=" + wc;
                requestGet(httpUrl, null, callback);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                callback.onResult(false, null);
            }
        }
    }

    // Covers a logged-in user who has no access token. The refresh POST sends only grant_type, and
    // on success it stores the access token, the refresh token and the expiry. Failures are
    // ignored, and a 401 here first runs refreshAccessToken through sendWithRefresh.
    public void ensureAccessToken() {
        if ((getAccessToken() == null || getAccessToken().length() == 0) && getUserId() != null) {
            DebugLog.logWarning(DebugLog.callerTag(), "RefreshToken check already login user");
            try {
                JSONObject body = new JSONObject();
                body.put("grant_type", "refresh_token");

                sendWithRefresh(body, "POST", apiUrl + "/auth/token/refresh", new ApiCallback() {
                    @Override
                    public void onResult(boolean success, JSONObject result) {
                        if (success && result != null && result.has("data")) {
                            JSONObject data = result.optJSONObject("data");
                            DebugLog.logWarning(DebugLog.callerTag(), "RefreshToken check already login user result received");
                            String accessToken = data.optString("access_token", null);
                            String refreshToken = data.optString("refresh_token", null);
                            long expiresIn = data.optLong("access_token_expires_in", 0);
                            if (accessToken != null && accessToken.length() > 0) {
                                saveAccessToken(accessToken);
                            }
                            if (refreshToken != null && refreshToken.length() > 0) {
                                saveRefreshToken(refreshToken);
                            }
                            if (expiresIn > 0) {
                                // The expiry is stored in epoch seconds. Example: a current time
                                // of 1000 s and access_token_expires_in 3600 give expireAt 4600,
                                // which refreshSessionIfNeeded later compares with the clock.
                                long expireAt = System.currentTimeMillis() / 1000 + expiresIn;
                                saveAccessTokenExpiry(expireAt);
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void verifyPlayIntegrity(String integrityToken, String installer, String signature, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        try {
            JSONObject body = new JSONObject();
            // A null integrity token is sent as an empty string and a null installer as "unknown",
            // so the body always has both fields.
            body.put("integrity_token", integrityToken != null ? integrityToken : "");
            body.put("installer", installer == null ? "unknown" : installer);
            Context context = appContext;
            body.put("package", context != null ? context.getPackageName() : packageName);
            // Unlike appVersion, which comes from the package manager, version_name and
            // version_code are fixed constants here.
            body.put("version_name", "6.5.26");
            body.put("version_code", 256);
            if (signature != null && signature.length() > 0) {
                body.put("signature", signature.trim());
            }
            String httpUrl = apiUrl + "/integrity/play";
            DebugLog.logWarning(DebugLog.callerTag(), "[PlayIntegrity] POST " + httpUrl + " tokenLen="
                    + (integrityToken != null ? integrityToken.length() : 0)
                    + " hasSig=" + (signature != null && signature.length() > 0));
            sendWithRefresh(body, "POST", httpUrl, callback);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResult(false, null);
            }
        }
    }

    // keyword is sent only for HASHTAG (as tag) and PROFILE (as username); for other types it is
    // ignored.
    public void getCommunitySkins(String userId, String keyword, ApiSkinType type, int width, String cursor, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String httpUrl = apiUrl + "/skins";
        HashMap getParams = new HashMap();

        if (userId != null) getParams.put("userid", userId);

        if (keyword != null) {
            if (type == ApiSkinType.HASHTAG) {
                getParams.put("tag", keyword);
            } else if (type == ApiSkinType.PROFILE) {
                getParams.put("username", keyword);
            }
        }

        if (width > 0) getParams.put("width", String.valueOf(width));
        getParams.put("type", getSkinListType(type));

        if (cursor != null) {
            // Popular listings page with start, and every other type pages with front_cursor.
            if (type == ApiSkinType.POPULAR) {
                getParams.put("start", cursor);
            } else {
                getParams.put("front_cursor", cursor);
            }
        }

        SharedPreferences sharedPreferences = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        boolean hideKeyword = sharedPreferences.getBoolean("PREF_MODERATION_DEFAULT_KEYWORD_HIDE_SKIN", false);
        boolean delaySkin = sharedPreferences.getBoolean("PREF_MODERATION_DELAY_SKIN", false);

        // The two moderation preferences combine into the cf value: hide only gives "1", delay
        // only gives "2", both give "3", and neither leaves cf out.
        if (hideKeyword && !delaySkin) {
            getParams.put("cf", "1");
        } else if (!hideKeyword && delaySkin) {
            getParams.put("cf", "2");
        } else if (hideKeyword && delaySkin) {
            getParams.put("cf", "3");
        }

        DebugLog.logWarning(DebugLog.callerTag(), "GetCommunitySkins Params : " + getParams);
        requestGet(httpUrl, getParams, callback);
    }

    // The login and null-params checks run before any connectivity check, and they report
    // synchronously with a client-built error JSON.
    public void deactivateUser(HashMap params, final ApiCallback callback) {
        if (getUserId() == null) {
            callback.onResult(false, errorJson("Unauthorized."));
            return;
        }
        if (params == null) {
            callback.onResult(false, errorJson("Bad request."));
            return;
        }
        String httpUrl = apiUrl + "/user/state/deactivate";
        sendWithRefresh(new JSONObject(params), "PUT", httpUrl, callback);
    }

    public void getLikedSkins(String userId, String frontCursor, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String httpUrl = apiUrl + "/user/" + userId + "/skins/liked";
        HashMap getParams = new HashMap();

        if (frontCursor != null) getParams.put("front_cursor", frontCursor);
        requestGet(httpUrl, getParams, callback);
    }

    public String encodeUri(String value) {
        return Uri.encode(value);
    }

    // q is added only for SKIN, and start only when it is positive, so a first page sends no
    // start.
    public void searchSkins(String userId, String userName, String query, int width, SkinType type, int start, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String httpUrl = apiUrl + "/skins";
        HashMap getParams = new HashMap();

        if (userId != null) getParams.put("userid", userId);
        if (userName != null) getParams.put("username", userName);
        if (width > 0) getParams.put("width", String.valueOf(width));
        getParams.put("type", getSearchType(type));
        if (type == SkinType.SKIN) getParams.put("q", query);
        if (start > 0) getParams.put("start", String.valueOf(start));
        requestGet(httpUrl, getParams, callback);
    }

    public void getFeaturedSkins(int width, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String httpUrl = apiUrl + "/skins/featured";
        HashMap getParams = new HashMap();

        if (width > 0) getParams.put("start", String.valueOf(width));
        requestGet(httpUrl, getParams, callback);
    }

    public void getFollowList(String userId, UserSession.FollowType type, String frontCursor, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String followType = getFollowType(type);

        String httpUrl = apiUrl + "/user/" + userId +  "/" + followType;
        HashMap getParams = new HashMap();

        if (frontCursor != null) getParams.put("front_cursor", frontCursor);
        requestGet(httpUrl, getParams, callback);
    }

    public void getSkinLikes(String skinId, String cursor, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String httpUrl = apiUrl + "/skin/" + skinId + "/likes";
        HashMap getParams = new HashMap();

        if (cursor != null) getParams.put("front_cursor", cursor);
        requestGet(httpUrl, getParams, callback);
    }

    // The caller's map goes straight into encodeParams, so every value must already be a String.
    public void generateSkins(HashMap getParams, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String httpUrl = apiUrl + "/skins/generations";
        requestGet(httpUrl, getParams, callback);
    }

    // Blocking, and it is the only method that reads mcSkinsUrl/config. The skinsrc field holds
    // the list as JSON text, which Gson parses into a raw List. A failed attempt leaves the field
    // null and returns null, so the next call tries again.
    public List fetchSkinSources() {
        if (skinSources != null) return skinSources;
        if (!UserSession.isNetworkAvailable(appContext)) return null;
        String urlText = mcSkinsUrl + "/config";

        try {
            URL url = new URL(urlText);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("User-Agent", getUserAgent());
            conn.setRequestProperty("Accept-Encoding", "identity");

            int statusCode = conn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_MOVED_PERM) {
                InputStream errorStream = conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                String result = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                Log.d("NetworkManager", "FAIL : " + result);
            } else {
                String result = null;
                if (conn.getContentLength() < 0) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();

                    while ((line = rd.readLine()) != null) {
                        response.append(line + "\n");
                    }
                    rd.close();
                    result = response.toString();

                } else {
                    byte[] buffer = new byte[conn.getContentLength()];
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    int bytesRead = 0, offset = 0;
                    byte[] b = new byte[1024];

                    while ((bytesRead = bis.read(b)) > 0) {
                        System.arraycopy(b, 0, buffer, offset, bytesRead);
                        offset += bytesRead;
                    }
                    result = new String(buffer);
                }

                if (result != null) {
                    JSONObject json = new JSONObject(result);
                    Log.d("NetworkManager", "Config Response : " + json);
                    // optString gives an empty string rather than null when skinsrc is missing.
                    String skinSrcString = json.optString("skinsrc");

                    if (skinSrcString != null) {
                        skinSources = new Gson().fromJson(skinSrcString, List.class);
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return skinSources;
    }

    // A non-empty value in AppConfig overrides each default. SHARE falls back to shareBaseUrl and
    // every other type to the S3 base.
    public String getShareUrl(ShareType type) {
        if (type == ShareType.SHARE) {
            if (AppConfig.shareUrl == null || AppConfig.shareUrl.length() == 0) {
                return shareBaseUrl;
            } else {
                return AppConfig.shareUrl;
            }
        }
        if (AppConfig.s3Url == null || AppConfig.s3Url.length() == 0) {
            return s3BaseUrl;
        } else {
            return AppConfig.s3Url;
        }
    }

    // Each step runs only while its value is still unset, so calling this again is cheap once
    // setup has finished. setupAws may block for a network round trip and up to four 5-second
    // sleeps, so it must not run on the UI thread.
    public void initialize(Context context) {
        if (appContext == null) {
            appContext = context;
        }

        // clientId prefers the logged-in user id and falls back to the upper-cased hashed device
        // id.
        if (clientId == null) {
            clientId = getUserId();
            if (clientId == null) {
                clientId = getDeviceId(context);
            }
        }

        if (identityId == null && identityToken == null) {
            refreshAttempts = 0;
            setupAws(context);
        }
    }

    public void likeSkin(String userId, String skinId, boolean like, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        HashMap params = new HashMap<>();
        String action = like ? "like" : "unlike";
        params.put("action", action);
        // The analytics event is recorded before the request is sent, whether or not the request
        // succeeds.
        AnalyticsTracker.getInstance().trackEvent("LIKE_ACTION", params);

        String httpUrl = apiUrl + "/skin/" + skinId + "/like";
        if (like) {
            sendWithRefresh(null, "POST", httpUrl, callback);
        } else {
            sendWithRefresh(null, "DELETE", httpUrl, callback);
        }
    }

    // A null userId logs the user out everywhere, clearing stored tokens and profile preferences
    // and signing out of Facebook, Google sign-in and OneSignal. A non-null id is stored and
    // registered with FCM and OneSignal. In both cases the static caches and NetworkManager are
    // updated at the end.
    public void setUserSession(String userId) {
        SharedPreferences sharedUserInfo = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        if (userId == null) {
            // Passing null to putString removes the key, and an expiry of -1 matches the default
            // that refreshSessionIfNeeded reads as not expired.
            saveAccessToken(null);
            saveRefreshToken(null);
            saveAccessTokenExpiry(-1);

            sharedUserInfo.edit().remove("NETWORK_USER_ID").commit();
            appContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_COMMUNITY_USER_NAME").commit();
            appContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_COMMUNITY_USER_AVATAR_URL").commit();
            appContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_COMMUNITY_USER_BIO").commit();
            appContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_COMMUNITY_USER_INFO").commit();
            appContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_COMMUNITY_LOGIN_WITH_FB").commit();
            appContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_COMMUNITY_LOGIN_PROVIDER").commit();

            LoginManager loginManager = LoginManager.getInstance();
            if (loginManager != null) {
                loginManager.logOut();
            }

            try {
                // Google sign-out and its failure alert run inside a try block, so a failure here
                // does not stop the rest of the logout.
                GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(appContext)
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                DebugLog.logWarning(DebugLog.callerTag(), "GOOGLE] connect failed : " + connectionResult.getErrorMessage());
                                Dialogs.showAlert(appContext, "Failed to Login", connectionResult.getErrorMessage());
                            }
                        })
                        .addApi(Auth.GOOGLE_SIGN_IN_API)
                        .build();
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // In One Signal, Logout Current User
            com.onesignal.OneSignal.logout();
            DebugLog.logWarning(DebugLog.callerTag(), "OneSignal] Logout.. ");

        } else {
            sharedUserInfo.edit().putString("NETWORK_USER_ID", userId).commit();

            MainActivity.fetchFcmToken();
            
            // In One Signal, Login with Current User
            com.onesignal.OneSignal.login(userId);
            DebugLog.logWarning(DebugLog.callerTag(), "OneSignal] Login " + userId);
        }

        // cachedUserId is set only after the preference write, so isLoggedIn switches state at the
        // end; for a logout, clientId becomes null until initialize or an upload fills it again.
        cachedUserId = userId;
        clientId = userId;
        NetworkManager.instance().LoginSetUserId(userId);
    }

    // One endpoint serves both sign-up (create true) and sign-in. The email is trimmed and the
    // password is sent only as an MD5 of the password plus a fixed salt, the same scheme that
    // updateAccount and claimUsername use.
    public void signUp(String email, String password, boolean create, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        HashMap params = new HashMap();
        String httpUrl = apiUrl + "/user/session";
        params.put("signup", create);
        params.put("email", email.trim());

        String deviceToken = getDeviceToken();
        if (deviceToken != null) {
            params.put("device_token", deviceToken);
            // getPushToken may be called up to three times here. The push field name follows
            // AppConfig.useAdm: endpoint_arn for ADM, registration_token for FCM.
            if (getPushToken() != null) {
                if (AppConfig.useAdm) {
                    params.put("endpoint_arn", getPushToken());
                } else {
                    params.put("registration_token", getPushToken());
                }
            }
        }

        params.put("password", AppUtils.md5Hash(password + "<PASSWORD_SALT>"));
        sendWithRefresh(new JSONObject(params), "POST", httpUrl, callback);
    }

    // Login with a social provider's access token. expiresAt is sent as a number exactly as the
    // caller gives it, and push fields are attached the same way as in signUp.
    public void loginWithAccessToken(String userId, String accessToken, double expiresAt, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        HashMap params = new HashMap();
        String httpUrl = apiUrl + "/user/session";
        params.put("userid", userId);
        params.put("access_token", accessToken);
        params.put("expires_at", expiresAt);

        String deviceToken = getDeviceToken();
        if (deviceToken != null) {
            params.put("device_token", deviceToken);
            if (getPushToken() != null) {
                if (AppConfig.useAdm) {
                    params.put("endpoint_arn", getPushToken());
                } else {
                    params.put("registration_token", getPushToken());
                }
            }
        }
        sendWithRefresh(new JSONObject(params), "POST", httpUrl, callback);
    }

    public void loginWithIdToken(String userId, String idToken, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        HashMap params = new HashMap();
        String httpUrl = apiUrl + "/user/session";
        // userId is optional here; without it the server has only the ID token to identify the
        // user.
        if (userId != null) {
            params.put("userid", userId);
        }
        params.put("id_token", idToken);

        String deviceToken = getDeviceToken();
        if (deviceToken != null) {
            params.put("device_token", deviceToken);
            if (getPushToken() != null) {
                if (AppConfig.useAdm) {
                    params.put("endpoint_arn", getPushToken());
                } else {
                    params.put("registration_token", getPushToken());
                }
            }
        }
        sendWithRefresh(new JSONObject(params), "POST", httpUrl, callback);
    }

    // Built once and then reused. Example: with app name "App", version "1.2.34", device "Acme X1"
    // and Android 14, the result is App/1.2.34 (Acme X1; Android 14; com.dalsabex.pelnedex).
    public String getUserAgent() {
        if (userAgent == null || userAgent.length() == 0) {
            if (appContext == null) {
                appContext = Application.getAppContext();
            }
            if (userAgent == null) {
                if (appName == null || appVersion == null || deviceModel == null || osName == null || osVersion == null) {
                    loadAppInfo(appContext);
                }
                userAgent = appName + "/" + appVersion + " (" + deviceModel + "; " + osName + " " + osVersion + "; " + packageName + ")";
            }
            DebugLog.logWarning(DebugLog.callerTag(), "UserAgent " + userAgent);
        }
        return userAgent;
    }

    // A null userId is reported synchronously as false. The push token, or else the device token,
    // is appended to the query string without encoding, so the server can unregister this device's
    // push target.
    public void logoutUser(String userId, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        if (userId == null) {
            callback.onResult(false, null);
            return;
        }
        String httpUrl = apiUrl + "/user/" + userId + "/session";

        String deviceToken = getDeviceToken();
        if (deviceToken != null) {
            if (getPushToken() != null) {
                if (AppConfig.useAdm) {
                    httpUrl += "?endpoint_arn=" + getPushToken();
                } else {
                    httpUrl += "?registration_token=" + getPushToken();
                }
            } else {
                httpUrl += "?device_token=" + deviceToken;
            }
        }
        sendWithRefresh(null, "DELETE", httpUrl, callback);
    }

    // There is no connectivity check here; offline is reported by sendRequest on the main thread.
    // On success the returned data is stored as the user info, a provider of "google" or "fb" is
    // saved as "google" or "facebook", and other providers leave the preference unchanged. The
    // caller always receives the original result afterwards.
    public void migrateUser(Map params, final ApiCallback callback) {
        String httpUrl = apiUrl + "/user/migrate";
        sendWithRefresh(new JSONObject(params), "POST", httpUrl, new ApiCallback() {
            @Override
            public void onResult(boolean success, JSONObject result) {
                if (success) {
                    try {
                        SharedPreferences sharedUserInfo = appContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE );

                        if (result.has("data")) {
                            JSONObject resultData = result.getJSONObject("data");
                            DebugLog.logWarning(DebugLog.callerTag(), "[MIGRATE] result :: " + resultData);

                            sharedUserInfo.edit().putString("PREF_COMMUNITY_USER_INFO", resultData.toString()).commit();

                            if (resultData.has("provider")) {
                                if (resultData.getString("provider").equalsIgnoreCase("google")) {
                                    sharedUserInfo.edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "google").commit();
                                } else if (resultData.getString("provider").equalsIgnoreCase("fb")) {
                                    sharedUserInfo.edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "facebook").commit();
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (callback != null) {
                    callback.onResult(success, result);
                }
            }
        });
    }

    // Fire-and-forget view counter: the empty callback ignores both success and failure.
    public void recordSkinView(String skinId) {
        String httpUrl = apiUrl + "/skin/" + skinId + "/view";
        sendWithRefresh(null, "POST", httpUrl, new ApiCallback() {
            @Override
            public void onResult(boolean success, JSONObject result) {
            }
        });
    }

    public void refreshCredentials() {
        try {
            // The whole check-and-refresh sequence runs under the lock, and the outer catch only
            // logs, so callers continue with whatever credentials the provider holds.
            synchronized (lock) {
                Context context = Application.getAppContext();

                if (credentialsProvider == null) {
                    credentialsProvider = new CognitoCachingCredentialsProvider(
                            context,
                            CognitoProvider.getInstance(),
                            Regions.US_EAST_1
                    );
                }

                // Ensure provider holds the latest cached token and identity
                CognitoProvider.getInstance().setToken(identityToken);
                CognitoProvider.getInstance().setIdentityId(identityId);

                // Check client-side expiration
                Date exp = getCredentialsExpiration(credentialsProvider);
                long now = System.currentTimeMillis();
                boolean needsRefresh = true;
                if (exp != null) {
                    long diff = exp.getTime() - now;
                    // Example: an expiry 90 s away gives diff 90000 ms, below 120000, so a refresh
                    // runs; an expiry 5 minutes away returns early without any network call.
                    if (diff > 2 * 60 * 1000) { // valid if more than 2 minutes remain
                        needsRefresh = false;
                        DebugLog.logWarning(DebugLog.callerTag(),
                                "Valid creds. Exp=" + exp + " (" + diff + "ms left)");
                    }
                }

                if (!needsRefresh) {
                    return;
                }

                // Clear cached credentials, refresh the identity provider, then refresh the credentials
                try {
                    // The cached session is cleared first so that refresh has to obtain new
                    // credentials with the identity pushed just below, instead of returning the
                    // cached ones.
                    credentialsProvider.clear();

                    try {
                        CognitoProvider.getInstance().refresh();
                    } catch (Exception ignore) {
                        // Provider refresh failures are ignored here
                    }

                    // Ensure any newly set token/identity are in provider
                    CognitoProvider.getInstance().setToken(identityToken);
                    CognitoProvider.getInstance().setIdentityId(identityId);
                    credentialsProvider.refresh();
                    DebugLog.logWarning(DebugLog.callerTag(),
                            "Refreshed. Exp=" + credentialsProvider.getSessionCredentitalsExpiration());
                } catch (ExpiredTokenException | NotAuthorizedException ex) {
                    // Hard reset: recreate provider and retry once
                    DebugLog.logWarning(DebugLog.callerTag(), "Auth error on refresh. Re-init and retry once." + ex);
                    credentialsProvider.clear();
                    // The rebuilt provider replaces the field under the lock, so later uploads use
                    // the new instance; if this second refresh also fails, the outer catch logs
                    // it.
                    credentialsProvider = new CognitoCachingCredentialsProvider(
                            context,
                            CognitoProvider.getInstance(),
                            Regions.US_EAST_1
                    );
                    CognitoProvider.getInstance().setToken(identityToken);
                    CognitoProvider.getInstance().setIdentityId(identityId);
                    credentialsProvider.refresh();
                    DebugLog.logWarning(DebugLog.callerTag(),
                            "Reinitialized. Exp=" + credentialsProvider.getSessionCredentitalsExpiration());
                }
            }
        } catch (Exception e) {
            DebugLog.logWarning(DebugLog.callerTag(), "RefreshProvider exception " + e);
        }
    }

    public void deleteComment(String skinId, String commentId, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String httpUrl = apiUrl + "/skin/" + skinId + "/comment/" + commentId;
        sendWithRefresh(null, "DELETE", httpUrl, callback);
    }

    // The URL has the form /<type>/<id>/report, except that a COMMENT with a comment id nests
    // under /skin/<id>/comment/<commentId>. The arguments map to body fields as follows: subject
    // to contact, description to message, reference to type, and cause to reference.
    public void reportContent(String id, String commentId, ReportTarget target, String subject, String description, String reference, Map cause, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String type = getReportType(target);
        String httpUrl = apiUrl + "/" + type + "/" + id + "/report";
        if (commentId != null && target == ReportTarget.COMMENT) {
            httpUrl = apiUrl + "/skin/" + id + "/comment/" + commentId + "/report";
        }
        HashMap jsonMap = new HashMap();
        if (subject != null) jsonMap.put("contact", subject);
        if (description != null) jsonMap.put("message", description);
        if (reference != null) jsonMap.put("type", reference);
        if (cause != null) jsonMap.put("reference", cause);
        sendWithRefresh(new JSONObject(jsonMap), "POST", httpUrl, callback);
    }

    // Writes registrationId to NETWORK_REGISTRATION_ID whenever it differs from the stored value
    // and returns true then, so a second call with the same id returns false.
    public boolean hasRegistrationIdChanged(String registrationId) {
        boolean changed = false;
        
        SharedPreferences sharedUserInfo = Application.getAppContext().getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE );
        String regId = sharedUserInfo.getString("NETWORK_REGISTRATION_ID", null );
        
        try {
            if (regId == null || !regId.contentEquals(registrationId)) {
                sharedUserInfo.edit().putString("NETWORK_REGISTRATION_ID", registrationId).commit();
                    changed = true;
                DebugLog.logWarning(DebugLog.callerTag(), "ADM RegistrationID Changed.. " + regId + "\n\n" + registrationId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return changed;
    }

    // Blocking. The request is signed over clientId, the epoch-seconds timestamp and the words
    // "request" and "uploader". On success the identity id and token from data are stored in the
    // fields that refreshCredentials later passes to CognitoProvider. An empty clientId or any
    // failure returns null.
    public Map requestUploaderCredentials() throws JSONException {
        if (clientId != null && clientId.length() != 0) {
            String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);

            String httpUrl = mcSkinsUrl + "/request/uploader";
            String token = Native.getInstance().createToken(new String[]{clientId, timestamp, "request", "uploader"});

            Map params = new HashMap();
            params.put("userid", clientId);
            params.put("token", token);
            params.put("timestamp", timestamp);

            JSONObject storeCredentials = syncRequest(new JSONObject(params), "POST", httpUrl);

            if (storeCredentials != null && storeCredentials.optBoolean("success")) {
                Map credentials = JsonUtils.toMap(storeCredentials.optJSONObject("data"));

                DebugLog.logDebug(DebugLog.callerTag(), "Expire JSON TO MAP received");

                identityId = (String) credentials.get("identity_id");
                identityToken = (String) credentials.get("token");

                DebugLog.logDebug(DebugLog.callerTag(), "ID : " + identityId);
                DebugLog.logDebug(DebugLog.callerTag(), "TOKEN : " + (identityToken != null ? "<received>" : null));

                return credentials;
            }
        }
        return null;
    }

    public boolean isLoggedIn() {
        return getUserId() != null;
    }

    // A null userId is reported synchronously with an error JSON; otherwise POST blocks the user
    // and DELETE unblocks.
    public void setUserBlocked(boolean blocked, String userId, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        if (userId == null) {
            callback.onResult(false, errorJson("Not found user ID."));
        } else {
            String httpUrl = apiUrl + "/user/" + userId + "/block";

            if (!blocked) {
                sendWithRefresh(null, "DELETE", httpUrl, callback);
            } else {
                sendWithRefresh(null, "POST", httpUrl, callback);
            }
        }
    }

    // Hashes the skin's RGBA pixels so the server can spot duplicates. The server's reply then
    // decides whether the image still has to be uploaded. When the file cannot be decoded, nothing
    // is sent and the callback is not called.
    public void shareSkin(final String filePath, String title, String description, boolean is3px, String creditTo, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        final String httpUrl = apiUrl + "/skin/share";
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);

        if (bitmap != null) {
            byte[] rgba = AppUtils.bitmapToRgbaBytes(bitmap);
            String imageHash = null;
            // A 128x128 skin that is just a 64x64 skin scaled up by two survives a down- and
            // up-scale without filtering unchanged, so both hashes match and the 64x64 pixels are
            // hashed instead. This gives both sizes the same hash.
            if (bitmap.getWidth() == 128 && bitmap.getHeight() == 128) {
                Bitmap scaled_128_64 = Bitmap.createScaledBitmap(bitmap, 64, 64, false);
                Bitmap scaled_64_128 = Bitmap.createScaledBitmap(scaled_128_64, 128, 128, false);
                byte[] test = AppUtils.bitmapToRgbaBytes(scaled_64_128);
                String rgbHash1 = AppUtils.md5Hex(rgba);
                String rgbHash2 = AppUtils.md5Hex(test);

                if (rgbHash1.compareToIgnoreCase(rgbHash2) == 0) {
                    byte[] redu64 = AppUtils.bitmapToRgbaBytes(scaled_128_64);
                    imageHash = AppUtils.md5Hex(redu64);
                } else {
                    imageHash = rgbHash1;
                }
                DebugLog.logWarning(DebugLog.callerTag(), "ImageHash Compare : " + rgbHash1 + " : " + rgbHash2 + " :: " + rgbHash1.compareToIgnoreCase(rgbHash2));

            } else {
                imageHash = AppUtils.md5Hex(rgba);
            }

            DebugLog.logWarning(DebugLog.callerTag(), "ImageHash : " + imageHash + ", Title : " + title + ", Desc : " + description + ", arm3px : " + is3px);

            Map params = new HashMap();
            params.put("title", title);

            if (description != null)
                params.put("description", description);

            params.put("arm3px", is3px);
            params.put("hash", imageHash);
            params.put("width", bitmap.getWidth());
            params.put("height", bitmap.getHeight());

            if (creditTo != null) {
                params.put("credit_to", creditTo);
            }

            DebugLog.logWarning(DebugLog.callerTag(), "Share....parameters  " + params);

            final String fileHash = imageHash;
            sendWithRefresh(new JSONObject(params), "POST", httpUrl, new ApiCallback() {
                @Override
                public void onResult(boolean success, JSONObject result) {
                    if (!success) {
                        Log.w("Share", "Failed to share.. upload and publish");
                        callback.onResult(false, result);
                    } else {
                        try {
                            JSONObject data = result.getJSONObject("data");
                            // uploaded true means the server already has this image hash and the
                            // share is complete; otherwise the file is uploaded under the hash and
                            // published for the returned skinid.
                            if (data.getBoolean("uploaded")) {
                                callback.onResult(true, result);
                            } else {
                                String skinId = data.getString("skinid");
                                uploadAndPublishSkin(filePath, skinId, fileHash, callback);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onResult(false, null);
                        }
                    }
                }
            });
        }
    }

    // Blocking, and it returns a local file path or null. Spaces are removed from the name, so
    // "Some Name" becomes "SomeName".
    public String downloadMcSkin(String userName) {
        if (!UserSession.isNetworkAvailable(appContext)) {
            return null;
        }

        String userName_nospace = userName.replaceAll(" ", "");
        String defaultHttpUrl = backendUrl("https://skins.minecraft.net/MinecraftSkins/" + userName_nospace + ".png");

        String configText = fetchConfig();
        String importHttpUrl;

        try {
            JSONObject config = new JSONObject(configText);
            // The config's import.url may contain [USERNAME], which is replaced by the name
            // without spaces. If the config or the field is missing, the default URL is used
            // instead.
            importHttpUrl = config.optJSONObject("import").getString("url");

            if (importHttpUrl.contains("[USERNAME]")) {
                importHttpUrl = importHttpUrl.replace("[USERNAME]", userName_nospace);
            }
        } catch (JSONException e) {
            importHttpUrl = defaultHttpUrl;
            e.printStackTrace();
        } catch (NullPointerException e) {
            importHttpUrl = defaultHttpUrl;
            e.printStackTrace();
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Download MCSkin USERNAME :: " + importHttpUrl);

        return downloadFile(importHttpUrl, importHttpUrl, null);
    }

    // Blocking download of archivePath into the Download folder under "Download_" plus the MD5 of
    // the URL. Image replies are saved, checked and returned as that path, while replies whose
    // content type contains "json" are returned as body text. Every exit removes the
    // downloadStatus entry, which releases any call waiting on the same URL.
    public String downloadFile(String archivePath, String referrer, Map headers) {
        if (!UserSession.isNetworkAvailable(appContext)) {
            return null;
        }

        String result = null;
        try {
            if (downloadStatus.containsKey(archivePath)) {
                try {
                    // Wait while another download of the same URL is in progress
                    while (downloadStatus.containsKey(archivePath) && (int) downloadStatus.get(archivePath) == 0) {
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            File outputFile;
            String filename = BitmapUtils.getStoragePath("Download_" + AppUtils.md5Hash(archivePath), BitmapUtils.StorageFolder.Download);

            outputFile = new File(filename);

            if (downloadStatus.containsKey(archivePath) && (int) downloadStatus.get(archivePath) < 0) {
                DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] failed.. delete....." + archivePath);
                if (outputFile.exists()) {
                    outputFile.delete();
                    outputFile = new File(filename);
                }
            }

            // Any leftover file at this path is deleted first, so a failed download never leaves
            // an older image to be returned.
            if (outputFile.exists()) {
                // Remove Exist File
                DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] already exist file " + outputFile.getAbsolutePath());
                outputFile.delete();
                outputFile = new File(filename);
            }

            // Marks this URL as in progress before the first network call, so concurrent calls for
            // it wait in the loop above.
            downloadStatus.put(archivePath, 0);

            URL url = new URL(archivePath);

            long startTime = System.currentTimeMillis();
            DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] download begining");
            DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] download url:" + url);

            // This request uses the system http.agent value as its User-agent rather than the
            // app's getUserAgent string.
            String userAgentStr = System.getProperty("http.agent");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            DebugLog.logWarning(DebugLog.callerTag(), "DownloadManager] USER AGENT : " + userAgentStr);
            conn.setRequestProperty("User-agent", userAgentStr);

            DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] Header " + referrer);

            // The Referer header is left out for the two skin hosts named in the condition, and
            // sent for any other URL when a referrer is given.
            if (referrer != null && !archivePath.contains("minecraftskins.net") && !archivePath.contains("https://skins.minecraft.net/MinecraftSkins/")) {
                conn.setRequestProperty("Referer", referrer);
            }
            conn.setRequestProperty("Accept", "*/*");
            conn.setDoOutput(false);

            DebugLog.logWarning(DebugLog.callerTag(), "DownloadManager] Download Content Type " + conn.getContentType() + " :: " + conn.getResponseCode());

            // Any content type that is missing or lacks "json" is handled as a file download; JSON
            // replies skip this block and are read as text below.
            if (conn.getContentType() == null || !conn.getContentType().toLowerCase().contains("json")) {

                int status = conn.getResponseCode();

                // HttpURLConnection follows same-protocol redirects on its own, so a 301, 302 or
                // 303 that reaches this point is one it did not follow.
                boolean redirect = (status != HttpURLConnection.HTTP_OK && (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER));

                File downloadFile = downloadToFile(conn, filename);

                // Manual redirect handling starts only when the saved file is missing or, after a
                // redirect status, does not decode as an image.
                if (downloadFile == null || !new File(downloadFile.getAbsolutePath()).exists() || (redirect && BitmapFactory.decodeFile(downloadFile.getAbsolutePath()) == null)) {
                    if (redirect) {

                        String cookies = conn.getHeaderField("Set-Cookie");
                        DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] cookies : " + cookies);
                        DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] redirect " + archivePath);
                        // The original URL is requested again with the cookies from the first
                        // reply and with automatic redirects turned off.
                        URL redirect_url = new URL(archivePath);
                        HttpURLConnection redirect_conn = (HttpURLConnection) redirect_url.openConnection();
                        redirect_conn.setRequestProperty("Cookie", cookies);
                        redirect_conn.setRequestProperty("User-agent", userAgentStr);
                        redirect_conn.setRequestProperty("Accept", "*/*");
                        redirect_conn.setInstanceFollowRedirects(false);
                        redirect_conn.setDoOutput(false);

                        downloadFile = downloadToFile(redirect_conn, filename);
                        conn = redirect_conn;

                        if (downloadFile == null || BitmapFactory.decodeFile(downloadFile.getAbsolutePath()) == null) {
                            cookies = redirect_conn.getHeaderField("Set-Cookie");
                            DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] cookies : " + cookies);

                            // If that still gives no image, the Location header is followed by
                            // hand, with spaces replaced by "+"; a missing Location ends the
                            // download with null.
                            String location = redirect_conn.getHeaderField("Location");
                            DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] redirect url : " + location);
                            if (location == null) {
                                downloadStatus.remove(archivePath);
                                return null;
                            }

                            if (location.contains(" ")) {
                                location = location.replaceAll(" ", "+");
                                DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] redirect url replaced : " + location);
                            }
                            URL location_url = new URL(location);
                            HttpURLConnection location_conn = (HttpURLConnection) location_url.openConnection();
                            location_conn.setRequestProperty("Cookie", cookies);
                            location_conn.setRequestProperty("User-agent", userAgentStr);
                            location_conn.setRequestProperty("Accept", "*/*");
                            location_conn.setInstanceFollowRedirects(false);
                            location_conn.setDoOutput(false);

                            downloadFile = downloadToFile(location_conn, filename);
                            conn = location_conn;
                        }
                    }
                }

                if (downloadFile == null) {
                    DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] file is null");
                    result = null;
                    downloadStatus.remove(archivePath);
                    return result;
                }

                // A text reply, such as an HTML error page, is accepted only if it still decodes
                // as an image.
                if (conn.getContentType() != null && conn.getContentType().toLowerCase().contains("text")) {
                    if (BitmapFactory.decodeFile(downloadFile.getAbsolutePath()) == null) {
                        DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] content type :: " + conn.getContentType());
                        result = null;
                        downloadStatus.remove(archivePath);
                        return result;
                    }
                }

                // The RGBA hash of the downloaded image is compared with the blocked list; a match
                // resets the file and returns null.
                if (AppConfig.thumbnailCheck) {
                    List blockList = UserSession.getInstance().getBlockedSkinHashes();
                    byte[] bytes = AppUtils.bitmapToRgbaBytes(BitmapFactory.decodeFile(downloadFile.getAbsolutePath()));
                    String checkHash = null;
                    if (bytes != null) {
                        checkHash = AppUtils.md5Hex(bytes);
                        DebugLog.logWarning(DebugLog.callerTag(), "Thumbnail Check Download Hash " + checkHash);
                        if (blockList != null && blockList.contains(checkHash)) {
                            BitmapUtils.resetFile(downloadFile.getAbsolutePath());
                            downloadStatus.remove(archivePath);
                            return null;
                        }
                    }
                }

                // XMP metadata already in the file is written back unchanged; otherwise skinurl,
                // and refurl when a referrer exists, are recorded.
                if (AppConfig.metadataEmbed) {
                    HashMap metadata = BitmapUtils.readXmpMetadata(downloadFile.getAbsolutePath());

                    if (metadata == null) {
                        metadata = new HashMap();
                        metadata.put("skinurl", archivePath);

                        if (referrer != null) {
                            metadata.put("refurl", referrer);
                        }
                    }
                    boolean metaEmbed = BitmapUtils.writeMetadata(downloadFile.getAbsolutePath(), metadata);

                    DebugLog.logWarning(DebugLog.callerTag(), "Download after Metadata [" + metaEmbed + "]");
                }

                DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] download ready in " + ((System.currentTimeMillis() - startTime) / 1000) + " sec " + downloadFile.getTotalSpace());

                result = filename;

                downloadStatus.remove(archivePath);
                return result;
            }

            StringBuilder builder = new StringBuilder();

            try {
                InputStream is = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                for (String line = null; (line = reader.readLine()) != null; ) {
                    builder.append(line);
                }

                result = builder.toString();

            } catch (Exception e) {
                e.printStackTrace();
                downloadStatus.remove(archivePath);
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.logDebug(DebugLog.callerTag(), "DownloadManager] Error: " + e);
            downloadStatus.remove(archivePath);
            return null;
        }

        downloadStatus.remove(archivePath);
        return result;
    }

    // Blocking. The reply is decoded directly into a Bitmap, and a reply that is not an image
    // returns null before anything is saved.
    public String downloadImageToGallery(Context context, String archivePath) {
        String filename = null;

        if (!UserSession.isNetworkAvailable(appContext)) {
            return null;
        }

        try {
            URL url = new URL(archivePath);
            long startTime = System.currentTimeMillis();
            Log.d("DownloadManager", "download begining");
            Log.d("DownloadManager", "download url:" + url);
            URLConnection ucon = url.openConnection();

            InputStream inputStream;
            inputStream = new BufferedInputStream(ucon.getInputStream());
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }

            if (bitmap == null) {
                DebugLog.logDebug(DebugLog.callerTag(), "Error: Empty download image.");
                return null;
            }

            // Removes every earlier "Download_" file, which includes the files that downloadFile
            // saves, before caching this image under tmp_ plus the current milliseconds.
            BitmapUtils.deleteFilesWithPrefix(BitmapUtils.StorageFolder.Download, "Download_");
            String fileName = "tmp_" + System.currentTimeMillis();
            filename = BitmapUtils.saveToCache(context, "Download", fileName, bitmap);
            DebugLog.logDebug(DebugLog.callerTag(), "download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");

        } catch (IOException e) {
            DebugLog.logWarning(DebugLog.callerTag(), "Error: " + e);
        }

        return filename;
    }

    // A missing refresh token is reported synchronously with an Exception. Otherwise sendRequest
    // runs with allowRefresh false, so a 401 from the refresh endpoint ends without another
    // refresh. Only the access token and its expiry are replaced here; the stored refresh token is
    // kept.
    public void refreshAccessToken(RefreshCallback callback) {
        String refreshToken = getRefreshToken();
        if (refreshToken == null || refreshToken.length() == 0) {
            if (callback != null) {
                callback.onResult(false, new Exception("No refresh token"));
            }
            return;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("grant_type", "refresh_token");
            body.put("refresh_token", refreshToken);

            sendRequest(body, "POST", apiUrl + "/auth/token/refresh", false, new ApiCallback() {
                @Override
                public void onResult(boolean success, JSONObject result) {
                    if (success && result != null) {
                        if (result.has("data")) {
                            JSONObject data = result.optJSONObject("data");
                            DebugLog.logWarning(DebugLog.callerTag(), "RefreshToken received");
                            String accessToken = data.optString("access_token", null);
                            long expiresIn = data.optLong("access_token_expires_in", 0);
                            if (accessToken != null && accessToken.length() > 0) {
                                saveAccessToken(accessToken);
                            }
                            if (expiresIn > 0) {
                                long expireAt = System.currentTimeMillis() / 1000 + expiresIn;
                                saveAccessTokenExpiry(expireAt);
                            }
                            if (callback != null) {
                                callback.onResult(true, null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(false, null);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResult(false, e);
            }
        }
    }

    // Text-to-skin generation: the prompt is sent as the only body field.
    public void generateSkinFromPrompt(String prompt, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        Map params = new HashMap<>();
        params.put("prompt", prompt);
        String httpUrl = apiUrl + "/skins/generate";
        sendWithRefresh(new JSONObject(params), "POST", httpUrl, callback);
    }

    // Uses the same generation endpoint as generateSkinFromPrompt, but sends image_url instead of
    // prompt.
    public void generateSkinFromImage(String imageUrl, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        Map params = new HashMap<>();
        params.put("image_url", imageUrl);
        String httpUrl = apiUrl + "/skins/generate";
        sendWithRefresh(new JSONObject(params), "POST", httpUrl, callback);
    }

    // A null message is sent as an empty string, the locale falls back to "en" when the device
    // reports no language, and the timezone is sent as a zone id.
    public void sendFeedback(String message, String category, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String httpUrl = apiUrl + "/feedbacks";

        HashMap params = new HashMap<>();
        params.put("message", message == null ? "" : message);
        if (category != null && category.length() > 0) params.put("category", category);

        String locale = Locale.getDefault().getLanguage();

        if (locale == null || locale.length() == 0) {
            locale = "en";
        }
        params.put("locale", locale);

        String timezone = TimeZone.getDefault().getID();

        if (timezone != null && timezone.length() > 0) params.put("timezone", timezone);

        sendWithRefresh(new JSONObject(params), "POST", httpUrl, callback);
    }

    // Unlike the requestGet-based methods, every callback here runs synchronously on the calling
    // thread, and a reply whose success flag is false is delivered with a null result.
    public void querySkins(String query, final ApiCallback callback) {
        if (!UserSession.isNetworkAvailable(appContext)) {
            try {
                callback.onResult(false, new JSONObject("{\"error\":{\"message\":\"connection is not reachable\"}}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        if (query == null || query.length() == 0) {
            query = "FEATURED";
        }

        // Uri.encode escapes the query, so "red cape" becomes "k=red%20cape". An empty query is
        // replaced by FEATURED, which uses the separate mcSkinsUrl/find endpoint.
        String queryEncoded = Uri.encode(query);
        String getUrl = searchUrl + "?" + "k=" + queryEncoded;
        if (query.equals("FEATURED")) {
            getUrl = mcSkinsUrl + "/find/" + "FEATURED";
        }

        if (clientId == null) {
            clientId = getUserId();
            if (clientId == null) {
                clientId = getDeviceId(appContext);
            }
        }

        String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
        // The search token is signed over clientId, the timestamp and the words "skins" and
        // "search", and the server receives the same clientId and timestamp as headers.
        String token = Native.getInstance().createToken(new String[]{clientId, timestamp, "skins", "search"});

        try {
            URL url = new URL(getUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("User-Agent", getUserAgent());
            conn.setRequestProperty("userid", clientId);
            conn.setRequestProperty("timestamp", timestamp);
            conn.setRequestProperty("token", token);

            int statusCode = conn.getResponseCode();

            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_MOVED_PERM) {
                InputStream errorStream = conn.getErrorStream();
                if (errorStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                    String result = "";
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        result += line;
                    }
                    Log.d("NetworkManager", "FAIL : " + result);
                }
                callback.onResult(false, null);
            } else {
                try {
                    InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                    String resultdata;

                    if (conn.getContentLength() > 0) {
                        byte[] buffer = new byte[conn.getContentLength()];
                        int bufLen;
                        int offset = 0;
                        byte[] b = new byte[1024];
                        while ((bufLen = inputStream.read(b)) > 0) {
                            System.arraycopy(b, 0, buffer, offset, bufLen);
                            offset += bufLen;
                        }
                        resultdata = new String(buffer);
                    } else {
                        StringBuilder builder = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        resultdata = builder.toString();
                    }

                    JSONObject result = new JSONObject(resultdata);
                    Log.d("NetworkManager", "Response : " + result);

                    if (result.optBoolean("success")) {
                        callback.onResult(true, result);
                    } else {
                        callback.onResult(false, null);
                    }

                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    callback.onResult(false, null);
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onResult(false, null);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onResult(false, null);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(false, null);
        }
    }

    // apply() writes asynchronously, but later reads in this process already see the new value;
    // null removes the key.
    public void saveAccessToken(String accessToken) {
        getPrefs().edit().putString("CommunityAccessToken", accessToken).apply();
    }

    public void addComment(String skinId, String comment, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String target = apiUrl + "/skin/" + skinId + "/comment";
        Map parameters = new HashMap();
        if (comment != null) parameters.put("comment", comment);
        sendWithRefresh(new JSONObject(parameters), "POST", target, callback);
    }

    // The value is epoch seconds, and -1 means no known expiry.
    public void saveAccessTokenExpiry(long expireAt) {
        getPrefs().edit().putLong("CommunityAccessTokenExpireAt", expireAt).apply();
    }

    // Returns an SNS endpoint ARN only when it differs from the stored one. Without a credentials
    // provider it starts initialize and returns null, so the caller has to try again later. A null
    // registrationId also returns null.
    public String createPushEndpoint(String registrationId) {
        if (credentialsProvider == null) {
            initialize(appContext);
            return null;
        } else if (registrationId == null) {
            return null;
        } else {
            refreshCredentials();
        }

        String result = null;

        AmazonSNSClient amzClient = new AmazonSNSClient(credentialsProvider);
        try {
            System.out.println("Creating platform endpoint with token " + registrationId);
            CreatePlatformEndpointRequest cpe = new CreatePlatformEndpointRequest().withPlatformApplicationArn("arn:aws:sns:us-east-1:<ACCOUNT_ID>:app/ADM/<APPLICATION_NAME>").withToken(registrationId);
            CreatePlatformEndpointResult cper = amzClient.createPlatformEndpoint(cpe);
            result = cper.getEndpointArn();
        } catch (InvalidParameterException ipe) {
            String message = ipe.getErrorMessage();
            System.out.println("Exception message: " + message);
            // When the endpoint already exists, SNS names its ARN in the error text, and the regex
            // extracts it; any other invalid-parameter error is rethrown to the caller.
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same token.*");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // The ARN was already created
                result = m.group(1);
            } else {
                // It wasn't created, rethrow
                throw ipe;
            }
        } catch (AmazonServiceException ex) {
            ex.printStackTrace();
            DebugLog.logWarning(DebugLog.callerTag(), "ADM Amazon Service Exception... " + ex.getErrorCode() + ", " + ex.getLocalizedMessage());
        }

        DebugLog.logWarning(DebugLog.callerTag(), "ADM ENDPOINT ARN :::: " + result);
        // saveEndpointArn stores a new ARN and reports whether it changed; a null result, as after
        // a service error, clears the stored ARN.
        boolean changed = saveEndpointArn(result);
        if (changed) {
            return result;
        }
        return null;
    }

    // title is always put into the body, while description and credit_to are added only when
    // non-null.
    public void updateSkin(String skinId, String title, String description, String creditTo, ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String url = apiUrl + "/skin/" + skinId;
        Map parameters = new HashMap();
        parameters.put("title", title);
        if (description != null) parameters.put("description", description);
        if (creditTo != null) parameters.put("credit_to", creditTo);
        sendWithRefresh(new JSONObject(parameters), "PUT", url, callback);
    }

    // Null or empty values are ignored so that a bad server value cannot replace the stored
    // consent URL.
    public void setConsentUrl(String consentUrl) {
        if (consentUrl == null || consentUrl.length() == 0) return;

        appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE ).edit().putString("admob_consent_url", consentUrl).commit();
    }

    public void deleteSkin(String skinId, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String httpUrl = apiUrl + "/skin/" + skinId;
        sendWithRefresh(null, "DELETE", httpUrl, callback);
    }

    // Builds a PUT body from the non-null arguments; a negative badge means leave it unchanged.
    // When an avatar path is given, the update goes through the getAvatar lookup and
    // FaceCheckCallback instead of being sent directly.
    public void updateAccount(String userName, String password, String avatarPath, final Map info, int badge, String bio, String email, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        if (this.getCurrentUserId() == null || this.getCurrentUserId().length() == 0) {
            // Not logged in: nothing is sent
        } else {
            String httpUrl = apiUrl + "/user";
            Map params = new HashMap();

            if (userName != null) {
                params.put("username", userName);
            }

            if (password != null && password.length() > 0) {
                params.put("password", AppUtils.md5Hash(password + "<PASSWORD_SALT>"));
            }

            if (bio != null) {
                params.put("bio", bio);
            }

            if (email != null) {
                params.put("email", email);
            }

            if (badge >= 0) {
                params.put("badge", badge);
            }

            // Entries of info are copied last and override fields with the same key; for example,
            // info {"bio":"x"} replaces the bio argument.
            if (info != null) {
                Set<Map.Entry> entrySet = info.entrySet();
                Iterator iter = entrySet.iterator();

                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    params.put((String) entry.getKey(), entry.getValue());
                }
            }

            if (avatarPath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);

                if (bitmap == null) {
                    callback.onResult(false, null);

                } else {
                    // The avatar is identified by the MD5 of its RGBA pixels, the same hash scheme
                    // that shareSkin uses for skins.
                    byte[] rgba = AppUtils.bitmapToRgbaBytes(bitmap);
                    String imageHash = AppUtils.md5Hex(rgba);
                    DebugLog.logWarning(DebugLog.callerTag(), "ImageHash : " + imageHash + ", userName : " + userName);
                    params.put("avatar", imageHash);
                    getAvatar(imageHash, new FaceCheckCallback(this, callback, (HashMap) params, httpUrl, avatarPath, imageHash));
                    return;
                }
            } else {
                sendWithRefresh(new JSONObject(params), "PUT", httpUrl, callback);
            }
        }
    }

    // Blocking. The fetched config is stored again as compact JSON under PREF_AMAZON_CONFIGS; if
    // the fetch gives null, parsing throws and is caught, and nothing is stored.
    public void cacheAmazonConfigs() {
        JSONObject json = null;
        String configs = UserSession.getInstance().fetchAmazonConfig();

        try {
            json = new JSONObject(configs);

            Context context = Application.getAppContext();
            SharedPreferences preferences = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            preferences.edit().putString("PREF_AMAZON_CONFIGS", json.toString()).commit();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void claimUsername(String userName, String password, ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        // The local apiUrl shadows the static field, so the base URL has to be read as
        // UserSession.apiUrl; userName goes into the path without encoding.
        String apiUrl = UserSession.apiUrl + "/username/" + userName;
        Map map = new HashMap();
        if (password != null && password.length() > 0)
            map.put("password", AppUtils.md5Hash(password + "<PASSWORD_SALT>"));
        sendWithRefresh(new JSONObject(map), "POST", apiUrl, callback);
    }

    public void setAgreementRequired(boolean required, ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        if (this.getCurrentUserId() == null || this.getCurrentUserId().length() == 0) {
            // Not logged in: nothing is sent
        } else {
            String apiUrl = UserSession.apiUrl + "/user";
            Map map = new HashMap();
            map.put("agreement_required", required);
            sendWithRefresh(new JSONObject(map), "PUT", apiUrl, callback);
        }
    }

    // Copies the list into a new ArrayList, so later changes to the caller's list do not affect
    // the stored hashes.
    public void setBlockedSkinHashes(List blockedList) {
        blockedSkinHashes = new ArrayList();
        blockedSkinHashes.addAll(blockedList);
    }

    public void followUser(String userId, boolean follow, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String apiUrl = UserSession.apiUrl + "/user/" + userId + "/follow";
        if (follow) {
            sendWithRefresh(null, "POST", apiUrl, callback);
        } else {
            sendWithRefresh(null, "DELETE", apiUrl, callback);
        }
    }

    // Sends only the push fields that are non-null, together with the hashed device id, so the
    // server can update this device's push targets.
    public void updatePushTokens(String endpointArn, String fcmToken, ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        if (this.getCurrentUserId() == null || this.getCurrentUserId().length() == 0) {
            // Not logged in: nothing is sent
        } else {
            String httpUrl = apiUrl + "/user";
            String deviceToken = this.getVendorId();
            Map params = new HashMap();

            if (deviceToken != null) {
                params.put("device_token", deviceToken);
            }

            if (endpointArn != null) {
                params.put("endpoint_arn", endpointArn);
            }

            if (fcmToken != null) {
                params.put("registration_token", fcmToken);
            }

            this.sendWithRefresh(new JSONObject(params), "PUT", httpUrl, callback);
        }
    }

    // Returns true only when a non-null ARN differs from the stored one and has just been written;
    // a null ARN clears the stored value and returns false.
    public boolean saveEndpointArn(String endpointArn) {
        SharedPreferences sharedUserInfo = Application.getAppContext().getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        String pushArn = sharedUserInfo.getString("NETWORK_ENDPOINT_ARN", null);

        if (pushArn != null && endpointArn != null && pushArn.contentEquals(endpointArn)) {
            return false;
        }

        // new Endpoint ARN.......
        if (endpointArn != null) {
            sharedUserInfo.edit().putString("NETWORK_ENDPOINT_ARN", endpointArn).commit();
            return true;
        } else {
            sharedUserInfo.edit().remove("NETWORK_ENDPOINT_ARN").commit();
            DebugLog.logWarning(DebugLog.callerTag(), "ADM ENDPOINT ARN RESET........");
            return false;
        }
    }

    // The input is trimmed and always sent as the email field, whether it holds an email address
    // or a user name.
    public void requestPasswordReset(String emailOrUsername, ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        HashMap jsonMap = new HashMap();
        String httpUrl = apiUrl + "/user/reset";
        jsonMap.put("email", emailOrUsername.trim());
        sendWithRefresh(new JSONObject(jsonMap), "POST", httpUrl, callback);
    }

    // On success the returned data replaces the stored user info before the caller's callback
    // runs; an exception while storing is logged and the callback still runs.
    public void updateUser(HashMap jsonMap, ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        if (this.getCurrentUserId() == null || this.getCurrentUserId().length() == 0) {
            // Not logged in: nothing is sent
        } else {
            String apiUrl = UserSession.apiUrl + "/user";
            sendWithRefresh(new JSONObject(jsonMap), "PUT", apiUrl, new ApiCallback() {
                @Override
                public void onResult(boolean success, JSONObject result) {
                    try {
                        if (success && result.has("data")) {
                            SharedPreferences sharedPreferences = appContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                            String userDataStr = result.getJSONObject("data").toString();
                            DebugLog.logWarning(DebugLog.callerTag(), "USER DATA UPDATE " + userDataStr);
                            sharedPreferences.edit().putString("PREF_COMMUNITY_USER_INFO", userDataStr).commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (callback != null ) {
                        callback.onResult(success, result);
                    }
                }
            });
        }
    }

    // Blocking when nothing is cached yet: the config is fetched and stored first, then the
    // preference is read again. Returns null when no config could be obtained or the stored text
    // does not parse.
    public Map getAmazonConfigs() {
        SharedPreferences preferences = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        String configStr = preferences.getString("PREF_AMAZON_CONFIGS", null);

        if (configStr == null) {
            this.cacheAmazonConfigs();
        }

        configStr = preferences.getString("PREF_AMAZON_CONFIGS", null);

        if (configStr == null) {
            return null;
        } else {
            Map amazonConfigs = null;

            try {
                JSONObject json = new JSONObject(configStr);
                amazonConfigs = JsonUtils.toMap(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return amazonConfigs;
        }
    }

    public String getPolicyUrl() {
        return appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE ).getString("policy_url", "https://webapp.example/privacy-policy.html");
    }

    public void setPolicyUrl(String policyUrl) {
        if (policyUrl == null || policyUrl.length() == 0) return;

        appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE ).edit().putString("policy_url", policyUrl).commit();
    }

    public void getActivities(String userId, String frontCursor, ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String httpUrl = apiUrl + "/user/" + userId + "/activities";
        HashMap getParams = new HashMap();
        if (frontCursor != null) getParams.put("front_cursor", frontCursor);

        this.requestGet(httpUrl, getParams, callback);
    }

    public String getAdmobConsentUrl() {
        return appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE ).getString("admob_consent_url", "https://webapp.example/consentform.html");
    }

    public String getAccessToken() {
        return getPrefs().getString("CommunityAccessToken", null);
    }

    public String getRefreshToken() {
        return getPrefs().getString("CommunityRefreshToken", null);
    }

    public void saveRefreshToken(String refreshToken) {
        getPrefs().edit().putString("CommunityRefreshToken", refreshToken).apply();
    }

    // The identifier is URL-encoded before it goes into the path; an encoding failure is reported
    // synchronously with an error JSON.
    public void getUserByName(String deviceToken, String userIdentifier, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;

        try {
            String httpUrl = apiUrl + "/username/" + URLEncoder.encode(userIdentifier, "utf-8");
            this.requestGet(httpUrl, null, callback);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.onResult(false, errorJson("Failed to get user"));
        }
    }

    public void searchUsers(String query, ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String target = apiUrl + "/users";
        HashMap getParams = new HashMap();
        if (query != null) getParams.put("username", query);
        this.requestGet(target, getParams, callback);
    }

    public void getUserById(String deviceToken, String userId, final ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        try {
            String httpUrl = apiUrl + "/user/" + URLEncoder.encode(userId, "utf-8");
            this.requestGet(httpUrl, null, callback);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.onResult(false, null);
        }
    }

    // Blocking. Only a successful reply is cached, re-serialized as compact JSON; a failure
    // returns null and the next call tries again.
    public String fetchConfig() {
        if (cachedConfig != null) {
            return cachedConfig;
        }

        if (!UserSession.isNetworkAvailable(appContext)) {
            return null;
        }

        String urlText = mcSkinsUrl + "/config/pelnedex";

        try {
            URL url = new URL(urlText);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("User-Agent", getUserAgent());
            conn.setRequestProperty("Accept-Encoding", "identity");

            int statusCode = conn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_MOVED_PERM) {
                InputStream errorStream = conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                String result = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                Log.d("NetworkManager", "FAIL : " + result);
            } else {
                String result = null;
                if (conn.getContentLength() < 0) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();

                    while ((line = rd.readLine()) != null) {
                        response.append(line + "\n");
                    }
                    rd.close();
                    result = response.toString();

                } else {
                    byte[] buffer = new byte[conn.getContentLength()];
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    int bytesRead = 0, offset = 0;
                    byte[] b = new byte[1024];

                    while ((bytesRead = bis.read(b)) > 0) {
                        System.arraycopy(b, 0, buffer, offset, bytesRead);
                        offset += bytesRead;
                    }
                    result = new String(buffer);
                }

                if (result != null) {
                    JSONObject json = new JSONObject(result);
                    Log.d("NetworkManager", "Config Response : " + json);
                    cachedConfig = json.toString();
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cachedConfig;
    }

    // Blocking, with no caching here. cacheAmazonConfigs and getAmazonConfigs handle persistence,
    // and null is returned for offline, failed or unparsable replies.
    public String fetchAmazonConfig() {
        if (!UserSession.isNetworkAvailable(appContext)) {
            return null;
        }

        String urlText = mcSkinsUrl + "/config/skinseedamz";

        try {
            URL url = new URL(urlText);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("User-Agent", getUserAgent());
            conn.setRequestProperty("Accept-Encoding", "identity");

            int statusCode = conn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_MOVED_PERM) {
                InputStream errorStream = conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                String result = "";
                String line;

                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                Log.d("NetworkManager", "FAIL : " + result);
            } else {
                String result = null;

                if (conn.getContentLength() < 0) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();

                    while ((line = rd.readLine()) != null) {
                        response.append(line + "\n");
                    }

                    rd.close();
                    result = response.toString();

                } else {
                    byte[] buffer = new byte[conn.getContentLength()];
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    int bytesRead = 0, offset = 0;
                    byte[] b = new byte[1024];

                    while ((bytesRead = bis.read(b)) > 0) {
                        System.arraycopy(b, 0, buffer, offset, bytesRead);
                        offset += bytesRead;
                    }
                    result = new String(buffer);
                }

                if (result != null) {
                    JSONObject json = new JSONObject(result);
                    Log.d("NetworkManager", "Response : " + json);
                    return json.toString();
                }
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

    // Uploads into the share or temp folder under the file's MD5, or under the upper-cased
    // clientId plus the current milliseconds when no hash can be computed. The callback runs from
    // the TransferManager's progress listener, not on the main thread, and every failure goes on
    // to the HTTP fallback upload.
    public void uploadImageToS3(final String filePath, final boolean uploadForShare, final ApiCallback callback) {

        if (credentialsProvider == null) {
            initialize(appContext);
        }

        if (clientId == null || clientId.length() == 0) {
            clientId = getUserId();
            if (clientId == null) {
                clientId = getDeviceId(appContext);
            }
        }

        if (filePath != null && filePath.length() != 0) {
            final String BucketName = "pelnedex";
            String key = clientId.toUpperCase() + "-" + System.currentTimeMillis();

            String hash = AppUtils.fileMd5(filePath);
            if (hash != null) {
                key = hash;
            }

            final Handler handler = new Handler(Looper.getMainLooper());
            String FolderName = uploadForShare ? "share" : "temp";

            // ".png" is added unless the key already ends in png, jpg or jpeg; for example, hash
            // abc in share mode becomes share/abc.png.
            String KEY = FolderName + "/" + (key.matches(".*\\.(png|jpg|jpeg)$") ? key : key + ".png");
            Log.d("NetworkManager", "BucketName : " + BucketName + ", KEY : " + KEY + ", FilePath : " + filePath);

            // Blocking: makes sure the provider holds credentials that are valid for at least two
            // more minutes before the transfer starts.
            refreshCredentials();

            try {
                PutObjectRequest por = new PutObjectRequest(BucketName, KEY, new File( filePath ) );
                por.setCannedAcl(CannedAccessControlList.PublicRead);

                final TransferManager tm = new TransferManager(credentialsProvider);

                Upload upload = tm.upload(por);
                upload.addProgressListener(new ProgressListener() {
                    @Override
                    public void progressChanged(ProgressEvent progressEvent) {
                        // Only the completed and failed events are acted on; progress events are
                        // just logged. Each final branch shuts down its own TransferManager.
                        if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                            DebugLog.logWarning(DebugLog.callerTag(), "Uploaded Expire... " + credentialsProvider.getSessionCredentitalsExpiration());
                            String result = s3BaseUrl + "/" + KEY;

                            Map<String, String> response = new HashMap<String, String>();
                            response.put("RESULT", result);
                            JSONObject json = new JSONObject(response);

                            DebugLog.logWarning("S3Progress", "Upload Complete " + json);

                            callback.onResult(true, json);
                            tm.shutdownNow();

                        } else if (progressEvent.getEventCode() == ProgressEvent.FAILED_EVENT_CODE) {
                            DebugLog.logWarning("S3Progress", "Failed fallback");

                            HashMap tags = new HashMap();
                            tags.put("upload_for_share", uploadForShare);

                            AnalyticsService.getInstance().logEvent("s3_upload_failed", tags);
                            tm.shutdownNow();

                            uploadFileFallback(filePath, uploadForShare ? "share" : "temp", callback);
                        } else {
                            DebugLog.logWarning("S3Progress", "Status " + progressEvent.getEventCode());
                        }
                    }
                });

            } catch (com.amazonaws.services.s3.model.AmazonS3Exception e) {
                e.printStackTrace();
                uploadFileFallback(filePath, uploadForShare ? "share" : "temp", callback);
                HashMap tags = new HashMap();
                tags.put("exception", "amz s3");
                if (e.getLocalizedMessage() != null) {
                    tags.put("detail", e.getLocalizedMessage());
                }
                AnalyticsService.getInstance().logEvent("fallback_upload_except", tags);
            } catch (AmazonClientException e) {
                e.printStackTrace();
                uploadFileFallback(filePath, uploadForShare ? "share" : "temp", callback);
                HashMap tags = new HashMap();
                tags.put("exception", "amz client");
                if (e.getLocalizedMessage() != null) {
                    tags.put("detail", e.getLocalizedMessage());
                }
                AnalyticsService.getInstance().logEvent("fallback_upload_except", tags);
            }
        }
    }

    // Same rules as saveEndpointArn, applied to NETWORK_REGISTRATION_ID: true only for a non-null
    // id that differs from the stored one, while null clears it.
    public boolean saveRegistrationId(String registrationId) {
        SharedPreferences sharedUserInfo = Application.getAppContext().getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        String regId = sharedUserInfo.getString("NETWORK_REGISTRATION_ID", null);

        if (regId != null && registrationId != null && regId.contentEquals(registrationId)) {
            return false;
        }

        if (registrationId != null) {
            sharedUserInfo.edit().putString("NETWORK_REGISTRATION_ID", registrationId).commit();
            return true;
        } else {
            sharedUserInfo.edit().remove("NETWORK_REGISTRATION_ID").commit();
            DebugLog.logWarning(DebugLog.callerTag(), "ADM REGISTRATION ID RESET........");
        }

        return false;
    }

    // There is no connectivity check here, because requestGet reports the offline case to the
    // callback itself.
    public void moderateImage(String documentId, ApiCallback callback) {
        String httpUrl = apiUrl + "/content/moderation/image/url/" + documentId;
        requestGet( httpUrl, null, callback );
    }

    // Same transfer flow as uploadImageToS3, but the caller chooses the folder and key, and a
    // non-empty clientId is required. On any failure the fallback upload receives the same folder
    // name.
    public void uploadToS3(String filePath, String folderName, String key, final ApiCallback callback) throws JSONException {
        if (credentialsProvider == null) {
            initialize(appContext);
        }

        if (clientId != null && clientId.length() != 0) {
            if (filePath != null && filePath.length() != 0) {
                final String BucketName = "pelnedex";

                final Handler handler = new Handler(Looper.getMainLooper());

                String KEY = folderName + "/" + (key.matches(".*\\.(png|jpg|jpeg)$") ? key : key + ".png");
                DebugLog.logWarning(DebugLog.callerTag(), "BucketName : " + BucketName + ", KEY : " + KEY + ", FilePath : " + filePath);

                refreshCredentials();
                DebugLog.logWarning(DebugLog.callerTag(), "Expire... " + credentialsProvider.getSessionCredentitalsExpiration());

                try {
                    PutObjectRequest por = new PutObjectRequest(BucketName, KEY, new File(filePath));
                    por.setCannedAcl(CannedAccessControlList.PublicRead);

                    final TransferManager tm = new TransferManager(credentialsProvider);

                    Upload upload = tm.upload(por);
                    upload.addProgressListener(new ProgressListener() {
                        @Override
                        public void progressChanged(ProgressEvent progressEvent) {
                            if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                                DebugLog.logWarning(DebugLog.callerTag(), "Uploaded Expire... " + credentialsProvider.getSessionCredentitalsExpiration());
                                String result = s3BaseUrl + "/" + KEY;

                                Map<String, String> response = new HashMap<String, String>();
                                response.put("RESULT", result);
                                JSONObject json = new JSONObject(response);

                                DebugLog.logWarning("S3Progress", "Upload Complete " + json);

                                callback.onResult(true, json);
                                tm.shutdownNow();


                            } else if (progressEvent.getEventCode() == ProgressEvent.FAILED_EVENT_CODE) {
                                DebugLog.logWarning("S3Progress", "Upload Failed Fallback");

                                HashMap tags = new HashMap();
                                tags.put("type", folderName);

                                AnalyticsService.getInstance().logEvent("s3_upload_comunity_failed", tags);
                                tm.shutdownNow();
                                uploadFileFallback(filePath, folderName, callback);
                            } else {
                                DebugLog.logWarning("S3Progress", "Status " + progressEvent.getEventCode());
                            }
                        }
                    });

                } catch (com.amazonaws.services.s3.model.AmazonS3Exception e) {
                    e.printStackTrace();

                    uploadFileFallback(filePath, folderName, callback);
                    HashMap tags = new HashMap();
                    tags.put("exception", "amz s3");
                    if (e.getLocalizedMessage() != null) {
                        tags.put("detail", e.getLocalizedMessage());
                    }
                    AnalyticsService.getInstance().logEvent("fallback_upload_except", tags);
                } catch (AmazonClientException e) {
                    e.printStackTrace();
                    uploadFileFallback(filePath, folderName, callback);
                    HashMap tags = new HashMap();
                    tags.put("exception", "amz client");
                    if (e.getLocalizedMessage() != null) {
                        tags.put("detail", e.getLocalizedMessage());
                    }
                    AnalyticsService.getInstance().logEvent("fallback_upload_except", tags);
                }
            }
            return;
        }

        callback.onResult(false, new JSONObject("USER ID is null"));
    }

    // Blocking. When no identity is set yet, it requests one and calls itself again to refresh the
    // provider; if the request fails, it retries after 5 s while refreshAttempts <= 3. Example:
    // attempts 0, 1, 2 and 3 each sleep and retry, and at 4 the counter is reset to 0 and retrying
    // stops, so there are up to five requests and 20 s of sleep in total.
    public void setupAws(Context context) {
        DebugLog.logWarning(DebugLog.callerTag(), "SETUP AWS");

        // Check for connectivity
        if (isNetworkAvailable(context)) {
            if (identityId == null || identityToken == null) {

                try {
                    if (requestUploaderCredentials() != null ) {
                        // Credentials received; run setup again to refresh the provider
                        setupAws(context);
                    } else {
                        try {
                            if (refreshAttempts <= 3) {
                                Thread.sleep(5000);
                                refreshAttempts = refreshAttempts + 1;
                                setupAws(context);
                            } else {
                                refreshAttempts = 0;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                refreshCredentials();
            }
        }
    }

    // limit is sent only when positive. The comment moderation preference only sets cf to "1";
    // there is no delay option for comments.
    public void getComments(String skinId, String frontCursor, String rearCursor, int limit, ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String httpUrl = apiUrl + "/skin/" + skinId + "/comments";
        HashMap getParams = new HashMap();
        if (frontCursor != null) getParams.put("front_cursor", frontCursor);
        if (rearCursor != null) getParams.put("rear_cursor", rearCursor);
        if (limit > 0) getParams.put("limit", String.valueOf(limit));

        SharedPreferences sharedPreferences = Application.getAppContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE );
        boolean enabled = sharedPreferences.getBoolean("PREF_MODERATION_DEFAULT_KEYWORD_HIDE_COMMENT", false);

        if (enabled) {
            getParams.put("cf", "1");
        }

        this.requestGet(httpUrl, getParams, callback);
    }

    public void shortenUrl(String url, ApiCallback callback) {
        if (!ensureConnected(callback)) return;
        String httpUrl = apiUrl + "/urlshortener";
        HashMap getParams = new HashMap();
        if (url != null) getParams.put("url", url);
        this.requestGet(httpUrl, getParams, callback);
    }

    // Offline is reported synchronously here, and callback may be null in that case only.
    public void getAvatar(String avatarId, ApiCallback callback) {
        if (!UserSession.isNetworkAvailable(appContext)) {
            if (callback != null) callback.onResult(false, errorJson("Network not reachable"));
            return;
        }
        String httpUrl = apiUrl + "/avatar/" + avatarId;

        this.requestGet(httpUrl, null, callback);
    }

    // Upper-cases the first character only; for example, "acme" becomes "Acme", an already
    // capitalized string is returned as is, and null or empty gives "".
    private String capitalize(String s) {
        if (s == null || s.length() == 0) return "";
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) return s;
        return Character.toUpperCase(first) + s.substring(1);
    }

    // Blocking HTTP fallback for failed S3 uploads, available only to logged-in users. The image
    // is re-encoded as PNG and stored under <folder>/<MD5 of the PNG>.png; the method returns the
    // server's data.url or null and records analytics events along the way.
    private String uploadBitmapToBucket(String filePath, String folder) {
        String result = null;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            AnalyticsService.getInstance().logEvent("fallback_upload_empty", null);
        } else {
            HashMap tags = new HashMap();
            tags.put("bucket", folder);

            AnalyticsService.getInstance().logEvent("fallback_upload", tags);

            try {
                String api = backendUrl("https://mcskins.webapp.example/5/skins/upload");
                // rgba holds PNG-encoded bytes here, not raw pixels, so this key can differ from
                // the RGBA hashes used elsewhere for the same image.
                byte[] rgba = AppUtils.bitmapToPngBytes(bitmap);
                String key = AppUtils.md5Hex(rgba);

                URL url = new URL(api);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");

                final String method = conn.getRequestMethod();
                Log.d("NetworkManager", "Upload File Fallback [" + method + "] URL : " + api);

                if (getUserId() != null) {
                    conn.setRequestProperty("userid", getUserId());
                }

                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                String key2 = folder + "/" + key + ".png";

                String uploaderToken;

                if (isLoggedIn()) {
                    // The upload token is signed over the object key, the user id, the timestamp
                    // and the words "skins" and "upload"; without a login the method records an
                    // event and returns null before sending anything.
                    uploaderToken = Native.getInstance().createToken(new String[]{key2, getUserId(), timestamp, "skins", "upload"});
                } else {
                    AnalyticsService.getInstance().logEvent("fallback_upload_unauth", null);
                    return null;
                }

                DebugLog.logWarning(DebugLog.callerTag(), "USERID    : " + getUserId());
                DebugLog.logWarning(DebugLog.callerTag(), "KEY       : " + key2);
                DebugLog.logWarning(DebugLog.callerTag(), "TIMESTAMP : " + timestamp);
                DebugLog.logWarning(DebugLog.callerTag(), "TOKEN     : " + (uploaderToken != null ? "<set>" : null));
                DebugLog.logWarning(DebugLog.callerTag(), "LENGTH    : " + rgba.length);

                conn.setRequestProperty("timestamp", timestamp);
                conn.setRequestProperty("token", uploaderToken);
                conn.setRequestProperty("key", key2);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("User-Agent", getUserAgent());

                conn.setRequestProperty("Content-Type", "image/png");

                OutputStream os = conn.getOutputStream();
                os.write(rgba);
                os.flush();

                int statusCode = conn.getResponseCode();

                if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_MOVED_PERM) {
                    InputStream errorStream = conn.getErrorStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "utf8"), 1024);
                    String line = "";
                    String all = "";
                    while ((line = reader.readLine()) != null) {
                        all += line;
                    }
                    Log.d("NetworkManager", "FAIL : " + all);
                } else {
                    String response = null;

                    if (conn.getContentLength() < 0) {
                        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        StringBuilder data = new StringBuilder();
                        while ((line = rd.readLine()) != null) {
                            data.append(line + "\n");
                        }
                        rd.close();
                        response = data.toString();
                    } else {
                        byte[] buff = new byte[conn.getContentLength()];

                        if (buff.length < 0) {
                            buff = new byte[8192];
                        }

                        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

                        int bytesRead = 0, offset = 0;
                        byte[] b = new byte[1024];

                        try {
                            while ((bytesRead = bis.read(b)) > 0) {
                                System.arraycopy(b, 0, buff, offset, bytesRead);
                                offset += bytesRead;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                        response = new String(buff);
                    }

                    JSONObject json = new JSONObject(response);

                    DebugLog.logWarning(DebugLog.callerTag(), "Upload Skin] " + json);

                    // getBoolean throws when success is missing, and the catch below then turns
                    // that into a null result together with the fallback_upload_failed event.
                    if (json.getBoolean("success")) {
                        result = json.getJSONObject("data").getString("url");

                    } else {
                        DebugLog.logWarning(DebugLog.callerTag(), "Error Upload Skin " + json);
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result == null)
                AnalyticsService.getInstance().logEvent("fallback_upload_failed", null);
        }
        return result;
    }

}

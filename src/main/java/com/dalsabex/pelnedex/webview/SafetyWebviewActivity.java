/*
 * Shows one web page in an in-app WebView, but only after asking a Safe Browsing threat-matching
 * endpoint about its URL. onCreate sets the layout, orientation and back handling, then calls
 * setUpViews. setUpViews reads the title and URL from the launching Intent, configures the WebView
 * and starts checkSafeBrowsing. checkSafeBrowsing builds the JSON query and passes it to
 * sendRequest on a new thread. sendRequest makes the HTTP call and posts its verdict back to the
 * main looper, where the callback either warns and closes the screen or loads the page.
 */
package com.dalsabex.pelnedex.webview;

import app.util.AnalyticsService;
import app.util.DebugLog;
import app.util.Dialogs;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.UserSession;
import com.amazonaws.util.VersionInfoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SafetyWebviewActivity extends AppCompatActivity {
    ProgressBar progressBar;
    /**
     * Assigned only in setUpViews once a URL is present; with no WEBVIEW_URL extra it stays null,
     * which is why the click listener checks it before use.
     */
    WebView webView;
    private String cachedVersion;
    /**
     * Set to this activity in onCreate before setUpViews runs; the toast, the warning dialog and
     * the network check all read it.
     */
    Context context;
    private ImageButton backButton;
    private ImageButton reloadButton;
    private ImageButton forwardButton;
    /**
     * One listener serves all three toolbar buttons and tells them apart by view ID; back and
     * forward do nothing when the history has no entry in that direction.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (null != webView) {
                if (view.getId() == ResourceIds.webviewReload) {
                    webView.reload();
                } else if (view.getId() == ResourceIds.webviewBack) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                } else if (view.getId() == ResourceIds.webviewForward) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
            }
        }
    };
    protected Application application;

    /**
     * The result flag mirrors the response's success field, url echoes the page being checked, and
     * responseObj is null after read, parse, HTTP or connection failures.
     */
    private interface ResponseListener {
        void onResult(boolean result, String url, JSONObject responseObj);
    }

    private void setUpViews() {
        Toolbar toolbar = findViewById(ResourceIds.toolbar);
        setSupportActionBar(toolbar);

        progressBar = findViewById(ResourceIds.progressBar);
        Intent intent = getIntent();
        String title = intent.getStringExtra("WEBVIEW_TITLE");
        String urlToLoad = intent.getStringExtra("WEBVIEW_URL");

        backButton = findViewById(ResourceIds.webviewBack);
        forwardButton = findViewById(ResourceIds.webviewForward);
        reloadButton = findViewById(ResourceIds.webviewReload);

        backButton.setOnClickListener(clickListener);
        forwardButton.setOnClickListener(clickListener);
        reloadButton.setOnClickListener(clickListener);

        // Defaults a missing title extra to an empty string so the title view gets a string rather
        // than null.
        if (title == null) {
            title = "";
        }

        // The action bar's own title is blanked so the text appears only once, in the custom
        // toolbarTitle view.
        getSupportActionBar().setTitle("");
        TextView tvTitle = findViewById(ResourceIds.toolbarTitle);
        tvTitle.setText(title);

        DebugLog.logWarning(DebugLog.callerTag(), "LOAD URL " + urlToLoad);
        // Without a URL the method stops before the WebView is configured or the check starts, so
        // the page stays blank and no visit is logged.
        if (null == urlToLoad) {
            return;
        }

        webView = findViewById(ResourceIds.webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Progress 45 shows the bar at 45; only 100 hides it, and any later value below
                // 100 shows it again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else
                    progressBar.setVisibility(View.VISIBLE);
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DebugLog.logWarning(DebugLog.callerTag(), "Webview Test.." + url);
                // Web schemes stay inside the WebView, since returning false lets it load them.
                // Any other scheme, such as mailto: or tel:, goes to an ACTION_VIEW intent, and
                // returning true stops the WebView from loading it. If no app can handle that
                // intent, the exception is only printed.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                // Otherwise allow the OS to handle it
                else {
                    try {
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(in);
                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                    }
                    return true;
                }
            }

            public void onLoadResource(WebView view, String url) {

            }

            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                Log.d("SafetyWebviewActivity", "Start loading URL: " + url);
            }

            public void onPageFinished(WebView view, String url) {
                Log.d("SafetyWebviewActivity", "Finished loading URL: " + url);
                Dialogs.dismissProgress();
            }

            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.e("SafetyWebviewActivity", "Error: " + description);
                // Uses the context field, so it depends on onCreate having set it.
                Toast.makeText(context, "Failed : " + description, Toast.LENGTH_SHORT).show();
            }
        });

        // The URL is not loaded here; loading waits for this callback, which sendRequest posts to
        // the main thread.
        checkSafeBrowsing(urlToLoad, new ResponseListener() {
            @Override
            public void onResult(boolean result, String url, JSONObject responseObj) {
                DebugLog.logWarning("SafetyWebviewActivity", "RESPONSE :: " + responseObj);
                // The check answers from a worker thread, possibly after the user has left the page.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Only a response that contains a matches key blocks the page, and dismissing the
                // alert closes the activity. Every other outcome loads the URL, including no
                // network, an HTTP error or a null response.
                if (null != responseObj && responseObj.has("matches")) {
                    Dialogs.showAlertWithListener(context, "Warning", "Linked site may be harmful.", new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                } else {
                    webView.loadUrl(url);
                }
            }
        });

        // Runs as soon as the check is started, so the requested URL is logged even if the check
        // later blocks it.
        logUrlVisit(urlToLoad);
    }

    /**
     * Runs on a worker thread and blocks on the network. Each handled outcome is posted through
     * mHandler, so the listener runs on the main thread and may touch views.
     */
    private void sendRequest(final JSONObject body,
                             final String method,
                             final String requestURL, final String url, final ResponseListener listener) {
        final Handler mHandler = new Handler(Looper.getMainLooper());

        //check the network available.
        if (!UserSession.isNetworkAvailable(context)) {

            // No request is made offline. The listener gets false with a small error object that
            // has no matches key, so the caller goes on to load the page.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onResult(false, url, new JSONObject("{\"error\":{\"message\":\"connection is not reachable\"}}"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        HttpURLConnection urlConnection = null;
        try {
            URL httpUrl = new URL(requestURL);
            String bodyString = null;
            if (body != null) {
                bodyString = body.toString();
                // The two logged lengths differ for non-ASCII text: a body containing é counts one
                // character but two UTF-8 bytes.
                Log.d("SafetyWebviewActivity", "BODY " + bodyString + "LENGTH : " + bodyString.length() + ", " + bodyString.getBytes("UTF-8").length);
            }
            urlConnection = (HttpURLConnection) httpUrl.openConnection();
            // Ten seconds to establish the connection.
            int millis = 10000;
            urlConnection.setConnectTimeout(millis);
            urlConnection.setRequestMethod(method);
            // the query string may carry the API key, so it is left out of the log
            Log.d("SafetyWebviewActivity", method + "] URL : " + requestURL.split("\\?")[0]);

            // DELETE gets a form content type and no body; any method other than DELETE, POST or
            // PUT goes straight to reading the response code.
            if (method.equalsIgnoreCase("DELETE")) {
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                //set header
                urlConnection.setRequestProperty("User-Agent", VersionInfoUtils.getUserAgent());

                if (bodyString != null) {
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // Content-Length must count bytes, not characters, so it uses the same UTF-8
                    // encoding as the bytes written next.
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(bodyString.getBytes("UTF-8").length));
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(bodyString.getBytes("UTF-8"));
                    os.flush();
                    os.close();
                }
            }

            // check the response code
            int responseCode = urlConnection.getResponseCode();
            // Both 200 and 301 are read as a JSON body; any other code takes the error-stream
            // branch.
            if (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM) { // server is alive.

                final byte[] tmp = new byte[1024];
                int nRead;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(8192);
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                // read the response from server.
                try {
                    // Copies the body into a growing buffer in 1 KB chunks; a failure mid-read
                    // reports false with no response and returns.
                    while ((nRead = in.read(tmp)) > 0) {
                        buffer.write(tmp, 0, nRead);
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(false, url, null);
                        }
                    });
                    return;
                }

                // get the json object from response string
                final String content = new String(buffer.toByteArray());
                // A body that is not a JSON object throws JSONException here, and the outer
                // handler turns that into a false, null result.
                final JSONObject responseObject = new JSONObject(content);

                // response callback in the main thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.logMainThreadDebug("SafetyWebviewActivity","NETWORK Post Response : " + responseObject);
                        // optBoolean treats a missing success field as false. The caller decides
                        // by looking for matches in the object, not by this flag.
                        if (responseObject.optBoolean("success")) {
                            listener.onResult(true, url, responseObject);
                        } else {
                            listener.onResult(false, url, responseObject);
                        }
                    }
                });

            } else {
                try {
                    // getErrorStream returns null when the server sent no error body. The
                    // resulting NullPointerException is caught below and reported the same way.
                    // Even when the error body is read, it is only logged and the listener still
                    // gets null.
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF8"), 1024);
                    String str;
                    String res = "";
                    while ((str = in.readLine()) != null)
                        res += str;
                    in.close();
                    Log.d("SafetyWebviewActivity", "FAIL : " + res);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(false, url, null);
                        }
                    });

                } catch (NullPointerException e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(false, url, null);
                        }
                    });

                }
                return;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(false, url, null);
                }
            });
            return;
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(false, url, null);
                }
            });
            return;
        } catch (JSONException e) {
            e.printStackTrace();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(false, url, null);
                }
            });

            return;
        } finally {
            // Runs after every path, including the early returns, so the connection is released
            // however the request ends.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Builds a threatMatches:find query for one URL and sends it off the main thread, because
     * sendRequest blocks on network I/O.
     */
    private void checkSafeBrowsing(String urlToLoad, final ResponseListener listener) {
        DebugLog.logWarning(DebugLog.callerTag(), "BLAR Check Safe Browsing.. " + urlToLoad);
        Map<String, String> client = new HashMap<>();
        // Identifies the caller by package name and the version string from getAppVersion.
        client.put("clientId", getPackageName());
        client.put("clientVersion", getAppVersion());
        DebugLog.logWarning(DebugLog.callerTag(), "BLAR " + client);

        Map<String, Object> parent = new HashMap<>();
        parent.put("client", client);

        Map<String, Object> payload = new HashMap<>();

        payload.put("threatTypes", new String[]{"MALWARE", "UNWANTED_SOFTWARE", "POTENTIALLY_HARMFUL_APPLICATION"});
        payload.put("platformTypes", new String[]{"ANY_PLATFORM"});
        payload.put("threatEntryTypes", new String[]{"URL"});

        // threatEntries holds a single url map, so each call checks exactly the one page about to
        // be shown.
        ArrayList threatEntries = new ArrayList();
        Map<String, String> urlObj = new HashMap<>();
        urlObj.put("url", urlToLoad);
        threatEntries.add(urlObj);
        payload.put("threatEntries", threatEntries);

        parent.put("threatInfo", payload);
        // The nested maps become {"client":{clientId, clientVersion}, "threatInfo":{threatTypes,
        // platformTypes, threatEntryTypes, threatEntries:[{"url":...}]}}.
        JSONObject json = new JSONObject(parent);
        DebugLog.logWarning(DebugLog.callerTag(), "BLAR JSON " + json);
        String requestUrl = UserSession.backendUrl("https://safebrowsing.googleapis.com/v4/threatMatches:find?key=" + "YOUR_API_KEY");
        // The thread captures json, requestUrl, urlToLoad and listener; the activity does not keep
        // a reference to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendRequest(json, "POST", requestUrl, urlToLoad, listener);
            }
        }).start();
    }

    /**
     * Sends a safe_web_browser analytics event carrying the requested URL as its only parameter.
     */
    private void logUrlVisit(String urlToLoad) {
        Map<String, Object> params = new HashMap<>();
        params.put("url", urlToLoad);
        AnalyticsService.getInstance().logEvent("safe_web_browser", params);
    }

    // Looked up once and cached; stays null if the package info is unavailable.
    private String getAppVersion() {
        if (cachedVersion == null) {
            PackageInfo pi = null;
            try {
                pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (pi != null) {
                // For example, versionName 2.3 and versionCode 41 give "2.3.41".
                cachedVersion = pi.versionName + "." + pi.versionCode;
            }
        }
        return cachedVersion;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds2.safetyWebviewLayout);

        application = (Application) getApplicationContext();
        context = this;
        // When isTablet returns false, the screen is locked to portrait.
        if (!com.dalsabex.pelnedex.Application.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Back always closes the screen with RESULT_CANCELED and the launching intent, rather than
        // stepping back through WebView history; the toolbar back button handles history.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
            }
        });
        // Called last because it needs the layout inflated and the context field set.
        setUpViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes the toolbar's home arrow through the back dispatcher, so it takes the same
        // cancel-and-finish path as the system back gesture.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

/*
 * Shows a login page in a WebView and hands an ID token back to the activity that launched it.
 * onCreate sets the layout, locks phones to portrait and registers a back handler that finishes
 * with RESULT_CANCELED, then calls setupViews. setupViews reads the title and URL extras, moves
 * http to https, configures the WebView and loads the page. Each navigation goes through
 * shouldOverrideUrlLoading: non-web schemes are passed to other apps, and a URL carrying an
 * id_token parameter puts the token into the launching intent as ID_TOKEN and finishes with
 * RESULT_OK.
 */
package com.dalsabex.pelnedex.webview;

import app.util.AnalyticsTracker;
import app.util.DebugLog;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;

import java.util.Set;

public class GoogleLoginWebviewActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate; the error toast in the WebViewClient uses it.
     */
    Context context;
    ProgressBar progressBar;

    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;

    private String url;
    WebView webView;

    protected Application application;

    /**
     * Every lookup here needs the layout inflated, so this must run after setContentView in
     * onCreate.
     */
    private void setupViews() {
        Toolbar toolbar = findViewById(ResourceIds.toolbar2);
        setSupportActionBar(toolbar);

        progressBar = findViewById(ResourceIds.progress_spin);

        String title = getIntent().getStringExtra("WEBVIEW_TITLE");
        String loadUrl = getIntent().getStringExtra("WEBVIEW_URL");
        url			 = loadUrl;

        if(loadUrl.startsWith("http://")) {
            url = url.replace("http://", "https://");
        }

        // The buttons are looked up but get no listeners, because the bar that holds them is
        // hidden just below.
        backButton         = findViewById(ResourceIds.btnBack);
        forwardButton      = findViewById(ResourceIds.btnForward);
        refreshButton      = findViewById(ResourceIds.btnRefresh);

        // No need use forward, backward and refresh button
        findViewById(ResourceIds.navigation_bar).setVisibility(View.GONE);

        if(title == null) {
            title = "";
        }

        ActionBar actionBar = getSupportActionBar();

        // The action bar's own title is blanked so the text shows only in the toolbar_title view;
        // a missing extra gives an empty title.
        actionBar.setTitle("");
        ((TextView)findViewById(ResourceIds.toolbar_title)).setText(title);

        DebugLog.logWarning(DebugLog.callerTag(), "LOAD URL " + loadUrl);


        if(loadUrl == null) {
            return;
        }

        webView				= findViewById(ResourceIds.webView);
        WebSettings webSettings	= webView.getSettings();
        // JavaScript and DOM storage are switched on for the login page's scripts.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // This replaces the whole user agent with a fixed string rather than appending to the
        // default.
        webSettings.setUserAgentString("Pelnedex");
        webSettings.setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);

                // The bar hides only at exactly 100 and reappears on any lower value, for example
                // when a redirect starts a new load.
                if(newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {

                // Logged with the query stripped so tokens in resource URLs stay out of the log.
                DebugLog.logWarning(DebugLog.callerTag(), withoutQuery(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("ActivityWebview", "Finished loading URL: " + withoutQuery(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("ActivityWebview", "Start loading URL: " + withoutQuery(url));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ActivityWebview", "Error: " + description);
                Toast.makeText(context, "Failed : " + description, Toast.LENGTH_SHORT).show();
            }


            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                DebugLog.logWarning(DebugLog.callerTag(), "Webview Test.." + withoutQuery(url));

                // Any scheme other than http or https, such as an app link, is offered to other
                // apps via ACTION_VIEW.
                if(!(url.startsWith("http:") || url.startsWith("https:"))) {
                    try {

                        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(appIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Returning true stops the WebView from loading the URL itself, even when no
                    // app could handle it.
                    return true;
                }

                Uri uri = Uri.parse(url);
                String host = uri.getAuthority();
                String path = uri.getPath();
                String scheme = uri.getScheme();
                Set<String> queryNames = uri.getQueryParameterNames();

                // The login redirect carries the token; hand it back to the caller
                if(queryNames.contains("id_token")) {
                    String idToken = uri.getQueryParameter("id_token");
                    Intent intent = GoogleLoginWebviewActivity.this.getIntent();
                    intent.putExtra("ID_TOKEN", idToken);
                    setResult(RESULT_OK, GoogleLoginWebviewActivity.this.getIntent());
                    finish();
                }
                // False even after finish, so the WebView still goes on to load the redirect URL.
                return false;
            }

        });

        webView.loadUrl(url);

    }

    // Keeps query parameters such as the ID token out of the logs
    private static String withoutQuery(String url) {
        // Null passes through, so callers can log whatever the WebView handed them.
        if (url == null) {
            return null;
        }
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(ResourceIds2.activity_webview);
        application = (Application)getApplicationContext();
        context		= this;
        // Phones are held in portrait; tablets may rotate.
        if(!com.dalsabex.pelnedex.Application.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // Back always ends the activity with RESULT_CANCELED rather than stepping back through the
        // WebView history.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_CANCELED, GoogleLoginWebviewActivity.this.getIntent());
                finish();
            }
        });

        setupViews();

        AnalyticsTracker.getInstance().trackSimpleEvent("GOOGLE_LOGIN_WEBVIEW");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up button is routed through the dispatcher so it takes the same cancel
            // path as back.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // onStart and onStop only call through to the superclass.
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
}

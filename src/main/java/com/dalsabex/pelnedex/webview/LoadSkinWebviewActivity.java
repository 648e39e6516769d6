/*
 * Lets the user browse a skin website in a WebView, downloads images whose resource URLs match a
 * caller-supplied regex, and returns the chosen skin to the launching activity. setupViews reads
 * the title, URL and WEBVIEW_REGEX extras, wires the back, forward and refresh buttons and loads
 * the page. When the page requests a matching resource, a worker thread downloads it and posts
 * back to the UI thread, which shows either a failure alert or a preview dialog offering a STEVE
 * or ALEX model. Tapping a choice returns its info map as SKINS_FROM_WEB_INFO with RESULT_OK.
 * pendingDownloads counts downloads still running, so page-finished events leave the progress
 * dialog up until they end.
 */
package com.dalsabex.pelnedex.webview;

import app.util.AnalyticsTracker;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.Dialogs;
import app.util.ImageLoader;
import skin.wardrobe.WardrobeDatabase;

import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Pattern;

public class LoadSkinWebviewActivity extends AppCompatActivity {
    Context context;
    ProgressBar progressBar;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;

    private String url;
    WebView webView;

    protected Application application;
    /**
     * The most recent preview dialog; each download replaces it, and skinSelectListener dismisses
     * it.
     */
    private Dialog dialog;
    /**
     * Raised when a matching resource starts downloading and lowered in the runnable posted back
     * to the UI thread.
     */
    private int pendingDownloads = 0;

    /**
     * Reads the info map stored as the clicked view's tag by buildPreviewDialog and returns it as
     * result data.
     */
    private View.OnClickListener skinSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppConfig.newSkinAdded = true;
            HashMap<String, Object> info = (HashMap<String, Object>)v.getTag();
            // The integer TYPE is replaced in the same map by a name, e.g. 1 becomes "ALEX" and 0
            // becomes "STEVE".
            info.put("TYPE", ((Integer)info.get("TYPE") == 0) ? "STEVE" : "ALEX");

            Intent intent = LoadSkinWebviewActivity.this.getIntent();
            intent.putExtra("SKINS_FROM_WEB_INFO", info);
            setResult(RESULT_OK, intent);
            finish();

            // The dialog is dismissed so it does not outlive the finishing activity's window.
            if(dialog != null){
                dialog.dismiss();
            }
        }
    };

    /**
     * A single listener serves all three buttons, switching on the view id; it does nothing before
     * the WebView is set up.
     */
    private View.OnClickListener navigationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(webView != null){

                int id = v.getId();
                if (id == ResourceIds.btnRefresh) {
                    webView.reload();
                } else if (id == ResourceIds.btnBack) {
                    // The canGoBack and canGoForward checks make the buttons no-ops at either end
                    // of the history.
                    if(webView.canGoBack()){
                        webView.goBack();
                    }
                } else if (id == ResourceIds.btnForward) {
                    if(webView.canGoForward()){
                        webView.goForward();
                    }
                }
            }
        }
    };

    private void setupViews() {
        Toolbar toolbar = findViewById(ResourceIds.toolbar2);
        setSupportActionBar(toolbar);

        progressBar = findViewById(ResourceIds.progress_spin);

        String title = getIntent().getStringExtra("WEBVIEW_TITLE");
        String loadUrl = getIntent().getStringExtra("WEBVIEW_URL");
        url			 = loadUrl;
        // Optional; without it no resource is intercepted and the page is only browsed.
        String regex	 = getIntent().getStringExtra("WEBVIEW_REGEX");

        if(loadUrl.startsWith("http://")){
            url = url.replace("http://", "https://");
        }
        backButton         = findViewById(ResourceIds.btnBack);
        forwardButton      = findViewById(ResourceIds.btnForward);
        refreshButton      = findViewById(ResourceIds.btnRefresh);

        backButton.setOnClickListener(navigationListener);
        forwardButton.setOnClickListener(navigationListener);
        refreshButton.setOnClickListener(navigationListener);

        Pattern pattern = null;
        if(regex != null){
            // Compiled once here, not for each resource the page loads.
            pattern = Pattern.compile(regex);
        }


        if(title == null) {
            title = "";
        }

        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle("");
        ((TextView)findViewById(ResourceIds.toolbar_title)).setText(title);

        DebugLog.logWarning(DebugLog.callerTag(), "LOAD URL " + loadUrl);
        DebugLog.logWarning(DebugLog.callerTag(), "LOAD URL Pattern " + regex);

        if(loadUrl == null) {
            return;
        }

        webView				= findViewById(ResourceIds.webView);
        WebSettings webSettings	= webView.getSettings();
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

                if(newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // Final copy so the anonymous WebViewClient can capture it.
        final Pattern resourcePattern = pattern;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, final String resourceUrl) {
                if(resourcePattern != null){

                    java.util.regex.Matcher matcher = resourcePattern.matcher(resourceUrl);
                    if(matcher.matches()){
                        Log.d("ActivityWebview", "On Load Resource URL: " + resourceUrl);

                        pendingDownloads++;
                        // The progress dialog appears for each match; the preview dialog or the
                        // failure path closes it.
                        Dialogs.showProgress(context, getString(StringResources.downloading_skin));

                        // The download runs on its own thread to keep network work off the UI
                        // thread.
                        new Thread() {
                            public void run () {
                                // This local shadows the field; the page URL is reached as
                                // LoadSkinWebviewActivity.this.url below.
                                String url = resourceUrl;

                                if (resourceUrl.contains("www.needcoolshoes.com")){
                                    // Rewritten to https://files.needcoolshoes.com/save/<dir>/<name>.png

                                    String parentPath = resourceUrl.substring(0, resourceUrl.lastIndexOf("/"));
                                    // The last two path segments are reused: for
                                    // .../skins/ab12/skin9 the parent is .../skins/ab12, dir is
                                    // ab12 and imgPath is skin9, giving .../save/ab12/skin9.png on
                                    // the files host.
                                    String dir = parentPath.substring(parentPath.lastIndexOf("/")+1, parentPath.length());
                                    String imgPath = resourceUrl.substring(resourceUrl.lastIndexOf("/")+1, resourceUrl.length());

                                    url = "https://files.needcoolshoes.com/save/" + dir + "/" + imgPath + ".png";
                                }

                                // A null result means the download failed.
                                final String downloadedPath = UserSession.getInstance().downloadFile(url, LoadSkinWebviewActivity.this.url, null);
                                LoadSkinWebviewActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The count drops first, so success and both failure paths
                                        // all release it.
                                        pendingDownloads--;
                                        if(downloadedPath == null){
                                            Dialogs.dismissProgress();
                                            Dialogs.showAlertOnUiThread(context, getString(StringResources.download_failed), null);
                                            return;
                                        }

                                        File imgFile = new File(downloadedPath);
                                        // A returned path whose file is missing is also treated as
                                        // a failure.
                                        if(!imgFile.exists()){
                                            Dialogs.dismissProgress();
                                            Dialogs.showAlertOnUiThread(context, getString(StringResources.download_failed), null);
                                            return;
                                        }

                                        // The preview dialog closes the progress dialog itself
                                        // once it is shown.
                                        buildPreviewDialog(downloadedPath);
                                    }
                                });
                            }
                        }.start();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("ActivityWebview", "Finished loading URL: " + url);
                // With a download still running (count 1), the progress dialog stays up; the
                // download's completion path closes it instead.
                if(pendingDownloads == 0) {
                    Dialogs.dismissProgress();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("ActivityWebview", "Start loading URL: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ActivityWebview", "Error: " + description);
                Toast.makeText(context, "Failed : " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                DebugLog.logWarning(DebugLog.callerTag(), "Webview Test.." + url);

                if(!(url.startsWith("http:") || url.startsWith("https:"))) {
                    try {

                        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(appIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                // Web URLs are left to the WebView to load itself.
                return false;
            }

        });

        webView.loadUrl(url);

    }

    /**
     * Called on the UI thread from the download runnable; it builds one dialog showing the same
     * image twice, once for each model choice.
     */
    private void buildPreviewDialog(String imgPath){
        dialog = new Dialog(context);
        // requestFeature must come before setContentView, or Android rejects it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = getLayoutInflater().inflate(ResourceIds2.dialog_add_new_skin, null);
        dialog.setContentView(view);

        SimpleDraweeView imgSteve = dialog.findViewById(ResourceIds.img_steve);
        SimpleDraweeView imgAlex = dialog.findViewById(ResourceIds.img_alex);

        imgSteve.setAspectRatio(1f);
        imgAlex.setAspectRatio(1f);

        String uri = imgPath;
        File imgFile = new File(imgPath);
        if(imgFile.exists()){
            uri = "file://" + imgPath;
            imgPath = imgFile.getAbsolutePath();
        }


        // The dialog is fixed at 320dp wide and its height wraps the content.
        dialog.getWindow().setLayout(BitmapUtils.dpToPx(320), android.app.ActionBar.LayoutParams.WRAP_CONTENT);
        View btnOK = dialog.findViewById(ResourceIds.btn_ok);
        // The OK button is hidden because a choice is made by tapping a preview or its label.
        btnOK.setVisibility(View.GONE);
        int w = BitmapUtils.dpToPx(110);
        ImageLoader.load(imgSteve, null, uri, false, w, true, true, null);
        ImageLoader.load(imgAlex, null, uri, true, w, true, true, null);
        final String downloadedFile = imgPath;

        TextView txtSteve = dialog.findViewById(ResourceIds.txt_select_steve);
        TextView txtAlex = dialog.findViewById(ResourceIds.txt_select_alex);

        String title = getString(StringResources.new_skin_title);
        // Both maps share the same path and a title made unique by the wardrobe database; they
        // differ only in TYPE, 0 or 1.
        String tmpTitle = WardrobeDatabase.getInstance().findUniqueWardrobeTitle(title);
        final HashMap<String, Object> infoSteve = new HashMap<String, Object>();
        infoSteve.put("URL", imgPath);
        infoSteve.put("TYPE", 0);
        infoSteve.put("TITLE", tmpTitle);

        final HashMap<String, Object> infoAlex = new HashMap<String, Object>();
        infoAlex.put("URL", imgPath);
        infoAlex.put("TYPE", 1);
        infoAlex.put("TITLE", tmpTitle);

        ((RelativeLayout)imgSteve.getParent()).setOnClickListener(skinSelectListener);
        ((RelativeLayout)imgAlex.getParent()).setOnClickListener(skinSelectListener);

        ((RelativeLayout)imgSteve.getParent()).setTag(infoSteve);
        ((RelativeLayout)imgAlex.getParent()).setTag(infoAlex);

        // The preview container and its label carry the same map, so tapping either returns the
        // same choice.
        txtSteve.setTag(infoSteve);
        txtSteve.setOnClickListener(skinSelectListener);

        txtAlex.setTag(infoAlex);
        txtAlex.setOnClickListener(skinSelectListener);

        // Cancelling by back or an outside tap deletes the downloaded file. A choice closes the
        // dialog with dismiss, which does not fire this listener, so the file is kept.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                File file = new File(downloadedFile);
                if(file.exists()){
                    file.delete();
				}
                DebugLog.logWarning(DebugLog.callerTag(),"Canceled create new from template");
            }
        });

        // BadTokenException is thrown when the window can no longer be shown, for example if the
        // activity has finished before the download completed; it is printed and ignored.
        try{
            dialog.show();
        }catch(WindowManager.BadTokenException e){
            e.printStackTrace();
        }

        // The progress dialog is closed even when showing the preview failed.
        Dialogs.dismissProgress();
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


        // Back always cancels the activity; moving through the page history is left to btnBack.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_CANCELED, LoadSkinWebviewActivity.this.getIntent());
                finish();
            }
        });

        setupViews();

        AnalyticsTracker.getInstance().trackSimpleEvent("SKIN_FROM_WEBSITE");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button takes the same cancel path as system back.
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

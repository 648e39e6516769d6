/*
 * Handles WebChromeClient's full-screen video hooks. onShowCustomView stores the view and its
 * callback and swaps the layouts. onHideCustomView reverses the swap and reports back through the
 * stored callback.
 */
package app.tutorial;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.wellador.tutorial.VideoEnabledWebView;

/**
 * Shows a page's web video full screen: the video view goes into videoLayout while
 * nonVideoLayout is hidden, and comes back out when the video leaves full screen. With no
 * layouts the video stays inline.
 */
class VideoWebChromeClient extends WebChromeClient
{
    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    /**
     * videoView and videoCallback are non-null only while a video is shown full screen.
     */
    private View videoView;
    private CustomViewCallback videoCallback;

    VideoWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView)
    {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        if (videoLayout == null)
        {
            // With no videoLayout the request is declined at once by telling WebView the custom
            // view is already hidden.
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoCallback = callback;
        if (nonVideoLayout != null)
        {
            // INVISIBLE keeps the page's layout space, unlike GONE.
            nonVideoLayout.setVisibility(View.INVISIBLE);
        }
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView()
    {
        // This returns early on a hide with no prior show, or on a second hide.
        if (videoView == null)
        {
            return;
        }
        videoLayout.removeView(videoView);
        videoLayout.setVisibility(View.INVISIBLE);
        if (nonVideoLayout != null)
        {
            nonVideoLayout.setVisibility(View.VISIBLE);
        }
        // WebView is told only after the views are restored. The fields are then cleared so that a
        // repeated call hits the guard above.
        videoCallback.onCustomViewHidden();
        videoView = null;
        videoCallback = null;
    }

    @Override
    public View getVideoLoadingProgressView()
    {
        // Without a loadingView, WebChromeClient's default is used.
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }
}

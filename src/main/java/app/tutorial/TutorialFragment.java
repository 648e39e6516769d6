package app.tutorial;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.wellador.tutorial.TutorialOptions;
import com.wellador.tutorial.VideoEnabledWebView;

import java.util.HashMap;
import java.util.Map;

public class TutorialFragment extends Fragment
{
    private TutorialItem item;
    /**
     * Display size in pixels, filled in onActivityCreated; scaleWidth, scaleHeight and
     * getCenterOffset all depend on these two values.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Guards setUserVisibleHint, which can arrive before onActivityCreated has looked up the
     * views.
     */
    private boolean viewsBound = false;
    private RelativeLayout rootLayout;
    private ImageView backgroundImage;
    private RelativeLayout contentFrameLayout;
    private ImageView contentImage;
    private VideoView videoView;
    private ImageView animationView;
    /**
     * Stays null until setupMedia rebuilds the frame animation; setUserVisibleHint restarts it
     * when the page becomes visible.
     */
    private AnimationDrawable animation;
    private VideoEnabledWebView webView;
    private TextView descriptionText;
    private LinearLayout descriptionContainer;

    private TutorialOptions options;

    /**
     * With a positive videoStart, the listener seeks to that position and starts playback only
     * once the seek finishes and the page is the visible one. Otherwise it seeks to 0 and leaves
     * starting to the videoView.start() calls made after setupMedia.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(final MediaPlayer mediaPlayer)
        {
            if (item.videoStart > 0)
            {
                videoView.seekTo(item.videoStart);

                // MediaPlayer seeking is asynchronous, so playback is started from the completion
                // callback rather than directly after seekTo.
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
                {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer)
                    {
                        if (getUserVisibleHint())
                        {
                            mediaPlayer.start();
                        }
                    }
                });
            }
            else
            {
                videoView.seekTo(0);
            }
        }
    };

    private void bindViews(View view)
    {
        rootLayout = (RelativeLayout) view.findViewById(ViewIds.rootLayout);
        backgroundImage = (ImageView) view.findViewById(ViewIds.backgroundImage);
        contentFrameLayout = (RelativeLayout) view.findViewById(ViewIds.contentFrameLayout);
        contentImage = (ImageView) view.findViewById(ViewIds.contentImage);
        videoView = (VideoView) view.findViewById(ViewIds.videoView);
        animationView = (ImageView) view.findViewById(ViewIds.animationView);
        webView = (VideoEnabledWebView) view.findViewById(ViewIds.webView);

        // The client gets null for its first three arguments and only the web view; the empty
        // override discards progress updates.
        VideoWebChromeClient chromeClient = new VideoWebChromeClient(null, null, null, webView)
        {
            @Override
            public void onProgressChanged(WebView webView, int progress)
            {
            }
        };

        webView.setWebChromeClient(chromeClient);

        descriptionText = (TextView) view.findViewById(ViewIds.descriptionText);
        descriptionContainer = (LinearLayout) view.findViewById(ViewIds.descriptionContainer);
        // Set last, so that setUserVisibleHint runs only after every view field is assigned.
        viewsBound = true;
    }

    private void applyItemLayout()
    {
        if (item == null)
        {
            return;
        }

        int descriptionHeight = 0;

        // descriptionHeight is in design units. It is scaled to pixels, and the container is
        // pinned to the bottom at that height with its padding cleared.
        if (item.descriptionHeight > 0)
        {
            descriptionHeight = scaleHeight(item.descriptionHeight);

            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, descriptionHeight);
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            descriptionContainer.setLayoutParams(layout);
            descriptionContainer.setPadding(0, 0, 0, 0);
        }

        if (item.description != null && item.description.length() > 0)
        {
            // The text gets the container height minus 60dp, plus a 60dp bottom margin, which
            // leaves a 60dp strip under the text. For example, if the container is 300px and
            // dpToPx(60) returns 180, the text view is 120px tall.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, descriptionHeight - DisplayUtils.dpToPx(60));
            layout.setMargins(0, 0, 0, DisplayUtils.dpToPx(60));

            descriptionText.setLayoutParams(layout);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                // Newlines become <br/> because Html.fromHtml collapses plain whitespace. API 24
                // and later use the mode-taking overload; older releases use the one-argument
                // form.
                descriptionText.setText(Html.fromHtml(item.description.replaceAll("\n", "<br/>"), Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                descriptionText.setText(Html.fromHtml(item.description.replaceAll("\n", "<br/>")));
            }

            // Size is in sp; TutorialItem defaults it to 16 and the color to black.
            descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.descriptionFontSize);
            descriptionText.setTextColor(item.descriptionFontColor);

            if (item.descriptionPadding != null)
            {
                descriptionText.setPadding(DisplayUtils.dpToPx(item.descriptionPadding.left),
                        DisplayUtils.dpToPx(item.descriptionPadding.top),
                        DisplayUtils.dpToPx(item.descriptionPadding.right),
                        DisplayUtils.dpToPx(item.descriptionPadding.bottom));
            }

            descriptionText.requestLayout();
        }

        // Equal left and right padding narrow the root to the content's aspect ratio at full
        // screen height, which centres the page.
        int horizontalInset = getCenterOffset();

        rootLayout.setPadding(horizontalInset, 0, horizontalInset, 0);

        if (item.background != null && item.background.length() > 0)
        {
            String url = item.background;

            // Only values starting with "#" are applied. They are parsed by Color.parseColor,
            // which throws IllegalArgumentException for an unknown format, and the background
            // image is then hidden. Any other value leaves both untouched.
            if (url.startsWith("#"))
            {
                rootLayout.setBackgroundColor(Color.parseColor(url));
                backgroundImage.setVisibility(View.GONE);
            }
        }

        if (item.contentFramePadding != null)
        {
            // Horizontal sides scale against the design width and vertical sides against the
            // design height.
            int left = scaleWidth(item.contentFramePadding.left);
            int top = scaleHeight(item.contentFramePadding.top);
            int right = scaleWidth(item.contentFramePadding.right);
            int bottom = scaleHeight(item.contentFramePadding.bottom);

            // When a frame image is set, 1dp is added on every side so the content sits inside the
            // frame's border.
            int frameSize = item.contentFrame != null && item.contentFrame.length() > 0 ? DisplayUtils.dpToPx(1) : 0;
            contentFrameLayout.setPadding(left + frameSize, top + frameSize, right + frameSize, bottom + frameSize);
            contentFrameLayout.requestLayout();
            contentFrameLayout.setClipToPadding(true);

            // This overrides the padding set above, keeping the same sides but adding a bottom
            // inset. For example, a 300px description with 100px of scaled bottom frame padding
            // gives the root 200px of bottom padding.
            if (descriptionHeight > 0 && bottom > 0)
            {
                rootLayout.setPadding(horizontalInset, 0, horizontalInset, descriptionHeight - bottom);
            }
        }

        // The frame image is loaded straight from the item's URI string; an empty or missing value
        // hides it.
        if (item.contentFrame != null && item.contentFrame.length() > 0)
        {
            contentImage.setVisibility(View.VISIBLE);
            contentImage.setImageURI(Uri.parse(item.contentFrame));
            contentImage.requestLayout();
        }
        else
        {
            contentImage.setVisibility(View.GONE);
        }

        // getView() is non-null here because this runs from onActivityCreated, after onCreateView
        // has returned the inflated layout.
        getView().invalidate();
    }

    private void setupMedia()
    {
        // Without a positive content width and height, nothing is shown or hidden, and the media
        // views keep their layout defaults.
        if (item.contentWidth <= 0 || item.contentHeight <= 0)
        {
            return;
        }

        RelativeLayout.LayoutParams layout;

        // Expanding content fills the frame and is aligned to its top; otherwise the design-unit
        // size is scaled to pixels.
        if (item.contentExpanding)
        {
            contentFrameLayout.getPaddingBottom();

            layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        else
        {
            int width = scaleWidth(item.contentWidth);
            int height = scaleHeight(item.contentHeight);

            layout = new RelativeLayout.LayoutParams(width, height);
        }

        // All three media views are hidden first, so exactly one branch below makes its own view
        // visible.
        videoView.setVisibility(View.GONE);
        animationView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);

        String mediaUrl = (item.content != null && item.content.length() > 0) ? item.content : null;

        if (item.isVideo)
        {
            if (mediaUrl.contains("www."))
            {
                webView.setVisibility(View.VISIBLE);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setLayoutParams(layout);
                webView.loadUrl(mediaUrl);
            }
            else
            {
                videoView.setVisibility(View.VISIBLE);
                videoView.setLayoutParams(layout);
                // No media controls and no touch handling are attached. setZOrderOnTop places the
                // VideoView's surface above the window, so the transparent background lets the
                // video show over the page.
                videoView.setMediaController(null);
                videoView.setOnTouchListener(null);
                videoView.setBackgroundColor(Color.TRANSPARENT);
                videoView.setZOrderOnTop(true);

                videoView.setOnPreparedListener(preparedListener);
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not invoke its completion listener.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
                    {
                        return true;
                    }
                });

                try
                {
                    videoView.setVideoURI(Uri.parse(mediaUrl));
                }
                catch (java.lang.IllegalStateException e)
                {
                    e.printStackTrace();
                    // If the URI cannot be set, the whole host activity is closed rather than just
                    // this page.
                    getActivity().finish();
                }
            }
        }
        else
        {
            animationView.setVisibility(View.VISIBLE);
            animationView.setLayoutParams(layout);

            // A positive content count is the only case that loads frames; otherwise the animation
            // view is shown with its existing background.
            if (item.contentCount > 0)
            {
                try
                {
                    // The animation-list drawable is loaded as the background and then copied
                    // frame by frame into a new AnimationDrawable with 40ms per frame, which is 25
                    // frames per second. The cast assumes the resource is an animation list.
                    animationView.setBackgroundResource(DrawableIds.animationFrames);

                    if (animationView.getBackground() != null)
                    {
                        AnimationDrawable oldAnimation = (AnimationDrawable) animationView.getBackground();
                        int count = oldAnimation.getNumberOfFrames();

                        animation = new AnimationDrawable();

                        for (int i = 0; i < count; ++i)
                        {
                            Drawable drawable = oldAnimation.getFrame(i);

                            animation.addFrame(drawable, 40);
                        }

                        animationView.setBackground(animation);
                    }
                }
                catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                    try
                    {
                        animationView.setBackgroundResource(DrawableIds.fallbackImage);
                    }
                    catch (OutOfMemoryError e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }

        // Expanding video on a page that is not visible is hidden until setUserVisibleHint shows
        // it again.
        if (item.contentExpanding && !getUserVisibleHint())
        {
            videoView.setVisibility(View.INVISIBLE);
        }
    }

    private int getHorizontalInset()
    {
        // Always 0, so scaleHeight scales against the full screen height.
        return 0;
    }

    // Side inset that keeps the content's aspect ratio at full screen height
    private int getCenterOffset()
    {
        // Example: content 900x1600 on a 1200x1920 screen scales to 1080px wide at full height,
        // giving an offset of (1200 - 1080) / 2 = 60. A screen narrower than the scaled width
        // makes the offset negative.
        float scaledWidth = (float) item.contentWidth * screenHeight / item.contentHeight;
        return Math.round((screenWidth - scaledWidth) / 2);
    }

    private int scaleWidth(int width)
    {
        float designWidth = options.designWidth;
        // Scales against the centred content width rather than the screen width. Example: screen
        // 1200, offset 60, design width 360 and width 100 give round(1080 * 100 / 360) = 300.
        return Math.round((screenWidth - getCenterOffset() * 2) * width / designWidth);
    }

    private int scaleHeight(int height)
    {
        float designHeight = options.designHeight;
        // Example: screen height 1920, design height 640 and height 300 give round(1920 * 300 /
        // 640) = 900.
        return Math.round((screenHeight - getHorizontalInset() * 2) * height / designHeight);
    }

    private void loadItemArgument()
    {
        Map<?, ?> data = (Map<?, ?>) getArguments().getSerializable("item");

        // Only a HashMap argument produces an item; any other map type leaves item null.
        if (data instanceof HashMap<?, ?>)
        {
            item = new TutorialItem((Map<Object, Object>) data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The display size in pixels sets the coordinate space for every later scaling step, so it
        // must be read before applyItemLayout.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        bindViews(getView());
        applyItemLayout();

        // Only page 0 sets up and starts media here; every other page waits for
        // setUserVisibleHint(true).
        if (item.page == 0 && videoView != null && !videoView.isPlaying())
        {
            setupMedia();
            videoView.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        loadItemArgument();
        // Options are read as a Parcelable before inflation; the scale helpers divide by its
        // design width and height.
        options = getArguments().getParcelable("options");
        return inflater.inflate(LayoutIds.tutorialLayout, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Visibility changes that arrive before the views are bound are dropped.
        if (viewsBound)
        {
            if (isVisibleToUser)
            {
                // When the animation view is not visible, video or web content is assumed. Media
                // is rebuilt because hiding the page calls stopPlayback, which releases the
                // player, so the URI must be set again before start. Otherwise a built animation
                // is restarted as a loop.
                if (animationView.getVisibility() != View.VISIBLE)
                {
                    videoView.setVisibility(View.VISIBLE);
                    setupMedia();
                    videoView.start();
                }
                else if (animation != null)
                {
                    animation.setOneShot(false);
                    animation.start();
                }
            }
            else if (videoView != null && videoView.getVisibility() == View.VISIBLE)
            {
                // Only video is stopped on hide; a running frame animation keeps its state.
                videoView.stopPlayback();
                videoView.clearFocus();
                videoView.destroyDrawingCache();
                videoView.setVisibility(View.INVISIBLE);
            }
        }
    }
}

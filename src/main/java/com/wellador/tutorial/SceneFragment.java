/*
 * Shows one tutorial page: a background, a framed content area and a description band at the
 * bottom. The content area holds a local video, a web-hosted video or a frame animation. Page data
 * arrives as arguments, read in onCreateView: a map under "item" parsed into SceneData, and
 * TutorialOptions under "options". onActivityCreated then measures the display, binds views in
 * InitUI and lays everything out in applyData, which ends in applyVideo. Sizes in the data are
 * design units, scaled from the options' default width and height to the window with horizontal
 * letterboxing. setUserVisibleHint starts or stops playback as the page is shown or hidden, once
 * the views exist.
 */
package com.wellador.tutorial;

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

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public class SceneFragment extends Fragment {

    /**
     * Set by InitUI. Until then setUserVisibleHint only records the hint, because the views it
     * touches are still null.
     */
    private boolean bInitialized = false;
    private SceneData mData;
    private TutorialOptions mOptions;
    private RelativeLayout mBackground;
    private ImageView mBackgroundImage;
    private RelativeLayout mContentBackground;
    private ImageView mContentFrame;
    private ScalableVideoView mVideo;
    private ImageView mVideoImages;
    private TextView mDescription;
    private LinearLayout mDescriptionLayout;

    private VideoEnabledWebView mVideoWebView;


    /**
     * Built by applyVideo from the drawable's frames, and started in setUserVisibleHint when the
     * page is visible.
     */
    private AnimationDrawable mAnimationImages;

    /**
     * Display size in pixels, set in onActivityCreated before any scaling method runs.
     */
    private int mWindowWidth;
    private int mWindowHeight;

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Seeks to the configured offset in ms and starts playback only once the seek finishes
            // and the page is still visible, so a hidden neighbouring page prepares without
            // playing. With no offset it just rewinds; starting is left to the visibility
            // callbacks.
            if (mData.videoStart > 0) {
                mVideo.seekTo(mData.videoStart);
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        if (getUserVisibleHint()) {
                            mp.start();
                        }
                    }
                });
            } else {
                mVideo.seekTo(0);
            }

        }
    };

    public SceneFragment() {
    }

    private void initData() {
        Map o = (Map) this.getArguments().getSerializable("item");

        // Only a HashMap builds scene data. Any other map leaves mData null, and applyData then
        // does nothing.
        if (o instanceof HashMap) {
            mData = new SceneData((HashMap) o);
        }
    }


    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before InitUI are dropped; onActivityCreated handles the page that is
        // visible at creation.
        if (!bInitialized)
            return;

        if (isVisibleToUser) {
            // The image view is visible only on animation pages, so this check decides which
            // content type the page has.
            if (mVideoImages.getVisibility() == View.VISIBLE) {
                if (mAnimationImages != null) {
                    mAnimationImages.setOneShot(false);
                    mAnimationImages.start();
                }
            } else {
                // Re-running applyVideo before start restores the layout and the URI, because
                // hiding the page called stopPlayback and set the view INVISIBLE.
                mVideo.setVisibility(View.VISIBLE);
                applyVideo();
                mVideo.start();
            }
        } else {
            // Only a visible video is stopped; animation pages keep running while hidden.
            if (mVideo != null && mVideo.getVisibility() == View.VISIBLE) {
                mVideo.stopPlayback();
                mVideo.clearFocus();
                mVideo.destroyDrawingCache();
                mVideo.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        initData();
        mOptions = this.getArguments().getParcelable("options");

        return inflater.inflate(R.layout.fragment_scene, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getSize reports the app's usable area in pixels, which may exclude system bars.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mWindowWidth = size.x;
        mWindowHeight = size.y;

        // Views must be bound before applyData, which reads every field InitUI sets.
        InitUI(getView());

        applyData();

        // The page visible at creation is started here. Other pages start from
        // setUserVisibleHint when they become visible.
        if (getUserVisibleHint() && mVideo != null && !mVideo.isPlaying()) {
            mVideo.start();
        }
    }

    private void InitUI(View v) {
        mBackground = (RelativeLayout) v.findViewById(R.id.layout_background);
        mBackgroundImage = (ImageView) v.findViewById(R.id.background_image);
        mContentBackground = (RelativeLayout) v.findViewById(R.id.layout_content);
        mContentFrame = (ImageView) v.findViewById(R.id.content_frame);
        mVideo = (ScalableVideoView) v.findViewById(R.id.scene_video);
        mVideoImages = (ImageView) v.findViewById(R.id.scene_video_images);

        mVideoWebView = (VideoEnabledWebView) v.findViewById(R.id.scene_video_webview);

        VideoEnabledWebChromeClient chrome = new VideoEnabledWebChromeClient(null, null, null, mVideoWebView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Do Nothing.
            }
        };
        mVideoWebView.setWebChromeClient(chrome);

        mDescription = (TextView) v.findViewById(R.id.txt_description);
        mDescriptionLayout = (LinearLayout) v.findViewById(R.id.desc_background);


        bInitialized = true;
    }

    /**
     * Width left over on each side when content with the data's aspect ratio fills the full window
     * height. Example: content 1080x1920 in a 1600x2560 window gives expectedWidth 1080*2560/1920
     * = 1440, so each side is (1600-1440)/2 = 80. A window narrower than the expected width gives
     * a negative value.
     */
    private int getLetterboxSidePadding() {
        // Calculate x side blank size
        float expectedWidth = ((float) mData.contentWidth * (float) mWindowHeight / (float) mData.contentHeight);
        float sidePadding = ((float) mWindowWidth - expectedWidth) / 2;
        // src height : dest height = src width : dest width
        return Math.round(sidePadding);
    }

    /**
     * Maps a design-unit width to pixels within the letterboxed area. With side padding 80 on a
     * 1600-pixel-wide window the area is 1440, so for defaultWidth 720 a width of 100 becomes
     * 1440*100/720 = 200.
     */
    private int getWidthByWindow(int width) {
        float defaultWidth = mOptions.defaultWidth;
        return Math.round(((float) mWindowWidth - getLetterboxSidePadding() * 2) * width / defaultWidth);
    }

    /**
     * No vertical letterbox, so heights always scale against the full window height.
     */
    private int getLetterboxHeightPadding() {

        return 0;
    }

    /**
     * Example: a 2560-pixel window and defaultHeight 1280 turn a height of 200 into 2560*200/1280
     * = 400.
     */
    private int getHeightByWindow(int height) {
        float defaultHeight = mOptions.defaultHeight;
        return Math.round(((float) mWindowHeight - getLetterboxHeightPadding() * 2) * height / defaultHeight);
    }


    private void applyData() {
        if (mData == null)
            return;

        int heightDesc = 0;
        // The band is pinned to the bottom and sized in scaled design units. Without
        // descriptionHeight it keeps its layout size and heightDesc stays 0.
        if (mData.descriptionHeight > 0) {
            heightDesc = getHeightByWindow(mData.descriptionHeight);
            RelativeLayout.LayoutParams descParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, heightDesc);
            descParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mDescriptionLayout.setLayoutParams(descParam);
            mDescriptionLayout.setPadding(0, 0, 0, 0);
        }

        if (mData.description != null && mData.description.length() > 0) {
            // With a band height set, the text area is 60dp shorter than the band and has a 60dp
            // bottom margin, so the lowest 60dp of the band never holds text.
            LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    heightDesc > 0 ? heightDesc - Utils.dpToPx(60) : LinearLayout.LayoutParams.WRAP_CONTENT);
            textParam.setMargins(0, 0, 0, Utils.dpToPx(60));
            mDescription.setLayoutParams(textParam);

            // Both branches do the same conversion; FROM_HTML_MODE_LEGACY only exists from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Newlines become <br/> because HTML parsing would otherwise collapse them into
                // spaces.
                String processedString = mData.description.replaceAll("\n", "<br/>");
                mDescription.setText(Html.fromHtml(processedString, Html.FROM_HTML_MODE_LEGACY));
            } else {
                String processedString = mData.description.replaceAll("\n", "<br/>");
                //noinspection deprecation
                mDescription.setText(Html.fromHtml(processedString));
            }
            mDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, mData.descriptionFontSize);
            mDescription.setTextColor(mData.descriptionFontColor);
            // These padding values are dp, unlike the frame padding, which is in design units.
            if (mData.descriptionPadding != null) {
                int pLeft = Utils.dpToPx(mData.descriptionPadding.left);
                int pTop = Utils.dpToPx(mData.descriptionPadding.top);
                int pRight = Utils.dpToPx(mData.descriptionPadding.right);
                int pBottom = Utils.dpToPx(mData.descriptionPadding.bottom);
                mDescription.setPadding(pLeft, pTop, pRight, pBottom);
            }
            mDescription.requestLayout();
        }

        int sidePadding = getLetterboxSidePadding();
        // Side padding keeps the background inside the letterboxed area.
        mBackground.setPadding(sidePadding, 0, sidePadding, 0);

        if (mData.backgroundUri != null && mData.backgroundUri.length() > 0) {
            String bgUri = mData.backgroundUri;
            // Only values starting with '#' are applied, as a color that also hides the background
            // image; other URIs leave the layout's background as it is.
            if (bgUri.startsWith("#")) {
                mBackground.setBackgroundColor(Color.parseColor(bgUri));
                mBackgroundImage.setVisibility(View.GONE);
            }
        }

        if (mData.contentFramePadding != null) {
            // Horizontal sides scale by width and vertical sides by height.
            int paddingLeft = getWidthByWindow(mData.contentFramePadding.left);
            int paddingTop = getHeightByWindow(mData.contentFramePadding.top);
            int paddingRight = getWidthByWindow(mData.contentFramePadding.right);
            int paddingBottom = getHeightByWindow(mData.contentFramePadding.bottom);
            // When a frame image exists, a 1dp border is added on every side, so the content sits
            // inside the frame's edge.
            int border = (mData.contentFrameUri != null && mData.contentFrameUri.length() > 0)
                    ? Utils.dpToPx(1)
                    : 0;
            mContentBackground.setPadding(paddingLeft + border, paddingTop + border, paddingRight + border, paddingBottom + border);
            mContentBackground.requestLayout();
            mContentBackground.setClipToPadding(true);

            // The bottom padding becomes the band height minus the frame's bottom padding: a band
            // of 400 and a bottom of 150 leave 250. It applies only when both are positive.
            if (heightDesc > 0 && paddingBottom > 0)
                mBackground.setPadding(sidePadding, 0, sidePadding, heightDesc - paddingBottom);
        }

        if (mData.contentFrameUri != null && mData.contentFrameUri.length() > 0) {
            mContentFrame.setVisibility(View.VISIBLE);
            mContentFrame.setImageURI(Uri.parse(mData.contentFrameUri));
            mContentFrame.requestLayout();
        } else
            mContentFrame.setVisibility(View.GONE);

        applyVideo();
        getView().invalidate();
    }

    private void applyVideo() {
        // Without a positive content size nothing is shown or resized.
        if(mData.contentWidth <= 0 || mData.contentHeight <= 0){
            return;
        }
        RelativeLayout.LayoutParams videoParam = null;
        // Expanding content fills the parent, and the video gets the larger of the window width
        // and the height above the content's bottom padding for both dimensions. Other pages use
        // the scaled design size.
        if (mData.isExpanding) {
            int width = mWindowWidth;
            int height = mWindowHeight - mContentBackground.getPaddingBottom();
            videoParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            videoParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mVideo.setVideoSize(Math.max(width,height),Math.max(width,height));
        } else {
            int width = getWidthByWindow(mData.contentWidth);
            int height = getHeightByWindow(mData.contentHeight);
            videoParam = new RelativeLayout.LayoutParams(width, height);
        }

        // All three content views are hidden first, so afterwards only the one chosen below is
        // visible.
        mVideo.setVisibility(View.GONE);
        mVideoImages.setVisibility(View.GONE);
        mVideoWebView.setVisibility(View.GONE);

        String url = null;
        if (mData.contentUri != null && mData.contentUri.length() > 0) {
            url = mData.contentUri;
        }

        if (mData.isVideo) {
            if(!url.contains("www.")) {
                mVideo.setVisibility(View.VISIBLE);
                mVideo.setLayoutParams(videoParam);
                mVideo.setMediaController(null);
                mVideo.setOnTouchListener(null);
                mVideo.setBackgroundColor(Color.TRANSPARENT);
                mVideo.setZOrderOnTop(true);
                mVideo.setOnPreparedListener(onPreparedListener);
                // Returning true marks the error as handled, so MediaPlayer does not follow it
                // with a completion callback.
                mVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return true;
                    }
                });
                try {
                    mVideo.setVideoURI(Uri.parse(url));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // A failed URI set closes the whole host activity.
                    getActivity().finish();
                }
            }else{
                mVideoWebView.setVisibility(View.VISIBLE);
                mVideoWebView.setBackgroundColor(Color.TRANSPARENT);
                mVideoWebView.setLayoutParams(videoParam);
                mVideoWebView.loadUrl(url);
            }
        } else {
            mVideoImages.setVisibility(View.VISIBLE);
            mVideoImages.setLayoutParams(videoParam);
            // The animation always comes from a fixed drawable resource. contentUri is not used on
            // this path, and contentCount only decides whether any image is loaded.
            if (mData.contentCount > 0) {
                try {
                    mVideoImages.setBackgroundResource(R.drawable.onboarding_image_part5);

                    if (mVideoImages.getBackground() != null) {
                        // The cast expects the resource to be an animation list. Its frames are
                        // copied into a new AnimationDrawable at 40 ms each, about 25 frames per
                        // second, whatever the source durations were.
                        AnimationDrawable animationSource = (AnimationDrawable) mVideoImages.getBackground();
                        int frameCount = animationSource.getNumberOfFrames();
                        mAnimationImages = new AnimationDrawable();
                        for (int i = 0; i < frameCount; i++) {
                            Drawable frame = animationSource.getFrame(i);

                            mAnimationImages.addFrame(frame, 40);
                        }

                        mVideoImages.setBackground(mAnimationImages);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    try {
                        mVideoImages.setBackgroundResource(R.drawable.onboarding_last_01397);
                    } catch (OutOfMemoryError e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        // An expanding page that is not visible keeps its video INVISIBLE, even if the branch
        // above made it VISIBLE, until setUserVisibleHint shows it.
        if (mData.isExpanding) {

            if (!getUserVisibleHint())
                mVideo.setVisibility(View.INVISIBLE);
        }
    }

    public void pageScrolling(float percent) {
    }
}

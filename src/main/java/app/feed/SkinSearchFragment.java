/*
 * Shows one of three searchable lists inside a pager tab, chosen from the pager position in
 * onViewCreated: skin search results in a grid, community skins in a grid that pages as the user
 * scrolls, or community users in a list. runSearch clears the shared skins list and marks a
 * request as out. It then calls searchByKeyword, fetchPopularSkins, searchCommunity or searchUsers
 * on a new thread. Each callback refills skins with maps keyed by upper-case strings and calls
 * updateLoadingState, which on the main thread may insert a native ad row and redraws. Grid cells
 * load thumbnails through a Fresco postprocessor. Taps open a model picker dialog, a viewer
 * fragment or a profile fragment on MainActivity. Callbacks compare their keyword with the query
 * field and resend the newer search when the two differ.
 */
package app.feed;

import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.Dialogs;
import app.util.FileUtils;
import app.util.ImageLoader;

import app.frames.FrameManager;
import app.frames.FrameSize;

import skin.wardrobe.WardrobeDatabase;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.chunks.PngChunkITXT;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.ResourceIds3;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.viewer.UserProfileFragment;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
import com.dalsabex.pelnedex.viewer.ViewerFragment;
import com.facebook.binaryresource.BinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.DiskCachesStore;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wang.avi.AVLoadingIndicatorView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment for searching and displaying skins
 * Handles skin search, community skins and community user search
 */
public class SkinSearchFragment extends Fragment {

    /**
     * Set from getContext() in setupViews and used for preferences, colours and inflating the list
     * footer, so it stays null until onViewCreated has run.
     */
    private Context context;
    /**
     * Main-looper handler that moves list and view changes onto the UI thread: updateLoadingState,
     * restartIfStale, the failure path of loadMoreSkins and the delayed load-more runnable all
     * post through it.
     */
    private Handler mainHandler;
    /**
     * Stays 0 when the pager position is none of 0 to 2; with 0, loadSkinImage treats cell paths
     * as local files and getView shows titles without stats.
     */
    private int searchKind;                    // 1=skin search, 2=community
    /**
     * Read by restartIfStale, which compares it with the keyword a callback was started with; it
     * stays null until startSearch, runSearch or a caller sets it.
     */
    private String query;                      // search keyword, or FEATURED / POPULAR
    /**
     * Read only together with searchKind 2: the pair 2 and 1 selects the user list, the pair 2 and
     * 0 the paged community grid.
     */
    private int sortOrder;                     // 0=skins, 1=users
    /**
     * Rows are HashMaps keyed by strings such as URL, TYPE, TITLE, ID or USER_ID; ad rows have
     * TYPE "ADS". In list mode this same object backs the list adapter, so the code that refills
     * it there clears and adds instead of assigning a new list.
     */
    private ArrayList skins;                   // item data list
    /**
     * Holds its own copy of the rows, handed over through set() in refreshAdapters, so a change to
     * skins shows in the grid only after that call.
     */
    private SkinGridAdapter gridAdapter;       // grid view adapter
    private ListView listView;                 // list view for user search
    private GridViewWithHeaderAndFooter gridView; // grid view for skins
    private SearchListAdapter listAdapter;     // list adapter for user search
    /**
     * Assigned only in setupList; in grid mode it stays null and showLoadingIndicator toggles only
     * the spinner.
     */
    private View footerView;                   // loading footer
    /**
     * Spinner inside the footer that was set up; while it is null, showLoadingIndicator does
     * nothing.
     */
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * The raw pager position from onViewCreated. It picks the users empty message in
     * updateEmptyView, gates loadIfEmpty, and gates the ad load in setupList.
     */
    private int sourceType;                    // 0=skin search, 1=community skins, 2=users
    /**
     * Set by loadMoreSkins and cleared by either page callback, so a scroll trigger is dropped
     * while a page request is out.
     */
    private boolean loadingMore;               // load more state
    private int adCounter = 0;
    /**
     * Index where loadAds last inserted an ad row, or -1. loadAds compares it with skins.size()
     * minus 30 so that a new ad is placed only once the previous one is 30 rows behind the end.
     */
    private int adPosition = -1;
    /**
     * End position that last triggered a page load. The scroll listener fires again only for a
     * different end, and updateLoadingState(true) resets it to -1.
     */
    private int lastScrollEnd;
    /**
     * Model picker built by showSkinPreview; tagClickListener dismisses it before opening the
     * viewer.
     */
    private Dialog dialog;                     // preview dialog
    /**
     * Set from each server reply. It is true when popular skins returned a cursor, when a keyword
     * page was non-empty, and after every community keyword search. It is false on failure, when
     * the fragment is hidden, and after runSearch.
     */
    private boolean hasMore;                   // more data available
    /**
     * Mirrors setUserVisibleHint. The three search methods skip their request while it is false,
     * and runSearch logs a search and shows an interstitial only while it is true.
     */
    private boolean visible;                   // fragment visibility
    /**
     * URL of the last tapped grid cell; tagClickListener and openViewerScreen read it after the
     * dialog closes.
     */
    private String selectedUrl;
    /**
     * Size hint from startSearch. loadMoreSkins, searchCommunity and runSearch turn it into a
     * request size: 128 when it starts with "128", 64 for any other value, 0 when null.
     */
    String imageSizeHint = null;               // image size hint for API
    /**
     * Server cursor for popular skins. Null asks for the first page, which makes fetchPopularSkins
     * empty the list before adding rows; runSearch and startSearch reset it to null.
     */
    private String cursor;                     // pagination cursor
    /**
     * True from runSearch until a search callback runs. While it is set, runSearch only records
     * the new query and returns, and restartIfStale sends that query later.
     */
    private boolean searching = false;
    /**
     * Looked up lazily by showLoadingTip, so hideOverlay can be used only after a tip has been
     * shown.
     */
    private ViewGroup overlayView;
    private TextView adTipText;

    // Grid item click listener
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Positions at or past skins.size() belong to the grid footer and are ignored. Ad rows are
        // ignored, and so are cells whose thumbnail description is still LOADING. A failed image
        // load never sets LOADED, so such a cell keeps being ignored.
        @Override
        public void onItemClick(AdapterView adapterView, View clickedView, int position, long id) {
            if (position < skins.size()) {
                HashMap<String, Object> rowData = (HashMap<String, Object>)skins.get(position);
                if (rowData.containsKey("TYPE") &&
                        rowData.get("TYPE").toString().equalsIgnoreCase("ADS")) {
                    return;
                }
                // The tag is a SkinItemHolder only for regular cells. A missing tag or a tag of
                // another type is logged, and the click goes on.
                try {
                    SkinItemHolder holder = (SkinItemHolder)clickedView.getTag();
                    if (holder.thumbnail.getContentDescription() != null &&
                            holder.thumbnail.getContentDescription().equals("LOADING")) {
                        DebugLog.logWarning(DebugLog.callerTag(), "TEST DEBUG Image Loading..." +
                                holder.thumbnail.getContentDescription());
                        return;
                    }
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                } catch (ClassCastException exception) {
                    exception.printStackTrace();
                }

                HashMap<String, Object> skinData = (HashMap<String, Object>)skins.get(position);
                // Kept in a field because the dialog path reads it again later, in
                // tagClickListener and openViewerScreen.
                selectedUrl = skinData.get("URL").toString();

                String url;
                String skinId;
                String skinType = null;
                String skinTitle;

                // Search results carry no ID or model, so the user first picks a model in the
                // dialog. Community rows already have ID, TITLE and TYPE from the server and go
                // straight to the viewer.
                if (searchKind == 1) {
                    // Skin search - let the user pick the skin model first
                    showSkinPreview(selectedUrl);
                } else {
                    // Community - open viewer
                    skinId = (String)skinData.get("ID");
                    url = selectedUrl;
                    skinTitle = (String)skinData.get("TITLE");

                    if (skinData.containsKey("TYPE")) {
                        skinType = (String)skinData.get("TYPE");
                    }

                    openViewerScreen(skinId, url, skinType, skinTitle);
                }
            }
        }
    };

    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        // Runs when a preview or a label in the model dialog is tapped. The view's tag is the
        // model string set in showSkinPreview, and it becomes the viewer's TYPE.
        @Override
        public void onClick(View v) {
            try {
                String selectedTag = (String)v.getTag();

                if (dialog != null) {
                    dialog.dismiss();
                }

                String imageUrl = selectedUrl;
                String saveTitle = null;

                // Check if wardrobe save is requested
                Bundle args = getArguments();
                // getArguments() must be non-null here. In wardrobe mode a unique default title is
                // made at this point, so openViewerScreen gets a non-null title and does not read
                // the PNG metadata.
                if (args.getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false)) {
                    saveTitle = WardrobeDatabase.getInstance().findUniqueWardrobeTitle(
                            getString(StringResources.wardrobe_default_title));
                }

                // Show interstitial ad for free version
                if (!AppConfig.proVersion) {
                    SharedPreferences prefs = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                    // Defaults to 0.0 when the preference was never written; AdManager.passesRatio
                    // decides from this value whether to try the interstitial.
                    double adRatio = prefs.getFloat("PREF_INTERSTITIAL_SKIN_DOWNLOAD_RATIO", 0.0F);

                    DebugLog.logWarning(DebugLog.callerTag(), "Interstitial Ads check .. on search" +
                            selectedTag + "] " + adRatio);

                    if (AdManager.getInstance().passesRatio(adRatio)) {
                        boolean adShown = AdManager.getInstance().showInterstitial(context, null);

                        DebugLog.logWarning(DebugLog.callerTag(), "Interstitial Ads check .. " +
                                adRatio + " :: " + adShown);
                    }
                }

                // The ID is null because search results have none; openViewerScreen leaves ID out
                // of its parameters for searchKind 1 in any case.
                openViewerScreen(null, imageUrl, selectedTag, saveTitle);

            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            }
        }
    };

    // ========== Grid Adapter for Skin Display ==========
    private class SkinGridAdapter extends BaseDynamicGridAdapter {
        /**
         * Square cell size in pixels: screen width divided by the column count, for example 1080 /
         * 3 = 360. It is used as the Fresco resize target, so thumbnails are decoded no larger
         * than a cell.
         */
        private int columnWidth;           // width of each grid column
        private int dividerColor;          // color for dividers
        private int titleColor;           // color for titles

        public SkinGridAdapter(Context context, List items, int columns) {
            super(context, items, columns);
            columnWidth = getContext().getResources().getDisplayMetrics().widthPixels / columns;
            // Both colours are resolved once per adapter; every bind reuses them instead of
            // looking up resources again.
            dividerColor = ContextCompat.getColor(context, ResourceIds3.item_background);
            titleColor = ContextCompat.getColor(context, ResourceIds3.item_title);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Binds one thumbnail. Kind 0 turns path into a file URI and every other kind parses it as
         * a URL. The description stays LOADING until the listener sees the final image and writes
         * LOADED, which itemClickListener checks. setOldController lets Fresco reuse the recycled
         * cell's controller, and the row map goes on the view's tag.
         */
        private void loadSkinImage(SimpleDraweeView thumbView, HashMap<String, Object> skinData,
                                   String path, String type) {
            Uri imageUri;

            if (searchKind == 0) {
                // Local file
                File localFile = new File(path);
                imageUri = Uri.fromFile(localFile);
            } else {
                // Remote URL
                imageUri = Uri.parse(path);
            }

            thumbView.setImageURI(imageUri);
            thumbView.setContentDescription("LOADING");

            // Create custom postprocessor for skin rendering
            SkinPostprocessor postprocessor = new SkinPostprocessor(type, imageUri.toString());

            // Build image request
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri)
                    .setPostprocessor(postprocessor)
                    .setResizeOptions(new ResizeOptions(columnWidth, columnWidth))
                    .build();

            // Marks the thumbnail as loaded once the final image is set
            ControllerListener<ImageInfo> controllerListener = new ControllerListener<ImageInfo>() {
                @Override
                public void onSubmit(String id, Object callerContext) {
                }

                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    thumbView.setContentDescription("LOADED");
                }

                @Override
                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                }

                @Override
                public void onIntermediateImageFailed(String id, Throwable throwable) {
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                }

                @Override
                public void onRelease(String id) {
                }
            };

            // Build draweeController
            DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(thumbView.getController())
                    .setControllerListener(controllerListener)
                    .build();

            thumbView.setController(draweeController);
            thumbView.setTag(skinData);
        }

        /**
         * Ad rows flagged ADMOB_NATIVE get their view from AdManager. Other ad rows inflate a
         * fresh skin cell without a holder tag, so when one comes back as convertView the regular
         * branch inflates a new cell instead of reusing it.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final HashMap<String, Object> skinData = (HashMap<String, Object>)getItem(position);

            // Handle ad items
            if (skinData != null &&
                    skinData.containsKey("TYPE") &&
                    skinData.get("TYPE").toString().equalsIgnoreCase("ADS")) {

                // AdMob Native Ad
                if (skinData.containsKey("ADMOB_NATIVE") &&
                        (Boolean)skinData.get("ADMOB_NATIVE")) {

                    convertView = AdManager.getInstance().inflateNativeAdView(0, parent, skinData.get("ADMOB_ITEM"));
                    return convertView;

                } else { // Facebook Native Ad
                    DebugLog.logWarning(DebugLog.callerTag(), position + "] ADS info : " + skinData);

                    // Other ad rows reuse the skin cell layout. The badge and stats are hidden,
                    // and URL, TITLE and CTA from the row fill the image, title and
                    // call-to-action.
                    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
                    convertView = inflater.inflate(ResourceIds2.skin_grid_item, parent, false);

                    SimpleDraweeView thumbnail = (SimpleDraweeView)convertView.findViewById(ResourceIds.skin_thumbnail);
                    TextView title = (TextView)convertView.findViewById(ResourceIds.skin_title);
                    ImageView statsIcon = (ImageView)convertView.findViewById(ResourceIds.skin_badge);
                    statsIcon.setVisibility(View.GONE);
                    LinearLayout statsContainer = (LinearLayout)convertView.findViewById(ResourceIds.skin_stats);
                    statsContainer.setVisibility(View.GONE);
                    AutofitTextView ctaButton = (AutofitTextView)convertView.findViewById(ResourceIds.ad_cta);
                    SimpleDraweeView choiceIcon = (SimpleDraweeView)convertView.findViewById(ResourceIds.ad_choice_icon);
                    TextView adLabel = (TextView)convertView.findViewById(ResourceIds.ad_label);
                    View divider = convertView.findViewById(ResourceIds.skin_tint_bar);

                    thumbnail.setImageURI(Uri.parse((String)skinData.get("URL")));
                    divider.setBackgroundColor(dividerColor);
                    // The call-to-action background gets a fixed tint on every bind of an ad cell.
                    ctaButton.setBackground(BitmapUtils.tintDrawable(ctaButton.getBackground(),
                            Color.parseColor("#6acbde")));

                    // Rows flagged FACEBOOK_NATIVE show CTA and the choice icon with its label
                    // when those keys are present. Other ad rows hide the label and the choice
                    // icon.
                    if (skinData.containsKey("FACEBOOK_NATIVE") &&
                            (Boolean)skinData.get("FACEBOOK_NATIVE")) {

                        // Show CTA button if available
                        if (skinData.containsKey("CTA")) {
                            ctaButton.setVisibility(View.VISIBLE);
                            ctaButton.setText((String)skinData.get("CTA"));
                        } else {
                            ctaButton.setVisibility(View.INVISIBLE);
                        }

                        // Show ad choice icon
                        if (skinData.containsKey("CHOICE_ICON")) {
                            choiceIcon.setVisibility(View.VISIBLE);
                            choiceIcon.setImageURI(Uri.parse((String)skinData.get("CHOICE_ICON")));
                            adLabel.setVisibility(View.VISIBLE);
                        } else {
                            choiceIcon.setVisibility(View.GONE);
                        }
                    } else {
                        // Not a native ad
                        adLabel.setVisibility(View.GONE);

                        // Show CTA button if available
                        if (skinData.containsKey("CTA")) {
                            ctaButton.setVisibility(View.VISIBLE);
                            ctaButton.setText(String.valueOf(skinData.get("CTA")));
                            // A CTA key with empty text also hides the button, the same as a
                            // missing key.
                            if (ctaButton.getText().length() == 0) {
                                ctaButton.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            ctaButton.setVisibility(View.INVISIBLE);
                        }

                        choiceIcon.setVisibility(View.GONE);
                    }

                    // Set ad title
                    if (skinData.containsKey("TITLE")) {
                        title.setText((String)skinData.get("TITLE"));
                    } else {
                        title.setText(null);
                    }

                    return convertView;
                }

            } else {
                // Regular skin content
                if (convertView == null || convertView.getTag() == null) {
                    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
                    convertView = inflater.inflate(ResourceIds2.skin_grid_item, parent, false);

                    SkinItemHolder viewHolder = new SkinItemHolder();
                    viewHolder.thumbnail = (SimpleDraweeView)convertView.findViewById(ResourceIds.skin_thumbnail);
                    viewHolder.titleText = (TextView)convertView.findViewById(ResourceIds.skin_title);
                    viewHolder.overlayView = convertView.findViewById(ResourceIds.skin_overlay);
                    viewHolder.overlayView.setVisibility(View.GONE);
                    viewHolder.badgeIcon = (ImageView)convertView.findViewById(ResourceIds.skin_badge);
                    viewHolder.statsRow = (LinearLayout)convertView.findViewById(ResourceIds.skin_stats);
                    viewHolder.likesText = (AutofitTextView)convertView.findViewById(ResourceIds.skin_likes);
                    viewHolder.commentsText = (AutofitTextView)convertView.findViewById(ResourceIds.skin_comments);

                    // A transparent colour clears the stats row background below.
                    viewHolder.badgeIcon.setVisibility(View.GONE);
                    ((LinearLayout)viewHolder.statsRow.getParent()).setBackgroundColor(Color.TRANSPARENT);

                    // Configure visibility based on search kind
                    if (searchKind == 2) {
                        viewHolder.titleText.setVisibility(View.VISIBLE);
                        viewHolder.statsRow.setVisibility(View.VISIBLE);
                    }

                    if (searchKind == 1) {
                        viewHolder.titleText.setVisibility(View.GONE);
                        viewHolder.statsRow.setVisibility(View.GONE);
                    }

                    if (searchKind == 0) {
                        viewHolder.titleText.setVisibility(View.VISIBLE);
                        viewHolder.statsRow.setVisibility(View.GONE);
                    }

                    viewHolder.ctaText = (AutofitTextView)convertView.findViewById(ResourceIds.ad_cta);
                    viewHolder.choiceIcon = (SimpleDraweeView)convertView.findViewById(ResourceIds.ad_choice_icon);
                    viewHolder.adLabel = (TextView)convertView.findViewById(ResourceIds.ad_label);
                    viewHolder.ctaText.setVisibility(View.GONE);
                    viewHolder.choiceIcon.setVisibility(View.GONE);
                    viewHolder.tintBar = convertView.findViewById(ResourceIds.skin_tint_bar);

                    convertView.setTag(viewHolder);
                }

                // getItem reads the adapter's copy while this check reads the live skins list.
                // Right after runSearch clears skins the live list can be shorter, and the cell is
                // then returned without binding.
                if (skins.size() > position && skinData != null) {
                    SkinItemHolder holder = (SkinItemHolder)convertView.getTag();
                    SimpleDraweeView thumbnail = holder.thumbnail;
                    TextView title = holder.titleText;

                    // The ad parts of the shared layout are hidden again on every bind of a
                    // regular cell.
                    holder.tintBar.setBackgroundColor(dividerColor);
                    holder.adLabel.setVisibility(View.GONE);
                    holder.ctaText.setVisibility(View.GONE);
                    holder.choiceIcon.setVisibility(View.GONE);

                    if (searchKind == 2) {
                        holder.overlayView.setVisibility(View.VISIBLE);
                        holder.statsRow.setVisibility(View.VISIBLE);
                    }

                    // Load skin image
                    if (skinData.containsKey("PATH")) {
                        // Local file
                        loadSkinImage(thumbnail, skinData, skinData.get("PATH").toString(),
                                skinData.get("TYPE").toString());
                    } else if (skinData.containsKey("URL")) {
                        // Remote file
                        if (skinData.containsKey("TYPE")) {
                            loadSkinImage(thumbnail, skinData, skinData.get("URL").toString(),
                                    skinData.get("TYPE").toString());
                        } else {
                            loadSkinImage(thumbnail, skinData, skinData.get("URL").toString(),
                                    "UNKNOWN");
                        }
                    }

                    // Set title
                    if (skinData.containsKey("TITLE")) {
                        // Escaping < before Html.fromHtml shows tags in titles as text, while
                        // entities such as &amp; still decode.
                        title.setText(Html.fromHtml(skinData.get("TITLE").toString().replaceAll("<","&lt;")));
                    } else {
                        title.setText("");
                    }

                    // Show stats
                    if (skinData.containsKey("COMMENTS")) {
                        holder.commentsText.setText(AppUtils.formatCount((Integer)skinData.get("COMMENTS"), true));
                    }

                    if (skinData.containsKey("LIKES")) {
                        holder.likesText.setText(AppUtils.formatCount((Integer)skinData.get("LIKES"), true));
                    }
                }

                return convertView;
            }
        }

        // Postprocessor for skin rendering
        private class SkinPostprocessor extends BasePostprocessor {
            /**
             * Starts as the row's type. process may overwrite it after reading metadata, so a
             * later run of the same postprocessor reuses the detected model.
             */
            private String skinType;
            private String imageUrl;

            public SkinPostprocessor(String type, String url) {
                skinType = type;
                imageUrl = url;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            @Override
            public CacheKey getPostprocessorCacheKey() {
                // Keys the processed result on the image URL alone, so Fresco can serve one
                // processed thumbnail to every request for that URL.
                return new SimpleCacheKey(imageUrl);
            }

            /**
             * Builds a square thumbnail of 33 dp times density, at least 99 px. For example,
             * density 2.0 gives 66, which is raised to 99, and density 3.5 gives 115.
             */
            @Override
            public CloseableReference process(final Bitmap bitmap, PlatformBitmapFactory factory) {
                int thumbSize = (int)(33 * DensityUtil.getDensity(SkinGridAdapter.this.getContext()));
                if (thumbSize < 99) {
                    thumbSize = 99;
                }

                Map<String, Object> metadata;
                // UNKNOWN rows take their model from PNG metadata found in the disk cache. A model
                // value of slim-armed gives ALEX; any other value, or no metadata at all, gives
                // STEVE.
                if (skinType == "UNKNOWN") {
                    // Try to detect skin type from metadata
                    metadata = readSkinMetadata(imageUrl);
                    if (metadata != null && metadata.containsKey("model")) {
                        if (String.valueOf(metadata.get("model")).equalsIgnoreCase("slim-armed")) {
                            skinType = "ALEX";
                        } else {
                            skinType = "STEVE";
                        }
                    } else {
                        skinType = "STEVE"; // Default to STEVE
                    }
                }

                // makeThumbnail renders the skin for the chosen model. The final scale uses no
                // filtering, which keeps pixel edges hard.
                Bitmap thumb = Bitmap.createScaledBitmap(
                        BitmapUtils.makeThumbnail(bitmap, skinType, true, true),
                        thumbSize, thumbSize, false);

                // Add shadow effect
                thumb = BitmapUtils.createShadow(thumb, thumb.getHeight(), thumb.getWidth(),
                        Color.GRAY, 1, 1.0f, 1.0f);

                // The shadowed bitmap is copied pixel by pixel into a bitmap from Fresco's
                // factory. cloneOrNull hands back a second reference, and the finally block closes
                // the first, so the returned reference is the only one left open.
                CloseableReference<Bitmap> bitmapRef = factory.createBitmap(
                        thumb.getWidth(), thumb.getHeight());

                try {
                    Bitmap finalBitmap = bitmapRef.get();
                    // Alpha is enabled before copying so that transparent pixels around the shadow
                    // stay transparent.
                    finalBitmap.setHasAlpha(true);

                    for (int x = 0; x < thumb.getWidth(); x++) {
                        for (int y = 0; y < thumb.getHeight(); y++) {
                            finalBitmap.setPixel(x, y, thumb.getPixel(x, y));
                        }
                    }

                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }
    }

    // ========== Search List Adapter for User Search ==========
    class SearchListAdapter extends ArrayAdapter {
        /**
         * Shared by all rows: FollowClickListener stores the tapped button here, and
         * FollowCompleteTask updates whichever button is stored when it runs.
         */
        private ImageButton followButton;   // last tapped follow button
        private int itemWidth;

        public SearchListAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            // Fifteen percent of the screen width, for example 1080 px gives 162; this constructor
            // uses it only in the log line.
            itemWidth = (int)(screenWidth * 0.15f);
            DebugLog.logWarning(DebugLog.callerTag(), "Init ListAdapter : " + screenWidth + ", " + itemWidth);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning false disables row selection, so taps reach only the avatar, name and
            // follow button listeners set in getView.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Sets USER_FOLLOWED_BY_ME on every row with the given USER_ID, so a later rebind of that
         * row shows the new state. The maps are the same objects as in skins; skins is then
         * refilled in place, so the list adapter keeps its backing list.
         */
        private void updateFollowedInList(String userId, boolean isFollowed) {
            if (skins == null) return;

            ArrayList tempList = new ArrayList();
            tempList.addAll(skins);

            for (Object obj : tempList) {
                HashMap<String, Object> userData = (HashMap<String, Object>)obj;
                if (userData.containsKey("USER_ID") &&
                        ((String)userData.get("USER_ID")).equals(userId)) {
                    userData.put("USER_FOLLOWED_BY_ME", isFollowed);
                }
            }

            synchronized (skins) {
                skins.clear();
                skins.addAll(tempList);
            }
        }

        private void setButtonSelected(boolean selected, ImageButton button) {
            button.setSelected(selected);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, Object> itemData = (HashMap<String, Object>)getItem(position);

            // Handle ad items
            if (itemData != null &&
                    itemData.containsKey("TYPE") &&
                    itemData.get("TYPE").toString().equals("ADS")) {

                // AdMob Native Ad
                if (itemData.containsKey("ADMOB_NATIVE") &&
                        (Boolean)itemData.get("ADMOB_NATIVE")) {

                    // Rows flagged ADMOB_NATIVE get their view from AdManager, and that view is
                    // returned without further binding.
                    convertView = AdManager.getInstance().inflateNativeAdView(1, parent, itemData.get("ADMOB_ITEM"));
                    return convertView;

                } else { // Facebook Native Ad
                    // Other ad rows reuse the user row layout. URL becomes the avatar, TITLE the
                    // name and DESC the second line, and the follow button is hidden.
                    DebugLog.logWarning(DebugLog.callerTag(), sourceType + "," + position + "] ADS info : " + itemData);

                    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
                    convertView = inflater.inflate(ResourceIds2.user_list_item, parent, false);

                    SimpleDraweeView avatarImage = (SimpleDraweeView)convertView.findViewById(ResourceIds.avatar);
                    TextView username = (TextView)convertView.findViewById(ResourceIds.user_name);
                    TextView displayName = (TextView)convertView.findViewById(ResourceIds.user_bio);
                    ImageButton actionButton = (ImageButton)convertView.findViewById(ResourceIds.follow_button);
                    View buttonContainer = convertView.findViewById(ResourceIds.ad_container);
                    AutofitTextView ctaButton = (AutofitTextView)convertView.findViewById(ResourceIds.ad_cta);
                    SimpleDraweeView choiceIcon = (SimpleDraweeView)convertView.findViewById(ResourceIds.ad_choice_icon);
                    TextView adLabel = (TextView)convertView.findViewById(ResourceIds.ad_label);

                    avatarImage.setImageURI(Uri.parse((String)itemData.get("URL")));
                    username.setText((String)itemData.get("TITLE"));
                    displayName.setText((String)itemData.get("DESC"));
                    displayName.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.GONE);

                    ctaButton.setBackground(BitmapUtils.tintDrawable(ctaButton.getBackground(),
                            Color.parseColor("#6acbde")));

                    // Rows flagged FACEBOOK_NATIVE show the ad container with CTA and the choice
                    // icon when present, plus the label. Other ad rows hide all three.
                    if (itemData.containsKey("FACEBOOK_NATIVE") &&
                            (Boolean)itemData.get("FACEBOOK_NATIVE")) {

                        buttonContainer.setVisibility(View.VISIBLE);

                        if (itemData.containsKey("CTA")) {
                            ctaButton.setVisibility(View.VISIBLE);
                            ctaButton.setText((String)itemData.get("CTA"));
                        } else {
                            ctaButton.setVisibility(View.GONE);
                        }

                        if (itemData.containsKey("CHOICE_ICON")) {
                            choiceIcon.setVisibility(View.VISIBLE);
                            choiceIcon.setImageURI(Uri.parse((String)itemData.get("CHOICE_ICON")));
                        } else {
                            choiceIcon.setVisibility(View.GONE);
                        }

                        adLabel.setVisibility(View.VISIBLE);
                    } else {
                        adLabel.setVisibility(View.GONE);
                        buttonContainer.setVisibility(View.GONE);
                        choiceIcon.setVisibility(View.GONE);
                    }

                    // Ad rows get the item background colour on every bind, since each ad row is a
                    // freshly inflated view.
                    convertView.setBackgroundColor(ContextCompat.getColor(context, ResourceIds3.item_background));
                    return convertView;
                }

            } else {
                // Regular user content
                if (convertView == null || convertView.getTag() == null) {
                    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
                    convertView = inflater.inflate(ResourceIds2.user_list_item, parent, false);

                    UserItemHolder viewHolder = new UserItemHolder();
                    viewHolder.avatarView = (SimpleDraweeView)convertView.findViewById(ResourceIds.avatar);
                    viewHolder.frameView = (SimpleDraweeView)convertView.findViewById(ResourceIds.avatar_frame);
                    viewHolder.nameText = (TextView)convertView.findViewById(ResourceIds.user_name);
                    viewHolder.bioText = (TextView)convertView.findViewById(ResourceIds.user_bio);
                    viewHolder.followButton = (ImageButton)convertView.findViewById(ResourceIds.follow_button);
                    viewHolder.followRow = convertView.findViewById(ResourceIds.ad_container);
                    viewHolder.ctaText = (AutofitTextView)convertView.findViewById(ResourceIds.ad_cta);
                    viewHolder.choiceIcon = (SimpleDraweeView)convertView.findViewById(ResourceIds.ad_choice_icon);
                    viewHolder.adLabel = (TextView)convertView.findViewById(ResourceIds.ad_label);

                    convertView.setTag(viewHolder);
                }

                // The check reads the live skins list. When skins is shorter than the adapter's
                // view of the data, or the row is null, the view is returned unbound.
                if (skins.size() > position && itemData != null) {
                    UserItemHolder holder = (UserItemHolder)convertView.getTag();

                    try {
                        // Ad parts of the shared layout are hidden on every bind of a user row.
                        holder.adLabel.setVisibility(View.GONE);
                        holder.followRow.setVisibility(View.GONE);
                        holder.choiceIcon.setVisibility(View.GONE);

                        String userId = (String)itemData.get("USER_ID");
                        String username = (String)itemData.get("USERNAME");
                        // A fresh map with USER_ID and USER_NAME is tagged on both the avatar and
                        // the name, and profileClickListener reads it from there.
                        Map<String, Object> userData = new HashMap();
                        userData.put("USER_ID", userId);
                        userData.put("USER_NAME", username);

                        // Load user avatar
                        FileUtils.loadResizedImage(holder.avatarView, (String)itemData.get("USER_AVATAR_URL"));

                        // Load avatar frame if available
                        if (itemData.containsKey("USER_AVATAR_FRAME_ID")) {
                            // searchUsers always stores this key, with an empty string when the
                            // server sent no frame id, so showFrame is called for every row it
                            // built.
                            String frameId = String.valueOf(itemData.get("USER_AVATAR_FRAME_ID"));
                            FrameManager.getInstance().showFrame(frameId, holder.frameView, FrameSize.SMALL_150);
                        }

                        // Set avatar click listener
                        holder.avatarView.setOnClickListener(profileClickListener);
                        holder.avatarView.setTag(userData);

                        // Set username
                        holder.nameText.setText(Html.fromHtml(username));
                        holder.nameText.setClickable(true);
                        holder.nameText.setOnClickListener(profileClickListener);
                        holder.nameText.setTag(userData);

                        // Set bio if available
                        if (itemData.containsKey("USER_BIO")) {
                            String bio = (String)itemData.get("USER_BIO");
                            holder.bioText.setVisibility(View.VISIBLE);
                            holder.bioText.setText(Html.fromHtml(bio.replaceAll("<","&lt;")));
                        } else {
                            holder.bioText.setVisibility(View.GONE);
                        }

                        // Handle follow button
                        if (UserSession.getInstance().isLoggedIn()) {
                            String currentUserId = UserSession.getInstance().getCurrentUserId();
                            String targetUserId = itemData.get("USER_ID").toString();

                            if (currentUserId != null && targetUserId != null &&
                                    currentUserId.contentEquals(targetUserId)) {
                                // Don't show follow button for own profile
                                holder.followButton.setVisibility(View.GONE);
                                return convertView;
                            }
                        }

                        holder.followButton.setVisibility(View.VISIBLE);
                        holder.followButton.setOnClickListener(followClickListener);

                        // The cast needs USER_FOLLOWED_BY_ME, which searchUsers always stores.
                        // USER_ID and FOLLOWED go into the button's tag, where FollowClickListener
                        // reads the current state.
                        boolean isFollowing = (Boolean)itemData.get("USER_FOLLOWED_BY_ME");

                        HashMap<String, Object> followData = new HashMap();
                        followData.put("USER_ID", itemData.get("USER_ID"));
                        followData.put("FOLLOWED", isFollowing);

                        holder.followButton.setTag(followData);
                        setButtonSelected(isFollowing, holder.followButton);

                    } catch (IndexOutOfBoundsException exception) {
                        exception.printStackTrace();
                    }
                }

                return convertView;
            }
        }

        // User item holder
        private class UserItemHolder {
            public SimpleDraweeView avatarView;
            public SimpleDraweeView frameView;
            public TextView nameText;
            public ImageButton followButton;
            public TextView bioText;
            public View followRow;
            public AutofitTextView ctaText;
            public SimpleDraweeView choiceIcon;
            public TextView adLabel;
        }

        // Click listeners
        private View.OnClickListener viewerClickListener = new View.OnClickListener() {
            // Reads a skin id string from the tapped view's tag and starts ViewerActivity with
            // extras marking it as opened from the community.
            @Override
            public void onClick(View v) {
                String skinId = (String)((SimpleDraweeView)v).getTag();

                Intent viewerIntent = new Intent(getContext(), ViewerActivity.class);
                viewerIntent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
                viewerIntent.putExtra("EXTRA_SKIN_ID", skinId);
                startActivity(viewerIntent);
            }
        };

        private View.OnClickListener profileClickListener = new View.OnClickListener() {
            // Opens the tapped user's profile, and only when the host activity is a MainActivity.
            // String.valueOf writes "null" for a key missing from the tag map.
            @Override
            public void onClick(View v) {
                Map<String, String> userData = (Map)v.getTag();
                DebugLog.logWarning(DebugLog.callerTag(), "Skin view : " + userData);

                if (getActivity() instanceof MainActivity) {
                    UserProfileFragment profileFragment = UserProfileFragment.newInstance(
                            String.valueOf(userData.get("USER_ID")),
                            String.valueOf(userData.get("USER_NAME")));
                    ((MainActivity)getActivity()).pushFragment(profileFragment);
                }
            }
        };

        /**
         * One listener serves every row; each tap reads its target from the tapped button's tag.
         */
        private View.OnClickListener followClickListener = new FollowClickListener(this);

        // Follow/unfollow button handler
        private class FollowClickListener implements View.OnClickListener {
            final SearchListAdapter adapter;

            FollowClickListener(SearchListAdapter searchAdapter) {
                adapter = searchAdapter;
            }

            /**
             * A signed-out tap shows the login alert and stops there. Otherwise the button is
             * stored on the adapter and a progress dialog is shown. The request then runs on a new
             * FollowThread, so the progress dialog stays up until the callback dismisses it.
             */
            @Override
            public void onClick(View v) {
                if (!UserSession.getInstance().isLoggedIn()) {
                    Dialogs.showAlertOnUiThread(adapter.getContext(),
                            null, getString(StringResources.login_required));
                    return;
                }

                HashMap<String, Object> followInfo = (HashMap<String, Object>)v.getTag();
                ImageButton button = (ImageButton)v;
                adapter.followButton = button;
                boolean isFollowing = (Boolean)followInfo.get("FOLLOWED");
                String userId = (String)followInfo.get("USER_ID");

                DebugLog.logWarning(DebugLog.callerTag(), "Info : " + isFollowing + ", " + userId);

                AppUtils.showProgress(adapter.getContext(),
                        getString(StringResources.please_wait));

                // FollowThread asks for the opposite of the tagged state: FOLLOWED false sends a
                // follow, and true sends an unfollow.
                new FollowThread(this, userId, isFollowing).start();
            }

            class FollowThread extends Thread {
                final FollowClickListener listener;
                final String userId;
                final boolean wasFollowed;

                FollowThread(FollowClickListener followListener, String id, boolean followed) {
                    listener = followListener;
                    userId = id;
                    wasFollowed = followed;
                }

                public void run() {
                    UserSession.getInstance().followUser(userId, !wasFollowed, new FollowCallback(this));
                }

                class FollowCallback implements UserSession.ApiCallback {
                    final FollowThread thread;

                    FollowCallback(FollowThread followThread) {
                        super();
                        thread = followThread;
                    }

                    /**
                     * On failure the progress dialog is dismissed and the error from the response
                     * is shown. On success an analytics event is tracked and the UI update is
                     * posted to the activity; if the fragment is detached by then, nothing is
                     * posted.
                     */
                    @Override
                    public void onResult(boolean success, JSONObject response) {
                        if (!success) {
                            AppUtils.dismissProgress(thread.listener.adapter.getContext());
                            AppUtils.showError(thread.listener.adapter.getContext(), response);
                            return;
                        }

                        // Track analytics
                        HashMap<String, String> params = new HashMap<>();
                        params.put("place", "user_search");
                        params.put("result", "success");
                        // The event is named follow when the user was not followed before the tap,
                        // and unfollow otherwise.
                        AnalyticsTracker.getInstance().trackEvent(!thread.wasFollowed ? "follow" : "unfollow", params);

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new FollowCompleteTask(this));
                        }
                    }

                    class FollowCompleteTask implements Runnable {
                        final FollowCallback callback;

                        FollowCompleteTask(FollowCallback followCallback) {
                            super();
                            callback = followCallback;
                        }

                        /**
                         * Runs on the UI thread. It flips the stored button and writes a new tag
                         * with the new state, so the next tap sends the reverse request. It then
                         * records the state in the rows and dismisses the progress dialog.
                         */
                        public void run() {
                            FollowThread followThread = callback.thread;
                            SearchListAdapter adapter = followThread.listener.adapter;

                            // Update button state
                            adapter.setButtonSelected(!followThread.wasFollowed, adapter.followButton);

                            // Update follow info
                            HashMap<String, Object> followInfo = new HashMap();
                            followInfo.put("USER_ID", callback.thread.userId);
                            followInfo.put("FOLLOWED", !callback.thread.wasFollowed);
                            adapter.followButton.setTag(followInfo);

                            // Update in list
                            adapter.updateFollowedInList(followThread.userId, !followThread.wasFollowed);

                            // Dismiss progress
                            AppUtils.dismissProgress(adapter.getContext());
                        }
                    }
                }
            }
        }
    }

    // ========== Fragment Lifecycle Methods ==========
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragment_skin_search, container, false);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    /**
     * The pager calls this when the page is shown or hidden. When the page is shown with an
     * existing empty list, it loads the default list if no query exists, or reruns the last one.
     * Non-pro builds then try to place an ad.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (visible != isVisibleToUser) {
            visible = isVisibleToUser;
        }

        if (isVisibleToUser) {
            // Fragment became visible
            if (skins != null && skins.size() == 0) {
                if (query == null) {
                    loadInitialSkins();
                } else {
                    DebugLog.logWarning(DebugLog.callerTag(), "Reload searching.. ");
                    runSearch(query);
                }
            }

            // Load ads for free version
            if (!AppConfig.proVersion) {
                loadAds();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pager positions 0 to 2 pick the mode below. Any other value keeps searchKind 0 and
        // sortOrder 0, which leads to the grid.
        sourceType = FragmentPagerItem.getPosition(getArguments());

        // Set configuration based on source type
        switch (sourceType) {
            case 0: // Skin search
                searchKind = 1;
                break;
            case 1: // Community skins
                searchKind = 2;
                sortOrder = 0;
                break;
            case 2: // Community users
                searchKind = 2;
                sortOrder = 1;
                break;
        }

        setupViews();
    }

    /**
     * Must run before any search, because every callback posts through mainHandler. Only kind 2
     * with sortOrder 1 uses the list; every other combination uses the grid.
     */
    private void setupViews() {
        mainHandler = new Handler(Looper.getMainLooper());
        context = getContext();

        // Use list view for user search, grid for skin search
        if (searchKind == 2 && sortOrder == 1) {
            setupList();
        } else {
            setupGrid();
        }
    }

    private void setupList() {
        // This list is passed to the list adapter, so the fragment and the adapter share one list
        // from here on.
        skins = new ArrayList();

        getView().findViewById(ResourceIds.list_view).setVisibility(View.VISIBLE);
        getView().findViewById(ResourceIds.grid_view).setVisibility(View.GONE);

        listView = (ListView)getView().findViewById(ResourceIds.list_view);
        ViewCompat.setNestedScrollingEnabled(listView, true);

        listAdapter = new SearchListAdapter(getContext(), ResourceIds2.user_list_item, skins);

        // Add footer for loading
        if (listView.getFooterViewsCount() == 0) {
            footerView = LayoutInflater.from(context).inflate(ResourceIds2.loading_footer, null, false);
            loadingIndicator = (AVLoadingIndicatorView)footerView.findViewById(
                    ResourceIds.loading_indicator);
            listView.setFooterDividersEnabled(false);
            // Passing false makes the footer not selectable, so tapping the spinner row does
            // nothing.
            listView.addFooterView(footerView, null, false);
        }

        listView.setAdapter(listAdapter);
        listView.setClickable(false);

        // Load ads for non-pro version in skin search mode
        if (sourceType == 0 && !AppConfig.proVersion) {
            loadAds();
        }
    }

    private void setupGrid() {
        getView().findViewById(ResourceIds.list_view).setVisibility(View.GONE);
        getView().findViewById(ResourceIds.grid_view).setVisibility(View.VISIBLE);

        gridView = (GridViewWithHeaderAndFooter)getView().findViewById(ResourceIds.grid_view);
        ViewCompat.setNestedScrollingEnabled(gridView, true);

        skins = new ArrayList<Object>();
        // The same column count is passed to setNumColumns and to the adapter, whose cell size
        // depends on it.
        int columns = Application.getColumnCount(getContext());

        // Add loading footer to grid
        View gridFooter = LayoutInflater.from(context).inflate(ResourceIds2.loading_footer, null);
        loadingIndicator = (AVLoadingIndicatorView)gridFooter.findViewById(
                ResourceIds.loading_indicator);

        float padding;
        if (searchKind == 1) {
            // The footer spacer's height comes from a different dimension for skin search and for
            // community grids.
            padding = getResources().getDimension(DimenResources.search_footer_height);
        } else {
            padding = getResources().getDimension(DimenResources.community_footer_height);
        }

        // Set the spacer height in the footer
        View header = gridFooter.findViewById(ResourceIds.footer_spacer);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)padding);
        header.setLayoutParams(params);

        gridView.addFooterView(gridFooter, null, false);
        gridView.setNumColumns(columns);

        gridAdapter = new SkinGridAdapter(getContext(), skins, columns);
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(itemClickListener);
        // Scrolling loads more only on the community skins grid. The other grids fill in one
        // request.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getChildAt(0) != null) {
                    if (searchKind == 2 && sortOrder == 0) {
                        // Check if scrolled to bottom for auto-loading
                        int lastVisibleItem = firstVisibleItem + visibleItemCount;
                        if (lastVisibleItem == totalItemCount && lastScrollEnd != lastVisibleItem) {
                            DebugLog.logWarning(DebugLog.callerTag(), "Last item (search) !!!! " +
                                    hasMore + " : " + lastVisibleItem + " :: " + lastScrollEnd);

                            if (hasMore) {
                                // When AdManager allows it, a tip overlay is shown first. After
                                // one second the overlay is hidden, the interstitial is shown and
                                // the page is requested.
                                if (AdManager.getInstance().canShowLoadMore()) {
                                    showLoadingTip();
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideOverlay();
                                            AdManager.getInstance().showLoadMoreInterstitial(Application.getCurrentActivity());
                                            showLoadingIndicator(true);
                                            loadMoreSkins();
                                        }
                                    }, 1000);
                                } else {
                                    showLoadingIndicator(true);
                                    loadMoreSkins();
                                }
                            }

                            lastScrollEnd = lastVisibleItem;
                        }
                    }
                }
            }
        });

        // Load initial skins if required
        Bundle args = getArguments();
        // In wardrobe mode the grid requests its first rows at once through loadIfEmpty, which
        // acts only for pager position 0.
        if (args.getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false)) {
            loadIfEmpty();
        }
    }

    // ========== Skin Loading Methods ==========
    private void loadInitialSkins() {
        // User search has no default query, so for sortOrder 1 only the empty message is shown.
        if (searchKind == 1) {
            // Skin search
            runSearch("FEATURED");
        } else if (searchKind == 2) {
            if (sortOrder == 0) {
                // Popular skins
                runSearch("POPULAR");
            } else if (sortOrder == 1) {
                // User search
                updateEmptyView();
            }
        }
    }

    /**
     * Requests popular community skins one cursor page at a time on a new thread, using the stored
     * community user name. A null cursor means the first page and empties the list before adding
     * rows; any other cursor appends.
     */
    private void fetchPopularSkins(int size) {
        new Thread() {
            public void run() {
                // Current community user name
                SharedPreferences prefs = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                String currentUser = prefs.getString("PREF_COMMUNITY_USER_NAME", null);

                UserSession manager = UserSession.getInstance();
                manager.getCommunitySkins(null, currentUser,
                        UserSession.ApiSkinType.POPULAR, size, cursor,
                        new UserSession.ApiCallback() {
                            @Override
                            public void onResult(boolean success, JSONObject response) {
                                // Both flags are cleared because this method serves the first page
                                // from runSearch and later pages from loadMoreSkins.
                                searching = false;
                                loadingMore = false;
                                // If the query changed to something other than POPULAR while the
                                // request ran, this reply is dropped and the newer query is sent.
                                if (restartIfStale("POPULAR")) {
                                    return;
                                }

                                // A failed page stops paging but keeps the rows already loaded.
                                if (!success) {
                                    hasMore = false;
                                    updateLoadingState(false);
                                    return;
                                }

                                DebugLog.logWarning(DebugLog.callerTag(), "Get Skin result  : " + response);

                                try {
                                    JSONArray dataArray = response.getJSONArray("data");

                                    // Initialize or clear skins list
                                    if (cursor == null) {
                                        if (skins == null) {
                                            skins = new ArrayList<>();
                                        } else {
                                            skins.clear();
                                        }
                                    }

                                    // Process skin data
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        HashMap<String, Object> skinData = new HashMap();
                                        JSONObject skinObj = dataArray.getJSONObject(i);

                                        boolean isAlex = skinObj.getBoolean("arm3px");
                                        String skinUrl = skinObj.getString("url");
                                        int likes = skinObj.getInt("likes");
                                        int comments = skinObj.getInt("comments");
                                        String skinId = skinObj.getString("id");
                                        String skinTitle = skinObj.getString("title");

                                        // Check for keyword filtering
                                        String description = skinObj.optString("description");
                                        // optString gives an empty string for a missing
                                        // description. Rows that AppUtils.isFilteredByKeyword
                                        // flags are skipped, so a page can add fewer rows than the
                                        // server sent.
                                        if (AppUtils.isFilteredByKeyword(skinTitle, description)) {
                                            continue; // Skip keyword-filtered items
                                        }

                                        skinData.put("ID", skinId);
                                        skinData.put("TYPE", isAlex ? "ALEX" : "STEVE");
                                        skinData.put("URL", skinUrl);
                                        skinData.put("LIKES", likes);
                                        skinData.put("COMMENTS", comments);
                                        skinData.put("TITLE", skinTitle);

                                        skins.add(skinData);
                                    }

                                    // Check for pagination cursor
                                    if (response.has("cursor")) {
                                        String newCursor = response.getString("cursor");
                                        cursor = newCursor;
                                        hasMore = true;
                                    } else {
                                        hasMore = false;
                                    }

                                } catch (JSONException exception) {
                                    exception.printStackTrace();
                                }

                                // Passing true resets lastScrollEnd, so reaching the end of the
                                // grid again requests the next page.
                                updateLoadingState(true);
                            }
                        });
            }
        }.start();
    }

    /**
     * Appends the next page, by cursor for POPULAR and by offset otherwise. loadingMore drops
     * repeated triggers while a request is out.
     */
    private void loadMoreSkins() {
        if (loadingMore) {
            return; // Already loading
        }

        loadingMore = true;
        // Offset counts server rows only: with 31 rows of which one is an ad, it is 30.
        int offset = skins.size() > 0 ? skins.size() : 0;
        for (Object row : skins) {
            // Inserted ad rows are not server results, so they do not count in the offset.
            if ("ADS".equals(((HashMap) row).get("TYPE"))) {
                offset--;
            }
        }

        int size = 0;
        if (imageSizeHint != null) {
            // For example, a hint of "128x128" gives 128 and a hint of "64x64" gives 64.
            size = imageSizeHint.startsWith("128") ? 128 : 64;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Load More... :: " + offset);

        final int finalSize = size;
        final int finalOffset = offset;

        // POPULAR pages by cursor, not by offset, and fetchPopularSkins clears loadingMore itself.
        if (query != null && query.equals("POPULAR")) {
            fetchPopularSkins(finalSize);
            return;
        }

        new Thread() {
            public void run() {
                UserSession manager = UserSession.getInstance();
                // Keyword pages ask for rows starting at the offset counted above, with the
                // current query as the keyword.
                manager.searchSkins(null, null, query,
                        finalSize, UserSession.SkinType.SKIN, finalOffset,
                        new UserSession.ApiCallback() {
                            @Override
                            public void onResult(boolean success, JSONObject response) {
                                loadingMore = false;

                                // A detached fragment stops paging without touching views.
                                if (getActivity() == null) {
                                    hasMore = false;
                                    return;
                                }

                                // A failed page ends paging, shows the network alert and hides the
                                // spinner on the main thread.
                                if (!success) {
                                    hasMore = false;
                                    Dialogs.showAlertOnUiThread(getContext(),
                                            getString(StringResources.network_error), null);
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() == null) return;
                                            showLoadingIndicator(false);
                                        }
                                    });
                                    return;
                                }

                                DebugLog.logWarning(DebugLog.callerTag(), "SearchResult : " + response);

                                try {
                                    JSONArray dataArray = response.getJSONArray("data");

                                    // Process skin data
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        HashMap<String, Object> skinData = new HashMap();
                                        String skinId = dataArray.getJSONObject(i).getString("id");
                                        String skinTitle = dataArray.getJSONObject(i).getString("title");
                                        String skinUrl = dataArray.getJSONObject(i).getString("url");
                                        int comments = dataArray.getJSONObject(i).getInt("comments");
                                        int likes = dataArray.getJSONObject(i).getInt("likes");
                                        boolean isAlex = dataArray.getJSONObject(i).getBoolean("arm3px");

                                        skinData.put("ID", skinId);
                                        skinData.put("TITLE", skinTitle);
                                        skinData.put("URL", skinUrl);
                                        skinData.put("COMMENTS", comments);
                                        skinData.put("LIKES", likes);
                                        skinData.put("TYPE", isAlex ? "ALEX" : "STEVE");

                                        skins.add(skinData);
                                    }

                                    // Check if more data is available
                                    hasMore = dataArray.length() != 0;
                                    DebugLog.logWarning(DebugLog.callerTag(), "Load More... :: length :: " +
                                            dataArray.length() + " :: " + hasMore);

                                } catch (JSONException exception) {
                                    exception.printStackTrace();
                                }

                                // Passing false keeps lastScrollEnd. The list has grown, so the
                                // next end position differs anyway.
                                updateLoadingState(false);
                            }
                        });
            }
        }.start();
    }

    /**
     * Returns true, and posts runSearch for the current query, when keyword no longer matches it.
     * Callbacks call this right after clearing searching, so the resend gets past runSearch's
     * searching check. Example: a search for "a" is out and the user enters "ab". runSearch stores
     * "ab" and returns; when the "a" reply arrives, its rows are dropped and "ab" is searched.
     */
    private boolean restartIfStale(String keyword) {
        if (keyword.equals(query)) {
            return false;
        }
        // The query changed while this request ran, so the current query is sent instead.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    runSearch(query);
                }
            }
        });
        return true;
    }

    private void searchByKeyword(String keyword) {
        // A hidden page makes no request. Clearing searching lets the next runSearch go through.
        if (!visible) {
            // Skip API call if fragment is not visible
            searching = false;
            hasMore = false;
            return;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Search by keyword :: skinsearch ::  " +
                keyword + " :: isVisible :: " + visible);

        // The reply has one of two shapes: a data array of image URLs, or a files array of names
        // plus a skinpath base.
        UserSession.getInstance().querySkins(keyword, new UserSession.ApiCallback() {
            @Override
            public void onResult(boolean success, JSONObject response) {
                searching = false;
                if (restartIfStale(keyword)) {
                    return;
                }
                DebugLog.logWarning(DebugLog.callerTag(), "Search Keyword :: " + success + " :: " + response);
                // Keyword search results come as a single page, so paging is off here.
                hasMore = false;

                if (success) {
                    DebugLog.logWarning(DebugLog.callerTag(), "Result " + response.toString());

                    try {
                        if (!response.isNull("data")) {
                            JSONArray dataArray = response.getJSONArray("data");
                            // A new list is assigned. This is a grid mode, and refreshAdapters
                            // later hands the grid a copy.
                            skins = new ArrayList();

                            // Process search results
                            for (int i = 0; i < dataArray.length(); i++) {
                                HashMap<String, Object> skinData = new HashMap();
                                skinData.put("URL", dataArray.get(i).toString());
                                skins.add(skinData);
                            }
                        } else {
                            JSONArray filesArray = response.getJSONArray("files");
                            String basePath = response.getString("skinpath");
                            skins = new ArrayList();

                            // Process file list
                            for (int i = 0; i < filesArray.length(); i++) {
                                HashMap<String, Object> skinData = new HashMap();
                                String filename = filesArray.get(i).toString();

                                if (filename != null && filename.length() != 0) {
                                    // Each name is joined to the base with a slash; for example,
                                    // base "s" and file "x.png" give "s/x.png". Empty names are
                                    // skipped.
                                    String fullUrl = basePath + "/" + filename;
                                    skinData.put("URL", fullUrl);
                                    skins.add(skinData);
                                }
                            }
                        }

                        updateLoadingState(true);

                    } catch (JSONException exception) {
                        // Parse errors still run updateLoadingState, so the spinner is hidden and
                        // the empty message can show.
                        updateLoadingState(true);
                        exception.printStackTrace();
                    } catch (NullPointerException exception) {
                        updateLoadingState(true);
                        exception.printStackTrace();
                    }
                } else {
                    updateLoadingState(true);
                    DebugLog.logWarning(DebugLog.callerTag(), "Search Failed");

                    // On failure the text at error.message is shown when the reply has it; other
                    // reply shapes are only logged.
                    if (response != null) {
                        DebugLog.logWarning(DebugLog.callerTag(), "Error " + response.toString());

                        try {
                            String errorMessage = response.getJSONObject("error").getString("message");
                            Dialogs.showAlertOnUiThread(getContext(), errorMessage, null);
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs a keyword search on community content. When sortOrder is 0 no separate query argument
     * is sent and the type is SKIN; otherwise the keyword is sent in both places and the type is
     * USER.
     */
    private void searchCommunity(String keyword) {
        if (!visible) {
            // Skip API call if fragment is not visible
            searching = false;
            hasMore = false;
            return;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Search by keyword :: skincommunitysearch ::  " +
                keyword + " :: isVisible :: " + visible);

        String searchQuery = sortOrder == 0 ? null : keyword;
        UserSession.SkinType searchType = sortOrder == 0 ?
                UserSession.SkinType.SKIN : UserSession.SkinType.USER;

        if (skins == null) {
            skins = new ArrayList();
        }

        // Called from runSearch, which has just emptied skins, so the offset sent here is 0.
        int offset = 0;
        if (skins != null) {
            offset = skins.size();
        }

        int size = 0;
        if (imageSizeHint != null) {
            size = imageSizeHint.startsWith("128") ? 128 : 64;
        }

        final int finalSize = size;
        final int finalOffset = offset;

        UserSession.getInstance().searchSkins(null, searchQuery, keyword,
                finalSize, searchType, finalOffset, new UserSession.ApiCallback() {
                    @Override
                    public void onResult(boolean success, JSONObject response) {
                        searching = false;
                        if (restartIfStale(keyword)) {
                            return;
                        }

                        // When the fragment is detached, the reply is ignored without touching
                        // views.
                        if (getActivity() == null) return;

                        if (!success) {
                            Dialogs.showAlertOnUiThread(getContext(),
                                    getString(StringResources.network_error), null);
                            updateLoadingState(true);
                            return;
                        }

                        DebugLog.logWarning(DebugLog.callerTag(), "SearchResult : " + response);

                        try {
                            JSONArray dataArray = response.getJSONArray("data");
                            hasMore = true; // Always allow loading more for community

                            // Initialize skins list
                            if (skins == null) {
                                skins = new ArrayList<>();
                            } else {
                                // The list is emptied before rows are added, so each reply
                                // replaces the list instead of extending it.
                                skins.clear();
                            }

                            // Process community data
                            for (int i = 0; i < dataArray.length(); i++) {
                                HashMap<String, Object> skinData = new HashMap();
                                String skinId = dataArray.getJSONObject(i).getString("id");
                                String skinTitle = dataArray.getJSONObject(i).getString("title");
                                String skinUrl = dataArray.getJSONObject(i).getString("url");
                                int comments = dataArray.getJSONObject(i).getInt("comments");
                                int likes = dataArray.getJSONObject(i).getInt("likes");
                                boolean isAlex = dataArray.getJSONObject(i).getBoolean("arm3px");

                                skinData.put("ID", skinId);
                                skinData.put("TITLE", skinTitle);
                                skinData.put("URL", skinUrl);
                                skinData.put("COMMENTS", comments);
                                skinData.put("LIKES", likes);
                                skinData.put("TYPE", isAlex ? "ALEX" : "STEVE");

                                skins.add(skinData);
                            }

                            DebugLog.logWarning(DebugLog.callerTag(), "SearchResult .... : " + skins.size());

                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }

                        updateLoadingState(true);
                    }
                });
    }

    /**
     * Sends the user search. The callback builds rows with USER_ID, USERNAME, avatar URL, frame
     * id, bio and follow state, and the list adapter binds them.
     */
    private void searchUsers(String keyword) {
        if (!visible) {
            // Skip API call if fragment is not visible
            searching = false;
            hasMore = false;
            return;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Search by keyword :: usersearch ::  " +
                keyword + " :: isVisible :: " + visible);

        UserSession.getInstance().searchUsers(keyword, new UserSession.ApiCallback() {
            @Override
            public void onResult(boolean success, JSONObject response) {
                searching = false;
                if (restartIfStale(keyword)) {
                    return;
                }

                if (!success) {
                    // getString throws IllegalStateException when the fragment is detached; the
                    // alert is then skipped, but the loading state is still updated.
                    try {
                        Dialogs.showAlertOnUiThread(getContext(),
                                getString(StringResources.network_error), null);
                    } catch (IllegalStateException exception) {
                        exception.printStackTrace();
                    }
                    updateLoadingState(true);
                    return;
                }

                DebugLog.logWarning(DebugLog.callerTag(), "UserSearchResult : " + response);

                try {
                    JSONArray dataArray = response.getJSONArray("data");
                    // Rows are collected first and then added in place, because the list adapter
                    // is backed by skins itself. A parse error leaves skins as runSearch left it.
                    ArrayList tempSkins = new ArrayList();

                    // Process user data
                    for (int i = 0; i < dataArray.length(); i++) {
                        HashMap<String, Object> userData = new HashMap();
                        String userId = dataArray.getJSONObject(i).getString("userid");
                        String username = dataArray.getJSONObject(i).getString("username");
                        String avatarUrl = dataArray.getJSONObject(i).getJSONObject("avatar").getString("url");
                        String avatarFrameId = dataArray.getJSONObject(i).getJSONObject("avatar").optString("frameid");
                        // optString returns an empty string for a missing bio, so USER_BIO is
                        // stored for every user and the bio line is shown even when it is empty.
                        String bio = dataArray.getJSONObject(i).optString("bio");
                        // optBoolean gives false when the flag is missing, so such users show as
                        // not followed.
                        boolean followedByMe = dataArray.getJSONObject(i).optBoolean("followed_by_me");

                        userData.put("USER_ID", userId);
                        userData.put("USERNAME", username);
                        userData.put("USER_AVATAR_URL", avatarUrl);
                        userData.put("USER_AVATAR_FRAME_ID", avatarFrameId);

                        if (bio != null) {
                            userData.put("USER_BIO", bio);
                        }

                        userData.put("USER_FOLLOWED_BY_ME", followedByMe);

                        tempSkins.add(userData);
                    }

                    // Update skins list
                    if (skins == null) {
                        skins = new ArrayList();
                    } else {
                        skins.clear();
                    }

                    skins.addAll(tempSkins);

                } catch (JSONException exception) {
                    exception.printStackTrace();
                }

                updateLoadingState(true);
            }
        });
    }

    private void updateLoadingState(boolean resetScrollEnd) {
        // Posts to the main thread and does nothing if the fragment is detached by then. It places
        // an ad before the empty check, so a list that now has rows gets its ad first.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;

                if (resetScrollEnd) {
                    lastScrollEnd = -1; // Let the next scroll to the end load more again
                }

                loadAds();
                updateEmptyView();
            }
        });
    }

    private void updateEmptyView() {
        // The list counts as empty when it has no rows, or only one row carrying an ADS key. The
        // empty text is then shown, with the users message for pager position 2.
        if (getView() == null) return;

        DebugLog.logWarning(DebugLog.callerTag(), "Empty Check.. " + skins.size());

        // Check if skins list is empty (excluding ads)
        if (skins.size() == 0 ||
                (skins.size() == 1 && ((HashMap)skins.get(0)).containsKey("ADS"))) {

            // Show empty view
            TextView emptyView = (TextView)getView().findViewById(ResourceIds.empty_text);
            emptyView.setVisibility(View.VISIBLE);

            // Use alternative empty message for user search
            String emptyMessage = getString(StringResources.empty_skins);

            if (sourceType == 2) {
                emptyMessage = getString(StringResources.empty_users);
            }

            emptyView.setText(emptyMessage);

            // Clear data if only ad remains
            if (skins.size() == 1) {
                skins.clear();

                if (gridAdapter != null) {
                    ArrayList tempList = new ArrayList();
                    tempList.addAll(skins);
                    gridAdapter.set(tempList);
                    gridAdapter.notifyDataSetChanged();
                }

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }

        } else {
            // Hide empty view
            try {
                // With rows present the empty text is hidden; the NullPointerException catch
                // covers a layout without that view.
                getView().findViewById(ResourceIds.empty_text).setVisibility(View.GONE);
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }
        }

        // Always runs last, so every completed request ends with the spinner hidden.
        showLoadingIndicator(false);
    }

    // ========== Public Search Methods ==========
    public void startSearch(String sizeHint) {
        // Entry point for callers outside the fragment. The hint sets request sizes, and clearing
        // the cursor makes popular skins start from the first page.
        imageSizeHint = sizeHint;
        cursor = null;

        // Set query based on current mode if not already set
        if (query == null) {
            if (searchKind == 1) {
                query = "FEATURED";
            } else if (searchKind == 2) {
                if (sortOrder == 0) {
                    query = "POPULAR";
                } else if (sortOrder == 1) {
                    // User search has no default query. query stays null here, and runSearch
                    // returns at its null check.
                    updateEmptyView();
                }
            }
        }

        runSearch(query);
    }

    public void runSearch(String keyword) {
        // Every search goes through here. It clears the current rows and shows the spinner, and it
        // sends the request only when no other request is out. A null keyword does nothing.
        DebugLog.logWarning(DebugLog.callerTag(), "Search  : real.." + keyword +
                " :: " + query + " : isSearching..? " + searching);

        if (keyword == null) return;
        // Repeating an empty query only redraws the adapters and sends nothing.
        if (keyword.length() == 0 && keyword.equalsIgnoreCase(query)) {
            DebugLog.logWarning(DebugLog.callerTag(), "Search  : real. empty.");

            // Refresh adapter if available
            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            } else if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }

            return;
        }

        // The keyword is stored before the searching check, so a search that is blocked is still
        // remembered for restartIfStale.
        query = keyword;

        // Clear existing data and update UI
        skins.clear();
        hasMore = false;
        cursor = null;

        if (gridAdapter != null) {
            gridAdapter.clear();
            gridAdapter.notifyDataSetChanged();
        } else if (listAdapter != null) {
            listAdapter.clear();
            listAdapter.notifyDataSetChanged();
        }

        // Show loading indicator
        showLoadingIndicator(true);

        // While a request is out, the new keyword is stored in query; when that request
        // completes, its results are dropped and this search is sent then.
        if (searching) {
            DebugLog.logWarning(DebugLog.callerTag(), "Already Searching..");
            return;
        }

        // Track analytics and show ad for free version
        if (visible &&
                !query.equalsIgnoreCase("FEATURED") &&
                !query.equalsIgnoreCase("POPULAR")) {

            AnalyticsTracker.getInstance().trackSearch(query);
            DebugLog.logWarning(DebugLog.callerTag(), "ADS] Search.. visible " + visible);

            if (!AppConfig.proVersion) {
                AdManager.getInstance().showSearchInterstitial(getActivity());
            }
        }

        searching = true;

        // Start search thread
        new Thread() {
            public void run() {
                // The new thread picks the request from the mode: keyword search for kind 1,
                // popular or community skins for kind 2 with sortOrder 0, users for sortOrder 1.
                if (searchKind == 1) {
                    searchByKeyword(query);
                } else if (searchKind == 2) {
                    if (sortOrder == 0) {
                        if (query.equals("POPULAR")) {
                            int size = 0;
                            if (imageSizeHint != null) {
                                size = imageSizeHint.startsWith("128") ? 128 : 64;
                            }

                            fetchPopularSkins(size);
                        } else {
                            searchCommunity(query);
                        }
                    } else if (sortOrder == 1) {
                        searchUsers(query);
                    }
                }
            }
        }.start();
    }

    public void reloadSearch() {
        // A missing or empty query reloads the mode's default list; any other query is searched
        // again.
        if (query == null || query.length() <= 0) {
            loadInitialSkins();
        } else {
            runSearch(query);
        }
    }

    public void loadIfEmpty() {
        // Acts only for pager position 0, and only while no rows are loaded.
        if (sourceType == 0 && (skins == null || skins.size() == 0)) {
            loadInitialSkins();
        }
    }

    // ========== Utility Methods ==========
    private void showLoadingIndicator(final boolean show) {
        if (loadingIndicator == null) return;

        // A view is changed only when its visibility differs from the requested state. Showing the
        // spinner also hides the empty text, so both never appear together.
        if (!show && loadingIndicator.getVisibility() != View.GONE) {
            // Hide loading indicator
            loadingIndicator.setVisibility(View.GONE);
            if (footerView != null) {
                footerView.setVisibility(View.GONE);
            }
        } else if (show && loadingIndicator.getVisibility() != View.VISIBLE) {
            // Show loading indicator
            loadingIndicator.setVisibility(View.VISIBLE);
            if (footerView != null) {
                footerView.setVisibility(View.VISIBLE);
            }

            // Hide empty view when showing loading
            try {
                getView().findViewById(ResourceIds.empty_text).setVisibility(View.GONE);
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }
        }
    }

    private void loadAds() {
        // Kind 1 and pro builds get no ad row and only redraw. An empty list returns without
        // redrawing, so there is no ad without content.
        if (searchKind == 1) {
            // Skin search mode - no native ads, just refresh
            DebugLog.logWarning(DebugLog.callerTag(), "Check NativeAds Skin Search");
            refreshAdapters();
            return;
        }

        if (AppConfig.proVersion) {
            // Pro version - no ads
            DebugLog.logWarning(DebugLog.callerTag(), "Check NativeAds Pro version");
            refreshAdapters();
            return;
        }

        if (skins == null || skins.size() == 0) {
            // Empty list
            DebugLog.logWarning(DebugLog.callerTag(), "Check NativeAds No Items " +
                    (skins == null ? "Null" : skins.size()));
            return;
        }

        // Check if ad already exists
        if (adPosition > skins.size() - 30) {
            if (skins.size() == 30) {
                adPosition = -1;
            } else if (adPosition >= 0) {
                // Check if ad currently exists
                if (skins.size() < 30) {
                    // Below 30 rows, if an ADS row is still in the list the method returns without
                    // redrawing.
                    for (Object obj : skins) {
                        if (obj instanceof HashMap) {
                            HashMap item = (HashMap)obj;
                            if (item.containsKey("TYPE") &&
                                    item.get("TYPE").toString().equalsIgnoreCase("ADS")) {
                                DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at pass because exist checked " + sourceType);
                                return; // Ad found
                            }
                        }
                    }
                }
                // Ad already placed - just refresh
                refreshAdapters();
                DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at pass because exist " + sourceType);
                return;
            }
        }

        // Get ad item
        HashMap adItem = AdManager.getInstance().getNativeAdItem();

        if (adItem == null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Ads empty..");
            refreshAdapters();
            return;
        }

        adCounter = 0;
        // Rows that fit one screen: columns times 2 in landscape or 3 in portrait, for example 3
        // columns in portrait gives 9. Here it is only logged.
        int screenViewCount = Application.getColumnCount(getContext()) *
                (Application.isLandscape(context) ? 2 : 3);

        if (skins.size() > 0 && skins.size() <= 30) {
            adPosition = -1;
        }

        // Calculate ad position
        Random random = new Random(System.currentTimeMillis());
        // Picks a row among the last 30: 75 rows gives 45 to 74, 20 rows gives 0 to 19, and 30
        // rows gives 0 to 29.
        int randomIndex = random.nextInt(Math.min(30, skins.size())) +
                Math.max(0, skins.size() - 30);

        DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at " + randomIndex);

        if (skins.size() <= randomIndex) {
            randomIndex = skins.size() - 1;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at " + randomIndex +
                " total : " + skins.size() + " screenViewCount : " +
                screenViewCount + " : " + adPosition);

        // The ad row is inserted into skins itself, which is why loadMoreSkins subtracts ad rows
        // from its offset.
        skins.add(randomIndex, adItem);
        adPosition = randomIndex;

        refreshAdapters();
    }

    private void refreshAdapters() {
        if (gridAdapter != null) {
            // The grid is given a new copy of skins. The list adapter already shares skins, so
            // notifying it is enough.
            ArrayList tempList = new ArrayList();
            tempList.addAll(skins);
            gridAdapter.set(tempList);
            gridAdapter.notifyDataSetChanged();
        }

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the parsed metadata of a cached PNG, or null when the image is not in Fresco's disk
     * cache, carries no text or fails to read. It looks first for the XMP text entry, then for an
     * iTXt chunk. The text "null" counts as absent.
     */
    private Map readSkinMetadata(String imagePath) {
        ImagePipeline pipeline = Fresco.getImagePipeline();
        Map<String, Object> metadata = null;

        // Try to get metadata from the Fresco disk cache
        if (pipeline.isInDiskCacheSync(Uri.parse(imagePath))) {
            DiskCachesStore cachesStore = Fresco.getImagePipelineFactory().getDiskCachesStoreSupplier().get();
            // The main disk cache is read with a SimpleCacheKey made from the same URL string that
            // the image request used.
            BinaryResource resource = cachesStore.getMainFileCache().getResource(new SimpleCacheKey(imagePath));

            InputStream metadataStream = null;
            try {
                metadataStream = resource.openStream();
                PngReader metadataReader = new PngReader(metadataStream, true);
                String metaEntry = metadataReader.getMetadata().getTxtForKey("XML:com.adobe.xmp");

                // Fall back to the iTXt chunk if needed
                if (metaEntry == null || metaEntry.isEmpty()) {
                    DebugLog.logDebug(DebugLog.callerTag(), "Metadata : Error not found metadata.." +
                            metaEntry + ", " + metadataReader.getChunksList().toStringFull());

                    if (metadataReader.getChunksList().getById1("iTXt") == null) {
                        DebugLog.logDebug(DebugLog.callerTag(), "Metadata : Error not found metadata..retry " +
                                metaEntry);
                    } else {
                        // iTXt 청크에서 텍스트 가져오기
                        PngChunkITXT iTxtChunk = (PngChunkITXT)metadataReader.getChunksList().getById1("iTXt");
                        metaEntry = iTxtChunk.getVal();
                    }
                }

                // The reader is ended before the text is parsed; the stream itself is closed in
                // the finally block.
                metadataReader.end();

                // Parse metadata if available
                if (metaEntry != null && !metaEntry.equalsIgnoreCase("null")) {
                    DebugLog.logDebug(DebugLog.callerTag(), "META : " + metaEntry);
                    metadata = BitmapUtils.parseXmpMetadata(metaEntry);
                    DebugLog.logWarning(DebugLog.callerTag(), "META DATA : " + metadata);
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (metadataStream != null) {
                    try {
                        metadataStream.close();
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }

        return metadata;
    }

    // Lets the user choose between the Steve and Alex model for a searched skin
    private void showSkinPreview(String url) {
        dialog = new Dialog(getContext());
        // requestFeature must come before setContentView, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getActivity().getLayoutInflater().inflate(ResourceIds2.skin_type_dialog, null));
        dialog.getWindow().setLayout(BitmapUtils.dpToPx(320), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.findViewById(ResourceIds.preview_extra_option).setVisibility(View.GONE);

        int previewSize = BitmapUtils.dpToPx(110);
        SimpleDraweeView stevePreview = (SimpleDraweeView) dialog.findViewById(ResourceIds.steve_preview);
        SimpleDraweeView alexPreview = (SimpleDraweeView) dialog.findViewById(ResourceIds.alex_preview);
        stevePreview.setAspectRatio(1.0f);
        alexPreview.setAspectRatio(1.0f);
        // Both previews load the same URL at 110 dp; they differ only in the fourth argument to
        // ImageLoader.load.
        ImageLoader.load(stevePreview, null, url, false, previewSize, true, true, null);
        ImageLoader.load(alexPreview, null, url, true, previewSize, true, true, null);

        TextView steveLabel = (TextView) dialog.findViewById(ResourceIds.steve_label);
        TextView alexLabel = (TextView) dialog.findViewById(ResourceIds.alex_label);

        ((RelativeLayout) stevePreview.getParent()).setOnClickListener(tagClickListener);
        ((RelativeLayout) alexPreview.getParent()).setOnClickListener(tagClickListener);
        ((RelativeLayout) stevePreview.getParent()).setTag("STEVE");
        ((RelativeLayout) alexPreview.getParent()).setTag("ALEX");
        steveLabel.setOnClickListener(tagClickListener);
        alexLabel.setOnClickListener(tagClickListener);
        steveLabel.setTag("STEVE");
        alexLabel.setTag("ALEX");

        dialog.show();
    }

    private void openViewerScreen(String id, String url, String type, String title) {
        // Builds the viewer parameters. Search results are marked FROM_SEARCH and have no ID,
        // while community rows are marked FROM_COMMUNITY with their ID.
        HashMap<String, Object> params = new HashMap<>();
        String source;

        // 검색 결과인 경우
        if (searchKind == 1) {
            source = "FROM_SEARCH";
        } else {
            // 커뮤니티 결과인 경우
            params.put("ID", id);
            source = "FROM_COMMUNITY";
        }

        params.put("TYPE", type);
        params.put("URL", url);

        // 제목 처리
        if (title != null) {
            params.put("TITLE", title);
        } else {
            // 메타데이터에서 제목 읽기
            Map metadata = readSkinMetadata(selectedUrl);
            if (metadata != null && metadata.containsKey("title")) {
                title = String.valueOf(metadata.get("title"));
                params.put("TITLE", title);
            }
        }

        // 검색 결과인데 제목이 없는 경우 기본 제목 사용
        if (source.equalsIgnoreCase("FROM_SEARCH") && title == null) {
            title = getString(StringResources.untitled_skin);
            params.put("TITLE", title);
        }

        // 옷장 저장 모드인 경우
        Bundle arguments = getArguments();
        // getArguments() must be non-null. Wardrobe mode always sends a title, falling back to a
        // unique default, and opens the viewer through pushSaveFragment with the save flag set.
        if (arguments.getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false)) {
            String wardrobeTitle = title;
            if (wardrobeTitle == null) {
                wardrobeTitle = WardrobeDatabase.getInstance().findUniqueWardrobeTitle(
                        getString(StringResources.wardrobe_default_title));
            }

            params.put("TITLE", wardrobeTitle);
            ViewerFragment fragment = ViewerFragment.newInstance(params, source, true);
            ((MainActivity)getActivity()).pushSaveFragment(fragment);
            return;
        }

        // 일반적인 뷰어 열기
        ViewerFragment fragment = ViewerFragment.newInstance(params, source, false);
        ((MainActivity)getActivity()).pushFragment(fragment);
    }

    private void hideOverlay() {
        // overlayView is set only by showLoadingTip, which the delayed load-more runnable always
        // calls first.
        overlayView.setVisibility(View.GONE);
    }

    private void showLoadingTip() {
        // The overlay and its text view are looked up once and kept. Each call shows the overlay
        // with one of the three tips picked at random.
        if (overlayView == null) {
            overlayView = (ViewGroup) getView().findViewById(ResourceIds.ad_overlay);
        }

        overlayView.setVisibility(View.VISIBLE);

        // 로딩 팁 텍스트 설정
        String[] tips = new String[3];
        tips[0] = "Quick ad\u2014more skins next!";
        tips[1] = "Mini ad break \u2014 then the skins! \uD83C\uDFAE";
        tips[2] = "Loading skins... after a quick ad!";

        // 랜덤 인덱스 생성
        Random random = new Random();
        int randomIndex = random.nextInt(3);

        if (adTipText == null) {
            adTipText = (TextView) getView().findViewById(ResourceIds.ad_overlay_text);
        }

        adTipText.setText(tips[randomIndex]);
    }

    // Skin grid item holder
    static class SkinItemHolder {
        /**
         * Views of one grid cell, looked up once in getView and reused when the cell is recycled.
         */
        public SimpleDraweeView thumbnail;
        public TextView titleText;
        public View overlayView;
        public ImageView badgeIcon;
        public LinearLayout statsRow;
        public AutofitTextView likesText;
        public AutofitTextView commentsText;
        public AutofitTextView ctaText;
        public SimpleDraweeView choiceIcon;
        public TextView adLabel;
        public View tintBar;
    }
}

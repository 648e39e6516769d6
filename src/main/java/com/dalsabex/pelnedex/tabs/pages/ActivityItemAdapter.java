/*
 * Feeds a RecyclerView with rows held as HashMaps, mixing activity entries, native ads and one
 * trailing loading footer. getItemCount adds one slot past the list for the footer.
 * getItemViewType maps each position to 0 (activity), 1 (TYPE exactly "ADS") or 0x64 (footer).
 * onCreateViewHolder inflates the matching layout and stores its child views in the holder under
 * string keys, which onBindViewHolder reads back by the same keys. Binding the footer calls the
 * OnLastItemListener, and setHasMore decides whether its spinner shows. Images load through Fresco
 * with a postprocessor sized from the screen width, and taps open profile or skin fragments on
 * MainActivity, toggle follow state through NetworkManager, or launch an external messenger app.
 */
package com.dalsabex.pelnedex.tabs.pages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.viewer.ViewerProfileFragment;
import com.dalsabex.pelnedex.viewer.ViewerSkinsFragment;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ActivityItemAdapter extends RecyclerView.Adapter<ActivityItemAdapter.ViewHolder> {

    /**
     * Rows are maps keyed by strings such as TYPE, USER_ID, USERNAME, TIME and SKIN_URL, and the
     * position just past its end is the footer. The reference is final, so clear, replace and
     * ChangeFollowItem all change this one list in place.
     */
    private final ArrayList<HashMap> mItemList;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private static double nativeAdsRatioCount;

    /**
     * Read only when the footer is bound; true shows its progress spinner, false hides it.
     */
    private boolean hasMore = true;
    /**
     * Display width in px, captured once at construction; OperationPostprocessor sizes every
     * thumbnail from it, so it keeps the value measured then.
     */
    private int screenWidth;
    private int screenHeight;
    private int dimenHorizontal;
    /**
     * The follow button tapped most recently; the follow callback styles and re-tags whichever
     * button this holds when the response arrives.
     */
    private ImageButton btnFollow;

    private int mColumnCount;

    /**
     * Reads the whole row map that setImageWithInfo stored as the skin view's tag and turns it
     * into the ID/TYPE/URL map the skin viewer takes, then pushes the viewer as a sub-fragment.
     * Any key missing from the row leaves that entry null, and outside MainActivity the tap does
     * nothing.
     */
    private View.OnClickListener mClickSkinItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Map mProfileInfo = (Map)((SimpleDraweeView)v).getTag();

            Logger.W(Logger.getTag(), "Skin View...... " + mProfileInfo);

            String skinid = null;
            String model = null;
            String skinurl = null;

            if (mProfileInfo.containsKey("SKIN_ID"))
                skinid = String.valueOf(mProfileInfo.get("SKIN_ID"));
            // SKIN_ARM3PX must be a Boolean; true gives ALEX and false STEVE, the same mapping
            // OperationPostprocessor uses for thumbnails.
            if (mProfileInfo.containsKey("SKIN_ARM3PX"))
                model = (((Boolean)mProfileInfo.get("SKIN_ARM3PX")).booleanValue())?"ALEX":"STEVE";
            if (mProfileInfo.containsKey("SKIN_URL"))
                skinurl = String.valueOf(mProfileInfo.get("SKIN_URL"));

            if (mContext instanceof MainActivity) {
                HashMap<String, String> mSkinInfo = new HashMap<>();
                mSkinInfo.put("ID", skinid);
                mSkinInfo.put("TYPE", model);
                mSkinInfo.put("URL", skinurl);

                ViewerSkinsFragment mFragment = ViewerSkinsFragment.newInstance(mSkinInfo, "FROM_COMMUNITY", false);
                ((MainActivity)mContext).AddSubFragment(mFragment);
            }
        }
    };

    /**
     * Set on messenger rows in place of the profile listener, on both the avatar and the text.
     */
    private View.OnClickListener mOpenMessenger = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openPelnedexMessenger();
        }
    };

    /**
     * The tag is the two-key map built in onBindViewHolder, so both keys are always present; a row
     * lacking USER_ID or USERNAME passes the text "null" through String.valueOf instead of a null
     * argument.
     */
    private View.OnClickListener mClickProfile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Map mUserInfo = (Map)v.getTag();

            Logger.W(Logger.getTag(), "Profile view view : " + mUserInfo);

            String userid = null;
            String username = null;

            if (mUserInfo.containsKey("USER_ID"))
                userid = String.valueOf(mUserInfo.get("USER_ID"));
            if (mUserInfo.containsKey("USER_NAME"))
                username = String.valueOf(mUserInfo.get("USER_NAME"));

            if (mContext instanceof MainActivity) {
                ViewerProfileFragment mFragment = ViewerProfileFragment.newInstance(userid, username);
                ((MainActivity)mContext).AddSubFragment(mFragment);
            }
        }
    };

    /**
     * Flips follow state for the user in the tapped row. The button's tag carries the current
     * state under FOLLOWED (a Boolean) and USER_ID (a String); the request asks for the opposite
     * state, and only on success are the button, its tag and the stored rows updated, so a failed
     * call leaves the old state showing.
     */
    private View.OnClickListener mClickFollow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Checked before any tag read or progress dialog, so a logged-out user gets an error
            // and no request is sent.
            if (!NetworkManager.instance().isValidCommunityLogIn()) {
                Alert.showErrorMessage(mContext, null, mContext.getString(R.string.community_login_first_message));
                return;
            }

            final HashMap mUserKey = (HashMap) v.getTag();
            btnFollow = (ImageButton)v;
            final boolean bFollow = (boolean)mUserKey.get("FOLLOWED");
            final String userId = (String)mUserKey.get("USER_ID");

            Logger.W(Logger.getTag(), "Info : " + bFollow + ", " + userId);

            CommUtils.MakeProgress(mContext, mContext.getString(R.string.progress_processing));

            // The network call starts on its own thread; the progress dialog opened above is
            // dismissed on both the success and the failure path of the callback.
            Thread thThread = new Thread() {
                @Override
                public void run() {
                    NetworkManager.instance().Follow(userId, !bFollow, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean success, JSONObject responseValue) {
                            if (!success) {
                                CommUtils.DismissProgress(mContext);
                                CommUtils.MakeNetworkAlert(mContext, responseValue);
                            } else {
                                if (mContext == null)
                                    return;

                                changeFollowButton(!bFollow, btnFollow);

                                HashMap<String, Object> hmFollow = new HashMap<>();
                                hmFollow.put("USER_ID", userId);
                                hmFollow.put("FOLLOWED", !bFollow);
                                // The fresh tag holds the new state, so the next tap sends the
                                // reverse request; without it the button would keep asking for the
                                // same state.
                                btnFollow.setTag(hmFollow);

                                // Change Item
                                ChangeFollowItem(userId, !bFollow);

                                CommUtils.DismissProgress(mContext);
                            }
                        }
                    });
                }
            };

            thThread.start();
        }
    };


    /**
     * Builds an adapter with no last-item listener, so binding the footer never asks for more
     * items.
     */
    public ActivityItemAdapter(Context context, int col) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemList = new ArrayList();
        mColumnCount = col;

        // The context must be an Activity, or this cast throws. screenWidth, in px, is used by
        // OperationPostprocessor to size thumbnails.
        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x; screenHeight = size.y;
        // The margin resource comes back in px and pxToDp converts it with the system density; for
        // example 48px at density 3 becomes 16.
        dimenHorizontal = (int)mContext.getResources().getDimension(R.dimen.activity_horizontal_margin);
        dimenHorizontal = pxToDp(dimenHorizontal);

        nativeAdsRatioCount = 0.1;
    }

    /**
     * The position equal to the list size is the footer slot added by getItemCount and gets 0x64.
     * Other rows are type 1 only when TYPE equals "ADS" exactly, case included; any other or
     * missing TYPE gives 0. With 3 rows, positions 0 to 2 map from their TYPE and position 3 is
     * 0x64.
     */
    @Override
    public int getItemViewType(int position) {

        if (mItemList.size() == position)
            return 0x64;

        HashMap tmp = mItemList.get(position);
        if (tmp.containsKey("TYPE") && tmp.get("TYPE").toString().equals("ADS"))
            return 0x01;

        return 0x00;
    }

    /**
     * No notify call is made, so the change reaches the screen only once the caller notifies the
     * adapter; the same holds for replaceAll, clear and remove.
     */
    public void addAll(List<HashMap> dataList) {
        mItemList.addAll(dataList);
    }

    public void replaceAll(List<HashMap> dataList) {
        mItemList.clear();
        mItemList.addAll(dataList);
    }

    /**
     * Returns null for the footer slot; any index beyond that throws from ArrayList.
     */
    public HashMap getItem(int position) {

        if (mItemList.size() == position)
            return null;

        return mItemList.get(position);
    }

    private HashMap setItem(int position, HashMap item) {
        return mItemList.set(position, item);
    }

    OnLastItemListener mOnLastItemListener;
    /**
     * Called from onBindViewHolder each time the footer row is bound, so it can fire again
     * whenever the footer is rebound.
     */
    public interface OnLastItemListener {
        public void onLastItemViewed();
    }

    /**
     * Same setup as the other constructor plus the listener; a null listener leaves the field
     * null, as in the two-argument form.
     */
    public ActivityItemAdapter(Context context, int col, OnLastItemListener onLastItemListener) {

        if (onLastItemListener != null)
            mOnLastItemListener = onLastItemListener;

        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemList = new ArrayList();
        mColumnCount = col;

        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x; screenHeight = size.y;
        dimenHorizontal = (int)mContext.getResources().getDimension(R.dimen.activity_horizontal_margin);
        dimenHorizontal = pxToDp(dimenHorizontal);

        nativeAdsRatioCount = 0.1;
    }

    /**
     * Keeps child views in a string-keyed Hashtable instead of typed fields, so one holder class
     * serves every layout; lookup keys must match the ones used in onCreateViewHolder exactly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private Hashtable<String, View> holder = new Hashtable<>();

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public void setView(String key, View obj) {
            holder.put(key, obj);
        }

        /**
         * Returns null for a key never stored for this holder's layout.
         */
        public View getView(String key) {
            return holder.get(key);
        }

        /**
         * Casts the stored view to the asked class; a mismatched class throws ClassCastException,
         * and a missing key passes null through.
         */
        public <T> T getView(String key, Class<T> cls) {
            return cls.cast(getView(key));
        }
    }

    /**
     * The id is the position itself, so it names the slot, not the row map in it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One extra slot for the loading footer, so an empty list still has one row: size 0 gives
     * count 1, the footer alone.
     */
    @Override
    public int getItemCount() {
        return mItemList.size() + 1;
    }

    public void setHasMore(boolean value) {
        hasMore = value;
    }

    public void clear() {
        mItemList.clear();
    }

    /**
     * An out-of-range index prints the stack trace and returns null instead of throwing.
     */
    public HashMap remove(int position) {
        try {
            return mItemList.remove(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void LoadNextItem() {
        if (mOnLastItemListener != null) {
            Logger.W(Logger.getTag(), "Last Item viewed...... listener called..");
            mOnLastItemListener.onLastItemViewed();
        }
    }

    /**
     * Each case stores the views its bind branch later looks up. The activity layout also stores
     * ad overlay views, which binding hides for every activity row.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;


        switch (viewType) {

            case 0x00:
                v = mInflater.inflate(R.layout.item_activity, parent, false);

                ViewHolder viewHolder = new ViewHolder(v);

                viewHolder.setView("ivAvatar", v.findViewById(R.id.item_activity_avatar_image));
                viewHolder.setView("ivSkin", v.findViewById(R.id.item_activity_skin_image));
                viewHolder.setView("tvActivities", v.findViewById(R.id.item_activity_desc));
                viewHolder.setView("btnFollow", v.findViewById(R.id.btn_activity_follow_unfollow));

                viewHolder.setView("adsLayer", v.findViewById(R.id.ads_layer));
                viewHolder.setView("adsCta", v.findViewById(R.id.ads_cta));
                viewHolder.setView("adsIcon", v.findViewById(R.id.ads_img));
                viewHolder.setView("adsSponsored", v.findViewById(R.id.ads_sponsored));

                return viewHolder;

            // Ad rows hold only an empty container; the actual ad view is inflated into it each
            // time the row is bound.
            case 0x01:
                v = mInflater.inflate(R.layout.item_admob_native_advanced, parent, false);

                ViewHolder nativeHolder = new ViewHolder(v);

                nativeHolder.setView("ads_container", v.findViewById(R.id.ads_container));

                return nativeHolder;

            case 0x64:
                v = mInflater.inflate(R.layout.item_list_loading_footer, parent, false);

                ViewHolder loadingHolder = new ViewHolder(v);
                loadingHolder.setView("footer", v.findViewById(R.id.footer));
                loadingHolder.setView("progress", v.findViewById(R.id.load_more_progress));

                return loadingHolder;

            default:
                v = mInflater.inflate(R.layout.item_activity, parent, false);

                return new ViewHolder(v);

        }
    }

    /**
     * Dispatches by view type: ad rows fill their container, the footer toggles its spinner, and
     * everything else is bound as an activity row. Holders are recycled, so each activity branch
     * resets the visibility, listeners and tags a previous row may have left.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // True only for the footer: with 10 rows the count is 11, and position 10 gives 11 <= 11.
        // It runs before the type dispatch and without checking hasMore.
        if (getItemCount() <= (position + 1)) {
            Logger.W(Logger.getTag(), "Last Item viewd......");
            LoadNextItem();
        }

        // Null for the footer slot; the footer branch returns before anything reads it.
        final Map mItem = getItem(position);

        if (getItemViewType(position) == 0x01) {
            if (mItem.containsKey("TYPE") &&
                    !String.valueOf(mItem.get("TYPE")).equalsIgnoreCase("ADS")) {
                // 일반 아이템...

                holder.getView("ads_container", FrameLayout.class).setVisibility(View.GONE);

            } else {
                // ads

                FrameLayout adsHolder = holder.getView("ads_container", FrameLayout.class);
                adsHolder.setVisibility(View.VISIBLE);
                // Clears the ad view left from the holder's previous row before adding the new
                // one, so a recycled container shows one ad at a time.
                adsHolder.removeAllViews();

                // ADMOB_ITEM holds the loaded ad object; its runtime class chooses the install or
                // content layout, and any other class leaves the container empty.
                Object adsItem = mItem.get("ADMOB_ITEM");

                if (adsItem instanceof NativeAppInstallAd) {

                    NativeAppInstallAd appInstallAd = (NativeAppInstallAd) adsItem;
                    NativeAppInstallAdView adView = (NativeAppInstallAdView) mInflater
                            .inflate(R.layout.item_admob_native_install_horizontal, adsHolder, false);

                    Logger.W(Logger.getTag(), "DBG NATIVE ADS " + adsItem + " :: " + adView);

                    populateAppInstallAdView(appInstallAd, adView);

                    adsHolder.addView(adView);

                } else if (adsItem instanceof NativeContentAd) {

                    NativeContentAd contentAd = (NativeContentAd) adsItem;
                    NativeContentAdView adView = (NativeContentAdView) mInflater
                            .inflate(R.layout.item_admob_native_content_horizontal, adsHolder, false);

                    Logger.W(Logger.getTag(), "DBG NATIVE ADS " + adsItem + " :: " + adView);

                    populateContentAdView(contentAd, adView);

                    adsHolder.addView(adView);

                }
            }

            return;

        } else if (getItemViewType(position) == 0x64) {

            if (hasMore == false) {
                holder.getView("progress")
                        .setVisibility(View.GONE);
            } else {
                holder.getView("progress")
                        .setVisibility(View.VISIBLE);
            }

            return;
        }

        // The activity layout shares ad overlay views; they are hidden so activity rows never show
        // ad parts.
        holder.getView("adsSponsored").setVisibility(View.GONE);
        holder.getView("adsLayer").setVisibility(View.GONE);
        holder.getView("adsIcon").setVisibility(View.GONE);

        // Shared tag for avatar and text taps; the item key USERNAME is stored as USER_NAME, the
        // key mClickProfile reads.
        HashMap mTag = new HashMap();
        mTag.put("USER_ID", mItem.get("USER_ID"));
        mTag.put("USER_NAME", mItem.get("USERNAME"));

        SimpleDraweeView ivAvatar = holder.getView("ivAvatar", SimpleDraweeView.class);
        TextView tvActivities = holder.getView("tvActivities", TextView.class);
        SimpleDraweeView ivSkin = holder.getView("ivSkin", SimpleDraweeView.class);
        ImageButton btnFollow = holder.getView("btnFollow", ImageButton.class);

        // The avatar uses face mode, a plain square scale, and passes no row map, so its tag is
        // set on the next lines instead.
        setImageWithInfo(ivAvatar, null, (String)mItem.get("USER_AVATAR_URL"), true, false);
        ivAvatar.setOnClickListener(mClickProfile);
        ivAvatar.setTag(mTag);

        // TIME must be a Double holding seconds; it is scaled to milliseconds before being
        // subtracted from now. For example, TIME 1,000,000 with now at 1,000,060,000 ms gives
        // 60,000 ms for getTimesAgoFull to format.
        double originalTime = (double)mItem.get("TIME");
        double timeNow = (double) System.currentTimeMillis();

        String desc = CommUtils.getTimesAgoFull((long) (timeNow - (originalTime * 1000.0)));
        // TYPE must be a non-null String, because equalsIgnoreCase is called on it directly.
        String type = (String)mItem.get("TYPE");
        String username = (String)mItem.get("USERNAME");
        String count = String.valueOf(mItem.get("COUNT"));
        String activities = null;
        // Every type but messenger fills its format with the user name; messenger uses COUNT
        // instead. An unknown type leaves activities null, which renders as empty text.
        if (type.equalsIgnoreCase("comment"))
            activities = String.format(mContext.getString(R.string.activities_desc_format_comment), username, desc);
        else if (type.equalsIgnoreCase("like"))
            activities = String.format(mContext.getString(R.string.activities_desc_format_like), username, desc);
        else if (type.equalsIgnoreCase("mention"))
            activities = String.format(mContext.getString(R.string.activities_desc_format_mention), username, desc);
        else if (type.equalsIgnoreCase("follow"))
            activities = String.format(mContext.getString(R.string.activities_desc_format_follow), username, desc);
        else if (type.equalsIgnoreCase("messenger"))
            activities = String.format(mContext.getString(R.string.activities_desc_format_messenger), count, desc);

        // The format strings go through Html.fromHtml, so markup inside them is shown as styling.
        tvActivities.setText(Html.fromHtml((activities==null)?"":activities));
        tvActivities.setClickable(true);
        if (type.equalsIgnoreCase("messenger")) {
            tvActivities.setOnClickListener(mOpenMessenger);
        } else {
            tvActivities.setOnClickListener(mClickProfile);
        }
        tvActivities.setTag(mTag);

        // The follow listener is cleared on every non-follow row because the recycled holder may
        // still carry it from an earlier follow row.
        if (type.equalsIgnoreCase("messenger")) {
            ivAvatar.setOnClickListener(mOpenMessenger);

            ivSkin.setVisibility(View.GONE);
            btnFollow.setVisibility(View.INVISIBLE);
            btnFollow.setOnClickListener(null); // remove listener
        } else if (type.equalsIgnoreCase("follow")) {
            ivSkin.setVisibility(View.GONE);
            btnFollow.setVisibility(View.VISIBLE);
            btnFollow.setOnClickListener(mClickFollow);

            // Follow rows need USER_FOLLOWED_BY_ME as a Boolean. The tag built below gives
            // mClickFollow the current state, and the local button, not the field, is the one
            // styled.
            boolean isFollowed = (boolean)mItem.get("USER_FOLLOWED_BY_ME");
            HashMap<String, Object> hmFollow = new HashMap<>();
            hmFollow.put("USER_ID", mItem.get("USER_ID"));
            hmFollow.put("FOLLOWED", isFollowed);
            btnFollow.setTag(hmFollow);

            changeFollowButton(isFollowed, btnFollow);
        } else {
            ivSkin.setVisibility(View.VISIBLE);
            btnFollow.setVisibility(View.INVISIBLE);
            btnFollow.setOnClickListener(null); // remove listener

            // These rows need SKIN_ARM3PX as a Boolean, since it is unboxed into the boolean
            // parameter. The whole row map becomes the skin view's tag for mClickSkinItem.
            setImageWithInfo(ivSkin, mItem, (String)mItem.get("SKIN_URL"), false, (Boolean)mItem.get("SKIN_ARM3PX"));
            ivSkin.setOnClickListener(mClickSkinItem);
        }
    }

    /**
     * Masks out the screen-size bits and compares them, so LARGE and XLARGE layouts both count as
     * tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Uses the system display density and truncates; 16dp at density 2.625 gives 42.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The reverse conversion, also truncated: 45px at density 2.75 is 16.36, so 16.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A null URL shows the placeholder and leaves the tag untouched. Otherwise Fresco loads the
     * URL through an OperationPostprocessor, and setOldController lets the new controller reuse
     * the view's previous one where it can.
     */
    private void setImageWithInfo(SimpleDraweeView target, Map mProfileInfo, String imgUrl, boolean isHead, boolean isArm3px) {

        if (imgUrl == null) {
            target.setImageResource(R.drawable.bg_image_placeholder);

            return;
        }

        Uri u = Uri.parse(imgUrl);

        ImageRequest request;
        DraweeController controller;

        target.setImageURI(u);

        OperationPostprocessor operationPostprocessor =
                new OperationPostprocessor(isHead, isArm3px, u.toString());
        request = ImageRequestBuilder.newBuilderWithSource(u)
                .setPostprocessor(operationPostprocessor)
                .build();
        controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(target.getController())
                .build();
        target.setController(controller);

        // Only the skin image passes a row map, which mClickSkinItem later reads back.
        if (mProfileInfo != null)
            target.setTag(mProfileInfo);
    }

    /**
     * Turns each decoded image into a square thumbnail: faces are only scaled, skins are first
     * made into a model-specific thumbnail and given a gray shadow. The result is copied into a
     * bitmap from Fresco's factory so the pipeline owns its memory.
     */
    private class OperationPostprocessor extends BasePostprocessor {

        private boolean isFace;
        private String type;
        private String key;

        public OperationPostprocessor(boolean isFace, boolean isArm3px, String key) {
            super();

            this.isFace = isFace;
            // The model name chosen here is handed to MakeThumbnailImage for skins; faces ignore
            // it.
            if (isArm3px)
                type = "ALEX";
            else
                type = "STEVE";

            this.key = key;
        }

        @Override
        public String getName() {
            return super.getName();
        }

        /**
         * A non-null key lets Fresco cache the processed bitmap; the key is the URL alone, so the
         * face and skin flags are not part of it.
         */
        @Override
        public CacheKey getPostprocessorCacheKey() {
            return new SimpleCacheKey(key);
        }

        @Override
        public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
            Bitmap destBitmap = null;

            // Thumbnail edge in px, truncated before the 16dp subtraction. For example, a
            // screenWidth of 1080 gives 1080 × 0.15 × 0.95 = 153.9, so 153; at density 3, 16dp
            // is 48, leaving 105. The result must stay above zero, because createScaledBitmap
            // throws for a zero or negative size.
            int size = (int)((float)screenWidth * 0.15f * 0.95f) - CommUtils.dpToPx(16);

            // Faces are scaled straight to the square; skins go through the thumbnail step before
            // the same scale.
            if (isFace)
                destBitmap = Bitmap.createScaledBitmap(sourceBitmap, size, size, false);
            else {
                Bitmap tmpBitmap = BitmapUtils.MakeThumbnailImage(sourceBitmap, type, true, true);
                tmpBitmap = Bitmap.createScaledBitmap(tmpBitmap, size, size, false);
                float scale = 1.0f;
                destBitmap = BitmapUtils.addShadow(tmpBitmap, tmpBitmap.getHeight(), tmpBitmap.getWidth(), Color.GRAY, 1, scale, scale);
            }

            // Allocated at destBitmap's own size, so whatever size addShadow returns is copied in
            // full.
            CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(destBitmap.getWidth(), destBitmap.getHeight());
            try {
                Bitmap bitmap = bitmapRef.get();
                bitmap.setHasAlpha(true);

                // Copies one pixel at a time, costing width times height get and set calls; a
                // 105px thumbnail needs 11,025 of each.
                for (int x = 0; x < destBitmap.getWidth(); x++) {
                    for (int y = 0; y < destBitmap.getHeight(); y++) {
                        bitmap.setPixel(x, y, destBitmap.getPixel(x, y));
                    }
                }


                // The clone is a separate reference handed back to Fresco; closing bitmapRef in
                // finally drops this method's share, so the bitmap is released once the caller
                // closes the clone.
                return CloseableReference.cloneOrNull(bitmapRef);
            } finally {
                CloseableReference.closeSafely(bitmapRef);
            }
        }
    }

    /**
     * Follow state is kept in the button's selected flag, which both binding and a successful tap
     * set.
     */
    private void changeFollowButton(final boolean isFollow, final ImageButton mButton) {
        mButton.setSelected(isFollow);
    }

    /**
     * Sets USER_FOLLOWED_BY_ME on every row whose USER_ID equals id, so other rows of the same
     * user bind with the new state. The copy holds the same map objects, so the flag lands on the
     * live rows, and the clear and re-add under the lock put back the same entries in the same
     * order.
     */
    private void ChangeFollowItem(String id, boolean isFollow) {

        if (mItemList == null)
            return;

        ArrayList<HashMap> mTmpList = new ArrayList<>();
        mTmpList.addAll(mItemList);
        for (HashMap mItem : mTmpList) {
            // USER_ID values must be Strings here; another type throws ClassCastException.
            if (mItem.containsKey("USER_ID") && ((String)mItem.get("USER_ID")).equals(id)) {
                mItem.put("USER_FOLLOWED_BY_ME", isFollow);
            }
        }

        synchronized (mItemList) {
            mItemList.clear();
            mItemList.addAll(mTmpList);
        }
    }

    /**
     * Checks the listed packages in order and launches the first one installed. If none is
     * installed the dialog offers the store page for the default package; if launching fails it
     * offers the store page for the package that was found.
     */
    private void openPelnedexMessenger() {
        String[] packages = new String[] {"com.dalsabex.skinseedmessenger", "com.dalsabex.skinseedmessengerforamazonfree",
                "com.dalsabex.skinseedmessengerforamazon.underground"};

        String targetPackage = null;
        for (String pkg : packages) {
            if (Application.isPackageExisted(mContext, pkg)) {
                targetPackage = pkg;
                break;
            }
        }

        if (targetPackage != null) {
            try {
                Intent mIntent = mContext.getPackageManager().getLaunchIntentForPackage(targetPackage);
                mContext.startActivity(mIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();

                showNotFoundActivityDialog(true, targetPackage);
            }
        } else {
            showNotFoundActivityDialog(false, null);
        }
    }

    /**
     * Either button dismisses the dialog; OK first opens the store for packageName, or for the
     * default package when it is null.
     */
    private void showNotFoundActivityDialog(boolean hasActivity, final String packageName) {

        String message = mContext.getString(R.string.dialog_not_found_skinseedmessenger);
        MaterialDialog mErrorSend = new MaterialDialog.Builder(mContext)
                .content(message)
                .positiveColorRes(R.color.black_two)
                .positiveText(R.string.dialog_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        openMarket(packageName);

                        dialog.dismiss();
                    }
                })
                .negativeColorRes(R.color.orangey_red)
                .negativeText(R.string.dialog_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Tries a market: URI first; when no app handles it, opens the web store page for the same
     * package id.
     */
    private void openMarket(String pkg) {
        if (pkg == null)
            pkg = "com.dalsabex.skinseedmessenger";

        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pkg)));
        } catch (android.content.ActivityNotFoundException anfe) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    /**
     * Registers each asset view with the ad view, fills it from the ad, and calls setNativeAd
     * last, after all views are registered. Headline, call-to-action and icon views are used
     * without null checks, so the layout must contain them and the ad must carry an icon.
     */
    private void populateAppInstallAdView(NativeAppInstallAd nativeAppInstallAd,
                                          final NativeAppInstallAdView adView) {
        VideoController vc = nativeAppInstallAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());

        if (adView.getBodyView() != null)
            ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());

        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());

        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

        Logger.W(Logger.getTag(), "Ads Check Install Ad " + vc + " : " + vc.hasVideoContent());

        ImageView adImage = (ImageView) adView.findViewById(R.id.appinstall_image);
        // Video is used only when the ad has video content and the layout has a media view;
        // otherwise the static image path runs.
        if (vc.hasVideoContent() && adView.findViewById(R.id.appinstall_media) != null) {
            MediaView mediaView = (MediaView) adView.findViewById(R.id.appinstall_media);

            adView.setMediaView(mediaView);

            mediaView.setVisibility(View.VISIBLE);
            adImage.setVisibility(View.GONE);

            Logger.W(Logger.getTag(),
                    String.format(
                            Locale.getDefault(), "Video status: Ad contains a %.2f:1 video asset.",
                            vc.getAspectRatio()));

            // On tablets the media area gets a fixed 150dp height, for example 450px at density 3.
            if (Application.isTablet(Application.getAppContext())) {
                mediaView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mediaView.getLayoutParams().height = dpToPx(150);
            }
        } else {
            // Without an image view nothing image-related is set and the media view keeps its
            // inflated state.
            if (adImage != null) {

                if (adView.findViewById(R.id.appinstall_media) != null) {
                    adView.findViewById(R.id.appinstall_media).setVisibility(View.GONE);
                }

                adView.setImageView(adImage);
                // Only the first image is shown; an empty list leaves the image view as inflated.
                List<NativeAd.Image> images = nativeAppInstallAd.getImages();
                if (!images.isEmpty() && adImage != null) {
                    adImage.setImageDrawable(images.get(0).getDrawable());
                }

                if (Application.isTablet(Application.getAppContext())) {
                    adImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    adImage.getLayoutParams().height = dpToPx(150);
                }
            }
        }

        if (adView.getPriceView() != null) {
            if (nativeAppInstallAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.GONE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAppInstallAd.getPrice());
            }
        }

        if (adView.getStoreView() != null) {
            if (nativeAppInstallAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.GONE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAppInstallAd.getStore());
            }
        }

        if (adView.getStarRatingView() != null) {
            // A rating view already INVISIBLE in the layout is left alone; otherwise it is hidden
            // when the ad has no rating and shown with the rating when it has one.
            if (adView.getStarRatingView().getVisibility() != View.INVISIBLE) {
                if (nativeAppInstallAd.getStarRating() == null) {
                    adView.getStarRatingView().setVisibility(View.GONE);
                } else {
                    ((RatingBar) adView.getStarRatingView())
                            .setRating(nativeAppInstallAd.getStarRating().floatValue());
                    adView.getStarRatingView().setVisibility(View.VISIBLE);
                }
            }
        }

        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Same pattern for content ads: register the asset views, fill them, choose video or image,
     * then call setNativeAd last.
     */
    private void populateContentAdView(NativeContentAd nativeContentAd,
                                       NativeContentAdView adView) {

        VideoController vc = nativeContentAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());

        if (adView.getBodyView() != null)
            ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());

        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());

        if (adView.getAdvertiserView() != null)
            ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

        List<NativeAd.Image> images = nativeContentAd.getImages();

        // The first image goes to the image view; a layout without one shows it in the logo view
        // instead, where the ad's logo below may replace it.
        if (images.size() > 0) {
            if (adView.getImageView() != null) {
                ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());

                if (Application.isTablet(Application.getAppContext())) {
                    adView.getImageView().getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    adView.getImageView().getLayoutParams().height = dpToPx(150);
                }
            } else {
                ((ImageView) adView.getLogoView()).setImageDrawable(images.get(0).getDrawable());
            }
        }

        NativeAd.Image logoImage = nativeContentAd.getLogo();

        // With no logo, the logo view is hidden only when an image view exists; otherwise it keeps
        // the fallback image set above.
        if (logoImage != null) {
            adView.getLogoView().setVisibility(View.VISIBLE);
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
        } else {
            if (adView.getImageView() != null)
                adView.getLogoView().setVisibility(View.GONE);
        }

        Logger.W(Logger.getTag(), "Ads Check Content Ad " + vc + " : " + vc.hasVideoContent());

        if (vc.hasVideoContent() && adView.findViewById(R.id.contentad_media) != null) {
            MediaView mediaView = (MediaView) adView.findViewById(R.id.contentad_media);
            adView.setMediaView(mediaView);
            mediaView.setVisibility(View.VISIBLE);
            // The image view is hidden without a null check, so this path needs the layout to
            // contain one.
            adView.getImageView().setVisibility(View.GONE);

            Logger.W(Logger.getTag(),
                    String.format(
                            Locale.getDefault(), "Video status: Ad contains a %.2f:1 video asset.",
                            vc.getAspectRatio()));

            if (Application.isTablet(Application.getAppContext())) {
                mediaView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mediaView.getLayoutParams().height = dpToPx(150);
            }
        } else {
            // Without video the media view is hidden and tablets give the image a 150dp height; a
            // layout without a media view keeps the image at its inflated size.
            if (adView.findViewById(R.id.contentad_media) != null) {
                adView.findViewById(R.id.contentad_media).setVisibility(View.GONE);

                if (Application.isTablet(Application.getAppContext())) {
                    adView.getImageView().getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    adView.getImageView().getLayoutParams().height = dpToPx(150);
                }
            }
        }

        adView.setNativeAd(nativeContentAd);
    }
}

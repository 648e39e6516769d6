/*
 * Shows a paged list of community users (those who liked an item, a user's followers, or the users
 * they follow) in a ListView with pull-to-refresh, follow buttons and native ad rows mixed in.
 * InitUI builds the list and starts the first load. RefreshListData fetches a page on a worker
 * thread, keyed by mId, the list type and the cursor in mFrontCursor. The completion listener
 * stores the next cursor, then posts parsing and list refresh to the main-thread handler.
 * Scrolling to the footer requests the next page, and a refresh clears the list and starts over.
 * mItemList is the one list shared by the adapter, the parser, checkNativeAds and the follow
 * handler.
 */
package com.dalsabex.pelnedex.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TrackingManager;
import com.dalsabex.pelnedex.viewer.ViewerProfileFragment;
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
import com.squareup.otto.Subscribe;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityViewUserListFragment extends Fragment
{
    /**
     * List type constants: the value passed to newInstance picks the request, the title, the
     * tracking event and the empty-result message.
     */
    public static final int USER_VIEW_TYPE_LIKE = 0;
    public static final int USER_VIEW_TYPE_FOLLOWERS = 1;
    public static final int USER_VIEW_TYPE_FOLLOWING = 2;


    /**
     * Bundle keys under which newInstance stores the id and list type for onCreate to read back.
     */
    private static final String ARG_ID = "ID";
    private static final String ARG_USER_LIST_TYPE = "USER_LIST_TYPE";

    /**
     * The id sent with every request: the liked item for the like list, or the user whose
     * followers or following are listed.
     */
    private String mId;
    private int mUserListType;

    /**
     * Context of the inflated root view, set in onCreateView and used later for ad sizing, alerts
     * and progress dialogs.
     */
    private Context mContext;
    private OnFragmentInteractionListener mListener;

    private SwipeRefreshLayout mRefresh;

    /**
     * Handler on the main looper. Network callbacks and worker threads post list and view changes
     * through it.
     */
    private Handler guiThreadHandler;
    /**
     * Backing list for the adapter. It holds user maps built by ParsingUserListData and ad maps
     * from AdsManager, all in display order.
     */
    private ArrayList<HashMap> mItemList;
    private UserListAdapter mListViewAdapter;

    private String mTitle;

    /**
     * Paging cursor from the last response. Null means the next request fetches the first page.
     */
    private String mFrontCursor;

    /**
     * Otto subscriber passed to ActivityResultBus. It is registered between onStart and onStop, so
     * results arrive only while the fragment is started, and each one is forwarded to
     * onActivityResult.
     */
    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();

            onActivityResult(requestCode, resultCode, data);
        }
    };


    public void onStart()
    {
        super.onStart();

        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    public void onStop()
    {
        super.onStop();

        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    /**
     * Receives both bus-delivered and direct results, and only logs them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.W(Logger.getTag(), "Activity Result..." + data + ", " + requestCode);
    }

    /**
     * Enables this fragment's options menu from construction on, so onCreateOptionsMenu is called
     * for it.
     */
    public CommunityViewUserListFragment()
    {
        // Required empty public constructor

        setHasOptionsMenu(true);
    }

    /**
     * Creates a new instance of this fragment for the given id and user list type.
     */
    public static CommunityViewUserListFragment newInstance(String id, int userListType)
    {
        CommunityViewUserListFragment fragment = new CommunityViewUserListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putInt(ARG_USER_LIST_TYPE, userListType);

        // A section title is chosen to match the list type, and any value other than followers or
        // following falls back to the like title. The section number is a fixed 200.
        if (userListType == USER_VIEW_TYPE_FOLLOWERS) {
            args.putString("section_title", Application.getAppContext().getString(R.string.community_user_list_followers));
        } else if (userListType == USER_VIEW_TYPE_FOLLOWING) {
            args.putString("section_title", Application.getAppContext().getString(R.string.community_user_list_following));
        } else {
            args.putString("section_title", Application.getAppContext().getString(R.string.community_user_list_like));
        }
        args.putInt("section_number", 200);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments and logs one tracking view event per known list type. An unknown type
     * logs nothing, and missing arguments leave mId null and the type 0 (like).
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mId = getArguments().getString(ARG_ID);
            mUserListType = getArguments().getInt(ARG_USER_LIST_TYPE);

            if (mUserListType == USER_VIEW_TYPE_LIKE) {
                TrackingManager.instance().viewEvent("COMMUNITY_USER_LIST_LIKE");
            } else if (mUserListType == USER_VIEW_TYPE_FOLLOWERS) {
                TrackingManager.instance().viewEvent("COMMUNITY_USER_LIST_FOLLOWER");
            } else if (mUserListType == USER_VIEW_TYPE_FOLLOWING) {
                TrackingManager.instance().viewEvent("COMMUNITY_USER_LIST_FOLLOWING");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        View rootview = inflater.inflate(R.layout.fragment_community_user_list, container, false);


        // Kept for later use because this fragment mostly works through views and helpers that
        // need a Context, not through getActivity.
        mContext = rootview.getContext();

        return rootview;
    }
    /**
     * InitUI calls getView(), so it must run after onCreateView has returned the root view, which
     * is the case here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        InitUI();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Forwards the uri to the host listener if one is set. Nothing is sent when mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback for passing interactions in this fragment to its host.
     */
    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Styles a follow button by its parent RelativeLayout. The parent's selected state follows the
     * flag, and the sibling check icon shows a white check when following or a peach plus when
     * not. The button text and colour are set to match.
     */
    private void changeFollowButton( boolean follow, Button btnFollow ) {
        ((RelativeLayout)btnFollow.getParent()).setSelected(follow);

        ImageView checkView = ((ImageView) ((RelativeLayout)btnFollow.getParent()).findViewById(R.id.community_profile_follow_check));

        if (follow) {

            checkView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.check_icon));
            checkView.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);

            btnFollow.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            btnFollow.setText(getString(R.string.fragment_community_profile_following));
        } else {
            checkView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.plus));
            checkView.setColorFilter(ContextCompat.getColor(getContext(), R.color.dark_peach), PorterDuff.Mode.SRC_ATOP);

            btnFollow.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_peach));
            btnFollow.setText(getString(R.string.fragment_community_profile_follow));
        }
    }

    /**
     * True while the last response carried a non-empty cursor, meaning another page can be
     * requested.
     */
    private boolean mLoadMore;
    private View     mFooterListView;
    /**
     * Item count at which the last load-more was triggered. It stops repeated scroll events at the
     * same position from requesting the same page twice.
     */
    private int      mPreLast;
    private ListView mListView;
    /**
     * Spinner inside the list footer. Its visibility tells checkLoadMore whether the footer is
     * currently shown.
     */
    private AVLoadingIndicatorView mFooterLoadingView;


    /**
     * Inserts at most one native ad per run into mItemList and then refreshes the adapter. Pro
     * builds only refresh, and an empty list is left alone.
     */
    private void checkNativeAds()
    {
        if (Constants.PRO_VERSION) {
            if (mListViewAdapter != null) {
                mListViewAdapter.notifyDataSetChanged();
            }
            return;
        }

        if (mItemList == null || mItemList.size() == 0) {
            return;
        }

        // The last ad is counted as still covering the newest 30 items when its index is above
        // size - 30. Example: size 45 with the last ad at 20 gives 20 > 15, so no new ad is added;
        // at size 60, 20 > 30 is false and a new ad goes in.
        if (lastAdInsertedIdx > mItemList.size() - 30) {
            // A list of exactly 30 is treated as a fresh first page. The index is reset and a new
            // ad is inserted.
            if (mItemList.size() == 30) { // reinsert
                lastAdInsertedIdx = -1;
            } else if (lastAdInsertedIdx >= 0) {
                // In a short list, if any item already has TYPE "ADS", nothing is inserted and no
                // refresh is done here.
                if (mItemList.size() < 30) {
                    for (Object obj : mItemList) {
                        if (obj instanceof HashMap) {
                            HashMap item = (HashMap) obj;
                            if (item.containsKey("TYPE") && item.get("TYPE").toString().equalsIgnoreCase("ADS")) {
                                Logger.W(Logger.getTag(), "Ads Inserted at pass because exist checked ");
                                return;
                            }
                        }
                    }
                }

                Logger.W(Logger.getTag(), "Ads Inserted at pass because exist ");
                if (mListViewAdapter != null) {
                    mListViewAdapter.notifyDataSetChanged();
                }
                return;
            }
        }

        // A null result means no ad is available. The adapter is still refreshed on the main
        // thread, guarded against a detached fragment.
        HashMap adsInfo = AdsManager.instance().GetNativeAdsInfo();
        if (adsInfo == null) {
            Logger.W(Logger.getTag(), "Ads empty..");

            guiThreadHandler.post(new Runnable() {
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    if (mListViewAdapter != null) {
                        mListViewAdapter.notifyDataSetChanged();
                    }
                }
            });
            return;
        }

        // Reset once an ad is available.
        retryCount = 0;

        // For a list of 30 or fewer, any earlier ad index is dropped, so the ad is placed within
        // the whole list.
        if (mItemList.size()>0 && mItemList.size() <= 30) {
            lastAdInsertedIdx = -1;
        }

        // insert in random position every 30 item
        int insertIdx = new Random(System.currentTimeMillis()).nextInt(Math.min(30, mItemList.size()))
                + Math.max(0, mItemList.size() - 30);

        // The position is random within the last 30 items: nextInt(min(30, size)) + max(0, size -
        // 30). Size 60 gives 30..59 and size 10 gives 0..9. The cap below keeps it within the
        // list.
        if (mItemList.size() <= insertIdx) {
            insertIdx = mItemList.size() - 1;
        }

        // In short lists the ad is kept near the top. The limit is the column count times 2 in
        // landscape or 3 in portrait. Example: 1 column in portrait gives 3, so a drawn index of 7
        // is redrawn from 0..2.
        if (mItemList.size() <= 30) {
            int limitCount = Application.getColumnCount(getContext()) * (Application.isLandscape(mContext) ? 2 : 3);
            if (insertIdx > limitCount) {
                insertIdx = new Random(System.currentTimeMillis()).nextInt(Math.min(limitCount, mItemList.size()));
            }
        }


        Logger.W(Logger.getTag(), "Ads Inserted at " + insertIdx + " total : " + mItemList.size() + " : " + lastAdInsertedIdx);
        // The ad map goes into the same list as user maps, so it adds to the size used by later
        // placement checks. Its index is remembered for the next call.
        mItemList.add(insertIdx, adsInfo);
        lastAdInsertedIdx = insertIdx;

        if (mListViewAdapter != null) {
            mListViewAdapter.notifyDataSetChanged();
        }
    }

    private int retryCount = 0;

    /**
     * Index of the last inserted ad. -1 means no ad is counted for the current list, for example
     * after a refresh or a reset.
     */
    private int lastAdInsertedIdx = -1;

    /**
     * One-time setup: title, refresh layout, list with footer and adapter, scroll listener, then
     * the first data request.
     */
    private void InitUI()
    {
        guiThreadHandler = new Handler(Looper.getMainLooper());

        if (mUserListType == USER_VIEW_TYPE_LIKE) {
            mTitle = getString(R.string.community_user_list_like);
        } else if(mUserListType == USER_VIEW_TYPE_FOLLOWERS) {
            mTitle = getString(R.string.community_user_list_followers);
        } else if(mUserListType == USER_VIEW_TYPE_FOLLOWING) {
            mTitle = getString(R.string.community_user_list_following);
        }

        // If setting the title throws a NullPointerException, the activity is finished instead of
        // showing an untitled list.
        if (getActivity() instanceof CommunityActivity) {
            try {
                ((CommunityActivity) getActivity()).setTitle(mTitle);
            } catch (NullPointerException e) {
                e.printStackTrace();
                getActivity().finish();
            }
        }

        mRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_view);
        mRefresh.setOnRefreshListener ( mRefreshListener );
        mRefresh.setColorSchemeResources(R.color.colorAccent);

        mItemList = new ArrayList<>();
        mListView = (ListView) getView().findViewById(R.id.list_items);


        // The loading footer is only added when the ListView has no footer yet, so a second InitUI
        // on the same view does not stack footers.
        if (mListView.getFooterViewsCount()==0) {
            mFooterListView = LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, null, false);
            mFooterLoadingView = (AVLoadingIndicatorView) mFooterListView.findViewById(R.id.load_more_progress);

            mListView.setFooterDividersEnabled(false);
            mListView.addFooterView(mFooterListView, null, false);
        }

        // The adapter wraps mItemList directly. Adding to or clearing that list followed by
        // notifyDataSetChanged is how rows change.
        mListViewAdapter = new UserListAdapter(getContext(), R.layout.item_user, mItemList);

        mListView.setAdapter(mListViewAdapter);
        mListView.setClickable (false);

        // Inside MainActivity, nested scrolling is enabled on both the refresh layout and the list
        // so they scroll with the host's layout. Elsewhere it is disabled on the refresh layout.
        if (getActivity() instanceof MainActivity) {
            ViewCompat.setNestedScrollingEnabled(mRefresh, true);
            ViewCompat.setNestedScrollingEnabled(mListView, true);
        } else {
            mRefresh.setNestedScrollingEnabled(false);
        }
        mListView.setOnScrollListener ( mScrollDownListener );

        // Shows the footer spinner before the first request so the empty message stays hidden
        // while loading.
        checkLoadMore (true);

        RefreshListData();
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById. The same
     * holder serves user rows and non-network ad rows.
     */
    private class ListViewHolder
    {
        public SimpleDraweeView ivAvatar;
        public TextView tvUsername;
        public TextView tvBio;
        public ImageButton btnFollow;

        public View adsLayer;
        public AutofitTextView adsCta;
        public SimpleDraweeView adsIcon;
        public TextView adsSponsored;
    }

    /**
     * Binds user maps and ad maps from mItemList to rows. It also owns the profile and follow
     * click handlers and the avatar postprocessing.
     */
    private class UserListAdapter extends ArrayAdapter
    {
        /**
         * 15% of the screen width in pixels. For example, 1080 px gives 162.
         */
        private int scaledDraweeViewSize;

        public UserListAdapter(Context context, int resource, List objects)
        {
            super(context, resource, objects);

            int w = getContext().getResources().getDisplayMetrics().widthPixels;
            scaledDraweeViewSize = (int)(w * 0.15f);

            Logger.W(Logger.getTag(), "Init ListAdapter : " + w + ", " + scaledDraweeViewSize);
        }

        /**
         * Returns either a recycled or new item_user row bound to the map at this position, or a
         * view built by AdsManager for network-specific native ads.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // A recycled view with no holder tag is inflated afresh, so the holder cast below
            // always finds a ListViewHolder.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_user, parent, false);

                ListViewHolder holder = new ListViewHolder();
                holder.ivAvatar = (SimpleDraweeView) convertView.findViewById(R.id.avatar_image);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.user_name);
                holder.tvBio = (TextView) convertView.findViewById(R.id.bio);
                holder.btnFollow = (ImageButton) convertView.findViewById(R.id.btn_follow_unfollow);

                holder.adsLayer = convertView.findViewById(R.id.ads_layer);
                holder.adsCta = (AutofitTextView)convertView.findViewById(R.id.ads_cta);
                holder.adsIcon = (SimpleDraweeView)convertView.findViewById(R.id.ads_img);
                holder.adsSponsored = (TextView) convertView.findViewById(R.id.ads_sponsored);


                convertView.setTag(holder);
            }

            // Guards against positions past the end of mItemList by returning the row unbound.
            if (mItemList.size() <= position) {
                return convertView;
            }

            ListViewHolder holder = (ListViewHolder) convertView.getTag();
            HashMap item = (HashMap) getItem(position);

            // Ad rows are marked by TYPE "ADS". The AdMob, StartApp and InMobi flags are checked
            // in that order, and the first set one returns an AdsManager view in place of
            // convertView.
            if (item.containsKey("TYPE") && item.get("TYPE").toString().equals("ADS")) { // Adsview
                if (item.containsKey("ADMOB_NATIVE") && ((Boolean)item.get("ADMOB_NATIVE")).booleanValue() == true) {
                    return AdsManager.instance().populateAdmobNativeView(1, parent, item.get("ADMOB_ITEM"));
                } else if (item.containsKey("STARTAPP_NATIVE") && ((Boolean)item.get("STARTAPP_NATIVE")).booleanValue() == true) {
                    return AdsManager.instance().populateStartAppNativeView(1, parent, item.get("STARTAPP_ITEM"));
                } else if (item.containsKey("INMOBI_NATIVE") && ((Boolean) item.get("INMOBI_NATIVE")).booleanValue() == true) {
                    return AdsManager.instance().populateInmobiNativeView(1, parent, item.get("INMOBI_ITEM"));
                }

                // Other ad maps reuse the user row layout. URL fills the avatar, TITLE the name
                // and DESC the bio, while the profile clicks and the follow button are removed.
                String url =(String)item.get("URL");

                holder.ivAvatar.setImageURI(Uri.parse(url));
                holder.ivAvatar.setOnClickListener(null);
                holder.tvUsername.setOnClickListener(null);

                String title =     (String)item.get("TITLE");
                holder.tvUsername.setText(title);

                String desc = (String)item.get("DESC");
                holder.tvBio.setText(desc);
                holder.tvBio.setVisibility(View.VISIBLE);

                holder.btnFollow.setVisibility(View.GONE);

                // Recycled rows may carry state from an earlier ad, so every ad-related view is
                // shown or hidden explicitly. The CTA and choice icon appear only when their keys
                // are present.
                if (item.containsKey("FACEBOOK_NATIVE") && ((Boolean)item.get("FACEBOOK_NATIVE")).booleanValue() == true) {
                    holder.adsLayer.setVisibility(View.VISIBLE);

                    if ( item.containsKey("CTA")) {
                        holder.adsCta.setVisibility(View.VISIBLE);
                        String cta = (String) item.get("CTA");
                        holder.adsCta.setText(cta);
                    } else {
                        holder.adsCta.setVisibility(View.GONE);
                    }

                    if(item.containsKey("CHOICE_ICON")) {
                        holder.adsIcon.setVisibility(View.VISIBLE);
                        String choiceImage = (String)item.get("CHOICE_ICON");
                        holder.adsIcon.setImageURI(Uri.parse(choiceImage));
                    } else {
                        holder.adsIcon.setVisibility(View.GONE);
                    }

                    holder.adsSponsored.setVisibility(View.VISIBLE);
                } else {
                    holder.adsSponsored.setVisibility(View.GONE);
                    holder.adsLayer.setVisibility(View.GONE);
                    holder.adsIcon.setVisibility(View.GONE);
                }

                // The grey-tinted background marks ad rows.
                convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white_five));

            } else {
                // User rows hide all ad views, because a recycled row may last have shown an ad.
                holder.adsSponsored.setVisibility(View.GONE);
                holder.adsLayer.setVisibility(View.GONE);
                holder.adsIcon.setVisibility(View.GONE);

                // The profile tag map holds USER_ID and USER_NAME, which mClickProfile reads back
                // from whichever view was clicked.
                String userId = (String)item.get("USER_ID");
                String username = (String)item.get("USERNAME");
                HashMap infoData = new HashMap();
                infoData.put("USER_ID", userId);
                infoData.put("USER_NAME", username);

                // A null avatar URL clears the image. Otherwise the image loads through the
                // cropping postprocessor.
                setImageWithInfoForProfile(holder.ivAvatar, (String)item.get("USER_AVATAR_URL"));

                holder.ivAvatar.setOnClickListener(mClickProfile);
                holder.ivAvatar.setTag(infoData);
                ((RelativeLayout)holder.ivAvatar.getParent()).setBackgroundColor(Color.TRANSPARENT);

                holder.tvUsername.setText(Html.fromHtml(username));
                holder.tvUsername.setClickable(true);
                holder.tvUsername.setOnClickListener(mClickProfile);
                holder.tvUsername.setTag(infoData);

                if (item.containsKey("USER_BIO")) {
                    String bio = (String) item.get("USER_BIO");
                    holder.tvBio.setVisibility(View.VISIBLE);
                    // Every '<' in the bio is escaped to '&lt;' before Html.fromHtml, so tags in
                    // the bio show as literal text while entities are still decoded.
                    holder.tvBio.setText(Html.fromHtml(bio.replaceAll("<", "&lt;")));
                } else {
                    holder.tvBio.setVisibility(View.GONE);
                }

                // The follow tag holds USER_ID and FOLLOWED. mClickFollow toggles against FOLLOWED
                // and replaces the tag after a successful call.
                holder.btnFollow.setVisibility(View.VISIBLE);
                holder.btnFollow.setOnClickListener(mClickFollow);

                // Unboxing assumes the map has USER_FOLLOWED_BY_ME, which ParsingUserListData sets
                // for every user.
                boolean followedByMe = (boolean)item.get("USER_FOLLOWED_BY_ME");
                HashMap info =  new HashMap();
                info.put("USER_ID", item.get("USER_ID"));
                info.put("FOLLOWED", followedByMe);
                holder.btnFollow.setTag(info);

                changeFollowButton( followedByMe, holder.btnFollow );


                // The follow control's container is hidden on the row for the signed-in user and
                // shown on every other row, since recycled rows need both cases.
                if (item.containsKey("IS_ME") && (Boolean)item.get("IS_ME")) {
                    ((RelativeLayout)holder.btnFollow.getParent()).setVisibility(View.GONE);
                } else {
                    ((RelativeLayout)holder.btnFollow.getParent()).setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

        /**
         * Loads an avatar through a Fresco controller whose request carries the postprocessor. The
         * old controller is passed in so the drawee view can reuse it.
         */
        private void setImageWithInfoForProfile (SimpleDraweeView draweeView, String assetPath) {
            // users without an avatar have no url
            if (assetPath == null) {
                draweeView.setImageURI((Uri) null);
                return;
            }

            Uri imageUri = Uri.parse(assetPath);
            draweeView.setImageURI(imageUri);

            // The URL string doubles as the postprocessor cache key, so each URL's processed
            // bitmap is cached apart.
            OperationPostprocessorForProfile postprocessor = new OperationPostprocessorForProfile( draweeView, imageUri.toString());

            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri)
                    .setPostprocessor(postprocessor)
                    .build();

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(draweeView.getController())
                    .build();
            draweeView.setController(controller);
        }

        /**
         * Fresco postprocessor that resizes an avatar to a square 20% of the window width and
         * copies it into a pipeline-owned bitmap with alpha enabled.
         */
        private class OperationPostprocessorForProfile extends BasePostprocessor
        {
            SimpleDraweeView view;
            String key;
            Point mWindowSize;

            /**
             * The window size is read only when the fragment is attached. Otherwise the fields
             * stay unset.
             */
            public OperationPostprocessorForProfile( SimpleDraweeView view, String key ) {
                super();

                if(getActivity() == null) {
                    return;
                }

                getActivity().getWindowManager().getDefaultDisplay().getSize(mWindowSize = new Point());

                this.view = view;
                this.key = key;
            }

            @Override
            public String getName()
            {
                return super.getName();
            }

            /**
             * Keys processed results by the source URL, so the pipeline can reuse them for the
             * same avatar.
             */
            @Override
            public CacheKey getPostprocessorCacheKey()
            {
                return new SimpleCacheKey(key);
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap source, PlatformBitmapFactory bitmapFactory)
            {
                int w, h, x,y;
                // Width and height both come from 20% of the window width. For example, 1080 px
                // gives a 216x216 bitmap.
                w = h = (int) ((float)mWindowSize.x * 0.2f);

                // Scaling with filtering off gives a nearest-neighbour resize.
                source = Bitmap.createScaledBitmap(source, w, h, false);
                // The target comes from the pipeline's factory, so its memory is managed by the
                // returned CloseableReference.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(source.getWidth(), source.getHeight());
                try
                {
                    Bitmap bitmap = bitmapRef.get();
                    bitmap.setHasAlpha(true);
                    // The scaled bitmap is square, so the width and height bounds are
                    // interchangeable. Here x is the column and y is the row.
                    for (x = 0; x < source.getWidth(); ++x)
                    {
                        for (y = 0; y < source.getHeight(); ++y)
                        {
                            // The copy is pixel by pixel into a bitmap that has alpha enabled.
                            bitmap.setPixel(x, y, source.getPixel(x, y));
                        }
                    }
                    // The clone is what the caller owns. The finally block closes the local
                    // reference, and the bitmap stays alive through the clone.
                    return CloseableReference.cloneOrNull(bitmapRef);
                }
                finally
                {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }


        /**
         * No row is enabled, so the ListView itself never handles row clicks. Taps reach only the
         * avatar, name and follow button listeners.
         */
        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }

        /**
         * Opens the tapped user's profile from the USER_ID and USER_NAME tag map. Taps on the
         * signed-in user's own row do nothing.
         */
        private View.OnClickListener mClickProfile = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Map info = (Map)v.getTag();

                Logger.W(Logger.getTag(), "Skin view : " + info);

                // String.valueOf turns a missing id into the text "null", which is why the self
                // check rejects that string.
                String userId  = String.valueOf(info.get("USER_ID"));
                String myUserid = NetworkManager.instance().getCommunityUserId();

                if (userId != null && !userId.contentEquals("null") && userId.equalsIgnoreCase(myUserid)) {
                    return;
                }

                String userName = String.valueOf(info.get("USER_NAME"));


                // In MainActivity the profile opens as a sub-fragment. Anywhere else a
                // CommunityActivity is started with the user id, name and profile view type as
                // extras.
                if (getActivity() instanceof MainActivity) {
                    // add subfragment on MainActivity
                    ViewerProfileFragment fragment = ViewerProfileFragment.newInstance(userId, userName);
                    ((MainActivity)getActivity()).AddSubFragment(fragment);
                } else {
                    Intent intent = new Intent(getContext(), CommunityActivity.class);
                    intent.putExtra("EXTRA_USER_ID", userId);
                    intent.putExtra("EXTRA_USER_NAME", userName);
                    intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                    startActivity(intent);
                }
            }
        };

        /**
         * The last tapped follow button. The UI-thread update after the network call reads this
         * field.
         */
        private ImageButton btnFollow;
        /**
         * Toggles following for the tapped row. It requires a valid community login, shows a
         * progress dialog, calls Follow on a worker thread, and updates the button and list data
         * on success.
         */
        private View.OnClickListener mClickFollow = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (NetworkManager.instance().isValidCommunityLogIn() == false) {
                    Alert.showErrorMessage(mContext, null, getString(R.string.community_login_first_message));
                    return;
                }

                // The tag map set in getView says whether the user is currently followed. The
                // request sends the opposite.
                HashMap info = (HashMap)v.getTag();

                btnFollow = (ImageButton) v;

                final boolean bFollow = (Boolean)info.get("FOLLOWED");
                final String userId = (String )info.get("USER_ID");

                Logger.W(Logger.getTag(), "Info : " + bFollow + ", " + userId );

                // The progress dialog is dismissed in both the success and failure branches below.
                CommUtils.MakeProgress(getContext(), getString(R.string.progress_processing));

                new Thread()
                {
                    public void run()
                    {
                        NetworkManager.instance().Follow(userId, !bFollow, new NetworkManager.OnCompleteListener()
                        {
                            @Override
                            public void onComplete(boolean result, JSONObject obj)
                            {
                                if (result == true) {

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // After success, the selected state, the tag and the
                                                // backing map all flip, so the next tap toggles back
                                                // and a rebind shows the new state.
                                                changeFollowButton(!bFollow, btnFollow);

                                                HashMap newInfo = new HashMap();
                                                newInfo.put("USER_ID", userId);
                                                newInfo.put("FOLLOWED", !bFollow);
                                                btnFollow.setTag(newInfo);

                                                ChangeFollowItem(userId, !bFollow);

                                                CommUtils.DismissProgress(getContext());
                                            }
                                        });
                                    }
                                } else {
                                    // On failure the button and data are left unchanged, and an
                                    // alert built from the response is shown.
                                    CommUtils.DismissProgress(getContext());

                                    CommUtils.MakeNetworkAlert(getContext(), obj);
                                }
                            }
                        });
                    }
                }.start();
            }
        };

        /**
         * Only toggles the selected state. Selector resources on the ImageButton give the followed
         * and unfollowed looks.
         */
        private void changeFollowButton(boolean bFollow, ImageButton btnFollow) {
            btnFollow.setSelected(bFollow);
        }

        /**
         * Sets USER_FOLLOWED_BY_ME on every map whose USER_ID matches. Ad maps have no USER_ID and
         * are skipped.
         */
        private void ChangeFollowItem(String userid, boolean followed)
        {
            if (mItemList == null) {
                return;
            }

            // The copy holds the same map objects, so changing them also changes the maps in
            // mItemList. The list is then rebuilt from the copy under a lock on mItemList.
            ArrayList<HashMap> templist = new ArrayList<HashMap>();
            templist.addAll(mItemList);

            for (HashMap item : templist)
            {
                if ( item.containsKey("USER_ID") ) {
                    String itemUserId = (String)item.get("USER_ID");

                    if (itemUserId.equals(userid) ) {
                        item.put("USER_FOLLOWED_BY_ME", followed);
                    }
                }
            }
            synchronized ( mItemList ) {
                mItemList.clear();
                mItemList.addAll(templist);
            }
        }
    }

    /**
     * Pull-to-refresh waits 1000 ms, then resets paging, clears the list and the ad index, and
     * reloads from the first page.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            mRefresh.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Zeroing mPreLast lets the next scroll to the bottom trigger a load again,
                    // and a null cursor makes the request start at page one.
                    mPreLast       = 0;
                    mFrontCursor   = null;
                    lastAdInsertedIdx = -1;

                    if (mItemList != null) {
                        mItemList.clear();
                        if (mListViewAdapter != null) {
                            mListViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        mItemList = new ArrayList<HashMap>();
                    }

                    RefreshListData();
                }
            }, 1000);
        }
    };

    /**
     * Handles paging: it asks for the next page when the footer comes into view, once per item
     * count.
     */
    private AbsListView.OnScrollListener mScrollDownListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Pull-to-refresh is enabled only when the first row is at the top and fully shown, so
            // swiping down inside the list scrolls it instead.
            if (view.getChildAt(0) != null) {
                mRefresh.setEnabled(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0);
            }
            // totalItemCount includes the footer. Example: 20 items plus footer gives 21, and
            // first 15 with 6 visible gives lastItem 21, which matches.
            final int lastItem = firstVisibleItem + visibleItemCount;

            Logger.W(Logger.getTag(), " Scroll... " + lastItem + ", " + totalItemCount + ", " + mPreLast + ", " + mLoadMore);

            if(lastItem == totalItemCount) {
                // Each total triggers at most one load. After new items raise the total, reaching
                // the bottom again loads the next page only if mLoadMore is set.
                if(mPreLast != lastItem)
                {
                    if(mLoadMore)
                        RefreshListData();

                    mPreLast = lastItem;
                }
            }
        }
    };

    /**
     * Shows the footer spinner and requests one page on a worker thread, using mFrontCursor. The
     * response arrives through completeRefreshDataListener.
     */
    private void RefreshListData()
    {
        checkLoadMore(true);

        new Thread()
        {
            public void run()
            {
                // FOLLOWERS is the default. Only the following type changes it, and the like type
                // ignores it.
                NetworkManager.COMM_GET_FOLLOW_TYPE getCommType = NetworkManager.COMM_GET_FOLLOW_TYPE.FOLLOWERS;
                if ( mUserListType == USER_VIEW_TYPE_FOLLOWERS) {
                    getCommType = NetworkManager.COMM_GET_FOLLOW_TYPE.FOLLOWERS;
                }
                else if (mUserListType == USER_VIEW_TYPE_FOLLOWING) {
                    getCommType = NetworkManager.COMM_GET_FOLLOW_TYPE.FOLLOWING;
                }

                if (mUserListType == USER_VIEW_TYPE_LIKE) {
                    // A like list without an id makes no request and just refreshes the view state
                    // on the main thread.
                    if (mId == null) {
                        RefreshList();
                        return;
                    } else {
                        NetworkManager.instance().GetLikes(mId, mFrontCursor, completeRefreshDataListener);
                    }
                } else {
                    NetworkManager.instance().GetFollow(mId, getCommType, mFrontCursor, completeRefreshDataListener);
                }


                // After the request call returns on the worker thread, an ad check is posted to
                // the main thread for non-pro builds.
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ( !Constants.PRO_VERSION) {
                            checkNativeAds();
                        }
                    }
                });
            }
        }.start();

    }

    /**
     * Handles each page response. It dismisses the progress dialog, stores the next cursor and
     * appends parsed users, or on failure refreshes the view state and shows a network alert.
     */
    private NetworkManager.OnCompleteListener completeRefreshDataListener = new NetworkManager.OnCompleteListener()
    {
        @Override
        public void onComplete(boolean result, JSONObject obj)
        {
            CommUtils.DismissProgress(mContext);

            if (result == false) {
                RefreshList();
                CommUtils.MakeNetworkAlert(mContext, obj);
                return;
            }

            Logger.W(Logger.getTag(), "UserList : " + obj);

            // An empty or missing cursor ends paging: mLoadMore turns false and the cursor goes
            // back to null.
            mFrontCursor = obj.optString("cursor");

            if(mFrontCursor == null || mFrontCursor.length() == 0 ) {
                mFrontCursor   = null;
                mLoadMore      = false;
            } else {
                mLoadMore = true;
            }

            // Parsing and RefreshList each post to the same main-thread handler in this order. The
            // handler runs them in that order, so items are added before ads and the empty check
            // are applied.
            ParsingUserListData(obj);

            RefreshList();
        }
    };

    /**
     * Converts the response's data array into user maps appended to mItemList on the main thread.
     * A JSONException stops the loop, keeping the users added before it.
     */
    private void ParsingUserListData(final JSONObject obj)
    {
        guiThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null) {
                    return;
                }

                try
                {
                    // userid and username are required per entry. avatar.url, followed_by_me and
                    // me are optional and default to null, false and false.
                    JSONArray array = obj.getJSONArray("data");
                    if (mItemList == null) {
                        mItemList = new ArrayList<HashMap>();
                    }

                    for (int i = 0; i < array.length(); ++i)
                    {
                        HashMap item = new HashMap();

                        String id = array.getJSONObject(i).getString("userid");
                        String username = array.getJSONObject(i).getString("username");

                        String avatarUrl = null;
                        if ( array.getJSONObject(i).has("avatar") ) {
                            avatarUrl = array.getJSONObject(i).getJSONObject("avatar").getString("url");
                        }

                        boolean isFollowed = false;
                        if ( array.getJSONObject(i).has("followed_by_me")) {
                            isFollowed = array.getJSONObject(i).getBoolean("followed_by_me");
                        }

                        boolean isMe = false;
                        if (array.getJSONObject(i).has("me")) {
                            isMe = array.getJSONObject(i).getBoolean("me");
                        }

                        item.put("USER_ID", id);
                        item.put("USER_AVATAR_URL", avatarUrl);
                        item.put("USER_FOLLOWED_BY_ME", isFollowed);
                        item.put("IS_ME", isMe);
                        item.put("USERNAME", username);

                        // The adapter is not notified here. checkNativeAds, run next from
                        // RefreshList, calls notifyDataSetChanged.
                        mItemList.add(item);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On the main thread, and only while attached, it places ads, updates the empty message and
     * footer, and stops the refresh spinner.
     */
    private void RefreshList()
    {
        guiThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null) {
                    return;
                }

                checkNativeAds();

                checkEmptyResult();

                if ( mRefresh.isRefreshing() )
                {
                    mRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Shows a type-specific empty message when nothing was loaded, else hides it, and always ends
     * by hiding the loading footer.
     */
    private void checkEmptyResult() {
        if (getView() == null) {
            return;
        }

        Logger.W(Logger.getTag(), "Empty Check.. " + mItemList.size());

        // A list with no entries, or with a single entry holding key "ADS", counts as empty.
        // Followers is the default message.
        if (mItemList.size() == 0 || (mItemList.size() == 1 && mItemList.get(0).containsKey("ADS"))  ) // empty result
        {
            TextView textView = (TextView)getView().findViewById(R.id.empty_result_message);
            textView.setVisibility(View.VISIBLE);

            String message = getString(R.string.empty_result_followers);
            if (mUserListType == USER_VIEW_TYPE_LIKE) {
                message = getString(R.string.empty_result_liked_user);
            } else if (mUserListType == USER_VIEW_TYPE_FOLLOWERS) {
                message = getString(R.string.empty_result_followers);
            } else if (mUserListType == USER_VIEW_TYPE_FOLLOWING) {
                message = getString(R.string.empty_result_following);
            }
            textView.setText(message);

            // In the empty case a single leftover entry is removed and the adapter refreshed, so
            // no lone row shows under the message.
            if (mItemList.size() == 1) {
                mItemList.clear();
                if (mListViewAdapter != null) {
                    mListViewAdapter.notifyDataSetChanged();
                }
            }
        } else {
            try {
                TextView textView = (TextView) getView().findViewById(R.id.empty_result_message);
                textView.setVisibility(View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        checkLoadMore(false);
    }

    /**
     * Shows or hides the footer spinner and its container, and does nothing until InitUI has
     * created them. Each direction acts only if the spinner is not already in that state.
     */
    private void checkLoadMore(boolean visible)
    {
        if (mFooterLoadingView == null) {
            return;
        }

        if ( visible == false && mFooterLoadingView.getVisibility() != View.GONE) {
            mFooterLoadingView.setVisibility(View.GONE);
            if (mFooterListView != null ) {
                mFooterListView.setVisibility(View.GONE);
            }
        } else if ( visible == true && mFooterLoadingView.getVisibility() != View.VISIBLE ) {
            mFooterLoadingView.setVisibility(View.VISIBLE);
            if (mFooterListView != null) {
                mFooterListView.setVisibility(View.VISIBLE);
            }


            // Showing the loader hides the empty message, so both are never visible at once. A
            // missing view is caught and logged.
            try {
                TextView textView = (TextView) getView().findViewById(R.id.empty_result_message);
                textView.setVisibility(View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false, so menu item selection is left to other handlers.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return false;
    }
}

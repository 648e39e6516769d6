/*
 * Shows one community skin listing in a grid, chosen by page position as popular, recent or feeds,
 * and pages through it as the user scrolls. RefreshListData fetches a page on a background thread
 * and parses the JSON into HashMaps. It posts their append to mItemList through guiThreadHandler,
 * then RefreshList posts ad insertion, the empty-result check and stopping the spinner in that
 * order. The fragment and its adapter share mItemList, and pull-to-refresh clears it and resets
 * the paging state. Tapping a skin opens the viewer, or hands the item back when the host is
 * CommunityReportSkinListActivity, and OperationPostprocessor turns each skin texture into a
 * square thumbnail.
 */
package com.dalsabex.pelnedex.pages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityPageFragment extends Fragment {
    /**
     * Argument key; when the fragment's arguments hold true under it, opening the viewer also
     * raises the global flag of the same name in Constants.
     */
    public static final String SAVE_WARDROBE_WHEN_VIEWER_OPEN = "SAVE_WARDROBE_WHEN_VIEWER_OPEN";
    /**
     * Listing selector: 0 is popular, 1 recent and 2 feeds, as mapped in onViewCreated. It also
     * picks the empty-result message.
     */
    private int mPagePosition;
    /**
     * Position supplied through setType. It is used instead of the pager position only when the
     * host is CommunityReportSkinListActivity, so setType must be called before the view is
     * created.
     */
    private int mType;

    /**
     * Mirrors the last setMenuVisibility value. getView registers ad events only while this is
     * true.
     */
    private boolean bVisiblePage;
    private SwipeRefreshLayout mRefresh;
    private SkinGridAdapter mGridViewAdapter;
    private DynamicGridView mGridView;
    /**
     * Backing list shared with the adapter. Skins are appended on the GUI handler, and one ad map
     * may be spliced in.
     */
    private ArrayList<HashMap> mItemList;

    /**
     * Position chosen for the native ad; -1 until the first insertion picks one. Later inserts
     * reuse it, capped at the list size.
     */
    private int adsInsertedIdx = -1;
    private AdsManager mAds;
    private boolean bLoadedNativeAds;
    /**
     * Counts the delayed retries of checkNativeAds while the ad manager has no ad info yet. It is
     * reset to 0 once info arrives.
     */
    private int retryCount = 0;
    /**
     * Records whether native ads loaded. Inside the report activity it also starts a data load,
     * because no page becomes visible there to trigger one.
     */
    private AdsManager.Complete mCompleteLoadAds = new AdsManager.Complete() {
        @Override
        public void onComplete(boolean bLoaded) {
            Logger.W(Logger.getTag(), "Complete Load Ads " + bLoaded);
            bLoadedNativeAds = bLoaded;

            if(getActivity() instanceof CommunityReportSkinListActivity) {
                RefreshListData();
            }
        }
    };

    private NetworkManager.COMM_TYPE mCommSkinType;
    /**
     * Paging token passed to the server. For POPULAR it is the offset as a string; for other types
     * it is the cursor returned by the previous response, and null asks for the first page.
     */
    private String mFrontCursor;
    /**
     * Number of popular skins the server has returned so far, including ones the filter hid, so
     * the next offset matches the server's own count.
     */
    private int mPopularSkinCount;
    /**
     * True while the last response carried a cursor; the scroll listener loads the next page only
     * then.
     */
    private boolean mLoadMore;
    private String mUserName;
    private String mDownloadUrlString;
    /**
     * The list end at which the last end-of-list check ran, so each list length triggers at most
     * one load-more.
     */
    private int mPreLast;
    /**
     * Created in InitUI on the thread that runs onViewCreated. Posting to it puts list changes and
     * view updates on that thread, in posting order.
     */
    private Handler guiThreadHandler;

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // The one-second delay keeps the pull-to-refresh spinner visible before the reload. The
        // reset below makes the next request start from the first page: offset 0 for popular, null
        // cursor for the others.
        @Override public void onRefresh() {
            mRefresh.postDelayed(new Runnable() {
                @Override public void run() {
                    mPopularSkinCount = 0;
                    mFrontCursor = null;
                    if(mItemList != null)
                        mItemList.clear();
                    else
                        mItemList = new ArrayList<>();
                    RefreshListData();
                }
            }, 1000);
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The size check guards against a position the list no longer holds once it has been
            // cleared or changed.
            if(mItemList != null && mItemList.size() > position) {
                HashMap itemInfo = mItemList.get(position);
                // Maps carrying an "ADS" key are skipped. Skin maps built from the server have ID,
                // TYPE, URL, LIKES, COMMENTS and TITLE.
                if(!itemInfo.containsKey("ADS")) {
                    if(getActivity() instanceof CommunityReportSkinListActivity) {
                        ((CommunityReportSkinListActivity) getActivity()).returnSkinResult(itemInfo);
                    } else {
                        // The URL is stored in mDownloadUrlString and also passed as the image
                        // path. TYPE is "ALEX" or "STEVE" for server items and stays null if
                        // absent.
                        mDownloadUrlString = itemInfo.get("URL").toString();
                        String id = (String) itemInfo.get("ID");
                        String img = mDownloadUrlString;
                        String title = (String) itemInfo.get("TITLE");
                        String type = null;
                        if (itemInfo.containsKey("TYPE"))
                            type = (String) itemInfo.get("TYPE");

                        OpenViewer(id, img, type, title);
                    }
                }
            }
        }
    };

    /**
     * Needs the inflated view, so it runs from onViewCreated. It wires the refresh control and the
     * grid, which share mItemList with the adapter, reads the stored user name and starts ad
     * loading unless this is a pro build.
     */
    private void InitUI() {
        guiThreadHandler = new Handler();
        mRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_view);
        mRefresh.setOnRefreshListener(mRefreshListener);
        mRefresh.setColorSchemeResources(R.color.colorAccent);
        mRefresh.setNestedScrollingEnabled(false);

        mGridView = (DynamicGridView) getView().findViewById(R.id.grid_items);
        mItemList = new ArrayList<>();
        // The column count sets both the grid's columns and the adapter's thumbnail size.
        int nSkinCount = Application.getColumnCount(getContext());
        mGridView.setEditModeEnabled(false);
        mGridView.setNumColumns(nSkinCount);
        mGridViewAdapter = new SkinGridAdapter(getContext(), mItemList, nSkinCount);
        mGridView.setAdapter(mGridViewAdapter);
        mGridView.setOnItemClickListener(mItemClickListener);

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the first item is at the top and not
                // scrolled partly off screen. Otherwise a downward swipe inside the list would
                // start a refresh.
                if (absListView.getChildAt(0) != null) {
                    mRefresh.setEnabled(firstVisibleItem == 0 && absListView.getChildAt(0).getTop() >= 0);
                }

                // Example: first visible 12 plus 9 visible gives 21. With 21 items in total, the
                // end has been reached, and a load runs only if mPreLast is not already 21 and a
                // cursor is pending.
                int lastItem = firstVisibleItem + visibleItemCount;
                if(lastItem == totalItemCount) {
                    if(mPreLast != lastItem) {
                        Logger.W(Logger.getTag(), "Last item !!!! " + mLoadMore);
                        if(mLoadMore)
                            RefreshListData();
                        mPreLast = lastItem;
                    }
                }
            }
        });
        SharedPreferences pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        // May be null when no name was saved; it is passed as is to the skin request.
        mUserName = pref.getString("PREF_COMMUNITY_USER_NAME", null);

        // Only the first page loads at once; the other pages load when setMenuVisibility reports
        // them visible.
        if(mPagePosition == 0) {
            mRefresh.setRefreshing(true);
            RefreshListData();
        }

        if(!Constants.PRO_VERSION) {
            mAds = new AdsManager();
            mAds.LoadAds(getContext(), true, mCompleteLoadAds);
        }
    }

    private void OpenViewer(String id, String img, String type, String title) {
        // getArguments() must be non-null here, so the fragment needs an arguments bundle.
        if(getArguments().getBoolean(SAVE_WARDROBE_WHEN_VIEWER_OPEN, false)) {
            Constants.SAVE_WARDROBE_WHEN_VIEWER_OPEN = true;
        }
        Intent intent = new Intent(getActivity(), ViewerActivity.class);
        intent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
        intent.putExtra("EXTRA_SKIN_ID", id);
        intent.putExtra("EXTRA_IMAGE_PATH", img);
        intent.putExtra("EXTRA_TYPE", type);
        intent.putExtra("EXTRA_TITLE", title);
        startActivity(intent);
    }

    /**
     * Does nothing once detached. Otherwise it posts to the GUI handler, so the work runs after
     * the append posted just before it. checkNativeAds pushes the list into the adapter before
     * checkEmptyResult inspects it, and the spinner stops last.
     */
    private void RefreshList() {
        if(getActivity() == null) {
            return;
        }

        guiThreadHandler.post(new Runnable() {
            @Override public void run() {
                if(mGridViewAdapter != null) {
                    checkNativeAds();
                    checkEmptyResult();
                    disableRefresh();
                }
            }
        });
    }

    /**
     * Fetches the next page for mCommSkinType and feeds the result into mItemList. Feeds need a
     * valid community login; without one it stops the spinner and shows the empty or login message
     * instead of calling the server.
     */
    private void RefreshListData() {
        if(mCommSkinType == NetworkManager.COMM_TYPE.FEEDS) {
            NetworkManager networkManager = NetworkManager.instance();
            if(!networkManager.isValidCommunityLogIn()) {
                if (mRefresh != null && mRefresh.isRefreshing()) {
                    mRefresh.setRefreshing(false);
                }
                checkEmptyResult();
                return;
            }
        }

        // The request is started on a new thread, and the completion handler works with fields
        // also used on the GUI thread, so list changes are posted through guiThreadHandler.
        new Thread() {
            public void run() {

                // Popular skins are paged by the number of skins already loaded.
                if(mCommSkinType == NetworkManager.COMM_TYPE.POPULAR) {
                    // Example: after two pages of 30, the offset sent is "60", even if the filter
                    // hid some of those 60.
                    mFrontCursor = String.valueOf(mPopularSkinCount);
                }
                NetworkManager.instance().GetCommunitySkins(null, mUserName, mCommSkinType, mFrontCursor, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, JSONObject resultData) {
                        // On failure only the spinner stops. The list and paging state keep their
                        // values, so a later scroll or refresh retries the same page.
                        if(!bSuccess) {
                            disableRefresh();
                            return;
                        }

                        try {
                            JSONArray  array = resultData.getJSONArray("data");
                            // An empty cursor is turned into null, so "more pages" means a
                            // non-empty cursor for every type, popular included.
                            String cursor = resultData.optString("cursor");
                            if(cursor == null || cursor.length() == 0)
                                cursor = null;

                            if(mCommSkinType == NetworkManager.COMM_TYPE.POPULAR) {
                                mPopularSkinCount += array.length();
                            } else {
                                mFrontCursor = cursor;
                            }

                            // More items are fetched on reaching the end only while the last
                            // response returned a cursor.
                            mLoadMore = (cursor != null);

                            final ArrayList<HashMap> newItems = new ArrayList<>();
                            for(int i = 0; i < array.length(); i++) {
                                // Each element is parsed in its own try, so a record missing a
                                // required field is dropped while the rest of the page still
                                // loads.
                                try {
                                    HashMap<String, Object> itemInfo = new HashMap<>();
                                    JSONObject json = array.getJSONObject(i);
                                    // The boolean picks the model type: true becomes "ALEX" and
                                    // false "STEVE". The thumbnail postprocessor later reads that
                                    // type.
                                    boolean slimModel = json.getBoolean("arm3px");
                                    String url = json.getString("url");
                                    int like = json.getInt("likes");
                                    int comment = json.getInt("comments");
                                    String id = json.getString("id");
                                    String title = json.getString("title");

                                    // Skip skins that the filter rejects.
                                    String desc = json.optString("description");
                                    if(CommUtils.isFiltered(title, desc)) {
                                        continue;
                                    }

                                    itemInfo.put("ID", id);
                                    itemInfo.put("TYPE", slimModel ? "ALEX" : "STEVE");
                                    itemInfo.put("URL", url);
                                    itemInfo.put("LIKES", like);
                                    itemInfo.put("COMMENTS", comment);
                                    itemInfo.put("TITLE", title);
                                    newItems.add(itemInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Appending on the GUI handler keeps adapter-visible changes on one
                            // thread. Because RefreshList posts afterwards, the new items are
                            // already in the list when the ad and empty checks run.
                            guiThreadHandler.post(new Runnable() {
                                @Override public void run() {
                                    mItemList.addAll(newItems);
                                }
                            });
                            RefreshList();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            disableRefresh();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Shows the empty-result message when the list is empty or holds only the ad, choosing text by
     * page position. Otherwise it hides the message. A lone ad is removed so the grid shows
     * nothing.
     */
    private void checkEmptyResult() {
        if (getView() == null) { return; }

        Logger.W(Logger.getTag(), "Empty Check.. " + ((mItemList==null)? "NULL" : mItemList.size()));
        // A list of exactly one entry whose TYPE is "ADS" counts as empty, so an ad is never shown
        // by itself.
        if(mItemList != null && (mItemList.size() == 0 || (mItemList.size() == 1 && "ADS".equals(mItemList.get(0).get("TYPE"))))) {
            TextView messageTextView = (TextView) getView().findViewById(R.id.empty_result_message);
            messageTextView.setVisibility(View.VISIBLE);

            String resultString = getString(R.string.empty_result_feeds);
            // Positions 0 and 1 share the search message. Position 2, and any other value, starts
            // from the feeds message, and position 2 switches to the login prompt when there is no
            // valid community login.
            if (mPagePosition == 0) {
                resultString = getString(R.string.empty_result_search_skin);
            } else if(mPagePosition == 1) {
                resultString = getString(R.string.empty_result_search_skin);
            } else if(mPagePosition == 2) {
                resultString = getString(R.string.empty_result_feeds);

                try {
                    NetworkManager networkManager = NetworkManager.instance();
                    if (!networkManager.isValidCommunityLogIn()) {
                        resultString = getString(R.string.community_login_first_message);
                    }
                } catch(NullPointerException e) {
                    e.printStackTrace();
                }
            }

            messageTextView.setText(resultString);
            if(mItemList.size() == 1) {
                mItemList.clear();
                if(mGridViewAdapter != null) {
                    mGridViewAdapter.set(mItemList);
                    mGridViewAdapter.notifyDataSetChanged();
                }
            }
        } else if(getView() != null) {
            getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
        }
    }

    /**
     * Pushes mItemList into the adapter, first splicing in the native ad when ads are enabled and
     * loaded. Pro builds and builds with no loaded ads just show the list.
     */
    private void checkNativeAds() {
        if(Constants.PRO_VERSION) {
            if(mGridViewAdapter != null) {
                mGridViewAdapter.set(mItemList);
                mGridViewAdapter.notifyDataSetChanged();
            }
            return;
        }

        if(!bLoadedNativeAds) {
            if(mGridViewAdapter != null) {
                mGridViewAdapter.set(mItemList);
                mGridViewAdapter.notifyDataSetChanged();
            }
            return;
        }

        // A null answer means the ad data is not ready. The check is retried after one second, at
        // most three times in a row, and stops if the fragment lost its context.
        HashMap adsMap = mAds.GetNativeAdsInfo();
        if(adsMap == null) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(retryCount < 3) {
                        retryCount++;
                        if (getContext() == null)
                            return;

                        checkNativeAds();
                    }
                }
            }, 1000);

            // Only the first miss refreshes the adapter. Retries skip it, since the list has not
            // changed.
            if(retryCount == 0 && mGridViewAdapter != null) {
                mGridViewAdapter.set(mItemList);
                mGridViewAdapter.notifyDataSetChanged();
            }
            return;
        }
        retryCount = 0;

        // The contains check keeps the same ad map from being added twice across pages. Math.min
        // stops the stored index from passing the end after a refresh has shortened the list.
        if(adsInsertedIdx >= 0) {
            if(mGridViewAdapter != null) {
                if(!mItemList.contains(adsMap)) {
                    mItemList.add(Math.min(adsInsertedIdx, mItemList.size()), adsMap);
                }
                mGridViewAdapter.set(mItemList);
                mGridViewAdapter.notifyDataSetChanged();
            }

        } else {
            // The first insertion picks a random spot within the first three rows. Example: 3
            // columns and 20 items give min(9, 20) = 9, so an index from 0 to 8. An empty list
            // gives size 1, so index 0.
            int nSkinCount = Application.getColumnCount(getContext());
            int nMaxIndex = 3* nSkinCount;
            int nIndexSize = (mItemList.size() > 0)? Math.min(nMaxIndex, mItemList.size()) : 1;
            adsInsertedIdx = (new Random(System.currentTimeMillis()).nextInt(nIndexSize));

            Logger.W(Logger.getTag(), "Ads Inserted at " + adsInsertedIdx);
            mItemList.add(adsInsertedIdx, adsMap);
            if(mGridViewAdapter != null) {
                mGridViewAdapter.set(mItemList);
                mGridViewAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posted to the GUI handler so it can be called from the network callback; the spinner stops
     * only after earlier posted work has run.
     */
    private void disableRefresh() {
        guiThreadHandler.post(new Runnable() {
            @Override public void run() {
                if(mRefresh != null && mRefresh.isRefreshing()) {
                    mRefresh.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_community_skins, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In the report activity the position comes from setType; otherwise it is the pager
        // position stored in the arguments by FragmentPagerItem.
        if(getActivity() instanceof CommunityReportSkinListActivity) {
            mPagePosition = mType;
            Logger.W(Logger.getTag(), "INIT " + mPagePosition + " :: " + getArguments());

        } else {
            mPagePosition = FragmentPagerItem.getPosition(getArguments());
        }

        // Positions other than 0 to 2 leave mCommSkinType null.
        switch (mPagePosition) {
            case 0:
                mCommSkinType = NetworkManager.COMM_TYPE.POPULAR;
                break;
            case 1:
                mCommSkinType = NetworkManager.COMM_TYPE.RECENT;
                break;
            case 2:
                mCommSkinType = NetworkManager.COMM_TYPE.FEEDS;
                break;
        }
        InitUI();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        bVisiblePage = menuVisible;

        if(menuVisible) {
            Logger.W(Logger.getTag(), "CommunityPage Resumed " + mPagePosition);
            Context context = getContext();
            if(context == null) {
                return;
            }

            if(mRefresh != null) {
                checkEmptyResult();
                mRefresh.setRefreshing(true);
            }

            // A page that already has items just rebinds them and stops the spinner. An empty page
            // starts a fetch, which ends the spinner when it completes.
            if(mItemList != null && mItemList.size() != 0) {
                if(mGridViewAdapter != null) {
                    mGridViewAdapter.set(mItemList);
                    mGridViewAdapter.notifyDataSetChanged();
                }
                disableRefresh();
            } else {
                RefreshListData();
            }
        }
    }

    /**
     * Caches the item views found once per inflated cell, so a recycled cell needs no lookup. The
     * ad-related fields are hidden for skin cells.
     */
    static class ViewHolder {
        public SimpleDraweeView image;
        public TextView title;
        public ImageView checker;
        public LinearLayout commLayer;
        public AutofitTextView like;
        public AutofitTextView comment;

        public AutofitTextView tvCta;
        public TextView adsSponsored;
        public SimpleDraweeView ivAds;

        public View container;
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * Grid adapter over the shared item list. It renders skin cells with thumbnails and counts,
     * and ad cells with ad details.
     */
    private class SkinGridAdapter extends BaseDynamicGridAdapter {
        private int scaledDraweeViewSize;

        public SkinGridAdapter(Context context, List<?> items, int columnCount) {
            super(context, items, columnCount);
            int width = getContext().getResources().getDisplayMetrics().widthPixels;
            // Each thumbnail is decoded at about one column's width; for example 1080 pixels over
            // 3 columns requests 360 by 360.
            scaledDraweeViewSize = width / columnCount;
        }

        /**
         * Loads the image through a Fresco request that resizes it and runs OperationPostprocessor
         * with the model type. The old controller is passed in for reuse, and the item map is kept
         * on the view as its tag.
         */
        private void setImageWithInfo(SimpleDraweeView draweeView,
                                      HashMap<String, Object> info,
                                      String realImageUrl, String type) {
            Uri imageUri = Uri.parse(realImageUrl);
            draweeView.setImageURI(imageUri);

            BasePostprocessor postprocessor = new OperationPostprocessor(type, imageUri.toString());
            ImageRequest imageRequest =
                    ImageRequestBuilder.newBuilderWithSource(imageUri)
                            .setPostprocessor(postprocessor)
                            .setResizeOptions(new ResizeOptions(scaledDraweeViewSize, scaledDraweeViewSize))
                            .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(draweeView.getController()).build();
            draweeView.setController(controller);
            draweeView.setTag(info);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Cells are recycled, so every visibility a branch below may change is set again in
            // both the ad and the skin branch, or a reused cell would keep the other kind's state.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.item_skin, parent, false);
                com.dalsabex.pelnedex.pages.CommunityPageFragment.ViewHolder holder = new com.dalsabex.pelnedex.pages.CommunityPageFragment.ViewHolder();
                holder.image = (SimpleDraweeView)v.findViewById(R.id.item_skin_image);
                holder.title = (TextView)v.findViewById(R.id.item_skin_text);
                holder.commLayer = (LinearLayout) v.findViewById(R.id.item_skin_comm_layer);
                holder.like = (AutofitTextView) v.findViewById(R.id.item_skin_like_count);
                holder.comment = (AutofitTextView) v.findViewById(R.id.item_skin_comment_count);
                holder.checker = (ImageView)v.findViewById(R.id.item_skin_edit_checker);

                LinearLayout parentLayout = (LinearLayout)holder.commLayer.getParent();
                parentLayout.setBackgroundColor(Color.TRANSPARENT); // set transparent at community...

                holder.checker.setVisibility(View.GONE);
                holder.title.setVisibility(View.VISIBLE);
                holder.commLayer.setVisibility(View.VISIBLE);

                holder.tvCta = (AutofitTextView)v.findViewById(R.id.ads_cta);
                holder.ivAds = (SimpleDraweeView)v.findViewById(R.id.ads_img);
                holder.adsSponsored = (TextView)v.findViewById(R.id.ads_sponsored);
                holder.tvCta.setVisibility(View.GONE);
                holder.ivAds.setVisibility(View.GONE);
                holder.container = v.findViewById(R.id.container);
                v.setTag(holder);
            }

            // Bound only for a position the shared list still holds; otherwise the cell is
            // returned as it was.
            if( mItemList.size() > position ) {
                com.dalsabex.pelnedex.pages.CommunityPageFragment.ViewHolder holder = (com.dalsabex.pelnedex.pages.CommunityPageFragment.ViewHolder)v.getTag();

                SimpleDraweeView image = holder.image;
                TextView imageText = holder.title;

                @SuppressWarnings("unchecked")
                HashMap<String, Object> item = (HashMap<String, Object>)getItem(position);

                v.setClickable(false);

                // Every item must carry a TYPE, since toString() is called on it directly. Server
                // skins always get "ALEX" or "STEVE".
                if (item.get("TYPE").toString().equalsIgnoreCase("ADS")) {
                    // Initialize the Native Ad container and populate it with content...
                    Logger.W(Logger.getTag(), position + "] ADS info : " + item);
                    image.setImageURI(Uri.parse((String) item.get("URL")));

                    if(bVisiblePage) {
                        // Register ad events only while the page is visible.
                        mAds.SetEventNativeView(v);
                    }
                    holder.commLayer.setVisibility(View.GONE);

                    // The call-to-action text, the choice icon and the sponsored label are shown
                    // only when the map flags FACEBOOK_NATIVE as true; other ads hide all three.
                    if(item.containsKey("FACEBOOK_NATIVE") && ((Boolean)item.get("FACEBOOK_NATIVE"))) {
                        if(item.containsKey("CTA")) {
                            holder.tvCta.setVisibility(View.VISIBLE);
                            holder.tvCta.setText((String) item.get("CTA"));
                        } else {
                            holder.tvCta.setVisibility(View.GONE);
                        }

                        if(item.containsKey("CHOICE_ICON")) {
                            holder.ivAds.setVisibility(View.VISIBLE);
                            String url = (String) item.get("CHOICE_ICON");
                            int width = (Integer) item.get("CHOICE_ICON_WIDTH");
                            int height = (Integer) item.get("CHOICE_ICON_HEIGHT");
                            holder.ivAds.setImageURI(Uri.parse(url));
                        } else {
                            holder.ivAds.setVisibility(View.GONE);
                        }

                        holder.adsSponsored.setVisibility(View.VISIBLE);

                    } else {
                        holder.adsSponsored.setVisibility(View.GONE);
                        holder.tvCta.setVisibility(View.GONE);
                        holder.ivAds.setVisibility(View.GONE);
                    }

                    if(item.containsKey("TITLE")) {
                        String title = (String) item.get("TITLE");
                        imageText.setText(title);
                    } else {
                        imageText.setText(null);
                    }

                    int lt_grey = Color.parseColor("#f2eeee");
                    v.setBackgroundColor(lt_grey);
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT); // set transparent..

                    holder.adsSponsored.setVisibility(View.GONE);
                    holder.tvCta.setVisibility(View.GONE);
                    holder.ivAds.setVisibility(View.GONE);
                    holder.commLayer.setVisibility(View.VISIBLE);

                    // A PATH entry takes precedence over URL. When TYPE is missing the thumbnail
                    // is made as "STEVE".
                    if(item.containsKey("PATH")) {
                        setImageWithInfo(image, item, item.get("PATH").toString(), item.get("TYPE").toString());
                    } else if(item.containsKey("URL")) {
                        if(item.containsKey("TYPE")) {
                            setImageWithInfo(image, item, item.get("URL").toString(), item.get("TYPE").toString());
                        } else {
                            setImageWithInfo(image, item, item.get("URL").toString(), "STEVE");
                        }
                    }

                    if(item.containsKey("TITLE")) {
                        // Escaping "<" makes titles such as "a<b" show literally instead of being
                        // parsed as tags. Entities such as "&amp;" are still decoded.
                        String parsedString = item.get("TITLE").toString().replaceAll("<", "&lt;");
                        Spanned spannedTitle = Html.fromHtml(parsedString);
                        imageText.setText(spannedTitle);
                    } else {
                        imageText.setText("");
                    }

                    // The counts are stored as Integer by RefreshListData, so the int cast unboxes
                    // them; the view keeps its old text when a key is absent.
                    if(item.containsKey("COMMENTS")) {
                        int iCount = (int)item.get("COMMENTS");
                        holder.comment.setText(CommUtils.getCountString(iCount, true));
                    }
                    if(item.containsKey("LIKES")) {
                        int iCount = (int)item.get("LIKES");
                        holder.like.setText(CommUtils.getCountString(iCount, true));
                    }
                }

            }

            return v;
        }


        /**
         * Empties the adapter's own item collection before setting the new items, then redraws.
         */
        public void refreshDatas(List<?> items) {
            getItems().clear();
            set(items);
            notifyDataSetChanged();
        }

        /**
         * Turns a skin texture into a square thumbnail for the grid, using the model type to build
         * it. The image URI serves as the cache key, so Fresco reuses the processed bitmap for the
         * same URI.
         */
        private class OperationPostprocessor extends BasePostprocessor {

            private String key;
            private String type;

            public OperationPostprocessor(String type, String key) {
                this.type = type;
                this.key = key;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            @Override
            public CacheKey getPostprocessorCacheKey() {
                return new SimpleCacheKey(key);
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                boolean cropNeeded = true;
                boolean bMakeTransparentBg = true;
                // The sizes come out as 33 dp and a floor of 99 pixels. For example, density 2
                // gives 66, raised to 99; density 3 gives 99; density 4 gives 132.
                int imgSize = ((cropNeeded)? 1:0) + 32;
                int minSize = ((bMakeTransparentBg)? 1:0) + 32;
                minSize *= 3;
                float density = ResolutionUtils.getDensity(getContext());
                int targetSize = (int)(imgSize * density);
                if(targetSize < minSize)
                    targetSize = minSize;

                Bitmap thumbnail = BitmapUtils.MakeThumbnailImage(sourceBitmap, type, cropNeeded, bMakeTransparentBg);
                // Scaling without filtering keeps hard pixel edges instead of blending
                // neighbouring pixels.
                thumbnail = Bitmap.createScaledBitmap(thumbnail, targetSize, targetSize, false);
                // The result must live in a bitmap from Fresco's factory so the pipeline can
                // manage its memory; the thumbnail's pixels are copied into it one by one.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(thumbnail.getWidth(), thumbnail.getHeight());

                try {
                    Bitmap bitmap = bitmapRef.get();
                    bitmap.setHasAlpha(true);

                    for (int x = 0; x < thumbnail.getWidth(); x++) {
                        for (int y = 0; y < thumbnail.getHeight(); y++) {
                            bitmap.setPixel(x, y, thumbnail.getPixel(x, y));
                        }
                    }
                    // The caller receives a clone, and the finally block closes this method's own
                    // reference, so only the returned reference keeps the bitmap alive.
                    return com.facebook.common.references.CloseableReference.cloneOrNull(bitmapRef);

                } finally {
                    com.facebook.common.references.CloseableReference.closeSafely(bitmapRef);
                }
            }

        }
    }
}

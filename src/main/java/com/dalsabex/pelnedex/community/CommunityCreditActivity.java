/*
 * Shows a user search screen whose results list carries at most one ad row, and hands the chosen
 * user back to the launching screen. A search runs from the keyboard action through runSearch,
 * performSearch and startUserSearch, which skips repeat queries, shows a progress dialog and calls
 * requestUsers on a new thread. The search callback posts its work to the main-thread handler,
 * which refills the shared items list, places the ad row with refreshAds and then updates the
 * empty message. The items list is the same object the adapter renders, and adIndex keeps the ad's
 * row across searches. setupViews must run before any search, because it creates the handler, the
 * empty view and the search field.
 */
package com.dalsabex.pelnedex.community;

import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.Dialogs;
import app.util.DebugLog;
import app.util.FileUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;
import com.facebook.drawee.view.SimpleDraweeView;

import app.frames.FrameManager;
import app.frames.FrameSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityCreditActivity extends AppCompatActivity {

    /**
     * Raw list of HashMap rows, held by reference by the adapter as well; user rows carry USER_ID,
     * USERNAME, USER_AVATAR_URL and related keys, and the ad row carries TYPE "ADS". It is changed
     * in place so that notifyDataSetChanged picks up the change.
     */
    private ArrayList items;
    private UserListAdapter adapter;
    private ListView listView;
    private Context context;
    private Handler handler;
    private TextView emptyView;
    /**
     * Query of the search in progress or last done; a repeat of it is ignored, and it is reset to
     * null on failure so the same text can be sent again.
     */
    private String lastQuery;
    private EditText searchInput;

    /*
    * Action view for search with keyboard
    * */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        // Runs for any editor action on the search field; returning false leaves the event
        // unconsumed.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            DebugLog.logWarning(DebugLog.callerTag(), "Search Action : ");
            runSearch(searchInput.getText().toString());
            return false;
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.logWarning(DebugLog.callerTag(), "Search Clicked : ");
            runSearch(searchInput.getText().toString());
        }
    };

    /**
     * The keyboard is hidden even when startUserSearch drops the query as a repeat.
     */
    private void performSearch(final String query) {
        DebugLog.logWarning(DebugLog.callerTag(), "Search  : " + query);
        startUserSearch(query);
        hideKeyboard();
    }

    /**
     * Runs on the worker thread started by startUserSearch. Every change to items and every UI
     * call in the callback is posted to the main-looper handler, because the adapter and views
     * must only be touched on that thread.
     */
    private void requestUsers(final String query) {
        UserSession.getInstance().searchUsers(query, new UserSession.ApiCallback() {
            @Override
            public void onResult(boolean successful, final JSONObject response) {
                if (successful == false) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Clearing lastQuery lets the user retry the identical query after a
                            // failure instead of having it dropped as a duplicate.
                            lastQuery = null;

                            // IllegalStateException from dismissing or showing the dialog is
                            // caught so the posted runnable does not crash the app.
                            try {
                                Dialogs.dismissProgress();
                                Dialogs.showAlertOnUiThread(context, getString(StringResources.message_search_failed), null);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                }

                DebugLog.logWarning(DebugLog.callerTag(), "UserSearchResult : " + response);

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // If "data" is missing the JSONException skips the refill and the
                            // previous rows stay, but refreshAds and updateEmptyState below still
                            // run, so the progress dialog is always dismissed.
                            JSONArray data = response.getJSONArray("data");

                            // Cleared rather than replaced so the adapter, which holds this same
                            // list, sees the new rows; clearing also drops the ad row, which
                            // refreshAds puts back.
                            if (items == null) {
                                items = new ArrayList();
                            } else {
                                items.clear();
                            }

                            for (int i = 0; i < data.length(); i++) {
                                HashMap item = new HashMap();
                                // userid, username and avatar.url are required: a missing one
                                // throws, ending the loop and keeping only the rows added before
                                // it.
                                String userId = data.getJSONObject(i).getString("userid");
                                String userName = data.getJSONObject(i).getString("username");
                                String avatarUrl = data.getJSONObject(i).getJSONObject("avatar").getString("url");
                                // optString gives an empty string, not null, for an absent key, so
                                // the frame id and bio keys below are put for every row, possibly
                                // empty.
                                String frameId = data.getJSONObject(i).getJSONObject("avatar").optString("frameid");
                                String bio = data.getJSONObject(i).optString("bio");
                                // optBoolean yields false when followed_by_me is absent.
                                boolean followedByMe = data.getJSONObject(i).optBoolean("followed_by_me");

                                item.put("USER_ID", userId);
                                item.put("USERNAME", userName);
                                item.put("USER_AVATAR_URL", avatarUrl);

                                if (frameId != null) {
                                    item.put("USER_AVATAR_FRAME_ID", frameId);
                                }

                                if (bio != null) {
                                    item.put("USER_BIO", bio);
                                }

                                item.put("USER_FOLLOWED_BY_ME", followedByMe);
                                items.add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The ad must be placed before the empty check, because updateEmptyState
                        // treats a list holding only the ad row as empty and removes that row.
                        refreshAds();
                        updateEmptyState();
                    }
                });
            }
        });
    }

    /*
    * Banner Ad
    * */
    private void showBannerAd() {
        // The ad network name and unit id come from string resources; loading is posted to the UI
        // thread because it touches the banner layout.
        if (AppConfig.adsDisabled == false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String adsNetwork = getString(StringResources.banner_ad_network);
                    String adUnitId = getString(StringResources.banner_ad_unit_id);
                    AdManager.getInstance().loadBanner(context, (RelativeLayout) findViewById(ResourceIds.banner_ad_layout), adsNetwork, adUnitId);
                }
            });
        }
    }

    /**
     * Creates the single items list and gives it to the adapter, so both share it from here on.
     * The list view is made unclickable because taps are handled by listeners on each row's child
     * views.
     */
    private void setupList() {
        items = new ArrayList();
        listView = (ListView) findViewById(ResourceIds.user_list_view);
        adapter = new UserListAdapter(context, LayoutResources.item_credit_user, items);
        listView.setAdapter(adapter);
        listView.setClickable(false);
        updateEmptyState();
    }

    /**
     * 오브젝트, 이벤트 연결
     * */
    private void setupViews() {
        // Main-looper handler used to move search results from the callback thread onto the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        setSupportActionBar((Toolbar) findViewById(ResourceIds.toolbar));
        getSupportActionBar().setTitle("");
        TextView titleView = (TextView) findViewById(ResourceIds.toolbar_title);
        titleView.setText(getString(StringResources.title_community_credit));

        if (AppConfig.adsDisabled == false) {
            showBannerAd();
        }

        // The empty view must be found before setupList, whose updateEmptyState call writes to it.
        if (emptyView == null) {
            emptyView = (TextView) findViewById(ResourceIds.empty_text_view);
        }

        // Search area
        searchInput = (EditText) findViewById(ResourceIds.search_edit_text);
        searchInput.setOnEditorActionListener(editorActionListener);

        setupList();
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * Skips a query equal to the last one, so submitting "kim" twice in a row sends a single
     * request. A non-null lastQuery is required here, since a null query would match a null field
     * and go through.
     */
    public void startUserSearch(final String query) {
        if (lastQuery != null && lastQuery.equals(query)) {
            return;
        }

        lastQuery = query;
        Dialogs.showProgress(context, getString(StringResources.message_searching));

        // The request is made off the UI thread; requestUsers reads the lastQuery field that was
        // set just above.
        new Thread() {
            public void run() {
                requestUsers(lastQuery);
            }
        }.start();
    }

    private void runSearch(final String query) {
        performSearch(query);
    }

    /**
     * Dismisses the progress dialog on every call, then shows the empty message when no user rows
     * exist. Example: after an earlier search placed the ad at adIndex 2, a search with no results
     * leaves items empty, refreshAds reinserts the ad at min(2, 0) = 0, and this sees one ADS row,
     * shows the message and clears the list.
     */
    private void updateEmptyState() {
        Dialogs.dismissProgress();
        DebugLog.logWarning(DebugLog.callerTag(), "Empty Check.. " + items.size());

        if (items.size() == 0 || (items.size() == 1 && "ADS".equals(String.valueOf(((HashMap) items.get(0)).get("TYPE"))))) {
            emptyView.setVisibility(View.VISIBLE);
            String emptyText = getString(StringResources.empty_result_title);
            emptyText = getString(StringResources.empty_result_message);
            emptyView.setText(emptyText);

            if (items.size() == 1) {
                items.clear();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            try {
                emptyView.setVisibility(View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts the native ad row, or only refreshes the list when ads are off or no ad is
     * available. The first placement picks a random row and stores it in adIndex; later searches
     * put the ad back at that index, clamped to the list size.
     */
    private void refreshAds() {
        if (AppConfig.adsDisabled) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        final HashMap adHash = AdManager.getInstance().getNativeAdItem();

        if (adHash == null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Ads empty..");
            // Even without an ad the list is refreshed so the newly loaded rows appear.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }});
            return;
        }

        adCount = 0;

        if (adIndex >= 0) {
            try {
                if (adapter != null) {
                    // contains compares by HashMap equality, so an ad row still in the list is not
                    // added twice.
                    if (items.contains(adHash) == false) {
                        // Put back ads
                        items.add(Math.min(adIndex, items.size()), adHash);
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        } else {
            // Example: with a column count of 1, randomRowCount is 3; 20 rows give limit min(3,
            // 20) = 3 and an index from 0 to 2. More than 30 rows keep limit at 1, so the ad goes
            // first, and zero rows give limit 0, so no ad is placed.
            int randomRowCount = (Application.getColumnCount(context)) * 3;
            int limit = 1;

            if (items.size() <= 30) {
                limit = Math.min(randomRowCount, items.size());
            }

            if (limit > 0) {
                adIndex = new Random(System.currentTimeMillis()).nextInt(limit);
                DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at " + adIndex);
                items.add(adIndex, adHash);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the child views of one recycled row so getView does not look them up again.
     */
    private class ViewHolder {
        public SimpleDraweeView avatar;
        public SimpleDraweeView frame;
        public TextView nameText;
        public LinearLayout followLayout;
    }

    /**
     * -1 means no ad position has been chosen yet; once set it persists for the life of the
     * activity.
     */
    private int adIndex = -1;
    private int adCount = 0;

    private class UserListAdapter extends ArrayAdapter {

        private int avatarSize;

        public UserListAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);

            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            avatarSize = (int) (screenWidth * 0.15f);

            DebugLog.logWarning(DebugLog.callerTag(), "Init ListAdapter : " + screenWidth + ", " + avatarSize);
        }

        /**
         * Rows are never selectable as list items; only the avatar, name and select views respond
         * to taps.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A view with no ViewHolder tag is inflated fresh rather than reused.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflator.inflate(LayoutResources.item_credit_user, parent, false);

                holder = new ViewHolder();
                holder.avatar = (SimpleDraweeView) convertView.findViewById(ResourceIds.avatar_image);
                holder.frame = (SimpleDraweeView) convertView.findViewById(ResourceIds.avatar_frame_image);
                holder.nameText = (TextView) convertView.findViewById(ResourceIds.user_name_text);
                holder.followLayout = (LinearLayout) convertView.findViewById(ResourceIds.select_user_layout);

                convertView.setTag(holder);
            }

            // A position past the end of items returns the view unbound rather than reading a
            // missing row.
            if (items.size() <= position) {
                return convertView;
            }

            holder = (ViewHolder) convertView.getTag();

            try {
                HashMap dataHash = (HashMap) getItem(position);

                // A native ad row returns its own inflated view and discards convertView. Other
                // ads reuse the user row layout: the listeners and tags are cleared so that a
                // recycled row cannot open a profile or return a user.
                if (dataHash.containsKey("TYPE") && dataHash.get("TYPE").toString().equals("ADS")) {
                    if (dataHash.containsKey("ADMOB_NATIVE") && (boolean) dataHash.get("ADMOB_NATIVE")) {
                        return AdManager.getInstance().inflateNativeAdView(1, parent, dataHash.get("ADMOB_ITEM"));
                    }

                    String imgUrl = (String) dataHash.get("URL");
                    holder.avatar.setImageURI(Uri.parse(imgUrl));
                    holder.avatar.setOnClickListener(null);
                    holder.avatar.setTag(null);
                    FrameManager.getInstance().clearFrame(holder.frame);
                    String adTitle = (String) dataHash.get("TITLE");
                    holder.nameText.setText(adTitle);
                    holder.nameText.setOnClickListener(null);
                    holder.nameText.setTag(null);
                    holder.followLayout.setVisibility(View.GONE);
                } else {
                    String userId = (String) dataHash.get("USER_ID");
                    String userName = (String) dataHash.get("USERNAME");
                    String avatarUrl;

                    // Tag map shared by the avatar, the name and the select layout; the name key
                    // here is USER_NAME, not the USERNAME key of the row data.
                    HashMap buttonTags = new HashMap();
                    buttonTags.put("USER_ID", userId);
                    buttonTags.put("USER_NAME", userName);

                    avatarUrl = (String) dataHash.get("USER_AVATAR_URL");
                    FileUtils.loadResizedImage(holder.avatar, avatarUrl);
                    holder.avatar.setOnClickListener(profileClickListener);
                    holder.avatar.setTag(buttonTags);

                    if (dataHash.containsKey("USER_AVATAR_FRAME_ID")) {
                        String frameId = String.valueOf(dataHash.get("USER_AVATAR_FRAME_ID"));
                        FrameManager.getInstance().showFrame(frameId, holder.frame, FrameSize.SMALL_150);
                    } else {
                        FrameManager.getInstance().clearFrame(holder.frame);
                    }

                    // The user name is rendered as HTML, so markup in it is interpreted.
                    holder.nameText.setText(Html.fromHtml(userName));
                    holder.nameText.setClickable(true);
                    holder.nameText.setOnClickListener(profileClickListener);
                    holder.nameText.setTag(buttonTags);

                    // Hide the select button on the current user's own row
                    String myId = UserSession.getInstance().getCurrentUserId();
                    // The current user's own row hides the select layout so that user cannot pick
                    // themselves.
                    boolean showMyLabel = (myId != null && myId.equals(userId));
                    holder.followLayout.setVisibility(showMyLabel ? View.GONE : View.VISIBLE);
                    holder.followLayout.setOnClickListener(infoClickListener);
                    holder.followLayout.setTag(buttonTags);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Opens CommunityActivity in profile mode for the tapped user, taking the id and name from
         * the view's tag map.
         */
        private View.OnClickListener profileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map tags = (Map) v.getTag();
                DebugLog.logWarning(DebugLog.callerTag(), "Skin view : " + tags);

                Intent intent = new Intent(getContext(), CommunityActivity.class);
                intent.putExtra("EXTRA_USER_ID", (String) tags.get("USER_ID"));
                intent.putExtra("EXTRA_USER_NAME", (String) tags.get("USER_NAME"));
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                startActivity(intent);
            }
        };

        /**
         * Returns the chosen user to the caller by writing the id and name into this activity's
         * own launch intent, setting it as the RESULT_OK result and finishing. A missing or null
         * key yields a null extra.
         */
        private View.OnClickListener infoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap tags = (HashMap) view.getTag();
                DebugLog.logWarning(DebugLog.callerTag(), "Info : " + tags);

                String userId;
                String userName;

                if (tags.containsKey("USER_ID") && tags.get("USER_ID") != null) {
                    userId = (String) tags.get("USER_ID");
                } else {
                    userId = null;
                }

                if (tags.containsKey("USER_NAME") && tags.get("USER_NAME") != null) {
                    userName = (String) tags.get("USER_NAME");
                } else {
                    userName = null;
                }

                getIntent().putExtra("EXTRA_NEW_USER_ID", userId);
                getIntent().putExtra("EXTRA_NEW_USER_NAME", userName);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.activity_community_credit);

        AnalyticsTracker.getInstance().trackSimpleEvent("COMMUNITY_CREDIT");
        // context must be set before setupViews, because the adapter, the dialogs and the ads all
        // use it.
        context = this;

        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // === Release ads resources
        AdManager.getInstance().removeBanner(context, (RelativeLayout) findViewById(ResourceIds.banner_ad_layout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button hides the keyboard and finishes without setting a result, so the caller
        // gets the default result.
        if (id == android.R.id.home) {
            hideKeyboard();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // === Resume Banner Ad
        AdManager.getInstance().refreshBanner(context);
    }
}

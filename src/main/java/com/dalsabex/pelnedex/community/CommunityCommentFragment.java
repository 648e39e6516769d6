/*
 * Shows and edits the comment thread of one community item, whose ID comes from the fragment
 * arguments. LoadCommentListData reads the boundary comment IDs of mItemList on a background
 * thread, and NetworkManager.GetComments returns a JSON page. ParsingCommentListData turns that
 * page into row maps sorted by creation time and posts them into mItemList on the main thread;
 * RefreshList then inserts a native ad row, updates the empty message and footer, and scrolls.
 * SendComment posts a new comment and reloads, swipe buttons in each row delete or report, and
 * taps on names or @/# text open reply, profile or hashtag screens. InitUI must run first, because
 * it creates the list, adapter, header, footer and input views that the other methods use.
 */
package com.dalsabex.pelnedex.community;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TextViewFixTouchConsume;
import com.dalsabex.pelnedex.utils.TrackingManager;
import com.dalsabex.pelnedex.viewer.ViewerProfileFragment;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.daimajia.swipe.util.Attributes;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.squareup.otto.Subscribe;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityCommentFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate: the commented item's ID and
     * the ID of the user who uploaded it.
     */
    private static final String ARG_ID = "ID";
    private static final String ARG_USER_ID = "USER_ID";

    private String mTitle;
    /**
     * Item ID passed to GetComments, AddComment and RemoveComment.
     */
    private String mId;
    /**
     * Compared in InitUI with the logged-in community user ID; a match lets the adapter offer
     * delete on other users' comments too.
     */
    private String mUploadUserId;

    private OnFragmentInteractionListener mListener;

    private Context mContext;
    /**
     * Rows shown by CommentListAdapter, oldest comment first. A comment row is a map with ID,
     * USER_ID, USER_AVATAR_URL, IS_ME, USERNAME, COMMENT and CREATED; an ad row is whatever map
     * AdsManager.GetNativeAdsInfo returns. Background loading threads read it to find boundary
     * IDs, while additions and removals are made on the main thread.
     */
    private ArrayList<HashMap> mItemList;
    /**
     * Option labels for the dialog opened by OpenCommentOptionDialog; rebuilt on every open, and
     * the click listener finds the chosen action by comparing the label text.
     */
    private ArrayList mCommentOptionList;
    private CommentListAdapter mListViewAdapter;
    private ListView mListView;

    private SwipeRefreshLayout mRefresh;
    /**
     * Loading footer inflated once in InitUI; checkLoadMore shows it while a page is loading and
     * hides it afterwards.
     */
    private View mFooterListView;
    private AVLoadingIndicatorView mFooterLoadingView;

    /**
     * When true, the next RefreshList pass scrolls to the last row and clears the flag; it is set
     * before the first load and before each sent comment so the newest comment comes into view.
     */
    private boolean bScrollToBottom;
    private boolean bCommented;

    private LinearLayout viewHeader;
    private Handler guiThreadHandler;
    /**
     * Username captured by OpenCommentOptionDialog; the option listener uses it for the reply
     * prefix or for the profile to open.
     */
    private String mSelectedHashUserName;

    public CommunityCommentFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments also carry a "section_title" string resolved from the application context,
     * while onCreate sets mTitle from the same resource itself.
     */
    public static CommunityCommentFragment newInstance(String skinId, String userId) {
        CommunityCommentFragment fragment = new CommunityCommentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, skinId);
        args.putString(ARG_USER_ID, userId);
        args.putString("section_title", Application.getAppContext().getString(R.string.community_comment_title));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Otto subscriber that forwards ActivityResultBus events to onActivityResult. It is registered
     * in onStart and unregistered in onStop, so results posted while the fragment is stopped do
     * not reach it.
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

    @Override
    public void onStart() {
        super.onStart();
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    /**
     * Only logs the result; no request code is handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.W(Logger.getTag(), "Activity Result..." + data + ", " + requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mId, mUploadUserId and mTitle stay null.
        if (getArguments() != null) {
            mId = getArguments().getString(ARG_ID);
            mUploadUserId = getArguments().getString(ARG_USER_ID);
            mTitle = getString(R.string.community_comment_title);
        }

        TrackingManager.instance().viewEvent("COMMUNITY_COMMENT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_community_comment, container, false);

        // mContext comes from the inflated view and is used for preferences, ads and alerts.
        // guiThreadHandler is bound to the main looper so network callbacks and background threads
        // can post view updates through it.
        mContext = view.getContext();
        guiThreadHandler = new Handler(Looper.getMainLooper());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // InitUI runs before hideKeyboard because hideKeyboard needs etCommentText, which InitUI
        // looks up.
        InitUI();

        // The flag is set after InitUI has started the first load. That load's RefreshList pass is
        // posted to this main thread and cannot run before this method returns, so it still sees
        // true.
        bScrollToBottom = true;
        hideKeyboard();
    }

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

        Logger.W(Logger.getTag(), "Comment Fragment Detached.");

        // Detaching offers an interstitial of type 2, whose show ratio comes from the
        // PREF_ADS_INTERSTITIAL_COMMENT_OUT preference.
        adsCheckAndShowWitherListener(2, null);
    }

    /**
     * Returns whether an interstitial was shown. Type 0, 1 or 2 selects which stored ratio to
     * read; any other type, or the pro version, returns false without showing anything. A missing
     * preference reads as 0. AdsManager.checkRatio decides from the ratio whether to try, and
     * ShowAds reports whether it showed; for example, type 2 with a stored 0.25 passes 0.25 to
     * checkRatio.
     */
    private boolean adsCheckAndShowWitherListener(int type, AdsManager.Complete listener) {
        if (Constants.PRO_VERSION) {
            return false;
        }

        boolean shown = false;
        SharedPreferences sp = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        float ratio = 0.0f;
        if (type == 0) {
            ratio = sp.getFloat("PREF_INTERSTITIAL_SKIN_DOWNLOAD_RATIO", 0);
        } else if (type == 1) {
            ratio = sp.getFloat("PREF_INTERSTITIAL_SKIN_EXPORT_RATIO", 0);
        } else if (type == 2) {
            ratio = sp.getFloat("PREF_ADS_INTERSTITIAL_COMMENT_OUT", 0);
        } else {
            return false;
        }

        double r = ratio;
        Logger.W(Logger.getTag(), "Interstitial Ads check .. " + type + "] " + r);

        if (AdsManager.instance().checkRatio(r)) {
            shown = AdsManager.instance().ShowAds(mContext, listener);
            Logger.W(Logger.getTag(), "Interstitial Ads check .. " + r + " :: " + shown);
        }

        return shown;
    }

    /**
     * Inserts a native ad row into the first ten rows unless one is already recorded there. In the
     * pro version it only refreshes the adapter, and an empty list is left alone. If
     * lastAdInsertedIdx is already 0 to 9 it returns, which also stops the RefreshList call below
     * from adding a second ad when it comes back here. When AdsManager has no ad, the adapter is
     * still refreshed on the main thread.
     */
    private void checkNativeAds() {
        if (Constants.PRO_VERSION) {
            if (mListViewAdapter != null) {
                mListViewAdapter.notifyDataSetChanged();
            }
            return;
        }

        if (mItemList == null || mItemList.size() == 0) {
            return;
        }

        int adsCount = 10;
        if (lastAdInsertedIdx >= 0 && lastAdInsertedIdx < adsCount) {
            Logger.W(Logger.getTag(), "Ads Inserted at pass because exist ");
            return;
        }

        HashMap adsItem = AdsManager.instance().GetNativeAdsInfo();
        if (adsItem == null) {
            Logger.W(Logger.getTag(), "Ads empty..");
            guiThreadHandler.post(new Runnable() {
                @Override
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

        retryCount = 0;

        if (mItemList.size() > 0 && mItemList.size() < adsCount) {
            if (lastAdInsertedIdx >= 0) {
                lastAdInsertedIdx = -1;
            }
        }

        // insert the ad at a random position within the first items
        int position = new Random(System.currentTimeMillis()).nextInt(Math.min(adsCount, mItemList.size()));
        Logger.W(Logger.getTag(), "Ads Inserted at " + position);
        // The ad goes before the row at position. For example, with 4 rows the bound is 4, so
        // position is 0 to 3; with 25 rows the bound is capped at 10, giving 0 to 9.
        mItemList.add(position, adsItem);
        // Recording the index makes later checkNativeAds calls return early until
        // LoadCommentListData resets it to -1 after a successful page.
        lastAdInsertedIdx = position;

        // RefreshList posts a pass that calls checkNativeAds again; the index recorded above makes
        // that call return at once.
        RefreshList();
    }

    /**
     * Uses the comment field's window token, so InitUI must have set etCommentText.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etCommentText.getWindowToken(), 0);
    }

    /**
     * Focuses the comment field first so the forced keyboard opens for it.
     */
    private void showKeyboard() {
        etCommentText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void scrollListViewToBottom() {
        // Posted to the list so it runs after the list has processed the rows just added; the
        // target is the adapter's last row.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.smoothScrollToPosition(mListViewAdapter.getCount() - 1);
                Logger.W(Logger.getTag(), "Scroll bottom.......");
            }
        });
    }

    private void scrollListViewToPosition(int position) {
        // Jumps without animation. RefreshList passes the number of rows that a load-more page
        // prepended, so the view moves past the new rows.
        mListView.setSelection(position);
    }

    /**
     * Sends the typed text as a new comment. When the user is not logged in, MainActivity opens
     * its login screen and other hosts show an error, and the method returns; empty text is
     * ignored. Tracking runs next, then AddComment runs on a new thread. On success the field is
     * cleared and newer comments are reloaded; on failure a network alert is shown and the text
     * stays in place.
     */
    private void SendComment() {
        final String text = etCommentText.getText().toString();

        if (!NetworkManager.instance().isValidCommunityLogIn()) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).OpenLoginFragment();
            } else {
                Alert.showErrorMessage(getContext(), null, getString(R.string.community_login_first_message));
            }

            return;
        }

        if (text.length() == 0) {
            return;
        }

        bScrollToBottom = true;
        // Tracking sits in its own try, so any exception there is only printed and the send below
        // still runs.
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("comment", text);
            SharedPreferences sp = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            // EXPLICIT_COUNT persists across sends: each comment matching a block keyword adds
            // one, and once it is above 0 every later send also logs EXPLICIT_USER_COMMENT_SEND.
            // For example, the first flagged comment raises it from 0 to 1, and a later clean
            // comment still fires the second event.
            int explicitCount = sp.getInt("EXPLICIT_COUNT", 0);
            List<String> mBlockKeyword = null;
            String block = sp.getString("SEARCH_BLOCK_KEYWORDS", null);
            // The explicit flag is computed and sent only when SEARCH_BLOCK_KEYWORDS is stored;
            // otherwise the event map carries just the comment.
            if (block != null) {
                mBlockKeyword = Arrays.asList(block.split(","));
                if (mBlockKeyword != null) {
                    boolean explicit = checkExplicitWord(text);
                    map.put("explicit", explicit);

                    if (explicit) {
                        explicitCount ++;
                        sp.edit().putInt("EXPLICIT_COUNT", explicitCount).commit();
                    }
                }
            }

            TrackingManager.instance().customEvent("COMMENT_SEND", (Map) map);

            if (explicitCount > 0) {
                TrackingManager.instance().customEvent("EXPLICIT_USER_COMMENT_SEND", (Map) map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The network call runs off the main thread; UI work in its callback is posted to
        // guiThreadHandler.
        new Thread() {
            @Override
            public void run() {
                NetworkManager.instance().AddComment(mId, text, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bValid, JSONObject jsonMap) {
                        if (!bValid) {
                            CommUtils.MakeNetworkAlert(mContext, jsonMap);
                            return;
                        }

                        Logger.W(Logger.getTag(), "Comment add Result " + jsonMap);
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have been detached before the reply arrived;
                                // with no activity the views are left untouched.
                                if (getActivity() == null) {
                                    return;
                                }

                                // refresh the comment list
                                etCommentText.setText("");

                                // A load that is not load-more asks for comments after the current
                                // last ID, so the new comment is appended, and the bScrollToBottom
                                // flag set above brings it into view.
                                LoadCommentListData(false);

                                bCommented = true;
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Builds one case-insensitive alternation from the comma-separated SEARCH_BLOCK_KEYWORDS and
     * reports whether it occurs anywhere in the text. For example, "foo,bar" becomes "(foo|bar)",
     * and "say FOObar" matches at "FOO" and returns true. With no stored keywords it returns
     * false.
     */
    private boolean checkExplicitWord(String text) {
        boolean ret = false;

        SharedPreferences sp = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        String block = sp.getString("SEARCH_BLOCK_KEYWORDS", null);
        if (block != null) {
            String reg = "(" + block.replaceAll(",", "|") + ")";
            Pattern pat = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);
            Matcher mat = pat.matcher(text);

            Logger.W(Logger.getTag(), "DBG] META : match exist " + mat.matches() + " :: ");

            // find(0) resets the matcher before searching from index 0, so the matches() call in
            // the log above does not affect it; matches() alone would need the whole text to be a
            // keyword.
            if (mat.find(0)) {
                String matchText = text.substring(mat.start(), mat.end());
                Logger.W(Logger.getTag(), "DBG] " + matchText);

                ret = true;
            }
        }

        return ret;
    }

    /**
     * Label resources for the option dialog, in display order: profile first, then reply.
     */
    private static int[] lists() {
        return new int[] {
                R.string.comment_option_profile, R.string.comment_option_reply
        };
    }

    /**
     * Opens a title-less dialog listing the option labels for the given username. The dialog is
     * stored as the list view's tag so mCustomListItemSelectedListener can dismiss it, and the
     * window is set to wrap its content width.
     */
    private void OpenCommentOptionDialog(String username) {
        mCommentOptionList = new ArrayList();

        getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        for (int strId : lists()) {
            mCommentOptionList.add(getString(strId));
        }

        mSelectedHashUserName = username;

        final Dialog sheetDialog = new Dialog(getContext());
        sheetDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        sheetDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_comment_option, null));

        ListView lview = (ListView) sheetDialog.findViewById(R.id.comment_option);
        CustomListAdapter adapter = new CustomListAdapter(getContext(), R.layout.item_list_create_new, mCommentOptionList);
        lview.setAdapter(adapter);
        lview.setOnItemClickListener(mCustomListItemSelectedListener);
        lview.setTag(sheetDialog);

        Window window = sheetDialog.getWindow();
        WindowManager.LayoutParams lparam = window.getAttributes();
        lparam.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lparam);

        sheetDialog.show();
    }

    private AdapterView.OnItemClickListener mCustomListItemSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Dialog dlg = (Dialog) parent.getTag();
            Logger.W(Logger.getTag(), "Parent " + parent + ", " + id);
            if (parent.getId() == R.id.comment_option) {
                final String itemText = (String) mCommentOptionList.get(position);
                if (itemText.equals(getString(R.string.comment_option_reply))){
                    etCommentText.append("@" + mSelectedHashUserName + " ");

                    showKeyboard();
                } else if (itemText.equals(getString(R.string.comment_option_profile))) {
                    if (getActivity() != null) {
                        if (getActivity() instanceof CommunityActivity) {
                            CommunityActivity act = (CommunityActivity) getActivity();
                            HashMap info = new HashMap();
                            info.put("EXTRA_USER_NAME", mSelectedHashUserName);
                            act.openFragmentByType("VIEW_TYPE_PROFILE", info);
                        } else if (getActivity() instanceof MainActivity) {
                            ViewerProfileFragment f = ViewerProfileFragment.newInstance(null, mSelectedHashUserName);
                            ((MainActivity)getActivity()).AddSubFragment(f);
                        }
                    }
                }
            }

            dlg.dismiss();
        }
    };

    /**
     * Builds the screen's views and adapter, then starts the first load. mItemList is replaced by
     * a new empty list on each call, while the footer and the load-more header are created only
     * when their fields are still null, so a repeated call reuses them. It uses getView(), so the
     * view must already exist.
     */
    private void InitUI() {
        if (getActivity() != null) {
            if (getActivity() instanceof CommunityActivity) {
                ((CommunityActivity) getActivity()).setTitle(mTitle);
            }
        }

        mRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_view);
        mRefresh.setOnRefreshListener(mRefreshListener);
        mRefresh.setColorSchemeResources(R.color.colorAccent);

        mItemList = new ArrayList();

        mListView = (ListView) getView().findViewById(R.id.list_items);
        if (mFooterListView == null) {
            mFooterListView = LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, null, false);
            View footer = mFooterListView.findViewById(R.id.footer);
            if (Application.isTablet(mContext)) {
                // The footer is 150 dp tall on tablets and 100 dp on phones.
                footer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        BitmapUtils.dpToPx(150)));
            } else {
                footer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        BitmapUtils.dpToPx(100)));
            }

            mFooterLoadingView = (AVLoadingIndicatorView) mFooterListView.findViewById(R.id.load_more_progress);
            // The footer is added only if the list has none yet, and it is added as not
            // selectable.
            if (mListView.getFooterViewsCount() == 0) {
                mListView.setFooterDividersEnabled(false);
                mListView.addFooterView(mFooterListView, null, false);
            }
        }
        mListViewAdapter = new CommentListAdapter(getContext(), R.layout.comment_swipe_menu_layout, mItemList);
        // Inside MainActivity, the refresh layout and the list take part in nested scrolling with
        // their parent; in other hosts it is turned off for the refresh layout.
        if (getActivity() instanceof MainActivity) {
            ViewCompat.setNestedScrollingEnabled(mRefresh, true);
            ViewCompat.setNestedScrollingEnabled(mListView, true);
        } else {
            mRefresh.setNestedScrollingEnabled(false);
        }

        if (viewHeader == null) {
            viewHeader = new LinearLayout(mContext);
            viewHeader.setOrientation(LinearLayout.HORIZONTAL);
            viewHeader.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BitmapUtils.dpToPx(48)));

            final TextView loadMore = new TextView(mContext);
            loadMore.setText(getString(R.string.community_comment_load_more));
            loadMore.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            loadMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            loadMore.setGravity(Gravity.CENTER);
            loadMore.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            loadMore.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_grey_six));
            // Tapping the header shows the loading label and requests older comments;
            // LoadFinishedListHeader restores the label when the page arrives.
            viewHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMore.setText(getString(R.string.community_comment_loading));
                    LoadCommentListData(true);
                }
            });

            viewHeader.addView(loadMore);
            // The header starts hidden and unattached; AddListHeader attaches it when the server
            // returns a cursor.
            viewHeader.setVisibility(View.GONE);
            mListView.setHeaderDividersEnabled(false);
        }

        mListView.setAdapter(mListViewAdapter);
        // Single mode lets only one row's swipe menu be open at a time.
        mListViewAdapter.setMode(Attributes.Mode.Single);
        mListView.setOnScrollListener(mScrollDownListener);

        btnCommentSend = (Button) getView().findViewById(R.id.send_btn);
        btnCommentSend.setOnClickListener(mSendCommentClicked);
        etCommentText = (EditText) getView().findViewById(R.id.comment_text);
        etCommentText.setOnEditorActionListener(mSendCommentActionListener);

        // When the logged-in user uploaded this item, the adapter gives other users' comments both
        // delete and report buttons (view type 2).
        if (NetworkManager.instance().isValidCommunityLogIn()) {
            if (mUploadUserId != null
                    && mUploadUserId.contentEquals(NetworkManager.instance().getCommunityUserId())) {
                mListViewAdapter.setUploadByMe(true);
            }
        }

        LoadCommentListData(false);

        if (!Constants.PRO_VERSION) {
            checkNativeAds();
        }
    }

    /**
     * Shows the load-more header and attaches it once; the header-count check stops a second copy
     * when several pages report a cursor. ListView can throw IllegalStateException for a header
     * added after its adapter is set; the exception is caught and the list stays without a header.
     */
    private void AddListHeader() {
        if (getActivity() == null) {
            return;
        }

        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (mListView == null) {
                    return;
                }

                viewHeader.setVisibility(View.VISIBLE);

                try {
                    if (mListView.getHeaderViewsCount() == 0) {
                        mListView.addHeaderView(viewHeader);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides and detaches the load-more header when a page reports no cursor, meaning there are no
     * older comments to fetch.
     */
    private void RemoveListHeader() {
        if (getActivity() == null) {
            return;
        }

        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                viewHeader.setVisibility(View.GONE);
                mListView.removeHeaderView(viewHeader);
            }
        });

    }

    /**
     * Restores the header label after a load-more page; child 0 is the TextView added in InitUI.
     */
    private void LoadFinishedListHeader() {
        if (getActivity() == null) {
            return;
        }

        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                ((TextView)viewHeader.getChildAt(0)).setText(getString(R.string.community_comment_load_more));
            }
        });

    }

    /**
     * After a one-second delay, the spinner is shown, the list is emptied and the first page is
     * requested again; with an empty list both boundary IDs are null. RefreshList stops the
     * spinner when the load finishes.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRefresh.setRefreshing(true);
                    if (mItemList != null) {
                        mItemList.clear();
                    } else {
                        mItemList = new ArrayList();
                    }
                    LoadCommentListData(false);
                }

            }, 1000);
        }
    };

    private AdapterView.OnItemClickListener mOnItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Logger.W(Logger.getTag(), "Item Clicked : " + position);
        }
    };

    private View.OnClickListener mSendCommentClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.W(Logger.getTag(), "Send comment Clicked : ");

            SendComment();
        }
    };

    /**
     * Sends on any editor action and returns false, so the event is not consumed and default
     * action handling still runs.
     */
    private TextView.OnEditorActionListener mSendCommentActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            Logger.W(Logger.getTag(), "Send comment Action : ");
            SendComment();
            return false;
        }
    };

    private int retryCount = 0;
    /**
     * -1 means no ad row is recorded in the first ten rows. checkNativeAds sets it to the insert
     * position, and a successful page resets it to -1 so the next pass may insert an ad.
     */
    private int lastAdInsertedIdx = -1;
    private AbsListView.OnScrollListener mScrollDownListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // pull-to-refresh only when the list is scrolled to the very top
            if (listView.getChildAt(0) != null) {
                mRefresh.setEnabled(firstVisibleItem == 0 &&
                        listView.getChildAt(0).getTop() >= 0);
            }
        }
    };

    /**
     * Called from a row's delete button with that row's position; an out-of-range row does
     * nothing. On success the item is dropped on the main thread, and if the list is then empty
     * the empty message is shown. On failure a network alert appears and the list is unchanged.
     */
    private void RemoveComment(final int row) {
        final HashMap item = (row >= 0 && row < mItemList.size()) ? mItemList.get(row) : null;
        new Thread() {
            @Override
            public void run() {
                // The row is resolved to its item on the calling thread, so later list changes
                // cannot shift which comment is removed.
                if (item == null) {
                    return;
                }

                final String comment_id = (String) item.get("ID");

                NetworkManager.instance().RemoveComment(mId, comment_id, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bValid, JSONObject jsonMap) {
                        CommUtils.DismissProgress(mContext);

                        if (!bValid) {
                            CommUtils.MakeNetworkAlert(mContext, jsonMap);
                        } else {
                            if (getActivity() != null) {
                                guiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        // Removal is by item, so the chosen comment is dropped from
                                        // whatever position it holds when this task runs.
                                        mItemList.remove(item);
                                        mListViewAdapter.notifyDataSetChanged();

                                        if (mItemList.size() == 0) {
                                            checkEmptyResult();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Opens the report screen for the comment at row, passing its ID and its author's ID. Inside
     * CommunityActivity it opens as a fragment; from MainActivity it starts CommunityActivity with
     * the same values as extras. The row is read when the report button is tapped.
     */
    private void OpenReportComment(int row) {
        if (getActivity() == null) {
            return;
        }

        String comment_id = (String) mItemList.get(row).get("ID");
        String user_id = (String) mItemList.get(row).get("USER_ID");

        HashMap info = new HashMap();
        info.put("EXTRA_USER_ID", user_id);
        info.put("EXTRA_COMMENT_ID", comment_id);

        String viewType = "VIEW_TYPE_REPORT";

        if (getActivity() instanceof CommunityActivity) {
            ((CommunityActivity) getActivity()).openFragmentByType(viewType, info);
        } else if (getActivity() instanceof MainActivity) {
            Intent intent = new Intent(mContext, CommunityActivity.class);
            intent.putExtra("EXTRA_VIEW_TYPE", viewType);
            intent.putExtra("EXTRA_USER_ID", user_id);
            intent.putExtra("EXTRA_COMMENT_ID", comment_id);
            startActivity(intent);
        }
    }

    /**
     * Requests one page of comments and merges it into mItemList. The footer spinner is shown
     * first; the thread then takes the first and last rows, stepping past an ad row at either end,
     * and sends only one boundary: the first ID for a load-more, or the last ID otherwise. For
     * example, rows [ad, c1, c2] give first c1 and last c2, so load-more sends c1's ID and a
     * normal load sends c2's; an empty list sends neither.
     */
    private void LoadCommentListData(final boolean bLoadMore) {
        checkLoadMore(true);

        new Thread() {
            @Override
            public void run() {
                int last = mItemList.size() - 1;
                if (last < 0) {
                    last = 0;
                }

                HashMap begin = null;
                HashMap end = null;

                if (mItemList.size() > 0) {
                    begin = mItemList.get(0);
                }

                if (mItemList.size() > 0) {
                    end = mItemList.get(last);
                }

                // skip ad rows when picking the boundary comment ids
                if (!Constants.PRO_VERSION) {
                    // If the first row is an ad, the second row is used instead, or none when the
                    // ad is the only row.
                    if (begin != null && begin.containsKey("ADS")) {
                        if (mItemList.size() > 1) {
                            begin = mItemList.get(1);
                        } else {
                            begin = null;
                        }
                    }

                    // If the last row is an ad, the row before it is used; a list holding only an
                    // ad yields no last ID.
                    if (end != null && end.containsKey("ADS")) {
                        last --;
                        if (last >= 0) {
                            end = mItemList.get(last);
                        } else {
                            end = null;
                        }
                    }
                }

                String first_id = null;
                String last_id = null;

                if (begin != null) {
                    first_id = (String) begin.get("ID");
                }
                if (end != null) {
                    last_id = (String) end.get("ID");
                }

                if (!bLoadMore) {
                    first_id = null;
                } else {
                    last_id = null;
                }

                NetworkManager.instance().GetComments(mId, first_id, last_id, 0, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bValid, JSONObject jsonMap) {
                        if (!bValid) {
                            CommUtils.MakeNetworkAlert(mContext, jsonMap);
                            // RefreshList still runs after a failure so the spinner stops and the
                            // footer is hidden.
                            RefreshList();
                        } else {
                            // ParsingCommentListData posts its list change before RefreshList
                            // posts its pass, and the handler runs them in order, so the pass sees
                            // the new rows.
                            ParsingCommentListData(jsonMap, bLoadMore);
                            RefreshList();

                            lastAdInsertedIdx = -1;

                            if (bLoadMore) {
                                // Only load-more pages restore the header label.
                                LoadFinishedListHeader();
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Turns one GetComments reply into row maps. A non-empty "cursor" attaches the load-more
     * header, and its absence removes the header. Entries whose user object is empty, or whose
     * text CommUtils.isFilteredComment rejects, are skipped. A missing required field throws
     * JSONException, which is printed and drops the whole page, though the header change has
     * already been posted.
     */
    private void ParsingCommentListData(JSONObject jsonMap, final boolean bMore) {
        try {
            JSONArray jsonArray = jsonMap.getJSONArray("data");

            if (mItemList == null) {
                mItemList = new ArrayList();
            }

            final ArrayList<HashMap> array = new ArrayList();

            String cursor = jsonMap.optString("cursor");
            // optString returns "" for a missing key, so a missing cursor and an empty cursor both
            // count as no older page.
            if (cursor != null && cursor.length() == 0) {
                cursor = null;
            }

            if (cursor != null) {
                AddListHeader();
            } else {
                RemoveListHeader();
            }

            for (int i=0;i<jsonArray.length();i++) {
                HashMap<String, Object> comment = new HashMap();

                String id = jsonArray.getJSONObject(i).getString("id");

                JSONObject userInfo = jsonArray.getJSONObject(i).getJSONObject("user");
                if (userInfo.length() == 0) {
                    Logger.W(Logger.getTag(), i + " Skip UserInfo " + userInfo);
                    continue;
                }

                String username = userInfo.optString("username");
                String userid = userInfo.optString("userid");
                String url = null;

                if (userInfo.has("avatar")) {
                    JSONObject avatar = userInfo.getJSONObject("avatar");
                    url  = avatar.getString("url");
                }

                boolean me = false;
                if (userInfo.has("me")) {
                    me = userInfo.getBoolean("me");
                }

                String msg = jsonArray.getJSONObject(i).getString("comment");
                // created_time is read as a double; getView treats it as seconds since the epoch.
                double time = jsonArray.getJSONObject(i).getDouble("created_time");

                if (CommUtils.isFilteredComment(msg)) {
                    continue;
                }

                comment.put("ID", id);
                comment.put("USER_ID", userid);
                comment.put("USER_AVATAR_URL", url);
                comment.put("IS_ME", me);
                comment.put("USERNAME", username);
                comment.put("COMMENT", msg);
                comment.put("CREATED", time);

                array.add(comment);
            }

            // Orders rows oldest first. The time difference is cast to int, so two rows less than
            // a second apart compare equal and keep their server order; for example, 100.2 and
            // 100.9 give 0.
            Collections.sort(array, new Comparator<HashMap>() {
                @Override
                public int compare(HashMap o1, HashMap o2) {
                    int ret = 0;
                    if (o1.containsKey("CREATED") && o2.containsKey("CREATED")) {
                        double result = (double)o1.get("CREATED") - (double)o2.get("CREATED");

                        ret = (int)result;
                    }

                    return ret;
                }
            });

            // The list is changed on the main thread. A normal load appends after the current
            // rows. A load-more prepends and stores the number of new rows so RefreshList can move
            // past them; for example, 20 older rows give mScrollToPosition 20.
            guiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!bMore) {
                        mItemList.addAll(array);
                        mScrollToPosition = -1;
                    } else {
                        mItemList.addAll(0, array);
                        mScrollToPosition = array.size();
                    }
                    if (mListViewAdapter != null) {
                        mListViewAdapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by ParsingCommentListData: -1 after a normal load, or the count of prepended rows after
     * a load-more. RefreshList jumps to it only when it is above 0 and no scroll to the bottom is
     * pending.
     */
    private int mScrollToPosition;
    /**
     * Posts one pass on the main thread that inserts an ad if one is due, updates the empty
     * message and footer, stops the pull-to-refresh spinner, hides the keyboard and scrolls. A
     * pending bScrollToBottom wins over mScrollToPosition and is cleared after use. Nothing is
     * posted once the fragment has no activity.
     */
    private void RefreshList() {
        if (getActivity() == null) {
            return;
        }

        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                checkNativeAds();
                checkEmptyResult();

                if (mRefresh.isRefreshing()) {
                    mRefresh.setRefreshing(false);
                }

                hideKeyboard();

                if (bScrollToBottom) {
                    scrollListViewToBottom();

                    bScrollToBottom = false;
                } else if (mScrollToPosition > 0) {
                    scrollListViewToPosition(mScrollToPosition);
                }
            }
        });
    }

    /**
     * Shows the empty message when the list has no rows, or only one row and that row is an ad;
     * tapping the message clears the list and reloads. Otherwise the message is hidden. In either
     * case the loading footer is hidden at the end. Without a view it does nothing.
     */
    private void checkEmptyResult() {
        if (getView() == null) {
            return;
        }

        Logger.W(Logger.getTag(), "Empty Check.. " + (mItemList == null ? "NULL" : mItemList.size()));

        if (mItemList != null &&
                (mItemList.size() == 0 || (mItemList.size() == 1 && mItemList.get(0).containsKey("ADS")))) {
            TextView tv = (TextView) getView().findViewById(R.id.empty_result_message);
            tv.setVisibility(View.VISIBLE);
            tv.setText(getString(R.string.empty_result_comment));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.W(Logger.getTag(), "Refresh.. ");
                    if (mItemList != null) {
                        mItemList.clear();
                    } else {
                        mItemList = new ArrayList();
                    }
                    LoadCommentListData(false);
                }
            });

            // With one row this branch is reached only when that row is an ad; clearing it leaves
            // nothing listed under the message.
            if (mItemList.size() == 1) {
                mItemList.clear();

                if (mListViewAdapter != null) {
                    mListViewAdapter.notifyDataSetChanged();
                }
            }
        } else if (getView() != null) {
            getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
        }

        checkLoadMore(false);
    }

    /**
     * Shows the loading footer when bMore is true and hides it otherwise, changing visibility only
     * when it differs from the wanted state. Showing the footer also hides the empty message, and
     * the NullPointerException catch covers a fragment with no view. Before InitUI creates the
     * footer, it only logs.
     */
    private void checkLoadMore(boolean bMore) {
        if (mFooterLoadingView == null) {
            Logger.W(Logger.getTag(), "Failed to load footer grid");
            return;
        }

        mFooterLoadingView.setClickable(false);

        Logger.W(Logger.getTag(), "Footer grid check..." + bMore + " :: " + mFooterLoadingView.getVisibility());
        if (!bMore && mFooterLoadingView.getVisibility() != View.GONE) {
            Logger.W(Logger.getTag(), "Footer grid gone...");
            mFooterLoadingView.setVisibility(View.GONE);
            if (mFooterListView != null) {
                mFooterListView.setVisibility(View.GONE);
            }
        } else if (bMore && mFooterLoadingView.getVisibility() != View.VISIBLE) {
            Logger.W(Logger.getTag(), "Footer grid visible...");
            mFooterLoadingView.setVisibility(View.VISIBLE);
            if (mFooterListView != null) {
                mFooterListView.setVisibility(View.VISIBLE);
            }

            try {
                getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the same comment-exit ratio as adsCheckAndShowWitherListener, but a missing key gives
     * 1 here instead of 0; CommunityActivity.isRandomHit decides from that value.
     */
    public boolean checkCommented() {
        SharedPreferences sp = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        float ratio = sp.getFloat("PREF_ADS_INTERSTITIAL_COMMENT_OUT", 1);

        return CommunityActivity.isRandomHit(ratio);
    }

    private void SwipeMenuCreate() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Returns false, so no menu item is handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Both views are looked up in InitUI; hideKeyboard, showKeyboard and SendComment rely on
     * etCommentText being set.
     */
    private EditText etCommentText;
    private Button btnCommentSend;


    /**
     * Swipe-enabled adapter over mItemList. Each comment row has a swipe menu whose buttons depend
     * on the view type: 0 for the viewer's own comments shows delete, 1 for other comments shows
     * report, and 2 for other comments on the viewer's own upload shows both. Ad rows get their
     * own views and no buttons.
     */
    private class CommentListAdapter extends ArraySwipeAdapter {
        private boolean bMySkin = false;

        public CommentListAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);

            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            scaledDraweeViewSize = (int) (screenWidth * 0.15f);
            Logger.W(Logger.getTag(), "Init ListAdapter : " + screenWidth + ", " + scaledDraweeViewSize);
        }

        /**
         * Set by InitUI when the logged-in user uploaded the item; it turns type 1 rows into type
         * 2.
         */
        public void setUploadByMe(boolean bMine) {
            bMySkin = bMine;
        }

        /**
         * Three recyclable types, 0 to 2, matching getItemViewType.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Ad rows and out-of-range positions get ListView's ignore type, so their views are
            // never handed back as convertView. Types 0 to 2 stay inside getViewTypeCount().
            int type = AdapterView.ITEM_VIEW_TYPE_IGNORE;

            if (mItemList.size() <= position) {
                return type;
            }

            HashMap item = (HashMap) getItem(position);
            if (item.containsKey("IS_ME") && (boolean)item.get("IS_ME")) {
                return 0;
            } else if (item.containsKey("TYPE") && item.get("TYPE").toString().equals("ADS")) {
                return type;
            } else if (bMySkin) {
                return 2;
            } else {
                return 1;
            }
        }

        /**
         * Rows are never enabled, so the ListView does not select or click them; interaction goes
         * through the avatar, the name, the comment spans and the swipe buttons.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Tells the swipe library which view in each row is the swipe layout.
         */
        @Override
        public int getSwipeLayoutResourceId(int i) {
            return R.id.comment_swipe;
        }

        private int scaledDraweeViewSize;
        /**
         * Handles taps on the avatar and the username, whose tag holds USER_ID and USER_NAME. A
         * tap on the viewer's own ID, compared ignoring case, is ignored. With a username it opens
         * the comment option dialog; with only an ID it opens the profile, as a sub-fragment in
         * MainActivity or through CommunityActivity in other hosts.
         */
        private View.OnClickListener mClickProfile = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map info = (Map)view.getTag();

                Logger.W(Logger.getTag(), "Skin view : " + info);
                String myId = NetworkManager.instance().getCommunityUserId();
                String mUserId = null;
                String mUserName = null;
                if (info.containsKey("USER_ID")) {
                    mUserId = String.valueOf(info.get("USER_ID"));
                }

                if (info.containsKey("USER_NAME")) {
                    mUserName = String.valueOf(info.get("USER_NAME"));
                }

                if (mUserId == null && mUserName == null) {
                    return;
                }

                if (mUserId != null && mUserId.equalsIgnoreCase(myId)) {
                    return;
                }

                if (mUserName != null) {
                    OpenCommentOptionDialog(mUserName);
                    return;
                }

                if (getActivity() instanceof MainActivity) {
                    ViewerProfileFragment f = ViewerProfileFragment.newInstance(mUserId, mUserName);
                    ((MainActivity)getActivity()).AddSubFragment(f);
                } else {
                    Intent intent = new Intent(getContext(), CommunityActivity.class);
                    intent.putExtra("EXTRA_USER_ID", mUserId);
                    intent.putExtra("EXTRA_USER_NAME", mUserName);
                    intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                    startActivity(intent);
                }
            }
        };

        /**
         * Binds one row. A recycled view with no tag is replaced by a fresh inflation, and
         * positions past the end of mItemList return the view unbound. Swipe button visibility
         * follows getItemViewType, then ad rows and comment rows are bound separately.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            ListViewHolder viewHolder;
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.comment_swipe_menu_layout, parent, false);
                viewHolder = new ListViewHolder();
                viewHolder.ivAvatar = (SimpleDraweeView) v.findViewById(R.id.avatar_image);
                viewHolder.tvUsername = (TextView) v.findViewById(R.id.user_name);
                viewHolder.tvComment = (TextView) v.findViewById(R.id.message);
                viewHolder.tvAgo = (TextView) v.findViewById(R.id.ago);

                viewHolder.adsLayer = v.findViewById(R.id.ads_layer);
                viewHolder.adsCta = (AutofitTextView) v.findViewById(R.id.ads_cta);
                viewHolder.adsIcon = (SimpleDraweeView) v.findViewById(R.id.ads_img);
                viewHolder.adsSponsored = (TextView) v.findViewById(R.id.ads_sponsored);

                v.setTag(viewHolder);
            } else {
                v = convertView;
            }

            if (mItemList.size() <= position) {
                return v;
            }

            viewHolder = (ListViewHolder) v.getTag();
            HashMap obj = (HashMap)getItem(position);
            SwipeLayout swipe = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));

            int itemType = getItemViewType(position);
            if (itemType == 0) {
                swipe.findViewById(R.id.btn_comment_delete).setVisibility(View.VISIBLE);
                swipe.findViewById(R.id.btn_comment_report).setVisibility(View.GONE);
            } else if (itemType == 1) {
                swipe.findViewById(R.id.btn_comment_delete).setVisibility(View.GONE);
                swipe.findViewById(R.id.btn_comment_report).setVisibility(View.VISIBLE);
            } else if (itemType == 2) {
                swipe.findViewById(R.id.btn_comment_delete).setVisibility(View.VISIBLE);
                swipe.findViewById(R.id.btn_comment_report).setVisibility(View.VISIBLE);
            } else {
                swipe.findViewById(R.id.btn_comment_delete).setVisibility(View.GONE);
                swipe.findViewById(R.id.btn_comment_report).setVisibility(View.GONE);
            }

            // The listeners are set on every bind so they capture this row's current position.
            swipe.findViewById(R.id.btn_comment_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RemoveComment(position);
                }
            });

            swipe.findViewById(R.id.btn_comment_report).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reporting requires a community login; without it, MainActivity opens its
                    // login screen and other hosts show an alert.
                    if (!NetworkManager.instance().isValidCommunityLogIn()) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity)getActivity()).OpenLoginFragment();
                        } else {
                            Alert.showAlertDialog(mContext, getString(R.string.community_login_first_message), null);
                        }
                        return;
                    }

                    Logger.W(Logger.getTag(), "Report comment " + position);
                    OpenReportComment(position);
                }
            });

            v.setClickable(false);

            // For ad rows, the first provider flag found true returns that provider's ready view
            // from AdsManager. Otherwise a new item_comment view is inflated on each bind and
            // filled from URL, TITLE and DESC.
            if (obj.containsKey("TYPE") && obj.get("TYPE").toString().equals("ADS")) {
                if (obj.containsKey("ADMOB_NATIVE") && (boolean)obj.get("ADMOB_NATIVE")) {
                    return AdsManager.instance().populateAdmobNativeView(1, parent, obj.get("ADMOB_ITEM"));
                }

                if (obj.containsKey("STARTAPP_NATIVE") && (boolean)obj.get("STARTAPP_NATIVE")) {
                    return AdsManager.instance().populateStartAppNativeView(1, parent, obj.get("STARTAPP_ITEM"));
                }

                if (obj.containsKey("INMOBI_NATIVE") && (boolean)obj.get("INMOBI_NATIVE")) {
                    return AdsManager.instance().populateInmobiNativeView(1, parent, obj.get("INMOBI_ITEM"));
                }

                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_comment, parent, false);
                viewHolder = new ListViewHolder();
                viewHolder.ivAvatar = (SimpleDraweeView) v.findViewById(R.id.avatar_image);
                viewHolder.tvUsername = (TextView) v.findViewById(R.id.user_name);
                viewHolder.tvComment = (TextView) v.findViewById(R.id.message);
                viewHolder.tvAgo = (TextView) v.findViewById(R.id.ago);

                viewHolder.adsLayer = v.findViewById(R.id.ads_layer);
                viewHolder.adsCta = (AutofitTextView) v.findViewById(R.id.ads_cta);
                viewHolder.adsIcon = (SimpleDraweeView) v.findViewById(R.id.ads_img);
                viewHolder.adsSponsored = (TextView) v.findViewById(R.id.ads_sponsored);

                v.setTag(viewHolder);

                viewHolder = (ListViewHolder) v.getTag();
                String url = (String) obj.get("URL");
                viewHolder.ivAvatar.setImageURI(Uri.parse(url));

                String title = (String) obj.get("TITLE");
                viewHolder.tvUsername.setText(title);

                String desc = (String) obj.get("DESC");
                viewHolder.tvComment.setText(desc);

                viewHolder.tvAgo.setVisibility(View.GONE);

                // Rows with the native flag checked here also show the ad layer, the optional
                // call-to-action text and choice icon, and the sponsored label; other ad rows hide
                // them.
                if (obj.containsKey("FACEBOOK_NATIVE") && (boolean)obj.get("FACEBOOK_NATIVE")) {
                    viewHolder.adsLayer.setVisibility(View.VISIBLE);
                    if (obj.containsKey("CTA")) {
                        viewHolder.adsCta.setVisibility(View.VISIBLE);
                        viewHolder.adsCta.setText((String) obj.get("CTA"));
                    } else {
                        viewHolder.adsCta.setVisibility(View.GONE);
                    }

                    if (obj.containsKey("CHOICE_ICON")) {
                        viewHolder.adsIcon.setVisibility(View.VISIBLE);

                        url = (String) obj.get("CHOICE_ICON");
                        viewHolder.adsIcon.setImageURI(Uri.parse(url));
                    } else {
                        viewHolder.adsIcon.setVisibility(View.GONE);
                    }

                    viewHolder.adsSponsored.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.adsSponsored.setVisibility(View.GONE);
                    viewHolder.adsLayer.setVisibility(View.GONE);
                    viewHolder.adsIcon.setVisibility(View.GONE);
                }

                // The white_five background sets ad rows apart, while comment rows below get a
                // transparent one.
                v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white_five));
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);

                viewHolder.adsSponsored.setVisibility(View.GONE);
                viewHolder.adsLayer.setVisibility(View.GONE);
                viewHolder.adsIcon.setVisibility(View.GONE);

                String userid = (String)obj.get("USER_ID");
                String username = (String)obj.get("USERNAME");
                // This tag map gives the profile tap handler the author's ID and name.
                Map info = new HashMap();
                info.put("USER_ID", userid);
                info.put("USER_NAME", username);

                String comment = (String)obj.get("COMMENT");
                double createdTime = (double)obj.get("CREATED");
                // CREATED is in seconds and becomes elapsed milliseconds. For example, a comment
                // made 90 seconds ago has createdTime*1000 equal to now minus 90000, so created is
                // 90000 ms, which CommUtils.getTimesAgo formats.
                long created = (long) (System.currentTimeMillis() - createdTime * 1000.0);

                String ago = CommUtils.getTimesAgo(created);
                String url = (String) obj.get("USER_AVATAR_URL");
                setImageWithInfoForProfile(viewHolder.ivAvatar, url);
                viewHolder.ivAvatar.setOnClickListener(mClickProfile);
                viewHolder.ivAvatar.setTag(info);
                ((RelativeLayout)viewHolder.ivAvatar.getParent()).setBackgroundColor(Color.TRANSPARENT);

                // The username goes through Html.fromHtml, so markup and entities in it are
                // rendered; for example, "a&amp;b" shows as "a&b".
                viewHolder.tvUsername.setText(Html.fromHtml(username));
                viewHolder.tvUsername.setClickable(true);
                viewHolder.tvUsername.setOnClickListener(mClickProfile);
                viewHolder.tvUsername.setTag(info);

                // Makes each mention or hashtag returned by CommUtils.getMentionLists clickable.
                // The inner loop finds every occurrence from index 0 on and spans only those where
                // CommUtils.isContainBreaker accepts the position just after the match. For
                // example, in "@bo hi @bo" the mention "@bo" is found at 0 and 7 and checked at 3
                // and 10.
                if (comment.contains("@") || comment.contains("#")) {
                    List<String> mentionList = CommUtils.getMentionLists(comment);
                    Spannable spanned = new SpannableString(comment);

                    for (String user : mentionList) {
                        int startIdx = -1;
                        while ((startIdx = comment.indexOf(user, startIdx + 1)) != -1) {
                            if (!CommUtils.isContainBreaker(comment, startIdx + user.length())) {
                                continue;
                            }
                            ClickableSpan clickableSpan = new MyClickableSpan(user, position);
                            spanned.setSpan(clickableSpan, startIdx, startIdx + user.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    viewHolder.tvComment.setText(spanned);
                    // The custom movement method lets the spans receive taps even though the row
                    // itself is not clickable.
                    viewHolder.tvComment.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
                } else {
                    viewHolder.tvComment.setText(comment);
                }

                viewHolder.tvAgo.setVisibility(View.VISIBLE);
                viewHolder.tvAgo.setText(ago);
            }

            return v;
        }

        /**
         * A null URL clears the image. Otherwise the request carries the profile postprocessor,
         * and setController replaces the controller that setImageURI has just set, so the
         * processed image is the one loaded; passing the old controller lets the pipeline reuse
         * it.
         */
        private void setImageWithInfoForProfile(SimpleDraweeView view, String url) {
            if (url == null) {
                view.setImageURI((Uri) null);
                return;
            }
            Uri uri = Uri.parse(url);
            view.setImageURI(uri);
            Postprocessor postprocessor = new OperationPostprocessorForProfile(view, uri.toString());
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(postprocessor)
                    .build();
            view.setController(
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(view.getController())
                            .build()
            );
        }

        /**
         * Rescales a loaded avatar to a square whose side is 20% of the window width, for example
         * 216 by 216 pixels on a 1080-pixel-wide window, and copies it into a bitmap from the
         * pipeline's factory. The cache key is the image URL, so the processed bitmap is cached
         * per URL.
         */
        private class OperationPostprocessorForProfile extends BasePostprocessor {
            private SimpleDraweeView view;
            private Point mWindowSize;
            private String key;

            public OperationPostprocessorForProfile(SimpleDraweeView view, String key) {
                if (getActivity() == null) {
                    return;
                }

                Display display = getActivity().getWindowManager().getDefaultDisplay();
                mWindowSize = new Point();

                display.getSize(mWindowSize);

                this.view = view;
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
                float mRatio = 0.2f;
                int size = (int)(mWindowSize.x * mRatio);
                // Scaling is done without filtering and ignores the aspect ratio, so non-square
                // avatars are stretched to the square size.
                Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, size, size, false); // creates a scaled bitmap

                CloseableReference<Bitmap> destBitmapRef = bitmapFactory.createBitmap(
                        bitmap.getWidth(), bitmap.getHeight()); // creates an empty bitmap
                try {
                    Bitmap destBitmap = destBitmapRef.get(); // gets the empty bitmap
                    destBitmap.setHasAlpha(true);

                    for (int xx = 0; xx < bitmap.getWidth(); xx++) {
                        for (int yy = 0; yy < bitmap.getHeight(); yy++) {
                            destBitmap.setPixel(xx, yy, bitmap.getPixel(xx, yy)); // copies the pixels
                        }
                    }

                    // cloneOrNull gives the caller its own reference and the finally block closes
                    // the local one, so the bitmap lives as long as the returned reference.
                    return CloseableReference.cloneOrNull(destBitmapRef);
                } finally {
                    CloseableReference.closeSafely(destBitmapRef);
                }
            }
        }

        /**
         * Click handler for one mention or hashtag in a comment. Text containing "@" opens the
         * option dialog for the name with every "@" removed. Otherwise, text containing "#" opens
         * the hashtag screen for the tag without "#", as a sub-fragment in MainActivity or through
         * CommunityActivity in other hosts.
         */
        private class MyClickableSpan extends ClickableSpan {
            String clicked;
            int rowPos;

            public MyClickableSpan(String clickText, int position) {
                clicked = clickText;
                rowPos = position;
            }

            @Override
            public void onClick(View widget) {
                widget.playSoundEffect(SoundEffectConstants.CLICK);
                Logger.W(Logger.getTag(), "Clicked : " + clicked);

                if (clicked.contains("@")) {
                    String username = clicked.replace("@", "");
                    OpenCommentOptionDialog(username);
                } else if (clicked.contains("#")) {
                    String hashTag = clicked.replace("#", "");

                    if (getActivity() instanceof MainActivity) {
                        CommunitySkinsHashTagFragment f = CommunitySkinsHashTagFragment.newInstance(hashTag);
                        ((MainActivity)getActivity()).AddSubFragment(f);
                    } else {
                        Intent intent = new Intent(mContext, CommunityActivity.class);
                        intent.putExtra("EXTRA_HASHTAG", hashTag);
                        intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_HASHTAG");
                        startActivity(intent);
                    }
               }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Mentions are drawn in the accent colour without an underline.
                ds.setUnderlineText(false); // set to false to remove underline
                ds.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            }
        }
    }

    /**
     * Plain list adapter for the option dialog; each row shows one label string.
     */
    private class CustomListAdapter extends ArrayAdapter {
        private Context mContext;

        public CustomListAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder viewHolder;
            // Only new views get a holder; recycled views keep the one stored in their tag.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_list_create_new, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvTitle = (TextView)v.findViewById(R.id.list_item_text);
                v.setTag(viewHolder);
            }

            viewHolder = (ViewHolder) v.getTag();

            String name = (String) getItem(position);
            viewHolder.tvTitle.setText(name);

            return v;
        }
    }

    private static class ViewHolder {
        public TextView tvTitle;
    }

    /**
     * Holds the subviews of a comment or ad row, looked up once per inflation and stored as the
     * row's tag.
     */
    private class ListViewHolder {
        public SimpleDraweeView ivAvatar;
        public TextView tvUsername;
        public TextView tvComment;
        public TextView tvAgo;

        public View adsLayer;
        public AutofitTextView adsCta;
        public SimpleDraweeView adsIcon;
        public TextView adsSponsored;
    }

    /**
     * Callback used by onButtonPressed; mListener is cleared in onDetach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

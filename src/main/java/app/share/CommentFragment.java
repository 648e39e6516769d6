/*
 * Shows the comment thread for one item id as a swipeable list with a comment box, a "load
 * previous" header, a spinner footer and native ad rows mixed in. After setupViews builds the
 * views, each load starts a CommentLoadThread, whose CommentLoadCallback parses the page into the
 * shared comments list and then calls onLoadFinished. onLoadFinished posts to the main-looper
 * handler to insert an ad, refresh the empty state and scroll. Sending and deleting run
 * UserSession calls on new threads and post their list changes back through the same handler.
 * Leaving the screen may show a comment-out interstitial.
 */
package app.share;

import app.frames.FrameManager;
import app.frames.FrameSize;
import app.util.ActivityResult2;
import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.ClickableLinkMovementMethod;
import app.util.DebugLog;
import app.util.Dialogs;
import app.util.FileUtils;
import app.util.MainThreadBus;
import app.util.PurchaseManager;

import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.daimajia.swipe.util.Attributes;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.ResourceIds3;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.viewer.UserProfileFragment;
import com.daimajia.swipe.SwipeLayout;
import com.facebook.drawee.view.SimpleDraweeView;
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

import com.squareup.otto.Subscribe;

public class CommentFragment extends Fragment {

    /**
     * Main-looper handler through which UI work is posted when it is triggered from the load, send
     * and delete threads or their callbacks.
     */
    private Handler handler;
    private Context context;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Rows the adapter draws, each a HashMap. Comment rows carry ID, USER_ID, USERNAME, COMMENT,
     * CREATED and avatar keys, and ad rows are AdManager maps inserted by insertAds.
     * parseComments, CommentLoadThread and the adapter all read or change this same list.
     */
    private ArrayList comments;
    private ListView listView;
    /**
     * "Load previous" bar, built once in setupViews. showHeaderView and hideHeaderView add it to
     * the list or remove it, depending on whether the last page returned a cursor.
     */
    private LinearLayout headerView;
    private View footerView;
    private AVLoadingIndicatorView footerLoader;
    private CommentAdapter adapter;
    /**
     * Thread id passed to every fetch, add and delete call and handed to the report screen. It is
     * read from the "ID" argument.
     */
    private String commentId;
    /**
     * Owner id from the "USER_ID" argument. When it matches the logged-in user, the adapter shows
     * both delete and report on other people's rows.
     */
    private String userId;
    private String sectionTitle;
    private Button sendButton;
    private EditText commentInput;

    /**
     * When true, the next onLoadFinished pass scrolls to the last row and clears the flag instead
     * of restoring a selection. It is set after the first fetch and at the start of every send.
     */
    private boolean loading;
    private boolean commentAdded;
    private ViewGroup loadingOverlay;
    private TextView loadingText;
    /**
     * Number of rows prepended by the last "load previous" page, or -1 after a page that was
     * appended. onLoadFinished uses a positive value as the list selection.
     */
    private int lastNewCount;

    private String selectedUser;
    /**
     * Labels shown in the options dialog. optionClickListener compares the tapped label with
     * string resources to pick the action.
     */
    private ArrayList options;

    /**
     * Otto subscriber registered in onStart and unregistered in onStop. It forwards each
     * ActivityResult2 posted on MainThreadBus to this fragment's onActivityResult.
     */
    private Object activityResultListener = new Object() {
        @Subscribe
        public void onActivityResultReceived(final ActivityResult2 result) {
            int resultCode = result.getResultCode();
            int requestCode = result.getRequestCode();
            Intent data = result.getData();
            CommentFragment.this.onActivityResult(requestCode, resultCode, data);
        }
    };

    /**
     * Package-level bridges so that CommentLoadThread and CommentLoadCallback can read and drive
     * this fragment's private state without a public API.
     */
    static ArrayList getComments(CommentFragment fragment) {
        return fragment.comments;
    }

    static String getCommentId(CommentFragment fragment) {
        return fragment.commentId;
    }

    static Context getAppContext(CommentFragment fragment) {
        return fragment.context;
    }

    static void finishLoad(CommentFragment fragment) {
        fragment.onLoadFinished();
    }

    /**
     * The latest flag is the thread's newer flag: true prepends the parsed page, false appends it.
     */
    static void parseCommentsFrom(CommentFragment fragment, JSONObject result, boolean latest) {
        fragment.parseComments(result, latest);
    }

    /**
     * The callback passes -1 here after each successful page, so a later insertAds pass can place
     * a fresh ad.
     */
    static void setAdPosition(CommentFragment fragment, int position) {
        fragment.adPosition = position;
    }

    static void showLoadingTextStatic(CommentFragment fragment) {
        fragment.showLoadingText();
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static CommentFragment newInstance(String commentId, String userId) {
        // onCreate reads back the ID and USER_ID keys.
        CommentFragment fragment = new CommentFragment();
        Bundle args = new Bundle();
        args.putString("ID", commentId);
        args.putString("USER_ID", userId);
        args.putString("section_title", Application.getAppContext().getString(StringResources.commentsTitle));
        fragment.setArguments(args);
        return fragment;
    }

    public CommentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, commentId, userId and sectionTitle stay null.
        if (getArguments() != null) {
            commentId = getArguments().getString("ID");
            userId = getArguments().getString("USER_ID");
            sectionTitle = getString(StringResources.commentsTitle);
        }

        AnalyticsTracker.getInstance().trackSimpleEvent("COMMUNITY_COMMENT");
    }

    /**
     * The post is needed because parseComments calls this from the load callback rather than the
     * main thread. The header is added only when the list has no header, so pages that keep
     * returning a cursor don't stack copies. The catch stops a refused addHeaderView from crashing
     * the posted task.
     */
    private void showHeaderView() {
        if (getActivity() == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;
                if (listView == null)
                    return;

                headerView.setVisibility(View.VISIBLE);

                try {
                    if (listView.getHeaderViewsCount() == 0)
                        listView.addHeaderView(headerView);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The context taken from the root view is used by hideKeyboard, the footer and the
        // dialogs. The handler is created here, so every method that posts must run after
        // onCreateView.
        View rootView = inflater.inflate(ResourceIds2.fragmentComments, container, false);

        context = rootView.getContext();
        handler = new Handler(Looper.getMainLooper());

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Called from onActivityCreated once getView() exists. It wires the refresh layout, list,
     * footer, header, adapter and input, then starts the first load with an empty comments list.
     */
    private void setupViews() {
        if (getActivity() != null) {
            if (getActivity() instanceof CommunityActivity) {
                ((CommunityActivity)getActivity()).setTitleText(sectionTitle);
            }
        }

        refreshLayout = (SwipeRefreshLayout) getView().findViewById(ResourceIds.swipeRefresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(ResourceIds3.accent);

        // A fresh list here means a re-created view starts empty. The adapter created below wraps
        // this exact instance.
        comments = new ArrayList();

        listView = (ListView) getView().findViewById(ResourceIds.commentList);

        // The footer is built and attached once for each list view. It is added as non-selectable
        // and carries the loading spinner that setFooterVisible toggles.
        if (footerView == null || listView.getFooterViewsCount() == 0) {
            footerView = LayoutInflater.from(context).inflate(ResourceIds2.listFooter, null, false);
            View footerSpace = footerView.findViewById(ResourceIds.footerSpace);

            // Blank space under the spinner: 150 dp on tablets, 100 dp otherwise, converted to
            // pixels by dpToPx.
            if (Application.isTablet(context)) {
                int space = BitmapUtils.dpToPx(150);
                footerSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, space));
            } else {
                int space = BitmapUtils.dpToPx(100);
                footerSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, space));
            }

            footerLoader = (AVLoadingIndicatorView) footerView.findViewById(ResourceIds.footerLoader);

            if (listView.getFooterViewsCount() == 0) {
                listView.setFooterDividersEnabled(false);
                listView.addFooterView(footerView, null, false);
            }
        }

        // The adapter holds the same comments list, so rows added or removed elsewhere appear
        // after notifyDataSetChanged.
        adapter = new CommentAdapter(getContext(), ResourceIds2.commentItem, comments);

        if (getActivity() instanceof MainActivity) {
            ViewCompat.setNestedScrollingEnabled(refreshLayout, true);
            ViewCompat.setNestedScrollingEnabled(listView, true);
        } else {
            refreshLayout.setNestedScrollingEnabled(false);
        }

        // The header is built once per fragment instance. Only its visibility and attachment
        // change later, and showLoadingText finds its label as child 0.
        if (headerView == null) {
            headerView = new LinearLayout(context);
            headerView.setOrientation(LinearLayout.HORIZONTAL);
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, BitmapUtils.dpToPx(48)));

            final TextView label = new TextView(context);
            label.setText(getString(StringResources.loadPrevious));
            label.setTextColor(ContextCompat.getColor(context, ResourceIds3.accent));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            label.setGravity(Gravity.CENTER);
            label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            label.setBackgroundColor(ContextCompat.getColor(context, ResourceIds3.headerBackground));

            // Tapping switches the label to "loading previous" and loads the page before the first
            // row. showLoadingText puts the label back after that page arrives.
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    label.setText(getString(StringResources.loadingPrevious));
                    // When AdManager allows it, the ad overlay stays up for 1000 ms before the
                    // interstitial and the fetch start. Otherwise the fetch starts at once.
                    if (AdManager.getInstance().canShowLoadMoreComment()) {
                        showLoadingOverlay();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideAdsOverlay();
                                AdManager.getInstance().showLoadMoreCommentInterstitial(getActivity());

                                fetchComments(true);
                            }
                        }, 1000);
                    } else {
                        fetchComments(true);
                    }
                }
            });

            headerView.addView(label);
            headerView.setVisibility(View.GONE);

            listView.setHeaderDividersEnabled(false);
        }

        listView.setAdapter(adapter);

        // In the swipe library's Single mode only one row can be swiped open at a time.
        adapter.setMode(Attributes.Mode.Single);

        // The scroll listener enables pull-to-refresh only at the very top of the list.
        listView.setOnScrollListener(scrollListener);

        sendButton = (Button) getView().findViewById(ResourceIds.sendButton);
        sendButton.setOnClickListener(sendClickListener);

        commentInput = (EditText) getView().findViewById(ResourceIds.commentInput);
        commentInput.setOnEditorActionListener(editorActionListener);

        // The thread owner, as the logged-in user, gets delete and report on every other row (view
        // type 2).
        if (UserSession.getInstance().isLoggedIn() && userId != null && userId.contentEquals(UserSession.getInstance().getCurrentUserId())) {
            adapter.setShowAllActions(true);
        }

        // comments is empty here, so CommentLoadThread sends no cursor and receives the first
        // page.
        fetchComments(false);

        // The rows parsed later get their ad from the insertAds call inside onLoadFinished.
        if (!AppConfig.adsDisabled) {
            insertAds();
        }
    }

    /**
     * The spinner footer shows first, and updateEmptyState hides it again when the load finishes.
     * With more true, the thread sends the first row's id and the page is prepended. With more
     * false, it sends the last row's id and the page is appended.
     */
    private void fetchComments(boolean more) {
        setFooterVisible(true);

        Thread loadThread = new CommentLoadThread(this, more);
        loadThread.start();
    }

    /**
     * Puts the header label back to "load previous" after a "load previous" page succeeds. It is
     * posted because the callback calls it off the main thread.
     */
    private void showLoadingText() {
        if (getActivity() == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;

                TextView label = (TextView)headerView.getChildAt(0);
                label.setText(getString(StringResources.loadPrevious));
            }
        });
    }

    /**
     * Builds the options from getSortFields in that order: view profile, then mention. The chosen
     * name is stored in selectedUser, and the dialog is kept as the list's tag so
     * optionClickListener can dismiss it.
     */
    private void showUserOptionsDialog(final String userName) {
        options = new ArrayList();
        SharedPreferences perf = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        for (int field : getSortFields()) {
            options.add(getString(field));
        }

        this.selectedUser = userName;

        final Dialog dialog = new Dialog(getContext());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getActivity().getLayoutInflater().inflate(ResourceIds2.optionsDialog, null));

        ListView listView = (ListView) dialog.findViewById(ResourceIds.optionList);
        listView.setAdapter(new OptionAdapter(getContext(), ResourceIds2.optionItem, options));
        listView.setOnItemClickListener(optionClickListener);
        listView.setTag(dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // WRAP_CONTENT lets the dialog shrink to the width of its option rows.
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        dialog.show();
    }

    private void reportComment(int position) {
        if (getActivity() != null) {
            // This local commentId is the tapped row's ID. The fragment's thread id is read as
            // CommentFragment.this.commentId.
            String commentId = (String)((HashMap)comments.get(position)).get("ID");

            // The report goes to /skin/<skin>/comment/<comment>/report, so the skin's id is handed on.
            HashMap<String, Object> info = new HashMap<>();
            info.put("EXTRA_SKIN_ID", CommentFragment.this.commentId);
            info.put("EXTRA_COMMENT_ID", commentId);

            // Inside CommunityActivity the report screen opens in place. From MainActivity a
            // CommunityActivity is started with the same ids as extras. Any other host does
            // nothing.
            if (getActivity() instanceof CommunityActivity) {
                ((CommunityActivity)getActivity()).openFragmentByType("VIEW_TYPE_REPORT", info);
            } else if (getActivity() instanceof MainActivity) {
                Intent intent = new Intent(context, CommunityActivity.class);
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_REPORT");
                intent.putExtra("EXTRA_SKIN_ID", CommentFragment.this.commentId);
                intent.putExtra("EXTRA_COMMENT_ID", commentId);

                startActivity(intent);
            }
        }
    }

    /**
     * Turns one API page into row maps, sorts them by creation time, and appends or prepends them
     * to comments. It runs on the callback's thread and changes the list without notifying the
     * adapter. onLoadFinished refreshes the adapter later through insertAds. A JSONException ends
     * the parse, and rows read before it are not added.
     */
    private void parseComments(JSONObject result, boolean latest) {
        try {
            JSONArray items = result.getJSONArray("data");

            if (comments == null)
                comments = new ArrayList();

            ArrayList newComments = new ArrayList();
            // optString gives "" for a missing cursor, so a missing or empty cursor hides the
            // header (no earlier page) and any other value shows it.
            String cursor = result.optString("cursor");

            if (cursor == null || cursor.length() == 0) {
                hideHeaderView();
            } else {
                showHeaderView();
            }

            for (int i = 0; i < items.length(); i++) {
                Map<String, Object> comment = new HashMap<String, Object>();
                String id = items.getJSONObject(i).getString("id");

                JSONObject user = items.getJSONObject(i).getJSONObject("user");

                // Items whose user object is empty are skipped entirely, so a page can yield fewer
                // rows than its data array holds.
                if (user.length() == 0) {
                    DebugLog.logWarning(DebugLog.callerTag(), i + " Skip UserInfo " + user);
                    continue;
                }

                String userName = user.optString("username");
                String userId = user.optString("userid");
                String avatarUrl = null;
                String frameId = null;

                // When an avatar object is present, frameid comes through optString, so
                // USER_AVATAR_FRAME_ID is set, possibly to "". Without an avatar, the URL stays
                // null and the frame key is absent.
                if (user.has("avatar")) {
                    avatarUrl = user.getJSONObject("avatar").getString("url");
                    frameId = user.getJSONObject("avatar").optString("frameid");
                }

                boolean isMe = false;

                if (user.has("me"))
                    isMe = user.getBoolean("me");

                String text = items.getJSONObject(i).getString("comment");
                double created = items.getJSONObject(i).getDouble("created_time");

                // Comments that AppUtils.isCommentFiltered rejects are dropped before they become
                // rows.
                if (AppUtils.isCommentFiltered(text))
                    continue;

                comment.put("ID", id);
                comment.put("USER_ID", userId);
                comment.put("USER_AVATAR_URL", avatarUrl);

                if (frameId != null)
                    comment.put("USER_AVATAR_FRAME_ID", frameId);

                comment.put("IS_ME", isMe);
                comment.put("USERNAME", userName);
                comment.put("COMMENT", text);
                comment.put("CREATED", created);

                newComments.add(comment);
            }

            // Sorts by CREATED in ascending order. The difference is cast to int, so times less
            // than a second apart (for example 100.7 and 100.2, which give 0.5 and then 0) compare
            // equal. Because Collections.sort is stable, such rows keep their server order.
            Collections.sort(newComments, new Comparator<HashMap>() {
                public int compare(HashMap h1, HashMap h2) {
                    if (h1.containsKey("CREATED") && h2.containsKey("CREATED")) {
                        return (int)((Double)h1.get("CREATED") - (Double)h2.get("CREATED"));
                    }

                    return 0;
                }
            });

            // An appended page clears lastNewCount to -1. A prepended page records how many rows
            // went in front, for example 20, so onLoadFinished can select position 20 instead of
            // leaving the list at the top.
            if (!latest) {
                comments.addAll(newComments);

                lastNewCount = -1;
            } else {
                comments.addAll(0, newComments);

                lastNewCount = newComments.size();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread. It inserts an ad (insertAds refreshes the adapter) and updates the
     * empty state and footer. Then it stops the refresh spinner and hides the keyboard. Finally it
     * either scrolls to the bottom (first load or after a send) or restores the position after a
     * prepend.
     */
    private void onLoadFinished() {
        if (getActivity() != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        insertAds();
                        updateEmptyState();

                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);

                        hideKeyboard();

                        // The return skips the lastNewCount selection, so a load that follows a
                        // send always ends at the newest row.
                        if (loading) {
                            scrollToBottom();
                            loading = false;
                            return;
                        }

                        if (lastNewCount > 0) {
                            setListSelection(lastNewCount);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs the delete call off the UI thread. The local row is removed only after the
     * server confirms, and the removal runs on the main thread.
     */
    private void deleteComment(final int position) {
        Thread thread = new Thread() {
            @Override
            public void run() {

                // The list may have shrunk since the row was drawn, so a stale position is dropped
                // here rather than failing in get.
                if (position >= comments.size()) {
                    return;
                }

                // The row object is captured now so that the later removal works by identity, even
                // if rows were inserted or removed while the request ran.
                final Object item = comments.get(position);
                String commentId = (String)((HashMap)comments.get(position)).get("ID");

                UserSession.getInstance().deleteComment(CommentFragment.this.commentId, commentId, new UserSession.ApiCallback() {
                    @Override
                    public void onResult(boolean ok, JSONObject result) {
                        AppUtils.dismissProgress(context);

                        if (!ok) {
                            AppUtils.showError(context, result);
                        } else {
                            if (getActivity() != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            comments.remove(item);
                                            adapter.notifyDataSetChanged();

                                            // Once the last row is gone, updateEmptyState shows
                                            // the "no comments" text and hides the footer.
                                            if (comments.size() == 0) {
                                                updateEmptyState();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });

            }
        };

        thread.start();
    }

    /**
     * Posted for the same reason as showHeaderView: parseComments calls it from the load callback.
     */
    private void hideHeaderView() {
        if (getActivity() == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;

                headerView.setVisibility(View.GONE);

                listView.removeHeaderView(headerView);
            }
        });
    }

    /**
     * Requires a login and non-empty text. It logs analytics with an explicit flag, then sends the
     * text on a new thread. On success it clears the input and loads the rows after the last shown
     * comment, which appends the new comment at the bottom.
     */
    private void sendComment() {
        final String text = commentInput.getText().toString();

        if (!UserSession.getInstance().isLoggedIn()) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).showLogin();
            } else {
                Dialogs.showAlertOnUiThread(getContext(), null, getString(StringResources.loginRequired));
            }

            return;
        }

        // Empty text returns here, after the login check, so a logged-out user is sent to login
        // even with an empty box.
        if (text.length() == 0)
            return;

        // Set before the request so the onLoadFinished pass after the reload scrolls to the newest
        // row.
        loading = true;

        try {
            HashMap<String, Object> info = new HashMap<>();
            info.put("comment", text);

            // EXPLICIT_COUNT counts, across sessions, how many of this user's comments matched a
            // blocked keyword. commit() writes it synchronously before the analytics events below.
            SharedPreferences preferences = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            int explicit = preferences.getInt("EXPLICIT_COUNT", 0);

            String filter = preferences.getString("SEARCH_BLOCK_KEYWORDS", null);

            if (filter != null) {
                String[] filterWords = filter.split(",");
                List<String> wordList = Arrays.asList(filterWords);

                if (wordList != null) {
                    // The explicit flag is sent only when SEARCH_BLOCK_KEYWORDS exists. Without
                    // that preference the event carries just the comment text.
                    boolean contain = hasBlockedKeyword(text);
                    info.put("explicit", contain);

                    if (contain) {
                        preferences.edit().putInt("EXPLICIT_COUNT", explicit + 1).commit();
                        explicit++;
                    }
                }
            }

            AnalyticsTracker.getInstance().trackEvent("COMMENT_SEND", info);

            // The second event fires for every send once the user has had any flagged comment, not
            // only for flagged ones.
            if (explicit > 0) {
                AnalyticsTracker.getInstance().trackEvent("EXPLICIT_USER_COMMENT_SEND", info);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        Thread thread = new Thread() {
            @Override
            public void run() {
                // The result of addComment is handled in its callback. A failure shows the server
                // error, and the input keeps its text.
                UserSession.getInstance().addComment(commentId, text, new UserSession.ApiCallback() {
                    @Override
                    public void onResult(boolean ok, JSONObject result) {
                        if (!ok) {
                            AppUtils.showError(context, result);
                        } else {
                            DebugLog.logWarning(DebugLog.callerTag(), "Comment add Result " + result);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null)
                                        return;

                                    commentInput.setText("");

                                    // Reload comments
                                    fetchComments(false);

                                    commentAdded = true;
                                }
                            });
                        }
                    }
                });

            }
        };

        thread.start();
    }

    /**
     * Type 0 reads the skin-download ratio, 1 the skin-export ratio and 2 the comment-out ratio;
     * other types return false. AdManager.passesRatio decides whether this call shows the ad. The
     * method returns false when ads are disabled, when no-ads was purchased, or when the ratio
     * check fails.
     */
    private boolean showInterstitial(int type, AdManager.AdResultListener listener) {
        if (AppConfig.adsDisabled)
            return false;

        if (PurchaseManager.getInstance().hasNoAds()) {
            DebugLog.logWarning(DebugLog.callerTag(), "[ShowAds][NoAds] Show Interstitial Ads");
            return false;
        }

        SharedPreferences preferences = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        float interstitialRatio;

        if (type == 0) {
            interstitialRatio = preferences.getFloat("PREF_INTERSTITIAL_SKIN_DOWNLOAD_RATIO", 0.0f);
        } else if (type == 1) {
            interstitialRatio = preferences.getFloat("PREF_INTERSTITIAL_SKIN_EXPORT_RATIO", 0.0f);
        } else if (type == 2) {
            interstitialRatio = preferences.getFloat("PREF_ADS_INTERSTITIAL_COMMENT_OUT", 0.0f);
        } else {
            return false;
        }

        double ratio = interstitialRatio;

        DebugLog.logWarning(DebugLog.callerTag(), "Interstitial Ads check .. " + type + "] " + ratio);

        if (AdManager.getInstance().passesRatio(ratio)) {
            boolean show = AdManager.getInstance().showInterstitial(context, listener);
            DebugLog.logWarning(DebugLog.callerTag(), "Interstitial Ads check .. " + ratio + " :: " + show);

            return show;
        }

        return false;
    }

    /**
     * Treats the list as empty when it has no rows, or only one row and that row has an "ADS" key.
     * In that case it shows a tappable "no comments" text that reloads from scratch. Either way it
     * hides the footer spinner.
     */
    private void updateEmptyState() {
        if (getView() == null) {
            return;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Empty Check.. " + (comments == null? "NULL" : comments.size()));

        if (comments != null && (comments.size() == 0 || (comments.size() == 1 && ((HashMap)comments.get(0)).containsKey("ADS")))) {
            TextView emptyView = (TextView) getView().findViewById(ResourceIds.emptyText);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getString(StringResources.noComments));
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLog.logWarning(DebugLog.callerTag(), "Refresh.. ");
                    if (comments != null)
                        comments.clear();
                    else
                        comments = new ArrayList();

                    fetchComments(false);
                }
            });

            // A lone ad row is removed so the empty text isn't shown under an ad.
            if (comments.size() == 1) {
                comments.clear();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

        } else {
            if (getView() != null)
                getView().findViewById(ResourceIds.emptyText).setVisibility(View.GONE);
        }

        setFooterVisible(false);
    }

    /**
     * Joins the comma-separated block list into one case-insensitive alternation, so "foo,bar"
     * becomes "(foo|bar)". Any occurrence anywhere in the text counts: "a BAR b" returns true. A
     * missing preference returns false.
     */
    private boolean hasBlockedKeyword(String text) {
        SharedPreferences pref = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        String filter = pref.getString("SEARCH_BLOCK_KEYWORDS", null);

        if (filter != null) {
            Pattern pattern = Pattern.compile("(" + filter.replaceAll(",", "|") + ")", Pattern.CASE_INSENSITIVE);
            Matcher m = pattern.matcher(text);

            DebugLog.logWarning(DebugLog.callerTag(), "DBG] META : match exist " + m.matches() + " :: ");

            // search again from the start, matches() moved the matcher
            if (m.find(0)) {
                // matchedText is used only for the debug log.
                String matchedText = text.substring(m.start(), m.end());
                DebugLog.logWarning(DebugLog.callerTag(), "DBG] " + matchedText);

                return true;
            }
        }

        return false;
    }

    /**
     * Shows or hides both the spinner and its footer, and changes nothing if the spinner already
     * has the requested visibility. Showing also hides the empty text. The NullPointerException
     * catch covers a call after the view is gone.
     */
    private void setFooterVisible(boolean show) {
        if (footerLoader == null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Failed to load footer grid");
            return;
        }

        footerLoader.setClickable(false);
        DebugLog.logWarning(DebugLog.callerTag(), "Footer grid check..." + show + " :: " + footerLoader.getVisibility());

        if (!show && footerLoader.getVisibility() != View.GONE) {
            DebugLog.logWarning(DebugLog.callerTag(), "Footer grid gone...");
            footerLoader.setVisibility(View.GONE);

            if (footerView != null) {
                footerView.setVisibility(View.GONE);
            }
        } else if (show && footerLoader.getVisibility() != View.VISIBLE) {
            DebugLog.logWarning(DebugLog.callerTag(), "Footer grid visible...");
            footerLoader.setVisibility(View.VISIBLE);

            if (footerView != null) {
                footerView.setVisibility(View.VISIBLE);
            }

            try {
                getView().findViewById(ResourceIds.emptyText).setVisibility(View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reset to 0 on each insertion pass.
     */
    private int adsCounter = 0;
    /**
     * Index where the last ad row was inserted, or -1 when none is placed. Values 0 to 9 block
     * another insertion until the load callback resets this to -1.
     */
    private int adPosition = -1;

    /**
     * Places one native ad at a random index among the first ten rows, then calls onLoadFinished,
     * which posts another pass. That second pass finds adPosition between 0 and 9 and returns, so
     * the loop stops after one insertion.
     */
    private void insertAds() {
        if (AppConfig.adsDisabled) {
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        if (comments == null || comments.size() == 0)
            return;

        if (adPosition >= 0 && adPosition < 10) {
            DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at pass because exist ");
            return;
        }

        // With no ad available, the adapter is still refreshed on the main thread, because this is
        // the refresh that shows newly parsed rows.
        HashMap adsInfo = AdManager.getInstance().getNativeAdItem();

        if (adsInfo == null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Ads empty..");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null)
                        return;
                    if (adapter == null)
                        return;
                    adapter.notifyDataSetChanged();
                }
            });
            return;
        }

        adsCounter = 0;

        if (comments.size() > 0 && comments.size() < 10) {
            if (adPosition >= 0) {
                adPosition = -1;
            }
        }

        Random rand = new Random(System.currentTimeMillis());
        // The bound is the smaller of 10 and the row count. With 4 rows the ad lands before row 0
        // to 3, and with 25 rows before row 0 to 9. The ad is never placed after the last row.
        int pos = rand.nextInt(Math.min(10, comments.size()));

        DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at " + pos);
        comments.add(pos, adsInfo);
        adPosition = pos;

        onLoadFinished();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
    }

    private void hideAdsOverlay() {
        loadingOverlay.setVisibility(View.GONE);
    }

    /**
     * The ratio defaults to 1.0 when the preference is missing, unlike showInterstitial, which
     * defaults to 0.0. CommunityActivity.isRandomHit makes the decision.
     */
    public boolean canShowCommentAds() {
        SharedPreferences preferences = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        float interstitialRatio = preferences.getFloat("PREF_ADS_INTERSTITIAL_COMMENT_OUT", 1.f);

        return CommunityActivity.isRandomHit(interstitialRatio);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
        // The first load's onLoadFinished is posted to the main looper, which is busy running this
        // method, so it sees loading as true and scrolls to the newest row.
        loading = true;

        hideKeyboard();
    }

    @Override
    public void onStart() {
        super.onStart();
        MainThreadBus.getInstance().register(activityResultListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(activityResultListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logWarning(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Leaving the comment screen tries the comment-out interstitial (type 2) without a result
     * listener.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        DebugLog.logWarning(DebugLog.callerTag(), "Comment Fragment Detached.");

        showInterstitial(2, null);
    }

    /**
     * Fills the ad overlay with one of the three phrases, chosen at random. The overlay and its
     * text view are looked up once and then cached.
     */
    private void showLoadingOverlay() {
        if (loadingOverlay == null)
            loadingOverlay = (ViewGroup) getView().findViewById(ResourceIds.adOverlay);

        loadingOverlay.setVisibility(View.VISIBLE);

        String[] texts = new String[]{
                "Quick ad—more comments next!",
                "Mini ad break — then the comments! 🎮",
                "Loading comments... after a quick ad!",
        };

        Random random = new Random();

        int sel = random.nextInt(3);

        if (loadingText == null)
            loadingText = (TextView) getView().findViewById(ResourceIds.adOverlayText);
        loadingText.setText(texts[sel]);
    }

    /**
     * Swipe adapter over comments. Each row's swipe layer holds delete and report buttons, shown
     * according to the view type. Ad rows are built from AdManager data instead of the comment
     * layout.
     */
    private class CommentAdapter extends ArraySwipeAdapter {

        /**
         * Avatar and name views carry a map with USER_ID and USER_NAME as their tag. Taps on the
         * current user's own id do nothing. A non-null name opens the options dialog; with only an
         * id, the profile opens directly.
         */
        private View.OnClickListener avatarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, Object> info = (Map<String, Object>)view.getTag();

                DebugLog.logWarning(DebugLog.callerTag(), "Skin view : " + info);

                String id = UserSession.getInstance().getCurrentUserId();

                String userId = info.containsKey("USER_ID") ? String.valueOf(info.get("USER_ID")) : null;
                String userName = info.containsKey("USER_NAME") ? String.valueOf(info.get("USER_NAME")) : null;

                if (userId == null && userName == null)
                    return;

                if (userId != null && userId.equalsIgnoreCase(id)) {
                    return;
                }

                if (userName != null) {
                    showUserOptionsDialog(userName);
                } else {
                    if (getActivity() instanceof MainActivity) {
                        UserProfileFragment fragment = UserProfileFragment.newInstance(userId, userName);
                        ((MainActivity)getActivity()).pushFragment(fragment);
                    } else {
                        Intent intent = new Intent(getContext(), CommunityActivity.class);
                        intent.putExtra("EXTRA_USER_ID", userId);
                        intent.putExtra("EXTRA_USER_NAME", userName);
                        intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");

                        startActivity(intent);
                    }
                }
            }
        };

        public CommentAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);

            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            // The avatar size is 15% of the screen width, for example 162 px on a 1080 px screen.
            avatarSize = (int)(screenWidth * 0.15f);

            DebugLog.logWarning(DebugLog.callerTag(), "Init ListAdapter : " + screenWidth + ", " + avatarSize);
        }

        private int avatarSize ;

        /**
         * All rows are disabled, so list taps do nothing. Interaction goes through the swipe
         * buttons, the avatar and name, and the mention spans.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {

            if (comments.size() <= position)
                return -1;

            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

            if (item.containsKey("IS_ME") && ((Boolean)item.get("IS_ME")) == true) {
                return 0;
            } else if (item.containsKey("TYPE") && item.get("TYPE").toString().equals("ADS")) {
                return -1;
            } else {
                if (showAllActions)
                    return 2;

                return 1;
            }
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return ResourceIds.swipeLayout;
        }

        private boolean showAllActions = false;

        public void setShowAllActions(boolean showAllActions) {
            this.showAllActions = showAllActions;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = null;
            // A convertView without a tag (such as a view inflated by AdManager for an ad) is not
            // reused, and a fresh comment row with a holder is inflated instead.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(ResourceIds2.commentItem, parent, false);

                CommentViewHolder holder = new CommentViewHolder();
                holder.avatarView = (SimpleDraweeView) rowView.findViewById(ResourceIds.avatarImage);
                holder.frameView = (SimpleDraweeView) rowView.findViewById(ResourceIds.avatarFrame);
                holder.nameView = (TextView) rowView.findViewById(ResourceIds.nameText);
                holder.textView = (TextView) rowView.findViewById(ResourceIds.commentText);
                holder.timeView = (TextView) rowView.findViewById(ResourceIds.timeText);

                holder.facebookAdView = rowView.findViewById(ResourceIds.nativeAdContainer);
                holder.ctaButton = (AutofitTextView) rowView.findViewById(ResourceIds.adCallToAction);
                holder.choiceIcon = (SimpleDraweeView) rowView.findViewById(ResourceIds.adChoicesIcon);
                holder.adLabel = (TextView) rowView.findViewById(ResourceIds.adLabel);

                rowView.setTag(holder);
            } else {
                rowView = convertView;
            }

            // A position beyond the list, which can happen after a removal the ListView has not
            // yet seen, gets the row back without binding.
            if (comments.size() <= position)
                return rowView;

            CommentViewHolder holder = (CommentViewHolder) rowView.getTag();

            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

            SwipeLayout swipeLayout =  (SwipeLayout) rowView.findViewById(getSwipeLayoutResourceId(position));

            int type = getItemViewType(position);
            if (type == 0) {
                swipeLayout.findViewById(ResourceIds.deleteButton).setVisibility(View.VISIBLE);
                swipeLayout.findViewById(ResourceIds.reportButton).setVisibility(View.GONE);
            } else if (type == 1) {
                swipeLayout.findViewById(ResourceIds.deleteButton).setVisibility(View.GONE);
                swipeLayout.findViewById(ResourceIds.reportButton).setVisibility(View.VISIBLE);
            } else if (type == 2) {
                swipeLayout.findViewById(ResourceIds.deleteButton).setVisibility(View.VISIBLE);
                swipeLayout.findViewById(ResourceIds.reportButton).setVisibility(View.VISIBLE);
            } else {
                swipeLayout.findViewById(ResourceIds.deleteButton).setVisibility(View.GONE);
                swipeLayout.findViewById(ResourceIds.reportButton).setVisibility(View.GONE);
            }

            // Listeners are set again on every bind because recycled rows carry the previous
            // position's listeners.
            swipeLayout.findViewById(ResourceIds.deleteButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteComment(position);
                }
            });

            // Reporting needs a login. Logged-out users get the login screen in MainActivity, or
            // an alert elsewhere.
            swipeLayout.findViewById(ResourceIds.reportButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!UserSession.getInstance().isLoggedIn()) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity)getActivity()).showLogin();
                        } else {
                            Dialogs.showAlert(CommentFragment.this.context, getString(StringResources.loginRequired), null);
                        }
                        return;
                    }

                    DebugLog.logWarning(DebugLog.callerTag(), "Report comment " + position);

                    reportComment(position);
                }
            });

            rowView.setClickable(false);

            // Ad rows ignore the recycled view. AdMob items are inflated by AdManager. Other items
            // get a fresh nativeAdItem layout filled from URL, TITLE and DESC, plus CTA and
            // CHOICE_ICON when FACEBOOK_NATIVE is true.
            if (item.containsKey("TYPE") && item.get("TYPE").toString().equals("ADS")) {

                if (item.containsKey("ADMOB_NATIVE") && ((Boolean)item.get("ADMOB_NATIVE")) == true) {
                    return AdManager.getInstance().inflateNativeAdView(1, parent, item.get("ADMOB_ITEM"));
                }

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(ResourceIds2.nativeAdItem, parent, false);

                CommentViewHolder ads = new CommentViewHolder();
                ads.avatarView = (SimpleDraweeView) rowView.findViewById(ResourceIds.avatarImage);
                ads.frameView = (SimpleDraweeView) rowView.findViewById(ResourceIds.avatarFrame);
                ads.nameView = (TextView) rowView.findViewById(ResourceIds.nameText);
                ads.textView = (TextView) rowView.findViewById(ResourceIds.commentText);
                ads.timeView = (TextView) rowView.findViewById(ResourceIds.timeText);

                ads.facebookAdView = rowView.findViewById(ResourceIds.nativeAdContainer);
                ads.ctaButton = (AutofitTextView) rowView.findViewById(ResourceIds.adCallToAction);
                ads.choiceIcon = (SimpleDraweeView) rowView.findViewById(ResourceIds.adChoicesIcon);
                ads.adLabel = (TextView) rowView.findViewById(ResourceIds.adLabel);

                rowView.setTag(ads);

                holder = (CommentViewHolder) rowView.getTag();

                String avatarUrl = (String)item.get("URL");
                holder.avatarView.setImageURI(Uri.parse(avatarUrl));
                String name = (String)item.get("TITLE");
                holder.nameView.setText(name);
                String text = (String)item.get("DESC");
                holder.textView.setText(text);
                holder.timeView.setVisibility(View.GONE);

                if (item.containsKey("FACEBOOK_NATIVE") && ((Boolean)item.get("FACEBOOK_NATIVE")) == true) {
                    holder.facebookAdView.setVisibility(View.VISIBLE);
                    if (item.containsKey("CTA")) {
                        holder.ctaButton.setVisibility(View.VISIBLE);
                        holder.ctaButton.setText((String)item.get("CTA"));
                    } else {
                        holder.ctaButton.setVisibility(View.GONE);
                    }
                    if (item.containsKey("CHOICE_ICON")) {
                        holder.choiceIcon.setVisibility(View.VISIBLE);
                        avatarUrl = (String)item.get("CHOICE_ICON");
                        holder.choiceIcon.setImageURI(Uri.parse(avatarUrl));
                    } else {
                        holder.choiceIcon.setVisibility(View.GONE);
                    }
                    holder.adLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.adLabel.setVisibility(View.GONE);
                    holder.facebookAdView.setVisibility(View.GONE);
                    holder.choiceIcon.setVisibility(View.GONE);
                }

                rowView.setBackgroundColor(ContextCompat.getColor(CommentFragment.this.context, ResourceIds3.adBackground));

                return rowView;
            } else {
                // Comment rows reset the background and the ad-only views, because a recycled view
                // may have shown different content.
                rowView.setBackgroundColor(Color.TRANSPARENT);
                holder.adLabel.setVisibility(View.GONE);
                holder.facebookAdView.setVisibility(View.GONE);
                holder.choiceIcon.setVisibility(View.GONE);
            }

            String userId = (String)item.get("USER_ID");
            String userName = (String)item.get("USERNAME");

            Map<String, Object> profileInfo = new HashMap<>();
            profileInfo.put("USER_ID", userId);
            profileInfo.put("USER_NAME", userName);

            String comment = (String)item.get("COMMENT");
            double time = (Double)item.get("CREATED");

            // CREATED is in seconds and is scaled to milliseconds. A comment created 60 s ago
            // gives 60,000 ms elapsed for formatElapsedLong.
            long created = (long)(System.currentTimeMillis() - time * 1000);

            String timeText = AppUtils.formatElapsedLong(created);

            String avatarUrl = (String)item.get("USER_AVATAR_URL");
            FileUtils.loadResizedImage(holder.avatarView, avatarUrl);
            holder.avatarView.setOnClickListener(avatarClickListener);
            holder.avatarView.setTag(profileInfo);

            String avatarFrame = (String)item.get("USER_AVATAR_FRAME_ID");
            // Rows without a frame ID get an empty frameView.
            if (avatarFrame != null) {
                FrameManager.getInstance().showFrame(avatarFrame, holder.frameView, FrameSize.SMALL_150);
            } else {
                holder.frameView.setImageURI((Uri) null);
            }

            // User names are rendered as HTML, so entities and simple tags in a name are shown as
            // formatted text.
            holder.nameView.setText(Html.fromHtml(userName));
            holder.nameView.setClickable(true);
            holder.nameView.setOnClickListener(avatarClickListener);
            holder.nameView.setTag(profileInfo);

            // Only text with @ or # is scanned. Each tag from extractTags gets a clickable span at
            // every occurrence that AppUtils.isAtEnd accepts at the index just after it.
            if (comment.contains("@") || comment.contains("#")) {
                List<String> commands = AppUtils.extractTags(comment);

                SpannableString spanString = new SpannableString(comment);

                for (String command : commands) {
                    int length = command.length();

                    int offset = -1;

                    // The search restarts one character past the previous hit, so repeated tags
                    // each get their own span.
                    while ((offset = comment.indexOf(command, offset + 1)) != -1) {
                        if (!AppUtils.isAtEnd(comment, offset + length))
                            continue;

                        MentionSpan span = new MentionSpan(command, position);
                        spanString.setSpan(span, offset, offset + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                holder.textView.setText(spanString);
                holder.textView.setMovementMethod(ClickableLinkMovementMethod.getInstance());
            } else {
                holder.textView.setText(comment);
            }

            holder.timeView.setVisibility(View.VISIBLE);
            holder.timeView.setText(timeText);

            return rowView;
        }

        private class MentionSpan extends ClickableSpan {

            String mentionText;
            int startIndex;

            public MentionSpan(final String text, final int startIndex) {
                this.mentionText = text;
                this.startIndex = startIndex;
            }

            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);

                DebugLog.logWarning(DebugLog.callerTag(), "Clicked : " + mentionText);

                boolean isMention = mentionText.contains("@");

                if (isMention) {
                    String selectedUser = mentionText.replace("@", "");

                    showUserOptionsDialog(selectedUser);
                } else if (mentionText.contains("#")) {

                    String selectedTag = mentionText.replace("#", "");

                    if (getActivity() instanceof MainActivity) {
                        // Create Fragment
                        TaggedSkinsFragment fragment = TaggedSkinsFragment.newInstance(selectedTag);
                        ((MainActivity)getActivity()).pushFragment(fragment);
                    } else {

                        Intent intent = new Intent(CommentFragment.this.context, CommunityActivity.class);
                        intent.putExtra("EXTRA_HASHTAG", selectedTag);
                        intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_HASHTAG");

                        startActivity(intent);
                    }
                }
            }

            /**
             * Drawn in the accent color without an underline, so mentions stand out from the rest
             * of the text.
             */
            @Override
            public void updateDrawState(final TextPaint textPaint) {
                textPaint.setUnderlineText(false);
                textPaint.setColor(ContextCompat.getColor(getContext(), ResourceIds3.accent));
            }
        }
    }

    private static class CommentViewHolder {
        public SimpleDraweeView avatarView;
        public SimpleDraweeView frameView;
        public TextView nameView;
        public TextView textView;
        public TextView timeView;
        public View facebookAdView;
        public AutofitTextView ctaButton;
        public SimpleDraweeView choiceIcon;
        public TextView adLabel;
    }

    /**
     * After a 1000 ms delay, clears the list and fetches without cursors, which reloads the first
     * page from scratch.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);

                    if (comments != null)
                        comments.clear();
                    else
                        comments = new ArrayList();

                    fetchComments(false);
                }
            }, 1000);
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {

        }

        @Override
        public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            if (absListView.getChildAt(0) != null) {
                // Pull-to-refresh is enabled only when the first item is at position 0 with its
                // top not scrolled above the list edge. Otherwise an upward scroll inside the list
                // would trigger a refresh.
                refreshLayout.setEnabled(firstVisibleItem == 0 && absListView.getChildAt(0).getTop() >= 0);
            }
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            DebugLog.logWarning(DebugLog.callerTag(), "Send comment Clicked : " );
            sendComment();
        }
    };

    /**
     * Any editor action sends the comment. Returning false leaves the event unconsumed, so the
     * default IME handling still runs.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent keyEvent) {
            DebugLog.logWarning(DebugLog.callerTag(), "Send comment Action : " );
            sendComment();
            return false;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            DebugLog.logWarning(DebugLog.callerTag(), "Item Clicked : " + position);
        }
    };

    private void scrollToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                // The last adapter index may be an ad or comment row. Posting to the list lets the
                // scroll run after the list has laid out new rows.
                listView.smoothScrollToPosition(adapter.getCount() - 1);
                DebugLog.logWarning(DebugLog.callerTag(), "Scroll bottom.......");
            }
        });
    }

    private void focusAndShowKeyboard() {
        commentInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open after the options dialog closes.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void setListSelection(final int selection) {
        listView.setSelection(selection);
    }

    private static class OptionViewHolder {
        public TextView optionText;
    }

    private AdapterView.OnItemClickListener optionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            // The dialog comes from the list tag that showUserOptionsDialog set. It is dismissed
            // whichever option was tapped.
            Dialog dialog = (Dialog)adapterView.getTag();

            DebugLog.logWarning(DebugLog.callerTag(), "Parent " + adapterView + ", " + id);

            if (adapterView.getId() == ResourceIds.optionList) {
                String text = (String)options.get(position);

                // Mention appends "@name " to whatever is already typed and then focuses the
                // input.
                if (text.equals(getString(StringResources.mention))) {
                    commentInput.append("@" + selectedUser + " ");

                    focusAndShowKeyboard();
                } else if (text.equals(getString(StringResources.viewProfile))) {

                    if (getActivity() != null) {
                        if (getActivity() instanceof CommunityActivity) {
                            CommunityActivity activity = (CommunityActivity)getActivity();
                            HashMap<String, Object> bundle = new HashMap<>();
                            bundle.put("EXTRA_USER_NAME", selectedUser);

                            activity.openFragmentByType("VIEW_TYPE_PROFILE", bundle);
                        } else if (getActivity() instanceof MainActivity) {
                            UserProfileFragment fragment = UserProfileFragment.newInstance(null, selectedUser);
                            ((MainActivity)getActivity()).pushFragment(fragment);
                        }
                    }
                }
            }

            dialog.dismiss();
        }
    };

    /**
     * Plain text adapter for the options dialog. It recycles rows through an OptionViewHolder.
     */
    private class OptionAdapter extends ArrayAdapter {

        private Context context;

        public OptionAdapter(final Context context, final int resource, final List objects) {
            super(context, resource, objects);
            this.context = context;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View rowView = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(ResourceIds2.optionItem, parent, false);

                OptionViewHolder holder = new OptionViewHolder();
                holder.optionText = (TextView) rowView.findViewById(ResourceIds.optionText);

                rowView.setTag(holder);
            } else {
                rowView = convertView;
            }

            OptionViewHolder holder = (OptionViewHolder)rowView.getTag();

            String item = (String)getItem(position);
            holder.optionText.setText(item);

            return rowView;
        }
    }

    /**
     * The order of these resources sets the order of the entries in the options dialog.
     */
    private static int[] getSortFields() {
        return new int[] {
                StringResources.viewProfile,
                StringResources.mention,
        };
    }

}

package com.dalsabex.pelnedex.viewer;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.community.CommunityCommentFragment;
import com.dalsabex.pelnedex.community.CommunityViewUserListFragment;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TextViewFixTouchConsume;
import com.dalsabex.pelnedex.utils.UsernameSpan;
import com.airbnb.lottie.LottieAnimationView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one skin with its community info, likes, recent comments and description, and opens the
 * editor or viewer again after a save.
 */
public class ViewerSkinsFragment extends Fragment {

    private Context mContext;

    public Handler guiThreadHandler;

    private ItemAdapter mAdapter;
    private FrameLayout mContainer;
    private ViewerSkinsRenderer mRendererView;
    private TextView mTxtSave;
    private TextView mTxtDesc;
    private TextView mTxtMore;
    private String mStrDesc;
    private String mViewFrom;
    private String SKIN_TITLE;
    private HashMap mSkinInfo;
    private LottieAnimationView mAnimationLike;
    private ImageButton mBtnLike;
    private TextView mTxtLike;
    private boolean bDescExpanded;
    private boolean bCreatedByMe;
    private boolean bLoadingComments;

    private boolean bShownAdsEditAfterSave = false;

    public interface OnLoadInfoListener {
        public void onComplete(boolean bSuccess, Map map);
    }

    /**
     * Loads the skin with its recent comments on a new thread and merges the result into
     * mSkinInfo.
     */
    private void loadSkinInfoWithId(String id, OnLoadInfoListener listener) {
        // Stays true until a response is handled; the failure path and the success path both clear
        // it.
        bLoadingComments = true;
        new Thread() {
            public void run() {
                NetworkManager.instance().GetCommunitySkinWithIdWithComment(id, 2, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, JSONObject data) {
                        if (!bSuccess) {
                            if (listener != null) {
                                listener.onComplete(false, null);
                            } else {
                                // Without a listener the failure is shown as an alert, and the
                                // viewer closes once the alert completes.
                                CommUtils.MakeNetworkAlertWithCompletion(mContext, data, new CommUtils.AlertComplete() {
                                    @Override
                                    public void onComplete() {
                                        finishViewer();
                                    }
                                });
                            }
                            bLoadingComments = false;
                            return;
                        }
                        try {
                            JSONObject skinInfo = data.getJSONObject("data");
                            boolean b3 = skinInfo.optBoolean("arm3px");

                            String title = skinInfo.getString("title");
                            String type = "STEVE";
                            // Skins with 3-pixel arms use the ALEX model; all others use STEVE.
                            if (b3)
                                type = "ALEX";

                            boolean liked = skinInfo.optBoolean("liked_by_me");
                            String authorId = skinInfo.getJSONObject("user").optString("userid");
                            String authorName = skinInfo.getJSONObject("user").optString("username");
                            String avatarUrl = skinInfo.getJSONObject("user").getJSONObject("avatar").getString("url");
                            String description = skinInfo.optString("description");
                            int likes = skinInfo.getInt("likes");
                            int comments = skinInfo.getInt("comments");
                            // The server time is in seconds and is stored in milliseconds, e.g.
                            // 1600000000 becomes 1600000000000.
                            long created = skinInfo.getLong("created_time") * 1000;
                            long views = skinInfo.getLong("views");
                            JSONObject credit = skinInfo.optJSONObject("credit_to");
                            if (NetworkManager.instance().isValidCommunityLogIn()
                                    && authorId.contentEquals(NetworkManager.instance().getCommunityUserId())) {
                                // Only ever set to true here; a reload never clears it.
                                bCreatedByMe = true;
                            }

                            // A title already set on this fragment wins over the server title; the
                            // server title is only a fallback.
                            if (SKIN_TITLE == null) {
                                SKIN_TITLE = title;
                            }

                            mSkinInfo.put("TITLE", SKIN_TITLE);
                            mSkinInfo.put("TYPE", type);
                            mSkinInfo.put("LIKED_BY_ME", liked);
                            mSkinInfo.put("UPLOADER_USER_ID", authorId);
                            mSkinInfo.put("UPLOADER_USER_NAME", authorName);
                            mSkinInfo.put("UPLOADER_AVATAR_URL", avatarUrl);
                            if (description != null)
                                mSkinInfo.put("DESCRIPTION", description);
                            mSkinInfo.put("LIKES", likes);
                            mSkinInfo.put("COMMENTS", comments);
                            mSkinInfo.put("CREATED", created);
                            mSkinInfo.put("DOWNLOADED", views);
                            if (credit != null) {
                                mSkinInfo.put("CREDIT", credit.toString());
                            }

                            if (skinInfo.has("recent_comments")) {
                                JSONArray comment_list = skinInfo.getJSONArray("recent_comments");
                                ArrayList arrComments = new ArrayList();
                                // Walk from the newest comment and keep at most two
                                for (int i = comment_list.length() - 1; i >= 0; i--) {
                                    if (arrComments.size() >= 2)
                                        break;

                                    HashMap hmCmts = new HashMap();
                                    String cmt_id = comment_list.getJSONObject(i).getString("id");
                                    JSONObject userData = comment_list.getJSONObject(i).getJSONObject("user");
                                    // Comments with an empty user object, and filtered comments
                                    // below, are skipped before being added, so they do not count
                                    // toward the limit of two and older comments take their place.
                                    if (userData.length() == 0) {
                                        Logger.W(Logger.getTag(), i + " Skip UserInfo " + userData);
                                        continue;
                                    }
                                    String username = userData.optString("username");
                                    String userid = userData.optString("userid");
                                    String avatarUrl2 = null;
                                    if (userData.has("avatar"))
                                        avatarUrl2 = userData.getJSONObject("avatar").getString("url");
                                    boolean me = false;
                                    if (userData.has("me"))
                                        me = userData.getBoolean("me");
                                    String cmt = comment_list.getJSONObject(i).getString("comment");
                                    double updated_time = comment_list.getJSONObject(i).getDouble("created_time");
                                    if (CommUtils.isFilteredComment(cmt)) {
                                        continue;
                                    }
                                    hmCmts.put("ID", cmt_id);
                                    hmCmts.put("USER_ID", userid);
                                    hmCmts.put("USER_AVATAR_URL", avatarUrl2);
                                    hmCmts.put("IS_ME", me);
                                    hmCmts.put("USERNAME", username);
                                    hmCmts.put("COMMENT", cmt);
                                    hmCmts.put("CREATED", updated_time);
                                    arrComments.add(hmCmts);
                                }

                                Collections.sort(arrComments, new Comparator<HashMap>() {
                                    @Override
                                    public int compare(HashMap o1, HashMap o2) {
                                        // Sorts the kept comments oldest first, so the newest one
                                        // ends up last. The difference in seconds is cast to int,
                                        // so two times under one second apart, such as 10.2 and
                                        // 10.9, compare as equal and keep their order.
                                        if (o1.containsKey("CREATED") && o2.containsKey("CREATED"))
                                            return (int) ((double) o1.get("CREATED") - (double) o2.get("CREATED"));
                                        else
                                            return 0;
                                    }
                                });

                                mSkinInfo.put("COMMENT_LIST", arrComments);

                            }

                            bLoadingComments = false;
                            // The listener runs on the network thread, before the UI update below
                            // is posted, so it must not touch views. bLoadingComments is cleared
                            // first so the listener already sees loading as finished.
                            if (listener != null) {
                                listener.onComplete(true, mSkinInfo);
                            }

                            // The UI changes go through guiThreadHandler because this callback
                            // runs off the main thread.
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may have been detached while the request was
                                    // running; without this check getActivity() and getString()
                                    // below would fail.
                                    if (getActivity() == null) return;

                                    updateExpandableView();

                                    // Fragment Title 갱신
                                    Bundle bundle = getArguments();
                                    bundle.putString("section_title", SKIN_TITLE);
                                    if (mAdapter != null) {
                                        mAdapter.setSkinInfo(mSkinInfo);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    if (isExistTitle(SKIN_TITLE)) {
                                        // Switches the save button to "save as" when a skin with
                                        // this title already exists; the selected state keeps this
                                        // from repeating on each reload.
                                        if (mTxtSave != null && !mTxtSave.isSelected()) {
                                            mTxtSave.setSelected(true);
                                            mTxtSave.setText(getString(R.string.viewer_save_as));
                                        }
                                    }

                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity)getActivity()).setUsername(SKIN_TITLE);
                                    }
                                    getActivity().invalidateOptionsMenu();
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    protected byte[] getImageFromDatabase(String MC_Account) {
        // Only skins opened from the wardrobe are read from the database; every other source
        // returns null.
        if (mViewFrom.equals("FROM_WARDROBE")) {
            Map skinInfo = DatabaseManager.instance().GetSkinInfo((String) MC_Account);
            if (skinInfo != null) {
                return (byte[]) skinInfo.get("SKIN");
            }
        }

        return null;
    }

    protected void SetLike(boolean isLike) {
        // Without a community login, liking opens the login screen inside MainActivity or shows an
        // error elsewhere.
        if (!NetworkManager.instance().isValidCommunityLogIn()) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).OpenLoginFragment();
            } else {
                Alert.showErrorMessage(mContext, null, getString(R.string.community_login_first_message));
            }
            return;
        } else {
            final String userId = NetworkManager.instance().getCommunityUserId();
            final String skinId = String.valueOf(mSkinInfo.get("ID"));
            // String.valueOf turns a missing ID into the text "null", so that text is treated like
            // an empty ID.
            if (skinId == null || skinId.length() == 0 || skinId.toLowerCase().contentEquals("null")) {
                return;
            }

            if (mAnimationLike != null) {
                // Liking hides the button and plays the like animation; the tag marks that the
                // animation is running for likeAnimListener.
                if (isLike) {
                    mBtnLike.setEnabled(false);
                    mBtnLike.setVisibility(View.INVISIBLE);
                    mAnimationLike.clearAnimation();
                    mAnimationLike.setAnimation("anim/like/data.json");
                    mAnimationLike.addAnimatorListener(likeAnimListener);
                    mAnimationLike.loop(false);
                    mAnimationLike.playAnimation();
                    mAnimationLike.setTag("LIKE_ANIMATING");

                } else {
                    // Unliking updates the button at once, without waiting for the server.
                    mBtnLike.setEnabled(true);
                    mBtnLike.setSelected(false);
                    mAnimationLike.setVisibility(View.VISIBLE);
                    mAnimationLike.clearAnimation();
                    mAnimationLike.setAnimation("anim/unlike/data.json");
                    mAnimationLike.removeAnimatorListener(likeAnimListener);
                    mAnimationLike.loop(false);
                    mAnimationLike.setTag(null);
                }
            } else if (mBtnLike != null) {
                mBtnLike.setEnabled(false);
            }

            new Thread() {
                public void run() {
                    NetworkManager.instance().LikeCommunitySkin(userId, skinId, isLike, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean bSuccess, JSONObject data) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null)
                                        return;

                                    // Restores the button only when there is no animation view,
                                    // matching the disable in the branch above.
                                    if (mAnimationLike == null && mBtnLike != null) {
                                        if (mBtnLike.getVisibility() != View.VISIBLE)
                                            mBtnLike.setVisibility(View.VISIBLE);
                                        mBtnLike.setEnabled(true);
                                    }
                                    if (!bSuccess) {
                                        CommUtils.MakeNetworkAlert(mContext, data);
                                        return;
                                    }
                                    Logger.W(Logger.getTag(), "Like Skin id : " + String.valueOf(data));

                                    try {
                                        JSONObject skinInfo = data.getJSONObject("data");
                                        double likes = skinInfo.optDouble("likes", 0);

                                        if (mTxtLike != null) {
                                            // The count from the server replaces the shown count;
                                            // a value above 9999 is passed as the second argument
                                            // to getCountString.
                                            mTxtLike.setText(CommUtils.getCountString((int) likes, likes > 9999));
                                        }
                                        if (mBtnLike != null)
                                            mBtnLike.setSelected(isLike);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
            }.start();
        }
    }

    protected void OpenComment() {
        if (mSkinInfo.containsKey("ID")) {
            // Requires an ID; a missing uploader ID is passed on as the text "null".
            String id = String.valueOf(mSkinInfo.get("ID"));
            String authorId = String.valueOf(mSkinInfo.get("UPLOADER_USER_ID"));
            CommunityCommentFragment fragment = CommunityCommentFragment.newInstance(id, authorId);

            // Inside MainActivity the comments open as a sub fragment; elsewhere CommunityActivity
            // is started with the same IDs as extras.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).AddSubFragment(fragment);
            } else {
                Intent intent = new Intent(mContext, CommunityActivity.class);
                intent.putExtra("EXTRA_SKIN_ID", id);
                intent.putExtra("EXTRA_USER_ID", authorId);
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_COMMENT");
                startActivity(intent);
            }
        }
    }

    protected void OpenLiker() {
        if (mSkinInfo.containsKey("ID")) {
            String id = String.valueOf(mSkinInfo.get("ID"));

            // Inside MainActivity the liker list opens as a sub fragment; elsewhere
            // CommunityActivity is started with the skin ID.
            if (getActivity() instanceof MainActivity) {
                CommunityViewUserListFragment fragment = CommunityViewUserListFragment.newInstance(id, 0);
                ((MainActivity)getActivity()).AddSubFragment(fragment);
            } else {
                Intent intent = new Intent(mContext, CommunityActivity.class);
                intent.putExtra("EXTRA_SKIN_ID", id);
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_USER_LIST");
                intent.putExtra("EXTRA_VIEW_USER_LIST_TYPE", "USER_LIST_TYPE_LIKE");
                startActivity(intent);
            }
        }
    }

    /**
     * Returns early while there is no container, leaving the character visibility unchanged.
     */
    public void rendererViewVisible(boolean visible) {
        if (mContainer == null)
            return;

        mRendererView.setVisibleCharacter(visible);
        Logger.W(Logger.getTag(), "Visible Hint... "
                + (mContainer != null ? (Object) mContainer.getChildCount() : "null") + " :: " + visible);
    }

    private void setDescriptionExpand() {
        Logger.W(Logger.getTag(), "Expand Description");
        // Expands only once, and only while the "more" label is showing.
        if (mTxtMore != null && mTxtDesc != null && !bDescExpanded && mTxtMore.getVisibility() == View.VISIBLE) {
            setDescription(mTxtDesc, mStrDesc);
            bDescExpanded = true;
            mTxtMore.setVisibility(View.GONE);
        }
    }

    private void setDescription(TextView descText, String description) {
        Logger.W(Logger.getTag(), "TEST :::: " + description);
        if (description != null && description.length() != 0) {
            descText.setVisibility(View.VISIBLE);

            if (description.contains("@") || description.contains("#")) {
                List<String> links = CommUtils.getMentionLists(description);
                SpannableString spannableString = new SpannableString(description);
                for (String link : links) {
                    Logger.W(Logger.getTag(), "Links " + link);
                    int idx = -1;
                    // Searching from idx + 1 finds every occurrence of the mention, not just the
                    // first.
                    while ((idx = description.indexOf(link, idx + 1)) != -1) {
                        // Occurrences not followed by a breaker are skipped, so a mention that is
                        // only the start of a longer word is not linked.
                        if (!CommUtils.isContainBreaker(description, idx + link.length())) {
                            continue;
                        }
                        spannableString.setSpan(new UsernameSpan(link, mContext), idx, idx + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                descText.setText(spannableString);
                descText.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
            } else {
                Logger.W(Logger.getTag(), "TEST :::: none...");
                // The flags overload of Html.fromHtml exists only from API 24.
                if (android.os.Build.VERSION.SDK_INT >= 24) {
                    // "<" is escaped so the text is not read as markup, and newlines become <br/>
                    // because HTML would collapse them.
                    descText.setText(Html.fromHtml(description.replaceAll("<", "&lt;").replaceAll("\n", "<br/>"), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    descText.setText(Html.fromHtml(description.replaceAll("<", "&lt;").replaceAll("\n", "<br/>")));
                }
            }
            CommUtils.setUrlSpanCustomWebview(descText);
        } else {
            // A null or empty description hides the view.
            descText.setVisibility(View.GONE);
        }
    }

    private void onEdit(boolean b, String title, boolean overwrite) {
        // Wardrobe skins go straight to the editor without saving a copy.
        if (mViewFrom.contentEquals("FROM_WARDROBE")) {
            goEdit();
        } else {
            // When b is true a new copy is saved: a missing title falls back to SKIN_TITLE, and a
            // title already in use opens the exists dialog and stops.
            if (b) {
                if (title == null)
                    title = SKIN_TITLE;
                if (isExistTitle(title)) {
                    OpenAlreadyExistSkinDialog(true);
                    return;
                }

                mSkinInfo.put("TITLE", title);
            } else {
                // Otherwise a given title replaces the stored one only when it differs.
                if (title != null) {
                    if (mSkinInfo.containsKey("TITLE") && String.valueOf(mSkinInfo.get("TITLE")).contentEquals(title)) {

                    } else {
                        mSkinInfo.put("TITLE", title);
                    }
                }
            }

            onEditAfterSave(mSkinInfo, overwrite);
        }
    }

    private void onEditAfterSave(Map skinInfo, boolean overwrite) {
        if (getActivity() instanceof MainActivity) {
            sendDownloadFlag();
            String from = mViewFrom;
            // Overwriting opens the editor as a wardrobe skin; the third argument to newInstance
            // is always the inverse of overwrite.
            if (overwrite)
                from = "FROM_WARDROBE";

            Logger.W(Logger.getTag(), "Save... overwrite " + from + " :: " + skinInfo);
            HashMap itemData = new HashMap();
            // A copy is passed on, so changing the title below leaves the caller's map unchanged.
            itemData.putAll(skinInfo);
            if (from.contentEquals("FROM_SEARCH")) {
                String title = null;
                if (skinInfo.containsKey("TITLE"))
                    title = String.valueOf(skinInfo.get("TITLE"));
                // An empty title, or the default search title, is replaced by a title built by the
                // database with the search prefix.
                if (title == null || title.length() == 0 || title.equalsIgnoreCase(getString(R.string.download_from_skin_search_title)))
                    title = DatabaseManager.instance().GetTitleSaveWithPrefix(getString(R.string.prefix_title_from_search));

                itemData.put("TITLE", title);
            }
            ViewerSkinsFragment fragment = ViewerSkinsFragment.newInstance(itemData, from, !overwrite);
            fragment.setEditDirect(true);

            if (!Constants.PRO_VERSION) {
                // The activity is captured now because getActivity() may return null by the time
                // the ad callback runs.
                final Activity activity = getActivity();
                if (!bShownAdsEditAfterSave) {
                    // When the ad check takes over, the fragment is added from the callback only
                    // if an ad was shown, and this method returns.
                    if (adsCheckAndShowWitherListener(0, new AdsManager.Complete() {
                        @Override
                        public void onComplete(boolean bIsShown) {
                            try {
                                if (bIsShown) {
                                    ((MainActivity) activity).AddSubFragment(fragment);
                                } else {
                                    bShownAdsEditAfterSave = false;
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                // After a failure in the callback the flag is set, so the next
                                // save skips the ad and opens the editor directly.
                                bShownAdsEditAfterSave = true;
                            }
                        }
                    })) {
                        return;
                    }
                } else {
                    ((MainActivity) activity).AddSubFragment(fragment);
                    // The ad was skipped this time; clearing the flag sends the next save through
                    // the ad check again.
                    bShownAdsEditAfterSave = false;
                }
            } else {
                ((MainActivity) getActivity()).AddSubFragment(fragment);
            }
        }
    }

    private void onViewAfterSave(Map skinInfo, boolean overwrite) {
        if (getActivity() instanceof MainActivity) {
            String from = mViewFrom;
            if (overwrite)
                from = "FROM_WARDROBE";

            ViewerSkinsFragment fragment = ViewerSkinsFragment.newInstance(skinInfo, from, !overwrite);
            fragment.setSavedShow(true);
            // If adding the fragment throws, it is tried once more.
            try {
                ((MainActivity) getActivity()).AddSubFragment(fragment);
            } catch (Exception e) {
                e.printStackTrace();
                ((MainActivity) getActivity()).AddSubFragment(fragment);
            }

        }
    }

}

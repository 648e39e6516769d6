package com.dalsabex.pelnedex.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TrackingManager;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollUpdateListener;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.AbsListViewOverScrollDecorAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewerSkinsFragment extends Fragment {
    private boolean mSaveWhenLoaded;
    private Context mContext;
    private View mBtnEdit;
    private View mBtnSave;
    private TextView mTxtSave;
    private View mBtnExport;
    private View mBtnShare;
    private ViewerSkinsRenderer mRendererView;
    private FrameLayout mContainer;
    private ListView mListView;
    private ItemAdapter mAdapter;
    private HashMap mSkinInfo;
    private String SKIN_TITLE;
    private String SKIN_TYPE;
    private String SKIN_IMAGE_PATH;
    private String SKIN_IMAGE_PATH_CACHED;

    private boolean bLoadingComments;
    private String mViewFrom;
    private ViewerSkinsFragment mSkinsFragment;
    private ExpandableLinearLayout mRenderView;

    private boolean bDescExpanded;
    private boolean bEditDirect; // Edit Directly After Save
    private boolean b128Skin = false;

    public Handler guiThreadHandler;

    /**
     * savedTitle is the title actually stored, which may carry a prefix when the requested title
     * already existed.
     */
    public interface OnSaveListener {
        void onComplete(boolean result, String savedTitle);
    }

    private void LoadInfo() {
        // The argument map is copied only on the first call, so later calls keep entries added
        // since, such as COMMENT_LIST.
        if(mSkinInfo == null) {
            mSkinInfo = new HashMap();
            mSkinInfo.putAll((Map)getArguments().getSerializable("community_viewer_skininfo"));
        }
        Logger.W(Logger.getTag(), "Load Info :: "+mSkinInfo);

        // An empty skin map shows an error and closes the viewer before anything is set up.
        if(mSkinInfo == null || mSkinInfo.size() == 0) {
            CommUtils.MakeAlertWithCompletion(mContext, getString(R.string.error_load_skin), new CommUtils.AlertComplete() {
                @Override
                public void onComplete() {
                    finishViewer();
                }
            });
            return;
        }

        mSaveWhenLoaded = getArguments().getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false);

        if(mSkinInfo.containsKey("TITLE")) {
            SKIN_TITLE = String.valueOf(mSkinInfo.get("TITLE"));
        }
        if(mSkinInfo.containsKey("URL")) {
            SKIN_IMAGE_PATH = String.valueOf(mSkinInfo.get("URL"));
        }
        if(mSkinInfo.containsKey("TYPE")) {
            SKIN_TYPE = String.valueOf(mSkinInfo.get("TYPE"));
        }

        if(mSaveWhenLoaded) {
            String skinTitle = SKIN_TITLE;
            String skinType = SKIN_TYPE;
            String skinImage = SKIN_IMAGE_PATH;
            // An existing title gets a prefixed variant so the auto-save does not collide with a
            // stored skin.
            if(DatabaseManager.instance().IsExistTitle(skinTitle)) {
                skinTitle = DatabaseManager.instance().GetTitleSaveWithPrefix(skinTitle);
            }
            final String viewFrom = getArguments().getString("community_viewer_mode");
            // After an auto-save the viewer always behaves as a wardrobe view. The local viewFrom
            // keeps the requested mode so the callback can still tell a skin-stealer save apart.
            mViewFrom = "FROM_WARDROBE";
            proceedToSave(skinTitle, skinImage, viewFrom, skinType, new OnSaveListener() {
                @Override
                public void onComplete(boolean result, String title) {
                    Logger.W(Logger.getTag(), "save complete... " + result + " :: " + title);
                    onSaveComplete(result, title);

                    // Only a skin-stealer save rebuilds the renderer, and it loads the image saved
                    // in the database under the returned title.
                    if (viewFrom.contentEquals("FROM_SKIN_STEALER")) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Fire preparaing renderer..
                                if(mContainer.getChildCount() > 0) {
                                    // The old views are cleared before inflating with attachToRoot
                                    // true, so exactly one renderer stays in the container.
                                    mContainer.removeAllViews();
                                    String savedUrl = title;

                                    View _rootRenderView = LayoutInflater.from(mContext).inflate(R.layout.viewer_renderer, mContainer, true);
                                    ViewerSkinsRenderer _renderView = (ViewerSkinsRenderer) _rootRenderView.findViewById(R.id.renderer);
                                    _renderView.setEditor(_rootRenderView.findViewById(R.id.editor));
                                    _renderView.setProgress(_rootRenderView.findViewById(R.id.progress_renderer));
                                    _renderView.setInfo(false, getImageFromDatabase(savedUrl), mViewFrom, mSkinInfo);
                                    _renderView.setParent(mSkinsFragment);
                                    mRendererView = _renderView;
                                }

                                Logger.W(Logger.getTag(), "Refresh renderer... " + mRendererView);
                            }
                        });
                    }
                }
            });
        } else {
            mViewFrom = getArguments().getString("community_viewer_mode");
        }

        try {
            if(mViewFrom.contentEquals("FROM_WARDROBE")) {
                Logger.W(Logger.getTag(), "check 128 Support skin " + (mSkinInfo.get("SKIN") instanceof byte[]) + " :: " + SKIN_IMAGE_PATH);
                Bitmap bitmap = null;
                // The image source is chosen in this order: raw bytes under SKIN, then the file at
                // SKIN_IMAGE_PATH.
                if (mSkinInfo.containsKey("SKIN") && mSkinInfo.get("SKIN") instanceof byte[]) {
                    bitmap = BitmapUtils.getImageFromByteArray((byte[]) mSkinInfo.get("SKIN"));
                } else if (SKIN_IMAGE_PATH != null) {
                    bitmap = BitmapFactory.decodeFile(BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH));
                } else {
                    if (SKIN_IMAGE_PATH_CACHED == null) {
                        SKIN_IMAGE_PATH_CACHED = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
                    }
                    bitmap = BitmapFactory.decodeFile(SKIN_IMAGE_PATH_CACHED);
                }

                if (bitmap != null)
                    Logger.W(Logger.getTag(), "check 128 Support skin 128 skin.." + bitmap.getWidth() + ", " + bitmap.getHeight());

                // Only an exact 128 by 128 image sets b128Skin. Other sizes or a failed decode
                // leave it unchanged.
                if (bitmap != null && bitmap.getWidth() == 128 && bitmap.getHeight() == 128) {
                    Logger.W(Logger.getTag(), "check 128 Support skin 128 skin.." + bitmap.getWidth() + ", " + bitmap.getHeight());
                    b128Skin = true;
                }

                // The menu is rebuilt now that b128Skin is known for wardrobe skins.
                getActivity().invalidateOptionsMenu(); // invalidate once to check option menu is needed or not
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.W(Logger.getTag(), "View From.. "+mViewFrom + " :: Save to wardrobe.."+ mSaveWhenLoaded);

        // These steps need getView(), and InitList reads mViewFrom, so they must run after the
        // mode is settled above.
        InitButtons();
        InitList();
        initExpandableView();

        if(mSkinInfo.containsKey("ID")) {
            // Extra skin info is fetched only for community skins that carry an ID.
            if(mViewFrom.contentEquals("FROM_COMMUNITY")) {
                loadSkinInfoWithId(String.valueOf(mSkinInfo.get("ID")), null);
            }
        }
    }

    /**
     * The save callback may arrive off the GUI thread, so the UI work is posted. It is skipped
     * once the fragment has detached.
     */
    private void onSaveComplete(final boolean result, final String saveTitle) {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;

                Alert.dismissProgress();
                if(result) {
                    SKIN_TITLE = saveTitle;
                    // The argument is updated so later reads of section_title use the saved name.
                    getArguments().putString("section_title", SKIN_TITLE);

                    if (getActivity() instanceof MainActivity)
                        getActivity().invalidateOptionsMenu();

                    // When the save was requested with direct editing, the editor opens instead of
                    // showing a success message.
                    if(bEditDirect) {
                        goEdit();
                    } else {
                        Alert.showSuccessMessage(mContext, getString(R.string.save_done));
                    }
                } else {
                    Alert.showErrorMessage(mContext, getString(R.string.error_save), null);
                }

            }
        });

    }
    private void InitButtons() {
        mBtnEdit = getView().findViewById(R.id.btn_edit);
        mBtnSave = getView().findViewById(R.id.btn_save);
        mTxtSave = (TextView) getView().findViewById(R.id.txt_viewer_save);

        mBtnExport = getView().findViewById(R.id.btn_export);
        mBtnShare = getView().findViewById(R.id.btn_share);

        mBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> _params = new HashMap<String, String>();
                _params.put("action", "edit");
                TrackingManager .instance().customEvent("VIEW_SKIN_ACTION", _params);

                onEdit(true, null, false);
            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> _params = new HashMap<String, String>();
                _params.put("action", "save");
                TrackingManager .instance().customEvent("VIEW_SKIN_ACTION", _params);

                onSave();
            }
        });

        mBtnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> _params = new HashMap<String, String>();
                _params.put("action", "export");
                TrackingManager .instance().customEvent("VIEW_SKIN_ACTION", _params);

                onExport(true);
            }
        });

        mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> _params = new HashMap<String, String>();
                _params.put("action", "share");
                TrackingManager .instance().customEvent("VIEW_SKIN_ACTION", _params);

                onShare();
            }
        });
    }

    private void InitList() {
        mListView = (ListView) getView().findViewById(R.id.list_viewer);
        mAdapter  = new ItemAdapter(mContext);

        mListView.setAdapter(mAdapter);

        mListView.setOverScrollMode(ListView.OVER_SCROLL_ALWAYS);
        ViewCompat.setNestedScrollingEnabled((mListView), true);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int prevFirstIdx;
            private boolean bNeedToCollapseWhenExpandDesc;
            private boolean bPrevDescExpanded = bDescExpanded;
            private boolean bCollapsed;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // do nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires repeatedly, so this acts only when the first visible row changes.
                if (firstVisibleItem != prevFirstIdx) {
                    // Scrolling from the spacer row to row 1 collapses the render view if it is
                    // expanded.
                    if (prevFirstIdx == 0 && firstVisibleItem == 1) {
                        if (mRenderView.isExpanded()) {
                            mRenderView.setExpanded(true);
                            mRenderView.collapse();
                        }
                    }
                    prevFirstIdx = firstVisibleItem;
                }
            }
        });

        OverScrollDecoratorHelper.setUpOverScroll(mListView);
        IOverScrollDecor decor = new VerticalOverScrollBounceEffectDecorator(new AbsListViewOverScrollDecorAdapter(mListView));
        decor.setOverScrollUpdateListener(new IOverScrollUpdateListener() {
            @Override
            public void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset) {
                decor.getView();
                // A positive overscroll offset expands the render view, a negative one collapses
                // it, and zero leaves it as is.
                if(offset > 0) {
                    if(!mRenderView.isExpanded()) {
                        renderViewExpand(true);
                    }
                } else if (offset < 0) {
                    if (mRenderView.isExpanded()) {
                        renderViewExpand(false);
                    }
                }
            }
        });

        // Row 0 is always the EMPTY spacer, and the scroll listener relies on that index. The
        // COMMENT row exists only outside the wardrobe.
        ArrayList<HashMap> listData = new ArrayList<>();
        HashMap item = new HashMap();
        item.put("TYPE", "EMPTY");
        item.put("ID", -1);
        listData.add(item);

        // Skin Description
        item = new HashMap();
        item.put("TYPE", "DETAIL");
        item.put("ID", 1);
        listData.add(item);

        // Comment
        if(!mViewFrom.contentEquals("FROM_WARDROBE")) {
            item = new HashMap();
            item.put("TYPE", "COMMENT");
            item.put("ID", 2);
            listData.add(item);
        }

        mAdapter.setSkinInfo(mSkinInfo);
        mAdapter.addAll(listData);
        mAdapter.notifyDataSetChanged();
    }

    private void loadShortCommentWithId(final String skinId) {
        // The flag is set before the thread starts and cleared in the network callback.
        bLoadingComments = true;
        new Thread() {
            @Override
            public void run() {
                NetworkManager.instance().GetComments(skinId, null, null, 2, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean result, JSONObject jsonResponse) {
                        // The flag is cleared before the result check so a failed request does not
                        // leave comments marked as loading.
                        bLoadingComments =  false;
                        if(!result) {
                            return;
                        }
                        JSONArray commentArray;
                        try {
                            commentArray = jsonResponse.getJSONArray("data");
                            ArrayList listData = new ArrayList();
                            // Entries skipped below, for an empty user or a filtered comment, do
                            // not count toward the two, so the walk keeps going further back until
                            // two are kept or the array runs out.
                            for (int i = (commentArray.length() - 1); i >= 0 && listData.size() < 2; i--) { // get latest two item only..
                                HashMap tmp = new HashMap();
                                String commentId = commentArray.getJSONObject(i).getString("id");
                                JSONObject userInfo = commentArray.getJSONObject(i).getJSONObject("user");
                                // Comments whose user object is empty are skipped.
                                if(userInfo.length() == 0) {
                                    Logger.W(Logger.getTag(),i + " Skip UserInfo "+userInfo);
                                    continue;
                                }

                                String name = userInfo.optString("username");
                                String userId = userInfo.optString("userid");

                                String avatar = null;
                                // avatar stays null when the user has no avatar.
                                if(userInfo.has("avatar"))
                                    avatar = userInfo.getJSONObject("avatar").getString("url");
                                // A missing "me" field counts as false.
                                boolean isMe = userInfo.has("me") && userInfo.getBoolean("me");
                                String comment = commentArray.getJSONObject(i).getString("comment");
                                double created = commentArray.getJSONObject(i).getDouble("created_time");

                                if(CommUtils.isFilteredComment(comment)) {
                                    continue;
                                }

                                tmp.put("ID", commentId);
                                tmp.put("USER_ID", userId);
                                tmp.put("USER_AVATAR_URL", avatar);
                                tmp.put("IS_ME", isMe);
                                tmp.put("USERNAME", name);
                                tmp.put("COMMENT", comment);
                                tmp.put("CREATED", created);

                                listData.add(tmp);
                            }

                            // sort with created time
                            Collections.sort(listData, new Comparator<HashMap>() {
                                @Override
                                public int compare(HashMap lhs, HashMap rhs) {
                                    if(lhs.containsKey("CREATED") && rhs.containsKey("CREATED")){
                                        // Sorts ascending by CREATED, so the kept comments end up
                                        // oldest first. For example 1500.0 against 1200.0 gives
                                        // 300, which places the right-hand entry first. Entries
                                        // lacking CREATED compare as equal.
                                        return (int)((double)lhs.get("CREATED") - (double)rhs.get("CREATED"));
                                    } else {
                                        return 0;
                                    }
                                }
                            });

                            // This runs on the network callback's thread. The adapter is told to
                            // refresh only by the post below, which also runs after a
                            // JSONException.
                            mSkinInfo.put("COMMENT_LIST", listData);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The UI update is posted to the GUI thread and dropped if the fragment is
                        // no longer attached to an activity.
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null)
                                    return;

                                if(mAdapter != null)
                                    mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        }.start();
    }


}

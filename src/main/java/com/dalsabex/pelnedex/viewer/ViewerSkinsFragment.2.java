package com.dalsabex.pelnedex.viewer;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TrackingManager;
import com.airbnb.lottie.LottieAnimationView;
import com.github.aakira.expandablelayout.ExpandableLayoutListener;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.squareup.otto.Subscribe;
import java.util.HashMap;

public class ViewerSkinsFragment extends Fragment{

    //-------- Fragment Interface
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onStart() {
        super.onStart();

        // The bus delivers results only between onStart and onStop. Registration must stay paired
        // with the unregister in onStop so the subscriber is never registered twice.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }
    @Override
    public void onStop() {
        super.onStop();

        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            onActivityResult(requestCode, resultCode, data);
        }
    };

    private int REQ_CODE_EDIT = 1234;
    private boolean b128Skin = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.W(Logger.getTag(), "Activity Resut.... " + requestCode + ", " + resultCode + ", " + data + " :: "
                + ViewerConstants.SKIN_UPDATED + " :: " + mRendererView);
        // After returning from the editor, the indicator is hidden and the character is shown
        // again whatever the result code was. This only happens when the host is MainActivity.
        if(requestCode == REQ_CODE_EDIT) {
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).ShowIndicatorActivity(false);
                mRendererView.setVisibleCharacter(true);
            }
        }

        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == REQ_CODE_EDIT) {
                // The renderer is reloaded only when the editor reported a change through
                // ViewerConstants.SKIN_UPDATED. A cancelled or unchanged edit keeps the current
                // render.
                if (ViewerConstants.SKIN_UPDATED && mRendererView != null) {
                    mRendererView.reloadRenderer();
                }
            }
            else if(requestCode == 888){
                // For request 888 the skin info is fetched again by its ID. Nothing happens if the
                // info has not been loaded yet or carries no ID.
                if(mSkinInfo != null && mSkinInfo.containsKey("ID")) {
                    loadSkinInfoWithId(String.valueOf(mSkinInfo.get("ID")), null);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }
    private ItemAdapter mAdapter;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.W(Logger.getTag(), "Menu... get visible " + isVisibleToUser + ", " + getArguments().getInt("ROOT_TAB_IDX", -1) + " :: " + menu.size());
        // Every tab's fragment gets this callback. Only the fragment whose tab is currently
        // selected adds items, so the menu is not filled several times.
        if (!isVisibleTab()) return;

        inflater.inflate(R.menu.menu_skin_viewer, menu);

        // Item order splits the menu in two: orders below 200 are wardrobe actions, 200 and above
        // are community actions. Each source shows its own group and hides the other, with the
        // exceptions below.
        for (int i = 0; i < menu.size(); i++) {
            if (mViewFrom.contentEquals("FROM_WARDROBE")) {
                if(menu.getItem(i).getOrder() >= 200){
                    // In the wardrobe, community items stay hidden except export and
                    // set-as-template. Set-as-template is also hidden for 128 skins.
                    menu.getItem(i).setVisible(false);
                    if(menu.getItem(i).getItemId() == R.id.item_skin_viewer_export_to_photos
                            || menu.getItem(i).getItemId() == R.id.item_skin_viewer_set_as_template) {
                        menu.getItem(i).setVisible(true);
                    }
                    if(b128Skin && menu.getItem(i).getItemId() == R.id.item_skin_viewer_set_as_template){
                        menu.getItem(i).setVisible(false);
                    }
                }else {
                    // Convert-to-128 is offered only for skins that are not already 128. Every
                    // other wardrobe item is shown.
                    if (menu.getItem(i).getItemId() == R.id.item_skin_viewer_convert_128) {
                        if (mViewFrom.contentEquals("FROM_WARDROBE")) {
                            if (!b128Skin)
                                menu.getItem(i).setVisible(true);
                            else
                                menu.getItem(i).setVisible(false);
                        }
                    } else
                        menu.getItem(i).setVisible(true);
                }
            } else {
                if(menu.getItem(i).getOrder() < 200){
                    menu.getItem(i).setVisible(false);
                }else{
                    boolean itemShow = true;
                    // Unshare and edit name/description appear only on the user's own skins.
                    // Report is hidden on the user's own skins and when opened from search.
                    if ((menu.getItem(i).getItemId() == R.id.item_skin_viewer_unshare_from_community
                            || menu.getItem(i).getItemId() == R.id.item_skin_viewer_edit_name_and_description)
                            && !bCreatedByMe) itemShow = false;
                    else if(menu.getItem(i).getItemId() == R.id.item_skin_viewer_report_skin
                            && (bCreatedByMe||mViewFrom.equals("FROM_SEARCH")))
                        itemShow = false;
                    menu.getItem(i).setVisible(itemShow);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Selections are ignored unless this fragment's tab is showing. The method always returns
        // false, so normal menu processing continues after it.
        if (!isVisibleTab()) return false;

        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.item_skin_viewer_edit_name) {
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "edit_title");
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION", event);
            OpenEditTitleDialog();
        }else if(id == R.id.item_skin_viewer_convert_128) {
            // A skin that is already 128 is not converted again, and no tracking event is sent for
            // it.
            if(!b128Skin) {
                OpenSaveAsAfterConvertDialog(false);

                HashMap<String, String> event = new HashMap<>();
                event.put("action", "convert128");
                TrackingManager.instance().customEvent("VIEW_SKIN_ACTION", event);
            }
        }else if(id == R.id.item_skin_viewer_delete) {
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "delete_skin");
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION", event);
            OpenDeleteFromWardrobeDialog();
        }else if(id == R.id.item_skin_viewer_export_to_photos) {
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "export_to_photo");
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION", event);
            OpenExportToPhotos();
        }else if(id == R.id.item_skin_viewer_set_as_template){
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "set_as_template");
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION", event);
            OpenSetAsTemplateSkin();
        }else if (id == R.id.item_skin_viewer_edit_name_and_description) {
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "edit_shared_skin");
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION", event);
            OpenEditNameAndDescription();
        } else if (id == R.id.item_skin_viewer_unshare_from_community) {
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "unshare");
            // Unshare and report are tracked under VIEW_SKIN_ACTION_MORE, not VIEW_SKIN_ACTION.
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION_MORE", event);
            OpenUnShareSkinDialog();
        } else if(id == R.id.item_skin_viewer_report_skin){
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "report_skin");
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION_MORE", event);
            OpenReportSkin();
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.W(Logger.getTag(), "Attached ViewerActivityFragment... " + getTag());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the bitmap reference when the fragment leaves its activity.
        if(Image != null){
            Image = null;
        }
        Logger.W(Logger.getTag(), "Detached ViewerActivityFragment... " + getTag());
    }

    private HashMap mSkinInfo;
    private Bitmap Image;

    private Context mContext;
    private ViewerSkinsFragment mSkinsFragment;
    private String SKIN_TITLE;
    private String mViewFrom;
    private FrameLayout mContainer;
    private ExpandableLinearLayout mRenderView;
    private ViewerSkinsRenderer mRendererView;
    private View mBtnFullView;

    private ImageButton mBtnLike;
    private TextView mTxtLike;
    private ImageButton mBtnComment;
    private TextView mTxtComment;
    private ImageButton mBtnPoll;
    private LottieAnimationView mAnimationLike;
    private LottieAnimationView mAnimationComment;
    private LottieAnimationView mAnimationPoll;
    private ImageButton mBtnSupport128;

    private View leftButtons;

    private boolean isVisibleToUser;
    private boolean bCreatedByMe;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        // Renderer visibility follows the tab only while the panel is expanded. A collapsed panel
        // keeps its renderer hidden.
        if(mRenderView != null && mRenderView.isExpanded()) rendererViewVisible(isVisibleToUser);
    }

    private boolean isVisibleTab(){
        // A missing ROOT_TAB_IDX reads as -1 and counts as not visible. A host other than
        // MainActivity also counts as not visible.
        int rootIdx = getArguments().getInt("ROOT_TAB_IDX", -1);
        if(rootIdx < 0) return false;

        boolean isVisible = false;
        if(getActivity() instanceof MainActivity) {
            isVisible = rootIdx == ((MainActivity) getActivity()).getSelectedTabIdx();
        }
        return isVisible;
    }

    private void InitUI() {
        Logger.W(Logger.getTag(), "Init.. " + "ViewerActivityFragment... ");
        mContext = getContext();
        mSkinsFragment = this;
        // The title is set only when hosted by CommunityActivity.
        if(getActivity() != null && getActivity() instanceof CommunityActivity) ((CommunityActivity) getActivity()).setTitle(SKIN_TITLE);
    }

    private void initExpandableView(){
        // If any lookup returns null, the rest of the setup is skipped and a toast is shown. Views
        // assigned before the failure keep their values.
        try {
            mRenderView = (ExpandableLinearLayout) getView().findViewById(R.id.renderer);
            mContainer = (FrameLayout) getView().findViewById(R.id.viewer_container);
            mBtnLike = (ImageButton) getView().findViewById(R.id.btn_viewer_like);
            mTxtLike = (TextView) getView().findViewById(R.id.txt_viewer_like_count);
            mBtnComment = (ImageButton) getView().findViewById(R.id.btn_viewer_comment);
            mTxtComment = (TextView) getView().findViewById(R.id.txt_viewer_comment_count);
            mBtnPoll = (ImageButton) getView().findViewById(R.id.btn_viewer_poll);
            mBtnFullView = getView().findViewById(R.id.btn_full_view);
            leftButtons = getView().findViewById(R.id.left_controller);

            mBtnSupport128 = (ImageButton) getView().findViewById(R.id.btn_support_128);
            // Stays hidden until refreshAdapter learns that the skin is 128.
            mBtnSupport128.setVisibility(View.GONE);
            mBtnSupport128.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                    boolean show = pref.getBoolean("SUPPORT_128_DO_NOT_SHOW_AGAIN", false);
                    // A manual open offers the do-not-show-again box only while the user has not
                    // opted out yet.
                    OpenSupport128Dialog(mContext, !show);
                }
            });

            mAnimationLike = (LottieAnimationView) getView().findViewById(R.id.animation_view_like);
            mAnimationComment = (LottieAnimationView) getView().findViewById(R.id.animation_view_comment);
            mAnimationPoll = (LottieAnimationView) getView().findViewById(R.id.animation_view_poll);

            mRenderView.initLayout();
            mRenderView.setListener(new ExpandableLayoutListener() {
                final float flingGap = 100f;

                @Override
                public void onAnimationStart() {

                }

                @Override
                public void onAnimationEnd() {

                }

                @Override
                public void onPreOpen() {

                }

                @Override
                public void onOpened() {
                    // The renderer is shown only if the tab is visible and the panel is still
                    // expanded when opening finishes. onPreClose hides it before the panel
                    // collapses.
                    rendererViewVisible(isVisibleToUser && mRenderView != null && mRenderView.isExpanded());
                    Logger.W(Logger.getTag(), "OnOpened.. Expanded..View.." + isVisibleToUser);
                }
                @Override
                public void onPreClose() {
                    rendererViewVisible(false);
                }

                @Override
                public void onClosed() {
                    Logger.W(Logger.getTag(), "OnClosed.. Expanded..View..");
                }
            });
        }catch (NullPointerException ex){
            ex.printStackTrace();
            Toast.makeText(mContext, "Failed to initialize.", Toast.LENGTH_SHORT).show();
        }
    }

    public void refreshAdapter(ViewerSkinsRenderer renderer){
        if(renderer != null) {
            // A null renderer keeps the previous b128Skin value. A non-null renderer requires
            // mContainer and mRendererView to be set, because the log line reads both.
            b128Skin = renderer.b128Skin;
            Logger.W(Logger.getTag(), "Load.. renderer... refresh"+mContainer.getChildCount()+" :: "+mRendererView.b128Skin);
            if(mAdapter != null) mAdapter.notifyDataSetChanged();
        }
        if(b128Skin) {
            SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            boolean donotshowagain = pref.getBoolean("SUPPORT_128_DO_NOT_SHOW_AGAIN", false);
            // The automatic prompt always offers the checkbox and is skipped once the user has
            // opted out.
            if (!donotshowagain) OpenSupport128Dialog(mContext, true);
            if(mBtnSupport128 != null) mBtnSupport128.setVisibility(View.VISIBLE);
        }else{
            if(mBtnSupport128 != null) mBtnSupport128.setVisibility(View.GONE);
        }
    }

    private void OpenSupport128Dialog(Context context, boolean requestDoNotShow){
        final Dialog dialog = new Dialog(context);
        // requestFeature must run before setContentView. Android rejects it once content has been
        // added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The context must be an Activity because of this cast.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_support_128, null);
        dialog.setContentView(dialogView);
        final CheckBox checkbox = (CheckBox)dialog.findViewById(R.id.checkbox_do_not_show_again);
        if(!requestDoNotShow) checkbox.setVisibility(View.GONE);
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The opt-out is saved only when the box was offered and is checked. commit writes
                // it synchronously, so the next check already sees it.
                if(checkbox.getVisibility() == View.VISIBLE) {
                    if (checkbox.isChecked()) {
                        context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
                                .putBoolean("SUPPORT_128_DO_NOT_SHOW_AGAIN", checkbox.isChecked()).commit();
                    }
                }
            }
        });
        TextView msg = (TextView)dialog.findViewById(R.id.message);
        // The two-argument Html.fromHtml exists only from API 24. Older versions use the
        // one-argument form.
        if(Build.VERSION.SDK_INT >= 24) msg.setText(Html.fromHtml(context.getString(R.string.support_128_desc), 0x3f));
        else msg.setText(Html.fromHtml(context.getString(R.string.support_128_desc)));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        dialog.setCancelable(true);
        dialog.show();
    }

    private void updateExpandableView(){

        // Like, comment and poll controls are hidden for wardrobe and search views.
        if(mViewFrom.contentEquals("FROM_WARDROBE") || mViewFrom.contentEquals("FROM_SEARCH")){
            leftButtons.setVisibility(View.GONE);
        }else{
            leftButtons.setVisibility(View.VISIBLE);
        }


        if(mContainer == null){
            mContainer = (FrameLayout) getView().findViewById(R.id.viewer_container);
        }
        // The renderer is inflated only once, when the container is empty and no renderer is held.
        // Later calls only refresh the counters and listeners below.
        if(mContainer.getChildCount() == 0 && mRendererView == null) {
            // This local variable shadows the SKIN_TITLE field, which stays unchanged.
            String SKIN_TITLE = String.valueOf(mSkinInfo.get("TITLE"));

            LayoutInflater inflater = LayoutInflater.from(mContext);
            // With attachToRoot true, inflate returns mContainer, so the following lookups search
            // the whole container.
            View viewerView = inflater.inflate(R.layout.viewer_renderer, mContainer, true);

            ViewerSkinsRenderer renderView = (ViewerSkinsRenderer) viewerView.findViewById(R.id.renderer);

            renderView.setEditor(viewerView.findViewById(R.id.editor));

            renderView.setProgress(viewerView.findViewById(R.id.progress_renderer));
            renderView.setInfo(false, getImageFromDatabase(SKIN_TITLE), mViewFrom, mSkinInfo);
            renderView.setParent(mSkinsFragment);
            mRendererView = renderView;

            Logger.W(Logger.getTag(), "Load.. renderer..." + mContainer.getChildCount() + " :: " + mRendererView);
        }

        if(mSkinInfo.containsKey("LIKED_BY_ME")) {
            // LIKED_BY_ME must hold a Boolean, or unboxing throws. An already-liked skin hides the
            // like animation.
            boolean likedByMe = (boolean) mSkinInfo.get("LIKED_BY_ME");
            mBtnLike.setSelected(likedByMe);
            if(mAnimationLike != null && likedByMe){
                if(mAnimationLike.isAnimating()) mAnimationLike.cancelAnimation();
                mAnimationLike.clearAnimation();
                mAnimationLike.setVisibility(View.INVISIBLE);
            }
        }
        else mBtnLike.setSelected(false);
        mBtnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = mBtnLike.isSelected();
                // Each click requests the opposite of the button's current selected state.
                SetLike(!selected);
            }
        });

        if(mSkinInfo.containsKey("LIKES")) {
            // LIKES and COMMENTS must hold Integers. Counts above 9999 pass true to
            // getCountString. A missing key shows the loading text.
            int likeCount = (int) mSkinInfo.get("LIKES");
            mTxtLike.setText(CommUtils.getCountString(likeCount, likeCount > 9999));
        }else mTxtLike.setText(getString(R.string.progress_loading));
        mTxtLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The liker list needs the skin ID. The comment button opens comments without this
                // check, while the comment count text requires the ID.
                if(mSkinInfo.containsKey("ID")){
                    OpenLiker();
                }
            }
        });
        mBtnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenComment();
            }
        });
        if(mSkinInfo.containsKey("COMMENTS")) {
            int commentCount = (int) mSkinInfo.get("COMMENTS");
            mTxtComment.setText(CommUtils.getCountString(commentCount, commentCount > 9999));
        }
        else mTxtComment.setText(getString(R.string.progress_loading));
        mTxtComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSkinInfo.containsKey("ID")){
                    OpenComment();
                }
            }
        });

        if(mSkinInfo.containsKey("POLL")) {
            boolean isPoll = (boolean) mSkinInfo.get("POLL");
            mBtnPoll.setEnabled(true);
            mBtnPoll.setSelected(isPoll);
            if(mAnimationPoll != null && isPoll){
                mAnimationPoll.setVisibility(View.INVISIBLE);
            }
        }
        else {
            // Without a POLL value the poll button is disabled and its animation is hidden.
            mBtnPoll.setEnabled(false);
            if(mAnimationPoll != null){
                mAnimationPoll.setVisibility(View.INVISIBLE);
            }
        }
        mBtnFullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String SKIN_TITLE = String.valueOf(mSkinInfo.get("TITLE"));
                String modelName = String.valueOf(mSkinInfo.get("TYPE"));
                Intent intent = new Intent(mContext, ViewerDetailActivity.class);
                intent.putExtra("FULL_VIEW_FROM", mViewFrom);
                intent.putExtra("FULL_VIEW_MODEL", modelName);

                // Wardrobe skins are read from the database by title. Other sources take the bytes
                // from the renderer, and nothing opens if it has none yet.
                if(mViewFrom.equals("FROM_WARDROBE")){
                    byte[] byteImage = getImageFromDatabase(SKIN_TITLE);
                    intent.putExtra("FULL_VIEW_BYTE", byteImage);
                }else{
                    byte[] byteImage = mRendererView.getImageByte();
                    if(byteImage == null) return;
                    intent.putExtra("FULL_VIEW_BYTE", byteImage);
                }

                startActivity(intent);
            }
        });
    }
}

/*
 * Shows the user's locally saved skins in a tabbed pager and, when a community login is valid, a
 * profile header with avatar, counts and bio. onActivityCreated records the login state, tells
 * MainActivity the view exists, then InitUI builds the tabs and calls InitCommunityUI.
 * InitCommunityUI first shows the profile JSON cached in shared preferences, then fetches fresh
 * data on a background thread; both go to MainActivity.setCommunityDatas. setCommunityDatas
 * renders a profile JSON object into the header and caches it for the next start. Picked photos
 * come back through onActivityResult, directly or via an Otto bus subscribed between onStart and
 * onStop, and become skin files handed to MainActivity's model dialog.
 */
package com.dalsabex.pelnedex.navdrawer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.pages.MySkinsPageFragment;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TextViewFixTouchConsume;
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
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is used to show the local saved skin list.
 */
public class MySkinsFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back in onCreate and onAttach.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_SECTION_TITLE = "section_title";
    private int mSectionNumber;
    private String mSectionTitle;
    /**
     * Login state captured once in onActivityCreated; InitCommunityUI uses it to show or hide the
     * profile header, while InitUI queries NetworkManager again on its own.
     */
    private boolean bLoggedOn;

    /**
     * Callback used by onButtonPressed only when non-null; onDetach resets it to null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Taken from the inflated view in onCreateView and used later for pager items, bitmap
     * decoding, intents and span colors.
     */
    private Context mContext;
    /**
     * Created in InitUI, so isEditingMode, startEditWardrobe and pagerScrollStop must not run
     * before onActivityCreated.
     */
    private DeactivatableViewPager mViewPager;
    /**
     * Index of the last selected page, starting at 0; onPageSelected compares against it so
     * reselecting the same page does nothing.
     */
    private int mPrePage;

    public MySkinsFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments set here are read in onAttach without a null check, so the fragment must be
     * built through this factory or given the same arguments.
     */
    public static MySkinsFragment newInstance(int sectionNumber, String sectionTitle) {
        MySkinsFragment fragment = new MySkinsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_SECTION_TITLE, sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tab titles in pager order. Index 0 is the local list, the only tab shown when logged out;
     * index 1 is the page the shared-list button switches to.
     */
    private static int[] tabs() {
        return new int[]{
                R.string.fragment_my_skins_tab_title_1,
                R.string.fragment_my_skins_tab_title_2,
                R.string.fragment_my_skins_tab_title_3,
                R.string.fragment_my_skins_tab_title_4
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            mSectionTitle = getArguments().getString(ARG_SECTION_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_skins, container, false);

        // The view's context is kept because the pager items, MediaStore decoding and spans need a
        // context after this method returns.
        mContext = view.getContext();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read before InitUI so InitCommunityUI sees the current login state.
        bLoggedOn = NetworkManager.instance().isValidCommunityLogIn();

        ((MainActivity)getActivity()).onSessionViewCreated();
        // getView() is non-null here because onCreateView has already returned the layout.
        InitUI(getView());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started, and paired with the unregister in onStop, so results
        // posted to the bus reach this fragment only while it is visible.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();

        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    private void InitUI(View container)
    {
        // The same private preferences file holds the user name, cached profile JSON, avatar URL
        // and bio used elsewhere in this class.
        SharedPreferences sharedPrefs = getContext().getSharedPreferences(
                "PREF_PELNEDEX", Context.MODE_PRIVATE);

        // When no community user name is stored, the action bar falls back to the default section
        // title.
        String title = sharedPrefs.getString("PREF_COMMUNITY_USER_NAME", getString(R.string.nav_items_my_skins));
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(title);

        InitCommunityUI(container);
        boolean validLogin = NetworkManager.instance().isValidCommunityLogIn();

        FragmentPagerItems.Creator creator = FragmentPagerItems.with(mContext);
        for (int tab : tabs()) {
            // When logged out only the first title passes this filter, so the pager holds exactly
            // one page; when logged in all four are added.
            if (validLogin || tab == R.string.fragment_my_skins_tab_title_1) {
                creator.add(FragmentPagerItem.of(getString(tab), MySkinsPageFragment.class));
            }
        }
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(),
                creator.create());

        mViewPager = (DeactivatableViewPager) container.findViewById(R.id.viewpager);
        mViewPager.setAdapter(adapter);
        // The limit equals the full tab count (four), so every page's fragment stays alive when
        // another page is selected and getPage(0) can still reach the first page.
        mViewPager.setOffscreenPageLimit(tabs().length);

        SmartTabLayout viewPagerTab = (SmartTabLayout) container.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(mViewPager);

        // Registered on the tab layout, which relays the pager's page events to
        // mPageChangeListener.
        viewPagerTab.setOnPageChangeListener(mPageChangeListener);

        // With one page when logged out, the tab strip would be useless, so it is hidden.
        if(validLogin == false){
            viewPagerTab.setVisibility(View.GONE);
        }else{
            viewPagerTab.setVisibility(View.VISIBLE);
        }
    }
    private void InitCommunityUI(View container){
        // Click listeners are attached only in the logged-in branch, so the profile buttons never
        // act while logged out.
        if(bLoggedOn) {
            container.findViewById(R.id.layout_community_profile).setVisibility(View.VISIBLE);

            // Set community infos
            Button editBtn = (Button)container.findViewById(R.id.community_edit_profile);
            editBtn.setOnClickListener(mEditProfileClicked);

            LinearLayout shares = (LinearLayout)container.findViewById(R.id.btn_shared_list);
            LinearLayout followers = (LinearLayout)container.findViewById(R.id.btn_followers_list);
            LinearLayout following = (LinearLayout)container.findViewById(R.id.btn_following_list);
            shares.setOnClickListener(mViewSharedClicked);
            followers.setOnClickListener(mViewFollowersClicked);
            following.setOnClickListener(mViewFollowingClicked);

            // Cached data is shown first so the header is filled before the network reply arrives.
            RestorePrevUserInfo();

            // Start to get community user data.
            new Thread(){
                @Override public void run(){
                    String guid = NetworkManager.instance().getCommunityUserId();

                    NetworkManager.instance().GetCommunityUserWithId(guid, guid, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean success, JSONObject result) {
                            if (!success) {
                                Logger.W(Logger.getTag(), "Failed to update userInfo");
                                return;
                            }else {
                                if (getActivity() instanceof MainActivity) {
                                    // optJSONObject yields null when the reply has no "data"
                                    // object; that null is what reaches setCommunityDatas.
                                    JSONObject datas = result.optJSONObject("data");
                                    MainActivity activity = (MainActivity) getActivity();
                                    activity.setCommunityDatas(datas);
                                }
                            }
                        }
                    });
                }
            }.start();
        }else{
            container.findViewById(R.id.layout_community_profile).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the JSON written by SavePrevUserInfo; nothing happens when none is stored, and a
     * malformed string is only logged.
     */
    private void RestorePrevUserInfo(){
        SharedPreferences preferences = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        String prevData = preferences.getString("PREF_COMMUNITY_USER_INFO", null);

        if(prevData != null){
            try {
                JSONObject objects = new JSONObject(prevData);

                if(getActivity() instanceof MainActivity){
                    MainActivity activity = (MainActivity)getActivity();
                    activity.setCommunityDatas(objects);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * commit() writes synchronously, so the cached profile is on disk when the call returns.
     */
    private void SavePrevUserInfo(JSONObject object){
        String dataString = object.toString();

        SharedPreferences preferences = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        preferences.edit().putString("PREF_COMMUNITY_USER_INFO", dataString).commit();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Casts the host to MainActivity and reads both arguments, so attaching to another activity or
     * without arguments throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity)context).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER),
                getArguments().getString(ARG_SECTION_TITLE));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Functions related to the activity result routines
    ///////////////////////////////////////////////////////////////////////////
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the photo-pick request is handled; other request codes fall through after the super
        // call.
        if (requestCode == Constants.REQ_CODE_CREATE_NEW_FROM_PHOTO) {
            Logger.W(Logger.getTag(), "From Photo Activity Result..." + data + ", " + requestCode);
            // A cancelled pick returns no data Intent, so nothing is done.
            if (data == null) return;

            Bitmap bitmap = null;
            String filePath = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), data.getData());

                // Only 64 pixel wide images that are 64 or 32 high are accepted. For example 64x32
                // goes on to the conversion branch, while 128x128 or 64x48 shows the
                // unsupported-image alert.
                if (bitmap == null || bitmap.getWidth() != 64 || !(bitmap.getHeight() == 64 || bitmap.getHeight() == 32)) {
                    Alert.showErrorMessage(getContext(), null,  getString(R.string.error_create_new_from_photo_not_support_image));
                    return;
                }

                // Clear cache directory
                BitmapUtils.ClearDirectory(BitmapUtils.StoreType.Temp);

                String fileName;
                // A 64x32 image is converted by BitmapUtils.transformTo64 with "STEVE", and the
                // path it returns is used from here on.
                if (bitmap.getHeight() == 32) {
                    Log.d("Transform", "Image transformed to 64-bit format");
                    filePath = BitmapUtils.transformTo64(bitmap, "STEVE");
                } else {
                    // Earlier "TempSkin-" files are removed first, then the new file is named with
                    // the current time in milliseconds, such as "TempSkin-" followed by that
                    // number.
                    BitmapUtils.RemoveFile(BitmapUtils.StoreType.Normal, "TempSkin-");
                    fileName = "TempSkin-" + System.currentTimeMillis();
                    filePath = BitmapUtils.StoreBitmap(bitmap, fileName, BitmapUtils.StoreType.Normal);
                }

                // Check if picked photo has its meta data about pelneDex
                if (Constants.USE_SOURCE_TRACKING) {
                    // When source tracking is on, the picked Uri is resolved to a file path
                    // through the MediaStore DATA column so its metadata can be copied onto the
                    // new skin file.
                    Uri uri = data.getData();
                    String originPath = null;
                    Cursor cursor = null;
                    try {
                        String[] projection = { MediaStore.MediaColumns.DATA };
                        cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                            originPath = cursor.getString(columnIndex);
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        // The cursor is closed in finally, so a failed query or a missing column
                        // does not leave it open.
                        if (cursor != null) cursor.close();
                    }

                    // Metadata is copied only when the content provider gave a file path;
                    // otherwise the skin is kept without it.
                    if (originPath != null) {
                        Logger.W(Logger.getTag(), "MetaTest From Photo : " + originPath + " : " + BitmapUtils.readImageMetadata(originPath));
                        BitmapUtils.writeImageWithMeta(filePath, BitmapUtils.readImageMetadata(originPath));
                    }
                }
                // Any branch that failed to store the bitmap ends here without opening the dialog.
                if (filePath == null) return;
            } catch (IOException e) {
                e.getStackTrace();
                Alert.showErrorMessage(getContext(), null, getString(R.string.error_create_new_from_photo_failed));
                return;
            }

            ((MainActivity)getActivity()).OpenSelectModelDialog(filePath);
        }
    }

    /**
     * Only page 0 supports editing, so any other current page reports false. A failed cast is
     * logged and also yields false.
     */
    public boolean isEditingMode() {
        int currentPage = mViewPager.getCurrentItem();
        if (currentPage == 0) {
            MySkinsPageFragment page = null;
            try {
                page = (MySkinsPageFragment) ((FragmentPagerItemAdapter) mViewPager.getAdapter()).getPage(currentPage);
                return page.isEditing();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Toggles edit mode on the first page; on any other page the call does nothing.
     */
    public void startEditWardrobe() {
        int currentPage = mViewPager.getCurrentItem();
        if (currentPage == 0) {
            MySkinsPageFragment page = null;
            try {
                page = (MySkinsPageFragment) ((FragmentPagerItemAdapter) mViewPager.getAdapter()).getPage(currentPage);
                if (page.isEditing())
                    page.stopEditing();
                else
                    page.startEditing();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    private View.OnClickListener mViewSharedClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.W(Logger.getTag(), "View shared clicked");
            // Switches to the second tab, which exists only when logged in, the only case where
            // this listener is attached.
            if(mViewPager != null){
                mViewPager.setCurrentItem(1);
            }
        }
    };

    private View.OnClickListener mViewFollowersClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.W(Logger.getTag(), "View followers clicked");

            // Opens CommunityActivity as a follower list for the logged-in user; the extras select
            // the view and list type.
            String userId = NetworkManager.instance().getCommunityUserId();

            Intent listIntent = new Intent(getContext(), CommunityActivity.class);
            listIntent.putExtra("EXTRA_USER_ID", userId);
            listIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_USER_LIST");
            listIntent.putExtra("EXTRA_VIEW_USER_LIST_TYPE", "USER_LIST_TYPE_FOLLOWER");

            startActivity(listIntent);
        }
    };

    private View.OnClickListener mViewFollowingClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.W(Logger.getTag(), "View following clicked");
            // Same as the followers button except for the list type extra.
            String userId = NetworkManager.instance().getCommunityUserId();

            Intent listIntent = new Intent(getContext(), CommunityActivity.class);
            listIntent.putExtra("EXTRA_USER_ID", userId);
            listIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_USER_LIST");
            listIntent.putExtra("EXTRA_VIEW_USER_LIST_TYPE", "USER_LIST_TYPE_FOLLOWING");

            startActivity(listIntent);
        }
    };

    private View.OnClickListener mEditProfileClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.W(Logger.getTag(), "Edit profile clicked");
            // No user id is passed; the extras only select the edit-profile view.
            Intent profileIntent = new Intent(getContext(), CommunityActivity.class);
            profileIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_EDIT_PROFILE");

            startActivity(profileIntent);
        }
    };

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Logger.W(Logger.getTag(), "Page selected : " + position);
            // Acts only when the page really changed; mPrePage is updated afterwards either way.
            if (mPrePage != position) {
                ((MainActivity) getActivity()).setWardrobePageChanged(position == 0 ? true : false);
                // Leaving the first page ends its edit mode so it is not left editing while
                // hidden.
                if (position != 0) {
                    MySkinsPageFragment page = null;
                    try {
                        page = (MySkinsPageFragment) ((FragmentPagerItemAdapter) mViewPager.getAdapter()).getPage(0);
                        if(page != null && page.isEditing()){
                            page.stopEditing();
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            }
            mPrePage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Only sets the pager's enabled flag; true disables it and false enables it again.
     */
    public void pagerScrollStop(boolean bStop) {
        if (bStop) {
            mViewPager.setEnabled(false);
        } else {
            mViewPager.setEnabled(true);
        }
    }

    /**
     * Clickable span for one mention or hashtag in the bio, holding the exact text that was
     * matched.
     */
    private class UsernameSpan extends ClickableSpan {
        String clicked;
        public UsernameSpan(String clickedUsername){
            clicked = clickedUsername;
        }

        @Override
        public void onClick(View widget) {
            widget.playSoundEffect(SoundEffectConstants.CLICK);
            Logger.W(Logger.getTag(), "Clicked : " + clicked);

            // '@' is checked before '#', so text containing both opens a profile. replace removes
            // every occurrence of the marker, not just the first.
            if(clicked.contains("@")){
                String userName = clicked.replace("@", "");

                Intent profileIntent = new Intent(mContext, CommunityActivity.class);
                profileIntent.putExtra("EXTRA_USER_NAME", userName);
                profileIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                startActivity(profileIntent);

            }else if(clicked.contains("#")){
                String hashTag = clicked.replace("#", "");

                Intent tagIntent = new Intent(mContext, CommunityActivity.class);
                tagIntent.putExtra("EXTRA_HASHTAG", hashTag);
                tagIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_HASHTAG");
                startActivity(tagIntent);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        }
    }

    /**
     * Renders a profile JSON object into the header. Missing counts stay 0, while a missing
     * "avatar" object throws JSONException, which skips all rendering and saving. A
     * NullPointerException, such as a null data object or getView() returning null after the view
     * is gone, is caught and logged too.
     */
    public void setCommunityDatas(JSONObject data){
        try {
            String userBio = data.optString("bio");
            int shares = 0, followers = 0, following = 0;

            if(data.has("counts")){
                // optInt gives 0 for any count key absent from "counts".
                shares = data.getJSONObject("counts").optInt("skins");
                followers = data.getJSONObject("counts").optInt("followers");
                following = data.getJSONObject("counts").optInt("following");
            }

            JSONObject avatar = data.getJSONObject("avatar");
            String avatarUrl = avatar.optString("url");

            SharedPreferences pref = getContext().
                    getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

            // The avatar URL and bio are stored separately in preferences besides the full JSON
            // saved at the end.
            if(avatarUrl != null){
                pref.edit().putString("PREF_COMMUNITY_USER_AVATAR_URL", avatarUrl).commit();
            }
            if(userBio != null){
                pref.edit().putString("PREF_COMMUNITY_USER_BIO", userBio).commit();
            }

            SimpleDraweeView avatarView = (SimpleDraweeView) getView().findViewById(R.id.community_profile_image);
            AutofitTextView shareView = (AutofitTextView) getView().findViewById(R.id.community_profile_skins);
            AutofitTextView followerView = (AutofitTextView) getView().findViewById(R.id.community_profile_followers);
            AutofitTextView followingView = (AutofitTextView) getView().findViewById(R.id.community_profile_following);
            TextView bioView = (TextView) getView().findViewById(R.id.community_profile_bio);
            // Scrolling is the default movement method; it is replaced below when the bio contains
            // clickable mentions.
            bioView.setMovementMethod(new ScrollingMovementMethod());

            // if tablet, pass false, else pass true
            boolean softBreak = !Application.isTablet(getContext());

            setImageWithInfoForProfile(avatarView, avatarUrl);
            shareView.setText(CommUtils.getCountString(shares, softBreak));
            followerView.setText(CommUtils.getCountString(followers, softBreak));
            followingView.setText(CommUtils.getCountString(following, softBreak));

            if(userBio != null && userBio.length() > 0) {
                bioView.setVisibility(View.VISIBLE);
                if (userBio.contains("@") || userBio.contains("#")) {
                    // Every occurrence of each mention returned by CommUtils.getMentionLists is
                    // searched in the bio text.
                    List<String> matches = CommUtils.getMentionLists(userBio);

                    SpannableString spannable = new SpannableString(userBio);

                    for (String mention : matches) {
                        int index = -1;

                        // The search starts at -1 + 1 = 0 and then resumes one past each hit. For
                        // example, "@bob" in "hi @bob and @bob" is found at 3, then at 12, then
                        // the loop ends on -1.
                        while ((index = userBio.indexOf(mention, index + 1)) != -1) {
                            int originalSize = mention.length();
                            // A span is added only when CommUtils.isContainBreaker accepts the
                            // position just past the match, which is 3 + 4 = 7 for the first hit
                            // above.
                            if (CommUtils.isContainBreaker(userBio, index + originalSize)) {
                                UsernameSpan span = new UsernameSpan(mention);

                                spannable.setSpan(span,
                                        index,
                                        index + originalSize,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                    bioView.setText(spannable);
                    // This movement method makes the spans clickable in place of the scrolling
                    // method set above.
                    bioView.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
                } else {
                    // Html.fromHtml would drop plain newlines, so each one becomes a <br/> tag
                    // before the text is rendered as HTML.
                    String replacedText = userBio.replaceAll("\n", "<br/>");
                    CharSequence fromHtml = Html.fromHtml(replacedText);

                    bioView.setText(fromHtml);
                }
            }else{
                bioView.setVisibility(View.GONE);
            }

            // The JSON is cached only after rendering succeeds; RestorePrevUserInfo reads it on
            // the next start.
            SavePrevUserInfo(data);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Sets the URI, then swaps in a controller whose request carries the resizing postprocessor;
     * passing the old controller lets Fresco reuse it.
     */
    private void setImageWithInfoForProfile(SimpleDraweeView view, String imageUrl){
        Uri linkToImage = Uri.parse(imageUrl);
        view.setImageURI(linkToImage);

        OperationPostprocessorForProfile processor = new OperationPostprocessorForProfile(view, linkToImage.toString());
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(linkToImage).setPostprocessor(processor).build();
        DraweeController controller =
                Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(view.getController())
                        .build();
        view.setController(controller);
    }

    /**
     * Fresco postprocessor that resizes the avatar to a square sized from the screen width and
     * copies it into a bitmap with alpha.
     */
    private class OperationPostprocessorForProfile extends BasePostprocessor {
        private Point mWindowSize;
        private SimpleDraweeView view;
        private String key;

        public OperationPostprocessorForProfile(SimpleDraweeView targetView, String urlKey) {
            // Screen size is read once at construction, which needs the fragment to be attached to
            // an activity.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            mWindowSize = new Point();
            display.getSize(mWindowSize);

            view = targetView;
            key = urlKey;
        }

        @Override
        public String getName() {
            return super.getName();
        }

        @Override
        public CacheKey getPostprocessorCacheKey() {
            // The URL alone is the cache key, so the processed bitmap is cached once per avatar
            // URL.
            return new SimpleCacheKey(key);
        }

        @Override
        public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
            // The side is 20% of the screen width, e.g. 1080 pixels gives a 216x216 bitmap; the
            // source aspect ratio is not kept.
            int size = (int)(mWindowSize.x * 0.20F);
            Bitmap transformedBitmap = Bitmap.createScaledBitmap(sourceBitmap, size, size, false);
            int width = transformedBitmap.getWidth();
            int height = transformedBitmap.getHeight();

            // Pixels are copied one by one into a factory bitmap with alpha. cloneOrNull hands the
            // caller its own reference, and closing the local one in finally leaves only that
            // clone open.
            CloseableReference<Bitmap> ref = bitmapFactory.createBitmap(width, height);
            try {
                Bitmap dstBitmap = ref.get();
                dstBitmap.setHasAlpha(true);

                for (int i = 0; i < width; ++i) {
                    for (int j = 0; j < height; ++j) {
                        dstBitmap.setPixel(i, j, transformedBitmap.getPixel(i, j));
                    }
                }
                return CloseableReference.cloneOrNull(ref);
            } finally {
                CloseableReference.closeSafely(ref);
            }
        }
    }
}

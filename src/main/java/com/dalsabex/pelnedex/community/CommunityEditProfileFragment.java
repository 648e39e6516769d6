/*
 * Lets a signed-in community user edit their email, username, password, bio and avatar, then sends
 * the changes to the server and closes the hosting activity. Page 1 is the form. Page 2 is a grid
 * of candidate avatars loaded from the local wardrobe database or from community lists. A
 * candidate, a cropped photo or the bundled default face is written to a local file whose path,
 * mAvatarImagePath, is what the save sends. When the save action runs on a 128-pixel-wide avatar,
 * SaveProcess first runs a chain on that file: look up its hash on the server, upload it if the
 * server has no copy, poll the server's explicit-content check, and, in non-pro builds, show a
 * rewarded ad. SaveProcess then runs again and sends UpdateUser. The flags mRewardedAdsShown,
 * mRewardedReceived and mExplicitChecked carry the state of this chain between the asynchronous
 * steps. Network calls run on new threads, and their results reach the UI through guiThreadHandler
 * or runOnUiThread.
 */
package com.dalsabex.pelnedex.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.Alert;
import app.util.AssetCopier;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import app.util.FileUtils;
import app.util.JsonUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TrackingManager;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.squareup.otto.Subscribe;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create it through newInstance so the user JSON reaches onCreate in the arguments bundle. The
 * hosting activity can call isFirstPage and setBackPage to step back from the grid to the form.
 */
public class CommunityEditProfileFragment extends Fragment
{
    /**
     * Bundle key shared by newInstance, which writes the JSON string, and onCreate, which reads it
     * back.
     */
    private static final String ARG_USER_DATA = "USER_DATA";
    /**
     * Request code for the gallery chooser opened by openFaceChooserWithPhoto. Its OK result
     * starts the crop screen.
     */
    private static final int REQUEST_PICK_IMAGE = 100;
    /**
     * Request code for MigrateActivity, which is started from the migration dialog. Its OK result
     * reruns updateProvider.
     */
    private static final int REQUEST_MIGRATE_ACCOUNT = 101;

    /**
     * Raw profile JSON passed in at creation. setUserData parses it to fill the form, and null or
     * empty leaves every field blank.
     */
    private String mUserData;

    /**
     * Looked up lazily by showProgress and hideProgress, and also set by InitUI, so either path
     * works once the view exists.
     */
    private View mProgressView;
    /**
     * Container of page 1, the edit form. setPage toggles its visibility against mPage2.
     */
    private ScrollView mPage1;
    private LinearLayout mPage2;

    /**
     * onButtonPressed forwards to this only when it is non-null, and onDetach clears it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Taken from the inflated view in onCreateView. Background callbacks, dialogs and preferences
     * all use it, so none of them can run before the view is created.
     */
    private Context mContext;
    private EditText etEmail;
    private EditText etUsername;
    private EditText etPassword;
    private EditText etBio;
    private SimpleDraweeView ivAvatar;
    private Button btnEditAvatar;

    /**
     * 1 for the form, 2 for the avatar grid. It is read by onCreateOptionsMenu to hide the save
     * action and by setBackPage to step back.
     */
    private int mPage;

    private AvatarGridAdapter mGridViewAdapter;
    /**
     * Grid contents. It holds Bitmap objects when the wardrobe source is selected and URL strings
     * for every other source, so every reader casts according to mSelectedAvatarListFrom.
     */
    private ArrayList mItemList;
    /**
     * Option labels shown in the avatar source dialog, in display order. SelectAvatarFrom indexes
     * it with the clicked list position.
     */
    private ArrayList mAvatarList;
    /**
     * The label of the chosen source. It is compared against localized string resources to decide
     * how items are loaded, drawn and used.
     */
    private String mSelectedAvatarListFrom;
    private DynamicGridView mGridView;

    /**
     * setHasOptionsMenu makes the fragment take part in the options menu, so onCreateOptionsMenu
     * can add the save action.
     */
    public CommunityEditProfileFragment()
    {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param data user data as JSON.
     * @return A new instance of fragment CommunityEditProfileFragment.
     */
    public static CommunityEditProfileFragment newInstance(String data)
    {
        // The JSON text is stored in the arguments bundle rather than a field, so onCreate can
        // read it back through getArguments.
        CommunityEditProfileFragment fragment = new CommunityEditProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Otto subscriber that forwards each ActivityResultEvent posted on the ActivityResultBus into
     * onActivityResult. Results that the activity receives and posts on the bus therefore take the
     * same path as results delivered to the fragment directly.
     */
    private Object mActivityResultSubscriber = new Object()
    {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event)
        {
            final int requestCode = event.getRequestCode();
            final int resultCode = event.getResultCode();
            final Intent data = event.getData();

            onActivityResult(requestCode, resultCode, data);
        }
    };

    @Override
    public void onStart()
    {
        super.onStart();
        // Registration is limited to the started state, so bus events that arrive while the
        // fragment is stopped are not handled here.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    /**
     * Handles results in two independent passes. The crop pass handles the CropImage request code.
     * The second pass handles only REQUEST_MIGRATE_ACCOUNT, REQUEST_PICK_IMAGE and the 9999 code
     * when the result is OK, and only the 9999 code when it is not. For 9999, every outcome either
     * uploads the returned image or dismisses the progress dialog and returns to page 1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.W(Logger.getTag(), "Activity Result..." + data + ", " + requestCode);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK)
            {
                Uri resultUri = result.getUri();

                Hashtable<String, Object> fileInfo = FileUtils.getFileInfo(mContext, resultUri);
                // A null info table or a missing "path" entry means the cropped image could not be
                // resolved to a file path. In that case a toast is shown and nothing else changes.
                if ( fileInfo== null || (String)fileInfo.get("path") == null )
                {
                    Toast.makeText(getActivity(), "Image must be on the local storage", Toast.LENGTH_LONG).show();
                    return;
                }

                String path = (String)fileInfo.get("path");
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Either side above 128 triggers the resize. For example, a 512x300 crop is passed
                // to getResizedBitmap with 128 by 128, while a 100x100 crop is saved as it is.
                // SaveProcess only runs its hash, explicit and ad checks when the saved avatar is
                // exactly 128 wide.
                if ( width > 128 || height > 128 )
                {
                    bitmap = BitmapUtils.getResizedBitmap(bitmap, 128, 128);
                }
                // Every avatar source writes to the same "faces"/"face.png" name in the disk
                // cache. The returned path becomes the file that SaveProcess checks and sends.
                mAvatarImagePath = BitmapUtils.saveBitmapInDiskCache(mContext, "faces", "face.png", bitmap);
                Uri uri = Uri.fromFile(new File(mAvatarImagePath));
                setImageWithInfoForProfile(ivAvatar, uri.toString());

                // A new photo has to pass the ad and explicit checks again, so both results from
                // any earlier avatar are cleared here.
                mRewardedReceived = false;
                mExplicitChecked = false;
                setPage(1);
                Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] selected photo " + mAvatarImagePath + " :: " + bitmap.getWidth() + bitmap.getHeight());
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
            {
                Exception error = result.getError();
                Alert.showErrorMessage(mContext, getString(R.string.error), error.getLocalizedMessage());
                setPage(1);
            }
        }

        if ( resultCode == Activity.RESULT_OK )
        {
            if (requestCode == REQUEST_MIGRATE_ACCOUNT)
            {
                // A migration can change the stored login provider. updateProvider only hides the
                // email and password rows, so rows that are already hidden stay hidden.
                updateProvider();

                // The "USER_DATA" extra is only logged. Its presence is what makes this fragment
                // mark the hosting activity's result as OK; the activity is not finished here.
                String userData = data.getStringExtra("USER_DATA");

                if ( userData != null )
                {
                    Logger.W(Logger.getTag(), "[MIGRATE] " + userData);
                    Logger.W(Logger.getTag(), "[MIGRATE] " + getActivity());

                    getActivity().setResult(Activity.RESULT_OK);
                }
            }
            else if ( requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null )
            {
                // A fixed aspect ratio makes the crop square. The crop screen's result comes back
                // with the CropImage request code and is handled by the first pass above.
                CropImage.activity(data.getData()).setFixAspectRatio(true)
                        .setActivityMenuIconColor(getResources().getColor(R.color.colorAccent))
                        .setActivityTitle("Edit")
                        .start(getContext(), this);
            }
            else if ( requestCode == 9999 )
            {
                if ( data != null && data.getData() != null )
                {
                    upload(data.getData());
                }
                else
                {
                    CommUtils.DismissProgress(getContext());
                    setPage(1);
                }
            }
        }
        else
        {
            if ( requestCode == 9999 )
            {
                CommUtils.DismissProgress(getContext());
                setPage(1);
            }
        }
    }

    /**
     * Resolves the returned URI to a local file on a new thread, then decodes it, shrinks it to
     * 128 by 128 when either side is larger, and saves it as the current avatar file. UI work is
     * posted to the main thread, and each posted block returns early if the fragment is no longer
     * attached to an activity. A URI that resolves to no path shows the change-avatar error alert
     * instead.
     */
    private void upload(final Uri uri)
    {
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                Hashtable<String, Object> fileInfo = FileUtils.getFileInfo(getActivity(), uri);
                String path = (String)fileInfo.get("path");
                if ( path != null )
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    if ( width > 128 || height > 128 )
                    {
                        bitmap = BitmapUtils.getResizedBitmap(bitmap, 128, 128);

                        mAvatarImagePath = BitmapUtils.saveBitmapInDiskCache(mContext, "faces", "face.png", bitmap);
                    }
                    else
                    {
                        mAvatarImagePath = BitmapUtils.saveBitmapInDiskCache(getContext(), "faces", "face.png", bitmap);
                    }
                    // Page 1, the progress dismissal and the preview all touch views, so they run
                    // on the main looper and not on this worker thread.
                    guiThreadHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getActivity() == null) return;

                            setPage(1);
                            CommUtils.DismissProgress(mContext);
                            Uri backgroundUri = Uri.fromFile(new File(mAvatarImagePath));
                            setImageWithInfoForProfile(ivAvatar, backgroundUri.toString());
                        }
                    });
                }
                else
                {
                    guiThreadHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getActivity() == null) return;
                            CommUtils.MakeAlert(mContext, getString(R.string.error_change_avatar));
                        }
                    });
                    return;
                }
            }
        };
        thread.start();
    }

    /**
     * Path of the most recently chosen avatar file. Every avatar source writes it, and SaveProcess
     * sends it. While it is unset or does not decode to a bitmap, SaveProcess skips all avatar
     * checks.
     */
    private String mAvatarImagePath;
    /**
     * Bound to the main looper in onCreate. Worker threads post view updates through it, and
     * checkExplicitImage uses it for delayed retries.
     */
    private Handler guiThreadHandler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Records one view event each time the fragment is created, before any data is read.
        TrackingManager.instance().viewEvent("COMMUNITY_EDIT_PROFILE");

        if (getArguments() != null)
        {
            mUserData = getArguments().getString(ARG_USER_DATA);
        }

        // Created here rather than at field initialization, so it exists before any background
        // work that posts to it can start.
        guiThreadHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View  view = inflater.inflate(R.layout.fragment_community_edit_profile, container, false);
        // The context comes from the inflated view, so mContext is only valid from this point on.
        mContext = view.getContext();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // InitUI needs both getView and getActivity, which are available once the activity has
        // been created.
        InitUI();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The save action exists only on page 1. setPage calls invalidateOptionsMenu, so moving to
        // the grid removes it and coming back restores it.
        if ( mPage > 1 ) return;

        inflater.inflate(R.menu.menu_edit_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Saving goes through SaveProcess, which may first run the avatar checks and only send
            // the update later.
            case R.id.action_save:
            {
                SaveProcess();
                return true;
            }
        }

        return false;
    }

    public void onButtonPressed(Uri uri)
    {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
        Logger.W(Logger.getTag(), "Edit Profile Fragment button pressed." + mListener + " : " + uri);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * True only on the form page. A host can use it to decide whether back should leave the screen
     * or return from the grid.
     */
    public boolean isFirstPage()
    {
        return mPage == 1;
    }

    /**
     * Moves from page 2 to page 1. It does nothing on page 1.
     */
    public void setBackPage()
    {
        if ( mPage == 1 ) return;
        setPage(mPage - 1);
    }

    private void showProgress()
    {
        if ( mProgressView == null)
        {
            mProgressView = getView().findViewById(R.id.progress);
        }

        mProgressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress()
    {
        if ( mProgressView == null)
        {
            mProgressView = getView().findViewById(R.id.progress);
        }

        mProgressView.setVisibility(View.GONE);
    }

    /**
     * The result of the last showRewardedAd call. It is false when no ad could be shown, and
     * SaveProcess then lets the save continue without a reward.
     */
    private boolean mRewardedAdsShown = false;
    /**
     * Set by the ad callbacks, or by SaveProcess when no ad could be shown. It is cleared whenever
     * a new photo is cropped or any check fails.
     */
    private boolean mRewardedReceived = false;
    /**
     * True once the current avatar has passed the hash lookup or the explicit check. SaveProcess
     * waits for it before sending a 128-wide avatar.
     */
    private boolean mExplicitChecked = false;
    /**
     * First step of the avatar check chain. It decodes the file, encodes it losslessly, takes the
     * MD5 of those bytes and asks the server about that hash on a new thread. A file that does not
     * decode ends the chain silently. Failures clear the flags. A count below 1 leads to an
     * upload. Any other successful answer marks the image as checked and reruns SaveProcess.
     */
    private void checkAvatarExist(final String fullPath)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
        if ( bitmap == null )
        {
            Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] exist check.. error image is null");
            return;
        }
        byte[] bytes = CommUtils.convertBitmapToBytesLoseless(bitmap);
        final String imageHash = CommUtils.md5(bytes);

        showProgress();
        Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] exist check.. start " + mRewardedReceived + " :: " + mExplicitChecked);
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                NetworkManager.instance().GetAvatarInfo(imageHash, new NetworkManager.OnCompleteListener()
                {
                    @Override
                    public void onComplete(final boolean bSuccess, final JSONObject object)
                    {
                        guiThreadHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A failed lookup clears both flags, so the next save starts the
                                // whole chain again, including the ad.
                                if ( ! bSuccess )
                                {
                                    hideProgress();
                                    if ( mRewardedReceived ) mRewardedReceived = false;
                                    mExplicitChecked = false;
                                    return;
                                }

                                try
                                {
                                    Map map = JsonUtils.toMap(object.getJSONObject("data"));
                                    Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] exist check.. done " + map);

                                    // With {"count":0} the image is new to the server and is
                                    // uploaded. With {"count":3}, or with no count key, the image
                                    // counts as checked, and the code below reruns the save.
                                    if ( map.containsKey("count") )
                                    {
                                        // Going through String.valueOf lets both a numeric 0 and a
                                        // text "0" parse. A value that is not a number throws and
                                        // is caught below.
                                        int totalSize = Integer.parseInt(String.valueOf(map.get("count")));

                                        if ( totalSize < 1 )
                                        {
                                            // UploadImage shows the progress view again, so the
                                            // view is not hidden before returning here.
                                            UploadImage(fullPath, imageHash);
                                            return;
                                        }
                                    }

                                    hideProgress();
                                    mExplicitChecked = true;
                                    Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] exist check.. exist avatar save process restart");
                                    SaveProcess();
                                }
                                catch ( Exception e )
                                {
                                    e.printStackTrace();
                                    hideProgress();
                                }
                            }
                        });
                    }
                });
            }
        };

        thread.start();

    }

    /**
     * Second step of the chain. It uploads the avatar file to the "faces" area together with its
     * hash, on a new thread. On success it moves to the explicit check with the same hash. On
     * failure it shows a network alert and leaves the flags unchanged.
     */
    private void UploadImage(final String fullPath, final String imageHash)
    {
        showProgress();
        Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] upload image");
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    NetworkManager.instance().UploadMediaForCommunity(fullPath, "faces", imageHash, new NetworkManager.OnCompleteListener()
                    {
                        @Override
                        public void onComplete(final boolean bSuccess, final JSONObject object)
                        {
                            guiThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    hideProgress();
                                    if ( ! bSuccess )
                                    {
                                        CommUtils.MakeNetworkAlert(mContext, object);
                                        return;
                                    }
                                    Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] upload image success..");
                                    checkExplicitImage(imageHash);
                                }
                            });
                        }
                    });
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };

        thread.start();

    }

    /**
     * Last step of the chain. It asks the server whether the image with this hash is explicit. An
     * explicit result opens the warning dialog. A clean result marks the image as checked and may
     * rerun SaveProcess. A pending answer schedules another call of this method. A failure, an
     * exception or an answer with neither key clears both flags.
     */
    private void checkExplicitImage(final String avatarHash)
    {
        showProgress();

        Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] explicit image start..");
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                NetworkManager.instance().GetAvatarImageExplicitWithHash(avatarHash, new NetworkManager.OnCompleteListener()
                {
                    @Override
                    public void onComplete(final boolean bSuccess, final JSONObject object)
                    {
                        guiThreadHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                hideProgress();

                                if ( ! bSuccess )
                                {
                                    CommUtils.MakeNetworkAlert(mContext, object);
                                    mRewardedReceived = false;
                                    mExplicitChecked = false;
                                    return;
                                }

                                try
                                {
                                    Map map = JsonUtils.toMap(object.getJSONObject("data"));

                                    Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] explicit image done.." + map);

                                    if ( map.containsKey("is_explicit") )
                                    {
                                        hideProgress();
                                        // The value is cast directly to Boolean. A value of
                                        // another type throws ClassCastException, which the catch
                                        // below handles by clearing the flags.
                                        boolean bExplicit = (Boolean) map.get("is_explicit");

                                        Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] check explicit image " + avatarHash + " : " + bExplicit);
                                        if ( bExplicit )
                                        {
                                            mExplicitChecked = false;
                                            openExplicitDialog();
                                        }
                                        else
                                        {
                                            mExplicitChecked = true;
                                            // Pro builds have no ad step, so a clean image goes
                                            // straight back to SaveProcess.
                                            if ( Constants.PRO_VERSION )
                                            {
                                                SaveProcess();
                                            }
                                            else
                                            {
                                                // The save reruns when no ad was shown, or when the
                                                // ad was shown and the reward has arrived. If the ad
                                                // is shown but no reward has arrived yet, nothing
                                                // happens here, and the ad's onComplete callback
                                                // reruns the save once it reports a reward.
                                                if ( (mRewardedAdsShown && mRewardedReceived) || ! mRewardedAdsShown)
                                                {
                                                    Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] IS Shown ADS??" + mRewardedAdsShown + " : " + mRewardedReceived);
                                                    SaveProcess();
                                                }
                                            }
                                        }
                                    }
                                    else if ( map.containsKey("pending") && (Boolean)map.get("pending") )
                                    {
                                        Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] check explicit image " + avatarHash + " : pending..");
                                        // the check is still running on the server, ask again shortly
                                        guiThreadHandler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] check explicit image " + avatarHash + " : pending.. after 2 seconds");
                                                checkExplicitImage(avatarHash);
                                            }
                                        }, 1000 * 2);
                                    }
                                    else
                                    {
                                        // An answer with neither key counts as a failed check.
                                        // Clearing both flags makes the next save start over.
                                        mRewardedReceived = false;
                                        mExplicitChecked = false;
                                        hideProgress();
                                    }
                                }
                                catch ( Exception e )
                                {
                                    mRewardedReceived = false;
                                    mExplicitChecked = false;
                                    e.printStackTrace();
                                    hideProgress();
                                }
                            }
                        });

                    }
                });
            }
        };

        thread.start();
    }

    /**
     * Email-login accounts go to the migration dialog. Any other provider goes straight to the
     * photo picker.
     */
    private void checkProfileFromPhotoEnable()
    {
        if ( ! isUserAllowChangeAvatarFromPhoto() )
        {
            openMigrationDialog();
            return;
        }

        openFaceChooserWithPhoto();
    }

    /**
     * A chooser over ACTION_GET_CONTENT for any image type. The picked URI comes back under
     * REQUEST_PICK_IMAGE.
     */
    private void openFaceChooserWithPhoto()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), REQUEST_PICK_IMAGE);
    }

    /**
     * A stored flag that defaults to false. It decides whether the photo option is listed at all,
     * and whether the migration dialog's yes button does anything.
     */
    private boolean isAllowChangeAvatarFromPhoto()
    {
        SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        return pref.getBoolean("allow_avatar_from_photos", false);
    }

    /**
     * Compares case-insensitively against "email". A missing provider reads as the empty string,
     * which counts as allowed.
     */
    private boolean isUserAllowChangeAvatarFromPhoto()
    {
        SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        return ! pref.getString("PREF_COMMUNITY_LOGIN_PROVIDER", "").equalsIgnoreCase("email");
    }

    /**
     * Full-screen and non-cancelable, so the dismiss button is the only way out. That button
     * clears both flags, so the same image would go through the whole chain again on the next
     * save.
     */
    private void openExplicitDialog()
    {
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LayoutInflater inflater = getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_may_explicit, null);
        dialog.setContentView(v);

        dialog.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mExplicitChecked = false;
                mRewardedReceived = false;
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Offers account migration to email-login users who pick the photo option. When the allow flag
     * is false, the yes button returns early and the dialog stays open until no is pressed.
     */
    private void openMigrationDialog()
    {
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LayoutInflater inflater = getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_migration_need, null);
        dialog.setContentView(v);

        dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if ( ! isAllowChangeAvatarFromPhoto() ) return;

                Intent intent = new Intent(mContext, MigrateActivity.class);
                intent.putExtra("TITLE", "Account Migration");
                startActivityForResult(intent, REQUEST_MIGRATE_ACCOUNT);
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Becomes true on the first edit to any of the four text fields, and then stays true.
     */
    private boolean bDataChanged = false;
    /**
     * Saves the profile. For a decodable avatar exactly 128 pixels wide, it first runs the ad gate
     * and the hash/explicit chain, and those steps call this method again once they pass. After
     * that, it sends username, password, avatar path, an empty social map, bio and email through
     * UpdateUser on a new thread. On success it copies the returned avatar URL, bio, username and
     * the whole data object into preferences, then finishes the activity.
     */
    private void SaveProcess()
    {
        final String saved_email_address = etEmail.getText().toString();
        final String saved_username = etUsername.getText().toString();
        // An empty password field is sent as null. Any other text is sent as typed.
        final String saved_password = (etPassword.getText().toString() != null && etPassword.getText().toString().length() != 0)
                ? etPassword.getText().toString() : null;
        final String saved_bio = etBio.getText().toString();

        Bitmap bitmap = BitmapFactory.decodeFile(mAvatarImagePath);

        if ( bitmap != null )
        {
            Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] ADS check image size " + bitmap.getWidth() + " rewarded :: " + mRewardedReceived);

            // Trace for a fresh 128-wide avatar in a non-pro build: the ad is requested and, since
            // nothing is checked yet, the chain starts. When the chain calls back with the image
            // checked and an ad still showing, this returns and waits. The ad's onComplete then
            // reruns the save with the reward set. Once the reward is set, this block is skipped.
            if ( ! Constants.PRO_VERSION && bitmap.getWidth() == 128 && ! mRewardedReceived )
            {
                mRewardedAdsShown = AdsManager.instance().showRewardedAd(mContext, new AdsManager.RewardComplete()
                {
                    @Override
                    public void onRewarded(int reward)
                    {
                        Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] ADS check rewarded..");
                        mRewardedReceived = true;
                    }

                    @Override
                    public void onComplete(boolean rewarded)
                    {
                        Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] ADS check closed " + rewarded);
                        // The reward state is taken from the callback argument. The save reruns
                        // here only if the check chain has already finished. Otherwise the chain
                        // reruns it when the check completes.
                        mRewardedReceived = rewarded;
                        if ( mRewardedReceived )
                        {
                            Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] ADS check closed explicit checked " + mExplicitChecked);
                            if ( mExplicitChecked ) SaveProcess();
                        }
                    }
                });

                if ( ! mExplicitChecked )
                {
                    checkAvatarExist(mAvatarImagePath);
                    return;
                }
                else
                {
                    if ( mRewardedAdsShown )
                    {
                        Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] ADS check shown");
                        return;
                    }
                    else
                    {
                        Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] ADS check not shown.. continue..");
                        // No ad could be shown, so the reward is treated as received and the user
                        // is not blocked from saving.
                        mRewardedReceived = true;
                    }
                }
            }

            // Pro builds, and saves that already have the reward, still need the hash and explicit
            // checks for a 128-wide avatar before anything is sent.
            if ( bitmap.getWidth() == 128 && ! mExplicitChecked )
            {
                checkAvatarExist(mAvatarImagePath);
                return;
            }

            Logger.W(Logger.getTag(), "[EDIT PROFILE IMAGE] change avatar real " + mRewardedReceived + " :: " + mExplicitChecked + " :: " + bitmap.getWidth());
        }

        // This dialog stays up until the UpdateUser callback dismisses it.
        CommUtils.MakeProgress(mContext, getString(R.string.progress_processing));

        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                HashMap<String, Object> social_networks = new HashMap<>();
                String fullPath = mAvatarImagePath;

                Logger.W(Logger.getTag(), "Face image saved path : " + fullPath);

                NetworkManager.instance().UpdateUser(saved_username, saved_password, fullPath, social_networks, -1, saved_bio, saved_email_address, new NetworkManager.OnCompleteListener()
                {
                    @Override
                    public void onComplete(boolean bSuccess, JSONObject object)
                    {
                        CommUtils.DismissProgress(mContext);

                        if (!bSuccess)
                        {
                            CommUtils.MakeNetworkAlert(mContext, object);
                            return;
                        }

                        Logger.W(Logger.getTag(), "Update Profile : " + object);
                        try
                        {
                            SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                            // A response without an avatar object leaves the stored avatar URL as
                            // it was.
                            JSONObject val = object.getJSONObject("data").optJSONObject("avatar");
                            if ( val != null )
                            {
                                String avatarUrl = val.optString("url");
                                pref.edit().putString("PREF_COMMUNITY_USER_AVATAR_URL", avatarUrl).commit();
                            }

                            String bio = object.getJSONObject("data").optString("bio");
                            if ( bio != null )
                            {
                                pref.edit().putString("PREF_COMMUNITY_USER_BIO", bio).commit();
                            }
                            pref.edit().putString("PREF_COMMUNITY_USER_NAME", object.getJSONObject("data").optString("username")).commit();
                            // The whole data object is stored as JSON text, while the username,
                            // bio and avatar URL are also stored under their own keys.
                            String info = object.optString("data");
                            pref.edit().putString("PREF_COMMUNITY_USER_INFO", info).commit();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        if (getActivity() != null)
                        {
                            // Finishing runs on the UI thread and is skipped when the fragment has
                            // already left its activity. Constants.bUpdatedProfile is set before
                            // the finish.
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Constants.bUpdatedProfile = true;
                                    if (getActivity() != null)
                                    {
                                        getActivity().finish();
                                    }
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
     * Wires up the form. The pages are looked up first because setPage(1) toggles them and
     * rebuilds the grid. The text watchers are attached before setUserData appends the stored
     * values. updateProvider hides the email and password rows for non-email logins, and the
     * progress view starts hidden.
     */
    private void InitUI()
    {
        try
        {
            // The title is set only when the fragment is hosted by CommunityActivity.
            if ( getActivity() != null && getActivity() instanceof CommunityActivity)
            {
                ((CommunityActivity)getActivity()).setTitle(getString(R.string.action_edit_profile));
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        mPage1 = (ScrollView) getView().findViewById(R.id.edit_profile_page_1);
        mPage2 = (LinearLayout) getView().findViewById(R.id.edit_profile_page_2);

        setPage(1);

        ivAvatar = (SimpleDraweeView) getView().findViewById(R.id.edit_profile_avatar);
        btnEditAvatar = (Button) getView().findViewById(R.id.edit_profile_edit_avatar);
        btnEditAvatar.setOnClickListener(mAvatarChangeClicked);
        etEmail = (EditText)getView().findViewById(R.id.et_email);
        etUsername = (EditText)getView().findViewById(R.id.et_username);
        etPassword = (EditText)getView().findViewById(R.id.et_password);
        etBio = (EditText)getView().findViewById(R.id.et_bio);

        etEmail.addTextChangedListener(mTextWatcher);
        etUsername.addTextChangedListener(mTextWatcher);
        etPassword.addTextChangedListener(mTextWatcher);
        etBio.addTextChangedListener(mTextWatcher);

        updateProvider();
        setUserData();

        mProgressView = getView().findViewById(R.id.progress);
        mProgressView.setVisibility(View.GONE);
    }

    /**
     * Hides the email and password rows unless the stored login provider is "email", compared
     * case-insensitively. It never makes the rows visible again.
     */
    private void updateProvider()
    {
        SharedPreferences pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        if ( ! pref.getString("PREF_COMMUNITY_LOGIN_PROVIDER", "").equalsIgnoreCase("email") )
        {
            getView().findViewById(R.id.email_layer).setVisibility(View.GONE);
            getView().findViewById(R.id.password_layer).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the form from the stored JSON. "username" is required: if it is missing, getString
     * throws before anything is filled. "avatar" must be an object: if it is missing, the text
     * fields are already filled when the exception stops the avatar preview.
     */
    private void setUserData()
    {
        if ( mUserData == null || mUserData.length() == 0 )
        {
            Logger.W(Logger.getTag(), "No data....");
            return;
        }

        try
        {
            JSONObject info = new JSONObject(mUserData);
            String username = info.getString("username");
            String email = info.optString("email");
            String bio = info.optString("bio");

            if ( ! info.isNull("settings") && ! info.getJSONObject("settings").isNull("notifications") )
            {
                try
                {
                    boolean nLikeCount = info.getJSONObject("settings").getJSONObject("notifications").optBoolean("likes");
                    boolean nCommentCount = info.getJSONObject("settings").getJSONObject("notifications").optBoolean("comments");
                    boolean nFollowingCount = info.getJSONObject("settings").getJSONObject("notifications").optBoolean("followers");
                    try
                    {
                        boolean nMessengerCount = info.getJSONObject("settings").getJSONObject("notifications").optBoolean("messenger");
                    }
                    catch (NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (JSONException e)
                {
                    int nLikeCount = info.getJSONObject("settings").getJSONObject("notifications").optInt("likes");
                    int nCommentCount = info.getJSONObject("settings").getJSONObject("notifications").optInt("comments");
                    int nFollowingCount = info.getJSONObject("settings").getJSONObject("notifications").optInt("followers");
                    try
                    {
                        int nMessengerCount = info.getJSONObject("settings").getJSONObject("notifications").optInt("messenger");
                    }
                    catch (NullPointerException ee)
                    {
                        ee.printStackTrace();
                    }
                }
            }

            // append adds to whatever text the fields already hold. optString supplies an empty
            // string for a missing email or bio.
            etEmail.append(email);
            etUsername.append(username);
            if(bio != null)
            {
                etBio.append(bio);
            }

            String avatarUrl = info.getJSONObject("avatar").optString("url");
            if ( avatarUrl != null )
            {
                setImageWithInfoForProfile(ivAvatar, avatarUrl);
            }

            Logger.W(Logger.getTag(), "Info : " + info);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes every cached entry for the URI from Fresco's pipeline, so the next load reads the
     * source again.
     */
    private void frescoCacheEvict(Uri uri)
    {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();

        imagePipeline.evictFromCache(uri);
    }

    /**
     * Shows an image in a drawee view through a postprocessor that squares it to a fifth of the
     * window width. The cache is evicted first because every avatar source writes the same
     * "face.png" file, so the URI would otherwise still show the previous image. The view's old
     * controller is passed on for reuse.
     */
    private void setImageWithInfoForProfile(SimpleDraweeView ivAuthorIcon, String url)
    {
        final Uri uri = Uri.parse(url);
        frescoCacheEvict(uri);
        ivAuthorIcon.setImageURI(uri);

        Postprocessor postprocessor = new OperationPostprocessorForProfile(ivAuthorIcon, uri.toString());
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setPostprocessor(postprocessor)
                .build();
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(ivAuthorIcon.getController())
                .build();
        ivAuthorIcon.setController(controller);
    }

    private View.OnClickListener mAvatarChangeClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Logger.W(Logger.getTag(), "Avatar change");
            OpenSelectAvatarOption();
        }
    };

    /**
     * Marks the form as changed whenever a compound button it is attached to is toggled.
     */
    private CompoundButton.OnCheckedChangeListener mChangedListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            bDataChanged = true;
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        // Any edit to email, username, password or bio marks the form as changed.
        @Override
        public void afterTextChanged(Editable editable)
        {
            if ( ! bDataChanged )
                bDataChanged = true;
        }
    };

    /**
     * The avatar source options in display order, with cancel last. OpenSelectAvatarOption leaves
     * out the photo entry when photos are not allowed.
     */
    private static int[] selectAvatarOptions()
    {
        return new int[]
            {
                R.string.dialog_edit_profile_avatar_from_wardrobe,
                R.string.dialog_edit_profile_avatar_from_popular,
                R.string.dialog_edit_profile_avatar_from_shared,
                R.string.dialog_edit_profile_avatar_from_liked,
                R.string.dialog_edit_profile_avatar_from_photo,
                R.string.dialog_edit_profile_avatar_to_default,
                R.string.dialog_edit_profile_avatar_cancel
            };
    }

    /**
     * Swaps page visibility for 1 or 2. Other values change no visibility but are still stored.
     * Every call rebuilds the grid with a new empty item list and adapter, so items must be loaded
     * after this call. The options menu is invalidated so the save action matches the page.
     */
    private void setPage(int page)
    {
        if ( page == 1 )
        {
            mPage1.setVisibility(View.VISIBLE);
            mPage2.setVisibility(View.GONE);
        }
        else if ( page == 2 )
        {
            mPage1.setVisibility(View.GONE);
            mPage2.setVisibility(View.VISIBLE);
        }

        mPage = page;

        InitGridView();

        getActivity().invalidateOptionsMenu();
    }


    private AdapterView.OnItemClickListener mCustomListItemSelectedListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The dialog comes from the tag that OpenSelectAvatarOption put on the list. It is
            // dismissed whichever list was clicked.
            Dialog dialog = (Dialog)parent.getTag();
            Logger.W(Logger.getTag(), "Parent " + parent + ", " + id );
            if ( parent.getId() == R.id.list_avatar_from )
            {
                SelectAvatarFrom(position);
            }

            dialog.dismiss();
        }
    };

    /**
     * Maps a clicked option to its label and compares labels rather than positions, so a hidden
     * photo entry does not shift the meaning of later rows. Cancel does nothing. setPage(2) runs
     * before the source is recorded and loaded, because it resets the grid list that
     * RefreshAvatarData fills.
     */
    private void SelectAvatarFrom(int position)
    {
        if (mAvatarList == null) return;

        String selectedFrom = mAvatarList.get(position).toString();

        if ( selectedFrom.equals( getString(R.string.dialog_edit_profile_avatar_cancel)) )
        {
            // cancel done
            return;
        }

        setPage(2);
        mSelectedAvatarListFrom = (String)mAvatarList.get(position);
        RefreshAvatarData();
    }

    /**
     * Loads the grid for the chosen source. The wardrobe loads synchronously from the local
     * database. Popular, shared and liked load from the network on a new thread. The photo and
     * default options load no grid: they set the avatar or open the picker, then return to page 1.
     */
    private void RefreshAvatarData()
    {
        if (mItemList != null)
        {
            mItemList.clear();
        }
        else
        {
            mItemList = new ArrayList<String>();
        }

        if ( mSelectedAvatarListFrom.equals( getString( R.string.dialog_edit_profile_avatar_from_wardrobe )))
        {
            // from wardrobe
            List list = DatabaseManager.instance().GetWardrobeAvatars();
            if ( list != null && list.size() > 0 )
            {
                mItemList.addAll(list);
            }

            RefreshAvatarList();
        }
        else
        {
            CommUtils.MakeProgress(getContext(), getString(R.string.progress_loading));

            NetworkManager.COMM_TYPE type = null;
            String userId = null;
            String cursor = null;
            if ( mSelectedAvatarListFrom.equals( getString( R.string.dialog_edit_profile_avatar_from_popular)) )
            {
                type = NetworkManager.COMM_TYPE.POPULAR;
                // The popular list starts at cursor "0" with no user id. The shared list passes
                // the community user id and no cursor. Both go through the same GetCommunitySkins
                // call below, with page 0.
                cursor = "0";
            }
            else if ( mSelectedAvatarListFrom.equals( getString( R.string.dialog_edit_profile_avatar_from_shared)) )
            {
                type = NetworkManager.COMM_TYPE.PROFILE;
                userId = NetworkManager.instance().getCommunityUserId();
            }
            else if ( mSelectedAvatarListFrom.equals( getString( R.string.dialog_edit_profile_avatar_from_liked)) )
            {
                // liked from community user id.
                final String fUserId = NetworkManager.instance().getCommunityUserId();
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        NetworkManager.instance().GetCommunitySkinsUserLiked(fUserId, null, new NetworkManager.OnCompleteListener()
                        {
                            @Override
                            public void onComplete(boolean bSuccess, JSONObject result)
                            {
                                if (!bSuccess)
                                {
                                    // A failed liked-list request dismisses the progress dialog
                                    // and shows a network alert, and the grid stays empty.
                                    CommUtils.DismissProgress(getContext());
                                    CommUtils.MakeNetworkAlert(getContext(), result);
                                    return;
                                }

                                Logger.W(Logger.getTag(), "Liked Skin : " + result);

                                ParsingAvatarData(result);
                                RefreshAvatarList();
                            }
                        });
                    }
                };
                thread.start();
                return;
            }
            else if ( mSelectedAvatarListFrom.equals( getString( R.string.dialog_edit_profile_avatar_from_photo ) ) )
            {
                // The picker or the migration dialog opens only when storage permission is already
                // held. Either way, the progress dialog is dismissed and the form is shown again
                // at once.
                if ( FileUtils.ensureStoragePermission(getActivity()) )
                {
                    checkProfileFromPhotoEnable();
                    CommUtils.DismissProgress(getContext());
                    setPage(1);
                }
                else
                {
                    CommUtils.DismissProgress(getContext());
                    setPage(1);
                }
                return;
            }
            else if ( mSelectedAvatarListFrom.equals( getString( R.string.dialog_edit_profile_avatar_to_default ) ) )
            {
                // Copies the bundled default face out of the assets, and the copy becomes the
                // current avatar file.
                mAvatarImagePath = AssetCopier.copyAssetToFiles(mContext, "faces/default_face.png");
                Uri uri = Uri.fromFile(new File(mAvatarImagePath));
                setImageWithInfoForProfile(ivAvatar, uri.toString());
                CommUtils.DismissProgress(getContext());
                setPage(1);
                return;
            }

            SharedPreferences pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            // The stored username is sent along with the list request. It is null when none has
            // been stored.
            final String userName = pref.getString("PREF_COMMUNITY_USER_NAME", null);

            final NetworkManager.COMM_TYPE fType = type;
            final String fUserId = userId;
            final String fCursor = cursor;
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    NetworkManager.instance().GetCommunitySkins(fUserId, userName, fType, 0, fCursor, new NetworkManager.OnCompleteListener()
                    {
                        @Override
                        public void onComplete(boolean bSuccess, JSONObject result)
                        {
                            if (!bSuccess)
                            {
                                // A failed request only dismisses the progress dialog, and the
                                // grid stays as setPage left it, empty.
                                CommUtils.DismissProgress(getContext());
                                return;
                            }

                            Logger.W(Logger.getTag(), "Get Skin result  : " + result);

                            ParsingAvatarData(result);
                            RefreshAvatarList();
                        }
                    });
                }
            };
            thread.start();
        }
    }

    /**
     * Appends the "url" of each object in the response's "data" array to mItemList. A bad entry
     * stops the loop, but URLs already added stay. For example, if the second of three entries has
     * no url, only the first is kept.
     */
    private void ParsingAvatarData(JSONObject result)
    {
        try
        {
            JSONArray items = result.getJSONArray("data");
            for (int i = 0; i < items.length(); i++)
            {
                String url = items.getJSONObject(i).getString("url");
                mItemList.add(url);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies mItemList into a new list for the adapter on the UI thread, then refreshes the grid.
     * With no activity, it only dismisses the progress dialog.
     */
    private void RefreshAvatarList()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    CommUtils.DismissProgress(getContext());
                    if (mGridViewAdapter != null)
                    {
                        ArrayList list = new ArrayList<>();
                        list.addAll(mItemList);
                        mGridViewAdapter.set(list);
                        mGridViewAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        else
        {
            CommUtils.DismissProgress(getContext());
        }
    }

    /**
     * Sets the column count from Application.getColumnCount. Every call replaces mItemList and the
     * adapter, so items loaded before a call are dropped from the grid.
     */
    private void InitGridView()
    {
        mGridView = (DynamicGridView) getView().findViewById(R.id.grid_items);
        int numColumns = Application.getColumnCount(getContext());

        mGridView.setEditModeEnabled(false);
        mGridView.setNumColumns(numColumns);
        mItemList = new ArrayList<>();

        mGridViewAdapter = new AvatarGridAdapter(getContext(), mItemList, numColumns);
        mGridView.setAdapter(mGridViewAdapter);
        mGridView.setOnItemClickListener(mItemClickListener);
    }


    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Clicks past the end of the list are ignored.
            if ( position >= mItemList.size() )
            {
                return;
            }

            // Wardrobe items are Bitmaps and are saved straight to the avatar file. They are not
            // reshaped with MakeAvatarImage the way downloaded skins are.
            if ( mSelectedAvatarListFrom.equals( getString( R.string.dialog_edit_profile_avatar_from_wardrobe )))
            {
                Bitmap bitmap = (Bitmap)mItemList.get(position);

                Logger.W(Logger.getTag(), "Avatar image clicked : " + bitmap.getWidth());
                mAvatarImagePath = BitmapUtils.saveBitmapInDiskCache(getContext(), "faces", "face.png", bitmap);
                Uri uri = Uri.fromFile(new File(mAvatarImagePath));
                setImageWithInfoForProfile(ivAvatar, uri.toString());
                setPage(1);
            }
            else
            {
                final String avatarUrl = (String)mItemList.get(position);
                Logger.W(Logger.getTag(), "Avatar clicked : " + avatarUrl);

                final NetworkManager httpManager = NetworkManager.instance();
                // The skin is downloaded, turned into an avatar image and saved. A null path means
                // the download or save failed, and page 1 is not shown.
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        // This runs on a worker thread because it downloads. The decoded skin goes
                        // through MakeAvatarImage before it is saved.
                        Bitmap bitmap = BitmapFactory.decodeFile(httpManager.SkinDownloadToCacheFromUrl(mContext, avatarUrl));
                        final String path = bitmap == null ? null
                                : BitmapUtils.saveBitmapInDiskCache(mContext, "faces", "face.png", BitmapUtils.MakeAvatarImage(bitmap));
                        guiThreadHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // If the fragment has left its activity, the result is dropped
                                // without changing mAvatarImagePath.
                                if (getActivity() == null) return;
                                mAvatarImagePath = path;
                                if ( mAvatarImagePath == null )
                                {
                                    Toast.makeText(getContext(), getString(R.string.error_download_failed), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Uri uri = Uri.fromFile(new File(mAvatarImagePath));
                                setImageWithInfoForProfile(ivAvatar, uri.toString());
                                setPage(1);
                            }
                        });
                    }
                };
                thread.start();
            }
        }
    };

    /**
     * Rebuilds the source labels on each open, leaving out the photo option unless the allow flag
     * is set. It then shows them in a dialog sized to its content width.
     */
    private void OpenSelectAvatarOption()
    {
        mAvatarList = new ArrayList<String>();

        int[] options = selectAvatarOptions();
        for (int nOption : options)
        {
            if ( nOption == R.string.dialog_edit_profile_avatar_from_photo && ! isAllowChangeAvatarFromPhoto() )
            {
                continue;
            }

            mAvatarList.add(getString(nOption));
        }

        final Dialog dialog = new Dialog(getContext());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_profile_avatar_select, null));

        ListView lv = (ListView) dialog.findViewById(R.id.list_avatar_from);
        CustomListAdapter adapter = new CustomListAdapter(getContext(), R.layout.item_list_create_new, mAvatarList);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(mCustomListItemSelectedListener);

        // the item click listener dismisses the dialog through this tag
        lv.setTag(dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        dialog.show();
    }

    /**
     * Draws each source label in an item_list_create_new row, reusing recycled rows through a
     * ViewHolder kept in the view tag.
     */
    private class CustomListAdapter extends ArrayAdapter<String>
    {
        public CustomListAdapter(Context context, int resId, List<String> list)
        {
            super(context, resId, list);
            // This sets the adapter's own mContext field, declared at the end of this class, and
            // not the fragment's field of the same name.
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_list_create_new, parent, false);

                holder = new ViewHolder();
                holder.tvTitle = (TextView)convertView.findViewById(R.id.list_item_text);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            String strTitle = getItem(position);
            holder.tvTitle.setText(strTitle);

            return convertView;
        }

        private Context mContext;
    }

    /**
     * Grid adapter whose cell size is the display width divided by the column count. For example,
     * a width of 1080 with 4 columns gives 270-pixel cells. Wardrobe bitmaps are scaled to that
     * square directly, and URLs are loaded through Fresco at that size.
     */
    private class AvatarGridAdapter extends BaseDynamicGridAdapter
    {
        private int mScaledSize;

        public AvatarGridAdapter(Context context, List<?> items, int columnCount)
        {
            super(context, items, columnCount);

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point initSize = new Point();
            display.getSize(initSize);
            mScaledSize = initSize.x / columnCount;
        }

        @Override
        public View getView(int position, View view, final ViewGroup parent)
        {
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater)getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_avatar, parent, false);

                AvatarViewHolder holder = new AvatarViewHolder();
                holder.image = (SimpleDraweeView) view.findViewById(R.id.avatar_image);
                view.setTag(holder);
            }
            // A position past the end of the list returns the inflated cell without setting an
            // image.
            if ( mItemList.size() <= position )
            {
            }
            else
            {
                AvatarViewHolder holder = (AvatarViewHolder) view.getTag();
                SimpleDraweeView imageView = holder.image;
                if ( mSelectedAvatarListFrom.equals( getString( R.string.dialog_edit_profile_avatar_from_wardrobe )))
                {
                    Bitmap bitmap = (Bitmap) getItem(position);
                    // Scaling ignores the bitmap's aspect ratio and fills the whole square cell.
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, mScaledSize, mScaledSize, false);
                    imageView.setImageBitmap(resizedBitmap);
                }
                else
                {
                    String url = (String) getItem(position);
                    setImageWithInfoForProfile(imageView, url);
                }
            }

            return view;
        }

        /**
         * Unlike the fragment's version, this does not evict the cache, and it asks Fresco to
         * decode at the cell size through ResizeOptions.
         */
        private void setImageWithInfoForProfile(SimpleDraweeView ivAuthorIcon, String url)
        {
            final Uri uri = Uri.parse(url);
            ivAuthorIcon.setImageURI(uri);

            Postprocessor postprocessor = new OperationPostprocessorForProfile(ivAuthorIcon, uri.toString());
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setPostprocessor(postprocessor)
                    .setResizeOptions(new ResizeOptions(mScaledSize, mScaledSize))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(ivAuthorIcon.getController())
                    .build();
            ivAuthorIcon.setController(controller);
        }

        /**
         * Grid postprocessor. It reshapes each source with MakeAvatarImage and scales the result
         * to a square of the cell size, capped at 200. The cache key is the image URL, so Fresco
         * keeps one processed result per URL.
         */
        private class OperationPostprocessorForProfile extends BasePostprocessor
        {
            private String key;
            private SimpleDraweeView view;

            public OperationPostprocessorForProfile(SimpleDraweeView view, String key)
            {
                // When the fragment is not attached to an activity, the view and key are left
                // unset.
                if ( getActivity() == null ) return;
                this.view = view;
                this.key = key;
            }

            @Override
            public String getName()
            {
                return super.getName();
            }

            @Override
            public CacheKey getPostprocessorCacheKey()
            {
                return new SimpleCacheKey(key);
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory)
            {
                Bitmap bitmap = BitmapUtils.MakeAvatarImage(sourceBitmap);

                // A 270-pixel cell is capped to 200, while a 180-pixel cell stays 180.
                int width = mScaledSize;
                if ( width > 200 ) width = 200;
                Bitmap dest = Bitmap.createScaledBitmap(bitmap, width, width, false);

                // The pixels are copied into a pipeline-owned bitmap with alpha enabled.
                // cloneOrNull returns a separate reference for the caller, and the finally block
                // closes this method's own reference, so only the returned reference keeps the
                // bitmap alive.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(dest.getWidth(), dest.getHeight());
                try
                {
                    Bitmap destBitmap = bitmapRef.get();
                    destBitmap.setHasAlpha(true);
                    for ( int w = 0; w < dest.getWidth(); w ++ )
                    {
                        for ( int h = 0; h < dest.getHeight(); h++ )
                        {
                            destBitmap.setPixel(w, h, dest.getPixel(w, h));
                        }
                    }
                    return CloseableReference.cloneOrNull(bitmapRef);
                }
                finally
                {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }

        }
    }

    /**
     * Holds the drawee view of one grid cell in the cell's tag, so a recycled cell skips
     * findViewById.
     */
    static class AvatarViewHolder
    {
        public SimpleDraweeView image;
    }

    /**
     * Postprocessor for the fragment's own image loads. Unlike the grid version, it does not apply
     * MakeAvatarImage, and its size comes from the window width captured in the constructor.
     */
    private class OperationPostprocessorForProfile extends BasePostprocessor
    {
        private String key;
        private SimpleDraweeView view;
        private Point mWindowSize;

        public OperationPostprocessorForProfile(SimpleDraweeView view, String key)
        {
            // When the fragment is not attached to an activity, mWindowSize stays unset along with
            // the view and key.
            if ( getActivity() == null ) return;

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            mWindowSize = new Point();
            display.getSize(mWindowSize);

            this.view = view;
            this.key = key;
        }

        @Override
        public String getName()
        {
            return super.getName();
        }

        @Override
        public CacheKey getPostprocessorCacheKey()
        {
            return new SimpleCacheKey(key);
        }

        @Override
        public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory)
        {
            // square of a fifth of the window width
            int length = (int)(mWindowSize.x * 0.2f);
            // For a 1080-pixel-wide window the length is 216, so the result is 216 by 216 whatever
            // the source's shape.
            Bitmap dest = Bitmap.createScaledBitmap(sourceBitmap, length, length, false);

            // The copy into a pipeline bitmap and the reference handling follow the grid
            // postprocessor: the returned clone owns the result, and the local reference is
            // closed.
            CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(dest.getWidth(), dest.getHeight());
            try
            {
                Bitmap destBitmap = bitmapRef.get();
                destBitmap.setHasAlpha(true);
                for ( int w = 0; w < dest.getWidth(); w ++ )
                {
                    for ( int h = 0; h < dest.getHeight(); h++ )
                    {
                        destBitmap.setPixel(w, h, dest.getPixel(w, h));
                    }
                }
                return CloseableReference.cloneOrNull(bitmapRef);
            }
            finally
            {
                CloseableReference.closeSafely(bitmapRef);
            }
        }

    }

    /**
     * Caches the text view of each recycled source row for CustomListAdapter.
     */
    private static class ViewHolder
    {
        public TextView tvTitle;
    }
}

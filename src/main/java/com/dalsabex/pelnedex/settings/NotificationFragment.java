/*
 * Lets the user view and change four notification switches (likes, comments, followers, messenger)
 * and save them to the server. The user's JSON arrives as a fragment argument. After the activity
 * is created, InitUI finds the views, attaches change listeners and calls setUserData, which sets
 * the switches from settings.notifications. The save menu item runs SaveProcess, which checks that
 * system notifications are enabled, sends the switch states from a background thread through
 * NetworkManager.UpdateUser, stores parts of the reply in shared preferences and leaves the
 * screen. While started, the fragment listens on ActivityResultBus and forwards results to
 * onActivityResult, which only logs them.
 */
package com.dalsabex.pelnedex.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment {
  private OnFragmentInteractionListener mListener;
  
  private static final String ARG_USER_DATA = "USER_DATA";
  /**
   * Raw JSON text of the user, read by setUserData; when it is null or empty, the switches keep
   * their layout defaults.
   */
  private String mUserData;
  private ArrayList mItemList;
  private Context mContext;
  
  private ScrollView mPage1;
  private Switch swLike, swComment, swFollow, swMessenger;
  private boolean bDataChanged;
  private Handler guiThreadHandler;
  
  /**
   * Turns on the options menu so that onCreateOptionsMenu adds the save action.
   */
  public NotificationFragment() {
    setHasOptionsMenu(true);
  }
  
  public static NotificationFragment newInstance(String userData) {
    NotificationFragment fragment = new NotificationFragment();
    Bundle args = new Bundle();
    args.putString(ARG_USER_DATA, userData);
    // Section number 200 and a localized title travel with the user data in the arguments; the
    // title is resolved from the application context when the instance is created.
    args.putInt( "section_number", 200 );
    args.putString( "section_title", Application.getAppContext().getString( R.string.more_menu_settings_notifications ));
    fragment.setArguments(args);
    return fragment;
  }
  
  @Override
  public void onStart() {
    super.onStart();
    // Registered only between onStart and onStop, so results posted while the fragment is stopped
    // are not delivered here.
    ActivityResultBus.getInstance().register(mActivityResultSubscriber);
  }
  
  @Override
  public void onStop() {
    super.onStop();
    ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
  }

  private Object mActivityResultSubscriber = new Object() {
    @Subscribe
    public void onActivityResultReceived( ActivityResultEvent event) {
      int requestCode = event.getRequestCode();
      int resultCode = event.getResultCode();
      Intent data = event.getData();
      NotificationFragment.this.onActivityResult(requestCode, resultCode, data);
    }
  };
  
  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent data ) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.W( Logger.getTag(), "Activity Result..." + data + ", " + requestCode );
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mUserData = getArguments().getString(ARG_USER_DATA);
    }
    
    guiThreadHandler = new Handler( Looper.getMainLooper() );
  }
  
  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_settings_notification, container, false);
    
    // SaveProcess and its network callback use mContext, so saving needs the view to have been
    // created.
    mContext = view.getContext();

    return view;
  }
  
  @Override
  public void onActivityCreated( Bundle savedInstanceState ) {
    super.onActivityCreated(savedInstanceState);
    
    // Runs after onCreateView, so getView() is non-null inside InitUI.
    InitUI();
  }
  
  @Override
  public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
    inflater.inflate(R.menu.menu_setting_notifications, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  @Override
  public boolean onOptionsItemSelected( MenuItem item ) {
    // Handle item selection
    switch (item.getItemId()) {
      // Only the save action is handled here; returning false for any other item leaves it for
      // other handlers.
      case R.id.action_save:
        SaveProcess();
        return true;
    
      default:
        return false;
    }
  }
  
  /**
   * Forwards to the listener only when one is set; onDetach clears it.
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
  
  private void SaveProcess () {
    // While the app's notifications are turned off at system level, saving is refused and an alert
    // is shown instead.
    if ( !NotificationManagerCompat.from( mContext ).areNotificationsEnabled() ) { //권한 설정이 되지 않음
      Alert.showAlertDialog( mContext, mContext.getString( R.string.error_not_exist_permission_title ), mContext.getString(R.string.error_create_new_from_photo_not_exist_permission) );
      return;
    }
    
    final boolean likeOn, commentOn, followOn, messengerOn;
  
    // Switch states are read here on the UI thread and captured as final locals, so the background
    // thread never touches the views.
    likeOn = swLike.isChecked();
    commentOn = swComment.isChecked();
    followOn = swFollow.isChecked();
    messengerOn = swMessenger.isChecked();
    
    // The progress dialog stays up until the network callback dismisses it, on success and on
    // failure.
    CommUtils.MakeProgress(mContext, getString(R.string.progress_processing));
    
    Thread saveThread = new Thread() {
      public void run() {
        HashMap data = new HashMap();
        // Keys are dotted paths into the user's settings, matching the settings.notifications
        // fields that setUserData reads.
        data.put("settings.notifications.likes", likeOn);
        data.put("settings.notifications.comments", commentOn);
        data.put("settings.notifications.followers", followOn);
        data.put("settings.notifications.messenger", messengerOn);
        
        Logger.W( Logger.getTag(), "Notification change setting : " + data );
        NetworkManager.instance().UpdateUser(null, null, null, data, -1, null, null, new NetworkManager.OnCompleteListener() {
          public void onComplete( boolean success, JSONObject response ) {
            CommUtils.DismissProgress(mContext);
            
            if (!success) {
              // On failure the alert is built from the server response and the screen stays open.
              CommUtils.MakeNetworkAlert(mContext, response);
              return;
            } else {
              Logger.W(Logger.getTag(), "Update Profile : " + response);
              try {
                SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                // A reply without a data object throws JSONException, which skips the remaining
                // preference writes; the screen still closes afterwards.
                JSONObject avatar = response.getJSONObject("data").optJSONObject("avatar");
                if (avatar != null) {
                  String url = avatar.optString("url");
                  pref.edit().putString("PREF_COMMUNITY_USER_AVATAR_URL", url).commit();
                }
                
                String bio = response.getJSONObject("data").optString("bio");
                if (bio != null) {
                  pref.edit().putString("PREF_COMMUNITY_USER_BIO", bio).commit();
                }
    
                // The whole data object is stored as its JSON text.
                String info = response.optString("data");
                pref.edit().putString("PREF_COMMUNITY_USER_INFO", info).commit();
              } catch (JSONException e) {
                e.printStackTrace();
              }
              
              // The fragment may be detached by the time the reply arrives, so the activity is
              // checked before anything is posted to the UI thread.
              if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                  public void run() {
                    // Sets the global flag, then goes back one step inside MainActivity or
                    // finishes any other activity.
                    Constants.bUpdatedProfile = true;
                    if ((getActivity() instanceof MainActivity)) {
                      getActivity().onBackPressed();
                    } else if (getActivity() != null) {
                      getActivity().finish();
                    }
                  }
                });
              }
            }
          }
        });
      }
    };
    
    saveThread.start();
  }
  
  private void InitUI() {
    mPage1 = getView().findViewById(R.id.edit_profile_page_1);
    ViewCompat.setNestedScrollingEnabled(mPage1, true);  //중첩 스크롤..
    swLike = getView().findViewById(R.id.switch_likes);
    swComment = getView().findViewById(R.id.switch_comments);
    swFollow = getView().findViewById(R.id.switch_followers);
    swMessenger = getView().findViewById(R.id.switch_messenger);
    View messengerLayout = getView().findViewById(R.id.form_messenger);
    View messengerDiv = getView().findViewById(R.id.div_messenger);

    // The messenger row and its divider are hidden unless the constant enables them; the switch
    // still exists and SaveProcess sends its value either way.
    if (Constants.USE_MESSENGER_NOTIFICATION) {
      messengerLayout.setVisibility(View.VISIBLE);
      messengerDiv.setVisibility(View.VISIBLE);
    } else {
      messengerLayout.setVisibility(View.GONE);
      messengerDiv.setVisibility(View.GONE);
    }
    
    // Listeners are attached before setUserData runs, so its setChecked calls also set
    // bDataChanged.
    swLike.setOnCheckedChangeListener(mChangedListener);
    swComment.setOnCheckedChangeListener(mChangedListener);
    swFollow.setOnCheckedChangeListener(mChangedListener);
    swMessenger.setOnCheckedChangeListener(mChangedListener);

    setUserData();
  }

  private void setUserData() {
    if ( (mUserData == null) || (mUserData.length() == 0) ) {
      Logger.W(Logger.getTag(), "No data....");
      return;
    }

    JSONObject jInfo = null;
    try {
      jInfo = new JSONObject(mUserData);

      boolean bLike = false, bComment = false, bFollow = false, bMessenger = false;
      // isNull is true both for a missing key and for JSON null, so in either case all four
      // switches end up off.
      if (!jInfo.isNull("settings")) {
        if (!jInfo.getJSONObject("settings").isNull("notifications")) {
          try {
            // optBoolean accepts booleans and the strings "true" and "false"; any other value
            // gives false.
            bLike = jInfo.getJSONObject("settings").getJSONObject("notifications").optBoolean("likes");
            bComment = jInfo.getJSONObject("settings").getJSONObject("notifications").optBoolean("comments");
            bFollow = jInfo.getJSONObject("settings").getJSONObject("notifications").optBoolean("followers");

            try {
              bMessenger = jInfo.getJSONObject("settings").getJSONObject("notifications").optBoolean("messenger");
            } catch (NullPointerException e) {
              e.printStackTrace();
            }

            Logger.W(Logger.getTag(), "Info : " + jInfo.getJSONObject("settings").getJSONObject("notifications"));
          } catch (JSONException e) {
            // fall back to 0/1 integer flags
            bLike = jInfo.getJSONObject("settings").getJSONObject("notifications").optInt("likes") == 1;
            bComment = jInfo.getJSONObject("settings").getJSONObject("notifications").optInt("comments") == 1;
            bFollow = jInfo.getJSONObject("settings").getJSONObject("notifications").optInt("followers") == 1;

            try {
              bMessenger = jInfo.getJSONObject("settings").getJSONObject("notifications").optInt("messenger") == 1;
            } catch (NullPointerException e2) {
              e2.printStackTrace();
            }
          }
        }
      }

      swLike.setChecked(bLike);
      swComment.setChecked(bComment);
      swFollow.setChecked(bFollow);
      swMessenger.setChecked(bMessenger);

      Logger.W(Logger.getTag(), "Info : " + jInfo);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private CompoundButton.OnCheckedChangeListener mChangedListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      bDataChanged = true;
    }
  };
  
  /**
   * Callback for passing interactions in this fragment to the containing activity.
   */
  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
  }
}

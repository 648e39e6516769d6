/*
 * Hosts the community screens in one fragment container. onCreate sets the layout, locks portrait
 * on phones and routes every back press to handleBackPressed. On a first creation, setupFromIntent
 * reads EXTRA_VIEW_TYPE from the launch intent, adds the matching fragment and loads a banner.
 * Later screens come from openFragmentByType or attachFragment, which replace the container and
 * add to the back stack; popFragment undoes them, sometimes after an interstitial. Several methods
 * read the same intent extras, and the edit-profile flow passes login data through the
 * PREF_PELNEDEX preferences between two instances of this activity.
 */
package com.dalsabex.pelnedex.community;

import app.login.LoginFragment;
import app.share.CommentFragment;
import app.share.EditProfileFragment;
import app.share.ReportFragment;
import app.share.ShareFragment;
import app.share.TaggedSkinsFragment;
import app.share.UserListFragment;
import app.share.UserProfileFragment;

import app.util.AdManager;
import app.util.DebugLog;
import app.util.Dialogs;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.R;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class CommunityActivity extends AppCompatActivity {

	/**
	 * Set to this in onCreate and passed to every AdManager call, so it is null before onCreate
	 * runs.
	 */
	private Context context;
	
	/**
	 * Not added to the back stack. Its tag VIEW_TYPE_LOGIN is the one handleLoginBack looks up.
	 */
	private void showLoginFragment() {
		
		setTitleText(getString(R.string.community));
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		LoginFragment loginFragment = LoginFragment.newInstance(11, getString(R.string.e_pelnedex_login_facebook));
		transaction.replace(R.id.fragment_container, loginFragment,"VIEW_TYPE_LOGIN");
		transaction.commit();
	}
	
	/**
	 * Back on the login screen: when isFormVisible is false it calls showLoginPanel and keeps the
	 * activity open. When it is true, or no LoginFragment has that tag, the activity finishes.
	 */
	private void handleLoginBack() {
		
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final Fragment fragment = fragmentManager.findFragmentByTag("VIEW_TYPE_LOGIN");
		if(fragment instanceof LoginFragment) {
			
			final LoginFragment loginFragment = (LoginFragment)fragment;
			final boolean isFirstPage = loginFragment.isFormVisible();
			DebugLog.logWarning(DebugLog.callerTag(), "Community Login Fragment is First page : " + isFirstPage);
			if(!isFirstPage) {
				
				loginFragment.showLoginPanel();
			} else {
				
				finish();
			}
			return;
		} else {
			
			finish();
		}
	}
	
	/////////////////////////////////////ADS/////////////////////////////////////
	private void showAdBanner() {
		
		// Checked here as well as by setupFromIntent, so any other caller also gets no banner when
		// ads are off.
		if(AppConfig.adsDisabled) {
			
			return;
		}
		// The view type is read when the runnable runs. A comment screen gets its own banner unit,
		// and every other type gets the community unit.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				String viewType = getIntent().getStringExtra("EXTRA_VIEW_TYPE");
				
				String bannerTitle = getString(R.string.ads_unit_community_common_banner);
				if("VIEW_TYPE_COMMENT".equals(viewType)) {
					
					bannerTitle = getString(R.string.ads_unit_comment_common_banner);
				}
				
				AdManager.getInstance().loadBanner(context, (RelativeLayout)findViewById(R.id.banner_layout), bannerTitle, getString(R.string.ads_unit_common_native));
			}
		});
		return;
	}

	/**
	 * Called only from onCreate without saved state. After re-creation the fragment manager
	 * restores the fragments instead, so none is added twice.
	 */
	private void setupFromIntent() {
		
		final Toolbar toolbar = (Toolbar)findViewById(R.id.community_toolbar_top);
		setSupportActionBar(toolbar);
		toolbar.setTitle("");
	    
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		DebugLog.logWarning(DebugLog.callerTag(), "Intent :: " + action + " :: " + type);
		// A SEND intent whose type is not application/pelnedex calls finish. finish only schedules
		// the close, so the method still goes on to the switch below.
		if ("android.intent.action.SEND".equals(action) && type != null) {
			if (!"application/pelnedex".equals(type)) {
				
				finish();
			}
		}
		
		final String viewType = getIntent().getStringExtra("EXTRA_VIEW_TYPE");
		// A switch on a null String throws NullPointerException, so EXTRA_VIEW_TYPE must be set.
		// An unknown value adds no fragment but still loads the banner.
		switch (viewType) {
			case "VIEW_TYPE_PROFILE":
				showProfileFragment();
				break;
			case "VIEW_TYPE_COMMENT":
				showCommentFragment();
				break;
			case "VIEW_TYPE_SHARE_TO":
				showShareFragment();
				break;
			case "VIEW_TYPE_EDIT_PROFILE":
				showEditProfileFragment();
				break;
			case "VIEW_TYPE_USER_LIST":
				showUserListFragment();
				break;
			case "VIEW_TYPE_LOGIN":
				showLoginFragment();
				break;
			case "VIEW_TYPE_REPORT":
				showReportFragment();
				break;
			case "VIEW_TYPE_HASHTAG":
				showHashtagFragment();
				break;
		}
		
		if(!AppConfig.adsDisabled) {
			
			showAdBanner();
		}
	}
	
	/**
	 * Clears the action bar title so that only the custom toolbar text view shows a title.
	 */
	public void setTitleText(String title) {
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("");
		}
		
		// The title view is looked up once and cached. If the layout lacks it, the
		// NullPointerException sends the title to the action bar instead.
		try {
			if (titleView == null) {
				
				DebugLog.logWarning(DebugLog.callerTag(), "Null Txt..." + title);
				titleView = (TextView)findViewById(R.id.community_toolbar_top_title);
			}
			titleView.setText(title);
		} catch (NullPointerException n) {
			n.printStackTrace();
			
			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(title);
			}
		}
	}
	
	/**
	 * The user id extra is passed as the skin holder. The tag VIEW_TYPE_COMMENT lets
	 * handleBackPressed find this fragment and ask canShowCommentAds.
	 */
	private void showCommentFragment() {
		
		final String skinId = getIntent().getStringExtra("EXTRA_SKIN_ID");
		final String skinHolderId = getIntent().getStringExtra("EXTRA_USER_ID");
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.fragment_container, CommentFragment.newInstance(skinId, skinHolderId), "VIEW_TYPE_COMMENT").commit();
	}
	
	
	/**
	 * Needs the user info JSON in PREF_COMMUNITY_USER_INFO. Without it, a logged-out user is sent
	 * to a new instance of this activity in login mode with request 101, which onActivityResult
	 * handles; a logged-in user just closes the activity.
	 */
	private void showEditProfileFragment() {
		
		final String userInfo = getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_COMMUNITY_USER_INFO", null);
		if(userInfo == null) {
			
			DebugLog.logWarning(DebugLog.callerTag(), "Failed to edit profile because no infos");
			
			if(!UserSession.getInstance().isLoggedIn()) {
				
				final Intent intent = new Intent(this, CommunityActivity.class);
				intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_LOGIN");
				this.startActivityForResult(intent, 101);
			} else {
				
				finish();
			}
			return;
		}
		
		if(UserSession.getInstance().isLoggedIn()) {
			
			final String userId = getIntent().getStringExtra("EXTRA_USER_ID");
			final String currentUserId = UserSession.getInstance().getCurrentUserId();
			// When the requested user is the current user an alert is shown, and closing it
			// finishes the activity. Nothing returns here, so the edit fragment below is still
			// added.
			if(userId != null && currentUserId != null && currentUserId.contentEquals(userId)) {
				
				Dialogs.showAlertWithListener(this, getString(R.string.e_community_fail_to_edit_profile), null, new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface arg0) {
						
						finish();
						
					}
				});
			}
		}
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Uses the tag VIEW_TYPE_PROFILE, the same tag as the profile screen, which is the one
		// handleEditProfileBack looks up.
		fragmentManager.beginTransaction().replace(R.id.fragment_container, EditProfileFragment.newInstance(userInfo), "VIEW_TYPE_PROFILE").commit();
	}
	
	private void showHashtagFragment() {
		
		final String hashTag = getIntent().getStringExtra("EXTRA_HASHTAG");
		DebugLog.logWarning(DebugLog.callerTag(),"Load Hashtag Skin : " + hashTag);
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.fragment_container, TaggedSkinsFragment.newInstance(hashTag), "VIEW_TYPE_HASHTAG").commit();
	}
	
	/**
	 * The comment id wins over the other two. Example: user id "", skin id "s1", comment id "c9"
	 * sends id "s1" with type 2. With no comment id it would be type 1, and with a non-empty user
	 * id type 0.
	 */
	private void showReportFragment() {
		
		// 0: user, 1: skin, 2: comment
		int type = 0;
		String userId = getIntent().getStringExtra("EXTRA_USER_ID");
		if(userId == null || userId.length() == 0) {
			
			userId = getIntent().getStringExtra("EXTRA_SKIN_ID");
			type = 1;
		}
		final String commentId = getIntent().getStringExtra("EXTRA_COMMENT_ID");
		if(commentId != null && commentId.length() > 0) {
			
			type = 2;
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.fragment_container, ReportFragment.newInstance(userId, commentId, type), "VIEW_TYPE_REPORT").commit();
	}
	
	/**
	 * Every value comes from SHARE_* intent extras, and any that is absent is passed on as null.
	 */
	private void showShareFragment() {
		
		final String type = getIntent().getStringExtra("SHARE_TYPE");
		final String imagePath = getIntent().getStringExtra("SHARE_IMAGE_PATH");
		final String fileId = getIntent().getStringExtra("SHARE_SKIN_TYPE");
		final String skinName = getIntent().getStringExtra("SHARE_SKIN_EDIT_TITLE");
		final String skinDescription = getIntent().getStringExtra("SHARE_SKIN_EDIT_DESC");
		final String creditUserId = getIntent().getStringExtra("SHARE_CREDIT_ID");
		final String creditUserName = getIntent().getStringExtra("SHARE_CREDIT_NAME");
		DebugLog.logWarning(DebugLog.callerTag(), "Load Share : " + imagePath + ", " + fileId + ", Credit : " + creditUserId + ", " + creditUserName);
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.fragment_container, ShareFragment.newInstance(imagePath, fileId, type, 
			skinName, skinDescription, creditUserId, creditUserName), "VIEW_TYPE_SHARE_TO").commit();
	}
	
	/**
	 * Any list type other than follower or following gives 0. A null list type throws on equals.
	 */
	private void showUserListFragment() {
		
		int type = 0;
		String userListType = getIntent().getStringExtra("EXTRA_VIEW_USER_LIST_TYPE");
		if(userListType.equals("USER_LIST_TYPE_FOLLOWER")) {
			
			type = 1;
		} else if(userListType.equals("USER_LIST_TYPE_FOLLOWING")) {
			
			type = 2;
		}
		final String userId = getIntent().getStringExtra("EXTRA_USER_ID"); //userId
		final String skinId = getIntent().getStringExtra("EXTRA_SKIN_ID"); //skinId
		FragmentManager fragmentManager = getSupportFragmentManager();
		// A non-empty skin id wins over the user id whatever the type. Example: skin "s1" and user
		// "u2" pass "s1".
		String usId = (skinId != null && skinId.length() > 0) ? skinId : userId; 
		fragmentManager.beginTransaction().replace(R.id.fragment_container, UserListFragment.newInstance(usId, type), "VIEW_TYPE_USER_LIST").commit();
	}
	
	private void showProfileFragment() {
		
		final String userId = getIntent().getStringExtra("EXTRA_USER_ID");
		final String userName = getIntent().getStringExtra("EXTRA_USER_NAME");
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.fragment_container, UserProfileFragment.newInstance(userId, userName), "VIEW_TYPE_PROFILE").commit();
	}
	
	/**
	 * Counts the leading non-null entries of getFragments and pushes at the position of the last
	 * one. Example: two fragments give index 1. A null fragment pushes nothing.
	 */
	public void attachFragment(Fragment fragment) {
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		int index = 0;
		for(Fragment frag : fragmentManager.getFragments()) {
			if(frag == null) {
				break;
			}
			index++;
			DebugLog.logWarning(DebugLog.callerTag(),"Fragments " + frag);
		}
		index = index - 1;
		if(fragment != null) {
			
			pushFragment(fragment, index);
		}
	}
	
	/**
	 * An IllegalStateException from a transaction, such as a commit after the state was saved, is
	 * printed and dropped, so that back press does nothing.
	 */
	private void popFragment() {
		
		try {
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			int index = 0;
			for(Fragment frag : fragmentManager.getFragments()) {
				if(frag == null) {
					break;
				}
				index++;
				DebugLog.logWarning(DebugLog.callerTag(),"Pop Fragments " + frag);
			}
			
			// Pops the page on top while a pushed page is on the back stack (getFragments holds only
			// the page shown). With none, finish is posted to the main looper so it runs after the
			// current callback returns.
			if(fragmentManager.getBackStackEntryCount() > 0) {
				// index - 1 is the last non-null entry counted above. It is removed and then the
				// back stack is popped, which brings back the page it replaced.
				Fragment frag = fragmentManager.getFragments().get(index - 1);
				fragmentManager.beginTransaction().remove(frag).commit();
				fragmentManager.popBackStack();
				
				DebugLog.logWarning(DebugLog.callerTag(), "Fragment Popped " + fragmentManager.getFragments().size());
			} else {
				DebugLog.logWarning(DebugLog.callerTag(), "Already last fragment.....");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		} catch(IllegalStateException i) {
			i.printStackTrace();
		}
	}
	
	/**
	 * Values are cast to String, so a non-String value throws ClassCastException. A type not
	 * listed here, such as share, login or edit profile, leaves fragment null and nothing is
	 * pushed. A null type throws.
	 */
	public void openFragmentByType(String type, Map bundle) {
		
		Fragment fragment = null;
		FragmentManager fragmentManager = getSupportFragmentManager();
		switch (type) {
			case "VIEW_TYPE_PROFILE":
				final String profileId = (String)bundle.get("EXTRA_USER_ID");
				final String userName = (String)bundle.get("EXTRA_USER_NAME");
				fragment = UserProfileFragment.newInstance(profileId, userName);
				break;
			case "VIEW_TYPE_COMMENT":
				final String skinId = (String)bundle.get("EXTRA_SKIN_ID");
				final String skinHolderId = (String)bundle.get("EXTRA_USER_ID");
				fragment = CommentFragment.newInstance(skinId, skinHolderId);
				break;
			// Unlike showUserListFragment, the skin id is used only when the list type is neither
			// follower nor following. In that case the type is 0.
			case "VIEW_TYPE_USER_LIST":
				int userListType = 0;
				String id = (String)bundle.get("EXTRA_USER_ID");
				String userListTypeName = (String)bundle.get("EXTRA_VIEW_USER_LIST_TYPE");
				if(userListTypeName.equals("USER_LIST_TYPE_FOLLOWER")) {
					
					userListType = 1;
				} else if(userListTypeName.equals("USER_LIST_TYPE_FOLLOWING")) {
					
					userListType = 2;
				} else {
					
					id = (String)bundle.get("EXTRA_SKIN_ID");
				}
				fragment = UserListFragment.newInstance(id, userListType);
				break;
			// Same rule as showReportFragment: user id first, then skin id with type 1, and a
			// non-empty comment id sets type 2.
			case "VIEW_TYPE_REPORT":
				// 0: user, 1: skin, 2: comment
				int reportType = 0;
				String selId = (String)bundle.get("EXTRA_USER_ID");
				if(selId == null || selId.length() == 0) {
					
					selId = (String)bundle.get("EXTRA_SKIN_ID");
					reportType = 1;
				}
				
				final String commentId = (String)bundle.get("EXTRA_COMMENT_ID");
				if(commentId != null && commentId.length() > 0) {
					
					reportType = 2;
				}
				
				fragment = ReportFragment.newInstance(selId, commentId, reportType);
				break;
			case "VIEW_TYPE_HASHTAG":
				final String hashTag = (String)bundle.get("EXTRA_HASHTAG");
				fragment = TaggedSkinsFragment.newInstance(hashTag);
				break;
		}
		
		// Same counting as attachFragment. An empty fragment list gives -1.
		int index = 0;
		for(Fragment frag : fragmentManager.getFragments()) {
			if(frag == null) {
				break;
			}
			index++;
			DebugLog.logWarning(DebugLog.callerTag(),"Fragments " + frag);
		}
		index = index - 1;
		if(fragment != null) {
			
			pushFragment(fragment, index);
		}
	}
	
	/**
	 * index must be a valid position in getFragments(). Callers pass the last non-null position,
	 * which is -1 when the list is empty or starts with null.
	 */
	private void pushFragment(Fragment fragment, int index) {
		
		DebugLog.logWarning(DebugLog.callerTag(), "Fragment Push : " + fragment + ", " + index);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Only this fragment's tag is used, as the back-stack entry name. The replace below acts
		// on whatever the container holds.
		Fragment replace = fragmentManager.getFragments().get(index);
		
		String backStack = replace.getTag();
		// The name passed to addToBackStack is the tag of the fragment at index, not of the new
		// one. A new, not yet added fragment has a null getTag(), so pushed fragments carry no tag
		// and the tag lookups in this class do not find them.
		fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, fragment.getTag()).addToBackStack(backStack).commit();
	}
	
	/**
	 * Public entry point to popFragment for code outside this class.
	 */
	public void requestPopFragment() {
		
		popFragment();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// The login screen of showEditProfileFragment finishes with no result. After a login,
		// whose user info it left in PREF_TEMP_LOGIN_INFO, the profile is edited; else this closes.
		if(requestCode == 101) {
			
			final SharedPreferences preferences = getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
			if(UserSession.getInstance().isLoggedIn()) {
				
				preferences.edit().putString("PREF_COMMUNITY_USER_INFO", preferences.getString("PREF_TEMP_LOGIN_INFO", null)).commit();
				showEditProfileFragment();
			} else {
				
				finish();
			}
			return;
		}
		// Every request code other than 101 needs RESULT_OK to be handled.
		if(resultCode != RESULT_OK) {
			
			return;
		}
		switch(requestCode) {
			case Constants.REQUEST_CODE_SHARE_CREDIT: {
				
				// Both extras must be present. They are written back into the launch intent, then
				// handed to the share screen found by its tag so that it shows the new credit.
				String userId = data.getStringExtra("EXTRA_NEW_USER_ID");
                String userName = data.getStringExtra("EXTRA_NEW_USER_NAME");
                if(userId != null && userName != null) {
                	
                	getIntent().putExtra("SHARE_CREDIT_NAME", userName);
                	getIntent().putExtra("SHARE_CREDIT_USER_ID", userId);
                	FragmentManager fragmentManager = getSupportFragmentManager();
                	Fragment fragment = fragmentManager.findFragmentByTag("VIEW_TYPE_SHARE_TO");
			        if(fragment instanceof ShareFragment) {
			        	
			        	((ShareFragment)fragment).setCredit(userId, userName);
			        }
                }
				break;
			}
		}
	}
	
	/**
	 * setContentView runs before setupFromIntent because the toolbar and banner views are looked
	 * up there. context is set before any ad call uses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_community_main);
		
		context = this;
		
		if(!Application.isTablet(this)) {
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// This callback is always enabled, so system back never finishes the activity by default.
		// Every back press goes through handleBackPressed.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
                handleBackPressed();
			}
		});

		if (savedInstanceState == null) {

			setupFromIntent();
		}
	}

	/**
	 * Removes the banner from the layout view, which is still reachable through findViewById after
	 * super.onDestroy.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		AdManager.getInstance().removeBanner(context, (RelativeLayout)findViewById(R.id.banner_layout));
	}
	
	/**
	 * When isFaceMode is false the fragment's own goBack runs; otherwise the page is popped. If no
	 * EditProfileFragment has the profile tag, back does nothing.
	 */
	private void handleEditProfileBack() {
		
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final Fragment fragment = fragmentManager.findFragmentByTag("VIEW_TYPE_PROFILE");
		if(fragment instanceof EditProfileFragment) {
			
			final EditProfileFragment profileFragment = (EditProfileFragment)fragment;
			if(!profileFragment.isFaceMode()) {
			
				profileFragment.goBack();
			} else {
				
				popFragment();
			}
		}
	}

	/**
	 * probablity is a fraction scaled by 100. Example: 0.3 gives a limit of 30 against a draw in
	 * [0, 100), so about 30 percent of calls return true; 0 or less never hits and 1 or more
	 * always hits. Seeding with the current millisecond means calls within the same millisecond
	 * return the same answer.
	 */
	public static boolean isRandomHit(double probablity) {
		
		double range = 100.0;
		double start = 0.0;
		
		long now = System.currentTimeMillis();
		double limit = probablity * range;
		double randomFactor = new Random(now).nextDouble() * range;
		double result = start + randomFactor;
		DebugLog.logWarning(DebugLog.callerTag(), "DEBUG NATIVE :: Check " + result + ", " + limit);
		return (result < limit) ? true : false;
	}

	/**
	 * Dispatches on the launch view type, not on the fragment shown now, so a null EXTRA_VIEW_TYPE
	 * throws. Edit profile and login have their own handlers, and every other listed type pops.
	 */
	private void handleBackPressed() {

        String viewType = getIntent().getStringExtra("EXTRA_VIEW_TYPE");
        switch (viewType) {
            case "VIEW_TYPE_EDIT_PROFILE":
                handleEditProfileBack();
                return;
            case "VIEW_TYPE_LOGIN":
                handleLoginBack();
                return;
            case "VIEW_TYPE_HASHTAG":
                popFragment();
                break;
            case "VIEW_TYPE_COMMENT":
                if (AppConfig.adsDisabled) {

                    popFragment();
                } else {

                    final Fragment fragment = getSupportFragmentManager().findFragmentByTag("VIEW_TYPE_COMMENT");
                    if (fragment != null && fragment instanceof CommentFragment) {

                        final CommentFragment commentFragment = (CommentFragment) fragment;
                        if (commentFragment.canShowCommentAds()) {

                            // Pop only once, either after the interstitial or when none was shown.
                            final boolean[] finished = {false};
                            // The listener and a false return can both happen for one call. For
                            // example, with ads disabled showInterstitialAd calls onResult(true)
                            // and then returns false, so the flag turns the second pop into a
                            // no-op.
                            if (!showInterstitialAd(new AdManager.AdResultListener() {

                                @Override
                                public void onResult(boolean shown) {

                                    if (!finished[0]) {

                                        finished[0] = true;
                                        popFragment();
                                    }
                                }
                            })) {
                                if (!finished[0]) {

                                    finished[0] = true;
                                    popFragment();
                                }
                            }
                        } else {

                            popFragment();
                        }
                    } else {

                        popFragment();
                    }
                }
                break;
            // Follows the same ad rule as the comment case, keyed on a fragment tagged
            // VIEW_TYPE_COMMENT. Without one, the page is popped directly.
            case "VIEW_TYPE_REPORT":
            case "VIEW_TYPE_USER_LIST":
            case "VIEW_TYPE_PROFILE":
            case "VIEW_TYPE_SHARE_TO":
                if (AppConfig.adsDisabled) {

                    popFragment();
                } else {

                    final Fragment fragment = getSupportFragmentManager().findFragmentByTag("VIEW_TYPE_COMMENT");
                    if (fragment != null && fragment instanceof CommentFragment) {

                        final CommentFragment commentFragment = (CommentFragment) fragment;
                        if (commentFragment.canShowCommentAds()) {

                            // Pop only once, either after the interstitial or when none was shown.
                            final boolean[] finished = {false};
                            if (!showInterstitialAd(new AdManager.AdResultListener() {

                                @Override
                                public void onResult(boolean shown) {

                                    if (!finished[0]) {

                                        finished[0] = true;
                                        popFragment();
                                    }
                                }
                            })) {
                                if (!finished[0]) {

                                    finished[0] = true;
                                    popFragment();
                                }
                            }
                        } else {

                            popFragment();
                        }
                    } else {

                        popFragment();
                    }
                }
        }
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Refreshes the banner each time the activity returns to the foreground.
		AdManager.getInstance().refreshBanner(context);
	}
	 
	/**
	 * No items are inflated, so the menu stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
          return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
	     
		int id = item.getItemId();
	     // The up button goes through the dispatcher, so it takes the same handleBackPressed path
	     // as the system back key.
	     if(id == android.R.id.home) {
	    	 
			 getOnBackPressedDispatcher().onBackPressed();
	    	 return true;
	     }
	     return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns false when no interstitial is on screen, and callers then pop at once. When ads are
	 * disabled it still calls the listener with true before returning false.
	 */
	public boolean showInterstitialAd(AdManager.AdResultListener listener) {
		
		if(AppConfig.adsDisabled) {
			
			if(listener != null) {

				listener.onResult(true);
			}
			return false;
		}
		
		DebugLog.logWarning(DebugLog.callerTag(), "Interstitial Admob :: ");
		return AdManager.getInstance().showAdmobInterstitial(context, listener);
	}
	
	/**
	 * A null argument is ignored and the activity stays open. Otherwise the JSON is written
	 * synchronously with commit and the activity finishes without setting a result. Request 101 in
	 * onActivityResult does not check the result code, so this still works.
	 */
	public void saveTempLoginInfo(JSONObject infos) {
		
		if(infos == null) {
			
			return;
		}
		final SharedPreferences preferences = getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
		preferences.edit().putString("PREF_TEMP_LOGIN_INFO", infos.toString()).commit();
		finish();
	}
	
	/**
	 * Filled lazily by setTitleText and then reused.
	 */
	private TextView titleView;
}

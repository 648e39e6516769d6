/*
 * Shows a user's profile as a two-page pager of community fragments, with an options dialog for
 * follow lists, blocking and reporting. The arguments bring in the user id or name. Profile data
 * fetched in the background is written back into them as USER_DATA so that reloadUserData can
 * restore it later without a network call. onCreateView reads the arguments, then
 * onActivityCreated builds the tabs, starts the profile load and refreshes the menu. The menu is
 * offered only while this fragment's root tab is current in MainActivity and the profile is not
 * the signed-in user's. Replies from UserSession move dialog and navigation work onto the main
 * thread through mainHandler.
 */
package com.dalsabex.pelnedex.viewer;

import app.share.UserListFragment;

import app.community.CommunityFragment;

import app.util.AnalyticsTracker;
import app.util.DebugLog;
import app.util.AppUtils;
import app.util.Dialogs;
import app.util.MainThreadBus;
import app.util.ActivityResult2;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.dalsabex.pelnedex.UserSession;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.squareup.otto.Subscribe;

public class UserProfileFragment extends Fragment {

	private View rootView;
	/**
	 * Set in setupTabs, so selectFirstTab skips its work while this is still null.
	 */
	private DeactivatableViewPager viewPager;
	private Context context;
	/**
	 * Index of the selected pager page, kept current by pageChangeListener.
	 */
	private int currentPage;
	/**
	 * Main-looper handler created in onCreateView; UserSession reply callbacks post their
	 * navigation and dialog work through it.
	 */
	public Handler mainHandler;
	/**
	 * True only when a user is logged in and the current user id equals userId exactly; set in
	 * setupTabs.
	 */
	private boolean isOwnProfile;
	private String userName;
	private String userId;
	/**
	 * -1 means not yet known and hides both block entries, 0 offers Block and 1 offers Unblock;
	 * set from blocked_by_me in applyUserData and from the reply in blockUser.
	 */
	private int blockStatus = -1;
	/**
	 * Starts true and is not reassigned in this class.
	 */
	private boolean active = true;

	public UserProfileFragment() {
		// Set in the constructor so the host calls this fragment's menu callbacks.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: setupTabs needs the view and the ids read in onCreateView, and
		// loadUserProfile uses the context that setupTabs stores.
		setupTabs();
		loadUserProfile();
		// Rebuilds the menu now that the arguments have been read, so onCreateOptionsMenu can
		// judge the own-profile and root-tab cases.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		DebugLog.logDebug(DebugLog.getTag(), "Attached ViewerActivityFragment... "+getTag());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fields such as userId, userName and blockStatus are kept across configuration changes
		// along with the instance.
		setRetainInstance(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		//Disable options for my own profile :)
		if (!isRootTab()) return;
		// Own profile is recognized either by an exact id match or by the user name ignoring case,
		// so a profile opened by name only is still caught.
		if (UserSession.getInstance().isLoggedIn()) {
			if (userId != null && userId.contentEquals(UserSession.getInstance().getCurrentUserId())) {
				return;
			}

			if (userName != null && userName.toLowerCase().contentEquals(UserSession.getInstance().getCommunityUserName().toLowerCase())) {
				return;
			}
		}
		// Also reached when nobody is logged in, so a signed-out viewer still gets the options
		// menu.
		inflater.inflate(ColorResources.profile_options, menu);
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//Analytics
		AnalyticsTracker.getInstance().trackSimpleEvent("PROFILE_VIEW");

		rootView = inflater.inflate(ResourceIds2.fragment_user_profile, container, false);
		mainHandler = new Handler(Looper.getMainLooper());
		// Either key may be null; loadUserProfile falls back to the name when the id is null or
		// empty.
		userId = getArguments().getString("USER_ID", null);
		userName = getArguments().getString("USER_NAME", null);
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		DebugLog.logDebug(DebugLog.getTag(), "Detached ViewerActivityFragment... "+getTag());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns false in every case, so the selection stays open to other handlers.
		if (!isRootTab()) return false;
		if (item.getItemId() == ResourceIds.action_profile_options) {
			showOptionsDialog();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so results forwarded over the bus reach this
		// fragment only while it is started.
		MainThreadBus.getInstance().register(activityResultListener);

	}

	@Override
	public void onStop() {
		super.onStop();
		MainThreadBus.getInstance().unregister(activityResultListener);

	}

	/**
	 * True only when the arguments hold a non-negative ROOT_TAB_IDX equal to MainActivity's
	 * current tab; newInstance does not set that key, and any other host activity gives false.
	 * Example: ROOT_TAB_IDX 2 with tab 2 showing gives true, but with tab 0 showing it gives
	 * false.
	 */
	private boolean isRootTab() {

		int rootTabIdx = getArguments().getInt("ROOT_TAB_IDX", -1);
		if (rootTabIdx < 0) return false;

		return (getActivity() instanceof MainActivity && rootTabIdx == ((MainActivity)getActivity()).getCurrentTabIndex());
	}

	/**
	 * Builds the bundle that onCreateView reads; userName is also stored under section_title.
	 */
	public static UserProfileFragment newInstance(String userId, String userName) {

		UserProfileFragment upf = new UserProfileFragment();
		Bundle args = new Bundle();
		args.putString("USER_ID", userId);

		args.putString("USER_NAME", userName);
		args.putString("section_title", userName);
		upf.setArguments(args);
		return upf;
	}

	/**
	 * Inside MainActivity the follower list is pushed as a fragment with list type 1; elsewhere
	 * the same list opens in CommunityActivity, described by string extras.
	 */
	private void openFollowers() {

		String userId = getUserId();

		if (getActivity() instanceof MainActivity) {
			UserListFragment frag = UserListFragment.newInstance(userId, 1);
			((MainActivity)getActivity()).pushFragment(frag);
		} else {

			Intent intent = new Intent(context, CommunityActivity.class);
			intent.putExtra("EXTRA_USER_ID", userId);
			intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_USER_LIST");
			intent.putExtra("EXTRA_VIEW_USER_LIST_TYPE", "USER_LIST_TYPE_FOLLOWER");
			startActivity(intent);
		}
	}

	/**
	 * Mirrors openFollowers, using list type 2 and the FOLLOWING extra.
	 */
	private void openFollowing() {

		String userId = getUserId();
		if (getActivity() instanceof MainActivity) {

			UserListFragment frag = UserListFragment.newInstance(userId, 2);
			((MainActivity)getActivity()).pushFragment(frag);
		} else {

			Intent intent = new Intent(context, CommunityActivity.class);
			intent.putExtra("EXTRA_USER_ID", userId);
			intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_USER_LIST");
			intent.putExtra("EXTRA_VIEW_USER_LIST_TYPE", "USER_LIST_TYPE_FOLLOWING");
			startActivity(intent);
		}
	}

	/**
	 * Opens the report screen as a new CommunityActivity whatever the host activity is.
	 */
	private void openReport() {

		Intent intent = new Intent(context, CommunityActivity.class);
		intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_REPORT");
		intent.putExtra("EXTRA_USER_ID", getUserId());
		startActivity(intent);
	}

	private void showOptionsDialog() {


		String[] items = {getString(StringResources.view_following), getString(StringResources.view_followers),  getString(StringResources.block_user), getString(StringResources.unblock_user), getString(StringResources.report_user)};
		final ArrayList<String> labels = new ArrayList<>(Arrays.asList(items));

		// Five labels minus the filtered ones leaves three or four entries. Example: blockStatus 0
		// shows following, followers, block and report, while -1 shows only following, followers
		// and report.
		if (blockStatus == -1) {
			labels.remove(getString(StringResources.block_user));
			labels.remove(getString(StringResources.unblock_user));
		} else if (blockStatus == 0) {
			labels.remove(getString(StringResources.unblock_user));
		} else {
			labels.remove(getString(StringResources.block_user));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, ResourceIds2.dialog_list_item) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				// Each row is inflated anew and filled from labels, not from the adapter's own
				// items.
				View inflatedView = getLayoutInflater().inflate(ResourceIds2.dialog_list_item, null, true);
				TextView titleText = (TextView) inflatedView.findViewById(ResourceIds.dialog_item_text);
				titleText.setText(labels.get(position));


				return inflatedView;
			}
		};
		adapter.addAll(labels);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {

				// Matched by label text rather than by position because the entries shift with
				// blockStatus; position 2 is Block at status 0 but Report at -1.
				String selection = labels.get(item);
				if (selection.equals(getString(StringResources.view_following))) {

					//Goto following..
					DebugLog.logDebug(DebugLog.getTag(), "View following");
					openFollowing();

				} else if (selection.equals(getString(StringResources.view_followers))) {

					//Goto followers..
					DebugLog.logDebug(DebugLog.getTag(), "View followers");
					openFollowers();

				} else if (selection.equals(getString(StringResources.block_user))) {

					//Block user..
					DebugLog.logDebug(DebugLog.getTag(), "Block user");
					blockUser(true);

				} else if (selection.equals(getString(StringResources.unblock_user))) {

					//Unblock user..
					DebugLog.logDebug(DebugLog.getTag(), "Unblock user");
					blockUser(false);

				} else if (selection.equals(getString(StringResources.report_user))) {

					//Report user...
					DebugLog.logDebug(DebugLog.getTag(), "Report user");
					openReport();
				}
			}

		});
		builder.show();



	}


	/**
	 * The number of ids here sets both the page count and the offscreen page limit in setupTabs.
	 */
	private static int[] getTabTitleIds() {

		return new int[]{

				StringResources.profile_tab_primary,
				StringResources.profile_tab_secondary
		};
	}

	/**
	 * Forwards ActivityResult2 events from the bus to onActivityResult, which only passes them on
	 * to the superclass.
	 */
	private Object activityResultListener = new Object() {
		@Subscribe
		public void onActivityResultReceived(ActivityResult2 res) {

			int requestCode = res.getRequestCode();
			int resultCode = res.getResultCode();
			Intent data = res.getData();

			UserProfileFragment.this.onActivityResult(requestCode, resultCode, data);
		}
	};


	/**
	 * Must run after onCreateView because it reads getView(). Each page is a CommunityFragment
	 * given the same user id and name, so a null userId reaches the pages as null.
	 */
	private void setupTabs() {


		DebugLog.logDebug(DebugLog.getTag(), "Init.. ViewerActivityFragment... ");

		context = getContext();

		FragmentPagerItems tabs = new FragmentPagerItems(context);
		for (int id : getTabTitleIds()) {
			Bundle b = new Bundle();
			b.putString("ARG_USER_ID", userId);
			b.putString("ARG_USER_NAME", userName);
			tabs.add(FragmentPagerItem.of(getString(id), CommunityFragment.class, b));
		}
		FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(), tabs);

		viewPager = (DeactivatableViewPager)getView().findViewById(ResourceIds.profile_view_pager);
		viewPager.setAdapter(adapter);
		// A limit equal to the page count keeps both pages alive while swiping.
		viewPager.setOffscreenPageLimit(getTabTitleIds().length);

		SmartTabLayout viewPagerTab = (SmartTabLayout)getView().findViewById(ResourceIds.profile_tabs);
		viewPagerTab.setViewPager(viewPager);
		viewPagerTab.setOnPageChangeListener(pageChangeListener);

		isOwnProfile = false;
		if (UserSession.getInstance().isLoggedIn()) {
			String uid =  UserSession.getInstance().getCurrentUserId();
			// Both ids must be non-null to match, so a profile opened by name only is never marked
			// as own here.
			if (userId != null && uid != null && uid.contentEquals(userId)) isOwnProfile = true;
		}

	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageSelected(int position) {
			DebugLog.logDebug(DebugLog.getTag(), "Page selected : " + position);
			currentPage = position;
		}
	};


	/**
	 * Shows progress, then asks UserSession from a background thread for the user by id, or by
	 * name when the id is null or empty. Both replies dismiss the progress and then either apply
	 * the data or show an error and go back.
	 */
	private void loadUserProfile() {

		AppUtils.showProgress(context, getString(StringResources.loading_profile));
		new Thread() {

			@Override
			public void run() {

				// May be null when logged out; it is passed as the viewer id to both lookups.
				String uid =  UserSession.getInstance().getCurrentUserId();

				if (userId != null && userId.length() > 0) {
					UserSession.getInstance().getUserById(uid, userId, new UserSession.ApiCallback() {


						@Override
						public void onResult(boolean success, JSONObject result) {

							AppUtils.dismissProgress(context);

							if (!success) {
								AppUtils.showErrorWithCallback(context, result, new AppUtils.OnCompleteListener() {
									@Override
									public void onComplete() {
										// The back press is posted to the main thread and skipped
										// if the fragment has left its activity by then.
										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												//Dismiss fragment..
												if (getActivity() == null) return;
												getActivity().getOnBackPressedDispatcher().onBackPressed();

											}
										});
									}
								});
							} else {

								DebugLog.logDebug(DebugLog.getTag(), "User with id : " + result);
								applyUserData(result);
							}
						}
					});
				} else { //Load by username instead
					UserSession.getInstance().getUserByName(uid, userName, new UserSession.ApiCallback() {
						@Override
						public void onResult(boolean success, JSONObject result) {

							AppUtils.dismissProgress(context);

							if (!success) {
								AppUtils.showErrorWithCallback(context, result, new AppUtils.OnCompleteListener() {
									@Override
									public void onComplete() {
										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												//Dismiss fragment..
												if (getActivity() == null) return;
												getActivity().getOnBackPressedDispatcher().onBackPressed();

											}
										});
									}
								});
							} else {

								DebugLog.logDebug(DebugLog.getTag(), "User with name : " + result);
								applyUserData(result);
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Sends the block or unblock request and sets blockStatus from the reply's data.message:
	 * "blocked" in any letter case gives 1, and any other text gives 0.
	 */
	private void blockUser(final boolean block) {

		AppUtils.showProgress(context, getString(StringResources.updating_block));
		new Thread() {

			@Override
			public void run() {

				UserSession.getInstance().setUserBlocked(block, userId, new UserSession.ApiCallback() {

					@Override
					public void onResult(boolean success, JSONObject result) {

						AppUtils.dismissProgress(context);
						if (!success) {
							AppUtils.showError(context, result);
						} else {

							DebugLog.logDebug(DebugLog.getTag(), "Block : " + result);
							try {
								JSONObject data = result.getJSONObject("data");
								if (data.getString("message").equalsIgnoreCase("blocked")) {
									blockStatus = 1;
								} else {
									blockStatus = 0;
								}

							} catch (JSONException e) {
								// On a malformed reply blockStatus keeps its old value, yet the
								// info message and menu refresh below still run.
								e.printStackTrace();
							}

							// The check is repeated inside the runnable because the fragment may
							// detach before the post runs.
							if (getActivity() != null) {


								mainHandler.post(new Runnable() {

									@Override
									public void run() {
										//Reload options menu..
										if (getActivity() == null) return;
										if (blockStatus == 1) {
											Dialogs.showInfo(context, userName+" "+getString(StringResources.user_blocked));
										} else {
											Dialogs.showInfo(context, userName+" "+getString(StringResources.user_unblocked));
										}
										getActivity().invalidateOptionsMenu();
									}
								});

							}
						}
					}
				});
			}
		}.start();
	}

	public boolean isActive() {

		return active;
	}

	public String getUserId() {

		return userId;
	}

	/**
	 * Restores the profile from the USER_DATA argument cached by applyUserData without a network
	 * call; with no cache, MainActivity's profile view is given null.
	 */
	public void reloadUserData() {

		String userData = getArguments().getString("USER_DATA", null);
		DebugLog.logDebug(DebugLog.getTag(), "reload USER Data... "+userData);
		if (userData == null) {

			if (getActivity() instanceof  MainActivity) ((MainActivity)getActivity()).updateProfileView(null);
		} else {
			try {
				JSONObject obj = new JSONObject(userData);
				userName = obj.getString("username");
				// An id already set wins; the cached userid only fills a missing one and is
				// written back to the arguments.
				if (userId == null) {
					userId = obj.getString("userid");
					getArguments().putString("USER_ID", userId);

				}
				if (getActivity() instanceof  MainActivity) ((MainActivity)getActivity()).updateProfileView(obj);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Expects the API reply wrapped in a data object; a null reply sends null to MainActivity's
	 * profile view and changes nothing else.
	 */
	public void applyUserData(JSONObject result) {

		try {
			if (result == null) {

				if (getActivity() instanceof  MainActivity) ((MainActivity)getActivity()).updateProfileView(null);
				return;
			} else {

				result = result.getJSONObject("data");
				// Caches the unwrapped data in the arguments so that reloadUserData can rebuild
				// the view later.
				getArguments().putString("USER_DATA", result.toString());
				DebugLog.logDebug(DebugLog.getTag(), "USERDATA :: " + result.toString());
				userName = result.getString("username");
				if (userId == null) {
					userId = result.getString("userid");
					getArguments().putString("USER_ID", userId);
					// The liked page, shown before the user was known, takes the user now.
					Fragment liked = ((FragmentPagerItemAdapter) viewPager.getAdapter()).getPage(1);
					if (liked != null && liked.getUserVisibleHint()) {
						liked.setUserVisibleHint(true);
					}
				}

				// A missing blocked_by_me counts as not blocked, so Block is offered.
				blockStatus = (result.optBoolean("blocked_by_me", false) == true ? 1 : 0);
				// Outside MainActivity the data is stored, but no view is updated and the menu is
				// not refreshed.
				if (getActivity() instanceof  MainActivity) {

					((MainActivity)getActivity()).updateProfileView(result);
					getActivity().invalidateOptionsMenu();

				}
			}
		} catch (JSONException e) {

			// A failure part way through leaves the fields set so far as they are; for example
			// userName may be updated while blockStatus is not.
			e.printStackTrace();
		} catch (IllegalStateException e) {
            e.printStackTrace();
        }

	}

	/**
	 * Does nothing before setupTabs has created the pager.
	 */
	public void selectFirstTab()
    {
        if (viewPager != null)
        {
            viewPager.setCurrentItem(0);
        }
    }
}

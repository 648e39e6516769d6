/*
 * Runs an account-migration screen. A button starts Google or Facebook sign-in. onActivityResult
 * routes the returned intent to the Google handler or to the Facebook CallbackManager, and login
 * then posts the provider token to UserSession.migrateUser on a new thread. The migrate callback
 * writes the provider name to PREF_COMMUNITY_LOGIN_PROVIDER before calling handleMigrateResponse,
 * which either saves the user at once or posts an agreement dialog through the main-looper
 * handler. Agreeing calls setAgreementRequired and then saveMigratedUser. Cancelling or a failed
 * migration calls clearLoginProvider, which signs out of the provider named in that preference.
 * The context and handler are set in onCreate, and the nested dialog classes reach them through
 * their activity reference.
 */
package com.dalsabex.pelnedex.community;

import app.util.DebugLog;
import app.util.AppUtils;
import app.util.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in with Google or Facebook and sends the provider token to migrateUser. On
 * success it stores the provider and profile fields in "PREF_PELNEDEX" and finishes with RESULT_OK
 * and a "USER_DATA" extra.
 */
public class MigrateActivity
		extends AppCompatActivity {
	/**
	 * Set to this activity in onCreate; the Facebook and Google callbacks and the nested static
	 * classes use it for preferences, dialogs and progress.
	 */
	private Context context;
	/**
	 * Built on the main looper in onCreate; the agreement dialog and the post-agreement save are
	 * posted here.
	 */
	private Handler handler;
	private CallbackManager callbackManager;
	private GoogleSignInClient googleSignInClient;
	/**
	 * Tags the Google sign-in launch so onActivityResult can tell its result apart; any other
	 * request code goes to callbackManager.
	 */
	private int googleSignInRequestCode = 900;

	/**
	 * Registered with LoginManager on each Facebook button press; a successful result arrives
	 * through callbackManager.onActivityResult.
	 */
	private FacebookCallback facebookCallback = new FacebookCallback() {
		// Passes false for forceLogin; login does not read that flag.
		public void onLoginSuccess(LoginResult loginResult) {
			DebugLog.logWarning(DebugLog.callerTag(), "Facebook Login onSuccess");
			MigrateActivity.this.login(loginResult, false);
		}

		@Override
		public void onCancel() {
			// Nothing else happens on cancel or error, so the screen stays open for another
			// attempt.
			DebugLog.logWarning(DebugLog.callerTag(), "Facebook Login canceled");
		}

		@Override
		public void onError(FacebookException error) {
			DebugLog.logWarning(DebugLog.callerTag(), "Facebook Login error " + error.getMessage());
		}

		@Override
		public void onSuccess(Object result) {
			// The raw FacebookCallback hands over an Object, so it is cast here before it is sent
			// to onLoginSuccess.
			onLoginSuccess((LoginResult) result);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		DebugLog.logWarning(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);
		// Any result code other than RESULT_OK is dropped here, so neither the Google handler
		// nor callbackManager sees it.
		if (resultCode == RESULT_OK) {
			// The Google code is checked first; any other RESULT_OK result, including Facebook's
			// own request code, falls through to callbackManager.
			if (requestCode == this.googleSignInRequestCode) {
				// Turns the sign-in intent into a task whose getResult either returns the account
				// or throws ApiException in handleGoogleSignInResult.
				Task<GoogleSignInAccount> accountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
				this.handleGoogleSignInResult(accountTask);
			} else if (this.callbackManager != null) {
				// Lets the Facebook SDK match its own request code and invoke facebookCallback.
				this.callbackManager.onActivityResult(requestCode, resultCode, data);
				DebugLog.logWarning(
						DebugLog.callerTag(),
						"Login or logout.. " + resultCode + ", " + requestCode + ", " + data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceIds2.activityMigrate);

		this.handler = new Handler(this.getMainLooper());
		this.context = this;
		if (!Application.isTablet(this)) {
			// Tablets keep the default orientation.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The callback disables itself before dispatching back again. Without setEnabled(false),
		// onBackPressed would call this same callback over and over instead of running the default
		// finish.
		this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {

			@Override
			public void handleOnBackPressed() {
				DebugLog.logWarning(DebugLog.callerTag(), "Performance Back Activity");
				setEnabled(false);
				MigrateActivity.this.getOnBackPressedDispatcher().onBackPressed();
			}
		});

		this.initViews();
	}

	@Override
	public void onDestroy() {
		DebugLog.logWarning(DebugLog.callerTag(), "Performance Destroy");
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The toolbar's home arrow takes the same back path as the system back gesture.
			this.getOnBackPressedDispatcher().onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initViews() {
		Toolbar toolbar = (Toolbar) this.findViewById(ResourceIds.toolbar);
		toolbar.setTitle("Account Migration");

		//TITLE
		TextView titleView = (TextView) this.findViewById(ResourceIds.title);
		// A missing "TITLE" extra gives null, and the TextView then shows no text.
		String title = this.getIntent().getStringExtra("TITLE");
		titleView.setText(title);

		this.setSupportActionBar(toolbar);

		// Created here and again, if needed, in logInWithFacebook, so both entry points share one
		// manager.
		if (this.callbackManager == null) {
			this.callbackManager = CallbackManager.Factory.create();
		}
		// Signs out of any earlier Google session. Exceptions are printed and swallowed so the
		// rest of setup continues.
		try {
			GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this.context)
					.addApi(Auth.GOOGLE_SIGN_IN_API)
					.build();
			Auth.GoogleSignInApi.signOut(mGoogleApiClient);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The ID token is requested because login sends account.getIdToken() to the server as
		// "id_token".
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(this.getString(StringResources.googleClientId))
				.requestEmail()
				.build();
		this.googleSignInClient = GoogleSignIn.getClient(this.context, gso);

		// Runs after googleSignInClient is built, so a stored "google" provider can be signed out
		// with it. The key is removed whenever it names Google, but for Facebook only when an
		// access token is present.
		this.clearLoginProvider();

		//Google
		View btnGoogle = this.findViewById(ResourceIds.googleButton);
		btnGoogle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MigrateActivity.this.launchGoogleSignIn();
			}
		});

		//FACEBOOK
		View btnFacebook = this.findViewById(ResourceIds.facebookButton);
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MigrateActivity.this.logInWithFacebook();
			}
		});
	}

	/**
	 * Takes either a Facebook LoginResult or a GoogleSignInAccount. With null, neither branch runs
	 * and no progress dialog is shown, so login(null, true) does nothing.
	 */
	private void login(final Object result, boolean forceLogin) {
		GoogleSignInAccount account = null;
		LoginResult loginResult = null;
		if (result != null) {
			if (result instanceof LoginResult) {
				loginResult = (LoginResult) result;
			} else if (result instanceof GoogleSignInAccount) {
				account = (GoogleSignInAccount) result;
			}

			// The progress dialog is dismissed at the start of each migrateUser callback, whether
			// or not the call succeeded.
			AppUtils.showProgress(this.context, this.getString(StringResources.loadingMessage));
		}

		if (account != null) {
			String idToken = account.getIdToken();
			String userId = account.getId();
			DebugLog.logWarning(DebugLog.callerTag(), "GOOGLE] login process :: " + userId + " :: " + idToken);
			// migrateUser is started off the main thread. Its callback then reaches
			// handleMigrateResponse, which posts any UI work through handler.
			new Thread() {
				@Override
				public void run() {
					HashMap<String, Object> params = new HashMap<>();
					params.put("id_token", idToken);
					params.put("provider", "google");
					UserSession.getInstance().migrateUser(params, new UserSession.ApiCallback() {
						@Override
						public void onResult(boolean success, JSONObject result) {

							AppUtils.dismissProgress(MigrateActivity.this.context);

							if (!success) {
								AppUtils.showError(MigrateActivity.this.context, result);
								// Signs out of whatever provider is still stored from an earlier
								// run, since "google" has not been written yet on this path.
								MigrateActivity.this.clearLoginProvider();
								return;
							}

							SharedPreferences ssf = MigrateActivity.this.context
									.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
							// Written before handleMigrateResponse, so a later cancel in the
							// agreement dialog makes clearLoginProvider sign out of Google.
							ssf.edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "google").commit();

							DebugLog.logWarning(DebugLog.callerTag(), "Migration Success.. google  : " + result);
							MigrateActivity.this.handleMigrateResponse(result);

						}

					});
				}
			}.start();

		} else if (loginResult != null) {

			// When the SDK's token lacks a user id or token string, the code waits for a profile
			// update below instead of calling the server now.
			if (loginResult.getAccessToken().getUserId() != null && loginResult.getAccessToken().getToken() != null) {

				final String userId = loginResult.getAccessToken().getUserId();
				final String accessToken = loginResult.getAccessToken().getToken();
				// getTime() is milliseconds as a long, so the division truncates before the
				// widening to double. For example, 1234567 ms gives 1234, sent as 1234.0 seconds.
				final double expiresAt = AccessToken.getCurrentAccessToken().getExpires().getTime() / 1000;
				DebugLog.logWarning(
						DebugLog.callerTag(),
						"Login Success.. with facebook  : " + userId + ", " + accessToken + ", " + expiresAt);

				new Thread() {
					@Override
					public void run() {
						HashMap<String, Object> params = new HashMap<>();
						params.put("userid", userId);
						params.put("access_token", accessToken);
						params.put("expires_at", expiresAt);
						params.put("provider", "fb");
						UserSession.getInstance().migrateUser(params, new UserSession.ApiCallback() {

							@Override
							public void onResult(boolean success, JSONObject result) {

								AppUtils.dismissProgress(MigrateActivity.this.context);

								if (!success) {
									AppUtils.showError(MigrateActivity.this.context, result);
									MigrateActivity.this.clearLoginProvider();
									return;
								}

								SharedPreferences ssf = MigrateActivity.this.context
										.getSharedPreferences(
												"PREF_PELNEDEX",
												Context.MODE_PRIVATE);
								// Stored as "facebook", the value clearLoginProvider compares
								// against, while the server request uses "fb".
								ssf.edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "facebook").commit();

								DebugLog.logWarning(
										DebugLog.callerTag(),
										"Migration Success.. facebook  : " + result);
								MigrateActivity.this.handleMigrateResponse(result);

							}
						});

					}
				}.start();

			} else {
				// The tracker starts listening on construction and calls back when the current
				// Facebook profile changes. A null new profile means no user, so the provider is
				// reset.
				new ProfileTracker() {

					@Override
					protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
						if (newProfile == null) {
							MigrateActivity.this.clearLoginProvider();
						} else {
							final String userId = newProfile.getId();
							// Token and expiry come from the SDK's current token, not from
							// loginResult, whose values were missing on this path.
							final String accessToken = AccessToken.getCurrentAccessToken().getToken();
							final double expiresAt = AccessToken.getCurrentAccessToken()
									.getExpires()
									.getTime()
									/ 1000;
							DebugLog.logWarning(
									DebugLog.callerTag(),
									"Not installed facebook app Login Success.. with facebook  : " + userId + ", "
											+ accessToken + ", " + expiresAt);
							new Thread() {
								@Override
								public void run() {
									HashMap<String, Object> params = new HashMap<>();
									params.put("userid", userId);
									params.put("access_token", accessToken);
									params.put("expires_at", expiresAt);
									params.put("provider", "fb");
									UserSession.getInstance().migrateUser(params, new UserSession.ApiCallback() {

										@Override
										public void onResult(boolean success, JSONObject result) {

											AppUtils.dismissProgress(MigrateActivity.this.context);

											if (!success) {
												AppUtils.showError(
														MigrateActivity.this.context,
														result);
												MigrateActivity.this.clearLoginProvider();
												return;
											}

											SharedPreferences ssf = MigrateActivity.this.context
													.getSharedPreferences(
															"PREF_PELNEDEX",
															Context.MODE_PRIVATE);
											ssf.edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "facebook").commit();

											DebugLog.logWarning(
													DebugLog.callerTag(),
													"Migration Success.. facebook  : " + result);
											MigrateActivity.this.handleMigrateResponse(result);

										}
									});

								}
							}.start();

						}
					}
				};
			}

		}
	}

	/**
	 * The dialog is built inside the posted runnable, so it is created on the handler's main
	 * looper even though this is called from the migrate callback.
	 */
	private void showAgreementDialog(JSONObject packet) {
		this.handler.post(new AgreementDialog(this, packet));
	}

	private void logInWithFacebook() {
		if (this.callbackManager == null) {
			this.callbackManager = CallbackManager.Factory.create();
		}

		// Registers facebookCallback again on every press before starting the login flow with
		// email and public_profile permissions.
		LoginManager.getInstance().registerCallback(this.callbackManager, this.facebookCallback);
		LoginManager.getInstance()
				.logInWithReadPermissions(this, Arrays.asList(new String[] { "email", "public_profile" }));
	}

	private void launchGoogleSignIn() {
		Intent signInIntent = this.googleSignInClient.getSignInIntent();
		// The result returns through onActivityResult under googleSignInRequestCode.
		this.startActivityForResult(signInIntent, this.googleSignInRequestCode);
	}

	private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult(ApiException.class) rethrows a sign-in failure as ApiException, which is
			// only logged, so no server call is made.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			DebugLog.logWarning(DebugLog.callerTag(), "GOOGLE] ACCOUNT " + account.getIdToken());
			String idToken = account.getIdToken();
			this.login(account, false);
		} catch (ApiException e) {
			DebugLog.logWarning(DebugLog.callerTag(), "GOOGLE] signInResult:failed code=" + e.getStatusCode());
		}
	}

	/**
	 * Decides whether the user must accept the agreement before the account is saved.
	 * optBoolean gives false when "agreement_required" is absent, so the save goes ahead. A
	 * response without "data" throws JSONException, so nothing is saved and the activity stays open.
	 */
	private void handleMigrateResponse(JSONObject result) {
		// The default of true only matters when the provider is "email"; that path skips the check
		// and saves straight away.
		boolean isAgreementRequired = true;
		JSONObject userData = null;
		SharedPreferences ssf = this.context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
		String provider = ssf.getString("PREF_COMMUNITY_LOGIN_PROVIDER", "");
		// Neither provider this screen writes ("google" or "facebook") equals "email", so both go
		// through the agreement check.
		if (!provider.equalsIgnoreCase("email")) {
			try {
				userData = result.getJSONObject("data");
				isAgreementRequired = userData.optBoolean("agreement_required");
				DebugLog.logWarning(DebugLog.callerTag(), "User agreement.. " + userData);
				if (isAgreementRequired) {
					// The whole response is passed, not just "data", because the agree path later
					// calls saveMigratedUser, which reads "data" itself.
					this.showAgreementDialog(result);
					return;
				}
			} catch (JSONException e) {
				DebugLog.logWarning(DebugLog.callerTag(), "User agreement.. exception..");
				e.printStackTrace();
				return;
			}
		}

		this.saveMigratedUser(result);
	}

	/**
	 * Writes the full "data" object and its fields into PREF_PELNEDEX, sets the user session, and
	 * finishes with RESULT_OK. Any JSONException is printed and leaves the activity open.
	 */
	private void saveMigratedUser(JSONObject result) {
		try {
			SharedPreferences ssf = this.context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
			// getJSONObject throws rather than returning null when "data" is absent, so a missing
			// key ends up in the catch below.
			JSONObject userData = result.getJSONObject("data");
			DebugLog.logWarning(DebugLog.callerTag(), "Migrate Done.. " + userData);
			if (userData == null) {
				return;
			}

			ssf.edit().putString("PREF_COMMUNITY_USER_INFO", userData.toString()).commit();

			String userId = userData.optString("userid");
			String nickName = userData.optString("username");
			JSONObject avatar = userData.optJSONObject("avatar");
			String avatarUrl = null;
			// org.json's optString returns "" for an absent key, so userid, username and bio
			// become empty strings rather than null.
			String bio = userData.optString("bio");
			ssf.edit().putString("PREF_COMMUNITY_USER_NAME", nickName).commit();
			// The avatar URL is saved only when "avatar" is a JSON object; otherwise any earlier
			// stored URL stays.
			if (avatar != null) {
				avatarUrl = avatar.optString("url");
				ssf.edit().putString("PREF_COMMUNITY_USER_AVATAR_URL", avatarUrl).commit();
			}

			if (bio != null) {
				ssf.edit().putString("PREF_COMMUNITY_USER_BIO", bio).commit();
			}
			UserSession.getInstance().setUserSession(userId);

			Intent intent = this.getIntent();
			intent.putExtra("USER_DATA", userData.toString());
			// Reusing getIntent() returns the caller's own extras along with "USER_DATA".
			this.setResult(RESULT_OK, intent);
			this.finish();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Signs out of the provider named in PREF_COMMUNITY_LOGIN_PROVIDER and removes that key. A
	 * missing key reads as "", which matches neither provider, so nothing happens.
	 */
	private void clearLoginProvider() {
		SharedPreferences ssf = this.context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
		String provider = ssf.getString("PREF_COMMUNITY_LOGIN_PROVIDER", "");
		DebugLog.logWarning(DebugLog.callerTag(), "Reset Login... provider :: " + provider);

		if (provider.equalsIgnoreCase("facebook")) {
			LoginManager loginManager = LoginManager.getInstance();
			if (loginManager != null) {
				loginManager.logOut();
			}

			// This is checked after the logOut above, and the key is removed only when a current
			// access token is still present at this point.
			if (AccessToken.getCurrentAccessToken() != null) {
				LoginManager.getInstance().logOut();
				ssf.edit().remove("PREF_COMMUNITY_LOGIN_PROVIDER").commit();
			}
		}

		if (provider.equalsIgnoreCase("google")) {
			// Rebuilds the client with the same options used in initViews if it has not been
			// created yet.
			if (this.googleSignInClient == null) {
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestIdToken(this.getString(StringResources.googleClientId))
						.requestEmail()
						.build();
				this.googleSignInClient = GoogleSignIn.getClient(this.context, gso);
			}

			// Signs out through both the GoogleSignInClient and the older GoogleSignInApi; a
			// failure in the second is printed and ignored so the key is still removed.
			this.googleSignInClient.signOut();

			try {
				GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this.context)
						.addApi(Auth.GOOGLE_SIGN_IN_API)
						.build();
				Auth.GoogleSignInApi.signOut(mGoogleApiClient);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ssf.edit().remove("PREF_COMMUNITY_LOGIN_PROVIDER").commit();
		}

	}

	/**
	 * One listener serves both dialog buttons and tells them apart by view id.
	 */
	private static class AgreementButtonListener
			implements View.OnClickListener {
		private final AgreementDialog agreementDialog;
		private final Dialog dialog;

		AgreementButtonListener(AgreementDialog agreementDialog, Dialog dialog) {
			this.agreementDialog = agreementDialog;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			final int id = v.getId();
			// The dialog is dismissed before any branch runs, so it closes even if the save fails.
			this.dialog.dismiss();

			SharedPreferences ssf = this.agreementDialog.activity.context
					.getSharedPreferences(
							"PREF_PELNEDEX",
							Context.MODE_PRIVATE);

			// Cancel signs out of the stored provider and leaves the activity open.
			if (id == ResourceIds.cancelButton) {
				// CANCEL
				this.agreementDialog.activity.clearLoginProvider();
			} else if (this.agreementDialog.userJson != null) {
				try {
					// OK
					JSONObject userData = this.agreementDialog.userJson.getJSONObject("data");
					String userId = userData.optString("userid");
					String nickName = userData.optString("username");
					JSONObject avatar = userData.optJSONObject("avatar");
					String avatarUrl = null;
					String bio = userData.optString("bio");
					ssf.edit().putString("PREF_COMMUNITY_USER_NAME", nickName).commit();
					if (avatar != null) {
						avatarUrl = avatar.optString("url");
						ssf.edit().putString("PREF_COMMUNITY_USER_AVATAR_URL", avatarUrl).commit();
					}

					if (bio != null) {
						ssf.edit().putString("PREF_COMMUNITY_USER_BIO", bio).commit();
					}

					// The name, avatar and bio written above are written again, along with
					// PREF_COMMUNITY_USER_INFO, when saveMigratedUser runs after the server
					// update.
					UserSession.getInstance().setUserSession(userId);
					// saveMigratedUser reads "data" itself, so it gets the whole response
					UserSession.getInstance()
							.setAgreementRequired(false, new AgreementUpdateCallback(this, this.agreementDialog.userJson));
				} catch (JSONException e) {
					e.printStackTrace();
					this.agreementDialog.activity.clearLoginProvider();
				} catch (NullPointerException e) {
					e.printStackTrace();
					this.agreementDialog.activity.clearLoginProvider();
				}
			} else {
				// With no response to save, this calls login with null, which does nothing (see
				// login).
				this.agreementDialog.activity.login(null, true);
			}
		}
	}

	/**
	 * Built and shown on the main looper via handler.post from showAgreementDialog; it keeps the
	 * full migrate response for the agree button.
	 */
	private static class AgreementDialog
			implements Runnable {
		private final MigrateActivity activity;
		private final JSONObject userJson;

		AgreementDialog(MigrateActivity activity, JSONObject userJson) {
			this.activity = activity;
			this.userJson = userJson;
		}

		@Override
		public void run() {
			Dialog dialog = new Dialog(this.activity.context);
			// requestFeature must come before setContentView.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			View dialogView = this.activity.getLayoutInflater().inflate(ResourceIds2.agreementDialog, null);
			dialog.setContentView(dialogView);
			TextView textView = (TextView) dialog.findViewById(ResourceIds.dialogMessage);
			textView.setText(this.activity.getString(StringResources.agreementMessage)
					+ "\t\ud83d\ude04\ud83d\ude05\ud83d\ude06\ud83c\udf89");
			Window window = dialog.getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			// WRAP_CONTENT lets the dialog width follow its layout instead of the default window
			// width.
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(params);
			// Not cancelable, so back and outside taps are ignored and only the two buttons close
			// it.
			dialog.setCancelable(false);
			AgreementButtonListener listener = new AgreementButtonListener(this, dialog);
			dialog.findViewById(ResourceIds.cancelButton).setOnClickListener(listener);
			dialog.findViewById(ResourceIds.agreeButton).setOnClickListener(listener);
			dialog.show();
		}
	}

	/**
	 * Receives the setAgreementRequired reply and hands the saved migrate response to the main
	 * thread.
	 */
	private static class AgreementUpdateCallback
			implements UserSession.ApiCallback {
		private final AgreementButtonListener listener;
		private final JSONObject userJson;

		AgreementUpdateCallback(AgreementButtonListener listener, JSONObject userData) {
			this.listener = listener;
			this.userJson = userData;
		}

		@Override
		public void onResult(boolean success, JSONObject result) {
			DebugLog.logWarning(DebugLog.callerTag(), "Update User Agreement " + result);
			// The success flag is not read here. What happens next depends only on whether
			// userJson is null, and it runs on the handler's main looper.
			this.listener.agreementDialog.activity.handler
					.post(new AgreementUpdateRunnable(this));
		}

		private static class AgreementUpdateRunnable
				implements Runnable {
			private final AgreementUpdateCallback callback;

			AgreementUpdateRunnable(AgreementUpdateCallback callback) {
				this.callback = callback;
			}

			@Override
			public void run() {
				// A null response shows "Failed to Migrate" and resets the provider. Otherwise
				// saveMigratedUser stores the user and finishes the activity.
				if (this.callback.userJson == null) {
					Dialogs.showAlertOnUiThread(
							this.callback.listener.agreementDialog.activity.context,
							"",
							"Failed to Migrate");
					this.callback.listener.agreementDialog.activity.clearLoginProvider();
				} else {
					DebugLog.logWarning(DebugLog.callerTag(), "Migrate agreed");
					this.callback.listener.agreementDialog.activity.saveMigratedUser(this.callback.userJson);
				}
			}
		}
	}
}

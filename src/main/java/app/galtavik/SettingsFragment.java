/*
 * Shows the app's settings screen as a list with section headers and dispatches each tapped row to
 * its action. reloadItems turns the settings_menu_titles array into row maps, filtered by login
 * state, login provider, ad and consent rules, and hands them with section boundaries to the inner
 * SettingsAdapter. Clicks are matched by comparing the row's TITLE text against string resources,
 * so the array entries must equal those strings exactly. Account deactivation first re-checks the
 * user through Google, Facebook or an email password, then submitCredentials calls deactivateUser
 * on a worker thread and posts the result back through the main-thread handler. Settings are read
 * and written in the "PREF_PELNEDEX" shared preferences file.
 */
package app.galtavik;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.util.ActivityResult2;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import com.dalsabex.pelnedex.utils.ConsentManager;
import app.util.DebugLog;
import app.util.Dialogs;
import app.util.MainThreadBus;
import app.util.PurchaseManager;

import app.editor.EditorLauncher;

import skin.wardrobe.WardrobeDatabase;

import com.dalsabex.pelnedex.viewer.UserProfileFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.ArrayResources;
import com.dalsabex.pelnedex.LayoutIds;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds3;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.settings.ContentModerationActivity;
import com.dalsabex.pelnedex.settings.FrameActivity;
import com.dalsabex.pelnedex.webview.GoogleLoginWebviewActivity;
import com.dalsabex.pelnedex.webview.LoadSkinWebviewActivity;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Host activities must be MainActivity: onAttach, onActivityCreated and several click actions cast
 * to it without checking. The fields context, handler and adapter are set in onCreateView,
 * onCreate and onActivityCreated, so the list and dialog code only works once those lifecycle
 * steps have run.
 */
public class SettingsFragment extends Fragment {
    // ====================================================================
    // Constants
    // ====================================================================
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_SECTION_TITLE = "section_title";

    /**
     * Context of the inflated root view, set in onCreateView; nearly every dialog, preference read
     * and toast in this class uses it.
     */
    private Context context;
    private int sectionNumber;
    private String sectionTitle;
    /**
     * The sticky-header list; its inner ListView is reached through getWrappedList for nested
     * scrolling.
     */
    private StickyListHeadersListView listView;
    private SettingsAdapter adapter;

    /**
     * Main-looper handler; worker threads in changePassword and submitCredentials post their UI
     * work through it, since their API callbacks may run off the main thread.
     */
    private Handler handler;
    /**
     * Launcher for the Google web sign-in activity, registered in onCreate; results go to
     * handleGoogleSignInResult.
     */
    private ActivityResultLauncher signInLauncher;
    /**
     * Created lazily by signInWithFacebook; onActivityResult forwards every result to it only once
     * it exists.
     */
    private CallbackManager callbackManager;

    /**
     * Event-bus subscriber that feeds ActivityResult2 events into this fragment's
     * onActivityResult. It is registered in onStart and unregistered in onStop, so results posted
     * while the fragment is stopped are not received here.
     */
    private Object activityResultListener = new Object() {
        @com.squareup.otto.Subscribe
        public void onActivityResultReceived(ActivityResult2 event) {
            // Reuses the normal result path, so request code 501 and the Facebook callback manager
            // handle bus-delivered results the same way as direct ones.
            onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
        }
    };

    /**
     * Receives the Facebook login outcome once callbackManager has processed the activity result.
     * Only success continues the deactivation flow; cancel and error are just logged.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            DebugLog.logWarning(DebugLog.callerTag(), "Facebook Login onSuccess");
            // The LoginResult goes to handleLoginResult, which extracts the access token and
            // submits it as facebook credentials.
            handleLoginResult(loginResult);
        }

        @Override
        public void onCancel() {
            DebugLog.logWarning(DebugLog.callerTag(), "Facebook Login canceled");
        }

        @Override
        public void onError(FacebookException error) {
            DebugLog.logWarning(DebugLog.callerTag(), "Facebook Login error " + error.getMessage());
        }
    };

    /**
     * Dispatches a row tap by its displayed title. Each branch compares against a string resource,
     * and rows with no matching branch do nothing.
     */
    private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions at or past the item count, such as the version footer, are ignored, which
            // keeps getItem from going out of range.
            if (position >= adapter.getCount()) return;

            // Rows are the maps built in reloadItems; a row without a TITLE key is skipped.
            Map<String, Object> item = (Map<String, Object>) adapter.getItem(position);
            if (item == null || !item.containsKey("TITLE")) return;

            String title = String.valueOf(item.get("TITLE"));
            if (title.contentEquals(getString(StringResources.menu_edit_profile))) {
                Intent i = new Intent(context, CommunityActivity.class);
                i.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_EDIT_PROFILE");
                // Request code 501 is checked in onActivityResult, which reloads the rows when the
                // profile editor returns RESULT_OK.
                startActivityForResult(i, 501);

            } else if (title.contentEquals(getString(StringResources.menu_change_password))) {
                showChangePasswordDialog();
            } else if (title.contentEquals(getString(StringResources.menu_login)) || title.contentEquals(getString(StringResources.menu_logout))) {
                // Login and logout share one handler, which checks the session state again when
                // the row is tapped.
                openProfileOrLoginAction();
            } else if (title.contentEquals(getString(StringResources.menu_deactivate_account))) {
                // The deactivate-account row starts the re-authentication dialog for the stored
                // login provider rather than deactivating directly.
                showRestoreLoginProvider();

            } else if (title.contentEquals(getString(StringResources.menu_my_profile))) {
                launchCommunityProfile();

            } else if (title.contentEquals(getString(StringResources.menu_editor_mode))) {
                showEditorModeChooser();

            } else if (title.contentEquals(getString(StringResources.menu_show_backfaces))) {
                showBackfacesChooser();

            } else if (title.contentEquals(getString(StringResources.menu_reset_tooltips))) {
                showResetTooltipsConfirm();

            } else if (title.contentEquals(getString(StringResources.menu_clear_cache))) {
                showClearCacheConfirm();

            } else if (title.contentEquals(getString(StringResources.menu_content_moderation))) {
                launchContentModeration();

            } else if (title.contentEquals(getString(StringResources.menu_ads))) {
                ((MainActivity) getActivity()).OpenRemoveAdsDialog();

            } else if (title.contentEquals(getString(StringResources.menu_restore_purchase))) {
                restorePurchaseAction();

            } else if (title.contentEquals(getString(StringResources.menu_special_offer))) {
                showSpecialOfferAction();

            } else if (title.contentEquals(getString(StringResources.menu_help))) {
                launchHelp();

            } else if (title.contentEquals(getString(StringResources.menu_hidden))) {
                // The hidden row is always dropped by reloadItems, so this branch is normally
                // unreachable from the list.
                noOp();

            } else if (title.contentEquals(getString(StringResources.menu_latest_news))) {
                launchNewsWebview();

            } else if (title.contentEquals(getString(StringResources.menu_contact_us))) {
                sendFeedbackEmailIntent();

            } else if (title.contentEquals(getString(StringResources.menu_consent))) {
                ConsentManager.instance().makeConsentForm();
            }
        }
    };

    /**
     * Standard factory: the section number and title travel in the arguments bundle, so they
     * survive the fragment being recreated by the system.
     */
    public static SettingsFragment newInstance(int sectionNumber, String sectionTitle) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_SECTION_TITLE, sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds a footer that shows the app version, at most once per list.
     */
    private void addAppVersionFooter(StickyListHeadersListView l) {
        // setupList may run again on the same list view, and this check stops the footer from
        // being added twice.
        if (l.getFooterViewsCount() > 0) return;

        PackageInfo pinfo = null;
        try {
            // Looks up this app's own package; on failure pinfo stays null and the footer keeps
            // the layout's default text.
            pinfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View footerView = inflater.inflate(LayoutIds.settings_item_version, null);
        TextView versionView = (TextView) footerView.findViewById(ResourceIds.appVersionTextView);
        if (pinfo != null) {
            // Formats as versionName followed by versionCode in parentheses, e.g. "3.2 (57)".
            versionView.setText(pinfo.versionName + " (" + pinfo.versionCode + ")");
        }

        // Added as not selectable, with no data object attached, so the footer is not a clickable
        // menu row.
        l.addFooterView(footerView, null, false);
    }

    /**
     * Sends old and new password hashes to updateUser while a progress indicator shows. The dialog
     * is dismissed only on success, so after an error the user can correct the fields and retry.
     */
    private void changePassword(final String oldPassword, final String newPassword, final Dialog dialog) {
        AppUtils.showProgress(context, getString(StringResources.changing_password_progress));
        // The request runs on a new thread; every UI step afterwards is posted back through
        // handler.
        Thread t = new Thread() {
            public void run() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // Both passwords have the same constant appended before MD5 hashing, matching
                // showEmailLoginDialog, so both paths send passwords in the same hashed form.
                String oldHashedPassword = AppUtils.md5Hash(oldPassword + "<PASSWORD_SALT>");
                String newHashedPassword = AppUtils.md5Hash(newPassword + "<PASSWORD_SALT>");
                params.put("old_password", oldHashedPassword);
                params.put("new_password", newHashedPassword);

                UserSession.ApiCallback callback = new UserSession.ApiCallback() {
                    public void onResult(final boolean success, final JSONObject json) {
                        handler.post(new Runnable() {
                            public void run() {
                                AppUtils.dismissProgress(context);
                                // The progress indicator is dismissed first; if the fragment has
                                // since detached, the remaining steps stop here because getString
                                // needs an attached fragment.
                                if (getActivity() == null) return;

                                if (!success) {
                                    AppUtils.showError(context, json);
                                    return;

                                }

                                AppUtils.showMessage(context, getString(StringResources.password_changed_message));
                                AnalyticsTracker.getInstance().trackEvent("change_password", null);
                                // Dismissing only on success leaves the form open with its text
                                // after a failure.
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                };
                // updateUser is called from the worker thread; its callback then hops back to the
                // main thread through handler.
                UserSession.getInstance().updateUser(params, callback);
            }
        };
        t.start();
    }

    /**
     * Returns null when the form is valid, otherwise the message to show. When fields are empty,
     * focus moves to the first empty one in old, new, confirm order; otherwise new and confirm
     * must match exactly. The old password is only required to be non-empty.
     */
    private String validatePasswordForm(EditText oldPasswordField, EditText newPasswordField, EditText confirmPasswordField) {
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        if (oldPassword.length() == 0 || newPassword.length() == 0 || confirmPassword.length() == 0) {
            if (oldPassword.length() == 0) {
                oldPasswordField.requestFocus();
            } else if (newPassword.length() == 0) {
                newPasswordField.requestFocus();
            } else if (confirmPassword.length() == 0) {
                confirmPasswordField.requestFocus();
            }

            return getString(StringResources.all_fields_required_message);

        }

        if (!newPassword.contentEquals(confirmPassword)) {
            return getString(StringResources.passwords_do_not_match_message);

        }
        return null;
    }

    private void setupList(View view) {
        listView = (StickyListHeadersListView) view.findViewById(ResourceIds.list);
        // Footers are added before setAdapter, which older ListView versions require.
        addAppVersionFooter(listView);
        adapter = new SettingsAdapter(context);

        // Section headers scroll away with the rows instead of staying pinned at the top.
        listView.setAreHeadersSticky(false);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(menuItemClickListener);
        ListView wrappedList = listView.getWrappedList();
        // Turns on nested scrolling for the inner ListView so it can scroll together with a
        // nested-scrolling parent.
        ViewCompat.setNestedScrollingEnabled(wrappedList, true);
        // Fills the freshly created adapter; without this call the list stays empty until a later
        // reload.
        reloadItems();
    }

    /**
     * Shows a custom change-password dialog. Save runs validatePasswordForm and starts
     * changePassword only when it returns null; close just dismisses.
     */
    private void showChangePasswordDialog() {
        Dialog dialog = new Dialog(context);
        // requestFeature must come before setContentView, because a window feature cannot be
        // requested after content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getActivity().getLayoutInflater().inflate(LayoutIds.update_profile_change_password_dialog, null));

        final EditText oldPasswordField = (EditText) dialog.findViewById(ResourceIds.oldPasswordField);
        final EditText newPasswordField = (EditText) dialog.findViewById(ResourceIds.newPasswordField);
        final EditText confirmPasswordField = (EditText) dialog.findViewById(ResourceIds.confirmPasswordField);

        dialog.findViewById(ResourceIds.saveChangesButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String message = validatePasswordForm(oldPasswordField, newPasswordField, confirmPasswordField);
                if (message == null) {
                    changePassword(oldPasswordField.getText().toString(), newPasswordField.getText().toString(), dialog);

                } else {
                    AppUtils.showMessage(context, message);
                }
            }
        });

        dialog.findViewById(ResourceIds.closeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Width is set after the content so the window wraps the dialog layout instead of using
        // the default dialog width.
        windowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(windowParams);
        dialog.show();
    }

    /**
     * Shows the re-authentication prompt for deactivation; provider is the stored login provider
     * name. Confirm dispatches case-insensitively to "google", "facebook" or "email"; any other
     * value, including the empty default, makes confirm do nothing.
     */
    private void showLoginOptionsDialog(final String provider) {
        try {
            Dialog dialog = new Dialog(context);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(((Activity) context).getLayoutInflater().inflate(LayoutIds.login_options_dialog, null));
            Window window = dialog.getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(windowParams);
            // Touching outside and the back key cannot close it, so the dialog only ends through
            // one of its three buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            TextView loginOptionsLabel = (TextView) dialog.findViewById(ResourceIds.messageTextView);
            loginOptionsLabel.setText(StringResources.login_options_message);

            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    final int viewId = v.getId();
                    // Every button dismisses first, so the close button needs no branch of its
                    // own.
                    dialog.dismiss();
                    if (viewId == ResourceIds.confirmButton) {
                        if (provider.equalsIgnoreCase("google")) {
                            showVerifyDialog();
                        } else if (provider.equalsIgnoreCase("facebook")) {
                            signInWithFacebook();
                        } else if (provider.equalsIgnoreCase("email")) {
                            showEmailLoginDialog();
                        }
                    } else if (viewId == ResourceIds.contactButton) {
                        sendFeedbackEmailIntent();
                    }
                }
            };
            dialog.findViewById(ResourceIds.confirmButton).setOnClickListener(listener);
            dialog.findViewById(ResourceIds.contactButton).setOnClickListener(listener);
            dialog.findViewById(ResourceIds.closeButton).setOnClickListener(listener);
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * registerForActivityResult must run before the fragment is created, which is why onCreate
     * calls this method.
     */
    private void registerSignInLauncher() {
        signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            handleGoogleSignInResult(result);
        });
    }

    private void signInWithGoogle(String token) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        // Builds the same request shape as handleLoginResult: agree set to true plus a credentials
        // map, here with the Google ID token.
        param.put("agree", Boolean.TRUE);
        final HashMap<String, Object> credentials = new HashMap<String, Object>();
        credentials.put("provider", "google");
        credentials.put("id_token", token);
        param.put("credentials", credentials);
        submitCredentials(param);
    }

    /**
     * Starts Facebook login from this fragment. The result comes back through onActivityResult
     * into callbackManager, then into facebookCallback.
     */
    private void signInWithFacebook() {
        if (callbackManager == null) {
            // Created only once and reused, so the same manager receives later results.
            callbackManager = CallbackManager.Factory.create();
        }

        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        // Passing the fragment makes the login activity's result arrive in this fragment's
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }

    /**
     * Asks for the account password in a masked input field and hands the salted hash, as a
     * String, to handleLoginResult, which treats a String argument as email credentials.
     */
    private void showEmailLoginDialog() {
        new MaterialDialog.Builder(context)
                .content(StringResources.enter_password_message)
                .contentColorRes(ResourceIds3.input_accent_color)
                .inputType(InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                .input(null, null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Salted and hashed the same way as in changePassword.
                        String hashedPassword = AppUtils.md5Hash(input + "<PASSWORD_SALT>");
                        handleLoginResult(hashedPassword);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Confirms before opening the web-based Google sign-in; Verify launches it through
     * signInLauncher and Cancel does nothing.
     */
    private void showVerifyDialog() {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(StringResources.verify_account_message))
                .setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, GoogleLoginWebviewActivity.class);
                        intent.putExtra("WEBVIEW_URL", "https://app-login.example/auth");
                        signInLauncher.launch(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private void launchHelp() {
        Intent intent = new Intent(context, FrameActivity.class);
        intent.putExtra("TITLE", getString(StringResources.more_menu_help));
        intent.putExtra("FRAGMENT", "help");
        startActivity(intent);
    }

    private void launchNewsWebview() {
        // Opens the news page in a webview activity and records that URL as read.
        Intent intent = new Intent(getActivity(), LoadSkinWebviewActivity.class);
        intent.putExtra("WEBVIEW_TITLE", getString(StringResources.more_menu_latest_news));
        intent.putExtra("WEBVIEW_URL", AppConfig.newsUrl);
        startActivity(intent);
        // Mark as already read
        SharedPreferences preferences = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        // Storing the current news URL makes hasUnreadNews return false until AppConfig.newsUrl
        // changes.
        preferences.edit().putString("PREF_READ_NEWS_URL", AppConfig.newsUrl).commit();
        // Only re-renders the rows; the NEW badge disappears because getView checks hasUnreadNews
        // on each bind.
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the stored community profile inside MainActivity. With no stored user info, JSONObject
     * receives null and throws NullPointerException, which is caught, so the tap does nothing.
     */
    private void launchCommunityProfile() {
        if (getActivity() == null) return;
        if (getActivity() instanceof MainActivity) {
            SharedPreferences preferences = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            String userInfo = preferences.getString("PREF_COMMUNITY_USER_INFO", null);
            UserProfileFragment fragment;
            try {
                JSONObject info = new JSONObject(userInfo);
                // Missing userid or username become empty strings through optString; the raw JSON
                // is also passed in the arguments under USER_DATA.
                fragment = UserProfileFragment.newInstance(info.optString("userid"), info.optString("username"));
                fragment.getArguments().putString("USER_DATA", userInfo);
            } catch (JSONException | NullPointerException e) {
                return;
            }
            ((MainActivity) getActivity()).pushFragment(fragment);
        }
    }

    private void launchContentModeration() {
        startActivity(new Intent(getActivity(), ContentModerationActivity.class));
    }

    /**
     * Opens an email composer through a mailto URI; if no app can handle it,
     * ActivityNotFoundException is caught and nothing is shown to the user.
     */
    private void sendFeedbackEmailIntent() {
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);

            final String appName = getString(StringResources.app_name);
            String appVersion = "6.5.26";
            String subject = appName + " " + appVersion;
            // The three newlines before the intro leave space at the top of the body for the
            // user's own text.
            String bodyIntro = "\n\n\n" + getString(StringResources.send_feedback_body_intro);
            String userAgent = UserSession.getInstance().getUserAgent();
            String body = bodyIntro + "\n\n\n" + userAgent;

            // Subject is the app name plus the version string; the body ends with the session's
            // user agent.
            emailIntent.setData(Uri.parse("mailto:contact@app.example?subject=" + subject + "&body=" + body));
            startActivity(emailIntent);
        } catch (ActivityNotFoundException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Offers a 2D/3D editor choice. An unset saved mode counts as 2D, while the raw value is kept
     * so setEditorMode3d can tell a first switch from a return.
     */
    private void showEditorModeChooser() {
        AnalyticsTracker.getInstance().trackEvent("settings_editor_mode_opened", null);

        String editorMode = EditorLauncher.getSavedEditorMode(context);
        // null and "2d" both count as 2D; any other saved value counts as 3D.
        final boolean is2dMode = editorMode == null || "2d".equals(editorMode);
        CharSequence[] modeLabels = {
                getString(StringResources.editor_mode_2d),
                getString(StringResources.editor_mode_3d)
        };
        final String currentEditorMode = editorMode;

        new MaterialDialog.Builder(context)
                .title(StringResources.editor_mode_title)
                .items(modeLabels)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Index 0 is the 2D label and index 1 the 3D label, in the order of
                        // modeLabels.
                        if (which == 0) {
                            setEditorMode2d(is2dMode);
                        } else if (which == 1) {
                            switchEditorMode(currentEditorMode, is2dMode);
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Saves "2d" and reloads so the row's DETAIL label updates. The analytics event fires only
     * when the previous mode counted as 3D.
     */
    private void setEditorMode2d(boolean is2DMode) {
        if (!is2DMode) {
            AnalyticsTracker.getInstance().trackEvent("editor_mode_3d_to_2d", null);
        }
        EditorLauncher.saveEditorMode(context, "2d");
        reloadItems();
    }

    /**
     * The first switch to 3D goes through a warning dialog; once that warning has been shown,
     * later switches save 3D directly.
     */
    private void switchEditorMode(String currentEditorMode, boolean is2dMode) {
        boolean hasViewedAlert = EditorLauncher.hasShownUnstableWarning(context);
        if (hasViewedAlert) {
            setEditorMode3d(currentEditorMode, is2dMode);
        } else {
            // The flag is set before the dialog is shown, so even cancelling the warning means it
            // is not shown again.
            EditorLauncher.setUnstableWarningShown(context, true);
            showEditorModeAlert(currentEditorMode, is2dMode);
        }
    }

    private void showEditorModeAlert(final String currentEditorMode, final boolean is2dMode) {
        new AlertDialog.Builder(context)
                .setMessage(StringResources.editor_mode_3d_warning)
                .setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTracker.getInstance().trackEvent("editor_mode_alert_cancel", null);
                    }
                }).setPositiveButton(StringResources.editor_mode_3d_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setEditorMode3d(currentEditorMode, is2dMode);
                    }
                }).show();
    }

    /**
     * Saves "3d" and reloads the rows. Coming from 2D, the event tells a first switch (nothing
     * saved, currentEditorMode null) from a return to 3D.
     */
    private void setEditorMode3d(String currentEditorMode, boolean is2dMode) {
        if (is2dMode) {
            if (currentEditorMode == null) {
                AnalyticsTracker.getInstance().trackEvent("editor_mode_2d_to_3d_first", null);
            } else {
                AnalyticsTracker.getInstance().trackEvent("editor_mode_2d_to_3d_return", null);
            }
        }
        EditorLauncher.saveEditorMode(context, "3d");
        reloadItems();
    }

    /**
     * Uses isUsing3DEditor rather than the saved string, so the row shows whatever mode
     * EditorLauncher reports as active.
     */
    private String getEditorModeLabel() {
        if (EditorLauncher.isUsing3DEditor(context)) {
            return getString(StringResources.editor_mode_3d);
        }
        return getString(StringResources.editor_mode_2d);
    }

    private void showClearCacheConfirm() {
        new MaterialDialog.Builder(context)
                .content(StringResources.clear_cache_confirm_message)
                .positiveColorRes(ResourceIds3.positive_color)
                .negativeColorRes(ResourceIds3.negative_color)
                .positiveText(StringResources.confirm)
                .negativeText(StringResources.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        WardrobeDatabase db = WardrobeDatabase.getInstance();
                        // clearTemplates reports success as a boolean; false leads to the failure
                        // alert and not an exception.
                        if (db.clearTemplates()) {
                            Dialogs.showInfo(context, getString(StringResources.done_message));
                        } else {
                            Dialogs.showAlertOnUiThread(context,
                                    getString(StringResources.failed_message),
                                    null
                            );
                        }
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Removing these ten keys makes each listed tooltip or onboarding flag read as never set, so
     * those hints can be shown again.
     */
    private void showResetTooltipsConfirm() {
        new MaterialDialog.Builder(context)
                .content(StringResources.reset_tooltips_confirm_message)
                .positiveColorRes(ResourceIds3.positive_color)
                .negativeColorRes(ResourceIds3.negative_color)
                .positiveText(StringResources.confirm)
                .negativeText(StringResources.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        SharedPreferences preferences = context.getSharedPreferences(
                                "PREF_PELNEDEX",
                                Context.MODE_PRIVATE
                        );
                        // Each removal is committed on its own through a separate editor.
                        preferences.edit().remove("PREF_TOOLTIP_CREATE_NEW").commit();
                        preferences.edit().remove("PREF_TOOLTIP_EDITOR").commit();
                        preferences.edit().remove("PREF_TOOLTIP_EDITOR_1").commit();
                        preferences.edit().remove("PREF_TOOLTIP_EDITOR_FULL_CHANGE").commit();
                        preferences.edit().remove("PREF_TOOLTIP_START_ONBOARDING").commit();
                        preferences.edit().remove("PREF_ONBOARDING_3D_EDITOR").commit();
                        preferences.edit().remove("PREF_EDITOR_3D_BRUSH_SIZE_TOOLTIP_SHOWN").commit();
                        preferences.edit().remove("PREF_EDITOR_3D_VIEW_SETTINGS_TOOLTIP_SHOWN").commit();
                        preferences.edit().remove("PREF_EDITOR_3D_SNAP_HELP_SHOWN").commit();
                        preferences.edit().remove("PREF_EDITOR_3D_MIRROR_HELP_SHOWN").commit();
                        Dialogs.showInfo(context, getString(StringResources.done_message));
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showBackfacesChooser() {
        AnalyticsTracker.getInstance().trackEvent("settings_backfaces_opened", null);

        CharSequence[] options = {
                getString(StringResources.backfaces_show),
                getString(StringResources.backfaces_hide)
        };
        new MaterialDialog.Builder(context)
                .title(StringResources.backfaces_title)
                .content(StringResources.backfaces_description)
                .items(options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(final MaterialDialog dialog, View view, int which, CharSequence name) {
                        // Index 0 is the show option, so any other index stores false.
                        boolean showBackfaces = which == 0;
                        String event = showBackfaces ? "settings_backfaces_on" : "settings_backfaces_off";
                        AnalyticsTracker.getInstance().trackEvent(event, null);
                        context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("PREF_SHOW_BACKFACES", showBackfaces)
                                .apply();
                        // apply updates the in-memory preferences at once, so this reload already
                        // reads the new value for the DETAIL label.
                        reloadItems();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Backfaces are shown by default when the preference has never been set.
     */
    private boolean shouldShowBackfaces() {
        return context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE)
                .getBoolean("PREF_SHOW_BACKFACES", true);
    }

    private String getBackfacesLabel() {
        if (shouldShowBackfaces()) {
            return getString(StringResources.backfaces_show);
        }
        return getString(StringResources.backfaces_hide);
    }

    /**
     * Decides the login/logout row's action when tapped: logged out opens the login tab, logged in
     * asks for logout confirmation. Hosts other than MainActivity get no action.
     */
    private void openProfileOrLoginAction() {
        if (getActivity() == null) return;
        if (getActivity() instanceof MainActivity) {
            if (!UserSession.getInstance().isLoggedIn()) {
                ((MainActivity) getActivity()).openLoginTab();
            } else {
                ((MainActivity) getActivity()).showLogoutConfirm();
            }
        }
    }

    private void showSpecialOfferAction() {
        if (getActivity() == null) return;
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openSubscribe(true, "settings_special_offer");
        }
    }

    private void noOp() {
        // no op
    }

    /**
     * Starts deactivation only for a logged-in session, using the provider saved at login; an
     * empty stored provider gives a dialog whose confirm does nothing.
     */
    private void showRestoreLoginProvider() {
        if (UserSession.getInstance().isLoggedIn()) {
            SharedPreferences preferences = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            String provider = preferences.getString("PREF_COMMUNITY_LOGIN_PROVIDER", "");
            showLoginOptionsDialog(provider);
        }
    }

    /**
     * Builds deactivation credentials from either a Facebook LoginResult or an email password hash
     * and hands them to submitCredentials. Any other argument type is still submitted, with an
     * empty credentials map.
     */
    private void handleLoginResult(Object obj) {
        final HashMap<String, Object> param = new HashMap<String, Object>();
        final HashMap<String, Object> credentials = new HashMap<String, Object>();
        param.put("agree", Boolean.TRUE);
        // A Facebook result contributes provider "facebook" and its access token; a null token
        // stops the flow.
        if (obj instanceof LoginResult) {
            LoginResult loginResult = (LoginResult) obj;
            if (loginResult == null || loginResult.getAccessToken().getToken() == null) {
                return;

            }
            String token = loginResult.getAccessToken().getToken();
            credentials.put("provider", "facebook");
            credentials.put("access_token", token);

        } else if (obj instanceof String) {
            // For email, the address comes from the stored community user info and the hashed
            // password from the argument.
            SharedPreferences preferences = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            String userInfo = null;
            try {
                String password = (String) obj;
                credentials.put("provider", "email");
                userInfo = preferences.getString("PREF_COMMUNITY_USER_INFO", null);
                // With no stored user info this throws NullPointerException; a missing "username"
                // makes getString throw JSONException. Both are caught below and end the flow
                // silently.
                JSONObject json = new JSONObject(userInfo);
                String username = json.getString("username");
                String email = json.optString("email");
                DebugLog.logWarning(DebugLog.callerTag(), "Username : " + username + " Email : " + email);
                credentials.put("email", email);
                credentials.put("password", password);
                // The email is sent both inside credentials and at the top level of the request.
                param.put("email", email);

            } catch (JSONException e) {
                e.printStackTrace();
                return;

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

        }
        // Shared final step for both providers: credentials are nested under "credentials" next to
        // agree.
        param.put("credentials", credentials);
        submitCredentials(param);
    }

    /**
     * Calls deactivateUser with the prepared params on a worker thread while progress shows. On
     * success the user sees the deactivated message and OK logs them out through MainActivity; on
     * failure the server error is shown.
     */
    private void submitCredentials(final HashMap<String, Object> params) {
        AppUtils.showProgress(context, null);
        Thread loginThread = new Thread() {
            public void run() {
                UserSession.ApiCallback callback = new UserSession.ApiCallback() {
                    public void onResult(final boolean success, final JSONObject json) {
                        // The callback may arrive on any thread, so all dialog work is posted to
                        // the main looper.
                        handler.post(new Runnable() {
                            public void run() {
                                AppUtils.dismissProgress(context);

                                if (!success) {
                                    AppUtils.showError(context, json);
                                    return;

                                }
                                new AlertDialog.Builder(context)
                                        .setMessage(context.getString(StringResources.account_deactivated_message))
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((MainActivity) getActivity()).logout();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                };
                UserSession.getInstance().deactivateUser(params, callback);
            }
        };
        loginThread.start();
    }

    /**
     * Asks PurchaseManager to restore purchases; a non-null exception is shown as a message,
     * otherwise a success toast appears.
     */
    private void restorePurchaseAction() {
        AppUtils.showProgress(context, "Restore Purchase..");

        PurchaseManager.getInstance().restorePurchases2(new PurchaseManager.ResultCallback() {
            @Override
            public void onResult(Object object, String message, Exception e) {
                AppUtils.dismissProgress(context);
                if (e != null) {
                    DebugLog.logWarning(DebugLog.callerTag(), "Restore Purchase.. error.." + e.getLocalizedMessage());
                    AppUtils.showMessage(context, e.getLocalizedMessage());
                } else {
                    DebugLog.logWarning(DebugLog.callerTag(), "Restore Purchase.. done.." + object);
                    Toast.makeText(context, "Success to restore purchase.", Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * Rebuilds all rows and section boundaries from the menu title array. Each kept row gets a
     * one-based section ID. A row whose title is a section break is the last row of its section,
     * and its running count is added to sectionsArray as the next section's start position.
     * Example: kept rows A, B (a break), C give IDs 1, 1, 2 and starts [0, 2].
     */
    public void reloadItems() {
        boolean isLoggedIn = UserSession.getInstance().isLoggedIn();

        // Section header titles are used in order; there must be at least as many as sections,
        // because getHeaderView indexes them by ID minus one.
        String[] sectionTitles = getResources().getStringArray(ArrayResources.settings_section_titles);
        String[] titles = getResources().getStringArray(ArrayResources.settings_menu_titles);
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        ArrayList<Map<String, Object>> sectionData = new ArrayList<Map<String, Object>>();
        ArrayList<Integer> sectionsArray = new ArrayList<Integer>();

        SharedPreferences preferences = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        // Only the email provider shows the change-password row; the empty default hides it.
        String provider = preferences.getString("PREF_COMMUNITY_LOGIN_PROVIDER", "");

        // The first section always starts at position 0.
        sectionsArray.add(0);
        int i = 0;
        for (String title : titles) {
            if (title.contentEquals(getString(StringResources.menu_edit_profile)) && !isLoggedIn) {
                continue;
            }
            if (title.contentEquals(getString(StringResources.menu_change_password)) && (!isLoggedIn || !provider.equalsIgnoreCase("email"))) {
                continue;
            }
            if (title.contentEquals(getString(StringResources.menu_login)) && isLoggedIn) {
                continue;
            }
            if (title.contentEquals(getString(StringResources.menu_logout)) && !isLoggedIn) {
                continue;
            }
            if (title.contentEquals(getString(StringResources.menu_deactivate_account)) && !isLoggedIn) {
                continue;
            }
            if (title.contentEquals(getString(StringResources.menu_my_profile)) && !isLoggedIn) {
                continue;
            }
            // The ads row is dropped when ads are disabled in the config, or when a MainActivity
            // host reports ads not allowed.
            if (title.contentEquals(getString(StringResources.menu_ads))) {
                if (
                    AppConfig.adsDisabled ||
                            (
                            getActivity() instanceof MainActivity &&
                                    !((MainActivity) getActivity()).isAdsAllowed()
                    )
                ) {
                    continue;
                }
            }
            if (title.contentEquals(getString(StringResources.menu_hidden))) {
                continue;
            }
            // The consent row is shown only when ads are enabled and ConsentManager reports an EEA
            // location.
            if (title.contentEquals(getString(StringResources.menu_consent))
                    && (AppConfig.adsDisabled || !ConsentManager.instance().isLocationInEea())) {
                continue;
            }

            // i now counts kept rows including this one, so it is the position the next row will
            // take.
            i++;
            // Taken before any add below, so a break row keeps its current section and only the
            // rows after it move to the new one.
            int sectionId = sectionsArray.size();
            // Break rows: my profile when logged in, reset tooltips when logged out, special offer
            // and help.
            if ((isLoggedIn && title.contentEquals(getString(StringResources.menu_my_profile))) || (!isLoggedIn && title.contentEquals(getString(StringResources.menu_reset_tooltips))) || title.contentEquals(getString(StringResources.menu_special_offer)) || title.contentEquals(getString(StringResources.menu_help))) {
                sectionsArray.add(i);
            }

            // Row map keys: ID (section), TITLE, optional NEW (latest-news badge) and optional
            // DETAIL (current value text).
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("ID", sectionId);
            item.put("TITLE", title);

            if (title.contentEquals(getString(StringResources.menu_latest_news))) {
                item.put("NEW", Boolean.TRUE);
            }
            if (title.contentEquals(getString(StringResources.menu_editor_mode))) {
                item.put("DETAIL", getEditorModeLabel());
            }
            if (title.contentEquals(getString(StringResources.menu_show_backfaces))) {
                item.put("DETAIL", getBackfacesLabel());
            }
            data.add(item);
        }

        // Header maps carry only TITLE; getHeaderView reads that key.
        for (String s : sectionTitles) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("TITLE", s);
            sectionData.add(item);
        }

        // Clearing first matters, because addSections appends and does not replace.
        adapter.clearData();
        adapter.addSections(data, sectionsArray, sectionData);
        adapter.notifyDataSetChanged();
    }

    /**
     * True when a news URL is configured and the stored read URL is missing or differs; false when
     * no news URL is configured.
     */
    private boolean hasUnreadNews() {
        String newsUrl = AppConfig.newsUrl;
        SharedPreferences preferences = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        String readUrl = preferences.getString("PREF_READ_NEWS_URL", null);
        if (newsUrl != null && readUrl == null) {
            return true;
        } else if (readUrl != null && newsUrl != null) {
            if (!readUrl.contentEquals(newsUrl)) {
                return true;

            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is built here, after onCreateView has set context and the view exists.
        setupList(getView());
        ((MainActivity) getActivity()).updatePageTitle(sectionTitle);
    }

    /**
     * Reloads rows when the profile editor (request 501) returns RESULT_OK, then forwards every
     * result, whatever its code, to the Facebook callback manager if one exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logWarning(DebugLog.callerTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 501:
                    reloadItems();
                    break;
            }
        }
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the section arguments and reports them to the host; both the arguments bundle and a
     * MainActivity host are required here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        String sectionTitle = getArguments().getString(ARG_SECTION_TITLE);
        ((MainActivity) context).onTabDataChanged(sectionNumber, sectionTitle);
        DebugLog.logWarning(DebugLog.callerTag(), "...attached..");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            sectionTitle = getArguments().getString(ARG_SECTION_TITLE);
        }

        // Worker-thread callbacks post to this handler, so it must exist before any network action
        // can start.
        handler = new Handler(Looper.getMainLooper());
        // Registration happens during onCreate, before the fragment is started.
        registerSignInLauncher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragment_settings, container, false);
        // Later code uses this context field, so methods that run before onCreateView would find
        // it null.
        context = rootView.getContext();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the subscriber is registered only while the
        // fragment is started.
        MainThreadBus.getInstance().register(activityResultListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(activityResultListener);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        DebugLog.logWarning(DebugLog.callerTag(), "VISIBLE TAB :: Reload...." + isVisibleToUser + " :: " + isAdded() + " :: " + isResumed());
        // Reloading only when added and resumed keeps an early visibility callback from reaching
        // reloadItems before setupList has created the adapter.
        if (isVisibleToUser && isAdded() && isResumed()) {
            reloadItems();
        }
    }

    /**
     * Handles the Google webview result. Only RESULT_OK with data carrying a non-null "ID_TOKEN"
     * extra continues to signInWithGoogle; every other case shows an alert.
     */
    private void handleGoogleSignInResult(ActivityResult result) {
        Intent data = result.getData();
        DebugLog.logWarning("Sign In", "result (google web) = " + result.getResultCode() + ", data=" + data);
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            String token = data.getStringExtra("ID_TOKEN");
            if (token == null) {
                // Google Sign In failed, update UI appropriately
                Dialogs.showAlertOnUiThread(getContext(), null, "Failed to sign in with Google. Please try again later.");
            } else {
                signInWithGoogle(token);
            }
        } else {
            Dialogs.showAlertOnUiThread(getContext(), null, "Google Web Sign-In canceled or failed.");
        }
    }

    /**
     * Adapter over three parallel lists filled by addSections: row maps, section start positions
     * and header maps. Rows are grouped under headers by their ID value.
     */
    public class SettingsAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
        /**
         * Row maps from reloadItems, indexed by list position.
         */
        private ArrayList items;
        /**
         * Header maps holding TITLE, indexed by section ID minus one.
         */
        private ArrayList sectionTitles;
        /**
         * Boxed Integer start positions, ascending, first always 0; used by the SectionIndexer
         * methods.
         */
        private ArrayList sectionStarts;
        private LayoutInflater inflater;

        public SettingsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList();
            sectionStarts = new ArrayList();
            sectionTitles = new ArrayList();
        }

        /**
         * Appends without clearing; callers run clearData first to avoid duplicate rows.
         */
        public void addSections(List data, List sections, List sectionHeaders) {
            items.addAll(data);
            sectionStarts.addAll(sections);
            sectionTitles.addAll(sectionHeaders);
        }

        // Header view for the section of the given item
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Reuses the holder stored in the view tag when a header view is recycled.
            HeaderViewHolder headerViewHolder;
            if (convertView == null) {
                headerViewHolder = new HeaderViewHolder();
                convertView = inflater.inflate(LayoutIds.settings_header_section, parent, false);
                headerViewHolder.titleView = (TextView) convertView.findViewById(ResourceIds.titleTextView);
                convertView.setTag(headerViewHolder);
            } else {
                headerViewHolder = (HeaderViewHolder) convertView.getTag();
            }
            // Row IDs start at 1, so subtracting one gives the index into sectionTitles; an ID of
            // 2 uses the second header.
            long sectionId = getHeaderId(position) - 1;
            Map<String, Object> sectionData = (Map<String, Object>) sectionTitles.get((int) sectionId);
            String title = String.valueOf(sectionData.get("TITLE"));
            headerViewHolder.titleView.setText(title);
            return convertView;
        }

        /**
         * Empties all three lists together so positions and section starts stay consistent.
         */
        public void clearData() {
            if (items != null) items.clear();
            if (sectionStarts != null) sectionStarts.clear();
            if (sectionTitles != null) sectionTitles.clear();
        }

        // Section id of the given item
        @Override
        public long getHeaderId(int position) {
            // The sticky list starts a new header wherever this ID changes between neighbouring
            // rows.
            Map<String, Object> item = (Map<String, Object>) getItem(position);
            return ((Integer) item.get("ID")).intValue();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Rows have no stable IDs of their own, so the position serves as the ID.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Clamps section into the valid range, e.g. section 5 with starts [0, 2] returns 2, and
         * returns 0 when there are no sections.
         */
        public int getPositionForSection(int section) {
            if (sectionStarts == null || sectionStarts.size() == 0) return 0;
            // Out-of-range sections snap to the last or first section instead of throwing.
            if (section >= sectionStarts.size()) {
                section = sectionStarts.size() - 1;
            } else if (section < 0) {
                section = 0;
            }
            return ((Integer) sectionStarts.get(section)).intValue();
        }

        /**
         * Returns the section whose start is the last one at or before position. With starts [0,
         * 2]: position 1 stops at index 1 and returns 0, while position 2 falls through and
         * returns 1.
         */
        public int getSectionForPosition(int position) {
            for (int i = 0; i < sectionStarts.size(); i++) {
                if (position < ((Integer) sectionStarts.get(i)).intValue()) {
                    return i - 1;
                }
            }
            // Positions at or after the last start belong to the last section.
            return sectionStarts.size() - 1;
        }

        /**
         * Sections are the header maps themselves, in order.
         */
        public Object[] getSections() {
            if (sectionTitles == null) return new Object[0];
            return sectionTitles.toArray();
        }

        /**
         * Binds a recycled or new row view. Detail and badge visibility are set on every bind
         * because a recycled view may still show a previous row's values.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder itemViewHolder;
            if (convertView == null) {
                itemViewHolder = new ItemViewHolder();
                convertView = inflater.inflate(LayoutIds.settings_item_menu, parent, false);
                itemViewHolder.titleView = (TextView) convertView.findViewById(ResourceIds.titleTextView);
                itemViewHolder.detailView = (TextView) convertView.findViewById(ResourceIds.detailTextView);
                itemViewHolder.badgeView = (TextView) convertView.findViewById(ResourceIds.newBadgeTextView);
                convertView.setTag(itemViewHolder);
            } else {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }

            Map<String, Object> data = (Map<String, Object>) getItem(position);
            String title = String.valueOf(data.get("TITLE"));
            itemViewHolder.titleView.setText(title);
            // Rows without DETAIL hide the detail view and clear its text so an earlier value
            // cannot reappear.
            if (data.containsKey("DETAIL")) {
                itemViewHolder.detailView.setVisibility(View.VISIBLE);
                itemViewHolder.detailView.setText(String.valueOf(data.get("DETAIL")));
            } else {
                itemViewHolder.detailView.setVisibility(View.GONE);
                itemViewHolder.detailView.setText("");
            }

            // The badge needs both the NEW flag on the row and unread news, so opening the news
            // hides it on the next bind.
            if (data.containsKey("NEW") && hasUnreadNews()) {
                itemViewHolder.badgeView.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.badgeView.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Cached child views of a menu row, kept in the row view's tag.
         */
        class ItemViewHolder {
            TextView titleView;
            TextView detailView;
            TextView badgeView;
        }

        /**
         * Cached title view of a section header, kept in the header view's tag.
         */
        class HeaderViewHolder {
            TextView titleView;
        }
    }
}

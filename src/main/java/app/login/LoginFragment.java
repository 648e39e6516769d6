/*
 * Login screen for the community account, offering Google, Facebook and email sign-in and sign-up.
 * Each provider's credentials are exchanged through UserSession on a background thread. On success
 * the provider name is written to shared preferences, then applyLoginResponse stores the profile,
 * sets the session and tells the host MainActivity or CommunityActivity. A social login still
 * needing the user agreement goes to LoginAgreementDialog instead. The view swaps between a button
 * panel and an email form, tracked by formVisible. Activity results arrive through registered
 * launchers and through onActivityResult, which a main-thread event bus also feeds while the
 * fragment is started.
 */
package app.login;

import app.util.ActivityResult2;
import app.util.AppUtils;
import app.util.ClickableLinkMovementMethod;
import com.dalsabex.pelnedex.utils.ConsentManager;
import app.util.DebugLog;
import app.util.Dialogs;
import app.util.MainThreadBus;

import com.squareup.otto.Subscribe;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.community.CommunityForgotAccountActivity;
import com.dalsabex.pelnedex.webview.GoogleLoginWebviewActivity;
import com.dalsabex.pelnedex.webview.LoadSkinWebviewActivity;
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
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UnknownFormatConversionException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment
{
    Context context;

    // Store instance variables
    private int sectionNumber;
    private String sectionTitle;
    /**
     * True while the button panel shows and false while the email form shows; switchToForm and
     * showLoginPanel keep it in step, and isFormVisible reports it.
     */
    boolean formVisible;

    private RelativeLayout loginPanel;
    private LinearLayout emailPanel;
    private TextView statusText;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmInput;
    private Button submitButton;
    private Button primaryButton;
    private Button secondaryButton;
    private TextView forgotText;

    /**
     * Created in initViews on the thread running it, the main thread during onActivityCreated.
     * Network callbacks and the agreement dialog use it to get back onto that thread.
     */
    Handler handler;

    private CallbackManager callbackManager;
    private GoogleSignInClient googleClient;
    private ActivityResultLauncher<Intent> forgotAccountLauncher;
    private ActivityResultLauncher<Intent> googleSignInLauncher;
    private ActivityResultLauncher<Intent> googleWebLauncher;

    /**
     * Forwards ActivityResult2 events from MainThreadBus into onActivityResult; it is registered
     * only between onStart and onStop.
     */
    private Object sessionListener = new Object()
    {
        @Subscribe
        public void onActivityResultReceived(ActivityResult2 activityResult)
        {
            onActivityResult(activityResult.getRequestCode(), activityResult.getResultCode(), activityResult.getData());
        }
    };

    /**
     * Request codes matched in onActivityResult for results that arrive there rather than through
     * the launchers.
     */
    private int forgotAccountRequest = 999;
    private int googleSignInRequest = 900;
    private int googleWebRequest = 901;

    /**
     * Uses getView(), so it must run after onCreateView; onActivityCreated calls it. It ends by
     * calling resetLoginProvider, so every time these views are set up the session is cleared and
     * the stored provider is signed out.
     */
    private void initViews()
    {
        handler = new Handler();
        loginPanel = getView().findViewById(R.id.loginPanel);
        emailPanel = getView().findViewById(R.id.emailPanel);
        loginPanel.setVisibility(View.VISIBLE);
        emailPanel.setVisibility(View.GONE);
        formVisible = true;

        statusText = getView().findViewById(R.id.status_text);
        emailInput = getView().findViewById(R.id.email_text);
        passwordInput = getView().findViewById(R.id.password_text);
        confirmInput = getView().findViewById(R.id.confirm_text);
        submitButton = getView().findViewById(R.id.submit);

        // Email and password keys start as NEXT; handleLoginResult later relabels the password key
        // for the chosen mode.
        emailInput.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
        emailInput.setOnEditorActionListener(editorActionListener);
        passwordInput.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
        passwordInput.setOnEditorActionListener(editorActionListener);
        confirmInput.setOnEditorActionListener(editorActionListener);

        // Created once here or in startFacebookLogin, whichever runs first, so both use the same
        // manager.
        if(callbackManager == null)
        {
            callbackManager = CallbackManager.Factory.create();
        }

        // Requests an ID token for the web client id from resources, plus the email;
        // handleLoginResult sends that token to loginWithIdToken.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        googleClient = GoogleSignIn.getClient(getActivity(), gso);

        View googleTouch = getView().findViewById(R.id.btn_google_login);
        googleTouch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With Play Services present, the previous Google sign-in is cleared and the
                // native intent launched. Otherwise a webview activity starts, whose result
                // carries an ID_TOKEN extra that onGoogleWebResult reads.
                if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS)
                {
                    googleClient.signOut();
                    startGoogleSignIn();
                }
                else
                {
                    DebugLog.logDebug(DebugLog.callerTag(), "Sign in with google webview");

                    // show google login webview
                    Intent intent = new Intent(getActivity(), GoogleLoginWebviewActivity.class);
                    intent.putExtra("WEBVIEW_TITLE", "");
                    intent.putExtra("WEBVIEW_URL", "https://app-login.example/auth");
                    googleWebLauncher.launch(intent);
                }
            }
        });

        View facebookTouch = getView().findViewById(R.id.btn_facebook_login);
        facebookTouch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Drops any existing Facebook token before starting, so the new login does not
                // carry on the old session.
                if(AccessToken.getCurrentAccessToken() != null)
                {
                    LoginManager.getInstance().logOut();
                    AccessToken.setCurrentAccessToken(null);
                }
                startFacebookLogin();
            }
        });

        resetLoginProvider();

        primaryButton = getView().findViewById(R.id.btnPrimaryAction);
        secondaryButton = getView().findViewById(R.id.btnSecondaryAction);
        forgotText = getView().findViewById(R.id.txtForgot);

        // Hides the parent container of the primary button, and with it every view inside that
        // container.
        hideSocialRow();
        // Primary opens the agreement dialog with no response, whose OK then opens the sign-up
        // form; secondary opens the login form directly.
        primaryButton.setOnClickListener(agreementClickListener);
        secondaryButton.setOnClickListener(showFormClickListener);
        forgotText.setOnClickListener(forgotAccountClickListener);

        setupTermsLinks();
    }

    private void hideSocialRow()
    {
        ViewGroup buttonGroup = (ViewGroup) primaryButton.getParent();
        buttonGroup.setVisibility(View.GONE);
    }

    /**
     * Shows the email form and clears formVisible. Only sign-up mode inside MainActivity retitles
     * the toolbar. handleLoginResult calls this before adjusting the form's fields.
     */
    private void switchToForm(boolean isSignupMode)
    {
        try
        {
            LayoutTransition transition1 = new LayoutTransition();
            transition1.disableTransitionType(LayoutTransition.DISAPPEARING);

            LayoutTransition transition2 = new LayoutTransition();
            transition2.disableTransitionType(LayoutTransition.APPEARING);
            loginPanel.setLayoutTransition(transition1);
            emailPanel.setLayoutTransition(transition2);

            loginPanel.setVisibility(View.GONE);
            emailPanel.setVisibility(View.VISIBLE);
            formVisible = false;

            // Change toolbar menu title
            if (getActivity() instanceof MainActivity && isSignupMode == true)
            {
                ((MainActivity) getActivity()).setTitleText(getString(R.string.sign_up));
            }
        }
        catch (NullPointerException e)
        {
            // The panels are null until initViews has run; the swap is then skipped.
            e.printStackTrace();
        }
    }
    /**
     * Reverse of switchToForm, with the two transitions assigned the other way round; called after
     * a successful email login.
     */
    public void showLoginPanel()
    {
        try
        {
            LayoutTransition transition1 = new LayoutTransition();
            transition1.disableTransitionType(LayoutTransition.DISAPPEARING);

            LayoutTransition transition2 = new LayoutTransition();
            transition2.disableTransitionType(LayoutTransition.APPEARING);
            loginPanel.setLayoutTransition(transition2);
            emailPanel.setLayoutTransition(transition1);

            loginPanel.setVisibility(View.VISIBLE);
            emailPanel.setVisibility(View.GONE);
            formVisible = true;
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            // Without the panels the flag is still reset, and inside MainActivity a back press is
            // dispatched to the activity instead.
            formVisible = true;

            if(getActivity() instanceof MainActivity)
            {
                getActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        }
    }
    public boolean isFormVisible()
    {
        return formVisible;
    }

    /**
     * Any action from the confirm field submits as sign-up. DONE, or SEND (the password field's
     * "Login" key in login mode), from the other fields submits as login. NEXT moves focus from
     * email to password, and from anywhere else to confirm. Any other action is not consumed.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
        {
            DebugLog.logDebug(DebugLog.callerTag(), "Action.. " + textView + " :: " + actionId);
            if(textView == confirmInput)
            {
                loginWithEmail(true);
                return true;
            }
            if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND)
            {
                loginWithEmail(false);
                return true;
            }
            if(actionId == EditorInfo.IME_ACTION_NEXT)
            {
                if(emailInput.isFocused())
                {
                    passwordInput.requestFocus();
                }
                else
                {
                    confirmInput.requestFocus();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Shared by login and sign-up; isSignUp picks the mode in the single signUp call. Empty fields
     * end silently, with no message. Only a confirm mismatch in sign-up mode shows an alert.
     * Example: password "abc" with confirm "abd" alerts and stops before any progress dialog.
     */
    private void loginWithEmail(final boolean isSignUp)
    {
        // Get email, password and confirm password
        final String email = emailInput.getText().toString();
        final String password = passwordInput.getText().toString();
        final String confirm = confirmInput.getText().toString();

        // Check if input details are valid or not
        if(email == null || email.length() == 0)
        {
            return;
        }
        if (password == null || password.length() == 0)
        {
            return;
        }
        if(isSignUp == true)
        {
            if(confirm == null || confirm.length() == 0)
            {
                return;
            }
        }

        // Check if the user typed the same confirm passord as the first time.
        if(isSignUp == true && password.equals(confirm) != true)
        {
            Dialogs.showAlertOnUiThread(getContext(), getString(R.string.password_mismatch), null);
            return;
        }

        // Shown before the thread starts; the callback dismisses it first on every path.
        AppUtils.showProgress(context, context.getString(R.string.progress_please_wait));

        // The network call runs off the main thread; view work in its callback is posted to
        // handler.
        new Thread()
        {
            @Override
            public void run()
            {
                UserSession.getInstance().signUp(email, password, isSignUp, new UserSession.ApiCallback()
                {
                    @Override
                    public void onResult(final boolean success, final JSONObject jsonObject)
                    {
                        AppUtils.dismissProgress(context);
                        if(success == false)
                        {
                            AppUtils.showError(context, jsonObject);
                            return;
                        }
                        DebugLog.logDebug(DebugLog.callerTag(), "Success to login with email: " + jsonObject);

                        // Written before applyLoginResponse runs, because that method reads it:
                        // with provider email the agreement check is skipped.
                        context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "email").commit();

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The fragment was detached while the request ran, so there are no
                                // views to update.
                                if(getActivity() == null)
                                {
                                    return;
                                }
                                showLoginPanel();
                                applyLoginResponse(jsonObject);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Clickable span for one link name in the agreement text; it opens a webview titled with that
     * name. The URL is picked by comparing the name with the localized terms and privacy strings.
     * Any other name opens the webview without a URL extra.
     */
    private class LinkSpan extends ClickableSpan
    {
        String linkText;
        public LinkSpan(String linkName)
        {
            linkText = linkName;
        }

        @Override
        public void onClick(View widget)
        {
            try
            {
                widget.playSoundEffect(SoundEffectConstants.CLICK);
                DebugLog.logDebug(DebugLog.callerTag(), "Clicked : " + linkText);
                // Show webview with link url. linktext is the title of webview.
                Intent intent = new Intent(getActivity(), LoadSkinWebviewActivity.class);
                intent.putExtra("WEBVIEW_TITLE", linkText);
                if(linkText.equals(getString(R.string.terms_of_service)))
                {
                    intent.putExtra("WEBVIEW_URL", AppConfig.PELNEDEX_TOS_URL);
                }
                else if(linkText.equals(getString(R.string.privacy_policy)))
                {
                    intent.putExtra("WEBVIEW_URL", AppConfig.PELNEDEX_PRIVACY_URL);
                }

                startActivity(intent);
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            ds.setUnderlineText(true);

            // Uses the context saved in onCreateView, which is set before setupTermsLinks creates
            // any span.
            ds.setColor(ContextCompat.getColor(context, R.color.blueaccent));
        }
    };
    /**
     * Builds the sign-up agreement line with the localized terms and privacy names inserted, then
     * makes qualifying occurrences of those names clickable. Outside the EEA, as ConsentManager
     * reports it, the privacy-choices view is hidden first.
     */
    private void setupTermsLinks()
    {
        if(!ConsentManager.instance().isLocationInEea())
        {
            getView().findViewById(R.id.txtPrivacyChoices).setVisibility(View.GONE);
        }

        TextView terms_view = getView().findViewById(R.id.txt_login_agreement);

        String tos_link = getString(R.string.terms_of_service);
        String privacy_link = getString(R.string.privacy_policy);

        String accept_template = "";

        // Fallback text kept when formatting the resource throws UnknownFormatConversionException.
        String termsAgreement = "By signing up, you agree to the Terms of Service and Privacy Policy.";
        try
        {
            accept_template = getString(R.string.signup_agreement_format);
            // Both names go in as format arguments in order, e.g. a template "Accept %1$s and
            // %2$s" yields "Accept <terms> and <privacy>".
            accept_template = String.format(accept_template, tos_link, privacy_link);

            termsAgreement = accept_template;
        }
        catch (UnknownFormatConversionException e)
        {
            e.printStackTrace();
        }

        List<String> linklist = new ArrayList<>();

        linklist.add(tos_link);
        linklist.add(privacy_link);

        // Built from the final text, so span indices match the positions indexOf finds in that
        // same string.
        SpannableString spannableString = new SpannableString(termsAgreement);

        for(String link : linklist)
        {
            DebugLog.logDebug(DebugLog.callerTag(), "Links " + link);

            // Starts at -1 so the first search begins at index 0; each later search starts one
            // past the previous match. Example: a match at 31 makes the next search start at 32,
            // and the loop ends when indexOf returns -1.
            int startindex = -1;
            while((startindex = termsAgreement.indexOf(link, startindex + 1)) != -1)
            {
                // Only occurrences whose end index AppUtils.isAtEnd accepts get a LinkSpan; the
                // rest stay plain text.
                if(AppUtils.isAtEnd(termsAgreement, startindex + link.length()) == true)
                {
                    spannableString.setSpan(new LinkSpan(link), startindex, startindex + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        terms_view.setText(spannableString);
        // Clickable spans only receive taps when the TextView has a movement method that
        // dispatches them.
        terms_view.setMovementMethod(ClickableLinkMovementMethod.getInstance());
    }
    /**
     * Opens the forgot-account activity through its launcher; the answer goes to
     * onForgotAccountResult.
     */
    View.OnClickListener forgotAccountClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(context, CommunityForgotAccountActivity.class);
            forgotAccountLauncher.launch(intent);
        }
    };

    /**
     * handleLoginResult treats a null result as a request to set up the form, here in login mode.
     */
    View.OnClickListener showFormClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // show email form
            handleLoginResult(null, false);
        }
    };
    View.OnClickListener agreementClickListener = new View.OnClickListener()
    {
        // user agreement dialog
        @Override
        public void onClick(View v)
        {
            showUserAgreement(null);
        }
    };

    /**
     * Registered on callbackManager by startFacebookLogin. Success goes to handleLoginResult;
     * cancel and error are only logged and leave the screen as it is.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>()
    {
        @Override
        public void onSuccess(LoginResult loginResult)
        {
            DebugLog.logDebug(DebugLog.callerTag(), "Facebook Login onSuccess");
            handleLoginResult(loginResult, false);
        }

        @Override
        public void onCancel()
        {
            DebugLog.logDebug(DebugLog.callerTag(), "Facebook Login canceled");
        }

        @Override
        public void onError(FacebookException exception)
        {
            DebugLog.logDebug(DebugLog.callerTag(), "Facebook Login error " + exception.getMessage());
        }
    };
    /**
     * Requests a password reset for the typed email on a background thread and, on success, shows
     * a confirmation formatted with that email. An empty email does nothing.
     */
    private View.OnClickListener submitEmailClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            final String email = emailInput.getText().toString();
            if(email == null || email.length() == 0)
            {
                return;
            }

            AppUtils.showProgress(context, context.getString(R.string.progress_please_wait));

            new Thread()
            {
                @Override
                public void run()
                {
                    UserSession.getInstance().requestPasswordReset(email, new UserSession.ApiCallback()
                    {
                        @Override
                        public void onResult(boolean success, JSONObject jsonObject)
                        {
                            AppUtils.dismissProgress(context);
                            if(success == false)
                            {
                                AppUtils.showError(context, jsonObject);
                                return;
                            }
                            String message = String.format(getString(R.string.password_reset_sent_format), email);
                            AppUtils.showMessage(context, message);
                        }
                    });

                }
            }.start();
        }
    };
    private View.OnClickListener noOpClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // no-op
        }
    };
    /**
     * Submit handler for the email form. The Boolean tag set by handleLoginResult picks sign-up
     * (true) or login (false); with no tag nothing happens.
     */
    private View.OnClickListener formModeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(view.getTag() != null)
            {
                boolean isSignupMode = (boolean) view.getTag();
                loginWithEmail(isSignupMode);
            }
        }
    };

    /**
     * A null result sets up the email form for the given mode. A Facebook LoginResult or
     * GoogleSignInAccount is exchanged for a session instead. Each exchange shows progress here
     * and dismisses it in its callback. On failure it shows the server error. On success it stores
     * the provider name and then calls applyLoginResponse.
     */
    void handleLoginResult(final Object resultObject, boolean isSignupMode)
    {

        if(resultObject == null)
        {
            // Toggle signin/signup form
            switchToForm(isSignupMode);
            // Sign-up shows the confirm field and gives the password key NEXT, which moves focus
            // to confirm. Login hides confirm and gives the password key SEND, which submits as
            // login.
            if(isSignupMode == true)
            {
                confirmInput.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.sign_up_title));
                submitButton.setText(getString(R.string.sign_up));
                passwordInput.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
            }
            else
            {
                confirmInput.setVisibility(View.GONE);
                statusText.setText(getString(R.string.log_in));
                submitButton.setText(getString(R.string.log_in));
                passwordInput.setImeActionLabel("Login", EditorInfo.IME_ACTION_SEND);
            }

            // The mode travels to formModeClickListener on the button's tag.
            submitButton.setTag(isSignupMode);
            submitButton.setOnClickListener(formModeClickListener);
            return;
        }

        LoginResult loginResult = null;
        GoogleSignInAccount googleAccount = null;
        if(resultObject instanceof LoginResult)
        {
            loginResult = (LoginResult) resultObject;
        }
        else if(resultObject instanceof GoogleSignInAccount)
        {
            googleAccount = (GoogleSignInAccount) resultObject;
        }

        AppUtils.showProgress(getContext(), getString(R.string.progress_logging_in));

        if(googleAccount != null)
        {
            // Both the ID token and the Google account id are sent; the webview flow in
            // loginWithGoogleWebToken sends only the token.
            final String idToken = googleAccount.getIdToken();
            final String userId = googleAccount.getId();
            DebugLog.logDebug(DebugLog.callerTag(), "GOOGLE] login process :: " + userId);

            new Thread()
            {
                @Override
                public void run()
                {
                    UserSession.getInstance().loginWithIdToken(userId, idToken, new UserSession.ApiCallback()
                    {
                        @Override
                        public void onResult(final boolean success, final JSONObject jsonObject)
                        {
                            AppUtils.dismissProgress(context);
                            if(success == false)
                            {
                                AppUtils.showError(context, jsonObject);
                                resetLoginProvider();
                                return;
                            }
                            // Stored before applyLoginResponse, which reads it to decide whether
                            // the agreement check applies.
                            context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "google").commit();
                            DebugLog.logDebug(DebugLog.callerTag(), "Login Success.. google  : " + jsonObject);
                            applyLoginResponse(jsonObject);
                        }
                    });
                }
            }.start();
        }
        else if(loginResult != null)
        {
            // The token in the result is used when it has both a user id and a token string;
            // otherwise the exchange waits for a profile below.
            if(loginResult.getAccessToken().getUserId() != null && loginResult.getAccessToken().getToken() != null)
            {
                final String userId = loginResult.getAccessToken().getUserId();
                final String token = loginResult.getAccessToken().getToken();
                // Expiry in seconds. The long milliseconds are divided before widening to double,
                // so the fraction is dropped: 12345 ms gives 12.0, not 12.345.
                final double expire = AccessToken.getCurrentAccessToken().getExpires().getTime() / 1000;

                DebugLog.logDebug(DebugLog.callerTag(), "Login Success.. with facebook  : " + userId + ", " + expire);

                new Thread()
                {
                    @Override
                    public void run()
                    {
                        UserSession.getInstance().loginWithAccessToken(userId, token, expire, new UserSession.ApiCallback()
                        {
                            @Override
                            public void onResult(final boolean success, final JSONObject jsonObject)
                            {
                                AppUtils.dismissProgress(context);
                                if(success == false)
                                {
                                    AppUtils.showError(context, jsonObject);
                                    // On failure here only the Facebook SDK session is logged out;
                                    // the stored provider and the user session are left as they
                                    // are.
                                    LoginManager.getInstance().logOut();
                                    return;
                                }
                                context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "facebook").commit();
                                DebugLog.logDebug(DebugLog.callerTag(), "Login Success.. facebook  : " + jsonObject);
                                applyLoginResponse(jsonObject);
                            }
                        });
                    }
                }.start();
            }
            else
            {
                // Once a profile arrives, the exchange uses its id together with the SDK's current
                // access token.
                new ProfileTracker()
                {
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, final Profile currentProfile)
                    {
                        // A null profile, as happens on logout, is ignored. The first profile
                        // stops the tracker, so later profile changes start no new exchange.
                        if(currentProfile == null)
                        {
                            return;
                        }
                        stopTracking();

                        final String userId = currentProfile.getId();
                        // The token comes from the SDK's current token, since this branch had no
                        // usable token in the LoginResult.
                        final String token = AccessToken.getCurrentAccessToken().getToken();
                        final double expire = AccessToken.getCurrentAccessToken().getExpires().getTime() / 1000;

                        DebugLog.logDebug(DebugLog.callerTag(), "Not installed facebook app Login Success.. with facebook  : " + userId + ", " + expire);

                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                UserSession.getInstance().loginWithAccessToken(userId, token, expire, new UserSession.ApiCallback()
                                {
                                    @Override
                                    public void onResult(final boolean success, final JSONObject jsonObject)
                                    {
                                        AppUtils.dismissProgress(context);
                                        if(success == false)
                                        {
                                            AppUtils.showError(context, jsonObject);
                                            resetLoginProvider();
                                            return;
                                        }
                                        context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "facebook").commit();
                                        DebugLog.logDebug(DebugLog.callerTag(), "Login Success.. facebook  : " + jsonObject);
                                        applyLoginResponse(jsonObject);
                                    }
                                });
                            }
                        }.start();
                    }
                };
            }
        }
    }

    /**
     * Posts the dialog to handler so it is built on the main thread, even when called from a
     * network callback. A null response means no login is pending, and the dialog's OK then opens
     * the sign-up form. The fragment is passed both as owner and as the fragment later reported to
     * MainActivity.
     */
    private void showUserAgreement(final JSONObject jsonResponse)
    {
        final SharedPreferences preferences = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        handler.post(new LoginAgreementDialog(this, jsonResponse, preferences, this));
    }

    /**
     * Registers facebookCallback on each call, then requests the email and public_profile read
     * permissions. The result comes back through onActivityResult to callbackManager.
     */
    private void startFacebookLogin()
    {
        if(callbackManager == null)
        {
            callbackManager = CallbackManager.Factory.create();
        }

        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }
    /**
     * The result arrives in onGoogleSignInResult through googleSignInLauncher.
     */
    private void startGoogleSignIn()
    {
        DebugLog.logDebug("Sign In", "Sign In request....");
        Intent signInIntent = googleClient.getSignInIntent();
        googleSignInLauncher.launch(signInIntent);
    }

    /**
     * Unwraps the account and hands it to handleLoginResult; a failed task is only logged, with no
     * message to the user.
     */
    private void handleGoogleTask(Task<GoogleSignInAccount> task)
    {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            DebugLog.logDebug(DebugLog.callerTag(), "GOOGLE] ACCOUNT");
            handleLoginResult(account, false);
        }
        catch(ApiException e)
        {
            // Sign in was unsuccessful
            DebugLog.logDebug(DebugLog.callerTag(), "GOOGLE] signInResult:failed code=" + e.getStatusCode());
            return;
        }
    }

    /**
     * Called from onCreate: AndroidX accepts registerForActivityResult only while the fragment is
     * being created, so these launchers cannot be registered later at click time.
     */
    private void registerResultLaunchers()
    {
        // Result launcher setup
        googleSignInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onGoogleSignInResult(result));
        googleWebLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onGoogleWebResult(result));
        forgotAccountLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onForgotAccountResult(result));
    }

    /**
     * Any returned intent is unwrapped here first so a failure can show its status code and name.
     * handleGoogleTask then reads the same task again and continues the login. A null intent
     * counts as canceled.
     */
    private void onGoogleSignInResult(ActivityResult result)
    {
        Intent data = result.getData();
        DebugLog.logDebug("Sign In", "result (google) = " + result.getResultCode() + ", data=" + data);
        if(data != null)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                task.getResult(ApiException.class);
            }
            catch(ApiException e)
            {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                int status = e.getStatusCode();
                // Turns the numeric status into its constant name for the alert text.
                String code = GoogleSignInStatusCodes.getStatusCodeString(status);
                Dialogs.showAlertOnUiThread(getContext(), null, "Google Sign-In failed: " + status + " (" + code + ")");
                return;
            }
            handleGoogleTask(task);
        }
        else
        {
            Dialogs.showAlertOnUiThread(getContext(), null, "Google Sign-In canceled");
        }
    }

    private void onGoogleWebResult(ActivityResult result)
    {
        Intent data = result.getData();
        DebugLog.logDebug("Sign In", "result (google web) = " + result.getResultCode() + ", data=" + data);
        // Needs RESULT_OK and an intent; a result without the ID_TOKEN extra is reported as a
        // failure.
        if (result.getResultCode() == Activity.RESULT_OK && data != null)
        {
            String idToken = data.getStringExtra("ID_TOKEN");
            if (idToken == null)
            {
                Dialogs.showAlertOnUiThread(getContext(), null, "Failed to sign in with Google. Please try again later.");
                return;
            }
            loginWithGoogleWebToken(idToken);
        }
        else
        {
            Dialogs.showAlertOnUiThread(getContext(), null, "Google Web Sign-In canceled or failed.");
        }
    }

    private void onForgotAccountResult(ActivityResult result)
    {
        Intent data = result.getData();
        DebugLog.logDebug(DebugLog.callerTag(), "ForgotAccount result = " + result.getResultCode() + ", data=" + data);

        // Only a successful result opens the login form; the email is prefilled only when the
        // activity returned one.
        if (result.getResultCode() == Activity.RESULT_OK && data != null)
        {
            String email = data.getStringExtra("EMAIL");
            // Prefill the email for The user to retry.
            if (email != null)
            {
                emailInput.setText(email);
            }
            handleLoginResult(null, false);
        }
    }

    /**
     * Final step for every provider. For non-email providers, an agreement_required flag in data
     * sends the whole response to the agreement dialog and stops here; that dialog's OK stores the
     * same fields itself. Otherwise it saves username, avatar URL and bio, sets the session from
     * userid and passes data to the host activity. Example:
     * {"data":{"userid":"7","agreement_required":true}} opens the dialog with provider google but
     * logs in directly with provider email.
     */
    private void applyLoginResponse(JSONObject jsonResponse)
    {
        SharedPreferences preferences = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        // Reads the provider the caller wrote just before; a missing key reads as "" and so counts
        // as non-email.
        if(!preferences.getString("PREF_COMMUNITY_LOGIN_PROVIDER", "").equalsIgnoreCase("email"))
        {
            try
            {
                JSONObject data = jsonResponse.getJSONObject("data");

                // optBoolean gives false for a missing key, so no flag means no agreement step.
                boolean required = data.optBoolean("agreement_required");
                DebugLog.logDebug(DebugLog.callerTag(), "User agreement.. " + data);
                if (required == true)
                {
                    showUserAgreement(jsonResponse);
                    return;
                }
            }
            catch(JSONException e)
            {
                DebugLog.logDebug(DebugLog.callerTag(), "User agreement.. exception..");
                e.printStackTrace();
                // Without a data object nothing is stored and no session is set.
                return;
            }
        }

        try
        {
            JSONObject data = jsonResponse.getJSONObject("data");
            String userid = data.optString("userid");
            String username = data.optString("username");

            JSONObject avatar = data.optJSONObject("avatar");
            String bio = data.optString("bio");//bio may not exist.
            preferences.edit().putString("PREF_COMMUNITY_USER_NAME", username).commit();
            if (avatar != null)
            {
                // The avatar URL is written only when the response has an avatar object; otherwise
                // any earlier value stays.
                preferences.edit().putString("PREF_COMMUNITY_USER_AVATAR_URL", avatar.optString("url")).commit();
            }
            if (bio != null)
            {
                preferences.edit().putString("PREF_COMMUNITY_USER_BIO", bio).commit();
            }
            UserSession.getInstance().setUserSession(userid);
            // Only MainActivity and CommunityActivity are told; any other host sees just the
            // stored preferences and session.
            if(getActivity() instanceof MainActivity)
            {
                ((MainActivity) getActivity()).onLoginStateChanged(this, data);
            }
            else if(getActivity() instanceof CommunityActivity)
            {
                ((CommunityActivity) getActivity()).saveTempLoginInfo(data);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Packs section number and title into the arguments, which onCreate and onAttach read back.
     * onAttach inside MainActivity expects these arguments to exist.
     */
    public static LoginFragment newInstance(int sectionNumber, String title)
    {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_title", title);
        fragment.setArguments(args);
        return fragment;
    }
    public LoginFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            sectionNumber = getArguments().getInt("section_number");
            sectionTitle = getArguments().getString("section_title");
        }

        registerResultLaunchers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // Saved for the progress, error, span and preference code, which network answers also
        // reach after the fragment is detached. It stays null until the view has been created.
        context = view.getContext();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // getView() is set by now, which initViews depends on.
        initViews();
        // Page title setting.
        if (getActivity() instanceof MainActivity)
        {
            ((MainActivity) getActivity()).updatePageTitle(sectionTitle);
        }
    }

    /**
     * Reached from the framework and from sessionListener's bus events. Only RESULT_OK is handled.
     * The forgot-account and Google sign-in codes return early. Every other code, the web sign-in
     * one included, is also passed to callbackManager, which is how Facebook login results reach
     * facebookCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logDebug(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode + ", " + resultCode);

        if(resultCode == Activity.RESULT_OK)
        {
            if(requestCode == forgotAccountRequest)
            {
                if (data != null)
                {
                    String email = data.getStringExtra("EMAIL");
                    // Prefill the email for The user to retry.
                    emailInput.setText(email);
                    handleLoginResult(null, false);
                }
                return;
            }
            else if (requestCode == googleSignInRequest)
            {
                DebugLog.logDebug("Sign In", "Sign in result");
                // Unlike onGoogleSignInResult, a failed task here is only logged, by
                // handleGoogleTask.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleGoogleTask(task);
                return;
            }
            else if (requestCode == googleWebRequest)
            {
                DebugLog.logDebug("Sign In", "Sign in result web");
                // A missing ID_TOKEN extra shows an alert and stops before the callback manager is
                // reached.
                String idToken = data.getStringExtra("ID_TOKEN");
                if (idToken == null)
                {
                    Dialogs.showAlertOnUiThread(getContext(), null, "Failed to sign in with google. Please try again later.");
                    return;
                }
                loginWithGoogleWebToken(idToken);
            }
            if(callbackManager != null)
            {
                callbackManager.onActivityResult(requestCode, resultCode, data);
                DebugLog.logDebug(DebugLog.callerTag(), "Login or logout.. " + resultCode + ", " + requestCode + ", " + data);
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        DebugLog.logDebug(DebugLog.callerTag(), "Attached... login fragment");
        // Inside MainActivity the tab number and title come from the arguments that newInstance
        // sets.
        super.onAttach(context);
        // Page title setting.
        if (getActivity() instanceof MainActivity)
        {
            ((MainActivity) context).onTabDataChanged(getArguments().getInt("section_number"), getArguments().getString("section_title"));
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /*
     * Signs out of the previously used login provider (facebook or google)
     * and removes the stored provider from preferences.
     */
    void resetLoginProvider()
    {
        // Clears the user session first, whatever the provider; an empty or missing provider only
        // has its key removed.
        UserSession.getInstance().setUserSession(null);
        SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        String provider = sharedPreferences.getString("PREF_COMMUNITY_LOGIN_PROVIDER", "");
        DebugLog.logDebug(DebugLog.callerTag(), "Reset Login... provider :: " + provider);

        // Provider names match case-insensitively, so "Facebook" and "facebook" are handled alike.
        if(provider.equalsIgnoreCase("facebook"))
        {
            LoginManager manager = LoginManager.getInstance();
            if(manager != null)
            {
                manager.logOut();
            }
        }
        if(provider.equalsIgnoreCase("google"))
        {
            // Builds the client with the same options as initViews when none exists yet.
            if(googleClient == null)
            {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();
                googleClient = GoogleSignIn.getClient(getActivity(), gso);
            }
            googleClient.signOut();
            // The GoogleApiClient sign-out is attempted as well; any exception from it is printed
            // and ignored.
            try
            {
                GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                        .addApi(Auth.GOOGLE_SIGN_IN_API)
                        .build();
                Auth.GoogleSignInApi.signOut(googleApiClient);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Removed last, after any sign-out, on every path.
        sharedPreferences.edit().remove("PREF_COMMUNITY_LOGIN_PROVIDER").commit();
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with onStop, so sessionListener receives bus events only while the fragment is
        // started.
        MainThreadBus.getInstance().register(sessionListener);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        MainThreadBus.getInstance().unregister(sessionListener);
    }

    /**
     * Exchange for the webview flow: only the ID token is sent, with a null user id. Like the
     * native flow, it stores provider google before applyLoginResponse and calls
     * resetLoginProvider on failure.
     */
    private void loginWithGoogleWebToken(final String idToken)
    {
        AppUtils.showProgress(getContext(), getString(R.string.progress_logging_in));
        DebugLog.logDebug(DebugLog.callerTag(), "GOOGLE] login process web");

        new Thread()
        {
            @Override
            public void run()
            {
                UserSession.getInstance().loginWithIdToken(null, idToken, new UserSession.ApiCallback()
                {
                    @Override
                    public void onResult(final boolean success, final JSONObject jsonObject)
                    {
                        AppUtils.dismissProgress(context);
                        if(success == false)
                        {
                            AppUtils.showError(context, jsonObject);
                            resetLoginProvider();
                            return;
                        }
                        context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "google").commit();
                        DebugLog.logDebug(DebugLog.callerTag(), "Login Success.. google  : " + jsonObject);
                        applyLoginResponse(jsonObject);
                    }
                });
            }
        }.start();
    }
}

/*
 * Shows a two-page community login screen. Page one offers Google, Facebook and email entry, and
 * page two is an email form that switches between sign-in, sign-up and forgot-password modes.
 * Provider results come back through onActivityResult, which is called directly and also from an
 * ActivityResultBus subscriber registered between onStart and onStop. LoginProcess then sends the
 * credentials to NetworkManager on a new thread. On success the provider name is written to the
 * "PREF_PELNEDEX" preferences, and loginSucceedProcess either opens the agreement dialog or stores
 * the profile and hands the data to MainActivity or CommunityActivity. InitUI needs the inflated
 * view, so it runs in onActivityCreated, and its resetLogin call starts every visit signed out.
 */
package com.dalsabex.pelnedex.navdrawer;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.community.CommunityForgotAccountActivity;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.ConsentManager;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TextViewFixTouchConsume;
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
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UnknownFormatConversionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CommunityLoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class CommunityLoginFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * onAttach reads both argument keys without a null check when the host is MainActivity, so
     * instances attached there must carry arguments, as newInstance provides.
     */
    private static final String ARG_SECTION_TITLE = "section_title";

    /**
     * Copied from the arguments in onCreate; they keep their defaults of 0 and null when the
     * fragment has no arguments.
     */
    private int mSectionNumber;
    private String mSectionTitle;
    /**
     * onActivityResult compares incoming codes against these two values. Any other code that
     * arrives with RESULT_OK is handed to the Facebook callback manager.
     */
    private int REQUEST_CODE_FORGOT_ACCOUNT = 999;
    private int REQUEST_CODE_GOOGLE_SIGN_IN = 900;

    /**
     * Page one holds the provider and email entry buttons, and page two is the email form. InitUI,
     * movePage, backToPage and ForgotPassword each make one of them visible and the other gone.
     */
    private RelativeLayout mLayoutPage1;
    private LinearLayout mLayoutPage2;
    /**
     * etRePwd is made visible only in sign-up mode. In sign-in and forgot-password modes it is set
     * to GONE.
     */
    private EditText etEmail, etPwd, etRePwd;
    /**
     * LoginProcess and ForgotPassword swap this button's label and click listener. In sign-in or
     * sign-up mode its tag holds the Boolean isSignUp, which mLoginOrSignUpClicked reads.
     */
    private Button btnLoginOrSignUpOrForgot;
    private TextView tvPageTitle;
    private Button btnSignUp, btnSignIn;
    private TextView btnForgotAccount;

    /**
     * True while page one is showing and false after movePage. isFirstPage exposes it to callers
     * outside the fragment.
     */
    private boolean bFirstPage;

    /**
     * onButtonPressed forwards to this listener only while it is non-null. onDetach sets it back
     * to null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Created in InitUI, so it posts to the looper of the thread running onActivityCreated.
     * Network callbacks use it to bring dialog and page changes back to that thread.
     */
    private Handler guiThreadHandler;
    /**
     * Taken from the inflated view in onCreateView. It serves as the context for preferences,
     * dialogs, progress and alerts.
     */
    private Context mContext;
    /**
     * Built in InitUI with a request for an ID token and the email. resetLogin rebuilds it if it
     * is still null.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Created lazily and reused when InitUI runs again. onActivityResult feeds it results with
     * unmatched request codes, and it passes them to mFacebookLoginCallback once facebookLogin has
     * registered that callback.
     */
    private CallbackManager mFacebookLoginCallbackManager;

    /**
     * An Otto subscriber that turns each ActivityResultEvent into a call to this fragment's
     * onActivityResult. Results delivered through the bus therefore take the same path as results
     * delivered directly.
     */
    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            onActivityResult(requestCode, resultCode, data);
        }
    };

    /**
     * Any action on the retype field submits as sign-up, whatever the actionId. Done or Send on the other
     * fields submits as sign-in. Next moves from email to password, otherwise to retype. Returning
     * false leaves other actions to the default handling.
     */
    private TextView.OnEditorActionListener mEditorAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            Logger.W(Logger.getTag(), "Action.. " + v + " :: " + actionId);
            if (v == etRePwd) {
                singInOrUpAction(true);
            } else if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                singInOrUpAction(false);
            } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // Next from the email field moves to the password field. Any other field moves to
                // retype, which is the case in sign-up mode, where LoginProcess gives the password
                // field the Next action.
                if (etEmail.isFocused()) {
                    etPwd.requestFocus();
                } else {
                    etRePwd.requestFocus();
                }
            } else {
                return false;
            }
            return true;
        }
    };

    private View.OnClickListener mTermsClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param sectionNumber Section number.
     * @param sectionTitle Section title.
     * @return A new instance of fragment CommunityLoginFragment.
     */
    public static CommunityLoginFragment newInstance(int sectionNumber, String sectionTitle) {
        CommunityLoginFragment fragment = new CommunityLoginFragment();
        Bundle args = new Bundle();
        // The same keys are read back in onCreate and in onAttach.
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_SECTION_TITLE, sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    public CommunityLoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard leaves the section fields at their defaults when the fragment was built with
        // the public constructor and no arguments.
        if (getArguments() != null) {
            mSectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            mSectionTitle = getArguments().getString(ARG_SECTION_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        // Later code uses this view context rather than getActivity() for preferences, dialogs and
        // progress indicators.
        mContext = v.getContext();
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // getView() is non-null here because onCreateView has returned, and InitUI depends on that
        // for every findViewById call. MainActivity is told the section title only after the UI is
        // wired.
        super.onActivityCreated(savedInstanceState);

        InitUI();

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onSessionViewCreated(mSectionTitle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits bus delivery to the period when the
        // fragment is started.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.W(Logger.getTag(), "Activity Result..." + data + ", " + requestCode);
        // Only RESULT_OK results are processed. Results with any other result code, including
        // canceled Google or Facebook flows, are passed to neither handler.
        if (resultCode == Activity.RESULT_OK) {
            // The forgot-account screen returns the address under the "EMAIL" extra. It is filled
            // into the email field, and the form opens in sign-in mode so the user only has to
            // enter a password.
            if (requestCode == REQUEST_CODE_FORGOT_ACCOUNT) {
                if (data != null) {
                    String email = data.getStringExtra("EMAIL");
                    etEmail.setText(email);
                    LoginProcess(null, false);
                }
            } else if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } else if (mFacebookLoginCallbackManager != null) {
                mFacebookLoginCallbackManager.onActivityResult(requestCode, resultCode, data);
                Logger.W(Logger.getTag(), "Login or logout.. " + resultCode + ", " + requestCode + ", " + data);
            }
        }
    }

    public void onButtonPressed(Uri uri) {
        // mListener is null after onDetach, and this check makes the call a no-op then.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        Logger.W(Logger.getTag(), "Attached... login fragment");

        super.onAttach(context);

        // The instance check uses getActivity(), but the cast uses the context parameter. Both
        // refer to the same host once super.onAttach has run.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) context)
                    .onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER),
                            getArguments().getString(ARG_SECTION_TITLE));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Resets the screen to page one and wires the three input fields to the shared editor-action
     * listener. It then prepares the Facebook manager and the Google client and hooks the provider
     * and email buttons. resetLogin runs here on every call, so any provider stored from an
     * earlier session is signed out before the user picks one. The sign-up row's visibility is
     * decided from preferences, and the terms text gets its clickable spans.
     */
    private void InitUI() {
        guiThreadHandler = new Handler();
        mLayoutPage1 = (RelativeLayout)getView().findViewById(R.id.comm_login);
        mLayoutPage2 = (LinearLayout)getView().findViewById(R.id.comm_login_with_email);
        mLayoutPage1.setVisibility(View.VISIBLE);
        mLayoutPage2.setVisibility(View.GONE);
        bFirstPage = true;

        tvPageTitle = (TextView)getView().findViewById(R.id.community_login_with_email_title);
        etEmail = (EditText)getView().findViewById(R.id.et_login_email);
        etPwd = (EditText)getView().findViewById(R.id.et_login_password);
        etRePwd = (EditText)getView().findViewById(R.id.et_login_retype_password);
        btnLoginOrSignUpOrForgot = (Button)getView().findViewById(R.id.btn_login);
        // The label is paired with IME_ACTION_NEXT, so the keyboard reports that action id to
        // mEditorAction.
        etEmail.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
        etEmail.setOnEditorActionListener(mEditorAction);
        etPwd.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
        etPwd.setOnEditorActionListener(mEditorAction);
        etRePwd.setOnEditorActionListener(mEditorAction);

        // The check keeps an existing manager when the view is rebuilt, so a callback that is
        // already registered stays attached.
        if (mFacebookLoginCallbackManager == null) {
            mFacebookLoginCallbackManager = CallbackManager.Factory.create();
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        // signOut is fired without waiting for its Task before the sign-in intent is launched. Its
        // aim is to make the account chooser appear again instead of silently reusing the last
        // account.
        View googleButton = getView().findViewById(R.id.google_login_button);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGoogleSignInClient.signOut(); // to change account
                googleLogin();
            }
        });

        View facebookButton = getView().findViewById(R.id.facebook_login_button);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any current Facebook token is logged out and cleared first, so facebookLogin
                // always starts a fresh login rather than reusing a cached session.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                    AccessToken.setCurrentAccessToken(null);
                }
                facebookLogin();
            }
        });

        // resetLogin must come after mGoogleSignInClient is built here, otherwise it would build
        // its own client when the stored provider is "google".
        resetLogin();

        // 이메일 가입버튼
        btnSignUp = (Button)getView().findViewById(R.id.comm_sign_up_email);
        btnSignIn = (Button)getView().findViewById(R.id.comm_login_email);
        btnForgotAccount = (TextView)getView().findViewById(R.id.comm_login_forgot_account);

        // This call only ever makes the sign-up row visible and never hides it. The row's
        // visibility from the layout applies when the check fails.
        updateSignUpMethod();

        btnSignUp.setOnClickListener(mSignUpWithEmail);
        btnSignIn.setOnClickListener(mLoginWithEmail);
        btnForgotAccount.setOnClickListener(mForgotAccount);

        setTermsAndPrivacy();
    }

    /**
     * Shows the email sign-up row unless "disable_email_signup" is true. When it is true, the row
     * is shown only if the device country is in the comma-separated
     * "enable_email_signup_country_codes" list, which defaults to "cn". For example, with the flag
     * set, the list "cn,kr" and country "KR", equalsIgnoreCase matches, flags becomes 1 and the
     * row is shown. With country "US", flags stays 0. List entries are compared untrimmed.
     */
    private void updateSignUpMethod() {
        SharedPreferences spCache = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        int flags = 0;

        boolean bDisableEmailSignup = spCache.getBoolean("disable_email_signup", false);
        if (bDisableEmailSignup) {
            String strCountryCodes = spCache.getString("enable_email_signup_country_codes", "cn");
            String[] arrCountryCodes = strCountryCodes.split(",");
            List<String> listCountries = Arrays.asList(arrCountryCodes);

            // The locale comes from the system resources, so the first device-level locale decides
            // the country, not any configuration the app overrides.
            Configuration config = Resources.getSystem().getConfiguration();
            Locale locale = ConfigurationCompat.getLocales(config).get(0);
            Logger.W(Logger.getTag(), "COUNTRY CODE = " + locale.getCountry());
            String currentCountry = locale.getCountry();
            for (String country : listCountries) {
                Logger.W(Logger.getTag(), "COUNTRY CODE = " + currentCountry + " :: " + country);
                if (country.equalsIgnoreCase(currentCountry)) {
                    flags++;
                    break;
                }
            }
        } else { // enable email sign-up
            flags++;
        }

        if (flags > 0) {
            ((ViewGroup)btnSignUp.getParent()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A clickable span that remembers the text it covers. A tap opens LoadSkinWebviewActivity with
     * that text as the title, and the URL is chosen by comparing the text with the terms and
     * privacy string resources.
     */
    private class TermsNPrivacySpan extends ClickableSpan {
        String clicked;

        public TermsNPrivacySpan(String link) {
            super();
            clicked = link;
        }

        @Override
        public void onClick(View widget) {
            try {
                widget.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                Logger.W(Logger.getTag(), "Clicked : " + clicked);
                Intent intent = new Intent(getActivity(), LoadSkinWebviewActivity.class);
                intent.putExtra("WEBVIEW_TITLE", clicked);
                // If the text matches neither resource, the activity starts with a title but no
                // "WEBVIEW_URL" extra.
                if (clicked.equals(getString(R.string.agreement_terms))) {
                    intent.putExtra("WEBVIEW_URL", Constants.TERMS_URL);
                } else if (clicked.equals(getString(R.string.agreement_privacy))) {
                    intent.putExtra("WEBVIEW_URL", Constants.PRIVACY_URL);
                }

                startActivity(intent);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {// override updateDrawState
            ds.setUnderlineText(true); // set to false to remove underline
            // The span is drawn underlined in the accent color so the links stand out inside the
            // plain text.
            ds.setColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        }
    }

    /**
     * 로그인, 회원가입시 이용약관, 개인정보 정책 링크.
     */
    private void setTermsAndPrivacy() {
        // The consent text is shown only when ConsentManager reports a location in the EEA.
        if (!ConsentManager.instance().isLocationInEea()) {
            View viewConsent = getView().findViewById(R.id.txt_consent);
            viewConsent.setVisibility(View.GONE);
        }

        TextView btnTerms = (TextView) getView().findViewById(R.id.btn_terms);
        String termsLink = getString(R.string.agreement_terms);
        String privacyLink = getString(R.string.agreement_privacy);
        // This English sentence is used only if formatting the localized string throws
        // UnknownFormatConversionException.
        String strMsg = "By signing up, you agree to the Terms of Service and Privacy Policy.";
        // %1$s 이용약관, %2$s 개인정보 취급방침 에 동의함.
        try {
            strMsg = String.format(getString(R.string.agreement_terms_privacy_format), termsLink, privacyLink);
        } catch (UnknownFormatConversionException e) {
            e.printStackTrace();
        }

        ArrayList<String> links = new ArrayList<>();
        links.add(termsLink);
        links.add(privacyLink);

        SpannableString ss1 = new SpannableString(strMsg);
        for (String link : links) {
            Logger.W(Logger.getTag(), "Links " + link);

            // Starting at -1 makes the first indexOf search from index 0, and each later search
            // begins one past the previous match. Every occurrence of each link is therefore
            // visited until indexOf returns -1.
            int targetSearchIn = -1;
            while (true) {
                targetSearchIn = strMsg.indexOf(link, targetSearchIn + 1);
                if (targetSearchIn == -1) {
                    break;
                }

                // A span is added only when CommUtils.isContainBreaker accepts the index just past
                // the match. For a link of length 5 found at index 30, that index is 35.
                if (CommUtils.isContainBreaker(strMsg,targetSearchIn + link.length())) {
                    ss1.setSpan(new TermsNPrivacySpan(link), targetSearchIn, targetSearchIn + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        btnTerms.setText(ss1);
        // Clickable spans draw without a link movement method but do not respond to taps. This
        // method makes them respond.
        btnTerms.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
    }

    // Facebook Login CallBack
    private FacebookCallback<LoginResult> mFacebookLoginCallback = new FacebookCallback<LoginResult>() {
        // A successful Facebook login goes to LoginProcess, which sends the token to the server.
        // Cancel and error are only logged, and the screen stays as it was.
        @Override
        public void onSuccess(LoginResult loginResult) {
            Logger.W(Logger.getTag(), "Facebook Login onSuccess");

            LoginProcess(loginResult, false);
        }

        @Override
        public void onCancel() {
            Logger.W(Logger.getTag(), "Facebook Login canceled");
        }

        @Override
        public void onError(FacebookException exception) {
            Logger.W(Logger.getTag(), "Facebook Login error " + exception.getMessage());
        }
    };

    /**
     * Sign-up opens the agreement dialog with no server result, so agreeing there moves on to the
     * sign-up form instead of completing a login.
     */
    View.OnClickListener mSignUpWithEmail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 회원가입
            OpenAgreementDialog(null);
        }
    };

    /**
     * Opens the email form in sign-in mode. Nothing is sent to the server until the user submits.
     */
    View.OnClickListener mLoginWithEmail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginProcess(null, false);
        }
    };

    View.OnClickListener mForgotAccount = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 계정 잊었어요
            Intent intent = new Intent(mContext, CommunityForgotAccountActivity.class);
            // The account-recovery screen's result comes back under REQUEST_CODE_FORGOT_ACCOUNT.
            // onActivityResult reads the returned email from it.
            startActivityForResult(intent, REQUEST_CODE_FORGOT_ACCOUNT);
        }
    };

    /**
     * getResult with ApiException.class rethrows a failed sign-in as ApiException, and this method
     * only logs its status code. A successful account goes to LoginProcess as the Google login
     * object.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully
            Logger.W(Logger.getTag(), "GOOGLE] ACCOUNT");
            account.getIdToken();

            LoginProcess(account, false);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Logger.W(Logger.getTag(), "GOOGLE] signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Switches to the email page in forgot-password mode. The retype field is hidden and the main
     * button now sends mForgotPasswordClicked.
     */
    private void ForgotPassword() {
        Logger.W(Logger.getTag(), "Forgot password");
        mLayoutPage1.setVisibility(View.GONE);
        mLayoutPage2.setVisibility(View.VISIBLE);
        etRePwd.setVisibility(View.GONE);
        tvPageTitle.setText(getString(R.string.community_login_forgot_password));
        btnLoginOrSignUpOrForgot.setText(getString(R.string.community_login_forgot_password_send_email));
        btnLoginOrSignUpOrForgot.setOnClickListener(mForgotPasswordClicked);
    }

    /**
     * Chooses the path by the type of object. A null object shows the email form in sign-in or
     * sign-up mode. A GoogleSignInAccount or a Facebook LoginResult shows a progress dialog and
     * logs in with the server on a new thread. Each server completion dismisses the progress
     * dialog. On success the provider is stored and loginSucceedProcess runs.
     */
    private void LoginProcess(Object object, final boolean isSignUp) {
        if (object == null) {
            movePage(isSignUp);

            if (isSignUp) {
                etRePwd.setVisibility(View.VISIBLE);
                tvPageTitle.setText(getString(R.string.community_login_sign_up_with_email));
                btnLoginOrSignUpOrForgot.setText(getString(R.string.community_login_sign_up));

                // In sign-up the password field's action is Next, which mEditorAction turns into a
                // move to retype. In sign-in it is Send, which submits.
                etPwd.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
            } else {
                etRePwd.setVisibility(View.GONE);
                tvPageTitle.setText(getString(R.string.community_login_sign_in));
                btnLoginOrSignUpOrForgot.setText(getString(R.string.community_login_sign_in));

                etPwd.setImeActionLabel("Login", EditorInfo.IME_ACTION_SEND);
            }

            // mLoginOrSignUpClicked reads this tag to know which mode to submit.
            btnLoginOrSignUpOrForgot.setTag(isSignUp);
            btnLoginOrSignUpOrForgot.setOnClickListener(mLoginOrSignUpClicked);
        } else {
            LoginResult loginResult = null;
            GoogleSignInAccount googleAccount = null;

            if (object instanceof LoginResult) {
                loginResult = (LoginResult)object;
            } else if (object instanceof  GoogleSignInAccount) {
                googleAccount = (GoogleSignInAccount)object;
            }

            CommUtils.MakeProgress(getContext(), getString(R.string.progress_loading));

            if (googleAccount != null) {
                // The ID token and account id are captured before the thread starts and sent
                // together to the server's Google login.
                final String idToken = googleAccount.getIdToken();
                final String googleId = googleAccount.getId();
                Logger.W(Logger.getTag(), "GOOGLE] login process :: " + googleId);

                (new Thread() {
                    @Override
                    public void run() {
                        NetworkManager.instance().LoginWithGoogle(googleId, idToken, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(boolean success, JSONObject result) {
                                CommUtils.DismissProgress(mContext);

                                // On failure the alert shows the server result, and resetLogin
                                // signs out of Google and clears the stored provider.
                                if (!success) {
                                    CommUtils.MakeNetworkAlert(mContext, result);
                                    resetLogin();
                                    return;
                                }

                                SharedPreferences spCache = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                                // The provider is stored before loginSucceedProcess because that
                                // method reads it. Any value other than "email" makes it check
                                // agreement_required.
                                spCache.edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "google").commit();
                                Logger.W(Logger.getTag(), "Login Success.. google  : " + result);

                                loginSucceedProcess(result);
                            }
                        });
                    }
                }).start();
            } else if (loginResult != null) {
                // When the LoginResult token lacks a user id or token string, the login waits for
                // the Facebook profile through a ProfileTracker. The tracker reads the id from the
                // profile and the token from the current access token. The progress dialog stays
                // up until that later server call completes.
                if (loginResult.getAccessToken().getUserId() == null || loginResult.getAccessToken().getToken() == null) {
                    // wait for the profile when the token arrives without a user id
                    ProfileTracker profileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            if (currentProfile == null) {
                                return;
                            }

                            final String accessUserId = currentProfile.getId();
                            final String accessToken = AccessToken.getCurrentAccessToken().getToken();
                            // getTime() is in milliseconds, and the long division by 1000 drops
                            // the fraction before the value widens to double. For example, 5,500
                            // ms becomes 5.0 seconds.
                            final double expire = AccessToken.getCurrentAccessToken().getExpires().getTime() / 1000;
                            Logger.W(Logger.getTag(), "Not installed facebook app Login Success.. with facebook  : " + accessUserId + ", " + expire);

                            (new Thread() {
                                @Override
                                public void run() {
                                    NetworkManager.instance().LoginWithFacebook(accessUserId, accessToken, expire, new NetworkManager.OnCompleteListener() {
                                        @Override
                                        public void onComplete(boolean success, JSONObject result) {
                                            CommUtils.DismissProgress(mContext);

                                            if (!success) {
                                                CommUtils.MakeNetworkAlert(mContext, result);
                                                resetLogin();
                                                return;
                                            }

                                            SharedPreferences spCache = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                                            spCache.edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "facebook").commit();
                                            Logger.W(Logger.getTag(), "Login Success.. facebook  : " + result);

                                            loginSucceedProcess(result);
                                        }
                                    });
                                }
                            }).start();
                        }
                    };

                    return;
                }

                final String accessUserId = loginResult.getAccessToken().getUserId();
                final String accessToken = loginResult.getAccessToken().getToken();
                final double expire = AccessToken.getCurrentAccessToken().getExpires().getTime() / 1000;
                Logger.W(Logger.getTag(), "Login Success.. with facebook  : " + accessUserId + ", " + expire);

                (new Thread() {
                    @Override
                    public void run() {
                        NetworkManager.instance().LoginWithFacebook(accessUserId, accessToken, expire, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(boolean success, JSONObject result) {
                                CommUtils.DismissProgress(mContext);

                                // On this path a failure logs out of Facebook directly and leaves
                                // the stored provider key untouched, whereas the profile-tracker
                                // path calls resetLogin.
                                if (!success) {
                                    CommUtils.MakeNetworkAlert(mContext, result);
                                    LoginManager.getInstance().logOut();
                                    return;
                                }

                                SharedPreferences spCache = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                                spCache.edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "facebook").commit();
                                Logger.W(Logger.getTag(), "Login Success.. facebook  : " + result);

                                loginSucceedProcess(result);
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Builds and shows the agreement dialog on the guiThreadHandler thread, so it can be called
     * from a network callback. It skips everything if the fragment has no activity. Disagree
     * resets the login. Agree with a server result saves the profile, sets the user id and updates
     * the agreement before handing the data to the host. Agree with a null result, which comes
     * from email sign-up, opens the sign-up form.
     */
    private void OpenAgreementDialog(JSONObject result) {
        SharedPreferences sp = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        // Inside the anonymous classes below, this refers to them, so the fragment is captured
        // here for ChangeLoginState.
        final CommunityLoginFragment fragment = this;

        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                if (getActivity() == null) {
                    return;
                }

                final Dialog dialog = new Dialog(mContext);
                // requestFeature must be called before setContentView adds content to the window,
                // so this order cannot be swapped.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_agreement, null));

                TextView nicknameError = (TextView) dialog.findViewById(R.id.agreement_message);
                nicknameError.setText(getString(R.string.agreement_message) + "\t\uD83D\uDE04\uD83D\uDE05\uD83D\uDE06\uD83C\uDF89");

                Window dialogWindow = dialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                // Only the width changes. The dialog sizes to its content instead of the window's
                // default width.
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                dialogWindow.setAttributes(lp);

                // With cancel disabled, the only way to close the dialog is one of the two
                // buttons, so every path ends in either a reset or a login step.
                dialog.setCancelable(false); // back button not work

                final JSONObject object = result;

                View.OnClickListener clickAgreement = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int id = v.getId();

                        // The dialog is dismissed before the branch, so both choices close it.
                        dialog.dismiss();

                        switch (id) {
                            case R.id.agreement_disagree:
                                resetLogin();
                                break;
                            case R.id.agreement_agree:

                                if (object != null) {
                                    final JSONObject jsonData;
                                    try {
                                        // getJSONObject throws JSONException when "data" is
                                        // missing, which leads to resetLogin. The optString and
                                        // optJSONObject calls instead give an empty string or null
                                        // for missing keys.
                                        jsonData = object.getJSONObject("data");

                                        String userId = jsonData.optString("userid");
                                        String userName = jsonData.optString("username");
                                        JSONObject jsonAvatar = jsonData.optJSONObject("avatar");
                                        String userBio = jsonData.optString("bio");

                                        sp.edit().putString("PREF_COMMUNITY_USER_NAME", userName).commit();
                                        if (jsonAvatar != null) sp.edit().putString("PREF_COMMUNITY_USER_AVATAR_URL", jsonAvatar.optString("url")).commit();
                                        if (userBio != null) sp.edit().putString("PREF_COMMUNITY_USER_BIO", userBio).commit();

                                        NetworkManager.instance().LoginSetUserId(userId);

                                        // The host is updated whatever success value the agreement
                                        // update reports. The result is only logged.
                                        NetworkManager.instance().UpdateUserAgreement(false, new NetworkManager.OnCompleteListener() {
                                            @Override
                                            public void onComplete(boolean success, JSONObject result) {
                                                Logger.W(Logger.getTag(), "Update User Agreement " + result);

                                                // The host activity calls are posted through
                                                // guiThreadHandler, and skipped if the fragment has
                                                // lost its activity by then.
                                                guiThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (getActivity() == null) {
                                                            return;
                                                        }

                                                        if (getActivity() instanceof MainActivity) {
                                                            ((MainActivity) getActivity()).ChangeLoginState(fragment, jsonData);
                                                        } else if (getActivity() instanceof CommunityActivity) {
                                                            ((CommunityActivity) getActivity()).saveTempLoginInfo(jsonData);
                                                        }
                                                    }
                                                });

                                            }
                                        });

                                    } catch (JSONException e) {
                                        e.printStackTrace();

                                        resetLogin();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();

                                        resetLogin();
                                    }
                                } else {
                                    bFirstPage = false; // it was true because of email sign-up
                                    LoginProcess(null, true);
                                }
                                break;
                        }
                    }
                };

                dialog.findViewById(R.id.agreement_disagree).setOnClickListener(clickAgreement);
                dialog.findViewById(R.id.agreement_agree).setOnClickListener(clickAgreement);

                dialog.show();
            }
        });
    }

    /**
     * Clears the user id in NetworkManager, signs out of whichever provider is stored under
     * "PREF_COMMUNITY_LOGIN_PROVIDER", then removes that key. A missing key, an empty value or
     * "email" leaves only the user id clear and the key removal. getContext() must be non-null, so
     * the fragment has to be attached.
     */
    private void resetLogin() {
        NetworkManager.instance().LoginSetUserId(null);

        SharedPreferences spCache = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        String login = spCache.getString("PREF_COMMUNITY_LOGIN_PROVIDER", "");

        Logger.W(Logger.getTag(), "Reset Login... provider :: " + login);

        if (login.equalsIgnoreCase("facebook")) {
            LoginManager manager = LoginManager.getInstance();
            if (manager != null) {
                manager.logOut();
            }
        }

        if (login.equalsIgnoreCase("google")) {
            if (mGoogleSignInClient == null) {
                // Configure sign-in to request the user's ID, email address, and basic
                // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();

                // Build a GoogleSignInClient with the options specified by gso.
                mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
            }

            mGoogleSignInClient.signOut();

            // A second sign-out goes through a GoogleApiClient built here. Any exception from it
            // is only printed, so the stored provider is still removed below.
            try {
                GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext)
                        .addApi(Auth.GOOGLE_SIGN_IN_API)
                        .build();

                Auth.GoogleSignInApi.signOut(googleApiClient);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // commit writes synchronously, so the cleared provider is visible to the next read right
        // away.
        spCache.edit().remove("PREF_COMMUNITY_LOGIN_PROVIDER").commit();
    }

    // @param result 로그인 + agreement_required 된 응답값
    private void loginSucceedProcess(JSONObject result) {
        // Email logins skip the agreement check. Other providers with data.agreement_required true
        // open the agreement dialog, which finishes the login itself. optBoolean treats a missing
        // key as false. Otherwise the name, avatar URL and bio are stored, the user id is set, and
        // the data goes to the host. For example, provider "google" with
        // {"data":{"agreement_required":true}} opens the dialog and returns.
        SharedPreferences sp = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        boolean isEmailLogin = sp.getString("PREF_COMMUNITY_LOGIN_PROVIDER", "").equalsIgnoreCase("email");
        if (!isEmailLogin) { // email login will not have agreement dialog in here
            try {
                JSONObject jsonData = result.getJSONObject("data");
                boolean agreementRequired = jsonData.optBoolean("agreement_required");
                Logger.W(Logger.getTag(), "User agreement.. " + jsonData);
                if (agreementRequired) {
                    OpenAgreementDialog(result);
                    return;
                }
            } catch (JSONException e) {
                Logger.W(Logger.getTag(), "User agreement.. exception..");
                e.printStackTrace();

                // Without a "data" object the method returns here, and nothing is stored or handed
                // to the host.
                return;
            }
        }

        try {
            final JSONObject jsonData = result.getJSONObject("data");

            String userId = jsonData.optString("userid");
            String userName = jsonData.optString("username");
            JSONObject jsonAvatar = jsonData.optJSONObject("avatar");
            String userBio = jsonData.optString("bio");

            sp.edit().putString("PREF_COMMUNITY_USER_NAME", userName).commit();
            if (jsonAvatar != null) sp.edit().putString("PREF_COMMUNITY_USER_AVATAR_URL", jsonAvatar.optString("url")).commit();
            if (userBio != null) sp.edit().putString("PREF_COMMUNITY_USER_BIO", userBio).commit();

            // NetworkManager receives the user id only after the profile fields are written to
            // preferences.
            NetworkManager.instance().LoginSetUserId(userId);

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).ChangeLoginState(this, jsonData);
            } else if (getActivity() instanceof CommunityActivity) {
                ((CommunityActivity) getActivity()).saveTempLoginInfo(jsonData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty email or password returns silently. Sign-up also needs a non-empty retype equal to the
     * password. For example, pwd "x" and retype "y" show the mismatch alert and stop. The request
     * runs on a new thread. Success stores "email" and posts to guiThreadHandler, which returns to
     * page one and then runs loginSucceedProcess. Failure only shows the alert and leaves the form
     * open.
     */
    private void singInOrUpAction(final boolean isSignUp) {
        final String email = etEmail.getText().toString();
        final String pwd = etPwd.getText().toString();
        final String rePwd = etRePwd.getText().toString();

        if (email == null || email.length() == 0 || pwd == null || pwd.length() == 0) {
            return;
        }

        if (isSignUp) {
            if (rePwd == null || rePwd.length() == 0) return;
        }

        if (isSignUp) {
            if (!pwd.equals(rePwd)) {
                Alert.showErrorMessage(getContext(), getString(R.string.error_password_not_matched), null);
                return;
            }
        }

        CommUtils.MakeProgress(mContext, mContext.getString(R.string.progress_processing));

        (new Thread() {
            @Override
            public void run() {
                NetworkManager.instance().LoginWithEmail(email, pwd, isSignUp, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean success, final JSONObject result) {
                        CommUtils.DismissProgress(mContext);
                        if (!success) {
                            CommUtils.MakeNetworkAlert(mContext, result);
                            return;
                        }

                        Logger.W(Logger.getTag(), "Success to login with email: " + result);

                        SharedPreferences spCache = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                        // The "email" provider must be stored first so loginSucceedProcess skips
                        // the agreement check for this login.
                        spCache.edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "email").commit();

                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                // The form is closed before the success handling so the host sees
                                // the fragment back on page one.
                                backToPage();

                                loginSucceedProcess(result);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    private View.OnClickListener mLoginOrSignUpClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The tag is set only by LoginProcess, so a null tag means no mode has been chosen and
            // the click is ignored.
            if (v.getTag() == null) return;

            boolean isSignUp = (boolean)v.getTag();

            singInOrUpAction(isSignUp);
        }
    };

    private View.OnClickListener mForgotPasswordClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String email = etEmail.getText().toString();
            // Nothing is sent while the email field is empty. On success the alert shows the
            // address filled into a formatted message.
            if (email == null || email.length() == 0) return;

            CommUtils.MakeProgress(mContext, mContext.getString(R.string.progress_processing));

            (new Thread() {
                @Override
                public void run() {
                    NetworkManager.instance().ForgotPassword(email, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean success, JSONObject result) {
                            CommUtils.DismissProgress(mContext);
                            if (!success) {
                                CommUtils.MakeNetworkAlert(mContext, result);
                                return;
                            }

                            String alertMsg = String.format(getString(R.string.community_login_forgot_password_sent_format), email);
                            CommUtils.MakeAlert(mContext, alertMsg);
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Returns true on the first page, false on the email sign in/up or forgot password page.
     */
    public boolean isFirstPage() {
        return bFirstPage;
    }

    /**
     * Shows page two and marks bFirstPage false. Fresh transitions disable the disappearing
     * animation on page one and the appearing animation on page two. For sign-up inside
     * MainActivity, the header's username text is set to the sign-up label. A
     * NullPointerException, such as views that InitUI has not set yet, is only printed.
     */
    private void movePage(boolean isSignUp) {
        try {
            LayoutTransition l1 = new LayoutTransition();
            l1.disableTransitionType(LayoutTransition.DISAPPEARING);
            LayoutTransition l2 = new LayoutTransition();
            l2.disableTransitionType(LayoutTransition.APPEARING);
            mLayoutPage1.setLayoutTransition(l1);
            mLayoutPage2.setLayoutTransition(l2);

            mLayoutPage1.setVisibility(View.GONE);
            mLayoutPage2.setVisibility(View.VISIBLE);
            bFirstPage = false;

            if (getActivity() instanceof MainActivity && isSignUp) {
                ((MainActivity) getActivity()).setUsername(getString(R.string.community_login_sign_up));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Email 로그인 페이지에서 첫화면으로 돌아옴
     */
    public void backToPage() {
        try {
            // Mirrors movePage with the two layouts' transitions swapped.
            LayoutTransition l1 = new LayoutTransition();
            l1.disableTransitionType(LayoutTransition.DISAPPEARING);
            LayoutTransition l2 = new LayoutTransition();
            l2.disableTransitionType(LayoutTransition.APPEARING);
            mLayoutPage2.setLayoutTransition(l1);
            mLayoutPage1.setLayoutTransition(l2);

            mLayoutPage1.setVisibility(View.VISIBLE);
            mLayoutPage2.setVisibility(View.GONE);
            bFirstPage = true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            bFirstPage = true;

            if (getActivity() instanceof MainActivity) {
                getActivity().onBackPressed();
            }
        }
    }

    // == Login
    private void facebookLogin() {
        // facebookLogin can run before the manager exists, so it is created here if needed before
        // the callback is registered on it.
        if (mFacebookLoginCallbackManager == null) {
            mFacebookLoginCallbackManager = CallbackManager.Factory.create();
        }

        LoginManager.getInstance().registerCallback(mFacebookLoginCallbackManager, mFacebookLoginCallback);

        // Passing the fragment makes the login start from it. The result reaches this fragment's
        // onActivityResult, which forwards it to the callback manager. The request asks for the
        // email and public_profile read permissions.
        LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList("email", "public_profile"));
    }


    private void googleLogin() {
        // The intent comes from the client built in InitUI. The button handler signs out of Google
        // just before calling this.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result returns under REQUEST_CODE_GOOGLE_SIGN_IN and is handled in onActivityResult.
        startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);
    }
}

// Stand-in for Facebook login: there is no Facebook here, so every login ends in the callback's onError.
package com.facebook.login;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() { return INSTANCE; }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) { fail(); }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) { fail(); }

    public void logOut() { AccessToken.setCurrentAccessToken(null); }

    private void fail() {
        if (callback != null) callback.onError(new FacebookException("Facebook login is not available on this host"));
    }
}

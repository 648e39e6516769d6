/*
 * Builds and shows the untitled user-agreement dialog when run; showUserAgreement posts it to the
 * login fragment's handler. It fills the message from a string resource with a fixed suffix
 * appended and sizes the window to wrap its content. One AgreementButtonListener is attached to
 * both buttons and given this object, so the listener can reach the fragment, the pending response
 * and the preferences.
 */
package app.login;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.R;

import org.json.JSONObject;

class LoginAgreementDialog implements Runnable
{
    final LoginFragment loginFragment;
    /**
     * Login response awaiting acceptance, or null when no login is pending; the button listener
     * branches on it.
     */
    final JSONObject response;
    final SharedPreferences preferences;
    /**
     * Fragment reported to MainActivity.onLoginStateChanged after acceptance; showUserAgreement
     * passes the login fragment itself.
     */
    final Fragment fragment;

    LoginAgreementDialog(LoginFragment fragment, JSONObject jsonResponse, SharedPreferences preferences, Fragment callbackFragment)
    {
        loginFragment = fragment;
        response = jsonResponse;
        this.preferences = preferences;
        this.fragment = callbackFragment;
    }

    @Override
    public void run()
    {
        // A detached fragment has no activity to inflate the layout or host the dialog.
        if(loginFragment.getActivity() == null) {
            return;
        }
        Dialog dialog = new Dialog(loginFragment.context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = loginFragment.getActivity().getLayoutInflater();
        View agreein_alert_view = inflater.inflate(R.layout.dialog_user_agreement, null);
        dialog.setContentView(agreein_alert_view);

        TextView msg_view = dialog.findViewById(R.id.alert_message_txt);
        String message = loginFragment.getString(R.string.user_agreement_message);
        message += "\t\ud83d\ude04\ud83d\ude05\ud83d\ude06\ud83c\udf89";
        msg_view.setText(message);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setAttributes(wlp);
        // Not cancelable, so back presses and outside touches do nothing; only the two buttons
        // close it.
        dialog.setCancelable(false);
        AgreementButtonListener buttonListener = new AgreementButtonListener(this, dialog);
        dialog.findViewById(R.id.alert_cancel_button).setOnClickListener(buttonListener);
        dialog.findViewById(R.id.alert_ok_button).setOnClickListener(buttonListener);

        dialog.show();
    }
}

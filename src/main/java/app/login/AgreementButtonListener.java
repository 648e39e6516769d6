/*
 * Handles both buttons of the user-agreement dialog, closing the dialog first in every case.
 * Cancel signs out of the stored login provider. OK has two outcomes. If no response is pending,
 * it opens the sign-up form. If a response is pending, it finishes the social login from that
 * response: it stores the profile fields in the dialog's preferences and sets the user session. It
 * then asks UserSession to clear the agreement flag, handing an AgreementUpdateCallback the data
 * object to forward.
 */
package app.login;

import android.app.Dialog;
import android.view.View;

import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.R;

import org.json.JSONException;
import org.json.JSONObject;

class AgreementButtonListener implements View.OnClickListener
{
    final LoginAgreementDialog agreementDialog;
    final Dialog dialog;

    AgreementButtonListener(LoginAgreementDialog agreementDialog, Dialog agreementDialogUi)
    {
        this.agreementDialog = agreementDialog;
        this.dialog = agreementDialogUi;
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // Dismissed before branching, so every path closes the dialog, including the ones that end
        // in a parse failure below.
        dialog.dismiss();
        if(id == R.id.alert_cancel_button)
        {
            agreementDialog.loginFragment.resetLoginProvider();
        }
        else
        {
            // Null when the dialog was opened from the primary button with no login pending; set
            // when applyLoginResponse found agreement_required.
            if (agreementDialog.response != null)
            {
                try
                {
                    JSONObject data = agreementDialog.response.getJSONObject("data");
                    String userid = data.optString("userid");
                    String username = data.optString("username");

                    JSONObject avatar = data.optJSONObject("avatar");
                    String bio = data.optString("bio");//bio may not exist.
                    agreementDialog.preferences.edit().putString("PREF_COMMUNITY_USER_NAME", username).commit();
                    if (avatar != null)
                    {
                        agreementDialog.preferences.edit().putString("PREF_COMMUNITY_USER_AVATAR_URL", avatar.optString("url")).commit();
                    }
                    if (bio != null)
                    {
                        agreementDialog.preferences.edit().putString("PREF_COMMUNITY_USER_BIO", bio).commit();
                    }
                    UserSession.getInstance().setUserSession(userid);

                    // Clearing the flag is asynchronous. The callback carries data on, so the host
                    // activity is told only once that update has answered.
                    UserSession.getInstance().setAgreementRequired(false, new AgreementUpdateCallback(this, data));
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    // A response without a data object returns to the signed-out state, just as
                    // cancel does.
                    agreementDialog.loginFragment.resetLoginProvider();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                    agreementDialog.loginFragment.resetLoginProvider();
                }
            }
            else
            {
                // With no login pending, OK opens the email form in sign-up mode.
                agreementDialog.loginFragment.formVisible = false;
                agreementDialog.loginFragment.handleLoginResult(null, true);
            }
        }
    }
}

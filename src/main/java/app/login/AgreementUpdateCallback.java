/*
 * Receives the answer to clearing the agreement flag and, whatever success says, posts an
 * AgreementUpdateRunnable to the login fragment's handler so the host activity is told on the main
 * thread.
 */
package app.login;

import app.util.DebugLog;

import com.dalsabex.pelnedex.UserSession;

import org.json.JSONObject;

class AgreementUpdateCallback implements UserSession.ApiCallback
{
    final AgreementButtonListener buttonListener;
    final JSONObject loginData;

    AgreementUpdateCallback(AgreementButtonListener agreementButtonListener, JSONObject jsonObject)
    {
        this.buttonListener = agreementButtonListener;
        this.loginData = jsonObject;
    }

    @Override
    public void onResult(boolean success, JSONObject jsonObject)
    {
        DebugLog.logDebug(DebugLog.callerTag(), "Update User Agreement " + jsonObject);
        buttonListener.agreementDialog.loginFragment.handler.post(new AgreementUpdateRunnable(this));
    }
}

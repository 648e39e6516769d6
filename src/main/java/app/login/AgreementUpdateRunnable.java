/*
 * Runs on the login fragment's handler after the agreement flag update and hands the login data to
 * the host activity. MainActivity gets onLoginStateChanged with the dialog's callback fragment,
 * CommunityActivity gets saveTempLoginInfo, and any other host gets nothing.
 */
package app.login;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.community.CommunityActivity;

class AgreementUpdateRunnable implements Runnable {
    final AgreementUpdateCallback updateCallback;

    AgreementUpdateRunnable(AgreementUpdateCallback updateCallback)
    {
        this.updateCallback = updateCallback;
    }

    @Override
    public void run()
    {
        LoginFragment fragmentInstance = updateCallback.buttonListener.agreementDialog.loginFragment;

        // Once the fragment is detached there is no activity left to notify.
        if (fragmentInstance.getActivity() == null)
        {
            return;
        }
        if (fragmentInstance.getActivity() instanceof MainActivity)
        {
            MainActivity activity = (MainActivity) fragmentInstance.getActivity();
            activity.onLoginStateChanged(updateCallback.buttonListener.agreementDialog.fragment, updateCallback.loginData);
        }
        else if(fragmentInstance.getActivity() instanceof CommunityActivity)
        {
            ((CommunityActivity) fragmentInstance.getActivity()).saveTempLoginInfo(updateCallback.loginData);
        }
    }
}

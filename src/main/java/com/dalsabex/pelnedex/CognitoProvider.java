/*
 * Provides a singleton AWS Cognito developer identity provider; refresh requests uploader
 * credentials through UserSession, then hands the stored identity id and token to the base class.
 */
package com.dalsabex.pelnedex;

import android.util.Log;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

import org.json.JSONException;

public class CognitoProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

    private static CognitoProvider instance;

    public CognitoProvider(String accountId, String identityPoolId, Regions region) {
        super(accountId, identityPoolId);
    }

    /**
     * Builds the shared instance lazily on first call, then keeps returning it.
     */
    public static CognitoProvider getInstance() {
        if (instance==null) {
            instance = new CognitoProvider("YOUR_AWS_ACCOUNT_ID", "YOUR_IDENTITY_POOL_ID", Regions.US_EAST_1);
        }
        return instance;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String getProviderName() {
        return "Cognito";
    }

    @Override
    public String refresh() {
        try {
            UserSession.getInstance().requestUploaderCredentials();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("AWSProvider", "AWS S3 Provider refresh");
        update(this.identityId, this.token);
        return this.token;
    }
}

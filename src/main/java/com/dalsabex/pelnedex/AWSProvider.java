/*
 * Supplies Cognito developer-authenticated identities to the AWS SDK through one shared instance
 * built from fixed account and pool ids. Callers push an identity id and token in through the
 * setters. refresh runs an uploader request and then hands the current id and token to the base
 * class.
 */
package com.dalsabex.pelnedex;

import android.util.Log;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

import org.json.JSONException;

public class AWSProvider extends AWSAbstractCognitoDeveloperIdentityProvider {
    protected static final String unauthRoleArn = null;
    protected static final String authRoleArn = null;
    private static final String acctId = "YOUR_AWS_ACCOUNT_ID";
    private static final String poolId = "YOUR_IDENTITY_POOL_ID";
    private static final String TAG = "AWSProvider";

    private static AWSProvider ourInstance = null;
    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static AWSProvider getInstance()
    {
        if(ourInstance == null)
        {
            ourInstance = new AWSProvider(acctId, poolId, Regions.US_EAST_1);
        }
        return ourInstance;
    }

    public AWSProvider(final String accountId, final String identityPoolId, final Regions region) {

        super(accountId, identityPoolId);
    }

    public void SetToken(String token) {this.token = token;}
    public void SetIdentityID(String id) {this.identityId = id;}

    public void createToken() {
    }

    @Override
    public String getProviderName() {
        return "Cognito";
    }
    @Override
    public String refresh() {
        try {
            NetworkManager.instance().RequestUploader();
        } catch (JSONException e) {
            // A JSONException from the request is rethrown unchecked, so update is skipped and no
            // token is returned.
            throw new RuntimeException("Uploader request failed", e);
        }
        Log.d(TAG, "AWS S3 Provider refresh");

        // update receives whatever identityId and token hold at this moment, and that same token
        // is the return value.
        this.update(identityId, token);

        return token;
    }
}

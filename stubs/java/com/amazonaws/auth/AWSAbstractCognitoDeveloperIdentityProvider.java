// Stand-in for the AWS SDK's developer identity provider: holds the identity id and token that the app's provider sets.
package com.amazonaws.auth;

public abstract class AWSAbstractCognitoDeveloperIdentityProvider {
    protected String identityId;
    protected String token;

    public AWSAbstractCognitoDeveloperIdentityProvider(String accountId, String identityPoolId) {}

    public String getIdentityId() { return identityId; }

    public String getToken() { return token; }

    public abstract String getProviderName();

    public abstract String refresh();

    public void update(String identityId, String token) {
        this.identityId = identityId;
        this.token = token;
    }
}

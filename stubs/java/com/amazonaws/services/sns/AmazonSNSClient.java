// Stand-in for Amazon SNS: there is no push service here, so no endpoint is made.
package com.amazonaws.services.sns;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;

public class AmazonSNSClient {
    public AmazonSNSClient(CognitoCachingCredentialsProvider credentials) {}

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        throw new AmazonServiceException("ServiceUnavailable", "Amazon SNS is not reachable from this host");
    }
}

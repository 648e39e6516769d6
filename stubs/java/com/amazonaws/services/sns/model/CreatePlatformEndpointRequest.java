// Stand-in for SNS's endpoint request.
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointRequest {
    /**
     * Both methods drop their argument here, while the SDK's request keeps the ARN and token.
     */
    public CreatePlatformEndpointRequest withPlatformApplicationArn(String arn) { return this; }

    public CreatePlatformEndpointRequest withToken(String token) { return this; }
}

// Stand-in for SNS's endpoint result (never handed out here).
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {
    public String getEndpointArn() { return null; }
}

// Stand-in for Cognito's not-authorized error.
package com.amazonaws.services.cognitoidentity.model;

import com.amazonaws.AmazonServiceException;

public class NotAuthorizedException extends AmazonServiceException {
    /**
     * Presets the error code, unlike the SDK's constructor.
     */
    public NotAuthorizedException(String message) { super("NotAuthorizedException", message); }
}

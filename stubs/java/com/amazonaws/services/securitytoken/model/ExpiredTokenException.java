// Stand-in for STS's expired-token error.
package com.amazonaws.services.securitytoken.model;

import com.amazonaws.AmazonServiceException;

public class ExpiredTokenException extends AmazonServiceException {
    /**
     * Presets the error code, unlike the SDK's constructor.
     */
    public ExpiredTokenException(String message) { super("ExpiredTokenException", message); }
}

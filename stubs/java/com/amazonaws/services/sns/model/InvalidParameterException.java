// Stand-in for SNS's invalid-parameter error.
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonServiceException;

public class InvalidParameterException extends AmazonServiceException {
    /**
     * Presets the error code, unlike the SDK's constructor.
     */
    public InvalidParameterException(String message) { super("InvalidParameter", message); }
}

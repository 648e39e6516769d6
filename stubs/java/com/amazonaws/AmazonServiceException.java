// Stand-in for the AWS SDK's service exception.
package com.amazonaws;

/**
 * Unlike the SDK's, getMessage here returns only the bare message.
 */
public class AmazonServiceException extends AmazonClientException {
    private final String errorCode;

    public AmazonServiceException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() { return errorCode; }

    public String getErrorMessage() { return getMessage(); }
}

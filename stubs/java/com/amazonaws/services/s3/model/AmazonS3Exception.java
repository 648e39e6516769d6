// Stand-in for S3's error.
package com.amazonaws.services.s3.model;

import com.amazonaws.AmazonServiceException;

public class AmazonS3Exception extends AmazonServiceException {
    /**
     * Presets the error code, unlike the SDK's constructor.
     */
    public AmazonS3Exception(String message) { super("AmazonS3Exception", message); }
}

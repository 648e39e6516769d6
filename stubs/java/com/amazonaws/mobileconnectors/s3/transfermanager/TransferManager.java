// Stand-in for S3's transfer manager: hands each upload to the backend stand-in (PUT <backend.url>/s3.amazonaws.com/<bucket>/<key>).
package com.amazonaws.mobileconnectors.s3.transfermanager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.s3.model.PutObjectRequest;

public class TransferManager {
    public TransferManager(CognitoCachingCredentialsProvider credentials) {}

    /**
     * Uploads to backend.url, not S3; if it is unset, the upload fails.
     */
    public Upload upload(PutObjectRequest request) {
        String backend = System.getProperty("backend.url");
        String url = backend == null || backend.isEmpty() ? null
                : backend + "/s3.amazonaws.com/" + request.getBucketName() + "/" + request.getKey();
        Upload upload = new Upload(url, request.getFile());
        new Thread(upload::run, "s3-upload").start();
        return upload;
    }

    public void shutdownNow() {}
}

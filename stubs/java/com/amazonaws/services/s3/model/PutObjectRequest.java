// Stand-in for S3's put request: a file to store under a bucket and key.
package com.amazonaws.services.s3.model;

import java.io.File;

public class PutObjectRequest {
    private final String bucketName;
    private final String key;
    private final File file;

    public PutObjectRequest(String bucketName, String key, File file) {
        this.bucketName = bucketName;
        this.key = key;
        this.file = file;
    }

    /** The backend stand-in serves every stored object to anyone, as PublicRead does. */
    public void setCannedAcl(CannedAccessControlList cannedAcl) {}

    public String getBucketName() { return bucketName; }

    public String getKey() { return key; }

    public File getFile() { return file; }
}

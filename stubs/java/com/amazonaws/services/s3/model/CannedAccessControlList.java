// Stand-in for S3's canned ACLs.
package com.amazonaws.services.s3.model;

public enum CannedAccessControlList {
    PublicRead
}

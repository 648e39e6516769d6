// Stand-in for S3's older progress event.
package com.amazonaws.services.s3.model;

public class ProgressEvent extends com.amazonaws.event.ProgressEvent {
    public ProgressEvent(int eventCode) { super(eventCode); }
}

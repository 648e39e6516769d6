// Stand-in for the AWS SDK's version info: the user agent its clients send.
package com.amazonaws.util;

public final class VersionInfoUtils {
    private VersionInfoUtils() {}

    public static String getUserAgent() {
        return "aws-sdk-android/2.16.13 " + System.getProperty("os.name") + "/" + System.getProperty("os.version")
                + " Java/" + System.getProperty("java.version");
    }
}

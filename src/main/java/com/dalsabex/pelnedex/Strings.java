package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class Strings {
    public static int login_required = R.string.login_required;
    public static int no_feeds = R.string.no_feeds;
    public static int no_skins = R.string.no_skins;
}

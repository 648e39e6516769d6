package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class Layouts {
    public static int footer_loading = R.layout.footer_loading;
    public static int fragment_skin_feed = R.layout.fragment_skin_feed;
    public static int item_community_skin = R.layout.item_community_skin;
}

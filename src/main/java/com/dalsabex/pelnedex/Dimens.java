package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class Dimens {
    public static int footer_height = R.dimen.footer_height;
}

package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class DrawableIds {
    public static int iconDark = R.drawable.iconDark;
    public static int iconLight = R.drawable.iconLight;
}

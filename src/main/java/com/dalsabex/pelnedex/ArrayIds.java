package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class ArrayIds {
    public static int existSkinOptions = R.array.existSkinOptions;
    public static int exportDestinations = R.array.exportDestinations;
    public static int photoOptions = R.array.photoOptions;
}

package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class StringIds {
    public static int brushSizeTooltip = R.string.brushSizeTooltip;
    public static int selectionCopied = R.string.selectionCopied;
}

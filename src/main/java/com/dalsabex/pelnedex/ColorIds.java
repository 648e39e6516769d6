package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class ColorIds {
    public static int accent = R.color.accent;
    public static int highlight = R.color.highlight;
    public static int menuText = R.color.menuText;
    public static int menuTextWarning = R.color.menuTextWarning;
    public static int normalText = R.color.normalText;
    public static int selectedText = R.color.selectedText;
}

/*
 * Exposes color resource ids as static int fields that take the matching R.color values when the
 * class is first initialized, so a reader gets the same id the generated R class holds. The class
 * is abstract and has no constructor or methods, so it is used only through these static fields.
 */
package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class ResourceIds3 {
    /**
     * These fields are not final, so they are not compile-time constants: they cannot serve as
     * switch case labels, and a reader sees whatever value was last assigned.
     */
    public static int accent = R.color.accent;
    public static int adBackground = R.color.adBackground;
    public static int COLOR_ACCENT = R.color.COLOR_ACCENT;
    public static int COLOR_CHECKED_HINT = R.color.COLOR_CHECKED_HINT;
    public static int color_item_dark_tint = R.color.color_item_dark_tint;
    public static int color_item_light_background = R.color.color_item_light_background;
    public static int color_item_light_tint = R.color.color_item_light_tint;
    public static int COLOR_TEXT = R.color.COLOR_TEXT;
    public static int dialogNegative = R.color.dialogNegative;
    public static int dialogPositive = R.color.dialogPositive;
    public static int headerBackground = R.color.headerBackground;
    public static int highlight = R.color.highlight;
    public static int icon_dark = R.color.icon_dark;
    public static int input_accent_color = R.color.input_accent_color;
    public static int item_background = R.color.item_background;
    public static int item_title = R.color.item_title;
    public static int muted = R.color.muted;
    public static int negative_color = R.color.negative_color;
    public static int positive_color = R.color.positive_color;
    public static int refreshColor = R.color.refreshColor;
    public static int res = R.color.res;
    public static int text_dark = R.color.text_dark;
    public static int white = R.color.white;
}

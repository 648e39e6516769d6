package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class Colors {
    public static int popular_row1 = R.color.popular_row1;
    public static int popular_row1_footer = R.color.popular_row1_footer;
    public static int popular_row2 = R.color.popular_row2;
    public static int popular_row2_footer = R.color.popular_row2_footer;
    public static int popular_row3 = R.color.popular_row3;
    public static int popular_row3_footer = R.color.popular_row3_footer;
    public static int refresh_indicator = R.color.refresh_indicator;
    public static int skin_item_background = R.color.skin_item_background;
    public static int skin_item_footer = R.color.skin_item_footer;
}

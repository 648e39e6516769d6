package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class Ids {
    public static int ad_choice_icon = R.id.ad_choice_icon;
    public static int ad_cta = R.id.ad_cta;
    public static int ad_label = R.id.ad_label;
    public static int ads_container = R.id.ads_container;
    public static int ads_text = R.id.ads_text;
    public static int color_bar = R.id.color_bar;
    public static int empty_text = R.id.empty_text;
    public static int footer_container = R.id.footer_container;
    public static int grid_view = R.id.grid_view;
    public static int item_comments = R.id.item_comments;
    public static int item_footer = R.id.item_footer;
    public static int item_icon = R.id.item_icon;
    public static int item_likes = R.id.item_likes;
    public static int item_thumbnail = R.id.item_thumbnail;
    public static int item_title = R.id.item_title;
    public static int likes_layout = R.id.likes_layout;
    public static int loading_indicator = R.id.loading_indicator;
    public static int swipe_refresh_layout = R.id.swipe_refresh_layout;
}

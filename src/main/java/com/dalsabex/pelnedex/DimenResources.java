/*
 * Publishes int identifiers as public static fields that are not final, so any code can reassign
 * them. The lettered dimen_ fields hold fixed literals, while the named fields copy values from
 * the generated R.dimen class when this class is initialized. Callers use these fields in place of
 * R directly.
 */
package com.dalsabex.pelnedex;

public abstract class DimenResources {
    /**
     * Written as literals, these do not follow the generated R class, so each must match the
     * resource table it is used with; the R-backed fields below always carry the generated values.
     */
    public static int dimen_A = 2131165479;
    public static int dimen_B = 2131165480;
    public static int dimen_C = 2131165481;
    public static int dimen_D = 2131166170;
    public static int dimen_a = 2131165265;
    public static int dimen_b = 2131165287;
    public static int dimen_c = 2131165385;
    public static int dimen_d = 2131165386;
    public static int dimen_e = 2131165397;
    public static int dimen_f = 2131165398;
    public static int dimen_g = 2131165399;
    public static int dimen_h = 2131165400;
    public static int dimen_i = 2131165401;
    public static int dimen_j = 2131165403;
    public static int dimen_k = 2131165408;
    public static int dimen_l = 2131165409;
    public static int dimen_m = 2131165411;
    public static int dimen_n = 2131165418;
    public static int dimen_o = 2131165421;
    public static int dimen_p = 2131165424;
    public static int dimen_q = 2131165425;
    public static int dimen_r = 2131165426;
    public static int dimen_s = 2131165434;
    public static int dimen_t = 2131165436;
    public static int dimen_u = 2131165440;
    public static int dimen_v = 2131165441;
    public static int dimen_w = 2131165450;
    public static int dimen_x = 2131165451;
    public static int dimen_y = 2131165452;
    public static int dimen_z = 2131165467;

    // The readable names that callers read, mapped to the resources aapt generates.
    public static int a = R.dimen.a;
    /**
     * Copied once during class initialization; a later assignment to R.dimen is not seen here, and
     * an assignment here does not change R.dimen.
     */
    public static int color_item_size = R.dimen.color_item_size;
    public static int color_item_spacing = R.dimen.color_item_spacing;
    public static int community_footer_height = R.dimen.community_footer_height;
    public static int default_panel_height = R.dimen.default_panel_height;
    public static int description_max_height = R.dimen.description_max_height;
    public static int editor3d_tablet_footer_gap = R.dimen.editor3d_tablet_footer_gap;
    public static int editor3d_tablet_tool_gap = R.dimen.editor3d_tablet_tool_gap;
    public static int editor3d_tablet_tool_size = R.dimen.editor3d_tablet_tool_size;
    public static int feedItemSize = R.dimen.feedItemSize;
    public static int floatingToolbarHeight = R.dimen.floatingToolbarHeight;
    public static int floatingToolbarWidth = R.dimen.floatingToolbarWidth;
    public static int header_height = R.dimen.header_height;
    public static int panel_height = R.dimen.panel_height;
    public static int panel_margin = R.dimen.panel_margin;
    public static int popupWidth = R.dimen.popupWidth;
    public static int search_footer_height = R.dimen.search_footer_height;
    public static int side_panel_width = R.dimen.side_panel_width;
    public static int sideBarMaxWidth = R.dimen.sideBarMaxWidth;
    public static int statusBarHeight = R.dimen.statusBarHeight;
    public static int tabletPanelHeight = R.dimen.tabletPanelHeight;
    public static int tabletPanelWidth = R.dimen.tabletPanelWidth;
    public static int toolButtonHeight = R.dimen.toolButtonHeight;
    public static int toolDialogWidth = R.dimen.toolDialogWidth;
}

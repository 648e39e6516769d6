/*
 * Exposes public static int fields: nine fixed hex literals and nineteen values copied from R,
 * mostly layouts but also two arrays.
 */
package com.dalsabex.pelnedex;

public abstract class LayoutIds {
    /**
     * None of the fields is final, so any code may overwrite them; callers read whatever value is
     * current.
     */
    public static int layoutA = 0x7f030000;
    public static int layoutB = 0x7f030001;
    public static int layoutC = 0x7f030002;
    public static int layoutD = 0x7f030003;
    public static int layoutE = 0x7f030004;
    public static int layoutF = 0x7f030007;
    public static int layoutG = 0x7f030008;
    public static int layoutH = 0x7f03001d;
    public static int layoutI = 0x7f03001e;

    // The readable names that callers read, mapped to the resources aapt generates.
    public static int activityViewer = R.layout.activityViewer;
    public static int brushSizeItem = R.layout.brushSizeItem;
    /**
     * Despite sitting in this layout table, this value comes from R.array, so it must be used with
     * array lookups rather than layout inflation.
     */
    public static int color_modes = R.array.color_modes;
    public static int dialogExistSkin = R.layout.dialogExistSkin;
    public static int dialogExportDestination = R.layout.dialogExportDestination;
    public static int dialogMore = R.layout.dialogMore;
    public static int dialogPhotoOption = R.layout.dialogPhotoOption;
    public static int dialogRename = R.layout.dialogRename;
    public static int dialogSaveTitle = R.layout.dialogSaveTitle;
    public static int dialogShare = R.layout.dialogShare;
    public static int exportActivityLayout = R.layout.exportActivityLayout;
    public static int fragment_settings = R.layout.fragment_settings;
    public static int login_options_dialog = R.layout.login_options_dialog;
    public static int menuItemRow = R.layout.menuItemRow;
    /**
     * Also an R.array value, not a layout.
     */
    public static int REPORT_SOURCES = R.array.REPORT_SOURCES;
    public static int settings_header_section = R.layout.settings_header_section;
    public static int settings_item_menu = R.layout.settings_item_menu;
    public static int settings_item_version = R.layout.settings_item_version;
    public static int update_profile_change_password_dialog = R.layout.update_profile_change_password_dialog;
}

package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class LayoutResources {
    public static int activity_community_credit = R.layout.activity_community_credit;
    public static int activity_skin_share = R.layout.activity_skin_share;
    public static int activity_viewer_detail = R.layout.activity_viewer_detail;
    public static int activity_viewer_edit = R.layout.activity_viewer_edit;
    public static int activityEditorWithPart = R.layout.activityEditorWithPart;
    public static int color_item = R.layout.color_item;
    public static int color_swatch = R.layout.color_swatch;
    public static int dialogCharacterPreview = R.layout.dialogCharacterPreview;
    public static int dialogTutorial = R.layout.dialogTutorial;
    public static int editor_drawer = R.layout.editor_drawer;
    public static int editor_drawer_old = R.layout.editor_drawer_old;
    public static int editor_help = R.layout.editor_help;
    public static int editor_make_character = R.layout.editor_make_character;
    public static int editor_part_button_item = R.layout.editor_part_button_item;
    public static int editor_part_detail = R.layout.editor_part_detail;
    public static int editor_tooltip = R.layout.editor_tooltip;
    public static int editorPopupLayout = R.layout.editorPopupLayout;
    public static int fragment_color_picker = R.layout.fragment_color_picker;
    public static int fragment_palette = R.layout.fragment_palette;
    public static int fragment_skin_part = R.layout.fragment_skin_part;
    public static int fragment_wardrobe = R.layout.fragment_wardrobe;
    public static int fragmentColorPicker = R.layout.fragmentColorPicker;
    public static int fragmentViewer = R.layout.fragmentViewer;
    public static int item_credit_user = R.layout.item_credit_user;
    public static int item_palette_color = R.layout.item_palette_color;
    public static int item_sub_color = R.layout.item_sub_color;
    public static int item_wardrobe = R.layout.item_wardrobe;
    public static int itemBrightness = R.layout.itemBrightness;
    public static int itemColor = R.layout.itemColor;
    public static int itemColorReorder = R.layout.itemColorReorder;
    public static int menuLayout = R.layout.menuLayout;
    public static int pose_button = R.layout.pose_button;
    public static int t0 = R.layout.t0;
    public static int t1 = R.layout.t1;
    public static int thumbnailItem = R.layout.thumbnailItem;
    public static int tooltipEditor = R.layout.tooltipEditor;
    public static int tooltipEditorLandscape = R.layout.tooltipEditorLandscape;
    public static int v1 = R.layout.v1;
}

/*
 * Maps color ids, plus a few menu ids, to public static int fields that other code reads directly.
 * No method touches them. Thirteen fields with single-letter suffixes get numeric literals; the
 * rest copy their values from the generated R class. The first read of any field initializes the
 * class once, in source order: colorc's inline value first, then the static block, then each
 * R-backed field from top to bottom.
 */
package com.dalsabex.pelnedex;

/**
 * Abstract and made only of static fields, so callers never need an instance, and new cannot
 * create one directly.
 */
public abstract class ColorResources {
  /**
   * Has no initializer, so it reads 0 until the static block below assigns it. It is not final, so
   * any code may overwrite it, and every later reader sees that change.
   */
  public static int colora;
  
  public static int colorb;
  
  /**
   * Set inline rather than in the static block. Both run during class initialization, and this one
   * runs first because it appears earlier in the source.
   */
  public static int colorc = 2131623942;
  
  public static int colord;
  
  public static int colore;
  
  public static int colorf;
  
  public static int colorg;
  
  public static int colorh;
  
  public static int colori;
  
  public static int colorj;
  
  public static int colork;
  
  public static int colorl;
  
  public static int colorm;
  
  static {
    // These literals are fixed in the source. If the resource table is regenerated they stay as
    // written, while the R-backed fields further down take whatever R then holds.
    colora = 2131623939;
    colorb = 2131623940;
    colord = 2131623944;
    colore = 2131623945;
    colorf = 2131623946;
    colorg = 2131623947;
    colorh = 2131623948;
    colori = 2131623951;
    colorj = 2131623953;
    colork = 2131623955;
    colorl = 2131623956;
    colorm = 2131623957;
  }

  // The readable names that callers read, mapped to the resources aapt generates.
  public static int accent = R.color.accent;

  public static int backdropBase = R.color.backdropBase;

  public static int backdropEdge = R.color.backdropEdge;

  public static int backdropShape = R.color.backdropShape;

  public static int backdropShapePlain = R.color.backdropShapePlain;

  public static int color_button_background = R.color.color_button_background;

  public static int color_item_background = R.color.color_item_background;

  /**
   * The three item background colors are separate R entries. Changing the color behind
   * color_item_background leaves this one and the plain variant as they were.
   */
  public static int color_item_background_contrast = R.color.color_item_background_contrast;

  public static int communityReportSkin = R.menu.communityReportSkin;

  public static int content_text = R.color.content_text;

  public static int contrast_icon = R.color.contrast_icon;

  public static int contrast_text = R.color.contrast_text;

  public static int crop_background = R.color.crop_background;

  /**
   * This is a separate resource from crop_background above, despite the similar name. Each R name
   * gets its own id, so editing one color does not affect the other.
   */
  public static int cropBackground = R.color.cropBackground;

  public static int danger = R.color.danger;

  public static int dialog_title = R.color.dialog_title;

  public static int editor_tablet_background = R.color.editor_tablet_background;

  public static int empty_swatch = R.color.empty_swatch;

  public static int feedbackInputHint = R.color.feedbackInputHint;

  public static int feedbackInputText = R.color.feedbackInputText;

  public static int iconHighlight = R.color.iconHighlight;

  /**
   * item_selected and itemSelected copy two distinct color resources, so code reading one will not
   * see edits made to the other.
   */
  public static int item_selected = R.color.item_selected;

  public static int item_unselected = R.color.item_unselected;

  public static int itemBackground = R.color.itemBackground;

  public static int itemHighlight = R.color.itemHighlight;

  public static int itemSelected = R.color.itemSelected;

  public static int k = R.color.k;

  public static int MENU_COMMENT_EDIT = R.menu.MENU_COMMENT_EDIT;

  public static int menu_content_moderation = R.menu.menu_content_moderation;

  public static int menu_user_profile = R.menu.menu_user_profile;

  public static int neutral = R.color.neutral;

  public static int neutral_text = R.color.neutral_text;

  public static int part_label_normal = R.color.part_label_normal;

  public static int part_label_selected = R.color.part_label_selected;

  public static int profile_options = R.menu.profile_options;

  public static int refresh_scheme = R.color.refresh_scheme;

  public static int shareMenu = R.menu.shareMenu;

  public static int tool_pager_background = R.color.tool_pager_background;

  public static int tool_pager_background_alt = R.color.tool_pager_background_alt;

  public static int toolbarButton = R.color.toolbarButton;
}

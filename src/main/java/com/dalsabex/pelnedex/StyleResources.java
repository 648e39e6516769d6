/*
 * Holds style ids as public static int fields. Eight single-letter-suffixed fields receive
 * literals in a static block, and eight named fields copy their values from R.style. All are set
 * once, when the class first initializes.
 */
package com.dalsabex.pelnedex;

public abstract class StyleResources {
  public static int stylea;
  
  public static int styleb;
  
  public static int stylec;
  
  public static int styled;
  
  public static int stylee;
  
  public static int stylef;
  
  public static int styleg;
  
  public static int styleh;
  
  static {
    // These literals stay fixed if R is regenerated, unlike the R-backed fields below.
    stylea = 2131951634;
    styleb = 2131951914;
    stylec = 2131951915;
    styled = 2131951916;
    stylee = 2131951917;
    stylef = 2131951918;
    styleg = 2131951971;
    styleh = 2131952070;
  }

  // The readable names that callers read, mapped to the resources aapt generates.
  public static int dialog_theme = R.style.dialog_theme;

  /**
   * dialog_theme, DIALOG_THEME and dialogTheme are three distinct R.style entries. Java names are
   * case-sensitive, so each field reads a different style.
   */
  public static int DIALOG_THEME = R.style.DIALOG_THEME;

  public static int dialogTheme = R.style.dialogTheme;

  public static int editorPopupTheme = R.style.editorPopupTheme;

  public static int sheetDialog = R.style.sheetDialog;

  public static int tabletDialog = R.style.tabletDialog;

  public static int textAppearanceNormal = R.style.textAppearanceNormal;

  public static int textAppearanceSelected = R.style.textAppearanceSelected;
}

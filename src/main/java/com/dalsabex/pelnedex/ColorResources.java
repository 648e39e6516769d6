package com.dalsabex.pelnedex;

public abstract class ColorResources {
  public static int colora;
  
  public static int colorb;
  
  /**
   * Only colorc takes its value from a field initializer. Java runs that first because it comes
   * earlier in the text, and the static block never touches colorc, so the two cannot conflict.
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
}

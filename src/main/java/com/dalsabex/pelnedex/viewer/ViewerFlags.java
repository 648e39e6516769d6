package com.dalsabex.pelnedex.viewer;

/**
 * Process-wide static switches, all off until some caller sets them.
 */
public abstract class ViewerFlags {

    public static boolean showOverlay = false;
    public static boolean showShadow = false;
    public static boolean showSecondOverlay = false;
    public static boolean skinsChanged = false;
}

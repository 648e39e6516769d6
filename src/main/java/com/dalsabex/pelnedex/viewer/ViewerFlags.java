/*
 * Process-wide mutable boolean flags kept as public static fields, all starting false. Any code
 * can read or set them, and this class never resets them.
 */
package com.dalsabex.pelnedex.viewer;

/**
 * Abstract, so it cannot be instantiated directly; the fields are reached through the class name.
 */
public abstract class ViewerFlags {

    public static boolean showOverlay = false;
    public static boolean showShadow = false;
    public static boolean showSecondOverlay = false;
    public static boolean outerVisible = false;
    public static boolean wardrobeSkinChanged = false;
    public static boolean needsRefresh = false;
    public static boolean skinChanged = false;
    public static boolean skinEdited = false;
    public static boolean skinModified = false;
    public static boolean skinUpdated = false;
    public static boolean skinsChanged = false;
    public static boolean wardrobeChanged = false;
}

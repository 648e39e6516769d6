package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class MenuResources {
    public static int menu_viewer = R.menu.menu_viewer;
    public static int menuViewer = R.menu.menuViewer;
}

package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class AnimResources {
    public static int closeEnterLand = R.anim.closeEnterLand;
    public static int closeEnterPort = R.anim.closeEnterPort;
    public static int closeExitLand = R.anim.closeExitLand;
    public static int closeExitPort = R.anim.closeExitPort;
    public static int fragment_enter = R.anim.fragment_enter;
    public static int fragment_exit = R.anim.fragment_exit;
    public static int openEnterLand = R.anim.openEnterLand;
    public static int openEnterPort = R.anim.openEnterPort;
    public static int openExitLand = R.anim.openExitLand;
    public static int openExitPort = R.anim.openExitPort;
    public static int panelEnterLand = R.anim.panelEnterLand;
    public static int panelEnterPort = R.anim.panelEnterPort;
    public static int panelExitLand = R.anim.panelExitLand;
    public static int panelExitPort = R.anim.panelExitPort;
}

/*
 * Exposes view ids as static int fields copied from R.id when the class is first initialized, for
 * code that looks up or compares views under these names. Being abstract with only static members,
 * it is not instantiated; callers read the fields directly.
 */
package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class ViewIds {
    /**
     * Non-final fields are not compile-time constants, so they cannot appear as switch case
     * labels, and matching a view's id against them takes ordinary equality checks.
     */
    public static int actionSubmit = R.id.actionSubmit;
    public static int bottombar_2 = R.id.bottombar_2;
    public static int codeInput = R.id.codeInput;
    public static int descInput = R.id.descInput;
    public static int editor_3d_root = R.id.editor_3d_root;
    public static int eighthToolButton = R.id.eighthToolButton;
    public static int emailButton = R.id.emailButton;
    public static int emailInput = R.id.emailInput;
    public static int fifthToolButton = R.id.fifthToolButton;
    /**
     * The eight tool button ids are listed alphabetically rather than by ordinal, so
     * firstToolButton follows fifthToolButton. Declaration order has no effect on the values.
     */
    public static int firstToolButton = R.id.firstToolButton;
    public static int fourthToolButton = R.id.fourthToolButton;
    public static int fragmentContainer = R.id.fragmentContainer;
    public static int largePanel = R.id.largePanel;
    public static int largeToggle = R.id.largeToggle;
    public static int previewImage = R.id.previewImage;
    public static int progress = R.id.progress;
    public static int reportContainer = R.id.reportContainer;
    public static int resetButton = R.id.resetButton;
    public static int secondToolButton = R.id.secondToolButton;
    public static int seventhToolButton = R.id.seventhToolButton;
    public static int sixthToolButton = R.id.sixthToolButton;
    public static int smallPanel = R.id.smallPanel;
    public static int smallToggle = R.id.smallToggle;
    public static int thirdToolButton = R.id.thirdToolButton;
    public static int titleInput = R.id.titleInput;
    public static int toolbar = R.id.toolbar;
    public static int toolbarTitle = R.id.toolbarTitle;
    public static int urlInput = R.id.urlInput;
    public static int usernameInput = R.id.usernameInput;
}

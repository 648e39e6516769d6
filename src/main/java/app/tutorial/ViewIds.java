/*
 * View identifiers for the tutorial layouts, held as mutable static ints; TutorialFragment binds
 * nine of them: root, background, content frame, content image, video, animation, web, description
 * text and description container.
 */
package app.tutorial;

public abstract class ViewIds
{
    public static int backgroundImage = 0x7f0900c1;
    public static int overlayView = 0x7f0900c2;
    public static int statusIcon = 0x7f090147;
    public static int closeButton = 0x7f090148;
    public static int skipButton = 0x7f0901aa;
    public static int contentImage = 0x7f0901ae;
    public static int descriptionContainer = 0x7f0901cf;
    public static int rootLayout = 0x7f09030a;
    public static int contentFrameLayout = 0x7f09030f;
    public static int videoView = 0x7f09046f;
    public static int animationView = 0x7f090470;
    public static int webView = 0x7f090471;
    public static int titleText = 0x7f090517;
    public static int descriptionText = 0x7f090575;
}

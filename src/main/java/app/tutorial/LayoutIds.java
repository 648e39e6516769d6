/*
 * Layout resource identifiers held as mutable static ints; TutorialFragment inflates
 * tutorialLayout for every page.
 */
package app.tutorial;

public abstract class LayoutIds
{
    public static int emptyLayout = 0x7f0c0030;
    public static int tutorialLayout = 0x7f0c00a3;
}

/*
 * Drawable resource identifiers held as mutable static ints; TutorialFragment's media setup reads
 * the last two.
 */
package app.tutorial;

public abstract class DrawableIds
{
    public static int placeholderImage = 0x7f0801f6;
    public static int animationFrames = 0x7f080428;
    public static int fallbackImage = 0x7f080429;
}

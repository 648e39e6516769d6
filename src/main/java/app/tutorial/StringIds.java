/*
 * String resource identifiers for the confirm and cancel texts, held as mutable static ints.
 */
package app.tutorial;

public abstract class StringIds
{
    public static int confirmText = 0x7f120090;
    public static int cancelText = 0x7f120092;
}

/*
 * Holds one public, mutable static view id.
 */
package app.resources3;

public abstract class ViewIds {
    public static int viewId = 2131297732;
}

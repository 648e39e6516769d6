/*
 * Three public static resource ids, not final, so any code can reassign them.
 */
package app.resources;

public abstract class ResourceIds {
    public static int resourceIdOne = 2131296888;
    public static int resourceIdTwo = 2131297477;
    public static int resourceIdThree = 2131297739;
}

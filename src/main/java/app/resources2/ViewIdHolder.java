/*
 * Holds one mutable static int that names a container view id.
 */
package app.resources2;

public abstract class ViewIdHolder {
	public static int containerId = 2131297729;
}

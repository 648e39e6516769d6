/*
 * Declares an empty public abstract class extending D_2.
 */
package K8;

public abstract class n_2 extends D_2 {

}

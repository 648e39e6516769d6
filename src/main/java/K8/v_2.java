/*
 * Declares an empty package-private abstract class extending u_2.
 */
package K8;

abstract class v_2 extends u_2 {
}

/*
 * Declares an empty package-private abstract class extending r_2.
 */
package K8;

abstract class s_2 extends r_2 {
}

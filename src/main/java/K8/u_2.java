/*
 * Declares an empty package-private abstract class extending t_2.
 */
package K8;

abstract class u_2 extends t_2 {
}

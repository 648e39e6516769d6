/*
 * Declares an abstract, package-private class extending B_2 that adds no members.
 */
package K8;

abstract class C_2 extends B_2 {
}

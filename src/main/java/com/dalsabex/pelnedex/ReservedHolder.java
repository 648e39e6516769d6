/*
 * Empty abstract class; it declares no fields or methods.
 */
package com.dalsabex.pelnedex;

public abstract class ReservedHolder {
}

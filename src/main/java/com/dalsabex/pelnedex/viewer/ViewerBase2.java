/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.dalsabex.pelnedex.viewer;

public abstract class ViewerBase2 {}

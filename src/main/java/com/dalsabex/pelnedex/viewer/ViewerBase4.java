/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.dalsabex.pelnedex.viewer;

public abstract class ViewerBase4
{
}

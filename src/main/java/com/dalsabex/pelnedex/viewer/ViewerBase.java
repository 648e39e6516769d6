/*
 * Empty abstract type with no members; it adds no behavior.
 */
package com.dalsabex.pelnedex.viewer;

public abstract class ViewerBase {
}

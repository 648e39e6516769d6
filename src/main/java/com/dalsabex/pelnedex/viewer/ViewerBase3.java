/*
 * Empty abstract base type that declares no members or behaviour.
 */
package com.dalsabex.pelnedex.viewer;

public abstract class ViewerBase3 {
}

/*
 * Holds attribute id arrays and index ints for styled attributes. Literal arrays and ints sit
 * beside copies of the StrokedTextView entries from R.styleable.
 */
package com.dalsabex.pelnedex;

public abstract class Styleable {
  public static int styleablec = 0;
  
  public static int styleabled = 1;
  
  public static int styleablef;
  
  /**
   * The array is shared and mutable: writing an element changes it for every reader.
   */
  public static int[] stylesa = new int[] { 16842901, 16842904, 16843087 };
  
  public static int[] stylesb = new int[] { 2130969893, 2130969894 };
  
  public static int[] stylese;
  
  static  {
    styleablef = 0;
    stylese = new int[] { 2130969540 };
  }

  // The readable names that callers read, mapped to the resources aapt generates.
  public static int[] strokedTextView = R.styleable.StrokedTextView;

  /**
   * Following the aapt styleable convention, this is an index into strokedTextView, used with
   * TypedArray getters after obtainStyledAttributes. It is not an attribute id.
   */
  public static int strokedTextViewStrokeColor = R.styleable.StrokedTextView_strokeColor;

  public static int strokedTextViewStrokeWidth = R.styleable.StrokedTextView_strokeWidth;
}

/*
 * Holds public static int fields for callers to read: seventeen set from fixed hex literals and
 * five copied from animation entries of R.
 */
package com.dalsabex.pelnedex;

public abstract class AttrIds {
    public static int attrA = 0x7f01000e;
    public static int attrB = 0x7f01000f;
    public static int attrC = 0x7f010012;
    public static int attrD = 0x7f010013;
    public static int attrE = 0x7f01002e;
    public static int attrF = 0x7f01002f;
    public static int attrG = 0x7f01003c;
    public static int attrH = 0x7f01003e;
    public static int attrI = 0x7f01004a;
    public static int attrJ = 0x7f01004b;
    public static int attrK = 0x7f01004c;
    public static int attrL = 0x7f01004d;
    public static int attrM = 0x7f01004e;
    public static int attrN = 0x7f01004f;
    public static int attrO = 0x7f010050;
    public static int attrP = 0x7f010051;
    public static int attrQ = 0x7f010052;

    // The readable names that callers read, mapped to the resources aapt generates.
    public static int hold = R.anim.hold;
    /**
     * Each value is copied from R when this class initializes; reassigning a field, which is not
     * final, never changes R itself.
     */
    public static int slide_in = R.anim.slide_in;
    public static int slide_in_bottom = R.anim.slide_in_bottom;
    public static int slide_out = R.anim.slide_out;
    public static int slide_out_bottom = R.anim.slide_out_bottom;
}

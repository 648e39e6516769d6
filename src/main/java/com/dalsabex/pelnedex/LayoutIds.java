package com.dalsabex.pelnedex;

/**
 * Non-final ints, read at run time rather than inlined into callers.
 */
public abstract class LayoutIds {
    public static int layoutA = 0x7f030000;
    public static int layoutB = 0x7f030001;
    public static int layoutC = 0x7f030002;
    public static int layoutD = 0x7f030003;
    public static int layoutE = 0x7f030004;
    public static int layoutF = 0x7f030007;
    public static int layoutG = 0x7f030008;
    public static int layoutH = 0x7f03001d;
    public static int layoutI = 0x7f03001e;
}

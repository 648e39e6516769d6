/*
 * Holds thirty-five public static int fields set from hex literals: nine in the res series and
 * twenty-six in the resLower series. None is final, so a reassignment changes what every later
 * reader sees.
 */
package com.dalsabex.pelnedex;

public abstract class ResourceIdTable {
    /**
     * The values rise with the letters, and even the smallest here exceeds the largest resLower
     * value.
     */
    public static int resA = 0x7f0604ae;
    public static int resB = 0x7f0604e3;
    public static int resC = 0x7f0604f4;
    public static int resD = 0x7f0604fd;
    public static int resE = 0x7f060501;
    public static int resF = 0x7f060502;
    public static int resG = 0x7f06050b;
    public static int resH = 0x7f06050c;
    public static int resI = 0x7f06051c;
    /**
     * These values also increase from resLowerA to resLowerZ, so both series are sorted by value.
     */
    public static int resLowerA = 0x7f06001e;
    public static int resLowerB = 0x7f06003a;
    public static int resLowerC = 0x7f06003d;
    public static int resLowerD = 0x7f060044;
    public static int resLowerE = 0x7f060045;
    public static int resLowerF = 0x7f060046;
    public static int resLowerG = 0x7f060048;
    public static int resLowerH = 0x7f06004a;
    public static int resLowerI = 0x7f060051;
    public static int resLowerJ = 0x7f060058;
    public static int resLowerK = 0x7f060069;
    public static int resLowerL = 0x7f06006d;
    public static int resLowerM = 0x7f06006e;
    public static int resLowerN = 0x7f060094;
    public static int resLowerO = 0x7f0600c8;
    public static int resLowerP = 0x7f0600d7;
    public static int resLowerQ = 0x7f0600dd;
    public static int resLowerR = 0x7f0600f0;
    public static int resLowerS = 0x7f0600f3;
    public static int resLowerT = 0x7f0600f4;
    public static int resLowerU = 0x7f0600f6;
    public static int resLowerV = 0x7f0600f7;
    public static int resLowerW = 0x7f0600f8;
    public static int resLowerX = 0x7f0600f9;
    public static int resLowerY = 0x7f060419;
    public static int resLowerZ = 0x7f0604a5;
}

/*
 * Three fixed int literals; getColumnCount passes them to getResources().getInteger.
 */
package com.dalsabex.pelnedex;

public abstract class IntegerResources {
    public static int integer_a = 2131361798;
    public static int integer_b = 2131361799;
    public static int integer_c = 2131361800;
}

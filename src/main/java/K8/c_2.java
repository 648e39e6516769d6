/*
 * Static char helpers: a decimal digit's value, equality with optional case folding, a surrogate
 * range test, and a pass-through to J_2.a.
 */
package K8;

abstract class c_2 extends b_2 {

    // numeric value of a decimal digit char
    public static int digitToInt(char c) {
        final int result = b_2.b(c, 10);
        // A negative b_2.b result for radix 10 throws instead of being returned.
        if (result < 0) throw new IllegalArgumentException("Char " + c + " is not a decimal digit");
        return result;
    }

    // char comparison, optionally ignoring case
    public static final boolean equals(char $this$equals, char other, boolean ignoreCase) {
        if ($this$equals == other) return true;
        if (ignoreCase) {
            char prev = Character.toUpperCase($this$equals);
            char next = Character.toUpperCase(other);
            if (prev == next)
                return true;
            // Lower-casing the upper-cased forms catches pairs that upper-casing alone leaves
            // unequal.
            if (Character.toLowerCase(prev) == Character.toLowerCase(next))
                return true;
        }

        return false;
    }

    // true for chars in the surrogate range
    public static boolean isSurrogate(char $this$isSurrogate) {
        // The upper bound is exclusive, so the range is U+D800 through U+DFFF.
        return '\ud800' <= $this$isSurrogate && '\ue000' > $this$isSurrogate;
    }


    public static String g(char $this$toCharString) {
        return J_2.a($this$toCharString);
    }
}

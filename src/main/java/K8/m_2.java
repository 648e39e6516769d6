/*
 * Wraps regex matching: findNext and matchEntire return a j_2 over the matcher and input, or null
 * on no match, and the range overloads pass start and end offsets to k_2.o.
 */
package K8;

import H8.k_2;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public abstract class m_2 {

    /**
     * Finds the next match of the pattern in [input], starting from the specified [startIndex].
     *
     * @param startIndex An index to start search from.
     */
    public static final i_2 findNext(Matcher matcher, int startIndex, CharSequence input) {
        return e(matcher, startIndex, input);
    }

    public static final i_2 matchEntire(Matcher matcher, CharSequence input) {
        return f(matcher, input);
    }

    public static final H8.g_2 range(MatchResult $this$range) {
        return g($this$range);
    }

    public static final H8.g_2 range(MatchResult $this$range, int groupIndex) {
        return h($this$range, groupIndex);
    }

    private static final i_2 e(Matcher matcher, int startIndex, CharSequence input) {
        // find(int) resets the matcher, discarding earlier match state, before searching from
        // startIndex.
        if (!matcher.find(startIndex)) return null;
        return new j_2(matcher, input);
    }

    private static final i_2 f(Matcher matcher, CharSequence input) {
        // The whole region must match, not just a prefix.
        if (!matcher.matches()) return null;
        return new j_2(matcher, input);
    }

    private static final H8.g_2 g(MatchResult $this$range) {
        return k_2.o($this$range.start(), $this$range.end());
    }

    private static final H8.g_2 h(MatchResult $this$range, int groupIndex) {
        // A group that took no part in the match yields -1 for both start and end, and these are
        // passed on unchanged.
        return k_2.o($this$range.start(groupIndex), $this$range.end(groupIndex));
    }

}

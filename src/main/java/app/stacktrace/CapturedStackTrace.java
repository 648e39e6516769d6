/*
 * Formats a captured array of stack frames as one "\tat frame" line per frame, skipping frames
 * whose class name starts with either of two prefixes.
 */
package app.stacktrace;

final class CapturedStackTrace implements StackTraceFormatter {
    private final StackTraceElement[] elements;

    CapturedStackTrace(StackTraceElement[] elements) {
        this.elements = elements;
    }

    private static boolean isAppFrame(StackTraceElement frame) {
        // The java.lang prefix also removes the java.lang.Thread.getStackTrace frame that sits at
        // the top of a capture.
        return !frame.getClassName().startsWith("io.opentelemetry.sdk.metrics") && !frame.getClassName().startsWith("java.lang");
    }

    @Override
    public String format() {
        // Only an empty array gets the fallback text, which has no trailing newline; if every
        // frame is filtered out the result is an empty string instead.
        if (elements.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement f : elements) {
                if (isAppFrame(f)) {
                    // Example: a frame printing as "a.B.c(B.java:10)" becomes "\tat
                    // a.B.c(B.java:10)\n".
                    sb.append("\tat ").append(f).append("\n");
                }
            }
            return sb.toString();
        }
        return "\tat unknown source";
    }
}

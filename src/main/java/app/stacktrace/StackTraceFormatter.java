package app.stacktrace;

/**
 * Turns a captured stack trace into text.
 */
public interface StackTraceFormatter {
    String format();
}

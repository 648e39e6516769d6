/*
 * Single-instance formatter giving the fixed unknown-source line followed by
 * StackTraceSupport.describe() on an indented second line.
 */
package app.stacktrace;

enum UnknownStackTrace implements StackTraceFormatter {
    INSTANCE;

    @Override
    public String format() {
        return ("\tat unknown source\n\t\t") + StackTraceSupport.describe();
    }
}

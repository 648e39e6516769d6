package app.stacktrace;

public abstract class StackTraces {
    public static StackTraceFormatter capture() {
        // Frames are captured only when support is enabled; otherwise the shared unknown formatter
        // is returned.
        if (StackTraceSupport.isEnabled()) {
            return new CapturedStackTrace(Thread.currentThread().getStackTrace());
        }
        return unknown();
    }

    public static StackTraceFormatter unknown() {
        return UnknownStackTrace.INSTANCE;
    }
}

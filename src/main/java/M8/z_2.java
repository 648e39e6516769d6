package M8;

public abstract class z_2 {
    public static final x_2 a(y0_2 parent) {
        return new y_2(parent);
    }

    // Default-argument bridge: bit 0 of the mask means no parent was given.
    public static x_2 b(y0_2 parent, int mask, Object unused) {
        if ((mask & 1) != 0) {
            parent = null;
        }
        return a(parent);
    }

    public static final boolean completeWith(x_2 deferred, Object result) {
        // A result holding an exception goes to s, and any other result goes to t unchanged.
        Throwable exception = o8.t_2.e(result);
        return exception == null ? deferred.t(result) : deferred.s(exception);
    }
}

/*
 * Implements e_2 by rethrowing the given d_2 unchanged, so a never returns normally and never uses
 * its continuation.
 */
package N;

import M.d_2;
import M.e_2;

import kotlin.coroutines.Continuation;

public final class a_2 implements e_2 {
    @Override
    public Object a(d_2 exception, Continuation continuation) {
        try {
            throw exception;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the exception without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable passes through unchanged.
        throw (T) thrown;
    }
}

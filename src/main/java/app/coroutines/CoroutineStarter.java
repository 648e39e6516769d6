/*
 * Wraps a block with its receiver and completion into a continuation, or takes an existing
 * continuation, and resumes it through helper calls. If any step throws, the completion is first
 * resumed with a result built from the throwable, and the same throwable is then rethrown
 * unchecked to the caller.
 */
package app.coroutines;

import B8.k_2;
import B8.o_2;

import o8.J_2;
import o8.t_2;
import o8.u_2;

import s8.f_2;

public abstract class CoroutineStarter {
    private static final void resumeWithException(f_2 completion, Throwable th) {
        t_2.a_2 companion = t_2.b;
        completion.resumeWith(t_2.b(u_2.a(th)));
        // sneakyThrow never returns; the throw keyword only tells the compiler this path ends, so
        // no return value is needed after it.
        throw sneakyThrow(th);
    }

    public static final void startCoroutineCancellable(o_2 block, Object receiver, f_2 completion, k_2 onCancellation) {
        try {
            f_2 c = t8.b_2.c(t8.b_2.a(block, receiver, completion));
            t_2.a_2 companion = t_2.b;
            R8.k_2.b(c, t_2.b(J_2.a), onCancellation);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    public static void startCoroutineCancellable$default(o_2 block, Object receiver, f_2 completion, k_2 onCancellation, int mask, Object marker) {
        // Mask bit 4 marks onCancellation as omitted, which then becomes null.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineCancellable(block, receiver, completion, onCancellation);
    }

    public static final void resumeCancellable(f_2 continuation, f_2 completion) {
        try {
            f_2 c = t8.b_2.c(continuation);
            t_2.a_2 companion = t_2.b;
            R8.k_2.c(c, t_2.b(J_2.a), null, 2, null);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

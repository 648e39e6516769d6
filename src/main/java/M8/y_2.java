/*
 * Implements x_2 on top of G0_2, passing true upward and handing the parent to m0 at construction.
 * Each interface method delegates to one inherited call, and s wraps the cause in a C_2 before
 * using the same s0 call as t.
 */
package M8;

import kotlin.coroutines.Continuation;

final class y_2 extends G0_2 implements x_2 {
    public y_2(y0_2 parent) {
        super(true);
        m0(parent);
    }

    @Override
    public boolean a0() {
        return true;
    }

    @Override
    public Object f() {
        return V();
    }

    @Override
    public Object l(Continuation continuation) {
        Object result = H(continuation);
        t8.b_2.f();
        return result;
    }

    @Override
    public boolean t(Object value) {
        return s0(value);
    }

    @Override
    public boolean s(Throwable cause) {
        return s0(new C_2(cause, false, 2, null));
    }
}

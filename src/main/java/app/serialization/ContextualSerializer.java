/*
 * Produces an untyped result from a declared TypeRef and an untyped list.
 */
package app.serialization;

import types.TypeRef;
import java.util.List;

public interface ContextualSerializer {
    Object serialize(TypeRef declaredType, List etOps);
}

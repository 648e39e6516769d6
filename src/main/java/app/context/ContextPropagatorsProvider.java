/*
 * Hands out the shared default ContextPropagators, built on the no-op text-map propagator.
 */
package app.context;

public abstract class ContextPropagatorsProvider {
    public static ContextPropagators getPropagators() {
        return DefaultContextPropagators.getInstance();
    }
}

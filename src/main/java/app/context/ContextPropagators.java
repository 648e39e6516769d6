package app.context;

/**
 * The propagators a context is carried with; DefaultContextPropagators is the one implementation.
 */
public interface ContextPropagators {
}

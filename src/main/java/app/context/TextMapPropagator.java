package app.context;

/**
 * Carries a context through a text map; NoopTextMapPropagator is the one implementation.
 */
public interface TextMapPropagator {
}

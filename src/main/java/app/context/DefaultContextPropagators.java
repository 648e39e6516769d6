/*
 * Holds one TextMapPropagator that cannot be replaced after construction, and keeps a shared
 * instance built on the no-op propagator, which getInstance returns. toString embeds the
 * propagator's own text, so the shared instance prints
 * "DefaultContextPropagators{textMapPropagator=NoopTextMapPropagator}".
 */
package app.context;

final class DefaultContextPropagators implements ContextPropagators {
    private final TextMapPropagator textMapPropagator;
    private static final ContextPropagators defaultInstance = new DefaultContextPropagators(NoopTextMapPropagator.getInstance());

    DefaultContextPropagators(TextMapPropagator textMapPropagator) {
        this.textMapPropagator = textMapPropagator;
    }

    static ContextPropagators getInstance() {
        return defaultInstance;
    }

    @Override
    public String toString() {
        return ("DefaultContextPropagators{textMapPropagator=" + textMapPropagator) + "}";
    }
}

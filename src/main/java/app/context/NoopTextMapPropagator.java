/*
 * Eager singleton created when the class is initialized, so getInstance returns the same object on
 * every call; toString returns the fixed name that DefaultContextPropagators prints.
 */
package app.context;

final class NoopTextMapPropagator implements TextMapPropagator {
    private static final NoopTextMapPropagator instance = new NoopTextMapPropagator();

    static TextMapPropagator getInstance() {
        return instance;
    }

    @Override
    public String toString() {
        return "NoopTextMapPropagator";
    }
}

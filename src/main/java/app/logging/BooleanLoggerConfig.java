/*
 * A LoggerConfig whose enabled flag is fixed at construction.
 */
package app.logging;

final class BooleanLoggerConfig extends LoggerConfig {

    private final boolean enabled;

    BooleanLoggerConfig(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Equal to any LoggerConfig with the same isEnabled result, whatever its class.
     */
    @Override public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof LoggerConfig)) return false;
        final LoggerConfig other = (LoggerConfig) o;
        if (this.enabled != other.isEnabled()) return false;
        return true;
    }

    @Override public int hashCode() {
        final int PRIME = 1000003;
        int result = 1;

        // Depends only on enabled, using Boolean's hash values 1231 for true and 1237 for false.
        result = (result*PRIME) ^ (this.enabled ? 1231 : 1237);

        return result;
    }

    @Override
    public String toString() {
        return "LoggerConfig{" +
                "enabled=" + enabled +
                '}';
    }

}

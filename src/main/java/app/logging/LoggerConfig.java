/*
 * Base logging configuration that gives out a shared enabled instance and the current logger
 * settings from LoggerSettingsProvider.
 */
package app.logging;

import app.loggersettings.LoggerSettings;
import app.loggersettings.LoggerSettingsProvider;

abstract public class LoggerConfig {

    private static final LoggerConfig ENABLED = new BooleanLoggerConfig(true);
    private static final LoggerConfig DISABLED = new BooleanLoggerConfig(false);

    /**
     * Package-private, so subclasses can only be declared in this package.
     */
    LoggerConfig() {
    }

    public static LoggerSettings getLoggerSettings() {
        return LoggerSettingsProvider.get();
    }

    /**
     * @return Config with logging enabled.
     */
    public static LoggerConfig getEnabled() {
        return ENABLED;
    }
    
    public abstract boolean isEnabled();
}

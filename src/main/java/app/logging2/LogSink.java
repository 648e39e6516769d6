/*
 * Message sink with three levels plus plain write, flush, and an untyped List snapshot.
 */
package app.logging2;

import java.util.List;

public interface LogSink {
    void write(String message);
    void info(String message);
    void warn(String message);
    void error(String message);
    void flush();
    List snapshot();
}

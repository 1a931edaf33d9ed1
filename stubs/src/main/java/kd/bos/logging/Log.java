/* Stand-in for the host platform: the logger interface handed out by LogFactory. */
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void debug(String message);

    void debug(String format, Object... args);

    void debug(String message, Throwable t);

    void info(String message);

    void info(String format, Object... args);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String format, Object... args);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String format, Object... args);

    void error(String message, Throwable t);

    void error(Throwable t);
}

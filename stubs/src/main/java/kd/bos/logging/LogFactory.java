/* Stand-in for the host platform: hands out loggers that write to standard error. */
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class LogFactory {

    /** Debug lines are written only when the system property kd.log.debug is "true". */
    private static final String DEBUG_PROPERTY = "kd.log.debug";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StandardErrorLog(type.getName());
    }

    public static Log getLog(String name) {
        return new StandardErrorLog(name);
    }

    /** Replaces each "{}" in order with the next argument; a trailing unused Throwable is returned. */
    static Throwable format(StringBuilder out, String format, Object[] args) {
        if (format == null) {
            out.append("null");
        } else if (args == null || args.length == 0) {
            out.append(format);
        } else {
            int argIndex = 0;
            int from = 0;
            int at;
            while (argIndex < args.length && (at = format.indexOf("{}", from)) >= 0) {
                out.append(format, from, at).append(toText(args[argIndex++]));
                from = at + 2;
            }
            out.append(format.substring(from));
            if (argIndex == args.length - 1 && args[argIndex] instanceof Throwable) {
                return (Throwable) args[argIndex];
            }
        }
        return null;
    }

    private static String toText(Object value) {
        if (value instanceof Object[]) {
            return java.util.Arrays.deepToString((Object[]) value);
        }
        return String.valueOf(value);
    }

    private static final class StandardErrorLog implements Log {

        private final String name;

        StandardErrorLog(String name) {
            this.name = name;
        }

        @Override
        public boolean isDebugEnabled() {
            return Boolean.getBoolean(DEBUG_PROPERTY);
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        private void write(String level, String format, Object[] args, Throwable t) {
            StringBuilder line = new StringBuilder(128);
            line.append(LocalDateTime.now().format(TIME)).append(' ').append(level).append(' ')
                    .append('[').append(Thread.currentThread().getName()).append("] ")
                    .append(name).append(" - ");
            Throwable trailing = format(line, format, args);
            Throwable shown = t != null ? t : trailing;
            PrintStream err = System.err;
            synchronized (err) {
                err.println(line);
                if (shown != null) {
                    shown.printStackTrace(err);
                }
            }
        }

        @Override
        public void debug(String message) {
            if (isDebugEnabled()) {
                write("DEBUG", message, null, null);
            }
        }

        @Override
        public void debug(String format, Object... args) {
            if (isDebugEnabled()) {
                write("DEBUG", format, args, null);
            }
        }

        @Override
        public void debug(String message, Throwable t) {
            if (isDebugEnabled()) {
                write("DEBUG", message, null, t);
            }
        }

        @Override
        public void info(String message) {
            write("INFO", message, null, null);
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format, args, null);
        }

        @Override
        public void info(String message, Throwable t) {
            write("INFO", message, null, t);
        }

        @Override
        public void warn(String message) {
            write("WARN", message, null, null);
        }

        @Override
        public void warn(String format, Object... args) {
            write("WARN", format, args, null);
        }

        @Override
        public void warn(String message, Throwable t) {
            write("WARN", message, null, t);
        }

        @Override
        public void error(String message) {
            write("ERROR", message, null, null);
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format, args, null);
        }

        @Override
        public void error(String message, Throwable t) {
            write("ERROR", message, null, t);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", t == null ? null : String.valueOf(t.getMessage()), null, t);
        }
    }
}

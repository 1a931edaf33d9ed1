/* Stand-in for the host platform: the unchecked base exception carrying an ErrorCode. */
package kd.bos.exception;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient ErrorCode errorCode;
    private final transient Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        super(buildMessage(errorCode, args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(buildMessage(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * The code's message, filled with the arguments: "%s" style when the message has a "%",
     * otherwise the arguments are appended after the message.
     */
    static String buildMessage(ErrorCode errorCode, Object[] args) {
        String template = errorCode == null ? null : errorCode.getMessage();
        if (args == null || args.length == 0) {
            return template;
        }
        if (template != null && template.contains("%")) {
            try {
                return String.format(Locale.ROOT, template, args);
            } catch (RuntimeException badFormat) {
                // falls through to appending the arguments
            }
        }
        String joined = Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
        return template == null || template.isEmpty() ? joined : template + ": " + joined;
    }
}

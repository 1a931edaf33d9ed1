/* Stand-in for the host platform: the business exception shown to users. */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    /** Code given to exceptions built from a plain message. */
    private static final String PLAIN_CODE = "bos.biz";

    public KDBizException(String message) {
        super(new ErrorCode(PLAIN_CODE, message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}

/* Stand-in for the host platform: shared error codes whose message is the first argument. */
package kd.bos.exception;

public final class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode render = new ErrorCode("bos.render", "%s");

    private BosErrorCode() {
    }
}

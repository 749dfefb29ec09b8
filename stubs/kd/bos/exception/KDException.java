// Stand-in for the host platform: the host's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(code.getMessage());
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        // Unlike the host, this stub keeps no error code here, so getErrorCode gives null.
        super(code.getMessage(), cause);
    }
}

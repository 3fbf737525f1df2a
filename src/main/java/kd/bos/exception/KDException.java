package kd.bos.exception;

/**
 * An error with a code; its message is the code's message formatted with the args.
 */
public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        // Uses String.format, so the message takes %s placeholders rather than the {} that Log
        // uses.
        super(String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}

// Replacement of the absent toolkit class iaik.utils.InternalErrorException, written from its callers in this tree.
package iaik.utils;

/**
 * Unchecked exception for errors that should not occur (internal inconsistencies).
 */
public class InternalErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InternalErrorException() {
        super();
    }

    public InternalErrorException(String message) {
        super(message);
    }

    public InternalErrorException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }

    public InternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}

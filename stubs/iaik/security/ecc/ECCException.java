// Replacement of the absent toolkit class iaik.security.ecc.ECCException, written from its callers in this tree.
package iaik.security.ecc;

/**
 * Signals an error in elliptic curve computations or parameters.
 */
public class ECCException extends Exception {

    private static final long serialVersionUID = 1L;

    public ECCException(String message) {
        super(message);
    }

    public ECCException(String message, Throwable cause) {
        super(message, cause);
    }
}

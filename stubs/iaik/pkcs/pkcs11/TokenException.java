// Replacement of the absent toolkit class iaik.pkcs.pkcs11.TokenException, written from its callers in this tree.
package iaik.pkcs.pkcs11;

/**
 * Any error in working with a PKCS#11 module; it may wrap the exception that caused it.
 */
public class TokenException extends Exception {

    private static final long serialVersionUID = 1L;

    protected Exception encapsulatedException_;

    public TokenException() {
        super();
    }

    public TokenException(String message) {
        super(message);
    }

    public TokenException(Exception encapsulatedException) {
        super(encapsulatedException != null ? encapsulatedException.toString() : null, encapsulatedException);
        encapsulatedException_ = encapsulatedException;
    }

    public TokenException(String message, Exception encapsulatedException) {
        super(message, encapsulatedException);
        encapsulatedException_ = encapsulatedException;
    }

    public Exception getEncapsulatedException() {
        return encapsulatedException_;
    }
}

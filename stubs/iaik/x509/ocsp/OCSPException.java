// Replacement of the absent toolkit class iaik.x509.ocsp.OCSPException, written from its callers in this tree.
package iaik.x509.ocsp;

/**
 * Signals an error while processing an OCSP request or response.
 */
public class OCSPException extends Exception {

    private static final long serialVersionUID = 1L;

    public OCSPException() {
        super();
    }

    public OCSPException(String message) {
        super(message);
    }

    public OCSPException(String message, Throwable cause) {
        super(message, cause);
    }
}

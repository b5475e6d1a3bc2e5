// Replacement of the absent toolkit class iaik.x509.X509ExtensionException, written from its callers in this tree.
package iaik.x509;

/**
 * Thrown when an X.509 extension cannot be encoded or decoded.
 */
public class X509ExtensionException extends Exception {

    private static final long serialVersionUID = 1L;

    public X509ExtensionException() {
        super();
    }

    public X509ExtensionException(String message) {
        super(message);
    }
}

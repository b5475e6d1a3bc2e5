// Replacement of the absent toolkit class iaik.x509.X509ExtensionInitException, written from its callers in this tree.
package iaik.x509;

/**
 * Thrown when an extension found in a certificate or CRL cannot be parsed into its
 * implementation class.
 */
public class X509ExtensionInitException extends X509ExtensionException {

    private static final long serialVersionUID = 1L;

    public X509ExtensionInitException(String message) {
        super(message);
    }
}

// Replacement of the absent XML Encryption API (JSR 106) type javax.xml.crypto.enc.XMLEncryptionException, written from its callers in this tree.
package javax.xml.crypto.enc;

/**
 * Thrown when an XML encryption or decryption operation fails.
 */
public class XMLEncryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLEncryptionException() {
        super();
    }

    public XMLEncryptionException(String message) {
        super(message);
    }

    public XMLEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMLEncryptionException(Throwable cause) {
        super(cause);
    }
}

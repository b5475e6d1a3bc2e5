// Replacement of the absent toolkit class iaik.asn1.CodingException, written from its callers in this tree.
package iaik.asn1;

/**
 * Signals an error while encoding or decoding an ASN.1 structure.
 */
public class CodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public CodingException() {
        super();
    }

    public CodingException(String message) {
        super(message);
    }

    public CodingException(String message, Throwable cause) {
        super(message, cause);
    }
}

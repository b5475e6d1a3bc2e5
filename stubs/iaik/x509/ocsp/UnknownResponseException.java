// Replacement of the absent toolkit class iaik.x509.ocsp.UnknownResponseException, written from its callers in this tree.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

/**
 * Thrown when an OCSPResponse carries a response type other than the basic OCSP response.
 */
public class UnknownResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ObjectID responseType;

    public UnknownResponseException(String message) {
        this(message, null);
    }

    public UnknownResponseException(String message, ObjectID responseType) {
        super(message);
        this.responseType = responseType;
    }

    /** Returns the unsupported response type, or null if unknown. */
    public ObjectID getResponseType() {
        return responseType;
    }
}

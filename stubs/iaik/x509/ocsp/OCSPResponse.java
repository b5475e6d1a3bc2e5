// Replacement of the absent toolkit class iaik.x509.ocsp.OCSPResponse, written from its callers in this tree.
package iaik.x509.ocsp;

import iaik.asn1.CodingException;

/**
 * The RFC 6960 OCSPResponse: a status and, for a successful response, the ResponseBytes.
 */
public class OCSPResponse {

    public static final int successful = 0;
    public static final int malformedRequest = 1;
    public static final int internalError = 2;
    public static final int tryLater = 3;
    public static final int sigRequired = 5;
    public static final int unauthorized = 6;

    private final int responseStatus;
    private final ResponseBytes responseBytes;
    private final byte[] encoded;

    /**
     * Parses a DER encoded OCSPResponse.
     *
     * @exception UnknownResponseException if the response type is not the basic one
     * @exception CodingException if the data is no valid OCSPResponse
     */
    public OCSPResponse(byte[] encoded) throws UnknownResponseException, CodingException {
        try {
            org.bouncycastle.asn1.ocsp.OCSPResponse resp =
                org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(Asn1Bridge.toBC(encoded));
            responseStatus = resp.getResponseStatus().getIntValue();
            responseBytes = (resp.getResponseBytes() == null) ? null : new ResponseBytes(resp.getResponseBytes());
        } catch (IllegalArgumentException ex) {
            throw new CodingException("Invalid OCSPResponse: " + ex.getMessage(), ex);
        } catch (NullPointerException ex) {
            throw new CodingException("Invalid OCSPResponse: " + ex, ex);
        }
        this.encoded = encoded.clone();
    }

    /**
     * Returns the response status: 0 successful, 1 malformedRequest, 2 internalError,
     * 3 tryLater, 5 sigRequired, 6 unauthorized.
     */
    public int getResponseStatus() {
        return responseStatus;
    }

    /** Returns the response bytes, or null if the response carries none. */
    public ResponseBytes getResponseBytes() {
        return responseBytes;
    }

    /** Returns the response, or null if the response carries none. */
    public Response getResponse() {
        return (responseBytes == null) ? null : responseBytes.getResponse();
    }

    /** Returns the DER encoding. */
    public byte[] getEncoded() {
        return encoded.clone();
    }

    public String toString() {
        return "OCSPResponse: status " + responseStatus
            + (responseBytes != null ? "\n" + responseBytes.getResponse() : "");
    }
}

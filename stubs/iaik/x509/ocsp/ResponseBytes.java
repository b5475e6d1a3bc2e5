// Replacement of the absent toolkit class iaik.x509.ocsp.ResponseBytes, written from its callers in this tree.
package iaik.x509.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * The RFC 6960 ResponseBytes: the response type and the response. Only the basic response type
 * is supported.
 */
public class ResponseBytes {

    private final ObjectID responseType;
    private final Response response;

    ResponseBytes(org.bouncycastle.asn1.ocsp.ResponseBytes bytes) throws UnknownResponseException, CodingException {
        String oid = bytes.getResponseType().getId();
        if (!BasicOCSPResponse.responseType.getID().equals(oid)) {
            throw new UnknownResponseException("Unsupported OCSP response type " + oid, new ObjectID(oid));
        }
        this.responseType = BasicOCSPResponse.responseType;
        this.response = new BasicOCSPResponse(bytes.getResponse().getOctets());
    }

    /** Returns the response type. */
    public ObjectID getResponseType() {
        return responseType;
    }

    /** Returns the response. */
    public Response getResponse() {
        return response;
    }
}

// Replacement of the absent toolkit class iaik.x509.ocsp.Response, written from its callers in this tree.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

/**
 * A response carried in the ResponseBytes of an OCSPResponse.
 */
public interface Response {

    /** Returns the response type OID. */
    ObjectID getResponseType();

    /** Returns the DER encoding of the response. */
    byte[] getEncoded();
}

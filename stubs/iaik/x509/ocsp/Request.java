// Replacement of the absent toolkit class iaik.x509.ocsp.Request, written from its callers in this tree.
package iaik.x509.ocsp;

/**
 * One entry of an OCSP request's requestList.
 */
public class Request {

    private final ReqCert reqCert;

    public Request(ReqCert reqCert) {
        if (reqCert == null) {
            throw new NullPointerException("reqCert must not be null");
        }
        this.reqCert = reqCert;
    }

    /** Returns the certificate identifier of this request. */
    public ReqCert getReqCert() {
        return reqCert;
    }

    org.bouncycastle.asn1.ocsp.Request toBC() {
        return new org.bouncycastle.asn1.ocsp.Request(reqCert.getCertID().toBC(), null);
    }
}

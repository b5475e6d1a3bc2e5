// Replacement of the absent toolkit class iaik.x509.ocsp.SingleResponse, written from its callers in this tree.
package iaik.x509.ocsp;

import java.util.Date;

/**
 * One RFC 6960 SingleResponse: the status of one certificate.
 */
public class SingleResponse {

    private final ReqCert reqCert;
    private final CertStatus certStatus;
    private final Date thisUpdate;
    private final Date nextUpdate;

    SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse resp) {
        reqCert = new ReqCert(ReqCert.certID, new CertID(resp.getCertID()));
        certStatus = new CertStatus(resp.getCertStatus());
        thisUpdate = Asn1Bridge.date(resp.getThisUpdate());
        nextUpdate = Asn1Bridge.date(resp.getNextUpdate());
    }

    /** Returns the identifier of the certificate this response is about. */
    public ReqCert getReqCert() {
        return reqCert;
    }

    /** Returns the status of the certificate. */
    public CertStatus getCertStatus() {
        return certStatus;
    }

    /** Returns the time at which the status was known to be correct. */
    public Date getThisUpdate() {
        return thisUpdate;
    }

    /** Returns the time of the next status update, or null if absent. */
    public Date getNextUpdate() {
        return nextUpdate;
    }

    public String toString() {
        return reqCert + ": " + certStatus + ", thisUpdate " + thisUpdate
            + (nextUpdate != null ? ", nextUpdate " + nextUpdate : "");
    }
}

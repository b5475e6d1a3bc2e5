// Replacement of the absent toolkit class iaik.x509.ocsp.RevokedInfo, written from its callers in this tree.
package iaik.x509.ocsp;

import java.util.Date;

/**
 * The RFC 6960 RevokedInfo: revocation time and optional CRL reason code.
 */
public class RevokedInfo {

    private final Date revocationTime;
    private final int revocationReason;

    RevokedInfo(org.bouncycastle.asn1.ocsp.RevokedInfo info) {
        revocationTime = Asn1Bridge.date(info.getRevocationTime());
        revocationReason = (info.getRevocationReason() == null) ? -1
            : info.getRevocationReason().getValue().intValue();
    }

    /** Returns the revocation time. */
    public Date getRevocationTime() {
        return revocationTime;
    }

    /** Returns the CRL reason code, or -1 if the response gives none. */
    public int getRevocationReason() {
        return revocationReason;
    }

    public String toString() {
        return "revoked at " + revocationTime + (revocationReason >= 0 ? ", reason " + revocationReason : "");
    }
}

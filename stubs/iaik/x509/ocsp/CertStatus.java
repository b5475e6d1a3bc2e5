// Replacement of the absent toolkit class iaik.x509.ocsp.CertStatus, written from its callers in this tree.
package iaik.x509.ocsp;

/**
 * The RFC 6960 CertStatus CHOICE: good [0], revoked [1] RevokedInfo, unknown [2].
 */
public class CertStatus {

    public static final int GOOD = 0;
    public static final int REVOKED = 1;
    public static final int UNKNOWN = 2;

    private final int status;
    private final RevokedInfo revokedInfo;

    CertStatus(org.bouncycastle.asn1.ocsp.CertStatus status) {
        this.status = status.getTagNo();
        this.revokedInfo = (this.status == REVOKED)
            ? new RevokedInfo(org.bouncycastle.asn1.ocsp.RevokedInfo.getInstance(status.getStatus()))
            : null;
    }

    /** Returns 0 (good), 1 (revoked) or 2 (unknown). */
    public int getCertStatus() {
        return status;
    }

    /** Returns the revocation details if the status is revoked, otherwise null. */
    public RevokedInfo getRevokedInfo() {
        return revokedInfo;
    }

    public String toString() {
        switch (status) {
        case GOOD:
            return "good";
        case REVOKED:
            return "revoked (" + revokedInfo + ")";
        default:
            return "unknown";
        }
    }
}

// Replacement of the absent toolkit class iaik.x509.ocsp.ReqCert, written from its callers in this tree.
package iaik.x509.ocsp;

/**
 * Identifies the certificate a request or single response is about. Only the RFC 6960 form,
 * a {@link CertID}, is supported.
 */
public class ReqCert {

    /** Type of a ReqCert holding a CertID. */
    public static final int certID = 0;

    private final int type;
    private final CertID id;

    /**
     * @param type the type; only {@link #certID} (0) is supported
     * @param certId the CertID
     */
    public ReqCert(int type, CertID certId) {
        if (type != certID) {
            throw new IllegalArgumentException("Unsupported ReqCert type " + type);
        }
        if (certId == null) {
            throw new NullPointerException("certId must not be null");
        }
        this.type = type;
        this.id = certId;
    }

    /** Returns the type (0 = CertID). */
    public int getType() {
        return type;
    }

    /** Returns the CertID. */
    public CertID getCertID() {
        return id;
    }

    public boolean equals(Object obj) {
        return (obj instanceof ReqCert) && id.equals(((ReqCert) obj).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id.toString();
    }
}

// Replacement of the absent toolkit class iaik.pkcs.pkcs12.CertificateBag, written from its callers in this tree.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

/**
 * An X.509 certificate taken from a PKCS#12 certBag, with its friendlyName and localKeyId
 * attributes.
 */
public class CertificateBag {

    private final X509Certificate certificate;
    private final String friendlyName;
    private final byte[] localKeyID;

    CertificateBag(X509Certificate certificate, String friendlyName, byte[] localKeyID) {
        this.certificate = certificate;
        this.friendlyName = friendlyName;
        this.localKeyID = localKeyID;
    }

    /** Returns the certificates of the given bags (an empty array for null). */
    public static X509Certificate[] getCertificates(CertificateBag[] bags) {
        if (bags == null) {
            return new X509Certificate[0];
        }
        X509Certificate[] certs = new X509Certificate[bags.length];
        for (int i = 0; i < bags.length; i++) {
            certs[i] = bags[i].getCertificate();
        }
        return certs;
    }

    /** Returns the certificate. */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Returns the friendlyName attribute, or null. */
    public String getFriendlyName() {
        return friendlyName;
    }

    /** Returns the localKeyId attribute, or null. */
    public byte[] getLocalKeyID() {
        return (localKeyID == null) ? null : localKeyID.clone();
    }

    public String toString() {
        return "CertificateBag: " + certificate.getSubjectX500Principal().getName();
    }
}

// Replacement of the absent toolkit class iaik.utils.KeyAndCertificate, written from its callers in this tree.
package iaik.utils;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * A private key together with its certificate chain (user certificate first).
 */
public class KeyAndCertificate {

    private final PrivateKey privateKey;

    private final X509Certificate[] certificateChain;

    public KeyAndCertificate(PrivateKey privateKey, X509Certificate[] certificateChain) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Private key: ").append(privateKey == null ? "null" : privateKey.getAlgorithm());
        if (certificateChain != null && certificateChain.length > 0) {
            sb.append("\nCertificate: ").append(certificateChain[0].getSubjectX500Principal());
        }
        return sb.toString();
    }
}

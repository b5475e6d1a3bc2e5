package pl.pelritec.procertum.util.cert;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateUtils.class);

    /** Konwertuj X509Certificate na format IAIK X509Certificate.
     * 
     * @param orig oryginal
     * @return iaik.x509.X509Certificate
     * @throws CertificateException gdy niepowodzenie
     */
    public static iaik.x509.X509Certificate convert(java.security.cert.X509Certificate orig) throws CertificateException {
        // An instance that is already IAIK is returned as is, not copied. Otherwise the
        // certificate is re-parsed from its encoding.
        if (orig instanceof iaik.x509.X509Certificate) {
            return (X509Certificate) orig;
        }
        return new iaik.x509.X509Certificate(orig.getEncoded());
    }

    /** Konwertuj iaik.x509.X509Certificate[] na format X509Certificate[].
     * 
     * @param orig oryginal
     * @return java.security.cert.X509Certificate[]
     * @throws CertificateException gdy niepowodzenie
     */
    public static java.security.cert.X509Certificate[] convert(iaik.x509.X509Certificate[] orig) throws CertificateException {
        java.security.cert.X509Certificate[] converted = new java.security.cert.X509Certificate[orig.length];
        for (int i = 0; i < orig.length; i++) {
            converted[i] = orig[i];
        }
        return converted;
    }
}

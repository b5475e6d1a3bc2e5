/*
 * Pairs an X.509 certificate with the PKCS#11 token info it came with. It computes two things
 * lazily on first request and caches them: whether the certificate is qualified, and its
 * certification path. Equality and hashing look only at the certificate. As a result, entries for
 * the same certificate from different tokens are equal and collapse to one in hash-based
 * collections. Nothing is synchronized, so concurrent first calls may each compute a value.
 */
package pl.pelritec.procertum.pkcs11;

import iaik.pkcs.pkcs11.TokenInfo;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.util.cert.CertificateUsage;

public class CertificateEntry {

    private static final Logger logger = LoggerFactory.getLogger(CertificateEntry.class);

    private X509Certificate certificate = null;
    
    private TokenInfo tokenInfo = null;
    
    /**
     * Boolean rather than boolean so that null can mean not yet determined.
     */
    private Boolean qualified = null;
    
    private CertificationPath certificationPath = null;

    public CertificateEntry(X509Certificate certificate, TokenInfo tokenInfo) {
        this.certificate = certificate;
        this.tokenInfo = tokenInfo;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }
    
    /**
     * The result is cached after the first successful check. If that check throws, qualified stays
     * null and false is returned.
     */
    public boolean isCertificateQualified() {
        // Because a failed check leaves null, every later call retries it until one succeeds.
        if (qualified == null) {
            try {
                qualified = CertificateUsage.isQualified(certificate);
            } catch (CertificateException e) {
                logger.error("Błąd podczas sprawdzania, czy certyfikat jest kwalifikowany", e);
            }
        }
        return qualified != null && qualified;
    }
    
    public CertificationPath getCertificationPath() {
        // Built once. On any failure a fallback path made from this certificate alone is cached
        // instead, so a failed build is not retried.
        if (certificationPath == null) {
            try {
                this.certificationPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certificate);
            } catch (Exception e) {
                logger.error("Wystąpił błąd podczas budowania ścieżki certyfikacji", ExceptionUtils.getCause(e));
                this.certificationPath = new CertificationPath(certificate);
            }
        }
        return this.certificationPath;
    }
    
    
    

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses only the certificate, matching equals; a null certificate gives 31 * 1 + 0 = 31.
        result = prime * result
                        + ((certificate == null) ? 0 : certificate.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison: an instance of a subclass never equals a plain CertificateEntry,
        // even with the same certificate.
        if (getClass() != obj.getClass())
            return false;
        CertificateEntry other = (CertificateEntry) obj;
        if (certificate == null) {
            if (other.certificate != null)
                return false;
        } else if (!certificate.equals(other.certificate))
            return false;
        return true;
    }
    
    
}

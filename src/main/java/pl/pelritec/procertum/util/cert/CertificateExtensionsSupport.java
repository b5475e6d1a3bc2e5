package pl.pelritec.procertum.util.cert;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Sprawdzanie, czy certyfikaty nie zawieraja rozszerzen krytycznych, ktorych program nie obsluguje.
 */
public class CertificateExtensionsSupport {

    private static final Logger logger = LoggerFactory.getLogger(CertificateExtensionsSupport.class);

    /**
     * Extensions the program reads while building and verifying paths and checking key usage.
     */
    private static final Set<String> SUPPORTED_CRITICAL_EXTENSIONS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(
                    "2.5.29.14",            // SubjectKeyIdentifier
                    "2.5.29.15",            // KeyUsage
                    "2.5.29.17",            // SubjectAltName
                    "2.5.29.19",            // BasicConstraints
                    "2.5.29.31",            // CRLDistributionPoints
                    "2.5.29.32",            // CertificatePolicies
                    "2.5.29.35",            // AuthorityKeyIdentifier
                    "2.5.29.37",            // ExtendedKeyUsage
                    "2.5.29.46",            // FreshestCRL
                    "2.5.29.9",             // SubjectDirectoryAttributes
                    "1.3.6.1.5.5.7.1.1",    // AuthorityInfoAccess
                    "1.3.6.1.5.5.7.1.3",    // QCStatements
                    "1.3.6.1.5.5.7.1.11",   // SubjectInfoAccess
                    "1.3.6.1.5.5.7.48.1.5"  // OCSP no check
            )));

    private CertificateExtensionsSupport() {
    }

    /**
     * Sprawdza, czy certyfikat nie zawiera nieobslugiwanych rozszerzen krytycznych.
     *
     * @param cert sprawdzany certyfikat
     * @throws PKIException CERTIFICATE_HAS_UNSUPPORTED_CRITICAL_EXTENSION z nazwa certyfikatu i
     *         identyfikatorem rozszerzenia
     */
    public static void checkUnsupportedCriticalExtensions(X509Certificate cert) throws CertificateException, PKIException {
        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }
        Set<String> critical = cert.getCriticalExtensionOIDs();
        if (critical == null) {
            return;
        }
        for (String oid : critical) {
            if (!SUPPORTED_CRITICAL_EXTENSIONS.contains(oid)) {
                logger.error("Nieobslugiwane rozszerzenie krytyczne " + oid + " (cert: "
                        + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
                throw new PKIException(PKIErrorCode.CERTIFICATE_HAS_UNSUPPORTED_CRITICAL_EXTENSION,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert), oid);
            }
        }
    }

    /**
     * Sprawdza kazdy certyfikat listy (np. sciezki certyfikacji).
     *
     * @param certs sprawdzane certyfikaty
     * @throws PKIException przy pierwszym certyfikacie z nieobslugiwanym rozszerzeniem krytycznym
     */
    public static void checkUnsupportedCriticalExtensions(List<? extends X509Certificate> certs)
            throws CertificateException, PKIException {
        if (certs == null) {
            return;
        }
        for (X509Certificate cert : certs) {
            checkUnsupportedCriticalExtensions(cert);
        }
    }
}

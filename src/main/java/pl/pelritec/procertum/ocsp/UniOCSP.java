package pl.pelritec.procertum.ocsp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * Interfejs do obsługi protokołu OCSP
 */
public interface UniOCSP {

    /**
     * Result of a revocation check for one certificate.
     */
    public enum CertStatus {
        GOOD, REVOKED, UNKNOWN
    }

    /**
     * Queries an OCSP responder about cert; timeStampBuffer receives output produced during the
     * check.
     */
    CertStatus getOCSPStatus(
            X509Certificate cert,
            Date now,
            Date nonce,
            OutputStream timeStampBuffer
            ) throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException;

    /**
     * Evaluates status from already gathered certificates, CRLs and OCSP responses instead of
     * contacting a responder; the three lists carry the evidence used for the decision.
     */
    CertStatus getOCSPStatusOnGivenData(X509Certificate cert,
                                        Date now,
                                        Date thisUpdate,
                                        Date nextUpdate,
                                        EnuRevReq revStatus,
                                        EnuRevReq retrievalTime,
                                        List<X509Certificate> parsed,
                                        List<Collection<X509CRL>> crl,
                                        List<Collection<byte[]>> ocspResps
    ) throws CertificateException, NoSuchAlgorithmException, PKIException;

}

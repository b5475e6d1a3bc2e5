/*
 * Declares how a certificate's revocation status is checked through OCSP, with two methods. One
 * queries a responder for a given moment and caution-period start, and can also hand back the raw
 * response. The other judges status from material the caller has already gathered: certificates,
 * CRL collections and OCSP response collections, under separate EnuRevReq settings for the end
 * certificate and for CA certificates. Both report their result as a CertStatus value and declare
 * failures as checked exceptions.
 */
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
     * Status value returned by both lookup methods of this interface.
     */
    public enum CertStatus {
        GOOD, REVOKED, UNKNOWN
    }

    /**
     * Queries an OCSP responder about cert; copyOfOcspResponseOrNull, if not null, receives the
     * encoded OCSP response.
     */
    CertStatus getOCSPStatus(
            X509Certificate cert,
            Date checkedDate,
            Date cautionPeriodStart,
            OutputStream copyOfOcspResponseOrNull
            ) throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException;

    /**
     * Offline variant: unlike getOCSPStatus, it takes an explicit caution-period end and its
     * declared exceptions include no network or I/O ones. Status is judged from the supplied
     * certs, crls and ocspResponses lists.
     */
    CertStatus getOCSPStatusOnGivenData(X509Certificate cert,
                                        Date checkedDate,
                                        Date cautionPeriodStart,
                                        Date cautionPeriodEnd,
                                        EnuRevReq endCertRevReq,
                                        EnuRevReq caRevReq,
                                        List<X509Certificate> certs,
                                        List<Collection<X509CRL>> crls,
                                        List<Collection<byte[]>> ocspResponses
    ) throws CertificateException, NoSuchAlgorithmException, PKIException;

}

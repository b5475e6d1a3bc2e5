package pl.pelritec.procertum.crl;

import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * Interfejs "weryfikatora" statusu certyfikatu
 * na podstawie wewnętrznego magazynu list CRL
 * oraz/lub dodatkowych list CRL dostarczanych w
 * parametrach metody <code>verify()</code>. 
 */
interface CRLVerifier {
	
	/**
	 * Checks status using the internal stores; the CRLs used are added to usedCRLs, which may be
	 * null.
	 */
	public CertStatus verify(X509Certificate cert, Date verificationDate,
			Date pathDate, Collection<X509CRL> usedCRLs)
	throws UniCRLException, CertificateException;
	
	/**
	 * Weryfikacja statusu certyfikatu na podstawie dostarczonych danych.
	 */
	public CertStatus verifyOnGivenData(X509Certificate certificate,
			Date verificationDate, Date dateOfPath, Date dateOfCRL,
			EnuRevReq endRevReq, EnuRevReq caRevReq,
			List<X509Certificate> pathCertificates,
			List<Collection<X509CRL>> crlSets,
			List<Collection<byte[]>> revokeInfos) 
	throws CertificateException, UniCRLStatusUNDETERMINEDException;

}

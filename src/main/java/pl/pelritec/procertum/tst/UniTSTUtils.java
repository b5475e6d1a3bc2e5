/*
 * Finds the certificate that signed a time-stamp token and requires that it chains to the
 * certificate store before returning it. The certificate embedded in the token is preferred, and
 * the store is searched by the signer identifier from the token's SignerInfo only when no
 * certificate is embedded. Trust is then checked by asking the store for a certification path, and
 * the path itself is discarded.
 */
package pl.pelritec.procertum.tst;

import iaik.tsp.TimeStampToken;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniTSTUtils {

	private static final Logger logger = LoggerFactory.getLogger(UniTSTUtils.class);
	

	public static X509Certificate getSigningCertificate(TimeStampToken token) throws UniTSTException,
			UniCertificateStoreManagerException, PKIException {
		X509Certificate signingCertificate = null;
		// Fetched up front because both branches need it for the trust check that follows.
		UniCertificateStoreManager certificateManager = UniCertificateStoreManagerFactory
				.getInstance();
		logger.info("Pobieranie certyfikatu podpisującego znacznik czasu");

		// Pobieramy certyfikat podpisujący ze znacznika czasu
		logger.debug("Pobieranie certyfikatu zawartego w znaczniku czasu");
		signingCertificate = token.getSigningCertificate();

		// Jeżeli znacznik czasu nie zawiera certyfikatu podpisującego szukamy
		// go w magazynie certyfikatów ...
		if (null == signingCertificate) {
			logger.debug("Znacznik czasu nie zawiera certyfikatu podpisującego");
			logger
					.debug("Szukamy w magazynie certyfikatów certyfkatu identyfikowanego przez pole SignerIdentifier pola SignerInfo znacznika czasu");
			// When no certificate is embedded, the signer identifier is the only link to it, and a
			// miss becomes a not-found error.
			signingCertificate = certificateManager.getCertificate(token.getSignerInfo()
					.getSignerIdentifier());

			if (null == signingCertificate) {
				logger.debug("Nie znaleziono certyfikatu w magazynie certyfikatów");
				throw new UniTSTException(
						PKIErrorCode.UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_NOT_FOUND);
			} else {
				logger.debug("Znaleziono certyfikat w magazynie certyfikatów");
			}
		} else {
			logger.debug("Znacznik czasu zawiera certyfikat podpisujący");
		}

		// Sprawdzamy czy certyfikat podpisujący jest zaufany. Jeżeli nie ma
		// certyfikatu w magazynie zaufanych certyfikatów pojawi się wyjątek
		logger.debug("Sprawdzenie czy certyfikat podpisujący jest zaufany");

		try {
			// Called only for its exception: the returned path is ignored, and a normal return
			// means the certificate is treated as trusted.
			certificateManager.getCertificationPath(signingCertificate);
		} catch (UniCertificateStoreManagerException exception) {
			// Only the store's not-found code is turned into a not-trusted time-stamp error, and
			// any other store failure is rethrown unchanged to the caller.
			if (exception.getErrorCode() == PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND) {
				logger.debug("Certyfikat podpisujący nie jest zaufany");
				throw new UniTSTException(
						PKIErrorCode.UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_IS_NOT_TRUSTED);
			} else {
				throw exception;
			}
		}

		logger.debug("Certyfikat podpisujący jest zaufany");

		logger.info("Pobieranie certyfikatu podpisującego znacznik czasu zakończone powodzeniem");
		return signingCertificate;
	}

	
}

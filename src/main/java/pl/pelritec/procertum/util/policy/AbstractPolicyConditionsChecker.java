package pl.pelritec.procertum.util.policy;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Bazowa klasa dla klas sprawdzających zgodność z daną polityką
 */
public class AbstractPolicyConditionsChecker {

	/**
	 * Superclass for policy checkers. The policy is fixed at construction and is never null.
	 */
	private static final Logger logger = LoggerFactory.getLogger(AbstractPolicyConditionsChecker.class);

	protected PolicyInfo policyInfo;
	protected boolean requireQualifiedTsa;

	/**
	 * Konstruktor tworzący obiekt operujący na danym obiekcie z opisem polityki.
	 * @param policyInfo Obiekt z opisem polityki. Nie może być nullem
	 * @param requireQualifiedTsa Zmienna określająca czy podpisy znacznika czasu muszą być dokonane przez certyfikaty kwalifikowane
	 * @throws IllegalArgumentException
	 */
	public AbstractPolicyConditionsChecker(PolicyInfo policyInfo, boolean requireQualifiedTsa) {

		// Rejected up front so that later checks can use policyInfo without null tests.
		if (policyInfo == null)
			throw new IllegalArgumentException("'policyInfo' mustn't be null");

		this.policyInfo = policyInfo;
		this.requireQualifiedTsa = requireQualifiedTsa;
	}

	/**
	 * Metoda sprawdza zgodność certyfikatu znacznika czasu z zapisami polityki.
	 * @param ttsSigningCert
	 * @throws UniCertificateStoreManagerException
	 * @throws SignaturePolicyConditionsException
	 * @throws PKIException
	 */
	public void checkTtsCertificateTrustTrees(X509Certificate ttsSigningCert) throws UniCertificateStoreManagerException, SignaturePolicyConditionsException, PKIException {

		// Checks run in this order: critical extensions on the built path, then TSA key usage,
		// then a qualified issuer if required, then the policy's TSA trust list. The first failure
		// throws.
		try {
			logger.debug("Budowanie ścieżki certyfikacji certyfikatu znacznika czasu");

			// Path building can throw UniCertificateStoreManagerException, which propagates
			// unchanged.
			CertificationPath c = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(ttsSigningCert);

			CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(c.getPath());

			// Sprawdzenie czy certyfikat znacznika czasu ma właściwe użycie
			try {
				// requireQualifiedTsa changes both the usage test and which error code is
				// reported.
				if (!CertificateUsage.isTsa(ttsSigningCert, requireQualifiedTsa)) {
					logger.error("Certyfikat TSA ma nieprawidłowe użycie klucza (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(ttsSigningCert) + ")");
					PKIErrorCode code;
					if (requireQualifiedTsa) {
						code = PKIErrorCode.CERTIFICATE_IS_NOT_FOR_TSA_QUALIFIED;
					} else {
						code = PKIErrorCode.CERTIFICATE_IS_NOT_FOR_TSA;
					}
					throw new SignaturePolicyConditionsException(code, CertificateInfoUtil.getSubjectAndSerialNumberString(ttsSigningCert));
				}
			} catch (CertificateException e) {
				// A CertificateException from the usage check is wrapped as EXTERNAL_EXCEPTION,
				// the same way as the outer handler.
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}

			// Sprawdzenie czy wystawca końcowy ścieżki certyfikacji jest kwalifikowany
			if(requireQualifiedTsa) {
				logger.debug("Certyfikat TST ma być użyty do podpisu kwalifikowanego. Sprawdzenie czy wystawca koncowy certyfikatu jest kwalifikowany");

				// Runs only when qualified TSA is required. The path's final issuer must be
				// qualified.
				if(!c.isQualified()) {
					logger.debug("Wystawca końcowy certyfikatu TSA nie jest wystawcą kwalifikowanym");
					throw new SignaturePolicyConditionsException(PKIErrorCode.CERTIFICATE_IS_NOT_ISSUED_BY_QUALIFIED_DISTRIBUTION_POINT, CertificateInfoUtil.getSubjectAndSerialNumberString(ttsSigningCert));
				}
			}

			// Sprawdzenie czy certyfikat znacznika czasu jest obecny w CertificateTrustTrees polityki podpisu
			logger.debug("Sprawdzenie obecności certyfikatu znacznika czasu w CertificateTrustTrees polityki podpisu");

			logger.debug("Pobieranie z polityki listy akceptowanych certyfikatów znacznika czasu");

			// pobieranie z polityki listy akceptowanych certyfikatów znacznika czasu
			Collection<X509Certificate> trustTSACerts = PolicyInfoUtil.getApplicableTrustPointsTts(policyInfo);

			// An empty list means the policy sets no TSA restriction, and the method returns
			// without error.
			if (trustTSACerts.size() > 0) {
				logger.debug("Pobrano listę akceptowanych certyfikatów znacznika czasu");

				boolean canProceed = false;

				for (X509Certificate tsaCert : trustTSACerts) {
					// Only the path root is compared, never the TSA certificate itself. The root
					// must match one listed certificate.
					X509Certificate trustCertificate = c.getRootCertificate();
					logger.debug("Porównywanie certyfikatów: [" +
							tsaCert.getSubjectDN().getName() + "] i [" +
							trustCertificate.getSubjectDN().getName() + "]");

					// Certificates are matched on their full DER encoding, not on subject name, so
					// a re-issued root with the same name does not match.
					if (Arrays.equals(trustCertificate.getEncoded(), tsaCert.getEncoded())) {
						canProceed = true;
						break;
					}
				}

				if (canProceed) {
					return;
				} else {
					logger.debug("Końcowy wystawca certyfikatu znacznika czasu nie występuje w liście akceptowanych certyfikatów znacznika czasu polityki");
					// A non-empty list with no matching root is rejected.
					throw new SignaturePolicyConditionsException(PKIErrorCode.TST_RESPONSE_SIGNER_NOT_FROM_TRUST_ANCHOR);
				}

			} else {
				logger.debug("Lista pobranych certyfikatów jest pusta. Nie ma ograniczeń co do użycia certyfikatów znacznika czasu");
			}

		} catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
}

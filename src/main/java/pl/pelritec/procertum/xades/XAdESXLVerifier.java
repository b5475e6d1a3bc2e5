/*
 * Verifies an XML signature element at the XAdES-X-L level on top of the lower-level XAdES-X
 * verifier, whose exception is held back while this level tries to finish the job. When neither
 * the current nor the time-stamp-time status of the signer path could be confirmed, the path is
 * checked again using the CertificateValues and RevocationValues embedded in the signature.
 * Otherwise, for X-L and A formats, existing values are checked against CompleteCertificateRefs
 * and CompleteRevocationRefs, or new values are built from the verifier's certificates, CRLs and
 * OCSP responses, checked the same way and then appended. Each value is matched to its reference
 * by digest plus issuer/serial, issuer/thisUpdate or responder/producedAt. Progress is recorded as
 * task statuses in the shared check list from getCheckList(), and later branches read those
 * statuses.
 */
package pl.pelritec.procertum.xades;

import iaik.cms.CMSException;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.OCSPUtils;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;

/**
 * Do weryfikacji elementu reprezentującego podpis na poziomie XAdES-X-L.
 *
 */
class XAdESXLVerifier extends XAdesXSignatureVerifier {

	private static final Logger LOG = LoggerFactory.getLogger(XAdESXLVerifier.class);

	/**
	 * For every CertID in the first CompleteCertificateRefs property, requires a certificate in
	 * certValues whose digest, serial number and issuer all match it, and throws on the first
	 * CertID with no match. With no refs property or an empty ref list it returns without looking
	 * at the values. Certificates in the values that no ref points to are accepted.
	 */
	private void checkCertificateValuesComplete(CertificateValues certValues) throws IOException,
            UniXAdESVerifyException, PKIException {
        LOG.debug("Testowanie kompletności atrybutu CertificateValues");
		// Only the first property value is used; any further CompleteCertificateRefs values are
		// ignored here.
		List complCertList = SignatureUtil.getUnsignedPropertyValues(signature,
				ObjectID.id_aa_ets_certificaterefs);
		CompleteCertificateRefs complCertRefs = null;
		if (complCertList.size() > 0)
			complCertRefs = (CompleteCertificateRefs) complCertList.get(0);

		if (null == complCertRefs) {
		    LOG.debug("Brak atrybutu CompleteCertificateRefs. Atrybut CertificateValues jest kompletny");
			return;
		}

		List certRefs = complCertRefs.getCertRefs();
		if (null != certRefs && 0 != certRefs.size()) {
			List certificates = certValues.getCertificates();
			if (null == certificates) { // Element certificates nie może mieć wartości null (wywoła dziwny wyjątek)
			    LOG.error("Pobrana lista certyfikatów z CertificateValues ma wartość null");
				throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE);
			}

			try {
			    LOG.debug("Wyszukiwanie wśród certyfikatów CertificateValues takich, które odpowiadają elementom z CompleteCertificateRefs");
				for (Iterator ri = certRefs.iterator(); ri.hasNext();) {
					CertID certID = (CertID) ri.next();
					LOG.debug("Szukanie certyfikatu: [Subject: " + certID.getIssuerSerial().getIssuerName()
                            + "; SerialNo: " + certID.getIssuerSerial().getSerialNumber().toString() + "]");
					boolean found = false;
					for (Iterator vi = certificates.iterator(); vi.hasNext();) {
						EncapsulatedX509Certificate encCert = (EncapsulatedX509Certificate) vi.next();
						X509Certificate cert = encCert.getX509Certificate();
					    LOG.debug("Porównanie z certyfikatem: [Subject: " + cert.getSubjectX500Principal().getName() + "]");
						// The digest is recomputed for each candidate with the algorithm named by
						// the ref, so refs using different digest algorithms are each compared
						// correctly; the cost is one digest per ref and certificate pair.
						byte[] certDigest = Digest.digest(cert.getEncoded(), certID.getCertDigest()
								.getDigestMethod().getAlgorithm());
						// All three tests must hold. The issuer name is parsed into an
						// X500Principal, so it is compared in canonical form rather than as a raw
						// string.
						if (Arrays.equals(certID.getCertDigest().getDigestValue(), certDigest)
								&& certID.getIssuerSerial().getSerialNumber().equals(cert.getSerialNumber())
								&& new X500Principal(certID.getIssuerSerial().getIssuerName()).equals(cert
										.getIssuerX500Principal())) {
						    // Only a matched certificate is checked for unsupported critical
						    // extensions; an exception from this check leaves the method and stops
						    // the search.
						    CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(cert);
						    LOG.debug("Znaleziono szukany certyfikat");
							found = true;
							// Stops at the first match, so duplicate certificates in the values do
							// no harm.
							break;
						}
					}
					if (false == found) {
					    LOG.error("Nie znaleziono szukanego certyfikatu");
						throw new UniXAdESVerifyException(
								PKIErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_CERTIFICATE_VALUES,
								certID.getIssuerSerial().getIssuerName(),
								certID.getIssuerSerial().getSerialNumber().toString());
					}
				}
			} catch (NoSuchAlgorithmException e) {
				// Checked JCA exceptions are wrapped as EXTERNAL_EXCEPTION carrying the
				// exception's class name. CertificateEncodingException must be caught before its
				// superclass CertificateException, or the code would not compile.
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} catch (CertificateEncodingException e) {
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} catch (CertificateException e) {
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
		} else
		    LOG.debug("Lista referencji w atrybucie CompleteCertificateRefs jest pusta. Atrybut CertificateValues jest kompletny");
	}

	/**
	 * Checks each CRLRef of the first CompleteRevocationRefs property against the CRLValues, then
	 * always hands the whole CRL list to SignatureUtil.checkCrlValues together with tsTime and the
	 * policy's caution period.
	 */
	private void checkCrlValues(RevocationValues revocationValues, Date tsTime, PolicyInfo policy)
            throws IOException, UniXAdESVerifyException, PKIException {
	    LOG.debug("Testowanie kompletnośći elementu CRLValues atrybutu RevocationValues");
        List complRevCRLRefsList = SignatureUtil.getUnsignedPropertyValues(signature,
                ObjectID.id_aa_ets_revocationRefs);
        CompleteRevocationRefs complRevRefs = null;
        if (complRevCRLRefsList.size() > 0)
            complRevRefs = (CompleteRevocationRefs) complRevCRLRefsList.get(0);
        List crlRefs = null;
        // The flag alone decides whether the matching loop runs; crlRefs stays null when there is
        // no refs property, and the flag then keeps the loop from touching it.
        boolean crlRefsEmpty = true;
        if (null == complRevRefs) {
            LOG.debug("Brak atrybutu CompleteRevocationRefs. Atrybut RevocationValues jest kompletny");
            crlRefsEmpty = true; // nie testuemy każdej listy CRL z RevocationValues
        } else {
            crlRefs = complRevRefs.getCRLRefs();
            crlRefsEmpty = (null == crlRefs || 0 == crlRefs.size());
        }

        if (crlRefsEmpty)
            LOG.debug("Lista referencji w atrybucie CompleteCRLRefs jest pusta. Element CRLValues atrybutu RevocationValues jest kompletny");

        // This null check runs even when there are no refs, so a missing CRL list fails the
        // structure check in every case.
        List crlValues = revocationValues.getCRLValues();
        if (null == crlValues) { // Element crlValues nie może mieć wartości null (wywoła dziwny wyjątek)
            LOG.debug("Lista elementów pobrana z CRLValues ma wartość null");
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE);
        }

        try {
            if (false == crlRefsEmpty) {
                LOG.debug("Wyszukiwanie wśród list CRL w RevocationValues takich, które odpowiadają elementom CRLRefs atrybutu CompleteRevocationRefs");
                for (Iterator ri = crlRefs.iterator(); ri.hasNext();) {
                    CRLRef crlRef = (CRLRef) ri.next();
                    LOG.debug("Szukanie listy CRL: [Issuer: " + crlRef.getCRLIdentifier().getIssuer() + "]");
                    boolean crlFound = false;
                    for (Iterator vi = crlValues.iterator(); vi.hasNext();) {
                        EncapsulatedCRLValue crlValue = (EncapsulatedCRLValue) vi.next();
                        LOG.debug("Porównywanie z listą CRL: [Issuer: "
                                + crlValue.getCRL().getIssuerX500Principal().getName() + "]");
                        byte[] crlDigest = Digest.digest(crlValue.getCRL().getEncoded(), crlRef
                                .getDigestAlgAndValue().getDigestMethod().getAlgorithm());
                        // A CRL matches only if its digest and issuer agree and its thisUpdate
                        // equals the ref's issue time exactly, because Date.equals compares
                        // milliseconds; a CRL one second newer does not match.
                        if (Arrays.equals(crlRef.getDigestAlgAndValue().getDigestValue(), crlDigest)
                                && crlValue.getCRL().getIssuerX500Principal().equals(
                                new X500Principal(crlRef.getCRLIdentifier().getIssuer()))
                                && crlValue.getCRL().getThisUpdate().equals(
                                crlRef.getCRLIdentifier().getIssuerTime())) {
                            LOG.debug("Znaleziono szukaną listę CRL");
                            crlFound = true;
                            break;
                        }
                    }
                    if (false == crlFound) {
                        LOG.error("Nie znaleziono szukanej listy CRL");
                        throw new UniXAdESVerifyException(
                                PKIErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_CRL_VALUES,
                                crlRef.getCRLIdentifier().getIssuer(), crlRef.getCRLIdentifier().getIssuerTime()
                                .toString());
                    }
                }
            } else if (LOG.isDebugEnabled()) {
                LOG.debug("Brak CrlRefs - nie sprawdzam czy w CrlValues znajdują się CRLe wymienione w CrlRefs");
            }
            // Runs whether or not the matching loop ran, so values with no refs still get the time
            // checks.
            SignatureUtil.checkCrlValues(crlValues, tsTime, policy.getCautionPeriodTTS());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CRLException e) {
            // CRLException comes from getEncoded on the embedded CRL.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
	}

	/**
	 * Same pattern as checkCrlValues, applied to OCSPRefs and OCSPValues. The identifier fields of
	 * each candidate response are read by building a fresh OCSPRef from its bytes, and the digest
	 * is computed over the raw encoded response.
	 */
	private void checkOcspValues(RevocationValues revocationValues, Date tsTime, PolicyInfo policy)
            throws IOException, UniXAdESVerifyException, PKIException {
	    LOG.debug("Testowanie kompletnośći elementu OCSPValues atrybutu RevocationValues");
		List complRevOCSPRefsList = SignatureUtil.getUnsignedPropertyValues(signature,
				ObjectID.id_aa_ets_revocationRefs);
		CompleteRevocationRefs complRevRefs = null;
		if (complRevOCSPRefsList.size() > 0)
			complRevRefs = (CompleteRevocationRefs) complRevOCSPRefsList.get(0);
		List ocspRefs = null;
		boolean ocspRefsEmpty = true;
		if (null == complRevRefs) {
		    LOG.debug("Brak atrybutu CompleteRevocationRefs. Atrybut RevocationValues jest kompletny");
			ocspRefsEmpty = true; // nie testuemy każdej odpowiedzi OCSP z RevocationValues
		} else {
			ocspRefs = complRevRefs.getOCSPRefs();
			ocspRefsEmpty = (null == ocspRefs || ocspRefs.size() <= 0);
		}
		if (ocspRefsEmpty) {
		    LOG.debug("Lista referencji w atrybucie CompleteOCSPRefs jest pusta. Element OCSPValues atrybutu RevocationValues jest kompletny");
		}

		List ocspValues = revocationValues.getOCSPValues();
		if (null == ocspValues) { // Element ocspValues nie może mieć wartości null (wywoła dziwny wyjątek)
		    LOG.debug("Lista elementów pobrana z CRLValues ma wartość null");
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE);
		}

		try {
            // One factory serves the whole loop; it comes from the IAIK XSecProvider and produces
            // the DOM form of the qualifying properties.
            QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM",
                    new XSecProvider());
			if (false == ocspRefsEmpty) {
                LOG.debug("Wyszukiwanie wśród odpowiedzi OCSP w RevocationValues takich, które odpowiadają elementom OCSPRefs atrybutu CompleteRevocationRefs");
				for (Iterator ri = ocspRefs.iterator(); ri.hasNext();) {
					OCSPRef ocspRef = (OCSPRef) ri.next();
                    LOG.debug("Szukanie odpowiedzi OCSP: [Responder: "
                            + ocspRef.getOCSPIdentifier().getResponderId().byName() + "]");
					boolean ocspFound = false;
					for (Iterator vi = ocspValues.iterator(); vi.hasNext();) {
						EncapsulatedOCSPValue ocspValue = (EncapsulatedOCSPValue) vi.next();
						// The ref is built with the stored ref's digest method only so its
						// OCSPIdentifier can be compared field by field with the stored one.
						OCSPRef compOCSPRef = qpFactory.newOCSPRef(ocspValue.getOCSPResponse(), ocspRef
								.getDigestAlgAndValue().getDigestMethod(), null);
                        LOG.debug("Porównywanie z odpowiedzią OCSP: [Responder: "
                                + compOCSPRef.getOCSPIdentifier().getResponderId().byName() + "]");
						byte[] ocspDigest = Digest.digest(ocspValue.getOCSPResponse(), ocspRef
								.getDigestAlgAndValue().getDigestMethod().getAlgorithm());
						// A response matches only if the digest, producedAt, responder name and
						// responder key all agree with the ref.
						if (Arrays.equals(ocspRef.getDigestAlgAndValue().getDigestValue(), ocspDigest)
								&& compOCSPRef.getOCSPIdentifier().getProducedAt().equals(
										ocspRef.getOCSPIdentifier().getProducedAt())
								&& compOCSPRef.getOCSPIdentifier().getResponderId().byName().equals(
										ocspRef.getOCSPIdentifier().getResponderId().byName())
								&& Arrays.equals(compOCSPRef.getOCSPIdentifier().getResponderId().byKey(),
										ocspRef.getOCSPIdentifier().getResponderId().byKey())) {
                            LOG.debug("Znaleziono szukaną odpowiedź OCSP");
							ocspFound = true;
							break;
						}
					}
					if (false == ocspFound) {
					    LOG.error("Nie znaleziono szukanej odpowiedzi OCSP");
						throw new UniXAdESVerifyException(
								PKIErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_OCSP_VALUES,
								ocspRef.getOCSPIdentifier().getResponderId().byName(), ocspRef.getOCSPIdentifier()
										.getProducedAt().toString());
					}
				}
			} else if (LOG.isDebugEnabled()) {
                LOG.debug("Brak OcspRefs - nie sprawdzam czy w OcspValues znajdują się odpowiedzi OCSP wymienione w OcspRefs");
            }
            // Like the CRL case, the time checks run over every OCSP value whether or not any refs
            // were matched.
            SignatureUtil.checkOcspValues(ocspValues, tsTime, policy.getCautionPeriodTTS());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}			
	}

	// metoda używana przy wykorzystaniu istniejących oryginalnie wartości (nie dodawanych)
    private void checkCertificateAndRevocationValues(CertificateValues certValues, RevocationValues revocationValues,
            Date tsTime, XMLSignaturePolicy policy) throws IOException, UniXAdESVerifyException,
            PKIException {
		// Both values must be present; if either is missing the structure counts as incomplete.
		// The certificate, CRL and OCSP checks run in that order, the first failure stops the
		// rest, and CERT_AND_REV_VALUES_OK is set only after all three pass.
		if (null != certValues && null != revocationValues) {
			checkCertificateValuesComplete(certValues);
			// XAdESPolicyInfo wraps the policy so the revocation checks can read the caution
			// period from it.
			XAdESPolicyInfo xadesPolicyInfo = new XAdESPolicyInfo(policy);
			checkCrlValues(revocationValues, tsTime, xadesPolicyInfo);
			checkOcspValues(revocationValues, tsTime, xadesPolicyInfo);
			getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_OK, Status.SUCCEEDED);
		} else {
		    LOG.error("Brak elementu CertificateValues lub RevocationValues");
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE);
		}
	}

	/**
	 * Unpacks the embedded values into plain lists of certificates, CRLs and basic OCSP responses.
	 * It then builds the signer's certification path from those certificates alone and checks the
	 * caution period at tstTime. Finally it verifies the path on exactly those data, with
	 * policyTestTime used for the policy checks.
	 */
	protected void validateValuesAndCertPath(CertificateValues certValues, RevocationValues revocationValues,
            XMLSignaturePolicy policy, boolean checkPolicy, Date tstTime, Date policyTestTime) throws IOException,
            UniX509Exception, UniXAdESVerifyException, PKIException {
		List certs = new ArrayList();
		List crls = new ArrayList();
		List ocspResponses = new ArrayList();
		// wartości dostępnych certyfikatów z CertificateValues
		List encCertList = null;
		// A null certValues gives an empty certificate list. revocationValues is dereferenced
		// without a check, so callers must pass a non-null one.
		if (null != certValues)
			encCertList = certValues.getCertificates();
		if (null != encCertList) {
			for (Iterator ci = encCertList.iterator(); ci.hasNext();) {
				EncapsulatedX509Certificate encCert = (EncapsulatedX509Certificate) ci.next();
				X509Certificate cert = encCert.getX509Certificate();
				certs.add(cert);
			}
		}
		// wartości list CRL
		List crlValList = revocationValues.getCRLValues();
		if (null != crlValList) {
			for (Iterator li = crlValList.iterator(); li.hasNext();) {
				EncapsulatedCRLValue encCRL = (EncapsulatedCRLValue) li.next();
				X509CRL crl = encCRL.getCRL();
				crls.add(crl);
			}
		}
		// wartości odpowiedzi OCSP
		try {
			List ocspValList = revocationValues.getOCSPValues();
			if (null != ocspValList) {
				for (Iterator oi = ocspValList.iterator(); oi.hasNext();) {
					EncapsulatedOCSPValue encOCSPVal = (EncapsulatedOCSPValue) oi.next();
					// Each stored response is decoded from its bytes into a basic OCSP response,
					// and a decoding CMSException is wrapped as EXTERNAL_EXCEPTION.
					ocspResponses.add(OCSPUtils.getBasicOCSPResponseFromBytes(encOCSPVal.getOCSPResponse()));
				}
			}
		} catch (CMSException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		// Only the certificates from CertificateValues are offered as candidates for building the
		// path to signerCertificate.
		CertificationPath foundCertPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certs,
				signerCertificate);
		// The caution period is checked before path verification, so revocation data issued too
		// soon after tstTime fails here first.
		SignatureUtil.checkCautionPeriod(crls, ocspResponses, tstTime, new XAdESPolicyInfo(policy));
		XAdESPolicyVerifier.verifyCertificationPathOnGivenData(policy, foundCertPath, tstTime,
				policyTestTime, certs, crls, ocspResponses, checkPolicy);
	}

	// verifies the signer's path at the signature time-stamp time (once per signature), filling
	// certificates, crls and ocspResponses from which the values are built
	private void verifySignerPath(XMLSignaturePolicy policy, boolean checkPolicy,
			Date tsTime) throws IOException, UniXAdESVerifyException, PKIException {
		// Delegates straight to verifySigningCertificate, with tsTime as the time at which the
		// signer's path is verified.
		verifySigningCertificate(policy, checkPolicy, tsTime);
	}

	// dodaje do podpisu atrybuty CertificateValues i RevocationValues (struktura XAdES-X-L)
	private void addValidationValues(XMLSignaturePolicy policy, boolean checkPolicy) throws IOException,
            UniXAdESVerifyException, PKIException {
		try {
		    LOG.debug("Tworzenie struktury XAdES-X-L podpisu");

            // A signature that already has an archive time-stamp of either kind is refused. The
            // RuntimeException is unchecked and none of the catch clauses below handles it, so it
            // reaches the caller unwrapped.
            List archiveTimestampList = SignatureUtil.getUnsignedPropertyValues(this.signature,
                    ObjectID.id_aa_ets_archiveTimestamp);
            if (archiveTimestampList != null && !archiveTimestampList.isEmpty()) {
                throw new RuntimeException("Nie można dodać atrybutu innego niż archiwalny znacznik czasu"
                        + " ponieważ podpis posiada archiwalny znacznik czasu id_aa_ets_archiveTimestamp");
            }

            List archiveTimestampList2 = SignatureUtil.getUnsignedPropertyValues(this.signature,
                    ObjectID.id_aa_ets_archiveTimestamp2);
            if (archiveTimestampList2 != null && !archiveTimestampList2.isEmpty()) {
                throw new RuntimeException("Nie można dodać atrybutu innego niż archiwalny znacznik czasu"
                        + " ponieważ podpis posiada archiwalny znacznik czasu id_aa_ets_archiveTimestamp2");

            }


            // The earliest signature time-stamp time is the reference time for both the path
            // verification and the caution-period checks on the new values.
            Date tsTime = SignatureUtil.getEarliestSignatureTimeStampTime(signature);
            // The signer path and the existing certificate refs are verified before the values are
            // built, so the generated values match refs that have already been checked.
            verifySignerPath(policy, checkPolicy, tsTime);

            CompleteCertificateRefs complCertRefs = null;
		    List complCertList = SignatureUtil
					.getUnsignedPropertyValues(signature, ObjectID.id_aa_ets_certificaterefs);
			if (complCertList.size() > 0)
				complCertRefs = (CompleteCertificateRefs) complCertList.get(0);
			// When a CompleteCertificateRefs property exists, its refs are checked against the
			// same certificates collection that the new CertificateValues is built from.
			if (null != complCertRefs)
				verifyCompleteCertificateRefs(complCertRefs, certificates);
			LOG.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu");
			// One fresh random suffix is shared by the two properties built in this call, so the
			// pair carries the same suffix and a later call gets a different one.
			String propertySuffix = "-" + UUID.randomUUID().toString();
			CertificateValues certValues = SignatureUtil.createCertificateValues(certificates, propertySuffix);
			RevocationValues revocationValues = SignatureUtil.createRevocationValues(crls, ocspResponses,
					propertySuffix);

			// The newly built values go through the same completeness and caution checks as
			// existing ones. Because the append comes after them, a failure here leaves the
			// signature unchanged.
			checkCertificateValuesComplete(certValues);
			XAdESPolicyInfo xadesPolicyInfo = new XAdESPolicyInfo(policy);
			checkCrlValues(revocationValues, tsTime, xadesPolicyInfo);
			checkOcspValues(revocationValues, tsTime, xadesPolicyInfo);

			// Only the adding task is marked here; the caller marks CERT_AND_REV_VALUES_OK once
			// this method returns normally.
			signature.appendValidationValues(certValues, revocationValues, null, null, extensionContext);
			getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.SUCCEEDED);
			LOG.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu zakończone");
            LOG.debug("Tworzenie struktury XAdES-X-L podpisu zakończone");
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (XMLSignatureException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CRLException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Runs the lower-level verification, then takes one of four branches: verify the signer path
	 * on embedded values, return for formats with nothing to add, stop for counter-signatures, or
	 * check or add the values for X-L and A formats.
	 */
	@Override
	protected void verifySignatureElement(Element sigElem, boolean counterSignature,
										  XMLSignaturePolicy policy, boolean checkPolicy) throws IOException,
            UniXAdESVerifyException, PKIException {
		/* Weryfikacja na poziomie niższym; wyjątek jest zapamiętywany i rzucany dalej dopiero wtedy,
		 * gdy nie uda się zweryfikować ścieżki na podstawie CertificateValues i RevocationValues
		 * ani dodać/sprawdzić tych wartości dla formatu XAdES-X-L. */

        SigVerCheckList checkList = getCheckList();
        // The on-values task is put into the check list before any verification; it is marked
        // SUCCEEDED only at the end of the on-values branch.
        checkList.putTasks(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION);

        PKIException signerCertPathDateException = null;

        // Any exception from the lower level, checked or unchecked, is held as a PKIException and
        // not thrown yet, so the steps below can still run.
        try {
            super.verifySignatureElement(sigElem, counterSignature, policy, checkPolicy);
        } catch (PKIException pke) {
            // next step
            signerCertPathDateException = pke;
        } catch (Exception e) {
            // next step
            signerCertPathDateException = new PKIException(e);
        }

        try {
            // These three tasks are a hard gate: if any did not succeed, the held exception is
            // rethrown. With no held exception the state is inconsistent, which is reported as a
            // RuntimeException.
            checkList.require(Status.SUCCEEDED, SigVerTask.INTEGRITY_VERIFICATION,
                    SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, SigVerTask.SIGNER_CERT_PATH_BUILDING);
        } catch (TaskStatusRequirementException e) {
            //should not happen
            if (null == signerCertPathDateException)
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);

            throw signerCertPathDateException;
        }

        // Both are read once and used by every branch below; either may be null.
        CertificateValues certValues = SignatureUtil.getCertificateValues(signature);
        RevocationValues revocationValues = SignatureUtil.getRevocationValues(signature);
        /* if signer certificate path status could be verified neither for current date nor for time-stamp time,
         * the path is verified on CertificateValues and RevocationValues
         */
        if (false == Status.SUCCEEDED.equals(checkList
                .getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)) &&
                false == Status.SUCCEEDED.equals(checkList
                        .getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))) {

            // Verifying on values also needs the signature time-stamp's own path to be confirmed,
            // either now or at X-T1 time; otherwise the held exception is rethrown.
            if (false == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION)) &&
                    false == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION)))
                throw signerCertPathDateException;

            // Bez CertificateValues i RevocationValues nie można przeprowadzić weryfikacji ścieżki na wartościach
            if (null == certValues && null == revocationValues)
                throw signerCertPathDateException;


            Object timeStampToVerify = null;
            RefsOnlyTimeStamp tsRefsOnly = null;
            // A time-stamp is used only if its current verification succeeded; otherwise its
            // variable stays null when the earliest time is computed.
            if (true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION))) {
                tsRefsOnly = SignatureUtil.getRefsOnlyTimeStamp(signature);
            }
            SigAndRefsTimeStamp tsSigAndRefs = null;
            if (true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION))) {
                tsSigAndRefs = SignatureUtil.getSigAndRefsTimeStamp(signature);
            }
            // Two different times are used: tstTime comes from the X-level time-stamps and tsTime
            // from the signature time-stamp.
            Date tstTime = SignatureUtil.getEarliestTime(tsRefsOnly, tsSigAndRefs);
            Date tsTime = SignatureUtil.getEarliestSignatureTimeStampTime(signature);

            // The guard above lets through a signature with only one of the two values, but this
            // call throws an incomplete-structure error in that case, so both are non-null by the
            // next line.
            checkCertificateAndRevocationValues(certValues, revocationValues, tsTime, policy);
            // The signature time-stamp time is passed as the path-verification time and the
            // X-level time-stamp time as the policy test time.
            validateValuesAndCertPath(certValues, revocationValues, policy, checkPolicy, tsTime, tstTime);
            checkList.putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.SUCCEEDED);

        } else if (false == ValidationDataFormat.XADES_X_LONG_TYPE_1.equals(validationDataFormat) &&
                false == ValidationDataFormat.XADES_X_LONG_TYPE_2.equals(validationDataFormat) &&
                false == ValidationDataFormat.XADES_A.equals(validationDataFormat)) {
            // For formats other than X-L type 1, X-L type 2 and A there is nothing to add at this
            // level. A held exception is still rethrown even though the signer path status
            // succeeded.
            if (null == signerCertPathDateException)
                return;
            throw signerCertPathDateException;
        }
        else if (counterSignature) {
            // Counter-signatures get no values at this level; a held lower-level exception still
            // fails them.
            LOG.debug("Weryfikowana sygnatura jest kontrasygnatą. Na poziomie XAdES-X-L nie dodajemy żadnych atrybutów");
            if (null != signerCertPathDateException)
                throw signerCertPathDateException;
            return;
        }
        else {
            try {

                // Type 1 needs the SigAndRefs time-stamp tasks and type 2 the RefsOnly ones, and
                // both need the refs to be OK; the XADES_A format skips both requirements and goes
                // straight to the values.
                if (ValidationDataFormat.XADES_X_LONG_TYPE_1.equals(validationDataFormat)) {
                    checkList.require(Status.SUCCEEDED, SigVerTask.CERT_AND_REV_REFS_OK,
                            SigVerTask.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION,
                            SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION);
                }
                else
                if (ValidationDataFormat.XADES_X_LONG_TYPE_2.equals(validationDataFormat)) {
                    checkList.require(Status.SUCCEEDED, SigVerTask.CERT_AND_REV_REFS_OK,
                            SigVerTask.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION,
                            SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION);
                }


                // Values are added only when both are absent; if exactly one is present, the check
                // in the else branch rejects the structure as incomplete.
                if (null == certValues && null == revocationValues){
                    // brak wartości w podpisie - dodanie CertificateValues i RevocationValues
                   addValidationValues(policy, checkPolicy);
                }
                else {
                    // Existing values are checked for completeness and caution period at the
                    // earliest signature time-stamp time.
                    Date tsTime = SignatureUtil.getEarliestSignatureTimeStampTime(signature);
                    checkCertificateAndRevocationValues(certValues, revocationValues, tsTime, policy);
                }

                // For the adding path this is where the task is marked; for the checking path it
                // repeats the mark already set inside checkCertificateAndRevocationValues.
                checkList.putTask(SigVerTask.CERT_AND_REV_VALUES_OK, Status.SUCCEEDED);
            } catch (TaskStatusRequirementException e) {
                // A failed requirement is turned into the held exception from the lower level. If
                // there was none, the failed requirement itself is reported.
                LOG.debug("", e);
                if (null == signerCertPathDateException)
                    throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
                throw signerCertPathDateException;
            }
        }
    }

	public XAdESXLVerifier(InputStream is, VerifyProperties verProps, ValidationDataFormat validationDataFormat) throws IOException, PKIException {
        super(is, verProps, validationDataFormat);
        // The format is assigned again after the super call, so the format comparisons in
        // verifySignatureElement see the constructor argument.
        this.validationDataFormat = validationDataFormat;
    }

}

/*
 * Adds ETSI checks on top of the integrity check that the superclass runs for one CMS signer,
 * whether a SignerInfo or a CounterSignature. verify first requires the integrity task to have
 * succeeded. It then checks the signer certificate and picks a signature policy based on the
 * expected format property: a policy fetched from the policyId attribute, or a default policy
 * bundled on the class path. It then checks signed and unsigned attributes, validates the
 * signature against the policy, may add a policy-mandated signature time stamp, and verifies the
 * certification path once. Each stage records its outcome in the shared check list. Downloaded
 * policies are held in a static cache, and the time-stamp helpers pick the earliest matching
 * token.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.smime.ess.SigningCertificate;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.util.transport.HttpTransport;

import pelritec.x509.attr.SigPolicyQualifierInfo;
import pelritec.x509.attr.SignaturePolicyId;

/**
 * Verifier for ETSI CAdES-style signatures. The fields it sets or reads (qualified, dataFormat,
 * policy, valid, certificate, certificates, crls, ocspResponses, timeStampFlag) come from the
 * superclass, so their state carries across the calls made on one instance.
 */
@SuppressWarnings({"deprecation", "unchecked"})
class ETSISignatureVerifier extends SignerIntegrityVerifier {

	private static final Logger log = LoggerFactory.getLogger(ETSISignatureVerifier.class);

	// Static, so every instance shares it. Entries are keyed by the hex form of the policy hash
	// named in the signature, are added only after the downloaded policy's hash matches, and are
	// never removed here.
	protected static Map<String, SignaturePolicy> policyCache = new HashMap<String, SignaturePolicy>();

	// The constructor replaces this default with the caller's properties, which are then passed to
	// the policy checks and to time-stamp creation.
	protected VerifyProperties verifyProperties = new VerifyProperties();
	
	protected UniCertificateStoreManager certificateStoreManager = UniCertificateStoreManagerFactory.getInstance();

	// qualifiedETSI selects the qualified certificate path check in verify and the qualified
	// default policy file in loadDefaultPolicy.
	public ETSISignatureVerifier(boolean qualifiedETSI, VerifyProperties verifyProperties) {
		super();
		this.qualified = qualifiedETSI;
		this.verifyProperties = verifyProperties;
		this.dataFormat = ValidationDataFormat.ES;
	}
	
	@Override
	public void verify(SignedDataStream signature, Object signer, Object parent, X509Certificate sigVerKey,
			MessageDigest messageDigest) throws CodingException, IOException, CertificateException, PKIException, CMSException, SignatureException {
        // Holds the integrity failure so it is rethrown only when the integrity task is also found
        // not to have succeeded.
        PKIException integrityVerificationException = null;

        try {
            // Every exception is caught here, and a non-PKIException is wrapped, so the outcome is
            // decided by the task status below and not by the exception alone.
            super.verify(signature, signer, parent, sigVerKey, messageDigest);
        } catch (PKIException e) {
            integrityVerificationException = e;
        } catch (Exception e) {
            integrityVerificationException = new PKIException(e);
        }

        try {
            // This is the gate for all later checks. If the task did not succeed, the stored
            // exception is thrown, or a RuntimeException if none was raised. If the task
            // succeeded, any caught exception is dropped and verification goes on.
            getTaskManager().require(Status.SUCCEEDED, SigVerTask.INTEGRITY_VERIFICATION);
        } catch (TaskStatusRequirementException e) {
            if (null == integrityVerificationException) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            }
            throw integrityVerificationException;
        }

        /*
		 * ZWERYFIKUJ ZGODNOŚĆ CERTYFIKATU ZE ŚCIEŻKĄ KWALIFIKOWANĄ
		 */


        getTaskManager().putTasks(SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                SigVerTask.SIGNER_CERT_PATH_BUILDING, SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION);

        // In qualified mode the certificate must lie in a qualified path. Otherwise it must allow
        // digital signature, and a path must be buildable; the returned path is not kept, since
        // only whether the call completes matters.
        if (qualified){

            CertificateUsage.checkIsInQualifiedPath(sigVerKey);
        } else {

            //weryfikacja zgodności certyfikatu z przeznaczeniem (on the fly)
            if (! CertificateUsage.isForDigitalSignature(sigVerKey))
                throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(sigVerKey));

            UniCertificateStoreManagerFactory.getInstance().getCertificationPath(sigVerKey);
        }
        // Reached only if neither branch threw, so the path-building task is marked as succeeded
        // for both modes.
        getTaskManager().putTask(SigVerTask.SIGNER_CERT_PATH_BUILDING, Status.SUCCEEDED);

        // sprawdzenie oczekiwanego formatu podpisu (BES / EPES) i wybór polityki podpisu
		String expectedFormat = verifyProperties.getProperty("pl.pelritec.procertum.unietsi.verifySignatureFormat");
		// The property is compared ignoring case. An absent value, or any value other than BES or
		// EPES, sets neither flag and leads to the else branch below.
		boolean expectedBES = false;
		boolean expectedEPES = false;
		if (expectedFormat != null) {
			if (expectedFormat.equalsIgnoreCase("BES")) {
				expectedBES = true;
			} else if (expectedFormat.equalsIgnoreCase("EPES")) {
				expectedEPES = true;
			}
		}
		// EPES requires a signed policyId attribute. For a signer that is neither SignerInfo nor
		// CounterSignature the presence check is skipped, and fetchSignaturePolicy then returns
		// null.
		if (expectedEPES == true) {
			if (signer instanceof SignerInfo) {
				SignerInfo signerInfoTemp = (SignerInfo) signer;
				Attribute policyId = signerInfoTemp.getSignedAttribute(ObjectID.policyId);
				if (policyId == null) {
					throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_EPES_SIGNATURE);
				}
			} else if (signer instanceof CounterSignature) {
				CounterSignature sigDataTemp = (CounterSignature) signer;
				Attribute policyId = sigDataTemp.getSignedAttribute(ObjectID.policyId);
				if (policyId == null) {
					throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_EPES_SIGNATURE);
				}
			}

			// Can still return null when policyId holds an ASN.1 NULL, or when no qualifier
			// carries a URI, so EPES mode does not guarantee a non-null policy here.
			policy = fetchSignaturePolicy(signer);
		} else if (expectedBES == true) {
			if (signer instanceof SignerInfo) {
				SignerInfo signerInfoTemp = (SignerInfo) signer;
				Attribute policyId = signerInfoTemp.getSignedAttribute(ObjectID.policyId);
				// a policyId holding NULL names no policy (see fetchSignaturePolicy)
				if (policyId != null && policyId.getAttributeValue().toASN1Object().getValue() != null) {
					throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_BES_SIGNATURE);
				}
			} else if (signer instanceof CounterSignature) {
				CounterSignature sigDataTemp = (CounterSignature) signer;
				Attribute policyId = sigDataTemp.getSignedAttribute(ObjectID.policyId);
				// a policyId holding NULL names no policy (see fetchSignaturePolicy)
				if (policyId != null && policyId.getAttributeValue().toASN1Object().getValue() != null) {
					throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_BES_SIGNATURE);
				}
			}

			// BES verification always uses the bundled default policy, even if the signature
			// carries an implied-policy attribute.
			policy = loadDefaultPolicy(qualified);
		} else {
			// nie wymagano określonego formatu - pobierz politykę podpisu (jeśli istnieje), w przeciwnym razie domyślną

			policy = fetchSignaturePolicy(signer);

			// With no format required, an explicit policy is preferred, and null (no attribute, a
			// NULL value or no usable URI) falls back to the bundled default.
			if (policy == null)
				policy = loadDefaultPolicy(qualified);

		}

		// Attribute checks run before the policy checks, so an unsupported attribute or a
		// SigningCertificate mismatch fails before any policy or network work.
		checkSignedAttributes(signature, signer, sigVerKey);
		checkUnsignedAttributes(signer);

	    try {

	    	// Passing null as the time means the structure is checked without a time-stamp
	    	// reference time.
	    	SignaturePolicyChecker.verifySignaturePolicyAndStructure(policy, signature, signer, sigVerKey, signature.getMode(), null, verifyProperties);

	    	// Must follow the policy check, because it may add a signature time stamp to the
	    	// signer as an unsigned attribute.
	    	addPolicyRequiredAttributes(signer, policy);

            getTaskManager().putTask(SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, Status.SUCCEEDED);

            // A null time stamp date makes the caution period be measured against the current
            // time.
            ensureCertificateVerified(signer, policy, qualified, null);

            getTaskManager().putTask(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);

	    } catch (InvalidKeyException e) {
    		// These four checked exceptions are turned into UniETSIException with
    		// EXTERNAL_EXCEPTION and the exception type name. All other exceptions propagate
    		// unchanged, as declared.
    		log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(sigVerKey));
    		throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
	    } catch (KeyStoreException e) {
    		log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(sigVerKey));
    		throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
		} catch (NoSuchProviderException e) {
    		log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(sigVerKey));
    		throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
		} catch (NoSuchAlgorithmException e) {
    		log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(sigVerKey));
    		throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
		}

	}

	/**
	 * Sprawdz atrybuty podpisane.
	 */
	@SuppressWarnings("deprecation")
	private void checkSignedAttributes(SignedDataStream signature, Object signer, X509Certificate sigVerKey) throws SignatureException, SignatureAttributeSupportException {
		if (log.isDebugEnabled()) log.debug("Sprawdzanie atrybutów podpisanych...");
		// Stays null for any other signer type, which skips both the support check and the
		// SigningCertificate check.
		Attribute[] attributes = null;

        if (signer instanceof SignerInfo)
        	attributes = ((SignerInfo) signer).getSignedAttributes();
        else if (signer instanceof CounterSignature)
        	attributes = ((CounterSignature) signer).getSignedAttributes();

        if (attributes != null) {
            // zamien atrybuty na zbior atrybutow
            Set<iaik.asn1.ObjectID> attributesIDs = new HashSet<iaik.asn1.ObjectID>(attributes.length);
            for ( int i = 0; i < attributes.length; i++ ) {
                attributesIDs.add(attributes[i].getType());
            }
            attributesIDs.remove(null);

            ETSISignatureAttrSupport attr = new ETSISignatureAttrSupport();
            try {
                // Throws SignatureAttributeSupportException for a type that is not supported. It
                // is logged and rethrown unchanged.
                attr.checkSignedAttr(attributesIDs.toArray(new iaik.asn1.ObjectID[]{}));
            } catch (SignatureAttributeSupportException e) {
                if (log.isDebugEnabled()) log.debug("Podpis zawiera nieobsługiwany atrybut podpisany");
                throw e;
            }
        }
        // Also logged when the signer has no signed attributes at all.
        if (log.isDebugEnabled()) log.debug("Podpis nie zawiera nieobsługiwanych atrybutów podpisanych");


		if (attributes != null)
			for (int i = 0; i < attributes.length; i++) {
				Attribute attribute = attributes[i];

				// Every signingCertificate attribute is checked, but only its first value (index
				// 0).
				if (attribute.getType().equals(iaik.asn1.ObjectID.signingCertificate)) {
					SigningCertificate signingCertificate = null;
					int certIndex = 0;
					boolean isSignerCert = false;
					try {
						// The attribute is compared with the certificate used for verification.
						// Any parsing or comparison error becomes a SignatureException carrying
						// the cause.
						isSignerCert = new SigningCertificate(attribute.getValue()[certIndex]).isSignerCertificate(sigVerKey);
					} catch (Exception e) {
						log.error("Błąd podczas sprawdzania atrybutu SigningCertificate", e);
						throw new SignatureException("Błąd podczas sprawdzania atrybutu SigningCertificate", e);
					}

					if (!isSignerCert) {
						throw new SignatureException("Atrybut SignerCertificate nie zgadza się z rzeczywistym certyfikatem podpisującym");
					}
				}
			}

	}

	/**
	 * Sprawdz atrybuty niepodpisane.
	 */
	private void checkUnsignedAttributes(Object signer) throws SignatureException, SignatureAttributeSupportException {
		if (log.isDebugEnabled()) log.debug("Sprawdzanie atrybutów niepodpisanych...");
		Attribute[] attributes = null;

        // Mirrors the signed-attribute check, using the unsigned-attribute support list. It has no
        // per-attribute content check.
        if (signer instanceof SignerInfo)
        	attributes = ((SignerInfo) signer).getUnsignedAttributes();
        else if (signer instanceof CounterSignature)
        	attributes = ((CounterSignature) signer).getUnsignedAttributes();

        if (attributes != null) {
            // zamien atrybuty na zbior atrybutow
            Set<iaik.asn1.ObjectID> attributesIDs = new HashSet<iaik.asn1.ObjectID>(attributes.length);
            for ( int i = 0; i < attributes.length; i++ ) {
                attributesIDs.add(attributes[i].getType());
            }
            // A null type is removed so that only real OIDs reach the support check.
            attributesIDs.remove(null);

            ETSISignatureAttrSupport attr = new ETSISignatureAttrSupport();
            try {
                attr.checkUnsignedAttr(attributesIDs.toArray(new iaik.asn1.ObjectID[]{}));
            } catch (SignatureAttributeSupportException e) {
                if (log.isDebugEnabled()) log.debug("Podpis zawiera nieobsługiwany atrybut niepodpisany");
                throw e;
            }
        }
        if (log.isDebugEnabled()) log.debug("Podpis nie zawiera nieobsługiwanych atrybutów niepodpisanych");
	}

	// The resource path depends only on the qualified flag. The file is read from the class path
	// and decoded as ASN.1 into a SignaturePolicy. An ASN.1 decoding error becomes
	// UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED, while an I/O error propagates as IOException.
	protected SignaturePolicy loadDefaultPolicy(boolean qualified) throws IOException, UniETSIException {
		SignaturePolicy policy = null;
		String resource = null;
		InputStream resourceStream = null;
		if (qualified)
			resource = "policy/default_bes_verification_qualified.spol";
		else
			resource = "policy/default_bes_verification.spol";

		// getResourceAsStream returns null when the resource is not on the class path.
		resourceStream = this.getClass().getClassLoader().getResourceAsStream(resource);

		try {
			ASN1 asn1 = new ASN1(resourceStream);
			policy = new SignaturePolicy(asn1.toASN1Object());
			if (log.isDebugEnabled()) {
				log.debug("Ustawiono domyślną politykę weryfikacji podpisu: " + PolicyInfoUtil.getPolicyURL(policy) + " (" + policy.getSignPolicyInfo().getSignPolicyIdentifier().getID() + ")");
			}
		} catch (CodingException e) {
			log.error("Błąd podczas pobierania domyślnej polityki weryfikacji podpisu",e);
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
		} finally {
			// Closing in finally releases the stream on both success and decoding failure.
			if (resourceStream != null)
				resourceStream.close();
		}
		return policy;
	}

	private void addPolicyRequiredAttributes(Object signer,SignaturePolicy policy ) throws CodingException, PKIException {
		log.info("Dodawanie wymaganych przez politykę podpisu atrybutów");

		// Each level of the nested policy structure is checked before it is followed, so a policy
		// without mandated unsigned attributes, or a null policy, adds nothing.
		if (policy != null &&
				policy.getSignPolicyInfo() != null &&
				policy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
				policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
				policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules() != null &&
				policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getVerifierRules().getMandatedUnsignedAttr() != null)
		{
			for (iaik.asn1.ObjectID id : (Vector<iaik.asn1.ObjectID>) policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getVerifierRules().getMandatedUnsignedAttr().getObjectsIDs()) {
				// Only the time-stamp-token OID is acted on. Any other mandated attribute is only
				// logged.
				if (id.equals(iaik.asn1.ObjectID.timeStampToken)) {
					log.debug("Polityka wymaga dodania przez weryfikatora znacznika czasu podpisu (SignatureTimeStampToken)");
					// A time stamp is added only if the signer has none, so verifying the same
					// signer again does not add a second token. timeStampFlag records that one was
					// added.
					if (null == SignatureAttributes.getUnsignedAttribute(signer, iaik.asn1.ObjectID.timeStampToken)) {
						SignatureAttributes.addSignatureTimeStamp(signer, policy, false, verifyProperties);
						timeStampFlag = true;
					} else {
						log.info("Znacznik czasu podpisu już istnieje");
					}
				} else {
					log.info("Brak obsługi atrybutu " + id + " w polityce podpisu");
				}
			}
		}
	}

    /**
     * Funkcja pobiera politykę podpisu wskazywaną przez atrybut signature-policy-identifier
     * @param signer     z którego ma być pobrana polityka
     * @return politykę podpisu
     * @throws CodingException
     * @throws UnknownHostException
     * @throws MalformedURLException
     * @throws IOException
     * @throws UniETSIException
     */
    protected SignaturePolicy fetchSignaturePolicy(Object signer) throws CodingException, UnknownHostException, MalformedURLException, IOException, UniETSIException {
        // Returns null when the signer has no policyId attribute, when its value is ASN.1 NULL (an
        // implied policy), or when no qualifier is a URI.
        SignaturePolicy policy = null;
        Attribute signPolicyIDAttr = null;

        if (signer instanceof SignerInfo)
            signPolicyIDAttr = ((SignerInfo) signer).getSignedAttribute(ObjectID.policyId);
        else if (signer instanceof CounterSignature)
            signPolicyIDAttr = ((CounterSignature) signer).getSignedAttribute(ObjectID.policyId);

        if (signPolicyIDAttr != null) {
            //pobierz z atrybutu identyfikator polityki podpisu
            AttributeValue av = signPolicyIDAttr.getAttributeValue();
            // An ASN.1 NULL policyId means the signature names no explicit policy. The BES check
            // in verify relies on this same test.
            if (av.toASN1Object().getValue() == null) {
                return null;
            }
            SignaturePolicyId spid = new SignaturePolicyId(av.toASN1Object());

            String key = null;
            byte[] sih = null;
            // Any failure to read the hash is turned into a CodingException that keeps the
            // original message and stack trace.
            try {
                sih = spid.getHashValue();
            } catch (Exception e) {
                CodingException ce = new CodingException(e.getMessage());
                ce.setStackTrace(e.getStackTrace());
                throw ce;
            }
            // The cache key is the hash taken from the signature, so two signatures naming the
            // same policy hash share one download.
            key = HexUtil.bytesToHex(sih);


            if (!policyCache.containsKey(key)) {
                //pobierz z serwera politykę i dodaj do cache
                Enumeration<ASN1Object> e = spid.getSigPolicyQualifiers().getComponents();
                // Only the first qualifier with the URI qualifier id is used. Qualifiers of any
                // other type are skipped.
                while (e.hasMoreElements()) {
                    SigPolicyQualifierInfo sqi = null;
                    try {
                        sqi = new SigPolicyQualifierInfo(e.nextElement());
                    } catch (Exception ex) {
                        CodingException ce = new CodingException(ex.getMessage());
                        ce.setStackTrace(ex.getStackTrace());
                        throw ce;
                    }
                    if (sqi.getSigPolicyQualifierId().equals(ObjectID.id_spq_ets_sqt_uri)) {
                        IA5String uri = sqi.getSPuri();
                        log.debug("Pobieranie polityki podpisu z: " + uri.getValue());

                        URL url = new URL((String) uri.getValue());
                        byte[] policyContent;

                        try {
                            // Any transport failure becomes SIGNATURE_POLICY_DOWNLOAD_ERROR with
                            // the URL as its argument.
                            policyContent = HttpTransport.doGET(url);
                        } catch (Exception ex) {
                            log.error("", ex);
                            throw new UniETSIException(ex, PKIErrorCode.SIGNATURE_POLICY_DOWNLOAD_ERROR, url.toString());
                        }
                        policy = new SignaturePolicy(new ASN1(policyContent).toASN1Object());


                        // porównanie hasza pobranej polityki z haszem wskazanym w atrybucie signature-policy-identifier
                        byte[] policyHash = policy.getSignPolicyHash();
                        // A downloaded policy is used only if its own hash equals the one in the
                        // signature; a mismatch throws and nothing is cached.
                        if (false == Arrays.equals(policyHash, sih)) {

                            throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOWNLOADED_POLICY_HASH_DIFFERENT);
                        }
                        // The hashes are equal at this point, so this key is the same as the
                        // lookup key above.
                        policyCache.put(HexUtil.bytesToHex(policyHash), policy);
                        return policy;
                    }
                }
            } else {
                //pobierz z cache
                policy = policyCache.get(key);
            }

        }
        return policy;
    }

	// Scans the unsigned attributes of the given type and returns the token with the earliest
	// generation time, or null if there is none. For example, tokens at 10:00 and 09:00 yield the
	// 09:00 one. On a tie the first token found is kept, because before is strict.
	protected TimeStampToken getTimeStampToken(Object signer, iaik.asn1.ObjectID attrObjectID) throws CodingException, CMSParsingException {
		TimeStampToken timeStampToken = null;

		Attribute[] attributes = null;


        if (signer instanceof SignerInfo) {
            SignerInfo sigInfo = ((SignerInfo) signer);
            attributes = sigInfo.getUnsignedAttributes();
        } else if (signer instanceof CounterSignature) {
            CounterSignature sigData = ((CounterSignature) signer);
            attributes = sigData.getUnsignedAttributes();
        } else {
            // Unlike the other helpers, which skip unknown signer types, this one throws for them.
            throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }

        Date timeStampGenTime = null; // wybierany jest najwcześniejszy znacznik
        TimeStampToken timeStampTokenTmp = null;
        if (attributes != null)
        for (Attribute attribute : attributes) {
            if (attribute.getType().equals(attrObjectID)) {
            	// Only the first value of each matching attribute is parsed as a token.
            	timeStampTokenTmp = new TimeStampToken(attribute.getAttributeValue().toASN1Object());
        		Date tstGenTime = timeStampTokenTmp.getTSTInfo().getGenTime();

                if (timeStampGenTime == null || tstGenTime.before(timeStampGenTime) ) {
                	timeStampGenTime = tstGenTime;
                	timeStampToken = timeStampTokenTmp;
                }
            }
        }


		return timeStampToken;
	}

	protected TimeStampToken getSignatureTimeStampToken(Object signer) throws CodingException, CMSParsingException {
		return getTimeStampToken(signer, SignatureTimeStampToken.oid);
	}

	// Returns null when the signer has no signature time stamp.
	protected Date getSignatureTimeStampDate(Object signer) throws CodingException, UniTSTException, NoSuchAlgorithmException, PKIException, IOException, CMSException {
		Date signTimeStamp = null;
		TimeStampToken signatureTimeStampToken = getSignatureTimeStampToken(signer);
		if (signatureTimeStampToken != null)
			signTimeStamp = signatureTimeStampToken.getTSTInfo().getGenTime();

		return signTimeStamp;
	}

	// Returns the earlier of the ESC and CertCRL time stamps, or whichever one exists, or null if
	// neither exists. When both times are equal the CertCRL token is returned.
	protected TimeStampToken getEscOrCrlTimeStamp(Object signer) throws CMSParsingException, CodingException {
		TimeStampToken escTimeStampToken = getTimeStampToken(signer, ObjectID.id_aa_ets_escTimeStamp);
		TimeStampToken crlTimeStampToken = getTimeStampToken(signer, ObjectID.id_aa_ets_certCRLTimestamp);
		TimeStampToken resultTimeStamp;

		if (escTimeStampToken == null) {
			resultTimeStamp = crlTimeStampToken;
		} else if (crlTimeStampToken == null) {
			resultTimeStamp = escTimeStampToken;
		} else if (escTimeStampToken.getTSTInfo().getGenTime().before(crlTimeStampToken.getTSTInfo().getGenTime())) {
			resultTimeStamp = escTimeStampToken;
		} else {
			resultTimeStamp = crlTimeStampToken;
		}
		return resultTimeStamp;
	}

	// Returns null when the signer has no archive time stamp. When there are several, the earliest
	// is used.
	protected Date getArchiveTimeStampDate(Object signer) throws CodingException, UniTSTException, NoSuchAlgorithmException, PKIException, IOException, CMSException {
		Date archTimeStamp = null;
		TimeStampToken archiveTimeStampToken = getArchiveTimeStamp(signer);
		if (archiveTimeStampToken != null)
			archTimeStamp = archiveTimeStampToken.getTSTInfo().getGenTime();

		return archTimeStamp;
	}

	protected TimeStampToken getArchiveTimeStamp(Object signer) throws CMSParsingException, CodingException {
		TimeStampToken archiveTST = getTimeStampToken(signer, ObjectID.id_aa_ets_archiveTimestamp);
		return archiveTST;
	}

	/**
	 * Weryfikuje certyfikaty CA ścieżki certyfikacji.
	 *
	 * @throws IOException
	 * @throws PKIException
	 * @throws InvalidKeyException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws SignatureException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CodingException
	 * @throws CMSException
	 */
	protected void ensureCertificateVerified(Object signer, SignaturePolicy policy,  boolean qualified, Date timeStampDate) throws IOException, PKIException, InvalidKeyException, CertificateException, KeyStoreException, SignatureException, NoSuchProviderException, NoSuchAlgorithmException, CodingException, CMSException {
		// weryfikacja ścieżki certyfikacji
		if (!valid) {
			// The valid flag lives in the superclass, so the path is verified at most once per
			// instance. valid is set only after every step below passes, so a failure leaves it
			// false.
			log.debug("Certyfikat podpisujący nie został jeszcze zweryfikowany");

			log.info("Budowanie ścieżki certyfikacji certyfikatu podpisującego");
			// The path is built for the certificate field held by the superclass, not for a
			// certificate taken from the signer argument.
			CertificationPath certPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certificate);

			log.info("Sprawdzenie statusu certyfikatu podpisującego sygnatury : " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate) + " na listach CRL i OCSP zgodnie z polityką podpisu");
			// The caution period check comes first, so path status is not checked before the
			// policy's waiting time has passed.
			checkCautionPeriod(signer, policy, timeStampDate);
			// Revocation data collected in the superclass fields is checked against the policy at
			// timeStampDate.
			SignaturePolicyChecker.verifyCertificationPath(policy, certPath, timeStampDate, certificates, crls, ocspResponses, this.qualified);

			log.debug("Sprawdzenie zgodności certyfikatu podpisującego z polityką podpisu");
			SignaturePolicyChecker.checkSigningCertificateTrust(policy, CertificateUtils.convert(certificate));

			valid = true;
		} else {
			log.debug("Certyfikat podpisujący został już zweryfikowany");
		}
	}

	// Does nothing when the policy defines no caution period. Otherwise a signed SigningTime
	// attribute is required, and the time from it to verifyTime must exceed the caution period.
	protected void checkCautionPeriod(Object signer, SignaturePolicy signPolicy, Date verifyTime) throws UniETSIException, PKIException, CodingException {
		log.debug("Sprawdzanie cautionPeriod");

		// weź z polityki i sprawdź
		DeltaTime cautionPeriodTTS = (new ETSIPolicyInfo(signPolicy)).getCautionPeriodTTS();
		if (cautionPeriodTTS != null) {
			Attribute signingTimeAttribute = null;

            if (signer instanceof SignerInfo) {
                signingTimeAttribute = ((SignerInfo) signer).getSignedAttribute(iaik.asn1.ObjectID.signingTime);
            } else if (signer instanceof CounterSignature) {
                signingTimeAttribute = ((CounterSignature) signer).getSignedAttribute(iaik.asn1.ObjectID.signingTime);
            }
            if (null == signingTimeAttribute) 
				throw new UniETSIException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY, "SigningTime");

			// The attribute value is cast to SigningTime, so the value must already be decoded as
			// that type.
			Date signingTime = ((SigningTime) signingTimeAttribute.getAttributeValue()).get();

			DeltaTime deltaTime = null;
			// A null verification time means the current time, as verify passes null.
			if (verifyTime == null)
				verifyTime = new Date();
            if (log.isDebugEnabled()) log.debug("Obliczanie wartości DeltaTime, signingTime=" + signingTime + ", verifyTime=" + verifyTime);
			deltaTime = DeltaTime.calculateDeltaTime(signingTime, verifyTime);

			if (log.isDebugEnabled()) log.debug("Weryfikacja DeltaTime, deltaTime=" + deltaTime + ", expectedDeltaTime=" + cautionPeriodTTS);
			// Only a compare result of 1 or more passes. A result of 0 or below, or a null delta,
			// throws with the signing time and the required period.
			if (deltaTime == null || DeltaTime.compare(deltaTime, cautionPeriodTTS) < 1) {
				throw new UniETSIException(PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED, DateFormatUtils.format(signingTime, "yyyy-MM-dd HH:mm:ss"), DateTimeUtil.formatDeltaTime(cautionPeriodTTS));
			}
			log.debug("Weryfikacja DeltaTime zakończona");

		}
	}


	/**
	 * Check list of this verifier (the same as getCheckList()).
	 */
	protected SigVerCheckList getTaskManager() {
		// Gives the superclass check list a name that matches its use, recording and requiring
		// task statuses.
		return getCheckList();
	}
}

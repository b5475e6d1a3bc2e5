/*
 * Hooks into an IAIK SignedDataStream pass, where every content byte written through this
 * listener's output is hashed with SHA-1, either into nothing or into the stream passed to
 * setOutputStream. When the stream reaches afterComputeSignature, either all top-level signers or
 * one signer chosen by a numeric id is verified through verifySignerInfo. That method resolves the
 * signer certificate, first from the CMS structure and then from the system certificate store. It
 * hands the running digest to a verifier from VerifierFactory, then recurses into
 * countersignatures and writes them back. Failures are stored in the inherited exception field and
 * rethrown as CMSException, so callers recover the original cause through getException.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.InvalidContentHashException;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;

/**
 * Listener związany za weryfikacją podpisu
 * Zapisuje pobrane dane na wyjście
 */
class SignatureVerificationListener extends AbstractSignatureListener {

	private static final Logger logger = LoggerFactory.getLogger(SignatureVerificationListener.class);



	/**
	 * The qualified flag, properties and data format are not used here directly; they are passed
	 * to VerifierFactory for every signer and countersigner verified.
	 */
	protected boolean qualified;
	protected VerifyProperties verifyProperties;
	protected ValidationDataFormat validationDataFormat;
	/**
	 * A blank value means every signer is verified. Otherwise the value must parse as an int,
	 * because it is passed to Integer.parseInt.
	 */
	protected String signatureId = null;
	private DigestOutputStream digestStream = null;
	/**
	 * One digest object is shared by every DigestOutputStream this listener creates and is passed
	 * to each verifier.verify call.
	 */
	private MessageDigest digest = null;

	public SignatureVerificationListener(boolean qualified, VerifyProperties verifyProperties, ValidationDataFormat validationDataFormat, String signatureId) throws NoSuchAlgorithmException {
		this.qualified = qualified;
		this.verifyProperties = verifyProperties;
	    this.validationDataFormat = validationDataFormat;
	    this.signatureId = signatureId;
	    // Throws NoSuchAlgorithmException when no provider offers SHA1, so the listener cannot
	    // exist without a digest.
	    this.digest = MessageDigest.getInstance("SHA1");
	    digestStream = new DigestOutputStream(new NullOutputStream(), digest);
	    // Calls the superclass directly, so the overriding setOutputStream is not triggered here.
	    // Content is hashed and discarded until a caller supplies its own stream.
	    super.setOutputStream(digestStream);
	}

	/* (non-Javadoc)
	 * @see iaik.cms.SDSEncodeListener#afterComputeSignature()
	 */
	@Override
	protected void afterComputeSignature(SignedDataStream sds) throws CMSException {
		logger.debug("Weryfikacja podpisów");
		// All-signers mode verifies each top-level signer with nestedVerify false, so their
		// countersignatures are verified too.
		if (StringUtils.isBlank(signatureId)) {
			// weryfikacja wszystkich podpisów
			logger.info("Weryfikacja wszystkich podpisów");
			try {
				SignerInfo[] signerInfos = sds.getSignerInfos();
				for (int i = 0; i < signerInfos.length; i++) {
					verifySignerInfo(sds, signerInfos[i], null, false);
				}
                // Runs only after every signer has verified without an exception.
                checkContentHashConsistency(signerInfos);
			}
			catch (Exception e) {
				// CMSException carries only the message, so the original exception is kept for
				// getException.
				exception = e;
				throw new CMSException("Błąd podczas weryfikacji podpisu: "+e.getMessage());
			}
		}
		else {
			logger.info("Weryfikacja podpisu o id = " + signatureId);
			logger.debug("Wyszukiwanie podpisującego o id = "+signatureId);
			// A non-numeric id raises NumberFormatException here, outside the try block. The
			// lookup can return a SignerInfo or a CounterSignature, and verifySignerInfo accepts
			// either.
			Object signer = UniETSIUtils.searchForSignById(sds, Integer.parseInt(signatureId));
			if (signer != null) {
				// weryfikacja wybranego podpisu
				try {
					// nestedVerify true means the chosen signature's own countersignatures are not
					// verified.
					verifySignerInfo(sds, signer, null, true);
				}
				catch (Exception e) {
					exception = e;
					throw new CMSException("Błąd podczas weryfikacji podpisu: "+e.getMessage());
				}
			}
			else {
				// The recorded exception carries the missing id as a PKI error code, while the
				// thrown exception is a plain IllegalArgumentException.
				exception = new UniETSIException(PKIErrorCode.UNI_ETSI_SPECIFIED_SIGNATURE_ID_NOT_FOUND, signatureId);
				throw new IllegalArgumentException("Brak podpisu o id = " + signatureId);
			}
		}
		logger.info("Weryfikacja zakończona");
	}

    /**
     * Sprawdza, czy wszystkie podpisy mają ten sam skrót treści i ten sam algorytm skrótu
     *
     * @param signerInfos
     */
    private void checkContentHashConsistency(SignerInfo[] signerInfos) throws CMSException {
        // The first signer with a non-null digest becomes the reference, and each later signer
        // must match both its digest bytes and its digest algorithm. With signers A (SHA-256), B
        // (SHA-256, same bytes) and C (SHA-1), the check passes for B and throws on C. An empty
        // array passes.
        byte[] firstDigest = null;
        AlgorithmID firstDigestAlg = null;
        for (int i = 0; i < signerInfos.length; i++) {
            SignerInfo si = signerInfos[i];
            if (firstDigest == null) {
                firstDigest = si.getDigest();
                firstDigestAlg = si.getDigestAlgorithm();
            }else {
                byte[] digest = si.getDigest();
                boolean same1 = Arrays.equals(firstDigest, digest);
                AlgorithmID digestAlgorithm = si.getDigestAlgorithm();
                boolean same2 = firstDigestAlg.equals(digestAlgorithm);
                if (!(same1 & same2)) {
                    throw new CMSException("Content hash in signature does not equals hash in first signature");
                }
            }
        }
    }

    /**
     * Weryfikacja wybranej sygnatury
     *
     * @param sds
     * @param signer
     * @param parent
     * @param nestedVerify
     * @throws UniCertificateStoreManagerException
     * @throws PKIException
     * @throws CertificateException
     * @throws SignatureException
     * @throws CodingException
     * @throws IOException
     * @throws CMSException
     * @throws NoSuchAlgorithmException
     */
    private void verifySignerInfo(SignedDataStream sds, Object signer, Object parent, boolean nestedVerify)
                                                                            throws UniCertificateStoreManagerException,
                                                                            PKIException,
                                                                            CertificateException,
                                                                            SignatureException,
                                                                            CodingException,
                                                                            IOException,
                                                                            CMSException,
                                                                            NoSuchAlgorithmException {
        // pobranie certyfikatu podpisującego (niezbędne do weryfikacji)
        logger.debug("Pobranie certyfikatu podpisującego");
        // The certificate is needed before any verification; lookup failure ends the method with
        // an exception.
        X509Certificate cert = null;
        try {
            if (signer instanceof SignerInfo) {
                cert = sds.getCertificate(((SignerInfo) signer).getSignerIdentifier());
            }
            else if (signer instanceof CounterSignature) {
                cert = sds.getCertificate(((CounterSignature) signer).getSignerIdentifier());
            }
            else {
                throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
            }
        }
        catch (CMSException e) {
            // bez certyfikatu nie da się przeprowadzić weryfikacji
            // nie znaleziono certyfikatu w strukturze CMS - próba pobrania z
            // certyfikatów systemowych
            UniCertificateStoreManager certManager = UniCertificateStoreManagerFactory.getInstance();
            java.security.cert.X509Certificate sysCert = null;
            if (signer instanceof SignerInfo) {
                sysCert = certManager.getCertificate(((SignerInfo) signer).getSignerIdentifier());
            }
            else if (signer instanceof CounterSignature) {
                sysCert = certManager.getCertificate(((CounterSignature) signer).getSignerIdentifier());
            }
            // If neither source has the certificate, the error code CERTIFICATE_NOT_FOUND carries
            // the signer identifier's text.
            if (null == sysCert) {
                if (signer instanceof SignerInfo) {
                    throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND,
                                               ((SignerInfo) signer).getSignerIdentifier().toString());
                }
                else if (signer instanceof CounterSignature) {
                    throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND,
                                               ((CounterSignature) signer).getSignerIdentifier().toString());
                }
                else {
                    throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
                }
            }
            else {
                // The store returns a JCA certificate; verifiers take the IAIK type, hence the
                // conversion.
                cert = CertificateUtils.convert(sysCert);
            }

        }

        // wybór weryfikatora
        AbstractCertificateVerifier verifier =
                VerifierFactory.createVerifier(validationDataFormat, verifyProperties, qualified);

        logger.info("Weryfikacja podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));


        // A parent is looked up by id only when none was passed in, that is for a top-level call
        // in single-id mode. Recursive countersignature calls pass their parent explicitly.
        if (parent == null && !StringUtils.isBlank(signatureId)) {
            parent = UniETSIUtils.searchForSignParentById(sds, Integer.parseInt(signatureId));
        }

        // With the debug property set, each verified signer's Base64 certificate overwrites the
        // same system property, so the last signer processed remains.
        if (BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.debug", "false"))) {
            // w trybie debug certyfikat weryfikowanego podpisu zapisywany jest
            // jako pl.pelritec.procertum.etsi.lastVerifiedSigner
            System.setProperty("pl.pelritec.procertum.etsi.lastVerifiedSigner", Base64.encode(cert.toByteArray()));
        }
        // weryfikacja sygnatury
        try {
            // The digest passed in holds the content hash accumulated through the listener's
            // stream.
            verifier.verify(sds, signer, parent, cert, digest);
        }
        catch (InvalidContentHashException e) {
            // All three failure types below map to the same integrity error code; the parameter is
            // the requested id, or "*" when all signers are being verified.
            logger.error("Negatywna weryfikacja integralności podpisu", e);
            throw new UniETSIVerifyException(e, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR,
                    StringUtils.isNotBlank(signatureId) ? signatureId : "*");
        }
    	catch (InvalidSignatureValueException e) {
            logger.error("Negatywna weryfikacja integralności podpisu", e);
            throw new UniETSIVerifyException(e, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR,
                    StringUtils.isNotBlank(signatureId) ? signatureId : "*");
        }
        catch (SignatureException e) {
            // przekształcenie błędu weryfikatora na błąd weryfikacji danych
            logger.error("Negatywna weryfikacja integralności podpisu", e);
            throw new UniETSIVerifyException(e, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR,
                    StringUtils.isNotBlank(signatureId) ? signatureId : "*");
        }
        
        logger.info("Weryfikacja sygnatury: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
                + " zakończona");

        // weryfikacja kontrasygnat
        if (!nestedVerify) {
            if (logger.isDebugEnabled())
                logger.debug("Weryfikacja kontrasygnat podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));

            // Only verified when nestedVerify is false, so single-id mode stops at the chosen
            // signature.
            Attribute[] countersigns = SignatureAttributes.getUnsignedAttributes(signer, iaik.asn1.ObjectID.countersignature);
            if ((countersigns != null) && (countersigns.length > 0)) {
                logger.debug("Podpis jest kontrasygnowany");
                for (int i = 0; i < countersigns.length; i++) {
                    CounterSignature counterSignature= (CounterSignature) countersigns[i].getAttributeValue();
                    X509Certificate counterSignatureCert = null;
                    iaik.cms.CertificateIdentifier signerIdentifier = counterSignature.getSignerIdentifier();
                    try {
                        // A KeyStoreException is only logged; the resulting null certificate is
                        // then reported as CERTIFICATE_NOT_FOUND.
                        counterSignatureCert = UniETSIUtils.getCertificate(sds, signerIdentifier);
                     }
                    catch (KeyStoreException e) {
                        logger.error("", e);
                    }
                    if (null == counterSignatureCert) {
                        throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, signerIdentifier.toString());
                    }
                    // Recursion passes the current signer as parent and nestedVerify false, so
                    // countersignatures at any depth are verified.
                    verifySignerInfo(sds, counterSignature, signer, false);
                    // Each verified countersignature is rewrapped into a fresh attribute in the
                    // same array position.
                    countersigns[i] = new Attribute(counterSignature);
                }
                // The signer's countersignature attributes are removed and replaced by the rebuilt
                // array. SignerInfo and CounterSignature need different removal calls.
                if (signer instanceof SignerInfo) {
                    SignerInfo si = (SignerInfo) signer;
                    si.removeUnSignedAttribute(iaik.asn1.ObjectID.countersignature);
                    si.addUnsignedAttributes(countersigns);
                }
                else if (signer instanceof CounterSignature) {
                    CounterSignature cs = (CounterSignature) signer;
                    SignatureAttributes.removeUnsignedAttributesOfType(cs, iaik.asn1.ObjectID.countersignature);
                    cs.addUnsignedAttributes(countersigns);
                }
            }
            else { 
                logger.debug("Podpis nie jest kontrasygnowany");
            }
        }
    }


	/**
	 * @see iaik.cms.SDSEncodeListener#beforeComputeSignature(iaik.cms.SignedDataStream)
	 */
	@Override
	protected void beforeComputeSignature(SignedDataStream sds) throws CMSException {
	}
	
	/**
	 * Wraps the caller's stream with the same digest object, so the content keeps being hashed
	 * while it is also written to the caller's stream. The wrapper around the discarding stream is
	 * dropped.
	 */
	@Override
	public void setOutputStream(OutputStream out) {
		digestStream = new DigestOutputStream(out, digest);
		super.setOutputStream(digestStream);
	}
	
	

}

/*
 * Verifies a CMS signature at the ES-T level on top of the parent verifier's checks, using a
 * signature timestamp as proof that the signature existed at an earlier time. verify runs the
 * parent checks, then either re-checks the signer certificate at the time of the earliest trusted
 * signature timestamp, or, when the current status is confirmed and the format is ES-T or higher,
 * adds a timestamp if none is trusted. findFirstTrustedTimeStamp picks that timestamp and records
 * its outcome in the shared check list, which verify reads and writes throughout.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

/**
 * Weryfikator, ktory dokonuje weryfikacji sygnatury dla formatu ES-T.
 */

class EsTimeStampVerifier extends ETSISignatureVerifier {

    /**
     * Obiekt do logowania
     */
    private static final Logger logger = LoggerFactory.getLogger(EsTimeStampVerifier.class);

    /** Passed as the qualified flag when the signer certificate is verified. */
    protected boolean checkAtCurrentTime = false;

    /**
     * Konstruktor
     *
     * @param qualified
     *            Czy weryfikowany jest podpis kwalifikowany
     * @param verifyProperties
     *            Właściwości weryfikacji
     */
    EsTimeStampVerifier(boolean qualified, VerifyProperties verifyProperties) {
        super(qualified, verifyProperties);
        // ES_T is the level this verifier checks; verify and timeStampSignature compare
        // dataFormat.getLevel() against it and against ES-X-L.
        this.dataFormat =  ValidationDataFormat.ES_T;
    }

    /**
     * Weryfikuje sygnaturę SignerInfo zawartą w strumieniu {@code signedDataStream}.
     * @param signedDataStream strumień zawierający podpisywane dane
     * @param signerInfo SignerInfo do zweryfikowania (SignerInfo lub CounterSignature)
     * @param prevSignerInfo poprzednia sygnatura
     * @param signerCertificate certyfikat podpisujący
     * @param digest skrót danych
     * @throws CertificateException
     * @throws CodingException
     * @throws IOException
     * @throws PKIException
     * @throws CMSException
     * @throws SignatureException
     */
    @Override
    public void verify(SignedDataStream signedDataStream, Object signerInfo, Object prevSignerInfo, X509Certificate signerCertificate, MessageDigest digest)
            throws CertificateException,
                   CodingException,
                   IOException,
                   PKIException,
                   CMSException,
                   SignatureException {

        // Holds an exception from the parent checks so it can be rethrown later; a PKIException is
        // kept as is and any other exception is wrapped in one.
        PKIException interruptedByException = null;
        // Registers the ES-T task in the check list; it is marked SUCCEEDED only after the signer
        // certificate has been re-checked at the timestamp time.
        getCheckList().putTasks(
                new SigVerTask[]{SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION}
                );
        try {
            super.verify(signedDataStream, signerInfo, prevSignerInfo, signerCertificate, digest);
        } catch (PKIException e) {
            interruptedByException = e;
        } catch (Exception e) {
            interruptedByException = new PKIException(e);
        }

        try {
            // The parent's integrity, policy-and-structure and path-building tasks must all have
            // succeeded; otherwise the captured exception is thrown, and a failure with no
            // exception becomes a RuntimeException wrapping the requirement failure.
            getCheckList().require(Status.SUCCEEDED,
                                   new SigVerTask[]{SigVerTask.INTEGRITY_VERIFICATION,
                                                    SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                                                    SigVerTask.SIGNER_CERT_PATH_BUILDING}
                                   );
        } catch (TaskStatusRequirementException e) {
            if (null == interruptedByException) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception",
                                           e);
            } else {
                throw interruptedByException;
            }
        }

        // Taken when the current-time status task is anything other than SUCCEEDED, including a
        // null status; here a captured exception is rethrown only when no trusted timestamp
        // exists, and in the other two branches it is not rethrown at all.
        if (false == Status.SUCCEEDED.equals(
                getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
            ) {
            /* Status certyfikatu na czas bieżący nie został potwierdzony - szukamy znacznika czasu */
            Date timeStampTime = getFirstTrustedSigningTime(signerInfo, null);
            // Without a trusted signature timestamp there is no earlier time at which to judge the
            // certificate, so the captured exception ends the check.
            if (null == timeStampTime) {
                throw interruptedByException;
            }
            /* Istnieje dowod istnienia klucza publicznego podpisujcego w czasie znacznika */
            try {
                // Re-checks the signer certificate as at the timestamp's generation time instead
                // of now; timeStampSignature makes the same call with a null time for the
                // current-time check.
                ensureCertificateVerified(signerInfo, policy, checkAtCurrentTime, timeStampTime);
                getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION,
                                       Status.SUCCEEDED);

            } catch (InvalidKeyException e) {
                // Each checked failure of the re-check is logged with the signer's subject and
                // serial number and wrapped as a UniETSIException with EXTERNAL_EXCEPTION.
                logger.error("Błąd podczas weryfikacji podpisu: " +
                              CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));
                throw new UniETSIException(e,
                                           PKIErrorCode.EXTERNAL_EXCEPTION,
                                           "InvalidKeyException");
            } catch (KeyStoreException e) {
                logger.error("Błąd podczas weryfikacji podpisu: " +
                              CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));
                throw new UniETSIException(e,
                                           PKIErrorCode.EXTERNAL_EXCEPTION,
                                           "InvalidKeyException");
            } catch (NoSuchProviderException e) {
                logger.error("Błąd podczas weryfikacji podpisu: " +
                              CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));
                throw new UniETSIException(e,
                                           PKIErrorCode.EXTERNAL_EXCEPTION,
                                           "InvalidKeyException");
            } catch (NoSuchAlgorithmException e) {
                logger.error("Błąd podczas weryfikacji podpisu: " +
                              CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));
                throw new UniETSIException(e,
                                           PKIErrorCode.EXTERNAL_EXCEPTION,
                                           "InvalidKeyException");
            }
        } else if (dataFormat.getLevel() < ValidationDataFormat.ES_T.getLevel()) {
            /* Weryfikowany format to ES-BES lub ES-EPES */
            return;
        } else {
            /* Weryfikowany format to ES-T lub nadformat */
            if (null == getFirstTrustedSigningTime(signerInfo, null)) {
                // Reached when the current status is confirmed but no signature timestamp is
                // trusted; a new timestamp is added so the signature reaches ES-T.
                logger.info("Oznaczanie czasem sygnatury: " +
                             CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));
                try {
                    timeStampSignature(signerInfo);
                } catch (UniETSIException e) {
                    // A UniETSIException passes through unchanged after logging; any other
                    // exception is wrapped with its class name as the detail.
                    logger.error("Błąd podczas weryfikacji podpisu: " +
                                  CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));
                    throw e;
                } catch (Exception e) {
                    logger.error("Błąd podczas weryfikacji podpisu: " +
                                  CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));
                    throw new UniETSIException(e,
                                               PKIErrorCode.EXTERNAL_EXCEPTION,
                                               e.getClass().getName());
                }
                // Called again for its side effects: with the newly added token it marks the TST
                // path tasks SUCCEEDED in the check list and logs the signing time; the returned
                // date is not used here.
                getFirstTrustedSigningTime(signerInfo, null);
                logger.info("Oznaczanie czasem sygnatury: " +
                             CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate) + 
                             " zakończone");
            }
        }
    }

    /**
     * Returns the trusted signature timestamp with the earliest generation time, or null. Tokens
     * are visited in attribute order, and one is verified only when it would become the new
     * candidate. Example: times 5 (trusted), 1 (fails) and 3 (trusted) give candidate 5, then 1 is
     * rejected, then 3 replaces 5, so 3 is returned. Equal times keep the first token because
     * before is strict.
     */
    protected TimeStampToken findFirstTrustedTimeStamp(Object signerInfo, Date previousTimeStampTime) {
        TimeStampToken retVal = null;
        Date gentime = null;
        Attribute[] unsignedAttributes = null;
        // Any other object leaves the attributes null, so null is returned without reaching
        // verifyTimeStampToken, which would reject such a type.
        if (signerInfo instanceof SignerInfo) {
            unsignedAttributes = ((SignerInfo) signerInfo).getUnsignedAttributes();
        } else if (signerInfo instanceof CounterSignature) {
            unsignedAttributes = ((CounterSignature) signerInfo).getUnsignedAttributes();
        }
        if (null != unsignedAttributes) {
            /* Znajdz zaufany znacznik czasu ze znacznikow czasu sygnatury */
            for (Attribute attribute : unsignedAttributes) {
                if (null == attribute) {
                    continue;
                }
                boolean foundOne = false;
                // Only signature-timestamp attributes are considered; other unsigned attributes
                // are skipped.
                if (SignatureTimeStampToken.oid.equals(attribute.getType())) {
                    if (foundOne) {
                        throw new RuntimeException("Podpisy z wieloma znacznikami czasu nie są " +
                                                   "aktualnie obsługiwane");
                    } else {
                        foundOne = true;
                        try {
                            SignatureTimeStampToken stst = (SignatureTimeStampToken)attribute.
                                                           getAttributeValue();
                            TimeStampToken tst = new TimeStampToken(stst.toASN1Object());
                            Date tstGentime = tst.getTSTInfo().getGenTime();
                            // A token replaces the current candidate only if its generation time
                            // is earlier, so it must be checked only when it would change the
                            // result.
                            if (null == gentime || tstGentime.before(gentime)) {
                                try {
                                    // A token becomes the candidate only after three checks pass
                                    // in order: its imprint and signature, its TSA certificate
                                    // against the policy, and that certificate itself as at
                                    // previousTimeStampTime.
                                    verifyTimeStampToken(tst, signerInfo);
                                    SignaturePolicyChecker.checkTimeStampCertificate(
                                        policy,
                                        false,
                                        tst
                                    );

                                    verifyTimeStampCertificate(
                                            UniTSTUtils.getSigningCertificate(
                                                    tst
                                            ),
                                            policy,
                                            false,
                                            previousTimeStampTime
                                    );
                                    retVal = tst;
                                    gentime = tstGentime;
                                } catch (UniETSIVerifyException e) {
                                    // A failed check only disqualifies this token, while runtime
                                    // exceptions are rethrown and stop the whole search.
                                    logger.debug("Znacznik czasu podpisu nie może być uznany za zaufany", e);
                                } catch (PKIException e) {
                                    logger.debug("Znacznik czasu podpisu nie może być uznany za zaufany", e);
                                } catch (RuntimeException e) {
                                    throw e;
                                } catch (Exception e) {
                                    logger.debug("Znacznik czasu podpisu nie może być uznany za zaufany", e);
                                }
                            }
                        } catch (CMSParsingException e) {
                            // A token that cannot be parsed is logged and skipped like an
                            // untrusted one.
                            logger.error("Błąd podczas znajdowania pierwszego zaufanego znacznika czasu podpisu", e);
                        } catch (CodingException e) {
                            logger.error("Błąd podczas znajdowania pierwszego zaufanego znacznika czasu podpisu", e);
                        }
                    }
                }
            }
        }
        if (null != retVal) {
            // The TSA certificate is fetched again only for the log line; failing to get it is
            // logged at debug level and leaves the result unchanged.
            java.security.cert.X509Certificate tsaCert = null;
            try {
                tsaCert = UniTSTUtils.getSigningCertificate(retVal);
            } catch (Exception ex) {
                logger.debug("", ex);
            }
            SigVerCheckList checkList = getCheckList();
            // A trusted token marks the timestamp's path-building and current-status tasks
            // SUCCEEDED, and every call that finds one repeats this.
            checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING, Status.SUCCEEDED);
            checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);
            logger.info(
                    "Znaleziono w podpisie najstarszy zaufany znacznik czasu z podpisu " +
                    "(cert TSA: " + ((null != tsaCert) ?
                                         CertificateInfoUtil.getSubjectAndSerialNumberString(tsaCert) :
                                         null) +
                    ")"
            );
        } else {
            /* Nie udalo sie znalezc znacznika czasu */
            logger.info(
                    "Nie znaleziono w podpisie zaufanego znacznika czasu z podpisu"
            );
        }
        return retVal;
    }

    /**
     * Zwraca czas podpisu odczytany z zaufanego znacznika czasu sygnatury.
     * 
     * @param signerInfo weryfikowana sygnatura (SignerInfo lub CounterSignature)
     * @param previousTimeStampTime data przekazywana do weryfikacji certyfikatu znacznika czasu
     *        (może być <code>null</code>)
     * @return czas ze znacznika czasu lub <code>null</code>, jeśli
     *         nie znaleziono zaufanego znacznika czasu
     */
    protected Date getFirstTrustedSigningTime(Object signerInfo, Date previousTimeStampTime) {
        // Returns the generation time of the token chosen by findFirstTrustedTimeStamp, so calling
        // it also updates the check list as that method does.
        Date retVal = null;
        TimeStampToken timeStampToken = findFirstTrustedTimeStamp(signerInfo, previousTimeStampTime);
        if (timeStampToken != null) {
            retVal = timeStampToken.getTSTInfo().getGenTime();
        }
        if (null != retVal) {
            logger.info(
                    "Pierwsza zaufany czas podpisu odczytany ze znacznika czasu: " + retVal
            );
        }
        return retVal;
    }

    /**
     * Weryfikuje SignatureTimeStamp
     * @param tst weryfikowany token
     * @param signInfo sygnatura (SignerInfo lub CounterSignature), której dotyczy znacznik
     * @throws UniETSIVerifyException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    private void verifyTimeStampToken(TimeStampToken tst, Object signInfo)
            throws UniETSIVerifyException, NoSuchAlgorithmException, IOException {
        // A signature timestamp's message imprint covers the signature value, so that value is
        // hashed with the imprint's algorithm and the two digests must match byte for byte.
        byte[] tstDigest = tst.getTSTInfo().getMessageImprint().getHashedMessage();
        byte[] computedDigest = null;
        byte[] signatureValue = null;
        if (signInfo instanceof SignerInfo) {
            signatureValue = ((SignerInfo)signInfo).getSignatureValue();
        } else if (signInfo instanceof CounterSignature) {
            signatureValue = ((CounterSignature)signInfo).getSignatureValue();
        } else {
            // IllegalArgumentException is a RuntimeException, so in findFirstTrustedTimeStamp it
            // would stop the search rather than skip the token.
            throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }
        computedDigest = Digest.digest(new ByteArrayInputStream(signatureValue),
                tst.getTSTInfo().getMessageImprint().getHashAlgorithm());
        if (false == Arrays.equals(tstDigest, computedDigest)) {
            logger.error(
                    "Błąd weryfikacji znacznika czasu SignatureTimeStamp. " +
                    "Skrót w znaczniku różni się od skrótu z danych"
            );
            // The error detail is built from the certificate field, not from the TSA certificate.
            throw new UniETSIVerifyException(
                    PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_TIME_STAMP_VALIDATION_FAILED,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
        }
        java.security.cert.X509Certificate tsaCert = null;
        try {
            // The TSA certificate is taken from the token, and any failure to get it counts as a
            // failed timestamp validation.
            tsaCert = UniTSTUtils.getSigningCertificate(tst);
        } catch (Exception e) {
            logger.error("", e);
            throw new UniETSIVerifyException(
                e,
                PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_TIME_STAMP_VALIDATION_FAILED,
                CertificateInfoUtil.getSubjectAndSerialNumberString(certificate)
            );
        }
        try {
            // Checks the token's own signature with the TSA certificate; a
            // TspVerificationException is reported with the same timestamp-validation error code.
            tst.verifyTimeStampToken(tsaCert);
        } catch (TspVerificationException ex) {
            logger.error(
                    "Błąd weryfikacji znacznika czasu SignatureTimeStamp. " +
                    "Naruszona integralność podpisu znacznika"
            );
            throw new UniETSIVerifyException(
                    ex,
                    PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_TIME_STAMP_VALIDATION_FAILED,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(certificate)
            );
        }
    }

    /**
     * Weryfikuje certyfikat podpisujący na czas bieżący (gdy poziom docelowy
     * nie obejmuje ES-X-L) i dodaje znacznik czasu sygnatury.
     * 
     * @param signerInfo weryfkowany podpis (SignerInfo lub CounterSignature)
     * @throws CodingException
     * @throws PKIException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws CMSException
     * @throws InvalidKeyException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws SignatureException
     * @throws NoSuchProviderException
     */
    protected void timeStampSignature(Object signerInfo)
            throws CodingException, PKIException, NoSuchAlgorithmException, IOException, 
            CMSException, InvalidKeyException, CertificateException, KeyStoreException, 
            SignatureException, NoSuchProviderException {
        // Below ES-X-L the signer certificate is checked at the current time, passing null as the
        // time, before a timestamp is added; at ES-X-L or above that check is left to a later
        // verification stage.
        if (dataFormat.getLevel() < ValidationDataFormat.ES_X_LONG_TYPE_1.getLevel()) {
            logger.debug("Poziom docelowy weryfikacji nie obejmuje ES-X-L. " +
                          "Przeprowadzamy weryfikację certyfikatu podpisującego na czas bieżący");
            // certyfikat podpisujący
            ensureCertificateVerified(signerInfo, policy, checkAtCurrentTime, null);
        } else {
            logger.debug("Poziom docelowy weryfikacji obejmuje ES-X-L. " +
                          "Weryfikacja certyfikatu podpisującego przeprowadzona zostanie " +
                          "na późniejszym etapie weryfikacji");
        }

        // Adds a signature timestamp for signerInfo under the policy and verification properties;
        // verify then reads it back with getFirstTrustedSigningTime.
        SignatureAttributes.addSignatureTimeStamp(signerInfo,
                                                  policy,
                                                  false,
                                                  verifyProperties);
    }
}

/*
 * Extends the XAdES-C verification to the XAdES-X level by checking, or adding when none is
 * present, a timestamp over the signature and its references (SigAndRefsTimeStamp, type 1) or over
 * the references only (RefsOnlyTimeStamp, type 2). Results go into the check list from
 * getCheckList(), which the parent class's checks also fill, and later steps read earlier task
 * statuses to decide whether to go on. An exception from the parent's checks is held while the
 * X-level tasks are recorded and is rethrown afterwards. When the signer's certificate path status
 * is confirmed neither now nor at the timestamp time, a verified SigAndRefsTimeStamp time can be
 * used to check the signer certificate at that earlier moment. The format given at construction
 * decides which timestamp kind is handled.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509StatusException;

class XAdesXSignatureVerifier extends XAdESCVerifier {
    protected final static Logger xLevelLogger = LoggerFactory.getLogger(XAdesXSignatureVerifier.class);

    /**
     * Adds a RefsOnlyTimeStamp to the signature in the document through SignatureUtil; XPath and
     * algorithm failures are each wrapped as EXTERNAL_EXCEPTION carrying the original exception's
     * class name.
     */
    private void addRefsOnlyTimeStamp(XMLSignaturePolicy policy,
                                      boolean checkPolicy, String uniqueSuffix) throws PKIException {
        try {
            xLevelLogger.debug("Tworzenie struktury XAdES-X (RefsOnlyTimeStamp) podpisu");

            SignatureUtil.addRefsOnlyTimeStamp(document, signature, uniqueSuffix, policy, checkPolicy, verifyProperties);
        } catch (XPathExpressionException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Same as addRefsOnlyTimeStamp but adds a SigAndRefsTimeStamp, with the same wrapping of the
     * three exception types.
     */
    private void addSigAndRefsTimeStamp(XMLSignaturePolicy policy,
                                        boolean checkPolicy, String uniqueSuffix) throws PKIException {
        try {
            xLevelLogger.debug("Tworzenie struktury XAdES-X (SignAndRefsTimeStamp) podpisu");
            SignatureUtil.addSigAndRefsTimeStamp(document, signature, uniqueSuffix, policy, checkPolicy, verifyProperties);
        } catch (XPathExpressionException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * The timestamp kind follows the format: type 1 adds a SigAndRefsTimeStamp, type 2 a
     * RefsOnlyTimeStamp, and any other format adds nothing. After an add returns without throwing,
     * the integrity and current tasks for that kind are both marked SUCCEEDED without validating
     * the new token.
     */
    private void addTimeStamp(XMLSignaturePolicy policy, boolean checkPolicy) throws PKIException {

        // The suffix is a hyphen followed by the 36-character UUID text, so each call hands
        // SignatureUtil a fresh value.
        String uniqueSuffix = "-" + UUID.randomUUID().toString();
        SigVerCheckList checkList = getCheckList();

        if (isXAdesXType1()) {
            addSigAndRefsTimeStamp(policy, checkPolicy, uniqueSuffix);
            checkList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            checkList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
        } else if (isXAdesXType2()) {
            addRefsOnlyTimeStamp(policy, checkPolicy, uniqueSuffix);
            checkList.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            checkList.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
        }
    }

    /**
     * Steps run in a fixed order: digest validation against validateContext, then the TSA
     * certificate against the policy trust trees, then the token itself at checkTST. The integrity
     * task is marked between the first and second steps, so it stays recorded even if a later step
     * fails. X.509 status errors are rethrown as UniXAdESVerifyException keeping their code and
     * parameters, and XMLSignatureException becomes a PKIException.
     */
    protected void verifyRefsOnlyTimeStamp(RefsOnlyTimeStamp refsOnlyTimeStamp, XMLSignaturePolicy policy,
                                           boolean checkPolicy, Date checkTST)
        throws IOException, UniXAdESVerifyException, PKIException {

        xLevelLogger.debug("Weryfikacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId() +
                " sygnatury id: " + signature.getId() + "; czas weryfikacji: " + checkTST);
        SigVerCheckList checkList = getCheckList();

        try {
            xLevelLogger.debug("Walidacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId()
                    + " sygnatury id: " + signature.getId());

            // A failed validation throws at once with both the signature id and the timestamp id,
            // so no task is marked and the trust checks are skipped.
            if (!refsOnlyTimeStamp.validate(validateContext)) {

                xLevelLogger.debug("Walidacja elementu RefsOnlyTimeStamp id: "
                        + refsOnlyTimeStamp.getId() + " sygnatury id: " + signature.getId() + " nieudana");

                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_REFS_ONLY_TIME_STAMP_VALIDATION_FAILED,
                        signature.getId(), refsOnlyTimeStamp.getId());
            }

            checkList.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            xLevelLogger.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");

            XAdESPolicyVerifier.checkCertificateTrustTrees(policy,
                    refsOnlyTimeStamp.getTimeStampToken().getTSACertificate(), false);

            verifyTimeStamp(refsOnlyTimeStamp, policy, checkPolicy, checkTST);
        } catch (XMLSignatureException e1) {
            throw new PKIException(e1, PKIErrorCode.EXTERNAL_EXCEPTION, e1.getClass().getName());
        } catch (UniX509StatusException e) {
            throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }
        xLevelLogger.debug("Walidacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId()
                + " sygnatury id: " + signature.getId() + " zakończona");
        xLevelLogger.debug("Weryfikacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId()
                + " sygnatury id: " + signature.getId() + " zakończona");
    }

    /**
     * Follows the same order and exception mapping as verifyRefsOnlyTimeStamp, but records the
     * SigAndRefs integrity task.
     */
    protected void verifySigAndRefsTimeStamp(SigAndRefsTimeStamp sigAndRefsTimeStamp, XMLSignaturePolicy policy,
                                             boolean checkPolicy, Date checkTST)
        throws IOException, UniXAdESVerifyException, PKIException {

        xLevelLogger.debug("Weryfikacja elementu SigAndRefsTimeStamp id: " + sigAndRefsTimeStamp.getId()
                + " sygnatury id: " + signature.getId() + "; czas weryfikacji: " + checkTST);
        SigVerCheckList checkList = getCheckList();

        try {
            xLevelLogger.debug("Walidacja elementu SigAndRefsTimeStamp id: " + sigAndRefsTimeStamp.getId()
                    + " sygnatury id: " + signature.getId());

            if (!sigAndRefsTimeStamp.validate(validateContext)) {

                xLevelLogger.debug("Walidacja elementu SigAndRefsTimeStamp id: "
                        + sigAndRefsTimeStamp.getId() + " sygnatury id: " + signature.getId() + " nieudana");

                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_SIG_AND_REFS_TIME_STAMP_VALIDATION_FAILED,
                        signature.getId(), sigAndRefsTimeStamp.getId());
            }
            checkList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            xLevelLogger.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");

            XAdESPolicyVerifier.checkCertificateTrustTrees(policy,
                    sigAndRefsTimeStamp.getTimeStampToken().getTSACertificate(), false);

            // Here the token check is called with false for the policy flag, not with
            // checkPolicy.
            verifyTimeStamp(sigAndRefsTimeStamp, policy, false, checkTST);
        } catch (XMLSignatureException e1) {
            throw new PKIException(e1, PKIErrorCode.EXTERNAL_EXCEPTION, e1.getClass().getName());
        } catch (UniX509StatusException e) {
            throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }

        xLevelLogger.debug("Walidacja elementu SigAndRefsTimeStamp id: " + sigAndRefsTimeStamp.getId()
                + " sygnatury id: " + signature.getId() + " zakończona");
        xLevelLogger.debug("Weryfikacja elementu SigAndRefsTimeStamp id: " + sigAndRefsTimeStamp.getId()
                + " sygnatury id: " + signature.getId() + " na czas " + checkTST + " zakończona");
    }

    /**
     * Returns the time from the signature's SigAndRefsTimeStamp only when that timestamp exists,
     * passes verifySigAndRefsTimeStamp and carries a token. Verification errors are caught and
     * logged at debug level only, so callers get null for a missing, unverifiable or tokenless
     * timestamp and must treat null as no usable time. A successful verification also marks the
     * SigAndRefs integrity task as a side effect.
     */
    protected Date getTimeStampTime(XAdESSignature xSignature, Date checkTST, XMLSignaturePolicy policy,
                                    boolean checkPolicy) {

        Date timeStampTime = null;
        SigAndRefsTimeStamp sigAndRefsTimeStamp = SignatureUtil.getSigAndRefsTimeStamp(xSignature);

        try {
            if (null != sigAndRefsTimeStamp) {

                // If this throws, the token is never read and timeStampTime keeps its initial
                // null.
                verifySigAndRefsTimeStamp(sigAndRefsTimeStamp, policy, checkPolicy, checkTST);

                TimeStampToken timeStampToken = sigAndRefsTimeStamp.getTimeStampToken();
                if (null != timeStampToken) {
                    timeStampTime = timeStampToken.getTime();
                }
            }
        } catch (UniXAdESVerifyException e) {
            if (xLevelLogger.isDebugEnabled()) {
                xLevelLogger.debug("Znacznik czasu 'id_aa_ets_escTimeStamp' nie jest zaufany lub ważny", e);
            }
        } catch (IOException e) {
            if (xLevelLogger.isDebugEnabled()) {
                xLevelLogger.debug("Znacznik czasu 'id_aa_ets_escTimeStamp' nie jest zaufany lub ważny", e);
            }
        } catch (PKIException e) {
            if (xLevelLogger.isDebugEnabled()) {
                xLevelLogger.debug("Znacznik czasu 'id_aa_ets_escTimeStamp' nie jest zaufany lub ważny", e);
            }
        }

        if (xLevelLogger.isDebugEnabled()) {
            xLevelLogger.debug("Pierwszy ważny czas ze znacznika 'id_aa_ets_escTimeStamp': " + timeStampTime);
        }

        return timeStampTime;
    }

    /**
     * Fail-fast pass: the first timestamp that fails propagates its exception and the remaining
     * ones are not checked. Each timestamp is verified with a null check time, and each success
     * marks the current-verification task for its kind.
     */
    private void verifyAllTimeStamps(Element signElement, List<XMLStructure> timeStamps, XMLSignaturePolicy policy,
                                     boolean checkPolicy)
        throws IOException, UniXAdESVerifyException, PKIException {

        xLevelLogger.debug("Weryfikacja wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + signature.getId());
        SigVerCheckList checkList = getCheckList();

        // Elements that are neither RefsOnlyTimeStamp nor SigAndRefsTimeStamp are passed over
        // without any check.
        for (XMLStructure xmlStructure : timeStamps) {

            if ((xmlStructure instanceof iaik.xml.crypto.xades.RefsOnlyTimeStamp)) {
                verifyRefsOnlyTimeStamp((iaik.xml.crypto.xades.RefsOnlyTimeStamp) xmlStructure, policy, checkPolicy, null);
                checkList.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
            } else if ((xmlStructure instanceof iaik.xml.crypto.xades.SigAndRefsTimeStamp)) {
                verifySigAndRefsTimeStamp((iaik.xml.crypto.xades.SigAndRefsTimeStamp) xmlStructure, policy, checkPolicy, null);
                checkList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
            }
        }

        xLevelLogger.debug("Weryfikacja wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + signature.getId() + " zakończona");
    }

    /**
     * Lenient pass: IOException and PKIException are caught per timestamp and only logged, so one
     * bad timestamp does not stop the others. A failed kind leaves its current-verification task
     * at whatever status it had before.
     */
    private void verifyAllTimeStampsQuietly(Element signElement, List<XMLStructure> timeStamps, XMLSignaturePolicy policy,
                                            boolean checkPolicy) {

        xLevelLogger.debug("Weryfikacja wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + signature.getId());
        SigVerCheckList checkList = getCheckList();

        for (XMLStructure xmlStructure : timeStamps) {

            if ((xmlStructure instanceof iaik.xml.crypto.xades.RefsOnlyTimeStamp)) {

                try {
                    verifyRefsOnlyTimeStamp((iaik.xml.crypto.xades.RefsOnlyTimeStamp) xmlStructure, policy, checkPolicy, null);
                    checkList.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
                } catch (IOException e) {
                    xLevelLogger.debug("Znacznik RefsOnlyTimeStamp nie może być zaufany na czas bieżący");
                } catch (PKIException e) {
                    xLevelLogger.debug("Znacznik RefsOnlyTimeStamp nie może być zaufany na czas bieżący");
                }
            } else if ((xmlStructure instanceof iaik.xml.crypto.xades.SigAndRefsTimeStamp)) {

                try {
                    verifySigAndRefsTimeStamp((iaik.xml.crypto.xades.SigAndRefsTimeStamp) xmlStructure, policy, checkPolicy, null);
                    checkList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
                } catch (IOException e) {
                    xLevelLogger.debug("Znacznik SigAndRefsTimeStamp nie może być zaufany na czas bieżący");
                } catch (PKIException e) {
                    xLevelLogger.debug("Znacznik SigAndRefsTimeStamp nie może być zaufany na czas bieżący");
                }
            }
        }

        xLevelLogger.debug("Weryfikacja wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + signature.getId() + " zakończona");
    }

    /**
     * Order of work: run the parent checks and hold any exception; require the basic signer tasks;
     * collect both timestamp kinds; if the signer path status is unconfirmed, try the
     * timestamp-time fallback and rethrow; skip formats without X data and countersignatures;
     * require the signature timestamp tasks; then verify the existing X timestamps or add one;
     * finally rethrow the held exception.
     */
    @Override
    protected void verifySignatureElement(Element signElement, boolean isCounterSignature,
                                          XMLSignaturePolicy policy, boolean checkPolicy)
        throws IOException, UniXAdESVerifyException, PKIException {

        SigVerCheckList checkList = getCheckList();

        // The three X-level tasks are put into the check list before the parent's checks run.
        checkList.putTasks(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION,
                SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION,
                SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION);

        // Any parent failure is held, and a non-PKIException is wrapped, so the X-level checks can
        // still record their task statuses before it is rethrown.
        PKIException pkiException = null;
        try {
            super.verifySignatureElement(signElement, isCounterSignature, policy, checkPolicy);
        } catch (PKIException pkiE) {
            pkiException = pkiE;
        } catch (Exception e) {
            pkiException = new PKIException(e);
        }

        // If a required task did not succeed, the held exception is rethrown; if the parent
        // finished without throwing, the check list and the exceptions disagree and a
        // RuntimeException is raised instead.
        try {
            //w przypadku błędu w poprzedzających zadaniach na liście nie powinno się zaświecić
            //żadne zadanie poniższe - dlatego należy sprawdzić
            checkList.require(Status.SUCCEEDED,
                    SigVerTask.INTEGRITY_VERIFICATION,
                    SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                    SigVerTask.SIGNER_CERT_PATH_BUILDING);
        } catch (TaskStatusRequirementException e) {
            if (null == pkiException) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            } else {
                throw pkiException;
            }
        }

        // Either property lookup may return null. The merged list feeds the lenient pass, while
        // the two lists are kept apart for the per-type steps further down.
        List<XMLStructure> escTimeStamps = SignatureUtil.getUnsignedPropertyValues(signature,
                ObjectID.id_aa_ets_escTimeStamp);
        List<XMLStructure> certCRLTimeStamps = SignatureUtil.getUnsignedPropertyValues(signature,
                ObjectID.id_aa_ets_certCRLTimestamp);

        List<XMLStructure> timeStamps = new ArrayList<XMLStructure>();
        if (null != escTimeStamps) {
            timeStamps.addAll(escTimeStamps);
        }
        if (null != certCRLTimeStamps) {
            timeStamps.addAll(certCRLTimeStamps);
        }

        // The branch is entered only when neither signer-path status task is SUCCEEDED, e.g. the
        // current-time check failed and the timestamp-time check was never marked.
        if (false == Status.SUCCEEDED.equals(
                getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
                && false == Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))) {

            // Status ścieżki certyfikacji podpisującego nie został potwierdzony
            // ani na czas bieżący, ani na czas znacznika czasu

            //weryfikacja znaczników bez przerywania na błędach
            verifyAllTimeStampsQuietly(signElement, timeStamps, policy, checkPolicy);

            // Going on requires all four parts: the signature timestamp's path is not confirmed at
            // the current time, while its integrity, its path building and the SigAndRefs current
            // verification all succeeded. If any part fails, the held exception is rethrown here.
            if (
                (false == Status.SUCCEEDED.equals(
                        checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION)))

                //weryfikacja integralności TST musi być udana
                && (true == Status.SUCCEEDED.equals(
                        checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION)))

                //ścieżka certyfikacji TST musi być zbudowana
                && (true == Status.SUCCEEDED.equals(
                        checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING)))

                //znacznik SigAndRefsTimeStamp musi być zweryfikowany na czas bieżący
                && (true == Status.SUCCEEDED.equals(
                        checkList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION)))
                ) {
            } else {
                throw pkiException;
            }

            //czas ze znacznika SigAndRefsTimeStamp
            Date d = getTimeStampTime(signature, null, policy, checkPolicy);
            // Two stages narrow the time: d is first the verified SigAndRefsTimeStamp time, then
            // getFirstValidTime turns it into the time used for the signer check. A null at either
            // stage skips the later tasks without marking them.
            if (null != d) {
                checkList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
                //czas należy uwzględnić w weryfikacji podpisu
                d = getFirstValidTime(signature, d, policy, checkPolicy);
                if (null != d) {
                    checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
                    //weryfikacja certyfikatu podpisującego na wyznaczony czas
                    verifySigningCertificate(policy, checkPolicy, d);
                    checkList.putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
                }
            }

            // Even when the fallback succeeds, the held exception is rethrown here, so the
            // fallback's outcome shows only in the task statuses it recorded.
            throw pkiException;
        }

        // Formats other than the X types have no X-level timestamp to check or add, so the method
        // ends, rethrowing any held exception.
        if (!(isXAdesXType1() || isXAdesXType2())) {
            if (null == pkiException) {
                return;
            } else {
                throw pkiException;
            }
        }

        // Countersignatures stop here; a lower-level error is rethrown for them.
        if (isCounterSignature) {
            xLevelLogger.debug("Weryfikowana sygnatura jest kontrasygnatą. Na poziomie XAdES-X nie dodajemy żadnych atrybutów");
            if (null != pkiException) {
                throw pkiException;
            }
            return;
        }

        // Before any X timestamp is verified or added, the signature timestamp's path building and
        // integrity and the certificate and revocation references must have succeeded. A failure
        // follows the same rethrow-or-RuntimeException rule as the first requirement check.
        try {
            checkList.require(Status.SUCCEEDED,
                    SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING,
                    SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION,
                    SigVerTask.CERT_AND_REV_REFS_OK);
        } catch (TaskStatusRequirementException e) {
            if (null == pkiException) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            } else {
                throw pkiException;
            }
        }

        // Type 1 looks only at escTimeStamps and type 2 only at certCRLTimeStamps; a missing or
        // empty list leads to adding a new timestamp instead. This verification is fail-fast,
        // unlike the lenient pass in the fallback branch.
        if (isXAdesXType1()) {
            if (null != escTimeStamps && escTimeStamps.size() > 0) {
                verifyAllTimeStamps(signElement, escTimeStamps, policy, checkPolicy);
            } else {
                addTimeStamp(policy, checkPolicy);
            }
        } else if (isXAdesXType2()) {
            if (null != certCRLTimeStamps && certCRLTimeStamps.size() > 0) {
                verifyAllTimeStamps(signElement, certCRLTimeStamps, policy, checkPolicy);
            } else {
                addTimeStamp(policy, checkPolicy);
            }
        }

        // The held exception is rethrown only after the X-level timestamps have been verified or
        // added, so their task statuses are recorded even when a parent check failed.
        if (null != pkiException) {
            throw pkiException;
        }
    }

    /**
     * Type 1 covers both the X and the X-L variant of the type 1 format; isXAdesXType2 does the
     * same for type 2.
     */
    private boolean isXAdesXType1() {
        return ValidationDataFormat.XADES_X_TYPE_1.equals(validationDataFormat)
                || ValidationDataFormat.XADES_X_LONG_TYPE_1.equals(validationDataFormat);
    }

    private boolean isXAdesXType2() {
        return ValidationDataFormat.XADES_X_TYPE_2.equals(validationDataFormat)
                || ValidationDataFormat.XADES_X_LONG_TYPE_2.equals(validationDataFormat);
    }

    /**
     * isXAdesXType1 and isXAdesXType2 read validationDataFormat, which is assigned here after the
     * superclass constructor returns.
     */
    public XAdesXSignatureVerifier(InputStream contentInputStream, VerifyProperties verifyProperties, ValidationDataFormat validationDataFormat) throws IOException, PKIException {
        super(contentInputStream, verifyProperties, validationDataFormat);
        this.validationDataFormat = validationDataFormat;
    }
}

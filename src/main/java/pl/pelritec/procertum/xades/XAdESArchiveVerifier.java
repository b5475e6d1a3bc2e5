/*
 * Verifies signatures at the XAdES-A level and, for that format, adds a new archive timestamp to
 * the signature. verifySignatureElement first runs the inherited lower-level checks, keeps any
 * exception they throw for later, and reads the shared check list to pick one of two paths. If the
 * signer's certificate path was already confirmed at some time, it only adds the archive
 * structure. Otherwise it falls back on the archive timestamps already in the signature. It
 * verifies them as a chain, re-verifies the older timestamps at archive time, validates
 * certificate and revocation values at times derived from what succeeded, and then adds the
 * structure. The document, signature, validate context, properties and format it uses are
 * inherited fields.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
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

/**
 * Klasa dokonuje weryfikacji formatu podpisów komputerowych zgodnych z USC XAdES-A
 * 
 */
class XAdESArchiveVerifier extends XAdESXLVerifier {

    private static final Logger logger = LoggerFactory.getLogger(XAdESArchiveVerifier.class);

    /**
     * Uzupełnia strukturę podpisu aby była zgodna z USC XAdES-A
     * @param policy wymagana polityka wykorzystywana podczas weryfikacji.
     * @param checkPolicyTimeStamp
     * @param baseURI
     * @param deref
     * @throws PKIException
     */
    private void addArchiveStructure(XMLSignaturePolicy policy, boolean checkPolicyTimeStamp, String baseURI, URIDereferencer deref) throws PKIException {
        
        // A new random suffix is built on every call, so two archive structures added in one run
        // never get the same suffix; it is passed on unchanged to
        // SignatureUtil.addArchiveTimeStamp.
        String suffix = "-" + UUID.randomUUID().toString();
        
        try {
            logger.debug("Tworzenie struktury XAdES-A podpisu");
            // The inherited document, signature and verifyProperties go in together with the
            // caller's policy settings, base URI and dereferencer.
            SignatureUtil.addArchiveTimeStamp(document, signature, suffix, policy, checkPolicyTimeStamp, baseURI, deref, verifyProperties);
            
        } catch (XPathExpressionException e) {
            // Each of the three checked exceptions is rethrown as a PKIException with
            // EXTERNAL_EXCEPTION and the exception's class name, so callers deal with a single
            // exception type.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }        
    }

    /**
     * Weryfikuje pojedynczy archiwalny znacznik czasu na zgodność z USC XAdES-A.
     * @param vc kontekst zawierający informacje o dokumencie XML i żądaniu weryfikacji
     * @param at weryfikowany znacznik
     * @param newest czas, na który wykonywana jest weryfikacja; null oznacza czas bieżący
     * @throws PKIException
     */
    private void verifyArchiveTimeStamp(DOMValidateContext vc, ArchiveTimeStamp at, XMLSignaturePolicy policy,
            boolean checkPolicyTimeStamp, Date newest) throws PKIException, IOException { 
        logger.debug("Weryfikacja elementu ArchiveTimeStamp id: " + at.getId() + " sygnatury id: " + signature.getId() +
                ". Weryfikacja na: " + (null == newest ? "czas bieżący" : newest.toString()) + "");
        try {
            // walidacja
            logger.debug("Walidacja elementu ArchiveTimeStamp id: " + at.getId() + " sygnatury id: " + signature.getId());
            // A false result from validate, as opposed to an exception, becomes a
            // UniXAdESVerifyException that carries both the signature id and the timestamp id.
            boolean validity = at.validate(vc);
            if (false == validity) {
                logger.debug("Walidacja elementu ArchiveTimeStamp id: " + at.getId() + " sygnatury id: " + signature.getId() + " nieudana");
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_ARCHIVE_TIME_STAMP_VALIDATION_FAILED, signature.getId(), at.getId());
            }
            // weryfikacja certyfikatu wystawcy znacznika czasu względem polityki
            logger.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
            // The TSA certificate is checked against the policy's trust trees before the token is
            // verified at the time given by newest.
            X509Certificate cert = at.getTimeStampToken().getTSACertificate();
            XAdESPolicyVerifier.checkCertificateTrustTrees(policy, cert, false);
            
            // weryfikacja samego znacznika czasu
            verifyTimeStamp(at, policy, false, newest); 
            
        } catch (XMLSignatureException e) {
            // Only XMLSignatureException, which comes from validate, is wrapped here. PKIException
            // and IOException from the later checks propagate unchanged.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } 
        logger.debug("Walidacja elementu ArchiveTimeStamp id: " + at.getId() + " sygnatury id: " + signature.getId() + " zakończona");
    }

    /**
     * Weryfikuje wszystkie archiwalne znaczniki czasu podpisu; każdy znacznik jest
     * weryfikowany na czas następnego, ostatni na czas bieżący
     * @param doc dokument XML
     * @param list lista archiwalnych znaczników czasu podpisu
     * @throws PKIException
     */
    private void verifyAllTimeStamps(Element doc, List<ArchiveTimeStamp> list, XMLSignaturePolicy policy, 
                                            boolean checkPolicyTimeStamp) throws UniXAdESVerifyException, PKIException, IOException {
        logger.debug("Weryfikacja wszystkich elementów ArchiveTimeStamp sygnatury id: " + signature.getId());
        // Each timestamp is verified at the time of the one that follows it in list order, so the
        // result depends on the order getArchiveTimeStamps returns. With A0, A1, A2, A0 is checked
        // at A1's time, A1 at A2's time, and A2 with null, meaning the current time. An empty list
        // does nothing.
        for (int i = 0; i < list.size(); i++) {
            if (list.size() == i + 1) {
                verifyArchiveTimeStamp(validateContext, list.get(i), policy, checkPolicyTimeStamp, null);
            } else {
                verifyArchiveTimeStamp(validateContext, list.get(i), policy, checkPolicyTimeStamp, list.get(i + 1).getTimeStampToken().getTime());
            }
        }
        logger.debug("Weryfikacja wszystkich elementów ArchiveTimeStamp sygnatury id: " + signature.getId() + " zakończona");
    }

    /**
     * Weryfikuje wszystkie znaczniki czasu zawarte w niepodpisanej (unsigned) kolekcji właściwości podpisu
     * @param policy wymagana polityka
     * @param checkPolicyTimeStamp
     * @param newest czas, na który wykonywana jest weryfikacja
     * @throws PKIException
     */
    private void verifySignatureTimeStamps(XMLSignaturePolicy policy, 
            boolean checkPolicyTimeStamp, Date newest) throws IOException, UniXAdESVerifyException, PKIException {
        try {
            // Every unsigned signature timestamp is read, not just one. The loop stops at the
            // first one that fails the trust-tree check or verifyTimeStamp, so later entries are
            // then left unchecked.
            List<SignatureTimeStamp> list = SignatureUtil.getUnsignedPropertyValues(signature, ObjectID.timeStampToken);
            for (SignatureTimeStamp at : list) {
                XAdESPolicyVerifier.checkCertificateTrustTrees(policy, at.getTimeStampToken().getTSACertificate(), false);
                verifyTimeStamp(at, policy, false, newest);
            }
        } catch (UniX509StatusException ex) {
            // A certificate status failure is turned into a UniXAdESVerifyException, keeping its
            // error code and parameters.
            throw new UniXAdESVerifyException(ex, ex.getErrorCode(), ex.getErrorCodeParams());
        }
    }

    /**
     * {@inheritDoc}<br/>     
     * 
     * Metoda wykonuje:
     *  <ul>  
     *  <li>weryfikację wszystkich archiwalnych znaczników czasu, gdy ścieżka certyfikatu
     *      podpisującego nie została pozytywnie zweryfikowana na wcześniejszych poziomach</li>
     *  <li>weryfikację znaczników sig-and-refs i refs-only oraz znaczników czasu podpisu
     *      na czas archiwalnego znacznika czasu</li>
     *  <li>weryfikację wartości certyfikatów i informacji o unieważnieniu</li>
     *  </ul>    
     * Dla formatu XAdES-A (poza kontrasygnatami) dodaje archiwalny znacznik czasu.
     */
    @Override
    protected void verifySignatureElement(Element sigNode, boolean counterSignature, 
                XMLSignaturePolicy policy, boolean checkPolicyTimeStamp) throws IOException, 
                UniXAdESVerifyException, PKIException  {
        
        // These four tasks are the only ones this method marks SUCCEEDED, or reads after setting
        // them. The check list is read after the parent call to see which lower-level tasks
        // succeeded.
        SigVerCheckList checkList = getCheckList();
        checkList.putTasks(new SigVerTask[] { 
                SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
                SigVerTask.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
                SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION,
                SigVerTask.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
        });
        
        // Lower-level failures are held here instead of being thrown at once. This lets the
        // archive timestamp path still run when the lower levels failed only on time-dependent
        // checks. Later branches rethrow this exception where they give up.
        PKIException deferredAdesException = null;
        
        try {
            super.verifySignatureElement(sigNode, counterSignature, policy, checkPolicyTimeStamp);
        } catch (PKIException ex) {
            deferredAdesException = ex;
        } catch (Exception ex) {
            // Any exception that is not a PKIException is wrapped, so the deferred value always
            // has one type.
            deferredAdesException = new PKIException(ex);
        }
                
        // dalsza weryfikacja wymaga poprawnej integralności, struktury i zbudowanej ścieżki certyfikatu podpisującego
        try {
            // Integrity, policy and structure, and signer path building are hard prerequisites. If
            // any of them did not succeed, the deferred exception is thrown. If nothing was thrown
            // but a task still failed, a RuntimeException reports that the check list and the
            // exceptions disagree.
            checkList.require(Status.SUCCEEDED, new SigVerTask[] {
                  SigVerTask.INTEGRITY_VERIFICATION,
                  SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                  SigVerTask.SIGNER_CERT_PATH_BUILDING,
            });
        } catch (TaskStatusRequirementException ex) {
            if (null == deferredAdesException) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", ex);
            }
            throw deferredAdesException;
        }
        
        List<ArchiveTimeStamp> atsl = null;
        ArchiveTimeStamp ats = null;
        SigAndRefsTimeStamp srts = null;
        RefsOnlyTimeStamp rts = null;
        
        // If any of the three signer path status checks succeeded, the signature was already
        // confirmed without archive timestamps. The existing archive timestamps are then not
        // examined, and this level can at most add a new one.
        if (true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)) 
                || true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION)) 
                || true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION))) {
                        
            // For formats below XADES_A nothing is added. The method ends here and rethrows a
            // deferred exception if there is one.
            if (ValidationDataFormat.XADES_A.equals(validationDataFormat) == false) {
                
                if (null != deferredAdesException) {
                    throw deferredAdesException;
                }
                
                return;
            }
            
            // Countersignatures never get their own archive timestamp, on either path.
            if (counterSignature == true) {
                logger.debug("Weryfikowana sygnatura kest kontrasygnatą. Na poziomie XAdES-A nie" +
                    " dodajemy do niej archiwalnego znacznika czasu");
                if (null != deferredAdesException) {
                    throw deferredAdesException;
                }
                return;
            }
            
            try {
                // Certificate and revocation values must have checked out at a lower level before
                // an archive timestamp is added on this path. The failure handling is the same as
                // for the prerequisites above.
                checkList.require(Status.SUCCEEDED,
                        new SigVerTask[] { 
                    SigVerTask.CERT_AND_REV_VALUES_OK,
                        });
            } catch (TaskStatusRequirementException ex) {
                if (null == deferredAdesException) {
                    throw new RuntimeException("One of required tasks did not succeed without throwing an exception", ex);
                }
                throw deferredAdesException;
            }
        
            // The validate context's base URI and dereferencer are handed on, so the new timestamp
            // is built in the same context used for validation.
            addArchiveStructure(policy, checkPolicyTimeStamp, validateContext.getBaseURI(), validateContext.getURIDereferencer());
                        
            return;
        }
        
        // ścieżka certyfikatu podpisującego nie została zweryfikowana - weryfikacja w oparciu o archiwalne znaczniki czasu
        atsl = SignatureUtil.getArchiveTimeStamps(signature);
        
        // Without the signer path confirmed and without archive timestamps, nothing is left to
        // fall back on. A null or empty list therefore ends verification with the deferred
        // exception, or with a RuntimeException if none was recorded.
        if (null == atsl || true == atsl.isEmpty()) {
            if (null == deferredAdesException) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
            }
            throw deferredAdesException;
        }
                    
        // Failures in the archive chain propagate at once and are not deferred.
        verifyAllTimeStamps(sigNode, atsl, policy, checkPolicyTimeStamp);
        
        // This timestamp's time is the reference for the steps below when a more specific time is
        // not available.
        ats = SignatureUtil.getEarliestArchiveTimeStamp(signature);
                
        // Either of these may be null. Each is used only after a null check or after its own task
        // succeeded, since a SUCCEEDED status implies the element was present.
        srts = SignatureUtil.getSigAndRefsTimeStamp(signature);
        rts = SignatureUtil.getRefsOnlyTimeStamp(signature);            
            
        // Sig-and-refs, refs-only and signature timestamps are re-verified here only if no lower
        // level confirmed the signature timestamp's certificate path at the current or X type 1
        // time.
        if (false == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION))
                && false == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION))) {
            // weryfikacja znaczników sig-and-refs i refs-only na czas najwcześniejszego archiwalnego znacznika czasu
            try {
                if (srts != null) {
                    // A failure here, and in the two blocks below, is recorded only if no
                    // exception was deferred yet, so the first error is kept and the remaining
                    // checks still run.
                    verifyTimeStamp(srts, policy, checkPolicyTimeStamp, ats.getTimeStampToken().getTime()); 
                    checkList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
                }
            } catch (PKIException ex) {
                if (null == deferredAdesException) {
                    deferredAdesException = ex;
                }
            }

            try {
                if (rts != null) {
                    verifyTimeStamp(rts, policy, checkPolicyTimeStamp, ats.getTimeStampToken().getTime());
                    checkList.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
                }
            } catch (PKIException ex) {
                if (null == deferredAdesException) {
                    deferredAdesException = ex;
                }
            }            

            // weryfikacja znaczników czasu podpisu na czas znacznika sig-and-refs, a gdy nie został on
            // zweryfikowany - na czas najwcześniejszego archiwalnego znacznika czasu
            try {
                // The signature timestamps are checked at the sig-and-refs time when that
                // timestamp was confirmed at archive time, and otherwise at the archive time. A
                // different task is marked in each case, so later steps can tell which time was
                // used.
                if (true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION))) {
                    if (SignatureUtil.getSignatureTimeStamp(signature) != null) {
                        verifySignatureTimeStamps(policy, checkPolicyTimeStamp, srts.getTimeStampToken().getTime());
                        checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
                    }
                } else {
                    if (SignatureUtil.getSignatureTimeStamp(signature) != null) {
                        verifySignatureTimeStamps(policy, checkPolicyTimeStamp, ats.getTimeStampToken().getTime());
                        checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
                    }
                }
            } catch (PKIException ex) {
                if (null == deferredAdesException) {
                    deferredAdesException = ex;
                }
            }
        }
                
        // czas weryfikacji wartości certyfikatów: najwcześniejszy znacznik czasu podpisu,
        // a gdy żaden nie został zweryfikowany - znacznik sig-and-refs lub archiwalny
        Date valuesTime = null;
        
        // The values time is picked in order of preference. If any signature timestamp check
        // succeeded, the earliest signature timestamp's time is used. Otherwise a verified
        // sig-and-refs time is used. If neither applies, the archive time is used.
        if (true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION))
                || true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION))
                || true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION))) {
            valuesTime = SignatureUtil.getEarliestSignatureTimeStampTime(signature);
        } else if (true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION))
                || true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION))) {
            valuesTime = srts.getTimeStampToken().getTime();
        } else {
            valuesTime = ats.getTimeStampToken().getTime();
        }
        
        // najwcześniejszy z czasów zweryfikowanych znaczników sig-and-refs, refs-only i archiwalnego
        Date sigAndRefsTime = null;
        
        // The time computed here is the earliest of the verified sig-and-refs time, the verified
        // refs-only time and the archive time. For example, sig-and-refs at T3, refs-only at T2
        // and archive at T5 give T2. If neither of the first two was verified, the result is T5.
        if (true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION)) 
                || true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION))) {
            sigAndRefsTime = srts.getTimeStampToken().getTime();
        }

        if (true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION))
                || true == Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION)) ) {
            
            Date refsOnlyTime = rts.getTimeStampToken().getTime();
            
            if (null == sigAndRefsTime || true == sigAndRefsTime.after(refsOnlyTime)) {
                sigAndRefsTime = refsOnlyTime;
            }
        }
        
        // Because the archive time always takes part in the comparison, sigAndRefsTime is never
        // null when it reaches validateValuesAndCertPath.
        Date archiveTime = ats.getTimeStampToken().getTime();
        
        if (null == sigAndRefsTime || true == sigAndRefsTime.after(archiveTime)) {
            sigAndRefsTime = archiveTime;
        }
        
        // The certificate and revocation values are validated at the two times derived above,
        // which lie in the past and are backed by verified timestamps.
        validateValuesAndCertPath(SignatureUtil.getCertificateValues(signature), SignatureUtil.getRevocationValues(signature), policy, checkPolicyTimeStamp, valuesTime, sigAndRefsTime); 
        
        // Only XADES_A adds a structure after this path, so a signature verified through its
        // archive chain gets one more archive timestamp on top of the existing ones.
        if (true == ValidationDataFormat.XADES_A.equals(validationDataFormat)) {
            
            if (counterSignature == true) {
                logger.debug("Weryfikowana sygnatura kest kontrasygnatą. Na poziomie XAdES-A nie" +
                    " dodajemy do niej archiwalnego znacznika czasu");
                return;
            }
            
            addArchiveStructure(policy, checkPolicyTimeStamp, validateContext.getBaseURI(), validateContext.getURIDereferencer());
            return;
        }
    }

    /**
     * Konstruktor
     * @param is strumień z podpisem komputerowym formatu XAdES
     * @param props parametry weryfikacji
     * @param format weryfikowany format podpisu
     * @throws IOException gdy występuje błąd odczytu strumienia
     * @throws PKIException
     */
    public XAdESArchiveVerifier(InputStream is, VerifyProperties props, ValidationDataFormat format) throws IOException, PKIException {
        super(is, props, format);
        // verifySignatureElement reads this inherited field to decide whether an archive timestamp
        // is added.
        this.validationDataFormat = format;
    }
}

/*
 * Extends the timestamp-level verification of a XAdES signature element to the XAdES-C level by
 * checking, or adding, the CompleteCertificateRefs and CompleteRevocationRefs unsigned properties.
 * verifySignatureElement first runs the parent verification while holding back any exception. It
 * then uses the task statuses in the shared SigVerCheckList to choose one of three paths: rethrow,
 * load the refs only so that problems are logged, or go on to the C-level step. At that step, refs
 * already in the signature go through verifyRefs, while a signature with neither ref gets new ones
 * from addValidationRefs. The refs are read from and written to the inherited signature object,
 * and are built from the inherited certificates, crls, ocspResponses and signerCertificate fields.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;

/**
 * Implementacja weryfikatora poziomu XAdES-C.
 */
class XAdESCVerifier extends XAdESTimeStampVerifier
{
    private static final Logger cLevelLogger = LoggerFactory.getLogger(XAdESCVerifier.class);
    
    
    
    /**
     * Konstruktor inicjalizuje pola obiektu na podstawie parametrow i tworzy obiekty uzyteczne dla procesu weryfikacji.
     * 
     * @param signatures Sygnatura w postaci strumienia znakow.
     * @param verifyProperties Zestaw parametrow konfiguracyjnych weryfikacji.
     * @param vdf Wymagany poziom weryfikacji.
     * @throws IOException
     * @throws PKIException 
     */
    public XAdESCVerifier(InputStream signatures, VerifyProperties verifyProperties, ValidationDataFormat vdf) throws IOException, PKIException
    {
        super(signatures, verifyProperties, vdf);
        // Stores the requested format after the parent constructor has run, so the level test in
        // verifySignatureElement compares against the caller's vdf and not a value set while the
        // parent was being built.
        validationDataFormat = vdf;
    }
    
    
    
    /**
     * Builds the XAdES-C reference properties and appends them to the signature being verified. It
     * fixes the validation moment as the earliest signature timestamp, checks the signer
     * certificate at that moment and checks the caution period, so refs are created only after
     * those checks pass. Each listed checked exception from the crypto and XML libraries is
     * rethrown as a PKIException with EXTERNAL_EXCEPTION and the exception's class name.
     */
    private void addValidationRefs(XMLSignaturePolicy policy, boolean strict) throws IOException, UniX509Exception, UniXAdESException, PKIException
    {
        try
        {
            cLevelLogger.info("Tworzenie struktury XAdES-C podpisu");
            // Moment znakowania czasem okreslany jest jako czas utworzenia najwczesniejszego znacznika czasu w sygnaturze 
            Date timeInstant = SignatureUtil.getEarliestSignatureTimeStampTime(signature);
            verifySigningCertificate(policy, strict, timeInstant);
            // Uses the same timeInstant as the certificate check above, so both checks refer to
            // one moment; if either throws, nothing is appended.
            SignatureUtil.checkCautionPeriod(crls, ocspResponses, timeInstant, new XAdESPolicyInfo(policy));
            
            // The id suffix is a hyphen followed by a random UUID, a 37-character string such as
            // "-" plus 36 UUID characters; the same value goes to both ref builders, so the two
            // new elements share it.
            String id = new StringBuilder().append("-").append(UUID.randomUUID().toString()).toString();
            
            cLevelLogger.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu");
            CompleteCertificateRefs completeCertificateRefs = SignatureUtil.createCompleteCertificateRefs(verifyProperties, certificates, signerCertificate, id);
            CompleteRevocationRefs completeRevocationRefs = SignatureUtil.createCompleteRevocationRefs(verifyProperties, crls, ocspResponses, id);
            
            // Dodajemy CompleteCertificateRefs oraz CompleteRevocationRefs do podpisu
            signature.appendValidationRefs(completeCertificateRefs, completeRevocationRefs, null, null, extensionContext);
            cLevelLogger.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu zakończone");
            
            cLevelLogger.debug("Tworzenie struktury XAdES-C podpisu zakończone");
        }
        catch (CertificateEncodingException e) { throw new PKIException(e,PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
        catch (MarshalException e) { throw new PKIException(e,PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
        catch (XMLSignatureException e) { throw new PKIException(e,PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
        catch (CRLException e) { throw new PKIException(e,PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
        catch (InvalidAlgorithmParameterException e) { throw new PKIException(e,PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
        catch (NoSuchAlgorithmException e) { throw new PKIException(e,PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
        catch (CertificateException e) { throw new PKIException(e,PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName()); }
    }
    
    
    
    /**
     * Checks refs that are already present. Both elements must exist, otherwise the structure
     * counts as incomplete XAdES-C and UNI_XADES_VERIFY_INCOMPLETE_XADES_C_STRUCTURE is thrown;
     * for example, certificate refs without revocation refs fail here. The certificate refs are
     * then checked against the inherited certificates collection.
     */
    private void verifyRefs(CompleteCertificateRefs completeCertificateRefs, CompleteRevocationRefs completeRevocationRefs, XMLSignaturePolicy policy) throws IOException, UniXAdESVerifyException, PKIException
    {
        if( null == completeCertificateRefs || null == completeRevocationRefs)
        {
            cLevelLogger.error("Brak elementu CompleteCertificateRefs lub CompleteRevocationRefs");
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_C_STRUCTURE);
        }
        
        // Weryfikacja CompleteCertificateRefs
        verifyCompleteCertificateRefs(completeCertificateRefs, certificates);
    }
    
    
    
    /**
     * Reads the two ref properties from the unsigned properties by their object identifiers. Only
     * the first value of each list is used, so a duplicated property is ignored. An empty list
     * leaves that ref null, which verifyRefs rejects.
     */
    private void loadAndVerifyRefs(XMLSignaturePolicy policy) throws IOException, UniXAdESVerifyException, PKIException
    {
        CompleteCertificateRefs completeCertificateRefs = null;
        CompleteRevocationRefs completeRevocationRefs = null;
        List<?> completeCertificateRefsList = SignatureUtil.getUnsignedPropertyValues(signature, ObjectID.id_aa_ets_certificaterefs);
        if (completeCertificateRefsList.size() > 0) completeCertificateRefs = (CompleteCertificateRefs) completeCertificateRefsList.get(0);
        
        List<?> completeRevocationRefsList = SignatureUtil.getUnsignedPropertyValues(signature, ObjectID.id_aa_ets_revocationRefs);
        if (completeRevocationRefsList.size() > 0) completeRevocationRefs = (CompleteRevocationRefs) completeRevocationRefsList.get(0);
        
        verifyRefs(completeCertificateRefs, completeRevocationRefs, policy);
    }
    
    
    
    /**
     * Order of work: register the C-level task, run the parent chain with its exception held,
     * require that integrity, policy/structure and signer path building succeeded, then branch on
     * the signer status tasks and on the requested level. Where a required task did not succeed,
     * the held exception is rethrown, so the caller sees the original cause and not a task-status
     * error.
     */
    @Override
    protected void verifySignatureElement(Element signatureElement, boolean isCounterSignature, XMLSignaturePolicy policy, boolean strict) throws IOException, UniXAdESVerifyException, PKIException
    {
        PKIException pkiException = null;
        SigVerCheckList taskInfoList = getCheckList();
        
        // Registered before the parent runs; it is set to SUCCEEDED only after refs are added or
        // verified further down.
        taskInfoList.putTasks(new SigVerTask[] {
            SigVerTask.CERT_AND_REV_REFS_OK
        });
        
        try
        {
            super.verifySignatureElement(signatureElement, isCounterSignature, policy, strict);
        }
        catch (PKIException e)
        {
            // Propagation of exception mustn't disrupt algorithm
            pkiException = e;
        }
        catch (Exception e)
        {
            // Any other exception is wrapped into PKIException and a piece of code which decides about exception propagation is notified
            // Propagation of exception mustn't disrupt algorithm
            pkiException = new PKIException(e);
        }
        
        try
        {
            // These three tasks are preconditions for any C-level work; if one of them is not
            // SUCCEEDED, require throws TaskStatusRequirementException.
            taskInfoList.require(Status.SUCCEEDED,
                SigVerTask.INTEGRITY_VERIFICATION,
                SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                SigVerTask.SIGNER_CERT_PATH_BUILDING
            );
        }
        catch (TaskStatusRequirementException e)
        {
            if (null == pkiException)
            {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            }
            // It is possible that requirements are not fulfilled for reason
            // ONLY if exception was thrown and consumed during execution of super.verifySignatureElement()
            throw pkiException;
        }
        
        // Entered when the signer's status was confirmed neither at the current time nor at the
        // timestamp time. The refs are then loaded and verified only so that problems in them are
        // logged; their result cannot turn the outcome into a success.
        if (!Status.SUCCEEDED.equals(taskInfoList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
         && !Status.SUCCEEDED.equals(taskInfoList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION)))
        {
            try
            {
                // A failure here is only logged, so the exception thrown from the finally block is
                // the one held from the parent.
                loadAndVerifyRefs(policy);
            }
            catch (Exception e)
            {
                // All exceptions are admitted as any of thrown by loadAndVerifyRefs is not considered explicitly
                cLevelLogger.error("", e);
            }
            finally
            {
                // Signer certificate status has not been confirmed, so the verification always ends with an exception
                if (null == pkiException)
                {
                    throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
                }
                throw pkiException;
            }
        }
        
        // The C-level step runs when the requested format's level is at least that of XADES_C,
        // except for XADES_A itself. A lower level, or XADES_A, skips to the end, where only a
        // held exception is rethrown.
        if (validationDataFormat.getLevel() >= ValidationDataFormat.XADES_C.getLevel() && !ValidationDataFormat.XADES_A.equals(validationDataFormat))
        {
            if (isCounterSignature)
            {
                // Counter-signatures get no added or verified refs, and CERT_AND_REV_REFS_OK is
                // not set to SUCCEEDED for them.
                cLevelLogger.debug("Weryfikowana sygnatura jest kontrasygnatą. Na poziomie XAdES-C nie dodajemy żadnych atrybutów");
                return;
            }
            
            try
            {
                // Adding or checking refs also requires that the certificate path of the signature
                // timestamp was built and its current status verified.
                taskInfoList.require(Status.SUCCEEDED,
                    SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING,
                    SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION
                );
            }
            catch (TaskStatusRequirementException e)
            {
                if (null == pkiException)
                {
                    throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
                }
                // It is possible that requirements are not fulfilled for reason
                // ONLY if exception was thrown and consumed during execution of super.verifySignatureElement()
                throw pkiException;
            }
            
            CompleteCertificateRefs completeCertificateRefs = null;
            CompleteRevocationRefs completeRevocationRefs = null;
            List<?> completeCertificateRefsList = SignatureUtil.getUnsignedPropertyValues(signature, ObjectID.id_aa_ets_certificaterefs);
            if (completeCertificateRefsList.size() > 0) completeCertificateRefs = (CompleteCertificateRefs) completeCertificateRefsList.get(0);
            
            List<?> completeRevocationRefsList = SignatureUtil.getUnsignedPropertyValues(signature, ObjectID.id_aa_ets_revocationRefs);
            if (completeRevocationRefsList.size() > 0) completeRevocationRefs = (CompleteRevocationRefs) completeRevocationRefsList.get(0);
            
            // New refs are added only when both are missing; if exactly one is present, verifyRefs
            // throws the incomplete-structure error and the missing one is not added.
            if (null == completeCertificateRefs && null == completeRevocationRefs)
            {
                // Jesli nie ma zadnych danych dodanie wymaganych elementow
                addValidationRefs(policy, strict);
                taskInfoList.putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
            }
            else
            {
                verifyRefs(completeCertificateRefs, completeRevocationRefs, policy);
                taskInfoList.putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
            }
            
            return;
        }
        
        // Reached when the level is below XADES_C or is XADES_A; the method returns normally only
        // if the parent threw nothing.
        if (null == pkiException)
        {
            return;
        }
        throw pkiException;
    }
    
}

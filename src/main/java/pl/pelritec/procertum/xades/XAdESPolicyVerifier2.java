/*
 * Adds signature policy conformance, supported-attribute checks and signer certificate
 * verification on top of the integrity check of its parent. verifySignatureElement runs the
 * integrity check with its exception held and requires INTEGRITY_VERIFICATION to have succeeded in
 * the shared SigVerCheckList. It then registers three policy and signer-path tasks and calls
 * verifyPolicy, which marks tasks SUCCEEDED as each step passes. checkSignatureAttributes compares
 * the classes of the signature's signed and unsigned properties against what two support objects
 * handle, and it throws at the first group that holds an unsupported class.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

/**
 * Implementacja weryfikatora poziomu XAdES zgodnego z polityka podpisu.
 */
class XAdESPolicyVerifier2 extends XAdESIntegrityVerifier
{
    protected static final Logger verifierLogger = LoggerFactory.getLogger(XAdESPolicyVerifier2.class);
    
    
    
    /**
     * Konstruktor inicjalizuje pola obiektu na podstawie parametrow.
     * 
     * @param signatures Sygnatura w postaci strumienia znakow.
     * @param verifyProperties Zestaw parametrow konfiguracyjnych weryfikacji.
     * @throws IOException
     * @throws PKIException 
     */
    public XAdESPolicyVerifier2(InputStream signatures, VerifyProperties verifyProperties) throws IOException, PKIException
    {
        super(signatures, verifyProperties);
        // Same basic XADES format as the parent constructor sets.
        validationDataFormat =  ValidationDataFormat.XADES;
    }
    
    
    
    /**
     * Pomocnicza metoda weryfikuje sygnature zgodnie z podana polityka.
     */
    private void verifyPolicy(XMLSignaturePolicy policy, boolean strict, boolean isCounterSignature) throws IOException, PKIException
    {
        // Policy conformance is delegated to the static check in XAdESPolicyVerifier, and the
        // attribute support check follows; SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION is set only
        // after both pass. Any exception stops the method, so the tasks after the failing step
        // keep the status they were registered with.
        verifierLogger.info("Weryfikacja sygnatury id: " + signature.getId());
        verifierLogger.info("Sprawdzenie zgodności sygnatury id: " + signature.getId() + " z polityką podpisu");
        XAdESPolicyVerifier.checkPolicyConformance(signature, policy, strict);
        // Sprawdzamy atrybuty
        checkSignatureAttributes(signature);
        // Weryfikacja zawieranych certyfikatow
        SigVerCheckList taskInfoList = getCheckList();
        taskInfoList.putTask(SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, Status.SUCCEEDED);
        // A null time instant is passed here, whereas the XAdES-C verifier passes the earliest
        // signature timestamp time. SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION is set only if
        // this call returns.
        verifySigningCertificate(policy, strict, null);
        taskInfoList.putTask(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);
        verifierLogger.debug("Weryfikacja sygnatury id: " + signature.getId() + " zakończona");
    }
    
    
    
    /**
     * Exceptions from the integrity step are held so that the task list decides the outcome. If
     * integrity did not succeed, the held exception is thrown, or a RuntimeException when none was
     * held; otherwise the policy step runs.
     */
    @Override
    protected void verifySignatureElement(Element signatureElement, boolean isCounterSignature, XMLSignaturePolicy policy, boolean strict) throws IOException, UniXAdESVerifyException, PKIException
    {
        PKIException pkiException = null;
        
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
            getCheckList().require(Status.SUCCEEDED, SigVerTask.INTEGRITY_VERIFICATION);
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
        
        // Registers the tasks that verifyPolicy and the signer certificate check report on, so
        // later verifiers such as the XAdES-C one find them in the list.
        getCheckList().putTasks(new SigVerTask[] {
            SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
            SigVerTask.SIGNER_CERT_PATH_BUILDING,
            SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION
        });
        
        // Exceptions from verifyPolicy propagate straight to the caller.
        verifyPolicy(policy, strict, isCounterSignature);
    }
    
    
    
    /**
     * Method checks if all signature properties have been handled.
     * 
     * @param signature Signature which properties are to be checked.
     * @throws SignatureAttributeSupportException 
     */
    private static void checkSignatureAttributes(XAdESSignature signature) throws SignatureAttributeSupportException
    {
        // Four groups are checked in a fixed order: signed signature properties, signed data
        // object properties, unsigned signature properties and unsigned data object properties.
        // The first group with an unsupported class is logged as a warning and its
        // SignatureAttributeSupportException is rethrown. A null signature is rejected before any
        // property is read.
        if (null == signature)
        {
            throw new IllegalArgumentException("'sig' mustn't be null");
        }
        
        verifierLogger.debug("Sprawdzam czy podpis nie zawiera nieobsługiwanych atrybutów (sygnatura: " + signature.getId() + ")");
        // One support object judges signature-level properties and the other data-object
        // properties, and each checks signed and unsigned classes separately.
        XAdESSignaturePropertiesSupport signaturePropertiesSupport = new XAdESSignaturePropertiesSupport();
        XAdESDataObjectPropertiesSupport dataObjectPropertiesSupport = new XAdESDataObjectPropertiesSupport();
        
        if (verifierLogger.isDebugEnabled()) verifierLogger.debug("Sprawdzam obsługę podpisanych atrybutów podpisu (SignedSignatureProperties)...");
        List<Object> signedSignatureProperties = SignatureUtil.getSignedPropertyObjects(signature);
        List<Class> signedSignatureAttributes = new ArrayList<Class>();
        for (Object o : signedSignatureProperties)
        {
            // An implied SignaturePolicyIdentifier is left out of the class list, so it never
            // reaches the support check, while an explicit one is checked like any other property.
            // For example, a signing certificate object plus an implied policy identifier give a
            // one-element class array.
            if (o instanceof SignaturePolicyIdentifier)
            {
                SignaturePolicyIdentifier i = (SignaturePolicyIdentifier)o;
                if (i.isImplied())
                {
                    // Continue if policy identifier is <Implied>
                    continue;
                }
            }
            
            // Classes are collected without removing duplicates, so two properties of the same
            // type add their class twice.
            signedSignatureAttributes.add(o.getClass());
        }
        
        try
        {
            signaturePropertiesSupport.checkSignedAttr(signedSignatureAttributes.toArray(new Class[0]));
            if (verifierLogger.isDebugEnabled()) verifierLogger.debug("Sprawdzenie obsługi SignedSignatureProperties OK");
        }
        catch (SignatureAttributeSupportException e)
        {
            verifierLogger.warn("Nieobsługiwany podpisany atrybut podpisu (SignedSignatureProperties) w sygnaturze " + signature.getId(), e);
            throw e;
        }
        
        if (verifierLogger.isDebugEnabled()) verifierLogger.debug("Sprawdzam obsługę podpisanych atrybutów danych podpisu (SignedDataObjectProperties)...");
        List<Object> signedDataObjectProperties = SignatureUtil.getSignedDataObjectPropertyObjects(signature);
        List<Class> signedDataObjectAttributes = new ArrayList<Class>();
        // Data object properties have no exemption; the class of each object is checked.
        for (Object o : signedDataObjectProperties) signedDataObjectAttributes.add(o.getClass());
        try
        {
            dataObjectPropertiesSupport.checkSignedAttr(signedDataObjectAttributes.toArray(new Class[0]));
            if (verifierLogger.isDebugEnabled()) verifierLogger.debug("Sprawdzenie obsługi SignedDataObjectProperties OK");
        }
        catch (SignatureAttributeSupportException e)
        {
            verifierLogger.warn("Nieobsługiwany podpisany atrybut danych podpisu (SignedDataObjectProperties) w sygnaturze " + signature.getId(), e);
            throw e;
        }
        
        
        
        if (verifierLogger.isDebugEnabled()) verifierLogger.debug("Sprawdzam obsługę niepodpisanych atrybutów podpisu (UnsignedSignatureProperties)...");
        List<Object> unsignedSignatureProperties = SignatureUtil.getUnsignedSignaturePropertyObjects(signature);
        List<Class> unsignedSignatureAttributes = new ArrayList<Class>();
        for (Object o : unsignedSignatureProperties) unsignedSignatureAttributes.add(o.getClass());
        try
        {
            // Unsigned signature properties go through checkUnsignedAttr of the same
            // signature-level support object used for the signed ones.
            signaturePropertiesSupport.checkUnsignedAttr(unsignedSignatureAttributes.toArray(new Class[0]));
            if (verifierLogger.isDebugEnabled()) verifierLogger.debug("Sprawdzenie obsługi UnsignedSignatureProperties OK");
        }
        catch (SignatureAttributeSupportException e)
        {
            verifierLogger.warn("Nieobsługiwany niepodpisany atrybut podpisu (UnsignedSignatureProperties) w sygnaturze " + signature.getId(), e);
            throw e;
        }
        
        if (verifierLogger.isDebugEnabled()) verifierLogger.debug("Sprawdzam obsługę niepodpisanych atrybutów danych podpisu (UnsignedDataObjectProperties)...");
        List<Object> unsignedDataObjectProperties = SignatureUtil.getUnsignedDataObjectPropertyObjects(signature);
        List<Class> unsignedDataObjectAttributes = new ArrayList<Class>();
        for (Object o : unsignedDataObjectProperties) unsignedDataObjectAttributes.add(o.getClass());
        try
        {
            dataObjectPropertiesSupport.checkUnsignedAttr(unsignedDataObjectAttributes.toArray(new Class[0]));
            if (verifierLogger.isDebugEnabled()) verifierLogger.debug("Sprawdzenie obsługi UnsignedDataObjectProperties OK");
        }
        catch (SignatureAttributeSupportException e)
        {
            verifierLogger.warn("Nieobsługiwany niepodpisany atrybut danych podpisu (UnsignedDataObjectProperties) w sygnaturze " + signature.getId(), e);
            throw e;
        }
    }
    
}

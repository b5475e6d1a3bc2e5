/*
 * Checks the cryptographic integrity of one XAdES signature element and records the outcome in the
 * shared SigVerCheckList under INTEGRITY_VERIFICATION. verifySignatureElement takes the signer
 * certificate from the signature and puts its public key into the inherited validation context. It
 * then checks each reference, the matching SigningCertificate entry, the signature value and
 * finally the whole signature, stopping at the first failure. The certificate is stored in the
 * inherited signerCertificate field, which the XAdES-C verifier later passes to SignatureUtil when
 * it builds certificate refs. Subclasses call this method first and then read the task status it
 * leaves.
 */
package pl.pelritec.procertum.xades;

import iaik.asn1.CodingException;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.SigningCertificate;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSException;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

/**
 * Implementacja weryfikatora integralnosci podpisu XAdES.
 */
class XAdESIntegrityVerifier extends AbstractXAdESVerifier
{
    protected static final Logger logger = LoggerFactory.getLogger(XAdESIntegrityVerifier.class);
    
    
    
    /**
     * Konstruktor inicjalizuje pola obiektu na podstawie parametrow i tworzy obiekty uzyteczne dla procesu weryfikacji.
     * 
     * @param signatures Sygnatura w postaci strumienia znakow.
     * @param verifyProperties Zestaw parametrow konfiguracyjnych weryfikacji.
     * @throws IOException
     * @throws PKIException 
     */
    public XAdESIntegrityVerifier(InputStream signatures, VerifyProperties verifyProperties) throws IOException, PKIException
    {
        super(signatures, verifyProperties);
        // Integrity checking is tied to the basic XADES format; subclass constructors may set
        // validationDataFormat again after this one runs.
        validationDataFormat = ValidationDataFormat.XADES;
    }
    
    
    
    /**
     * The steps run in a fixed order and each failure throws at once, so a step is reached only
     * when all earlier ones passed. The listed library exceptions are rethrown as PKIException
     * with EXTERNAL_EXCEPTION and the exception class name, while UniXAdESVerifyException and
     * other IOExceptions propagate unchanged.
     */
    @Override
    protected void verifySignatureElement(Element signatureElement, boolean isCounterSignature, XMLSignaturePolicy policy, boolean strictPolicyProcessing) throws IOException, UniXAdESVerifyException, PKIException
    {
        SigVerCheckList taskInfoList = getCheckList();

        taskInfoList.putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.TODO);
        
        try
        {
            // Sprawdzenie calej sygnatury
            logger.debug("Pobranie z podpisu certyfikatu podpisującego");
            XAdESSignatureInfo info = new XAdESSignatureInfo(signature);
            // The certificate comes from the signature itself, and the key selector uses only its
            // public key; path and status checks of this certificate happen later, in
            // verifySigningCertificate of the subclasses.
            signerCertificate = info.getCertificate();

            // Konfigurowanie klucza publicznego do weryfikacji
            validateContext.setKeySelector(new StaticKeySelector(signerCertificate.getPublicKey()));

            // Walidacja sygnatury
            logger.debug("Walidacja sygnatury id: " + signature.getId());
            
            @SuppressWarnings("unchecked") List<Reference> lREF = signature.getSignedInfo().getReferences();
            
            // References are checked in SignedInfo order. The first one whose validate returns
            // false ends verification with an error that names the signature id and that reference
            // id.
            for (Reference reference : lREF)
            {
                logger.debug("Walidacja sygnatury id: {} referencja id: {} URI: {}", new Object[] { signature.getId(), reference.getId(), reference.getURI() });
                if (!reference.validate(validateContext))
                {
                    logger.debug("Walidacja sygnatury id: {} referencja id: {} URI: {} nie powiodła się", new Object[] { signature.getId(), reference.getId(), reference.getURI() });
                    throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_REFERENCE_VALIDATION_FAILED, signature.getId(), reference.getId());
                }
                
                logger.debug("Walidacja sygnatury id: {} referencja id: {} URI: {} zakończona", new Object[] { signature.getId(), reference.getId(), reference.getURI() });
            }
            
            logger.debug("Walidacja elementu SigningCertificate");
            // SigningCertificate is optional here: when it is absent, or present without Cert
            // entries, the step is only logged and verification continues.
            SigningCertificate signingCertificate = (SigningCertificate) SignatureUtil.getSignedPropertyValue(signature, ObjectID.signingCertificate);
            if (null != signingCertificate)
            {
                logger.debug("Walidacja elementów Cert zawartych w elemencie SigningCertificate");
                @SuppressWarnings("unchecked") List<CertID> lCertID = signingCertificate.getCertIDs();
                if (CollectionUtils.isNotEmpty(lCertID))
                {
                    logger.debug("Znaleziono {} elementów Cert w elemencie SigningCertificate", lCertID.size());
                    
                    X500Principal xp = signerCertificate.getIssuerX500Principal();
                    BigInteger bi = signerCertificate.getSerialNumber();
                    boolean found = false;
                    
                    for (CertID certID : lCertID)
                    {
                        // An entry matches when its issuer name equals the signer's issuer
                        // principal, as compared by PrincipalUtils, and its serial number equals
                        // the signer's. Only the first match is validated, and the loop stops
                        // there.
                        if (PrincipalUtils.equals(xp, certID.getIssuerSerial().getIssuerName()) && certID.getIssuerSerial().getSerialNumber().equals(bi))
                        {
                            logger.debug("Znaleziono element Cert odpowiadający certyfikatowi podpisującemu.");
                            logger.debug("Walidacja znalezionego elementu");
                            // Checks the matching CertID against the signer certificate's encoded
                            // bytes, passed as octet stream data.
                            if (!certID.validate(validateContext, new OctetStreamData(new ByteArrayInputStream(signerCertificate.getEncoded()))))
                            {
                                logger.debug("Walidacja elementu Cert odpowiadającego certyfikatowi podpisującemu nie powiodła się");
                                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_SIGNING_CERTIFICATE_VALIDATION_FAILED, signature.getId());
                            }
                            logger.debug("Walidacja elementu Cert odpowiadającego certyfikatowi podpisującemu zakończona");
                            found = true;
                            break;
                        }
                    }
                    // Cert entries exist but none names the signer certificate; unlike a missing
                    // SigningCertificate, this is a failure.
                    if (!found)
                    {
                        logger.debug("Nie znaleziono elementu Cert odpowiadającego certyfikatowi podpisującemu");
                        throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_SIGNING_CERTIFICATE_IS_NOT_FOUND_IN_SIGNINGCERTIFICATE_ELEMENT, signature.getId());
                    }
                }
                else
                {
                    logger.debug("Nie znaleziono elementów Cert w elemencie SigningCertificate");
                }
            }
            else
            {
                logger.debug("Nie znaleziono elementu SigningCertificate");
            }
            
            logger.debug("Walidacja wartości sygnatury id: {}", signature.getId());
            // The signature value is checked on its own before full validation, so a bad value is
            // reported with its own error code and not the general core validation code.
            if (!signature.getSignatureValue().validate(validateContext))
            {
                logger.debug("Walidacja wartości sygnatury id: {} nie powiodła się", signature.getId());
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_VALUE_VALIDATION_FAILED, signature.getId());
            }
            logger.debug("Walidacja wartości sygnatury id: {} zakończona", signature.getId());
            
            logger.debug("Walidacja sygnatury id: {}", signature.getId());
            // Core validation of the whole XMLSignature, covering the SignedInfo signature and its
            // references with the key chosen by the selector.
            if (!signature.validate(validateContext))
            {
                logger.debug("Walidacja sygnatury id: {} nie powiodła się", signature.getId());
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_CORE_VALIDATION_FAILED, signature.getId());
            }
            
            // Set only after every check above has passed.
            taskInfoList.putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            logger.debug("Walidacja sygnatury id: {} zakończona", signature.getId());
        }
        catch (CharConversionException cce) { throw new PKIException(cce,PKIErrorCode.EXTERNAL_EXCEPTION, cce.getClass().getName()); }
        catch (LSException lse) { throw new PKIException(lse,PKIErrorCode.EXTERNAL_EXCEPTION, lse.getClass().getName()); }
        catch (XMLSignatureException xmlsE) { throw new PKIException(xmlsE,PKIErrorCode.EXTERNAL_EXCEPTION, xmlsE.getClass().getName()); }
        catch (CertificateEncodingException cEE) { throw new PKIException(cEE,PKIErrorCode.EXTERNAL_EXCEPTION, cEE.getClass().getName()); }
        catch (CodingException cE) { throw new PKIException(cE,PKIErrorCode.EXTERNAL_EXCEPTION, cE.getClass().getName()); }
    }
    
}

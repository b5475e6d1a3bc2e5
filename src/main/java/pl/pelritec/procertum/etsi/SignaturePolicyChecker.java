package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.smime.ess.SigningCertificate;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustPoint;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertInfoReq;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertRefReq;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.policy.AbstractPolicyConditionsChecker;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.policy.SignaturePolicyConditionsException;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Klasa służąca do weryfikowania podpisu cyfrowego z uwzględnieniem reguł 
 * zawartych w polityce podpisu. 
 */
class SignaturePolicyChecker {
    
    private final static Logger log = LoggerFactory.getLogger(SignaturePolicyChecker.class);
    
    /**
     * Weryfikuje podpis. Sprawdzenie obejmuje m.in. certyfikaty podpisujących
     * oraz reguły zawarte w polityce dotyczące podpisu.
     * @param signaturePolicy Informacja zawierająca reguły dla podpisu
     * @param signedData Strumień SignedData
     * @param signerInfo Podpisany obiekt. Dopuszczalne wartości: SignerInfo lub 
     *  CounterSignature.
     * @param cert Certyfikat podpisującego
     * @param explicitSignature Informacja czy wygenerowano podpis jawny czy też niejawny.
     * Sprawdzane wartości to: <code>SignedDataStream.IMPLICIT</code> (podpis domniemany) i <code>SignedDataStream.EXPLICIT</code> (podpis jawny)
     * @param signProperties Właściwości podpisu
     * @param verProperties Właściwości weryfikacji
     * @throws CertificateException
     * @throws IOException
     * @throws PKIException
     * @throws InvalidKeyException
     * @throws KeyStoreException
     * @throws SignatureException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws CodingException
     * @throws CMSException
     */
    static void checkPolicyCompliance(SignaturePolicy signaturePolicy, SignedDataStream signedData, 
            Object signerInfo, X509Certificate cert, int explicitSignature, SignProperties signProperties, VerifyProperties verProperties) 
            throws CertificateException, IOException, PKIException, InvalidKeyException, KeyStoreException, SignatureException, NoSuchProviderException, NoSuchAlgorithmException, CodingException, CMSException
    {
        log.info("Sprawdzenie zgodności podpisu z polityką podpisu");
        
        // The checks run in a fixed order, and the first failure stops the rest. The signer trust
        // check, which builds a certification path, runs last.
        checkExternalSignedData(signaturePolicy, explicitSignature);
        
        checkMandatedSignedAttributes(signaturePolicy, signerInfo, signProperties, verProperties);
        
        // This call performs no check; it is kept so that the order of steps stays the same.
        checkNothing(signaturePolicy, signerInfo);
        
        checkSigningCertificateRef(signaturePolicy, signedData, signerInfo, signProperties, verProperties);
        
        checkSignerCertificateInfo(signaturePolicy, signedData, signerInfo);
        
        checkSigningCertificateTrust(signaturePolicy, cert);
        
        log.info("Sprawdzenie zgodności podpisu z polityką podpisu zakończone");
    }


    /**
     * Weryfikuje podpis (strukture i zgodnosc z polityka podpisu); to samo co checkPolicyCompliance.
     */
    static void verifySignaturePolicyAndStructure(SignaturePolicy signaturePolicy, SignedDataStream signedData,
            Object signerInfo, X509Certificate cert, int explicitSignature, SignProperties signProperties, VerifyProperties verProperties)
            throws CertificateException, IOException, PKIException, InvalidKeyException, KeyStoreException, SignatureException, NoSuchProviderException, NoSuchAlgorithmException, CodingException, CMSException
    {
        checkPolicyCompliance(signaturePolicy, signedData, signerInfo, cert, explicitSignature, signProperties, verProperties);
    }

    /**
     * Wykonuje sprawdzenie zgodnie z MandatedCertificateInfo polityki podpisu
     * @param signaturePolicy Informacja zawierająca reguły dla podpisu
     * @param signedData Strumień SignedData
     * @param signerInfo Podpisany obiekt. Dopuszczalne wartości: SignerInfo lub 
     *  CounterSignature.
     * @throws CMSException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws UniCertificateStoreManagerException
     * @throws IOException
     * @throws PKIException
     */
    private static void checkSignerCertificateInfo(SignaturePolicy signaturePolicy, SignedDataStream signedData, Object signerInfo) throws CMSException, InvalidKeyException, NoSuchProviderException, CertificateException, KeyStoreException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException {
        CertInfoReq certInfoReq = null;
        try {
            // As in the reference check, a NullPointerException anywhere in this chain means the
            // policy has no MandatedCertificateInfo rule, and the check is skipped.
            certInfoReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedCertificateInfo();
        } catch (NullPointerException e) {
            // brak wymagań w polityce
            return;
        }
        // A CertInfoReq of 0 means the signer certificate must be absent from SignedData. A value
        // of 1 means it must be present. Any other value also requires that a full certification
        // path can be built from the certificates carried in the signature.
        if ( certInfoReq.getCertInfoReq()==0 ) {
            // certyfikat podpisującego nie może występować w danych podpisu
            boolean signerCertFound;
            // signedData.getCertificate signals "not found" by throwing CMSException. Reaching the
            // flag assignment means the lookup returned normally.
            try {
                if ( signerInfo instanceof SignerInfo ){
                    signedData.getCertificate(((SignerInfo)signerInfo).getSignerIdentifier());
                } else if ( signerInfo instanceof CounterSignature ){
                    signedData.getCertificate(((CounterSignature)signerInfo).getSignerIdentifier());
                }
                signerCertFound = true;
            } catch (CMSException e) {
                // signer not found
                signerCertFound = false;
            }
            if ( signerCertFound ) {
                throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_001);
            }
        } else if ( certInfoReq.getCertInfoReq()==1 ) {
            X509Certificate signCer = null;
            try {
                if ( signerInfo instanceof SignerInfo ){
                    signCer = signedData.getCertificate(((SignerInfo)signerInfo).getSignerIdentifier());
                } else if ( signerInfo instanceof CounterSignature ){
                    signCer = signedData.getCertificate(((CounterSignature)signerInfo).getSignerIdentifier());
                }
            } catch (CMSException e) {
                // signer not found
            }
            // A lookup that throws and a lookup that returns nothing both lead to the same
            // SIGNED_DATA_EXCEPTION_002.
            if ( null==signCer ) {
                throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_002);
            }
        } else {
            X509Certificate signCer = null;
            
            try {
                if ( signerInfo instanceof SignerInfo ){
                    signCer = signedData.getCertificate(((SignerInfo)signerInfo).getSignerIdentifier());
                } else if ( signerInfo instanceof CounterSignature ){
                    signCer = signedData.getCertificate(((CounterSignature)signerInfo).getSignerIdentifier());
                }
            } catch (CMSException e) {
                // signer not found
            }

            
            if(signCer == null) {
                throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_002);
            }
            

            // Only the certificates embedded in SignedData are offered for path building. The
            // returned path is not used; all that matters is that building it succeeds, and a
            // failure is reported as SIGNED_DATA_EXCEPTION_003.
            X509Certificate[] CAcerts = signedData.getX509Certificates();
            
            UniCertificateStoreManager certMgr = UniCertificateStoreManagerFactory.getInstance();
            
            // ścieżka certyfikacji musi dać się zbudować z certyfikatów zawartych w podpisie
            try {
                certMgr.getCertificationPath(Arrays.asList(CAcerts), signCer);
            } catch (UniCertificateStoreManagerException e) {
                throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_003);
            }
        }
    }

    
    /**
     * Wykonuje sprawdzenie zgodnie z MandatedCertificateRef polityki podpisu
     * @param signaturePolicy Informacja zawierająca reguły dla podpisu
     * @param signedData Strumień SignedData
     * @param signerInfo Podpisany obiekt. Dopuszczalne wartości: SignerInfo lub 
     *  CounterSignature.
     * @param signProperties Właściwości podpisu
     * @param verProperties Właściwości weryfikacji (m.in. tryb zgodności)
     * @throws CodingException
     * @throws UniETSIException
     */
    private static void checkSigningCertificateRef(SignaturePolicy signaturePolicy, SignedDataStream signedData, Object signerInfo, SignProperties signProperties, VerifyProperties verProperties) throws CodingException, UniETSIException {
        // 1
        // sprawdz obecnosc atrybutu SigningCertificate
        // 2
        // jesli istnieje to sprawdz liczbe referencji ESSCertID
        CertRefReq certRefReq = null;
        try {
            // Any missing element along the policy chain raises NullPointerException, which is
            // read as "no MandatedCertificateRef rule". The method then returns without checking
            // the attribute, even in strict mode.
            certRefReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedCertificateRef();
        } catch (NullPointerException e) {
            // brak wymagań w polityce
            return;
        }
        // A CertRefReq of 1 needs at least one ESSCertID in SigningCertificate. Any other value
        // needs at least two, so that references beyond the signer's own certificate are present.
        if ( certRefReq.getCertRefReq() == 1 ) {
            Attribute attrSigningCertificate = null;
            if ( signerInfo instanceof SignerInfo ){
                attrSigningCertificate = ((SignerInfo)signerInfo).getSignedAttribute(ObjectID.signingCertificate);
            } else if ( signerInfo instanceof CounterSignature ){
                attrSigningCertificate = ((CounterSignature)signerInfo).getSignedAttribute(ObjectID.signingCertificate);
            }
            if ( null==attrSigningCertificate ) {
                // Jesli brak atrybutu wyjatek, chyba ze wlaczony jest tryb zgodnosci
                if(verProperties != null && BooleanUtils.toBoolean(verProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false"))) {
                    return;
                }
                throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_001);
            }
            // Only the first value of the signingCertificate attribute is decoded; any further
            // values are ignored.
            SigningCertificate sigCert = new SigningCertificate(attrSigningCertificate.getValue()[0]);
            if ( sigCert.getESSCertIDs().length < 1 ) {
                throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_002);
            }
        } else {
            Attribute attrSigningCertificate = null;
            if ( signerInfo instanceof SignerInfo ){
                attrSigningCertificate = ((SignerInfo)signerInfo).getSignedAttribute(ObjectID.signingCertificate);
            } else if ( signerInfo instanceof CounterSignature ){
                attrSigningCertificate = ((CounterSignature)signerInfo).getSignedAttribute(ObjectID.signingCertificate);
            }
            if ( null==attrSigningCertificate ) {
                // Jesli brak atrybutu wyjatek, chyba ze wlaczony jest tryb zgodnosci
                if(verProperties != null && verProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false").equalsIgnoreCase("true")) {
                    return;
                }
                
                
                throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_001);
            }
            SigningCertificate sigCert = new SigningCertificate(attrSigningCertificate.getValue()[0]);
            if ( sigCert.getESSCertIDs().length < 2 ) {
                throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_003);
            }
        }
    }


    /**
     * Funkcja pusta - nie wykonuje żadnego sprawdzenia.
     * @param signaturePolicy Informacja zawierająca reguły dla podpisu
     * @param signerInfo Podpisany obiekt. Dopuszczalne wartości: SignerInfo lub 
     *  CounterSignature.
     */
    private static void checkNothing(SignaturePolicy signaturePolicy, Object signerInfo) {

    }


    /**
     * Wykonuje sprawdzenie zgodnie z MandatedSignedAttr polityki podpisu.
     * @param signaturePolicy Informacja zawierająca reguły dla podpisu
     * @param signerInfo Podpisany obiekt. Dopuszczalne wartości: SignerInfo lub 
     *  CounterSignature.
     * @param signProperties Właściwości podpisu
     * @param verProperties Właściwości weryfikacji (m.in. tryb zgodności)
     * @throws PKIException
     */
    private static void checkMandatedSignedAttributes(SignaturePolicy signaturePolicy, Object signerInfo, SignProperties signProperties, VerifyProperties verProperties) throws PKIException {
        ETSIPolicyInfo etsiPolicyInfo = new ETSIPolicyInfo(signaturePolicy);
        Attribute attr = null;
        for (ObjectID objId : etsiPolicyInfo.getMandatedSignedAttr()) {
            // CMS (RFC 5652) forbids a content-type attribute in a countersignature, so a mandated
            // contentType is skipped for CounterSignature. In compatibility mode a mandated
            // signingCertificate is also skipped for countersignatures only; a plain SignerInfo
            // must still carry it.
            if( (signerInfo instanceof CounterSignature && objId.equals(ObjectID.contentType)) ||
                (verProperties != null && 
                 signerInfo instanceof CounterSignature &&
                 verProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false").equalsIgnoreCase("true") &&
                 objId.equals(ObjectID.signingCertificate))
              ) {
                // dla kontrasygnat pomijamy contentType,
                // a w trybie zgodnosci rowniez signingCertificate
                continue;
            }
            // Reset on each pass so an attribute found for an earlier OID can never satisfy the
            // check for this one.
            attr = null;
            if ( signerInfo instanceof SignerInfo ){
                attr = ((SignerInfo)signerInfo).getSignedAttribute(objId);
            } else if ( signerInfo instanceof CounterSignature ){
                attr = ((CounterSignature)signerInfo).getSignedAttribute(objId);
            }
            if ( null==attr ) {
                throw new UniETSIException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY, objId.toString());
            }
        }
    }


    /**
     * Sprawdza certyfikaty TSA zgodnie z wymaganiami polityki podpisu.
     * @param signaturePolicy Informacja zawierająca reguły dla podpisu
     * @param bCRLCheckNeeded Informacja czy wykonywać sprawdzenie CRL
     * @param tst Obiekt zawierający podpis TSA (TimeStampToken)
     * @throws KeyStoreException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws UniCertificateStoreManagerException
     * @throws IOException
     * @throws PKIException
     */
    static void checkTimeStampCertificate(SignaturePolicy signaturePolicy, boolean bCRLCheckNeeded, TimeStampToken tst) throws KeyStoreException, InvalidKeyException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException{
        // 1. pobierz polityke
        // 2. sprawdz czy zawiera wymagania odnosnie referencji podpisu TSA
        // 3. jesli tak
        // 3a. sprawdz czy odpowiedz pochodzi z okreslonego TSA
        AbstractPolicyConditionsChecker policyConditionsChecker = new AbstractPolicyConditionsChecker(new ETSIPolicyInfo(signaturePolicy), bCRLCheckNeeded);

        // The TSA certificate must be found inside the token itself. Tokens without it are
        // rejected as an unsupported feature, not as a policy violation.
        java.security.cert.X509Certificate tsaCert = UniTSTUtils.getSigningCertificate(tst);
        if ( null==tsaCert ) {
            throw new PKIException( PKIErrorCode.UNIMPLEMENTED_FEATURE, "Odpowiedzi TSA bez certyfikatu TSA nie są obsługiwane" );
        }
        try {
            // A SignaturePolicyConditionsException is rethrown as UniETSIVerifyException so that
            // callers see one verification exception type.
            policyConditionsChecker.checkTtsCertificateTrustTrees(tsaCert);
        } catch(SignaturePolicyConditionsException e) {
            throw new UniETSIVerifyException(e);
        }
    }


    /**
     * Wykonuje sprawdzenie zgodnie z SignerAndVerifierRules/sdtRules/extSignedData polityki podpisu.
     * @param signaturePolicy Informacja zawierająca reguły dla podpisu
     * @param explicitSignature Informacja czy wygenerowano podpis jawny czy też niejawny.
     * Sprawdzane wartości to: <code>SignedDataStream.IMPLICIT</code> (podpis domniemany) i <code>SignedDataStream.EXPLICIT</code> (podpis jawny)
     * @throws UniETSIException
     */
    static void checkExternalSignedData(SignaturePolicy signaturePolicy, int explicitSignature) throws UniETSIException {
            // A missing extSignedData rule means the policy accepts both forms, so nothing is
            // checked. The rule only rejects the values IMPLICIT and EXPLICIT; any other
            // explicitSignature value passes in both branches.
            Boolean externalSignedData = null;
            try {
                externalSignedData = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getExternalSignedData();
            } catch (NullPointerException e) {
                // brak wymagań w polityce
                return;
            }
            if ( null==externalSignedData ){
                return;
            }
            if ( true == externalSignedData.booleanValue() ) {
                // dane podpisane musza byc zewnetrzne - podpis domniemany niedozwolony
                if ( SignedDataStream.IMPLICIT == explicitSignature ) {
                    throw new UniETSIException( PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_DOES_NOT_ALLOW_IMPLICIT_SIGNATURE );
                }
            } else {
                // dane podpisane musza byc zawarte w podpisie - podpis jawny niedozwolony
                if ( SignedDataStream.EXPLICIT == explicitSignature ) {
                    throw new UniETSIException( PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_DOES_NOT_ALLOW_EXPLICIT_SIGNATURE );
                }
            }
    }
    

    /**
     * Weryfikuje zgodność certyfikatu z polityką podpisu.
     * @param signaturePolicy Informacja zawierająca reguły dla podpisu
     * @param cer Certyfikat, który chcemy zweryfikować
     * @throws CertificateException
     * @throws IOException
     * @throws PKIException
     * @throws InvalidKeyException
     * @throws KeyStoreException
     * @throws SignatureException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws CodingException
     */
    static void checkSigningCertificateTrust(SignaturePolicy signaturePolicy, X509Certificate cer) throws CertificateException, IOException, PKIException, InvalidKeyException, KeyStoreException, SignatureException, NoSuchProviderException, NoSuchAlgorithmException, CodingException {
        log.debug("Sprawdzenie zgodności certyfikatu podpisującego z polityką podpisu");
        checkCertificateTrustTrees(signaturePolicy, cer);
        
        log.debug("Sprawdzenie zgodności certyfikatu podpisującego z polityką podpisu zakończone");
    }


    /**
     * Sprawdza certyfikat podpisującego. Certyfikat główny jego ścieżki certyfikacji
     * musi znajdować się wśród punktów zaufania SignerTrustTrees polityki podpisu.
     * @param signaturePolicy Informacja zawierająca reguły dla podpisu
     * @param cer Certyfikat, który chcemy zweryfikować
     * @throws CertificateException
     * @throws UniCertificateStoreManagerException
     * @throws IOException
     * @throws PKIException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    @SuppressWarnings("unchecked")
    private static void checkCertificateTrustTrees(SignaturePolicy signaturePolicy, X509Certificate cer) throws CertificateException, UniCertificateStoreManagerException, IOException, PKIException, InvalidKeyException, NoSuchProviderException, KeyStoreException, NoSuchAlgorithmException {
        // 1. zbuduj sciezke certyfikacji dla certyfikatu podpisujacego
        // 2. sprawdz czy jej certyfikat glowny jest punktem zaufania podanym przez polityke
        log.debug("Weryfikacja zgodności CertificateTrustTrees w SigningCertTrustCondition z polityką podpisu");

        Iterator<CertificateTrustPoint> certificateTrustPoint_iter = 
        		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees().getCertificateTrustPoints().iterator();
        UniCertificateStoreManager certMgr = UniCertificateStoreManagerFactory.getInstance();
        
        // Unlike checkSignerCertificateInfo, this path is built through the certificate store
        // manager rather than only from the certificates inside the signature.
        CertificationPath cp = certMgr.getCertificationPath(cer);
        
        // Checked before any trust point is matched, so an unsupported critical extension anywhere
        // on the path rejects the certificate regardless of the policy's trust points.
        CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(cp.getPath());
        

        // An empty SignerTrustTrees list accepts any root. Path building and the
        // critical-extension check above still run first, so an unbuildable path or an unsupported
        // critical extension fails even then.
        if(!certificateTrustPoint_iter.hasNext()) {
            log.debug("W polityce brak informacji o certificateTrustPoint");
            return;
        }

        boolean isInTrustPoint = false;
        CertificateTrustPoint trustPoint = null;
        // Znajdz odpowiednia regule co do certyfikatu glownego
        while( certificateTrustPoint_iter.hasNext() ) {
            trustPoint = certificateTrustPoint_iter.next();
            // The first trust point whose root equals the path root decides the result. If that
            // trust point has an AcceptablePolicySet, verification fails at once, even if a later
            // trust point with the same root has none.
            if(trustPoint.getTrustPoint().equals(cp.getRootCertificate())) {
                if(trustPoint.getAcceptablePolicySet() != null) {
                    // Jesli zawiera AcceptablePolicySet wyjatek, gdyz obsluga tego nie jest zaimplementowana
                    log.debug("Polityka podpisu zawiera AcceptablePolicySet");
                    log.error("Nie obsługiwane pole w polityce podpisu (AcceptablePolicySet)");
                    throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "AcceptablePolicySet");
                } else {
                    // dla znalezionego certyfikatu nie ma wymagan co do polityk certyfikacji
                    log.debug("Polityka podpisu nie zawiera AcceptablePolicySet");
                    isInTrustPoint = true;
                    break;
                }
            }
        }
        
        if(isInTrustPoint) {
            log.debug("Certyfikat podpisującego jest zgodny z SigningCertTrustCondition polityki podpisu");
        } else {
            log.error("Certyfikat podpisującego nie jest zgodny z SigningCertTrustCondition polityki podpisu");
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH);
        }
    }

    /**
     * Weryfikuje ścieżkę certyfikacji zgodnie z polityką podpisu i zwraca
     * użyte przy weryfikacji listy CRL oraz odpowiedzi OCSP.
     * 
     * @param policy Polityka podpisu
     * @param cp Ścieżka certyfikacji
     * @param dVerificationTime Czas weryfikacji
     * @param trustCertificateStore Magazyn certyfikatów z listy podanych przez klienta
     * @param certCRLRecord Lista CRL
     * @param certOCSPRecord Lista OCSP
     * @param bOCSPCheckNeeded Informacja czy wykonywać sprawdzenie OCSP
     * @throws IOException
     * @throws UniX509Exception
     * @throws PKIException
     */
    static void verifyCertificationPath( SignaturePolicy policy,
                                    CertificationPath cp,
                                    Date dVerificationTime,
                                    List<java.security.cert.X509Certificate> trustCertificateStore,
                                    List<Collection<X509CRL>> certCRLRecord,
                                    List<Collection<OCSPResponse>> certOCSPRecord,
                                    boolean bOCSPCheckNeeded )
    throws IOException, UniX509Exception, PKIException {
        ETSIPolicyInfo ppi = new ETSIPolicyInfo(policy);
        // Both revocation requirements are read from the policy. The bOCSPCheckNeeded flag takes
        // part in choosing which requirement applies.
        EnuRevReq endCertRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqSigner(ppi, bOCSPCheckNeeded);
        EnuRevReq caCertRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqSigner(ppi, bOCSPCheckNeeded);
        
        try {
            // certCRLRecord and certOCSPRecord are output parameters: anything the caller put in
            // them is discarded. If an exception occurs partway through, they may be left empty or
            // only partly filled.
            certCRLRecord.clear();
            certOCSPRecord.clear();
            
            List<Collection<java.security.cert.X509CRL>> certCRLRecordRaw = new ArrayList<Collection<java.security.cert.X509CRL>>();
            
            List<Collection<byte[]>> certOCSPRecordBytes = new ArrayList<Collection<byte[]>>();
            
            UniX509Factory.getInstance().verifyCertificationPath( cp, 
                                                                  endCertRevReq, 
                                                                  caCertRevReq,
                                                                  dVerificationTime, 
                                                                  null,
                                                                  trustCertificateStore,
                                                                  certCRLRecordRaw,
                                                                  certOCSPRecordBytes);
            
            // Konwersja do iaik.x509.X509CRL i iaik.x509.ocsp.OCSPResponse
            OCSPResponse ocspResponse = null;
            X509CRL x509CrlIaik = null;
            // One output collection is added for each raw collection, in the same order. Index i
            // in certOCSPRecord therefore matches index i of the data returned by path
            // verification. A single undecodable response aborts the whole conversion.
            for (Collection<byte[]> collectionByteCRLs : certOCSPRecordBytes) {
                Collection<OCSPResponse> collectionByteCRLsIaik = new Vector<OCSPResponse>();
                for (byte[] byteCRL : collectionByteCRLs) {
                    try {
                        ocspResponse = new OCSPResponse(byteCRL);
                        collectionByteCRLsIaik.add(ocspResponse);
                    } catch (UnknownResponseException e) {
                        log.error("Błąd dekodowania odpowiedzi OCSP (OCSPResponse)", e);
                        throw new UniOCSPException(PKIErrorCode.UNI_OCSP_ERROR_DECODING_OCSP_RESPONSE);

                    } catch (CodingException e) {
                        log.error("Błąd dekodowania odpowiedzi OCSP (OCSPResponse)", e);
                        throw new UniOCSPException(PKIErrorCode.UNI_OCSP_ERROR_DECODING_OCSP_RESPONSE);
                    }
                }
                certOCSPRecord.add(collectionByteCRLsIaik);
            }
            
            
            // The CRLs are converted in the same way, one collection per raw collection in order,
            // so the indices in certCRLRecord line up with the raw record.
            for (Collection<java.security.cert.X509CRL> collectionByteCRLs : certCRLRecordRaw) {
                Collection<X509CRL> collectionByteCRLsIaik = new Vector<X509CRL>();
                for (java.security.cert.X509CRL byteCRL : collectionByteCRLs) {
                    try {
                        // The CRL is re-parsed from its DER encoding to obtain the IAIK type that
                        // callers of this method expect.
                        x509CrlIaik = new X509CRL(byteCRL.getEncoded());
                        collectionByteCRLsIaik.add(x509CrlIaik);
                    } catch (CRLException e) {
                        log.error("Błąd dekodowania listy CRL", e);
                        throw new UniCRLException(PKIErrorCode.UNI_CRL_DECODE_ERROR);
                    }
                }
                certCRLRecord.add(collectionByteCRLsIaik);
            }
            
        }  catch (NoSuchProviderException e) {
            // Provider, algorithm, key and certificate exceptions are all wrapped as
            // EXTERNAL_EXCEPTION, with the class name as the parameter. A UniX509StatusException
            // instead keeps its own error code and parameters inside UniETSIVerifyException.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());           
        } catch (UniX509StatusException e) {
            throw new UniETSIVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }
    }
    
    /**
     * Weryfikuje ścieżkę certyfikacji zgodnie z polityką podpisu na podstawie
     * przekazanych danych (certyfikatów, list CRL i odpowiedzi OCSP).
     * 
     * @param policy Polityka podpisu
     * @param cp Ścieżka certyfikacji
     * @param dSigningTime Czas złożenia podpisu
     * @param dCurrentTime Czas bieżący
     * @param trustCertificateStore Magazyn certyfikatów tworzony z listy podanych przez klienta
     * @param crlList Lista CRL
     * @param ocspList Lista odpowiedzi OCSP
     * @param bOCSPCheckNeeded Informacja czy wykonywać sprawdzenie OCSP
     * @throws PKIException
     * @throws IOException 
     */
    public static void verifyCertificationPathOnGivenData( SignaturePolicy policy,
            CertificationPath cp,
            Date dSigningTime,
            Date dCurrentTime,
            List<java.security.cert.X509Certificate> trustCertificateStore,
            List<java.security.cert.X509CRL> crlList,
            List<byte[]> ocspList,
            boolean bOCSPCheckNeeded
) throws PKIException, IOException {
    
        ETSIPolicyInfo ppi = new ETSIPolicyInfo(policy);
        EnuRevReq endCertRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqSigner(ppi, bOCSPCheckNeeded);
        EnuRevReq caCertRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqSigner(ppi, bOCSPCheckNeeded);

        try {
            // Only the supplied certificates, CRLs and OCSP responses are used here. Both the
            // signing time and the current time are passed, whereas verifyCertificationPath
            // passes a single verification time.
            UniX509Factory.getInstance().verifyCertificationPathOnGivenData(
                                                          cp,
                                                          endCertRevReq,
                                                          caCertRevReq,
                                                          dSigningTime, 
                                                          dCurrentTime,
                                                          null,
                                                          trustCertificateStore,
                                                          crlList,
                                                          ocspList);
        }  catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SignatureException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());           
        } catch (UniX509StatusException e) {
            // As above, a status failure keeps its original error code so that callers can tell
            // revocation or validity problems apart from technical errors.
            throw new UniETSIVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }
    }
}

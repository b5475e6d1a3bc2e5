package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureInfoList;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.key.KeyUtils;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;

/**
 * Implementacja modułu podpisywania i weryfikacji podpisu dokumentu. Domyślnie, implementacja
 * podpisuje dokumenty udostępnioną domyślną polityką.
 * 
 * Potencjalnie, każdy podpis złożony w ramach pojedyńczej instancji modułu, będzie uwzględniał
 * domyślną politykę. Przy pomocy metody setSignaturePolicy można jednak ustawić każdą poprawną
 * politykę, która zostanie dołączona do wszystkich podpisów złożonych w ramach jednej isntancji.
 * Aby wczytać policę należy podać dane wskazujące na plik ASN.1 zawierający politykę, tj. plik .spol.
 * Jeśli za argument policy zostanie przekazane null, to zostanie ustawiona domyślna polityka.
 * 
 * Podpis składany jest zgodnie z regułami standardu CMS.
 */
class UniETSIImpl implements UniETSI {

    /**
     * Shared by every instance; used only for error reports when a signing, verification or
     * parsing step fails.
     */
    private static final Logger logger = LoggerFactory.getLogger(UniETSIImpl.class);

    /**
     * Set by setSignaturePolicy; when non-null it takes precedence over both defaults for every
     * sign and counter-sign call on this instance.
     */
    SignaturePolicy signaturePolicy = null;

    /**
     * Holds the raw bytes last accepted by setSignaturePolicy(byte[]); clearing the policy with
     * null leaves this value unchanged.
     */
    byte[] signaturePolicyBytes = null;
    
    /**
     * Classpath resource paths, resolved through this class's class loader; the qualified variant
     * is used only by signQualified and counterSignQualified.
     */
    private final String defaultQualifiedPolicyPath = "policy/default_signing_qualified.spol";
    private final String defaultPolicyPath = "policy/default_signing.spol";
        
    /**
     * Lazily parsed caches filled on first use by loadDefaultPolicy, so each default policy file
     * is read at most once per instance.
     */
    private SignaturePolicy qualifiedSignaturePolicy = null;
    private SignaturePolicy defaultSignaturePolicy = null;

    /**
     * The same properties object is passed to every signing call; setSignProperties replaces it,
     * and verifyProperties is never read here.
     */
    private SignProperties signProperties = new SignProperties();
    private VerifyProperties verifyProperties = new VerifyProperties();

    /** Konstruktor pakietowy UniETSIImpl. */
    UniETSIImpl() {
        // konstruktor pakietowy 
    }

    /**
     * Zatwierdza podpis znajdujący się w strumieniu is. Jeśli zatwierdzenie zakończone
     * będzie sukcesem, to w strumieniu os zostanie zapisane rozszerzenie istniejącego
     * podpisu jednostki certyfikującej. Rozszerzenie polegać będzie na kontrasygnacie
     * jednostki certyfikującej.
     *
     * @param is strumień zawierający dokument podpisany z rozszerzeniem, o które będzie
     * zasilony strumień os
     * @param cert certyfikat jednostki certyfikującej
     * @param key klucz jednostki certyfikującej
     * @param os strumień, do którego zostanie zapisany podpis wraz z rozszerzeniem
     *            jednostki certyfikującej
     *
     * @throws IOException
     * @throws PKIException
     */
    @Override
    public void counterSign(InputStream is, String index, X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException {
        if (null == is) {
            throw new IllegalArgumentException("is is null");
        }
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        if (null == os) {
            throw new IllegalArgumentException("os is null");
        }
        // Done before anything is read from the stream, so a key that does not match cert leaves
        // is untouched; a null key is passed on to KeyUtils unchecked.
        if (false == KeyUtils.isKeyPair(key, cert.getPublicKey())) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        try {
            SignaturePolicy spol;
            // An explicitly set policy wins; otherwise the non-qualified default is loaded, or
            // taken from its cache.
            if (null != signaturePolicy) {
                spol = signaturePolicy;
            } else {
                spol = loadDefaultPolicy(false);
            }
            // Runs after the policy is resolved, so a missing or broken default policy is reported
            // before an unsuitable certificate.
            if(!CertificateUsage.isForDigitalSignature(cert)){
                throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
            // index is parsed here, so a null or non-numeric value throws NumberFormatException,
            // which none of the catch clauses below wrap.
            new SignatureCreator().createCounterSignature(is, cert, key, spol, false, Integer.parseInt(index), signProperties, os);
        } catch (CMSException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (CertificateException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Zatwierdza podpis znajdujący się w strumieniu is. Jeśli zatwierdzenie zakończone
     * będzie sukcesem, to w strumieniu os zostanie zapisane rozszerzenie istniejącego
     * podpisu jednostki certyfikującej. Rozszerzenie polegać będzie na kontrasygnacie
     * jednostki certyfikującej.
     * 
     * Certyfikat jednostki certyfikującej musi pochodzić z kwalifikowanej ścieżki certyfikacji.
     *
     * @param is strumień zawierający dokument podpisany z rozszerzeniem, o które będzie
     * zasilony strumień os
     * @param cert certyfikat jednostki certyfikującej
     * @param key klucz jednostki certyfikującej
     * @param os strumień, do którego zostanie zapisany podpis wraz z rozszerzeniem
     *            jednostki certyfikującej
     *
     * @throws IOException
     * @throws PKIException
     */
    @Override
    public void counterSignQualified(InputStream is, String index, X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException {
        if (null == is) {
            throw new IllegalArgumentException("is is null");
        }
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        if (null == os) {
            throw new IllegalArgumentException("os is null");
        }
        // Same preconditions as counterSign; the only differences are the qualified default policy
        // and the qualified-path check in place of the key-usage check.
        if (false == KeyUtils.isKeyPair(key, cert.getPublicKey())) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        try {
            SignaturePolicy spol;
            if (null != signaturePolicy) {
                spol = signaturePolicy;
            } else {
                // true selects the qualified default; an explicitly set policy still overrides it.
                spol = loadDefaultPolicy(true);
            }
            // Unlike counterSign, the digital-signature key-usage check is not made here; this
            // call is expected to throw when cert is outside a qualified path.
            CertificateUsage.checkIsInQualifiedPath(cert);
            // The qualified flag passed to SignatureCreator stays false here, whereas
            // signQualified passes true.
            new SignatureCreator().createCounterSignature(is, cert, key, spol, false, Integer.parseInt(index), signProperties, os);
        } catch (CMSException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (CertificateException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Sprawdza format podpisu znajdującego się w strumieniu is.
     *
     * @param is
     *
     * @return typ formatu podpisu: SignatureType.IMPLICIT bądź SignatureType.EXPLICIT
     *
     * @throws UniETSIException
     * @throws IOException
     */
    @Override
    public SignatureType getSignatureType(InputStream is) throws UniETSIException, IOException {
        if (null == is) {
            throw new IllegalArgumentException("signature is null");
        }
        try {
            // Only the SignedData header is parsed to read the mode; the stream is not closed, and
            // content past the header may be left unread.
            SignedDataStream sd = new SignedDataStream(new ASN1InputStream(is));
            // Anything that is not IMPLICIT is reported as EXPLICIT.
            if (sd.getMode() == SignedDataStream.IMPLICIT) {

                return SignatureType.IMPLICIT;
            }

            return SignatureType.EXPLICIT;
        } catch (CMSParsingException ex) {
            logger.error("Błąd podczas wczytywania podpisu", ex);
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }
    }

    /**
     * Wczytuje domyślną politykę podpisu.
     */
    private SignaturePolicy loadDefaultPolicy(boolean qualified) throws IOException, UniETSIException {

        InputStream is = null;

        // Both branches follow the same pattern: load once into the cache field, log at debug
        // level, then return the cached object.
        if (true == qualified) {
            if (null == qualifiedSignaturePolicy) {

                is = this.getClass().getClassLoader().getResourceAsStream(defaultQualifiedPolicyPath);

                try {
                    // Only CodingException becomes LOADING_SIGNATURE_POLICY_FAILED; an IOException
                    // from reading propagates to the caller as it is.
                    ASN1 asn1 = new ASN1(is);
                    qualifiedSignaturePolicy = new SignaturePolicy(asn1.toASN1Object());

                } catch (CodingException ex) {
                    logger.error("Błąd podczas ustawiania polityki podpisu", ex);
                    throw new UniETSIException(PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
                } finally {
                    IOUtils.closeQuietly(is);
                }

            }
            // The guard avoids building the URL and identifier string when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Ustawiono politykę podpisu: " + PolicyInfoUtil.getPolicyURL(qualifiedSignaturePolicy)
                        + " (" + qualifiedSignaturePolicy.getSignPolicyInfo().getSignPolicyIdentifier().getID() + ")");
            }
            return qualifiedSignaturePolicy;
        } else {
            if (null == defaultSignaturePolicy) {

                is = this.getClass().getClassLoader().getResourceAsStream(defaultPolicyPath);

                try {
                    ASN1 asn1 = new ASN1(is);
                    defaultSignaturePolicy = new SignaturePolicy(asn1.toASN1Object());

                } catch (CodingException ex) {
                    logger.error("Błąd podczas ustawiania polityki podpisu", ex);
                    throw new UniETSIException(PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
                } finally {
                    IOUtils.closeQuietly(is);
                }

            }
            if (logger.isDebugEnabled()) {
                logger.debug("Ustawiono politykę podpisu: " + PolicyInfoUtil.getPolicyURL(defaultSignaturePolicy)
                        + " (" + defaultSignaturePolicy.getSignPolicyInfo().getSignPolicyIdentifier().getID() + ")");
            }
            return defaultSignaturePolicy;
        }

    }

    /**
     * Ustala konkretną, obsługiwaną przez moduł, politykę podpisu.
     *
     * @param policy polityka podpisu
     * @throws UniETSIException
     */
    public void setSignaturePolicy(byte[] policy) throws UniETSIException {
        if (null == policy) {
            // null restores default-policy behaviour on the next sign call.
            signaturePolicy = null;
        } else {
            // signaturePolicy is assigned only after a successful parse, so a malformed input
            // leaves the previous policy in effect.
            try {
                ASN1 asn1 = new ASN1(policy);
                signaturePolicy = new SignaturePolicy(asn1.toASN1Object());
                signaturePolicyBytes = policy;
            } catch (CodingException ex) {
                logger.error("Błąd podczas ustawiania polityki podpisu", ex);
                throw new UniETSIException(PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Ustawiono politykę podpisu: " + PolicyInfoUtil.getPolicyURL(signaturePolicy)
                        + " (" + signaturePolicy.getSignPolicyInfo().getSignPolicyIdentifier().getID() + ")");
            }
        }
    }

    /**
     * Ustala konkretną, obsługiwaną przez moduł, politykę podpisu.
     *
     * @param policyIs strumień zawierający politykę podpisu
     * 
     * @throws UniETSIException
     * @throws IOException
     */
    @Override
    public void setSignaturePolicy(InputStream policyIs) throws UniETSIException, IOException {
        if (null == policyIs) {
            signaturePolicy = null;
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // The whole stream is buffered so the byte[] overload can parse it; policyIs is not
            // closed here.
            IOUtils.copy(policyIs, bos);

            // Delegates so both overloads share one parse and error path and both record
            // signaturePolicyBytes.
            setSignaturePolicy(bos.toByteArray());
        }
    }

    /**
     * Podpisuje dokument znajdujący się w strumieniu data. Podpis CMS SignedData
     * umieszczony jest w strumieniu os.
     *
     * Format podpisu:
     * <UL>
     *  <LI>IMPLICIT - strumień zawiera binarnie zakodowane dane podpisane</LI>
     *  <LI>EXPLICIT - strumień nie zawiera binarnie zakodowanych danych podpisanych,
     *                 a jedynie encapsulated signature info, czyli podpis</LI>
     * </UL>
     *
     * @param data dane konieczne do złożenia podpisu, tj. m.in. dane do podpisania
     * @param cert certyfikat podpisującego
     * @param key klucz podpisującego
     * @param type typ formatu podpisu: IMPLICIT bądź EXPLICIT
     * @param os strumień, do którego zapisany zostanie podpis
     *
     * @throws IOException
     * @throws UniETSIException
     * @throws PKIException
     */
    @Override
    public void sign(InputStream data, X509Certificate cert, PrivateKey key, SignatureType type, OutputStream os) throws IOException, UniETSIException, PKIException {
        if (null == data) {
            throw new IllegalArgumentException("is is null");
        }
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        if (null == os) {
            throw new IllegalArgumentException("os is null");
        }
        if (false == KeyUtils.isKeyPair(key, cert.getPublicKey())) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        try {
            SignaturePolicy spol;
            if (null != signaturePolicy) {
                spol = signaturePolicy;
            } else {
                spol = loadDefaultPolicy(false);
            }
            if(!CertificateUsage.isForDigitalSignature(cert)){
                throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, 
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
            // Maps the public enum to the library mode constants; a null type throws
            // NullPointerException here.
            int format = SignedDataStream.IMPLICIT;
            if (type.equals(SignatureType.EXPLICIT)) {
                format = SignedDataStream.EXPLICIT;
            }

            // The false argument marks this as a non-qualified signature; signQualified passes
            // true so the extra qualified attributes are added.
            new SignatureCreator().createSignature(data, cert, key, format, spol, false, signProperties, os);

        } catch (CMSException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (InvalidKeyException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchProviderException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (KeyStoreException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (CodingException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (CertificateException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Podpisuje dokument znajdujący się w strumieniu data. Podpis CMS SignedData
     * umieszczony jest w strumieniu os.
     *
     * Do podpisu dołączane są atrybuty niezbędne do zbudowania podpisu kwalifikowanego.
     *
     * @param data dane konieczne do złożenia podpisu, tj. m.in. dane do podpisania
     * @param cert certyfikat podpisującego. Funkcja sprawdzi czy certyfikat pochodzi 
     *      z kwalifikowanej ścieżki certyfikacji. Jeśli nie to zgłosi wyjątek.
     * @param key klucz podpisującego
     * @param type typ formatu podpisu: IMPLICIT bądź EXPLICIT
     * @param os strumień, do którego zapisany zostanie podpis
     *
     * @throws IOException
     * @throws UniETSIException
     * @throws PKIException
     */
    public void signQualified(InputStream data, X509Certificate cert, PrivateKey key, SignatureType type, OutputStream os) throws IOException, UniETSIException, PKIException {
        if (null == data) {
            throw new IllegalArgumentException("data is null");
        }
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        if (null == os) {
            throw new IllegalArgumentException("os is null");
        }
        if (false == KeyUtils.isKeyPair(key, cert.getPublicKey())) {
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        }
        try {
            SignaturePolicy spol;
            if (null != signaturePolicy) {
                spol = signaturePolicy;
            } else {
                spol = loadDefaultPolicy(true);
            }
            // Like counterSignQualified, there is no key-usage check, only the qualified-path
            // check, made before format selection and signing.
            CertificateUsage.checkIsInQualifiedPath(cert);
            
            int format = SignedDataStream.IMPLICIT;
            if (type.equals(SignatureType.EXPLICIT)) {
                format = SignedDataStream.EXPLICIT;
            }

            new SignatureCreator().createSignature(data, cert, key, format, spol, true, signProperties, os);

        } catch (CMSException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (InvalidKeyException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchProviderException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (KeyStoreException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (CodingException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (CertificateException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Błąd podczas podpisywania", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Weryfikuje integralność wszystkich podpisów w obrębie rozpatrywanego strumienia. W szczególności
     * przeprowadzane są testy poprawności konstrukcji podpisu oraz kompatybilności klucza, przy
     * pomocy którego definiowany był podpis oraz informacji, które podpisano.
     *
     * @param is strumień zawierający dokument oraz odpowiadający mu podpis
     * @param referenceStream strumień zawierający oddzielnie zdefiniowane informacje wykorzystane do
     *                        definicji referencji.
     *
     * @throws IOException
     * @throws UniETSIException
     */
    @Override
    public void validate(InputStream is, InputStream referenceStream) throws IOException, UniETSIException {
        // Delegates with no status stream.
        validate(is, referenceStream, null);
    }

    /**
     * Weryfikuje integralność wszystkich podpisów w obrębie rozpatrywanego strumienia. W szczególności
     * przeprowadzane są testy poprawności konstrukcji podpisu oraz kompatybilności klucza, przy
     * pomocy którego definiowany był podpis oraz informacji, które podpisano.
     *
     * @param is strumień zawierający dokument oraz odpowiadający mu podpis
     * @param referenceStream strumień zawierający oddzielnie zdefiniowane informacje wykorzystane do
     *                        definicji referencji.
     * @param statusStream strumień do którego mogą zostać przesłane informacje o statusie wykonania
     *                     metody.
     *
     * @throws IOException
     * @throws UniETSIException
     */
    public void validate(InputStream is, InputStream referenceStream, OutputStream statusStream) throws IOException, UniETSIException {
        if (null == is) {
            throw new IllegalArgumentException("signature is null");
        }
        try {
            SignatureVerifier v = new SignatureVerifier();
            // The final null argument goes to the verifier unchanged; its meaning is defined in
            // SignatureVerifier.
            v.verify(is, referenceStream, statusStream, null);
        } catch (CMSParsingException ex) {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new UniETSIException(ex, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        } catch (CMSException ex) {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new UniETSIException(ex, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        } catch (CodingException ex) {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new UniETSIException(ex, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new UniETSIException(ex, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        } catch (pl.pelritec.procertum.exception.PKIException ex) {
            logger.error("Błąd podczas sprawdzania integralności podpisu", ex);
            throw new UniETSIException(ex, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
        }
    }

    /**
     * Zwraca listę informacji na temat wszystkich podpisów w obrębie rozpatrywanego strumienia.
     *
     * @param is strumień zawierający dokument oraz odpowiadający mu podpis
     *
     * @throws IOException
     * @throws PKIException
     */
    @Override
    public List<SignatureInfo> getSignatures(InputStream is) throws IOException, PKIException {
        if (is == null) {
            throw new IllegalArgumentException("signature is null");
        }

        // This list is not used; the result comes straight from the verifier.
        SignatureInfoList signatureInfoList = new SignatureInfoList();
        try {
            SignatureVerifier v = new SignatureVerifier();
            return v.parse(is);
        } catch (CodingException ex) {
            logger.error("Błąd podczas tworzenia drzewa sygnatur", ex);
            // Only the message is kept; the CodingException cause is dropped from the IOException.
            throw new IOException(ex.getMessage());
        } catch (CMSException ex) {
            logger.error("Błąd podczas tworzenia drzewa sygnatur", ex);
            throw new PKIException(ex);
        }
    }

    /**
     * No null check; a null value is passed on to later signing calls.
     */
    public void setSignProperties(SignProperties prop){
        signProperties = prop;
    }

}

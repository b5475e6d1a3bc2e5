package pl.pelritec.procertum.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.CryptoContextUtil;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Klasa bazowa weryfikatorów podpisów XAdES.
 */
abstract class AbstractXAdESVerifier
{
    protected static final Logger log = LoggerFactory.getLogger(AbstractXAdESVerifier.class);
    
    /** Tryb debugowania */
    protected static boolean debug = false;

    /** Strumień debugowy */
    protected static OutputStream debugStream = System.out;

    protected ValidationDataFormat validationDataFormat = ValidationDataFormat.XADES;

    /** Dokument analizowany lub modyfikowany */
    protected Document document = null;

    /** Kontekst rozszerzeń XAdES dla całego podpisu */
    protected DOMExtensionContext extensionContext = null;

    /** Kontekst walidacji */
    protected DOMValidateContext validateContext = null;

    /** Aktualnie weryfikowany podpis */
    protected XAdESSignature signature = null;

    protected VerifyProperties verifyProperties = new VerifyProperties();

    protected boolean signerCertVerified = false;
    protected X509Certificate signerCertificate;
    protected List<X509Certificate> certificates = new ArrayList<X509Certificate>();
    protected List<X509CRL> crls = new ArrayList<X509CRL>();
    protected List<byte[]> ocspResponses = new ArrayList<byte[]>();
    private SigVerCheckList checkList = new SigVerCheckList();

    // zmienne inicjalizowane w bloku statycznym
    static 
    {
        // odczytywanie właściwości z CommonProperties.
        debug = BooleanUtils.toBoolean(CommonProperties.getInstance().
                getProperty("pl.pelritec.procertum.xades.debug", "false"));

        // An empty or blank name keeps System.out as the debug stream.
        String debugStreamFilename = CommonProperties.getInstance().
                getProperty("pl.pelritec.procertum.xades.debug.filename", "");
        if (!StringUtils.isBlank(debugStreamFilename))
        {
            try
            {
                debugStream = new FileOutputStream(debugStreamFilename);
            }
            catch (FileNotFoundException e)
            {
                // If the file cannot be opened, the error is logged and the debug stream stays on
                // System.out.
                AbstractXAdESVerifier.log.error("", e);
            }
        }
    }

    /**
     * Tworzy dereferencer obsługujący referencje wewnątrz podpisu i podane referencje zewnętrzne.
     */
    private URIDereferencer createDereferencer(XAdESSignature signature, ReferenceDataSource... ReferenceSources)
    {
        // External sources are matched to signature references in three ways: directly by URI, by
        // reference Id, or by position when the source Id is the empty string. The position
        // counter below drives only the last case.
        DataSourceUriDereferencer dataSourceDereferencer = new DataSourceUriDereferencer();
        // Counts null sources and empty-Id sources only, starting at 0. The first such source
        // brings it to 1. Sources matched by URI or by a non-empty Id do not advance it.
        int indeksArgumentu = 0;
        List references = signature.getSignedInfo().getReferences();
        for (ReferenceDataSource referenceSource : ReferenceSources)
        {
            if (null == referenceSource)
            {
                // nie ma nic do dodawania
                indeksArgumentu++;
                continue;
            }
            if (null == referenceSource.getReferenceURI())
            {
                // próbujemy znaleźc addowane źródło po id
                if ( (null != referenceSource.getReferenceID()) && (referenceSource.getReferenceID().equals("")))
                {
                    // Advanced before the search, so this source is matched to the external
                    // reference with 1-based index indeksArgumentu. For example, sources [null,
                    // src(Id "")] give 2 here and bind to the second external reference.
                    indeksArgumentu++;
                    // znaleziono dynamiczny attribute (ID = "")
                    int indeksReference = 0;
                    for (Iterator it = references.iterator(); it.hasNext();)
                    {
                        javax.xml.crypto.dsig.Reference ref =
                                (javax.xml.crypto.dsig.Reference)it.next();
                        if (ref.getURI().equals(""))
                        {
                            // dynamiczna referencja do całego document, nie bierzemy pod uwagę
                            continue;
                        }
                        if (ref.getURI().startsWith("#"))
                        {
                            // dynamiczna referencja wewnątrz podpisu, nie bierzemy pod uwagę
                            continue;
                        }
                        indeksReference++;
                        // If there are fewer external references than the position, the loop ends
                        // without binding. The source is then silently ignored.
                        if (indeksArgumentu == indeksReference)
                        {
                            // znaleziona referencja zewnętrzna pod indeksem odpowiadającym indeksowi źródła
                            dataSourceDereferencer.putSource(ref.getURI(),
                                    referenceSource);
                            break;
                        }
                    }
                }
                else
                {
                    // próbujemy znaleźc id source
                    for (Iterator it = references.iterator(); it.hasNext();)
                    {
                        javax.xml.crypto.dsig.Reference ref =
                                (javax.xml.crypto.dsig.Reference)it.next();
                        // The first reference whose Id equals the source Id wins. Later references
                        // with the same Id are not bound.
                        if (null != ref.getId() && ref.getId().equals(referenceSource.getReferenceID()))
                        {
                            // znaleziono
                            dataSourceDereferencer.putSource(ref.getURI(),
                                    referenceSource);
                            break;
                        }
                    }
                }
            }
            else
            {
                // źródło wskazane bezpośrednio przez URI
                dataSourceDereferencer.putSource(referenceSource.getReferenceURI(),
                        referenceSource);
            }
        }
        // Always a new dereferencer, even when no source was bound, so callers never receive null
        // from here.
        return dataSourceDereferencer;
    }

    /**
     * Tworzy kontekst dla podpisu podając dereferencer. 
     */
    private DOMExtensionContext createContext(String baseUri, URIDereferencer dereferencer)
        throws XPathExpressionException
    {
        // Builds the extension context used for the whole signature. It shares the base URI and
        // dereferencer with the validation context, so external data resolves the same way in
        // both.
        DOMExtensionContext extensionContext = CryptoContextUtil.createExtensionContext(document);
        // Reference caching is always off in this context, whatever the debug setting.
        extensionContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
        extensionContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
        extensionContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
        // A relative or "." base URI is resolved against the process working directory by
        // File.toURI.
        extensionContext.setBaseURI(new File(baseUri).toURI().toString());
        // Without a dereferencer the context keeps the library default.
        if (null != dereferencer)
        {
            extensionContext.setURIDereferencer(dereferencer);
        }
        return extensionContext;
    }

    /**
     * Tworzy instancję weryfikatora XAdES na podstawie podanego strumienia XML i konfiguracji.
     */
    protected AbstractXAdESVerifier(InputStream is, VerifyProperties verifyProps)
            throws IOException, PKIException
    {
        try 
        {
            // budujemy drzewo XML na podstawie strumienia
            document = SignatureUtil.parseSignature(is);

            // Assigned only after a successful parse. A parse failure leaves no usable instance,
            // because the constructor throws.
            this.verifyProperties = verifyProps;
        }
        // PKIExceptions::wyjątki zewnętrzne. 
        catch (ParserConfigurationException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (SAXException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (MarshalException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Metoda sprawdzająca, czy upłynął wymagany czas między wystawieniem znacznika czasu
     * lub czasu podpisu do chwili weryfikacji.
     * @param signaturePolicy polityka podpisu
     * @param verificationTime czas weryfikacji
     * @throws pl.pelritec.procertum.exception.PKIException Wewnątrz pojawił się niespodziewany błąd
     */
    protected void checkCautionPeriod(XMLSignaturePolicy signaturePolicy, Date verificationTime)
            throws UniXAdESVerifyException, PKIException
    {
        // A null time means the check is made against the current clock.
        if (null == verificationTime)
        {
            // Data weryfikacji ustawiona na faktyczny czas
            verificationTime = new Date();
        }
        XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
        // A policy without a caution period skips the whole check.
        DeltaTime cautionPeriod = policyInfo.getCautionPeriodTTS();
        if (null != cautionPeriod)
        {
            log.debug("Kontrolujemy czas jaki upłynął od wystawienia znacznika czasu lub czasu podpisu. "
                    + "CautionPeriod: DeltaSeconds = " + cautionPeriod.getDeltaSeconds()
                    + " DeltaMinutes = " + cautionPeriod.getDeltaMinutes()
                    + " DeltaHours = " + cautionPeriod.getDeltaHours()
                    + " DeltaDays = " + cautionPeriod.getDeltaDays());
            Date dateFrom = null;
            SigningTime signingTime = (SigningTime)SignatureUtil.
                    getSignedPropertyValue(signature, ObjectID.signingTime);
            // Only SigningTime is used as the start point. Without it, dateFrom stays null, the
            // check is skipped and nothing is thrown.
            if (null != signingTime)
            {
                // mamy czas podpisu (SigningTime)
                dateFrom = signingTime.getDate();
            }
            if (null != dateFrom)
            {
                log.debug("Czas od testu CautionPeriod: " + dateFrom.toString()
                          + " czas do testu CautionPeriod: " + verificationTime.toString());
            }
            else
            {
                log.debug("Nie określony czas od testu CautionPeriod");
            }

            if (dateFrom != null)
            {
                // wyliczamy czas, który upłynął
                DeltaTime remainingTime = DeltaTime.calculateDeltaTime(dateFrom, verificationTime);
                // Elapsed time equal to the caution period also fails. The period must be strictly
                // exceeded. For example, with a 24h period, exactly 24h after signing is rejected.
                if (remainingTime.compare(cautionPeriod) <= 0)
                {
                    log.error(
                        "Zbyt krótki czas między momentem wystawienia znacznika czasu " +
                        "lub podpisu i stworzeniem struktury XAdES-C lub XAdES-X-L");
                    throw new UniXAdESVerifyException(
                            PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED,
                            DateFormatUtils.format(dateFrom, "yyyy-MM-dd HH:mm:ss"), 
                            DateTimeUtil.formatDeltaTime(cautionPeriod));
                }
            }
        }
    }

    /**
     * Metoda weryfikująca certyfikat podpisujący.
     *
     * @param verificationTime Data weryfikacji statusu certyfikatów.
     * @throws java.io.IOException Błąd we/wy
     * @throws pl.pelritec.procertum.xades.UniXAdESVerifyException Błąd weryfikacji podpisu XAdES
     * @throws pl.pelritec.procertum.exception.PKIException Wewnątrz pojawił się nieoczekiwany błąd
     */
    protected void verifySigningCertificate(XMLSignaturePolicy signaturePolicy, boolean policyVerified, Date verificationTime)
            throws IOException, UniXAdESVerifyException, PKIException
    {
        // The signer certificate is fully verified at most once between resets. resetState clears
        // this flag.
        if (!signerCertVerified)
        {
            log.debug("Certyfikat podpisujący nie został jeszcze zweryfikowany");
            // Certyfikat podpisujący nie był jeszcze weryfikowany, zatem konieczna kompletna weryfikacja
            log.info("Budowanie ścieżki certyfikacji certyfikatu podpisującego");

            // budujemy ścieżkę
            CertificationPath certPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(signerCertificate);

            log.debug("Sprawdzenie zgodności certyfikatu podpisującego z polityką podpisu");
            // weryfikujemy politykę 
            XAdESPolicyVerifier.checkSigningCertificatePolicy(signaturePolicy, certPath, policyVerified);

            // Path building is marked as succeeded only after the policy check on the path has
            // passed.
            getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_BUILDING, Status.SUCCEEDED);


            // The caution period is checked against the current time, not verificationTime.
            checkCautionPeriod(signaturePolicy, null);

            // weryfikacja
            log.info("Sprawdzenie statusu certyfikatu podpisującego sygnatury id: " +
                        signature.getId() + " na listach CRL i OCSP zgodnie z polityką podpisu");

            // The certificates, crls and ocspResponses lists are passed by reference to the path
            // verification for the current signature.
            XAdESPolicyVerifier.verifyCertificationPath(signaturePolicy, certPath,
                    verificationTime, certificates, crls, ocspResponses, policyVerified);

            // Set only after every step above has passed. Any exception leaves it false, so the
            // next call repeats the full verification.
            signerCertVerified = true;
        }
        else
        {
            log.debug("Certyfikat podpisujący został już zweryfikowany");
        }
    }

    /**
     * Metoda weryfikująca certyfikat i status na liście CRL znacznika czasu.
     * @throws java.io.IOException Błąd we/wy.
     * @throws pl.pelritec.procertum.xades.UniXAdESVerifyException Błąd weryfikacji znacznika czasu XAdES lub podpisu podrzędnego 
     *         (w przypadku znacznika czasu świadczącego o czasie utworzenia podpisu).
     * @throws pl.pelritec.procertum.exception.PKIException Wewnątrz pojawił się niespodziewany błąd
     */
    protected void verifyTimeStamp(XAdESTimeStamp timeStamp, XMLSignaturePolicy signaturePolicy, boolean policyVerified, Date verificationTime) throws IOException, UniXAdESVerifyException, PKIException
    {
        try
        {
            log.debug("Weryfikacja certyfikatu znacznika czasu:" +
                    CertificateInfoUtil.getSubjectAndSerialNumberString(timeStamp.getTimeStampToken().getTSACertificate()));

            XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
            // Revocation requirements for the end certificate and the CA certificates come from
            // the timestamp part of the policy and depend on policyVerified.
            EnuRevReq enurevreqEnd = PolicyInfoUtil.getApplicableEndEnuRevReqTTS(policyInfo, policyVerified);
            EnuRevReq enurevreqCA = PolicyInfoUtil.getApplicableCAEnuRevReqTTS(policyInfo, policyVerified);
            // weryfikacja wykorzystując mechanizmy Uniwersalnej Fabryki Certyfikatów
            UniX509Factory.getInstance().verifyCertificationPath(
                    timeStamp.getTimeStampToken().getTSACertificate(), enurevreqEnd, enurevreqCA,
                    verificationTime, null);
        }
        catch (java.security.NoSuchProviderException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (java.security.SignatureException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (java.security.KeyStoreException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (java.security.cert.CertificateException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (InvalidKeyException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        // PKIException::wyjątki wewnętrzne.
        catch (UniX509StatusException e)
        {
            // Status errors keep their error code and parameters but are reported as signature
            // verification errors.
            throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }
    }

    /**
     * Sprawdza, czy dany certyfikat znajduje się w podanym 
     * obiekcie implementującym interfejs {@link iaik.xml.crypto.xades.CompleteCertificateRefs CompleteCertificateRefs}.
     * @return <code>true</code>, jeśli dany certyfikat znajduje się w 
     *                  obiekcie <code>CompleteCertificateRefs</code>
     *         <code>false</code> w przeciwnym wypadku
     * @throws java.io.IOException Błąd we/wy.
     * @throws pl.pelritec.procertum.exception.PKIException Wewnątrz pojawił się niespodziewany błąd
     */
    protected boolean matchesCertificateRef(X509Certificate cert, CompleteCertificateRefs certrefs) throws IOException, PKIException
    {
        // Returns true only when a single CertID matches on all three: digest, issuer name and
        // serial number. An empty CertRefs list gives false.
        try
        {
            // nazwa wystawcy danego certyfikatu
            X500Principal certIssuerName = null;
            // nazwa wystawcy zapisana w CompleteCertificateRefs
            X500Principal idCertIssuerName = null;
            // numer seryjny danego certyfikatu
            BigInteger certSerialNumber = null;
            // numer seryjny zapisany w CompleteCertificateRefs
            BigInteger idCertSerialNumber = null;
            byte[] digest = null;

            // przeszukujemy elementy CompleteCertificateRefs
            for (Object o : certrefs.getCertRefs())
            {
                CertID elemCertRef = (CertID)o;

                log.debug("Szukanie w CompleteCertificateRefs elementu odpowiadającego certyfikatowi: "
                        + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));

                // wyliczenie skrótu certyfikatu
                digest = Digest.digest(
                        cert.getEncoded(),
                        elemCertRef.getCertDigest().getDigestMethod().getAlgorithm());

                // porównanie ze skrótem zapisanym w CompleteCertificateRefs
                log.debug("Porównanie skrótu certyfikatu ze ścieżki ze skrótem zawartym " +
                        "w elemencie atrybutu CompleteCertificateRefs");
                if (Arrays.equals(digest, elemCertRef.getCertDigest().getDigestValue()))
                {
                    // skrót certyfikatu ze ścieżki jest identyczny ze skrótem zawartym
                    // w elemencie atrybutu CompleteCertificateRefs
                    log.debug("Skrót certyfikatu ze ścieżki jest zgodna z nazwą wystawcy zawartą " +
                            "w elemencie atrybutu CompleteCertificateRefs");

                    // porównanie nazwy wystawcy certyfikatu ze ścieżki i elementu atrybutu
                    certIssuerName = cert.getIssuerX500Principal();
                    // Issuer names are compared as X500Principal objects rather than as raw
                    // strings.
                    idCertIssuerName = new X500Principal(elemCertRef.getIssuerSerial().getIssuerName());
                    log.debug("Porównanie nazwy wystawcy certyfikatu ze ścieżki z nazwą wystawcy " +
                            "zawartą w elemencie atrybutu CompleteCertificateRefs");
                    if (certIssuerName.equals(idCertIssuerName))
                    {
                        // nazwa wystawcy certyfikatu ze ścieżki identyczna z nazwą wystawcy 
                        // w elemencie atrybutu CompleteCertificateRefs
                        log.debug("Nazwa wystawcy certyfikatu ze ścieżki jest zgodna z nazwą wystawcy " +
                                "zawartą w elemencie atrybutu CompleteCertificateRefs");
                        // porównanie numeru seryjnego certyfikatu ze ścieżki i elementu atrybutu
                        certSerialNumber = cert.getSerialNumber();
                        idCertSerialNumber = elemCertRef.getIssuerSerial().getSerialNumber();

                        log.debug("Porównanie numeru seryjnego certyfikatu ze ścieżki z numerem seryjnym " +
                                "zawartym w elemencie atrybutu CompleteCertificateRefs");
                        // When the digest matches but the issuer or serial does not, the search
                        // continues with the next element instead of failing.
                        if (certSerialNumber.equals(idCertSerialNumber))
                        {
                            // numer seryjny certyfikatu ze ścieżki identyczny z numerem seryjnym 
                            // w elemencie atrybutu CompleteCertificateRefs
                            log.debug("Numer seryjny certyfikatu ze ścieżki jest zgodny z numerem seryjnym " +
                                    "zawartym w elemencie atrybutu CompleteCertificateRefs");
                            log.debug("Znaleziono w CompleteCertificateRefs element odpowiadający certyfikatowi: "
                                    + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
                            return true;
                        }
                        else
                        {
                            log.debug("Numer seryjny certyfikatu zawarty w elemencie atrybutu CompleteCertificateRefs " +
                                    "jest inny niż numer seryjny certyfikatu ze ścieżki");
                        }
                    }
                    else
                    {
                        log.debug("Nazwa wystawcy certyfikatu zawarta w elemencie atrybutu CompleteCertificateRefs " +
                                "jest inna niż nazwa wystawcy certyfikatu ze ścieżki");
                    }
                }
                else
                {
                    log.debug("Skrót zawarty w elemencie atrybutu CompleteCertificateRefs " +
                            "jest inny niż skrót certyfikatu ze ścieżki");
                }
            }
            return false;
        }
        catch (CertificateEncodingException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Sprawdza zgodność elementów atrybutu {@link iaik.xml.crypto.xades.CompleteCertificateRefs CompleteCertificateRefs} w 
     * podpisie z certyfikatami ze ścieżki certyfikacji.
     * @param certificates Certyfikaty ścieżki certyfikacji
     * @throws java.io.IOException Błąd we/wy
     * @throws pl.pelritec.procertum.xades.UniXAdESVerifyException Błąd weryfikacji podpisu XAdES
     */
    protected void verifyCompleteCertificateRefs(CompleteCertificateRefs completeCertificateRefs, Collection<X509Certificate> certificates)
            throws IOException, UniXAdESVerifyException, PKIException
    {
        try
        {
            log.debug("Kontrola zgodnośći elementów atrybutu CompleteCertificateRefs z certyfikatami ścieżki certyfikacji");
            for (X509Certificate x509cert : certificates)
            {
                // The signer certificate is compared by its encoding and is exempt from the
                // reference check. Every other certificate must appear in CompleteCertificateRefs.
                if (!Arrays.equals(x509cert.getEncoded(), signerCertificate.getEncoded()))
                {
                    if (!matchesCertificateRef(x509cert, completeCertificateRefs))
                    {
                        throw new UniXAdESVerifyException(
                                PKIErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_COMPLETE_CERTIFICATE_REFS,
                                CertificateInfoUtil.getSubjectAndSerialNumberString(x509cert));
                    }
                }
                // Unsupported critical extensions are checked for every certificate, including the
                // signer's.
                CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(x509cert);
            }
            log.debug("Elementy atrybutu CompleteCertificateRefs są zgodne z certyfikatami ścieżki certyfikacji");
        }
        catch (CertificateEncodingException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (java.security.cert.CertificateException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Metoda abstrakcyjna wykonująca faktyczną weryfikację pojedynczej sygnatury w XML
     *
     * @param signatureElement element XML <code>Signature</code>
     * @param isCounterSignature znacznik, czy sygnatura jest zagnieżdżona (kontrasygnatura)
     * @param signaturePolicy polityka podpisu
     * @param policyVerified znacznik przekazywany do weryfikacji zgodnej z polityką podpisu
     * @throws java.io.IOException Błąd we/wy
     * @throws pl.pelritec.procertum.xades.UniXAdESVerifyException Błąd weryfikacji podpisu XAdES
     * @throws pl.pelritec.procertum.exception.PKIException Wewnątrz pojawił się nieoczekiwany błąd
     */
    protected abstract void verifySignatureElement(Element signatureElement, 
            boolean isCounterSignature, XMLSignaturePolicy signaturePolicy, boolean policyVerified)
            throws IOException, UniXAdESVerifyException, PKIException;

    /**
     * Metoda weryfikująca wszystkie podpisy w XML.
     *
     * @param baseUri Ścieżka podpisu potrzebna do obsługi podpisów zawierających zewnętrzne dane podpisane; 
     *                jeżeli <code>null</code> przyjmowana jest ścieżka "."
     * @param ReferenceSources Referencje do zewnętrznych danych XML
     * @throws java.io.IOException Błąd we/wy
     * @throws pl.pelritec.procertum.xades.UniXAdESException Błąd odczytu podpisu XAdES
     * @throws pl.pelritec.procertum.xades.UniXAdESVerifyException Błąd weryfikacji podpisu XAdES
     * @throws pl.pelritec.procertum.exception.PKIException Wewnątrz pojawił się nieoczekiwany błąd
     */
    public final void verifyAllSignatures(String baseUri,  boolean policyVerified, XMLSignaturePolicy signaturePolicy, ReferenceDataSource... ReferenceSources) 
            throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
        log.info("Weryfikacja wszystkich sygnatur w podpisie");
        
        // The list holds top-level signatures and nested countersignatures. Each entry records
        // whether it is nested.
        List<SignatureUtil.SignatureNode> sigList = SignatureUtil.listSignatures(document, false);

        // A document with no signatures is an error, not a trivial success.
        if (0 == sigList.size())
        {
            throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND);
        }

        if (baseUri == null) { baseUri = "."; }

        // weryfikujemy od ostatniego
        for (int i = sigList.size() -1; i >= 0; i--)
        {
            // State is cleared before each signature, so certificates, CRLs, the checklist and the
            // signer flag never carry over between signatures.
            resetState();

            Element signatureElement = sigList.get(i).getElement();
            boolean nested = sigList.get(i).isNested();

            // konstruujemy kontekst walidacji
            validateContext = CryptoContextUtil.createValidateContext(null, signatureElement, document);
            validateContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
            validateContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
            // The default namespace prefix is set to empty for the validation context.
            validateContext.setDefaultNamespacePrefix("");
            // Reference caching is turned on only in debug mode. The cached data is then written
            // to the debug stream.
            validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", debug);
            if (debug) {
                validateContext.setProperty("iaik.xml.crypto.debug.OutputStream",
                        debugStream);
            }
            validateContext.setBaseURI(new File(baseUri).toURI().toString());
            
            try
            {
                // konstruujemy reprezentację API walidowanego podpisu
                signature = (XAdESSignature)XMLSignatureFactory.
                        getInstance("DOM", new XSecProvider()).
                        unmarshalXMLSignature(validateContext);
                URIDereferencer dereferencer = null;
                // zewnętrzne źródła nie obsługiwane w przypadku kontrasygnatur
                if (!nested)
                {
                    // tworzymy dereferencer
                    dereferencer = createDereferencer(signature, ReferenceSources);
                }

                if (null != dereferencer)
                {
                    // dodajemy do kontekstu walidacji
                    validateContext.setURIDereferencer(dereferencer);
                }

                // definiujemy kontekst "całego" podpisu
                extensionContext = createContext(baseUri, dereferencer);
            }
            // PKIExceptions::wyjątki zewnętrzne. 
            catch (XPathExpressionException e)
            {
                throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
            }
            catch (MarshalException e)
            {
                throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
            }
            // verifySignatureElement needs validateContext, extensionContext and signature to be
            // set, which the block above does.
            verifySignatureElement(signatureElement, sigList.get(i).isNested(), signaturePolicy, policyVerified);
        }
        log.info("Weryfikacja wszystkich sygnatur w podpisie zakończona");
    }


    /**
     * Metoda weryfikująca pojedynczą sygnatury w XML.
     *
     * @param id Wartość atrybutu "Id" sygnatury
     * @param baseUri Ścieżka podpisu potrzebna do obsługi podpisów zawierających zewnętrzne dane podpisane
     * @param ReferenceSources Referencje do zewnętrznych danych XML
     * @throws java.io.IOException Błąd we/wy
     * @throws pl.pelritec.procertum.xades.UniXAdESException Błąd odczytu podpisu XAdES
     * @throws pl.pelritec.procertum.xades.UniXAdESVerifyException Błąd weryfikacji podpisu XAdES
     * @throws pl.pelritec.procertum.exception.PKIException Wewnątrz pojawił się nieoczekiwany błąd
     */
    public final void verifySignatureById(String id, String baseUri, boolean policyVerified, XMLSignaturePolicy signaturePolicy, ReferenceDataSource... ReferenceSources)
            throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
        log.info("Weryfikacja sygnatury");
        // Reset happens before the lookup, so a failed lookup still leaves the verifier in a
        // cleared state.
        resetState();
        SignatureUtil.SignatureNode sigNode = SignatureUtil.findSignatureById(id, document);
        if (null == sigNode)
        {
            // sygnatura o podanym Id nie znaleziona
            throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ID_NOT_FOUND, id);
        }

        // konstruujemy kontekst walidacji
        validateContext = CryptoContextUtil.createValidateContext(null, sigNode.getElement(), document);
        validateContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
        validateContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
        validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", debug);
        if (debug) {
            validateContext.setProperty("iaik.xml.crypto.debug.OutputStream",
                        debugStream);
        }
        validateContext.setBaseURI(new File(baseUri).toURI().toString());
        
        try
        {
            // konstruujemy reprezentację API walidowanego podpisu
            signature = (XAdESSignature)XMLSignatureFactory.
                    getInstance("DOM", new XSecProvider()).
                    unmarshalXMLSignature(validateContext);

            // tworzymy dereferencer
            URIDereferencer dereferencer = createDereferencer(signature, ReferenceSources);
            if (null != dereferencer) {
                // dodajemy do kontekstu walidacji
                validateContext.setURIDereferencer(dereferencer);
            }

            // definiujemy kontekst "całego" podpisu
            extensionContext = createContext(baseUri, dereferencer);
        }
        // PKIExceptions::wyjątki zewnętrzne. 
        catch (XPathExpressionException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (MarshalException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        verifySignatureElement(sigNode.getElement(), sigNode.isNested(), signaturePolicy, policyVerified);
        log.info("Weryfikacja sygnatury zakończona");
    }

    /**
     * Zapisuje dokument do strumienia binarnego.
     *
     * @param outputStream Strumień wyjściowy na dokument
     * @throws pl.pelritec.procertum.exception.PKIException Wewnątrz pojawił się nieoczekiwany błąd
     */
    public final void writeDocument(OutputStream outputStream)
            throws PKIException
    {
        try 
        {
            // Writes the current Document, including any changes made during verification.
            SignatureUtil.writeSignature(document, outputStream);
        }
        // PKIExceptions::wyjątki zewnętrzne. 
        catch (ParserConfigurationException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (TransformerException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Zwraca listę kontrol cząstkowych (checkList)
     * @return lista kontrol cząstkowych
     */
    protected SigVerCheckList getCheckList() {
        // Returns the current instance. resetState replaces it, so a reference taken earlier keeps
        // the old results.
        return checkList;
    }

    /**
     * Resetuje stan weryfikatora.
     */
    protected void  resetState()
    {
        log.debug("resetowanie zminnych stanu weryfikacji...");
        // New objects are created instead of clearing the old ones, so lists already handed out
        // elsewhere are left untouched.
        checkList = new SigVerCheckList();
        certificates = new ArrayList<X509Certificate>();
        crls = new ArrayList<X509CRL>();
        extensionContext = null;
        ocspResponses = new ArrayList<byte[]>();
        signerCertificate = null;
        signerCertVerified = false;
        signature = null;
        validateContext = null;
        log.debug("Pomyślnie zresetowano zminne stanu weryfikacji");
    }

}

package pl.pelritec.procertum.crl;

import iaik.asn1.ASN1Type;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.CumulativeExceptionRegister;
import pl.pelritec.procertum.exception.ExceptionRegister;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.PropertiesUtil;
import pl.pelritec.procertum.util.PropertiesUtilException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509;
import pl.pelritec.procertum.x509.UniX509Factory;

/**
 * Klasa realizująca weryfikację statusu certyfikatu na podstawie list CRL.
 *
 * Jeżeli statusu certyfikatu nie można jednoznacznie określić, zgłaszany jest wyjątek
 * UniCRLStatusUNDETERMINEDException.
 */
class CrlStatusChecker implements CRLVerifier {

    // ---------------------------------------------------------------------------------------------------------
    // Pola
    // ---------------------------------------------------------------------------------------------------------
    private static final Logger log = LoggerFactory.getLogger(CrlStatusChecker.class);
    /**
     * lista CRL do uzywania wylacznie podczas weryfikacji
     **/
    protected CRLStore primaryStore = null;
    /**
     * zapasowa lista ale nie na caly crlContext
     **/
    protected CRLStore fallbackStore;
    /**
     * wykorzystanie mechanizmu Delta CRL
     **/
    protected boolean useDeltas = false;
    /**
     * certyfikat weryfikowany
     **/
    protected X509Certificate certVerified = null;
    /**
     * status weryfikowanego certyfiaktu
     **/
    protected CertStatus status = CertStatus.UNREVOKED;
    /**
     * maska powodu uniewaznienia
     **/
    protected ReasonsMask reasonMask = new ReasonsMask();
    /**
     * czy wolno pobierać CRL
     **/
    protected boolean downloadAllowed = false;
    /**
     * CertificateStoreManager
     **/
    protected UniCertificateStoreManager certStoreManager = null;

    /**
     * Path verification of the CRL signer goes through this instance. It is set once per checker,
     * not per call.
     */
    protected UniX509 uniX509 = UniX509Factory.getInstance();
    /**
     * Wymaganie weryfikacji listy CRL dla certyfikatu koncowego
     **/
    private EnuRevReq endRevReq = EnuRevReq.clrCheck;
    /**
     * Wymaganie weryfikacji listy CRL dla certyfikatów CA
     **/
    private EnuRevReq caRevReq = EnuRevReq.clrCheck;
    /**
     * Wymaganie weryfikacji stosowane, gdy wystawca CRL jest certyfikatem sprawdzanym
     **/
    private static final EnuRevReq noCheckRevReq = EnuRevReq.noCheck;
    /**
     * czy udało się pobrać listę CRL
     **/
    private boolean crlFound = false;
    /**
     * czy można skończyć metodę weryfikacji
     **/
    private boolean finished;
    /**
     * lista list CRL użytych do weryfikacji
     **/
    private Collection<X509CRL> usedCrls = new ArrayList<>();
    /**
     * data weryfikacji
     */
    private Date checkDate = null;
    /**
     * granica bezpieczeństwa
     */
    private Date cautionDate;
    /**
     * data weryfikacji tras certyfikacji
     */
    private Date pathDate = null;
    /**
     * lista wiarygodnych certyfiaktów
     */
    private List<java.security.cert.X509Certificate> trustedCerts = null;
    /**
     * wiarygodne listy CRL
     */
    private List<Collection<X509CRL>> trustedCrls = null;
    /**
     * list CRL będących za BLOB'e
     */
    private List<Collection<byte[]>> crlBytes = null;
    /**
     * czy używamy danych z modyfikacji metod: verifyOnGivenData().
     */
    private boolean usingGivenData = false;

    /**
     * Failures from every DP and CRL tried are gathered here, so the final undetermined exception
     * reports all of them, not just the last one.
     */
    private final ExceptionRegister<UniCRLStatusUNDETERMINEDException> exceptionRegister = new CumulativeExceptionRegister<>();

    // ---------------------------------------------------------------------------------------------------------
    // Metody
    // ---------------------------------------------------------------------------------------------------------
    /**
     * Konstruktor
     *
     * @param certManager         CertificateStoreManager
     * @param mainCrlStore        lista CRL do uzywania wylacznie podczas weryfikacji (nie moze to byc caly CRLContext)
     * @param supplementCrlStore  zapasowa lista ale nie na caly crlContext
     * @param downloadAllowed     czy wolno pobierać CRL
     * @param useDeltas           wykorzystanie mechanizmu Delta CRL
     */
    CrlStatusChecker(UniCertificateStoreManager certManager, CRLStore mainCrlStore, CRLStore supplementCrlStore, boolean downloadAllowed, boolean useDeltas) {
        this.certStoreManager = certManager;
        this.primaryStore = mainCrlStore;
        this.fallbackStore = supplementCrlStore;
        this.useDeltas = useDeltas;
        this.downloadAllowed = downloadAllowed;
    }

    /**
     * metoda zbiera obowiązujące punkty dystrybucji
     *
     * @param cert certyfikat weryfikowany
     * @return kolekcja DistributionPoint
     * @throws UniCRLException jesli nastapi blad pobierania informacji
     */
    Set<DistributionPoint> collectDistributionPoints(X509Certificate cert) throws UniCRLException {
        // Configured points are added before the certificate's own, and LinkedHashSet keeps that
        // order. Configured URLs are therefore tried first, and duplicates by equals appear once.
        Set<DistributionPoint> distributionPoints = new LinkedHashSet<>();

        // weź punkty dystrybucji skonfigurowane w konfiguracji
        distributionPoints.addAll(getConfiguredDistributionPoints(cert));
        // weź punkty dystrybucji które są w certyfikacie
        distributionPoints.addAll(getCertDistributionPoints(cert));

        return distributionPoints;
    }

    /**
     * Metoda pobierająca punkty dystrybucji listy CRL z certyfikatu
     *
     * @param cert sprawdzany certyfikat
     * @return zbiór punktów dystrybucji
     */
    Set<DistributionPoint> getCertDistributionPoints(X509Certificate cert) {
        if (log.isDebugEnabled()) {
            log.debug("Pobieranie punktów dystrybucji z certyfikatu (" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }

        Set<DistributionPoint> list = new LinkedHashSet<>();

        try {
            CRLDistributionPoints crlDPS = (CRLDistributionPoints) cert.getExtension(CRLDistributionPoints.oid);
            if (crlDPS != null) {
                Enumeration<?> e = crlDPS.getDistributionPoints();
                while (e.hasMoreElements()) {
                    DistributionPoint dp = (DistributionPoint) e.nextElement();
                    list.add(dp);
                    if (log.isDebugEnabled()) {
                        log.debug("Dodano punkt dystrybucji do wynikowej kolekcji (" + dp.toString() + ")");
                    }
                }
            }
        } catch (X509ExtensionInitException e) {
            log.warn("Nie można odczytać rozszerzenia CRLDistributionPoints z certyfikatu ( " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
        }

        if (log.isDebugEnabled()) {
            log.debug("Pobrano " + list.size() + " punktów dystrybucji z certyfikatu");
        }
        return list;
    }

    /**
     * Metoda zwracająca wszystkie skonfigurowane w systemie adresy URL, z których pobierane są listy CRL dla weryfikowanego certyfikatu.
     *
     * @param cert sprawdzany certyfikat
     * @return zbiór punktów dystrybucji
     * @throws UniCRLException w przypadku błędu konfiguracji
     */
    Set<DistributionPoint> getConfiguredDistributionPoints(X509Certificate cert) throws UniCRLException {
        if (log.isDebugEnabled()) {
            log.debug("Pobieranie punktów dystrybucji dla certyfikatu z konfiguracji (weryfikowany certyfikat: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }

        int count = 0;
        Set<DistributionPoint> distributionPoints = new LinkedHashSet<>();
        try {
            // The property key is derived from the issuer fingerprint, so the configured URLs
            // apply to all certificates of one issuer.
            String crlConfigParam = PropertiesUtil.getPropertyKeyForCertByIssuerFingerPrint("pl.pelritec.procertum.crl.distributionPoint.urls.forCertsIssuedBy", cert);
            String cfgVal = CommonProperties.getInstance().getProperty(crlConfigParam, "");
            // An empty value means nothing is configured for this issuer, so no points are added.
            // A malformed URL fails the whole check instead of being skipped.
            if (!"".equals(cfgVal)) {
                try {
                    Set<URL> urls = PropertiesUtil.parseUrls(cfgVal);
                    for (URL url : urls) {
                        distributionPoints.add(new DistributionPoint(new String[]{(url.toString())}));
                    }
                    count = urls.size();
                } catch (MalformedURLException e) {
                    log.error("Błąd w konfiguracji adresu URL dla CRL (" + crlConfigParam + ")", e);
                    throw new UniCRLException(e, PKIErrorCode.UNI_CRL_CONFIG_ERROR, crlConfigParam);
                }
            }
        } catch (PropertiesUtilException e) {
            log.error("Błąd podczas odczytywania konfiguracji CRL", e);
            throw new UniCRLException(e, PKIErrorCode.UNI_CRL_CONFIG_ERROR);
        }

        if (log.isDebugEnabled()) {
            log.debug("Odczytano " + count + " różnych adresów URL z konfiguracji");
        }
        return distributionPoints;
    }


    /**
     * Metoda sprawdzająca czy kolekcja DistributionPoint zawiera punkty dystrybucji dla listy CRL
     *
     * @param dps kolekcja punktów dystrybucji
     * @return true gdy kolekcja posiada URI, false gdy nie posiada URI
     */
    boolean hasCrlUri(Collection<DistributionPoint> dps) {
        if (log.isDebugEnabled()) {
            log.debug("Sprawdzam czy w kolekcji DistributionPoint znajduje się URI do CRL");
        }

        for (DistributionPoint dp : dps) {
            // A point counts only if it has at least one URI. Issuer-name-only points do not block
            // the issuer fallback.
            if (!ArrayUtils.isEmpty(dp.getDistributionPointNameURIs())) {
                if (log.isDebugEnabled()) {
                    log.debug("Znaleziono URI do CRL");
                }
                return true;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Brak URI do CRL");
        }
        return false;
    }

    /**
     * Sprawdza dopasowanie wystawcy CRL; zwraca true, gdy CRL jest wystawiona bezpośrednio przez wystawcę certyfikatu.
     */
    private boolean checkIssuerMatch(DistributionPoint dp, iaik.x509.X509CRL completeCrl, X509Certificate certVerified) throws UniCRLStatusUNDETERMINEDException {
        if (null == completeCrl) {
            throw new IllegalArgumentException("completeCrl is null");
        }

        if (log.isDebugEnabled()) {
            log.debug("Sprawdzanie dopasowania wystawcy CRL do certyfikatu i DistributionPoint"
                    + "(DP: " + dp + "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(completeCrl) + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified) + ")");
        }

        boolean directCrl = false;
        GeneralNames gns = dp.getCrlIssuer();
        if (gns != null) {
            // With a cRLIssuer in the distribution point, the CRL is accepted only when that name
            // equals the CRL issuer and the CRL is marked indirect. Either mismatch makes the
            // status undetermined instead of silently using the CRL.
            boolean issuerNamed;
            try {
                GeneralNames crlIssuerNames = new GeneralNames();
                crlIssuerNames.addName(new GeneralName(GeneralName.directoryName, new Name(completeCrl.getIssuerX500Principal().getEncoded())));
                issuerNamed = namesMatch(gns, crlIssuerNames);
            } catch (Exception e) {
                issuerNamed = false;
            }
            if (!issuerNamed || !completeCrl.isIndirectCRL()) {
                throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT, CRLInfoUtil.getIssuerAndThisUpdate(completeCrl), CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified));
            }
        } else {
            log.debug("CRL Issuer:         {}", completeCrl.getIssuerDN());
            log.debug("Certificate Issuer: {}", certVerified.getIssuerDN());

            if (!completeCrl.getIssuerDN().equals(certVerified.getIssuerDN())) {
                throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT, CRLInfoUtil.getIssuerAndThisUpdate(completeCrl), CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified));
            }
            directCrl = true;
        }
        return directCrl;
    }

    protected void verifyIssuingDistributionPoint(DistributionPoint dp, iaik.x509.X509CRL completeCrl, X509Certificate certVerified) throws UniCRLException, CertificateException {

        if (log.isDebugEnabled()) {
            log.debug("Weryfikacja IssuingDistributionPoint dla CRL");
        }

        IssuingDistributionPoint idp = null;
        boolean match = false;
        idp = this.getIssuingDistributionPoint(completeCrl);

        if (idp != null) {
            GeneralNames idpGNS = null;
            GeneralNames dpGns = null;
            ASN1Type t = idp.getDistributionPointName();
            ASN1Type tdp = dp.getDistributionPointName();

            // A null name in the IDP leaves match false, so any IDP without a distribution point
            // name rejects the CRL.
            if (t != null) {
                if (tdp != null) {
                    // Only GeneralNames-form names are compared. A name relative to the CRL issuer
                    // is rejected with an unchecked exception, which the caller's UniCRLException
                    // and CertificateException handlers do not catch.
                    if (!(tdp instanceof GeneralNames) || !(t instanceof GeneralNames)) {
                        throw new UnsupportedOperationException();
                    }

                    idpGNS = (GeneralNames) t;
                    dpGns = (GeneralNames) dp.getDistributionPointName();
                    match = this.namesMatch(idpGNS, dpGns);
                } else {
                    // When the DP has no name of its own, its cRLIssuer is compared with the IDP
                    // name. A null cRLIssuer here would fail inside namesMatch.
                    match = this.namesMatch(dp.getCrlIssuer(), (GeneralNames) t);
                }
            }

            if (!match) {
                throw new UniCRLException(PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT, CRLInfoUtil.getIssuerAndThisUpdate(completeCrl), CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified));
            }

            BasicConstraints bc = null;
            try {
                bc = (BasicConstraints) certVerified.getExtension(BasicConstraints.oid);
            } catch (X509ExtensionInitException e) {
                throw new CertificateException(e);
            }

            // A user-only CRL cannot decide the status of a CA certificate, and a CA-only CRL
            // cannot decide a non-CA or unconstrained certificate. In both cases the CRL is
            // rejected rather than read.
            if (idp.getOnlyContainsUserCerts() && bc != null && bc.ca()) {
                throw new UniCRLException(PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT, CRLInfoUtil.getIssuerAndThisUpdate(completeCrl), CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified));
            }

            if (idp.getOnlyContainsCaCerts() && (bc == null || !bc.ca())) {
                throw new UniCRLException(PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT, CRLInfoUtil.getIssuerAndThisUpdate(completeCrl), CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified));
            }

            // Attribute-certificate CRLs never apply to X.509 public-key certificates.
            if (idp.getOnlyContainsAttributeCerts()) {
                throw new UniCRLException(PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT, CRLInfoUtil.getIssuerAndThisUpdate(completeCrl), CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified));
            }
        }

    }

    private IssuingDistributionPoint getIssuingDistributionPoint(iaik.x509.X509CRL completeCrl) throws UniCRLException {
        IssuingDistributionPoint idp;
        try {
            idp = (IssuingDistributionPoint) completeCrl.getExtension(IssuingDistributionPoint.oid);
        } catch (X509ExtensionInitException e) {
            throw new UniCRLException(e, PKIErrorCode.UNI_CRL_EXTENSION_DECODE_ERROR, CRLInfoUtil.getIssuerAndThisUpdate(completeCrl));
        }
        return idp;
    }

    private boolean namesMatch(GeneralNames gn1, GeneralNames gn2) {

        if (log.isDebugEnabled()) {
            log.debug("Sprawdzanie dopasowania nazw (gn1: " + gn1 + "; gn2: " + gn2 + ")");
        }

        // This matches if any single name of the first set equals any name of the second, so it is
        // an O(n*m) intersection test. An empty set never matches.
        for (Enumeration<?> e = gn1.getNames(); e.hasMoreElements(); ) {
            GeneralName gn = (GeneralName) e.nextElement();

            for (Enumeration<?> f = gn2.getNames(); f.hasMoreElements(); ) {
                GeneralName gn2t = (GeneralName) f.nextElement();

                if (gn.equals(gn2t)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Wyznaczenie interim_reasons_mask
     *
     * @param dp          weryfikujący punkt dystrybucji
     * @param completeCrl weryfikowana CRL
     * @return maska z zakresem obowiazywania listy
     * @throws UniCRLException blad
     */
    protected ReasonsMask computeInterimReasonsMask(DistributionPoint dp, iaik.x509.X509CRL completeCrl) throws UniCRLException {
        if (log.isDebugEnabled()) {
            log.debug("Wyznaczanie interim_reasons_mask ((DP: " + dp + "CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(completeCrl) + ")");
        }

        ReasonsMask interimReasonsMask = new ReasonsMask();
        IssuingDistributionPoint idp = this.getIssuingDistributionPoint(completeCrl);
        // A reason flag value of -1 means the field is absent. IDP reasons, when present, are
        // narrowed by the DP reasons, giving the reasons both sides cover.
        if (idp != null && idp.getReasonFlags() != -1) {
            interimReasonsMask.setReasons(idp.getReasonFlags());

            if (dp.getReasonFlags() != -1) {
                interimReasonsMask.intersectReasons(dp.getReasonFlags());
            }

        } else {
            if (dp.getReasonFlags() != -1) {
                interimReasonsMask.setReasons(dp.getReasonFlags());
            } else {
                // wszystkie powody unieważnienia (9 bitów)
                interimReasonsMask.setReasons(511);
            }
        }

        return interimReasonsMask;
    }

    /**
     * Weryfikacja scieżki
     *
     * @param crl    weryfikowana CRL
     * @param byAki - czy wystawca ma być wyszukany po AKI
     * @return wystawca listy CRL
     * @throws UniCRLException w przupadku niepowodzenia weryfikacji
     */
    protected X509Certificate verifyCrlIssuer(iaik.x509.X509CRL crl, boolean byAki) throws UniCRLException {
        if (log.isDebugEnabled()) {
            log.debug("Weryfikacja ścieżki wystawcy CRL (CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
        }
        X509Certificate issuer = null;

        if (!byAki) {
            if (log.isDebugEnabled()) {
                log.debug("Szukanie wystawcy CRL będącego wystawcą certyfikatu sprawdzanego");
            }
            if (usingGivenData) {
                try {
                    java.security.cert.X509Certificate x509Cert = certStoreManager.getIssuerCertificate(trustedCerts, certVerified);
                    issuer = new X509Certificate(x509Cert.getEncoded());
                } catch (Exception e) {
                    throw new UniCRLException(e, PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND, CRLInfoUtil.getIssuerAndThisUpdate(crl));
                }
                // jesli w liscie znajduje sie wystawca - oznacza to, ze jest
                // wiarygodny
                if (!trustedCerts.contains(issuer)) {
                    throw new UniCRLException(PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND, CRLInfoUtil.getIssuerAndThisUpdate(crl));
                }
            } else {
                try {
                    // Only issuers whose SHA-1 fingerprint is configured may have a CRL signer
                    // other than the issuer certificate itself. Otherwise the certificate's direct
                    // issuer must sign.
                    if (isDifferentSignerAllowed(certVerified)) {
                        issuer = findCrlSignerCert(certVerified, crl);
                    } else {
                        java.security.cert.X509Certificate tmpIssuer = certStoreManager.getIssuerCertificate(certVerified);
                        issuer = new X509Certificate(tmpIssuer.getEncoded());
                    }
                } catch (Exception e) {
                    throw new UniCRLException(e, PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND, CRLInfoUtil.getIssuerAndThisUpdate(crl));
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Szukanie wystawcy CRL po AKI");
            }

            AuthorityKeyIdentifier aki = null;
            try {
                aki = (AuthorityKeyIdentifier) crl.getExtension(AuthorityKeyIdentifier.oid);
            } catch (X509ExtensionInitException e) {
                throw new UniCRLException(e, PKIErrorCode.UNI_CRL_EXTENSION_DECODE_ERROR, CRLInfoUtil.getIssuerAndThisUpdate(crl));
            }
            if (null == aki) {
                throw new UniCRLException(PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND, CRLInfoUtil.getIssuerAndThisUpdate(crl));
            }

            java.security.cert.X509Certificate x509Cert;
            if (usingGivenData) {
                try {
                    x509Cert = certStoreManager.getCertificate(trustedCerts, aki);
                    issuer = new X509Certificate(x509Cert.getEncoded());
                } catch (Exception e) {
                    throw new UniCRLException(e, PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND, CRLInfoUtil.getIssuerAndThisUpdate(crl));
                }

                // jesli w liscie znajduje sie wystawca - oznacza to, ze jest
                // wiarygodny
                if (!trustedCerts.contains(issuer)) {
                    throw new UniCRLException(PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND, CRLInfoUtil.getIssuerAndThisUpdate(crl));
                }
            } else {
                try {
                    x509Cert = certStoreManager.getCertificate(aki);
                    issuer = new X509Certificate(x509Cert.getEncoded());
                } catch (Exception e) {
                    throw new UniCRLException(e, PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND, CRLInfoUtil.getIssuerAndThisUpdate(crl));
                }
            }

        }

        if (null == issuer) {
            throw new UniCRLException(PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND, CRLInfoUtil.getIssuerAndThisUpdate(crl));
        }

        // wystawca CRL musi posiadac rozszerzenie CRL_SIGN
        if (!CertificateUsage.isForCRLSign(issuer)) {
            throw new UniCRLException(PKIErrorCode.UNI_CRL_CERT_NOT_FOR_CRL_SIGNING, CertificateInfoUtil.getSubjectAndSerialNumberString(issuer));
        }

        // specjalna weryfikacja certyfikatu jezeli wystawca jest certyfikatem
        // sprawdzanym
        try {
            // Local copies, so the noCheck override for a self-signing issuer does not change the
            // configured requirements for later calls.
            EnuRevReq endRevReq = this.endRevReq;
            EnuRevReq caRevReq = this.caRevReq;
            // When the CRL signer is the certificate being checked, its own revocation is not
            // checked again through the path. Without this the check would recurse into the same
            // CRL.
            if (issuer.equals(certVerified)) {
                endRevReq = noCheckRevReq;
                caRevReq = noCheckRevReq;
                if (log.isDebugEnabled()) {
                    log.debug("Certyfikat wystwcy CRL jest certyfikatem sprawdzanym. Przyjmuję: endRevReq: " + endRevReq + "; caRevReq: " + caRevReq);
                }
            }

            if (usingGivenData) {
                uniX509.verifyCertificationPathOnGivenData(issuer, endRevReq, caRevReq, pathDate, pathDate, cautionDate, trustedCerts, trustedCrls, crlBytes);
            } else {
                uniX509.verifyCertificationPath(issuer, endRevReq, caRevReq, pathDate, cautionDate);
            }

        } catch (Exception e) {
            throw new UniCRLException(e, PKIErrorCode.UNI_CRL_CERT_PATH_ERROR, CRLInfoUtil.getIssuerAndThisUpdate(crl), CertificateInfoUtil.getSubjectAndSerialNumberString(issuer));
        }

        return issuer;
    }

    /**
     * sprawdzenie czy certyfikat znajduje się na liście CRL
     *
     * @param currStatus aktualny status
     * @param crl        sprawdzana CRL
     * @param certVerified sprawdzany certyfikat
     * @param checkDate  data weryfikacji
     * @return nowy status w przypadku zmiany
     * @throws UniCRLException w przypadku błędu odczytu rozszerzenia ReasonCode
     */
    protected CertStatus checkRevocationStatus(CertStatus currStatus, iaik.x509.X509CRL crl, X509Certificate certVerified, Date checkDate) throws UniCRLException {
        CertStatus status = currStatus;
        RevokedCertificate rc = crl.containsCertificate(certVerified);
        Date revDate = (rc == null ? null : rc.getRevocationDate());
        // unieważnienie brane pod uwagę tylko gdy nastąpiło nie później niż data sprawdzenia
        if (null != rc && (!revDate.after(checkDate))) {
            // A revocation dated after the CRL's own thisUpdate is inconsistent. It is raised as
            // an unchecked exception, which the UniCRLStatusUNDETERMINEDException handlers of the
            // callers do not catch.
            if (rc.getRevocationDate().after(crl.getThisUpdate())) {
                throw new RuntimeException("revocationDate > thisUpdate (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified) + "CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
            }

            if (log.isDebugEnabled()) {
                log.debug("Certyfikat znajduje się na CRL (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified)
                        + "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl)
                        + "; revocationDate: " + rc.getRevocationDate() + ")");
            }

            ReasonCode rcExt;
            try {
                rcExt = (ReasonCode) rc.getExtension(ReasonCode.oid);

                // get the proper status according to reason code extension
                status = CertStatus.fromReasonCode(rcExt);
                if (log.isDebugEnabled()) {
                    log.debug("Zmieniono CertStatus: " + status);
                }

            } catch (X509ExtensionInitException e) {
                throw new UniCRLException(e, PKIErrorCode.UNI_CRL_EXTENSION_DECODE_ERROR, CRLInfoUtil.getIssuerAndThisUpdate(crl));
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Certyfikat nie znajduje się na CRL lub revocationDate > date (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified) + "CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
            }
        }
        return status;
    }

    /**
     * weryfikacja listy
     *
     * @param crl - do weryfikacji
     * @param dp    - punkt dystrybucji listy
     * @throws UniCRLStatusUNDETERMINEDException w razie błędu
     */
    private void processCrl(iaik.x509.X509CRL crl, DistributionPoint dp) throws UniCRLStatusUNDETERMINEDException {
        if (null == crl) {
            throw new IllegalArgumentException("completeCrl is null");
        }

        // check date
        try {
            // Validity checks run first and cheaply: a CRL issued after the certificate expired,
            // at or before the caution date, or stale when no check date is given is rejected
            // before any issuer or signature work.
            if (!CRLUtil.isCrlIssuedBeforeCertExpiration(crl, certVerified)) {
                UniCRLStatusUNDETERMINEDException ucue = new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_THIS_UPDATE_OUT_OF_CERT_VALIDITY, CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified), CRLInfoUtil.getIssuerAndThisUpdate(crl));
                log.warn(ucue.getMessage());
                throw ucue;
            }

            // jesli podana jest granica bezpieczenstwa i data wystawienie listy
            // jest
            // mniejsza lub rowna jej - to nie przechodzimi do dalszej weryfikacji
            if (null != cautionDate && !CRLUtil.isCrlIssuedAfter(crl, cautionDate)) {
                UniCRLStatusUNDETERMINEDException ucue = new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_THIS_UPDATE_BEFORE_CAUTION_PERIOD, CRLInfoUtil.getIssuerAndThisUpdate(crl));
                log.warn(ucue.getMessage());
                throw ucue;
            }

            // sprawdz date nextUpdate tylko wtedy, gdy data sprawdzenia jest
            // systemowa
            if (null == checkDate && !CRLUtil.isCurrentCrl(crl)) {
                UniCRLStatusUNDETERMINEDException ucue = new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_NOT_CURRENT, CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl));
                log.warn(ucue.getMessage());
                throw ucue;
            }
        } catch (java.security.cert.CRLException e) {
            log.warn("Błąd w używanej CRL podczas sprawdzania jej daty ważnośći", e);
            throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        }

        // skonwertuj weryfikowany certyfiaktu na typ iaika - dalsze procedury
        // weryfikacji bazuja na typach iaikowych
        X509Certificate certIaik = null;
        try {
            certIaik = new X509Certificate(certVerified.getEncoded());
        } catch (Exception e) {
            log.warn("Błąd dekodowania weryfikowanego certyfikatu", e);
            throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.CODING_ERROR);
        }

        // certificate issuer and direct/indirect crl:
        boolean indirectCRL = false;
        try {
            // The issuer check returns true for a direct CRL, so the negation is true when the
            // distribution point names a cRLIssuer. verifyCrlIssuer then looks up the signer by
            // the CRL's AKI instead of taking the certificate's issuer.
            indirectCRL = !checkIssuerMatch(dp, crl, certIaik);
            // weryfikacja IssuingDistributionPoint
            verifyIssuingDistributionPoint(dp, crl, certIaik);

        } catch (UniCRLException e) {
            log.warn("Negatywna weryfikacja wystawcy lub zakresu kompletnej CRL (" + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
            throw new UniCRLStatusUNDETERMINEDException(e);
        } catch (CertificateException e) {
            log.warn("Negatywna weryfikacja wystawcy lub zakresu kompletnej CRL (" + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
            throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        }
        // crlFound is set once issuer and scope checks pass, before the signature is verified. A
        // CRL that later fails its signature still suppresses the "no CRL available" entry in
        // finalizeStatus.
        crlFound = true;

        // Delta CRL nie są obsługiwane
        if (useDeltas) {
            String msg = "Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)";
            log.error(msg);
            throw new UnsupportedOperationException(msg);
        }

        ReasonsMask reasonMask = null;
        try {
            reasonMask = computeInterimReasonsMask(dp, crl);
        } catch (UniCRLException e) {
            if (log.isWarnEnabled()) {
                log.warn("Błąd w wyznaczaniu interim_reason_mask", e);
            }

            throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        }

        // If every reason this CRL can cover is already in the accumulated mask, the CRL adds
        // nothing and is skipped before any issuer path or signature work. It is then not added to
        // usedCrls and does not set finished.
        if (this.reasonMask.matches(reasonMask.getReasons())) {
            return;
        }

        // wyznaczenie i weryfikacja certyfikatu wystawcy CRL
        X509Certificate certificateIaik = null;
        try {
            certificateIaik = verifyCrlIssuer(crl, indirectCRL);
        } catch (UniCRLException e) {
            if (log.isDebugEnabled()) {
                log.debug("Błąd w weryfikacji ścieżki certyfikacji wystawcy CRL", e);
            }
            throw new UniCRLStatusUNDETERMINEDException(e);
        }

        try {
            crl.verify(certificateIaik.getPublicKey());
        } catch (InvalidKeyException e) {
            log.warn("Nieprawidłowy format klucza publicznego (" + " certyfikat:" + CertificateInfoUtil.getSubjectAndSerialNumberString(certificateIaik) + "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
            throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        } catch (SignatureException e) {
            log.warn("Naruszona integralność podpisu CRL (" + " certyfikat:" + CertificateInfoUtil.getSubjectAndSerialNumberString(certificateIaik) + "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
            throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_SIGNATURE, CRLInfoUtil.getIssuerAndThisUpdate(crl));
        } catch (NoSuchAlgorithmException e) {
            log.warn("Nieobsługiwany algorytm podpisu (" + " certyfikat:" + CertificateInfoUtil.getSubjectAndSerialNumberString(certificateIaik) + "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
            throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        } catch (java.security.cert.CRLException e) {
            log.warn("Błąd kodowania CRL ( CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
            throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        } catch (NoSuchProviderException e) {
            log.error("Błąd w konfiguraracji środowiska", e);
            throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
        }

        // Delta CRL
        if (useDeltas) {
            String msg = "Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)";
            log.error(msg);
            throw new UnsupportedOperationException(msg);
        }

        // Sprawdzenie weryfikacji statusu - jesli status nie byl do tej pory
        // ustalony
        // niezbedne jest stwierdzenie czy certyfikat znajduje sie na CRL, jesli
        // nie
        // to pozostaje status UNREVOKED.
        if (status == CertStatus.UNREVOKED) {
            // check crl for revoked certificates and get status
            try {
                if (null == checkDate) {
                    status = checkRevocationStatus(status, crl, certIaik, (new Date()));
                } else {
                    status = checkRevocationStatus(status, crl, certIaik, checkDate);
                }
            } catch (UniCRLException ucue) {
                log.error("Błąd w czasie określania statusu certyfikatu", ucue);
                throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
            }
        }
        // removeFromCRL means the entry was withdrawn, so it counts as not revoked. It is mapped
        // after the lookup so that later CRLs are still consulted.
        if (status == CertStatus.removeFromCRL) {
            status = CertStatus.UNREVOKED;
        }

        // The mask is widened only after the signature is verified and the status is read, so a
        // CRL that fails any earlier step contributes no reasons.
        this.reasonMask.addReasons(reasonMask.getReasons());

        // Dodaj do tablicy list użytych w procesie walidacji
        usedCrls.add(crl);

        // Teraz należy sprawdzić czy wszystkie reasons sprawdzone
        // jeśli nie - wykonaj ponowne wyszukiwanie listy CRL w oparciu o
        // reasons code missing
        if (!this.reasonMask.isAllReasons() && status == CertStatus.UNREVOKED) {
            return;
        }

        this.finished = true;
    }

    /**
     * Metoda weryfikująca certyfikat na CRL
     *
     * @param certificateToVerify weryfikowany certyfikat (certyfikat użytkownika)
     * @param checkDate             data sprawdzenia ważności
     * @param cautionDate           granica bezpieczeństwa - lista CRL musi być wystawiona po tej dacie
     * @return status weryfikowanego certyfikatu
     * @throws UniCRLException           dla błędów weryfikacji certyfikatu
     * @throws java.security.cert.CertificateException dla błędów certyfikatów
     */
    public CertStatus checkCertificate(java.security.cert.X509Certificate certificateToVerify, Date checkDate, Date cautionDate) throws UniCRLException, java.security.cert.CertificateException {
        if (log.isDebugEnabled()) {
            log.debug("Weryfikacja certyfikatu na CRL (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificateToVerify) + ", date: " + checkDate + ")");
        }

        // The configured revocation requirements are always replaced with clrCheck for both end
        // and CA certificates by this entry point.
        return checkCertificateWithRevReq(certificateToVerify, checkDate, cautionDate, EnuRevReq.clrCheck, EnuRevReq.clrCheck);
    }

    /**
     * Sprawdza certyfikat w oparciu o odpowiedni store
     *
     * @param crlStore  store CRL do sprawdzania
     * @param dp        punkt dystrybucji wybieranej listy
     * @throws UniCRLException
     * @throws CertificateException
     */
    private void checkStore(CRLStore crlStore, CRLSelector selector, DistributionPoint dp, Date crlSelectorDate) throws CertificateException, UniCRLException {
        // dp must not be null even for issuer-built DPs, because processCrl matches the CRL issuer
        // against it.
        if (null == dp) {
            throw new IllegalArgumentException("dp is null");
        }

        if (crlStore == null) {
            return;
        }

        // CRLs read from a store other than the primary one are copied into the primary store
        // after processing. This also happens when processing failed.
        boolean verifyFromExternal = (primaryStore != null && crlStore != primaryStore);

        Iterator<String> it = crlStore.getKeys().iterator();
        while (it.hasNext()) {
            String currKey = it.next();
            // A key whose CRL does not fit the selector or date is registered as unusable rather
            // than skipped silently. This is what lets the final error explain why no CRL was
            // valid.
            iaik.x509.X509CRL currCrl = crlStore.findCRL(currKey, selector, crlSelectorDate);

            // lista nie nadaje sie do uzycia bo nie odpowiada wyszukiwaniu.
            // Zaraportuj niepowodzenie wyszukiwania listy, przejdz do nastepnej listy
            if (null == currCrl) {
                exceptionRegister.register(new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_GET_VALID_CRL, currKey));
                continue;
            }

            // sprawdz liste CRL
            try {
                processCrl(currCrl, dp);
            } catch (UniCRLStatusUNDETERMINEDException ucnuex) {
                exceptionRegister.register(ucnuex);
            }

            if (verifyFromExternal) {
                storeCrl(currKey, currCrl);
            }

            // rezultat weryfikacji? wyjdz z petli szukania list
            if (finished) {
                break;
            }
        }
    }

    private void finalizeStatus() throws UniCRLStatusUNDETERMINEDException {
        // status nieustalony, jeśli weryfikacja nie została zakończona
        if (!finished) {
            status = CertStatus.UNDETERMINED;
        }

        // jesli nie odnaleziono CRL - zarejestruj UniCRLStatusUNDETERMINEDException
        if (!crlFound) {
            log.warn("Nie znaleziono żadnej odpowiedniej listy CRL dla certyfikatu (" + CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified) + ")");
            exceptionRegister.register(new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_NO_CRL_AVAILABLE, CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified)));
        }

        if (log.isDebugEnabled()) {
            log.debug("Status certyfikatu: " + status + " (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified) + ")");
        }

        // czy ujawniono blad w podczas weryfikacji
        if (CertStatus.UNDETERMINED.equals(status)) {
            throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_STATUS_UNDETERMINED, exceptionRegister.getMessage());
        }
    }

    /**
     * Metoda szukająca CRL, dla podanego punktu dystrybucji
     *
     * @param crlStore store do przeszukiwania
     * @param dp
     * @return znalezione crl lub null
     * @throws java.security.cert.CRLException
     */
    private static iaik.x509.X509CRL findCrlInStore(CRLStore crlStore, DistributionPoint dp, CRLSelector selector, Date crlSelectorDate) throws CRLException, MalformedURLException, IOException {
        if (crlStore == null || dp == null || selector == null) {
            throw new IllegalArgumentException("store, dp or crlSelector is null");
        }

        iaik.x509.X509CRL crl = null;
        String[] issuerUris = dp.getDistributionPointNameURIs();
        // The URIs are tried in order and the first CRL accepted by the selector and date is
        // returned. A DP without URIs yields null, so issuer-only DPs never match here.
        for (String uri : issuerUris) {
            crl = crlStore.findCRL(uri, selector, crlSelectorDate);
            if (crl != null) {
                break;
            }
        }

        return crl;
    }

    /**
     * Metoda szukająca CRL, dla podanego punktu dystrybucji, w store-ach oraz ewentualnie pobiera ją z sieci
     *
     * @param dp              - punkt dystrybucji
     * @param crlSelector     - selektor CRL
     * @param crlSelectorDate - data weryfikacji dopuszczalna dla listy
     * @return null, gdy nie znaleziono crl-a, w przeciwnym wypadku - znaleziona CRL
     * @throws CRLException
     * @throws MalformedURLException
     * @throws IOException
     */
    private iaik.x509.X509CRL findCrl(DistributionPoint dp, CRLSelector crlSelector, Date crlSelectorDate) throws CRLException, MalformedURLException, IOException, UniCRLException {
        iaik.x509.X509CRL crl = null;

        if (primaryStore != null) {
            crl = findCrlInStore(primaryStore, dp, crlSelector, crlSelectorDate);
        }
        if (crl == null) {
            crl = findCrlInStore(fallbackStore, dp, crlSelector, crlSelectorDate);
        }

        // Download is attempted only when both stores miss and downloading is enabled. A DP
        // without a URI is logged and skipped.
        if (crl == null && downloadAllowed) {
            if ((dp.containsUriDpName())) {
                X509CRL downloadedCRL = CRLUtil.download(dp.getDistributionPointNameURIs());
                // A downloaded CRL is kept only if it passes the same selector and date test as
                // stored ones. Otherwise crl stays null and nothing is cached.
                if (crlSelector.match(downloadedCRL) && CRLUtil.matchDate(downloadedCRL, crlSelectorDate)) {
                    String[] uris = dp.getDistributionPointNameURIs();
                    for (String uri : uris) {
                        // A separate decoded copy is stored under each URI of the DP, so one
                        // download serves every alias of the distribution point.
                        iaik.x509.X509CRL tmpCrl = new iaik.x509.X509CRL(downloadedCRL.getEncoded());
                        // Downloaded CRLs go into the fallback store, which is assumed non-null
                        // here.
                        fallbackStore.addCRL(uri, tmpCrl);
                    }
                    crl = new iaik.x509.X509CRL(downloadedCRL.getEncoded());
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("DistributionPoint nie zawiera URI - nie pobrano listy CRL");
                }
            }
        }

        // Every CRL found, whether from a store or downloaded, is also put into the primary store
        // under the DP URIs so later lookups in this run hit it first.
        if (crl != null) {
            cacheCrl(dp, crl);
        }

        return crl;
    }

    private void cacheCrl(DistributionPoint dp, iaik.x509.X509CRL crl) throws UniCRLException {
        if (null == dp || null == crl) {
            throw new IllegalArgumentException("dp or crl is null");
        }

        // Without a primary store, found CRLs are not cached at all.
        if (primaryStore == null) {
            return;
        }

        String[] uris = dp.getDistributionPointNameURIs();
        for (String uri : uris) {
            primaryStore.addCRL(uri, crl);
        }
    }

    private void storeCrl(String currKey, iaik.x509.X509CRL currCrl) throws UniCRLException {
        if (null == currCrl) {
            throw new IllegalArgumentException("crl is null");
        }

        if (primaryStore == null) {
            return;
        }

        primaryStore.addCRL(currKey, currCrl);
    }

    /**
     * reset stanu zmiennych weryfikacji
     *
     * @param certVerified weryfikowany certyfikat
     * @param checkDate    data weryfikacji
     * @param cautionDate  granica ryzyka
     * @throws CertificateException jeśli nie można zdekodować certyfikatu
     */
    private void resetState(java.security.cert.X509Certificate certVerified, Date checkDate, Date cautionDate) throws CertificateException {
        if (log.isDebugEnabled()) {
            log.debug("Resetowanie zmiennych stanu weryfikacji");
        }

        // zainicjalizuj stan obiektu
        this.certVerified = new X509Certificate(certVerified.getEncoded());
        this.checkDate = checkDate;
        this.cautionDate = cautionDate;
        // The accumulated mask, status, flags, used CRLs and registered errors are all per call,
        // so a reused checker starts every verification from scratch.
        this.reasonMask.reset();
        this.status = CertStatus.UNREVOKED;
        this.crlFound = false;
        this.finished = false;
        this.usedCrls.clear();
        this.exceptionRegister.reset();
    }

    /**
     * ustawianie parametrów weryfikacji dla trybu verifyOnGivenData
     *
     * @param pathDate   data weryfikacji tras
     * @param endRevReq  wymagania weryfikacji certyfikatu końcowego
     * @param caRevReq   wymagania weryfikacji CA
     * @param certs      certyfikaty wiarygodne
     * @param crls       listy wiarygodne
     * @param crlBytes   listy zapisane jako kolekcje binarne
     */
    private void setVerificationData(Date pathDate, EnuRevReq endRevReq, EnuRevReq caRevReq, List<java.security.cert.X509Certificate> certs, List<Collection<X509CRL>> crls, List<Collection<byte[]>> crlBytes) {
        this.pathDate = pathDate;
        this.endRevReq = endRevReq;
        this.caRevReq = caRevReq;
        this.trustedCerts = certs;
        this.trustedCrls = crls;
        this.crlBytes = crlBytes;
    }

    /**
     * tworzenie wystawcy DP
     *
     * @param cert - certyfikat
     * @return punkt dystrybucji utworzony dla wystawcy
     * @throws java.security.cert.CertificateException blad
     */
    private DistributionPoint createIssuerDistributionPoint(java.security.cert.X509Certificate cert) throws java.security.cert.CertificateException {

        if (log.isDebugEnabled()) {
            log.debug("Tworzenie punktu dystrybucji na podstawie wystawcy certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }

        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }

        // dodaj punkt dystrybucji dla wystawcy
        DistributionPoint certIssuerDP = new DistributionPoint();
        try {
            // The issuer DN is re-encoded as a directoryName GeneralName (tag 4), so it can be
            // compared with a DP or IDP naming the issuer.
            Name name = new Name(cert.getIssuerX500Principal().getEncoded());
            GeneralName generalName = new GeneralName(GeneralName.directoryName, name);
            GeneralNames gns = new GeneralNames();
            gns.addName(generalName);

            certIssuerDP.setDistributionPointName(gns);

        } catch (Exception e) {
            throw new java.security.cert.CertificateException("Błąd pobierania nazw wystawcy certyfikatu (" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
        }

        return certIssuerDP;
    }

    /**
     * weryfukacja certyfikatu poprzez weryfikacje na CRL, zapisuje wykorzystane listy w tablicy
     *
     * @param certToVerify   sprawdzany certyfikat
     * @param checkDate      data sprawdzenia
     * @param cautionDate    granica dopuszczalnosci
     * @param crlsUsed       kolekcja list CRL uzytych do weryfikacji
     * @return CertStatus certyfikatu
     * @throws UniCRLException           bład weryfikacji certyfikatu
     * @throws java.security.cert.CertificateException bład weryfikacji certyfikatu
     */
    public CertStatus verify(java.security.cert.X509Certificate certToVerify, Date checkDate, Date cautionDate, Collection<X509CRL> crlsUsed) throws UniCRLException, java.security.cert.CertificateException {

        if (log.isDebugEnabled()) {
            String listSize;
            if (null == crlsUsed) {
                listSize = "<null>";
            } else {
                listSize = crlsUsed.size() + " elements";
            }
            log.debug("Weryfikacja certyfikatu na CRL - begin (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certToVerify) + "; crlsUsed: " + listSize + ")");
        }

        CertStatus status = checkCertificate(certToVerify, checkDate, cautionDate);
        // The used CRLs are copied only after checking has finished. An UNDETERMINED result throws
        // from checkCertificate first, so the caller's collection stays unchanged.
        if (null != crlsUsed) {
            crlsUsed.addAll(this.usedCrls);
        }

        if (log.isDebugEnabled()) {
            String listSize;
            if (null == crlsUsed) {
                listSize = "<null>";
            } else {
                listSize = crlsUsed.size() + " elements";
            }
            log.debug("Zweryfikowano certyfikat na CRL (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certToVerify) + "; status: " + status + "; crlsUsed: " + listSize + ")");
        }

        return status;
    }

    /**
     * Metoda weryfikująca certyfikat na CRL
     *
     * @param certificateToVerify weryfikowany certyfikat (certyfikat użytkownika)
     * @param checkDate             data sprawdzenia ważności
     * @param cautionDate           granica bezpieczeństwa - lista CRL musi być wystawiona po tej dacie
     * @param endRevReq             wymaganie dotyczące weryfikacji certyfikatu końcowego
     * @param caRevReq              wymaganie dotyczące weryfikacji certyfikatów CA
     * @return status weryfikowanego certyfikatu
     * @throws UniCRLException           dla błędów weryfikacji certyfikatu
     * @throws java.security.cert.CertificateException dla błędów certyfikatów
     */
    public CertStatus checkCertificateWithRevReq(java.security.cert.X509Certificate certificateToVerify, Date checkDate, Date cautionDate, EnuRevReq endRevReq, EnuRevReq caRevReq) throws UniCRLException, java.security.cert.CertificateException {
        if (log.isDebugEnabled()) {
            log.debug("Weryfikacja certyfikatu na CRL (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificateToVerify) + "; date: " + checkDate + ")");
        }

        // zainicjalizuj stan obiektu
        resetState(certificateToVerify, checkDate, cautionDate);
        // The trusted data is cleared so nothing left from an earlier verifyOnGivenData call is
        // used by the store-based path.
        setVerificationData(null, endRevReq, caRevReq, null, null, null);
        // This must be set after setVerificationData, because verifyCrlIssuer branches on it to
        // choose between the store manager and the given trusted lists.
        usingGivenData = false;

        // zbierz punkty dystrybucji z certyfikatu
        Collection<DistributionPoint> dps = collectDistributionPoints(this.certVerified);

        // dla kazdego z punktow dystrybucji znajdz liste CRL
        BeforeDateCRLSelector crlSelector = new BeforeDateCRLSelector();
        for (DistributionPoint dp : dps) {
            iaik.x509.X509CRL currCrl = null;
            try {
                // Each DP goes through the primary store, then the fallback store, then a
                // download. A failure of one DP is recorded and the loop moves on, so a later DP
                // can still settle the status.
                currCrl = findCrl(dp, crlSelector, checkDate);
            } catch (CRLException e) {
                log.warn("Błąd w czasie pobierania CRL", e);
                exceptionRegister.register(new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL));
                continue;
            } catch (MalformedURLException e) {
                log.warn("Błąd w czasie pobierania CRL", e);
                exceptionRegister.register(new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_GET_VALID_CRL, FaultUtils.getFaultString(e)));
                continue;
            } catch (IOException e) {
                log.warn("Błąd w czasie pobierania CRL", e);
                exceptionRegister.register(new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_GET_VALID_CRL, FaultUtils.getFaultString(e)));
                continue;
            }

            // sprawdz liste CRL
            if (null != currCrl) {
                try {
                    processCrl(currCrl, dp);
                } catch (UniCRLStatusUNDETERMINEDException cnuex) {
                    exceptionRegister.register(cnuex);
                }
            }
            if (finished) {
                break;
            }
        }

        // jesli nie odnaleziono listy i nie zdefiniowano DistributionPoint - próbuj wyszukać po wystawcy
        if (!finished && !hasCrlUri(dps)) {
            // Clearing the issuer list first keeps the selector, which was also used for the DP
            // loop, to exactly the one issuer name.
            crlSelector.setIssuers(null);
            crlSelector.addIssuer(certVerified.getIssuerX500Principal());

            // utwórz punkt dystrybucji, na podstawie wystawcy
            DistributionPoint issuerDp = createIssuerDistributionPoint((java.security.cert.X509Certificate) certVerified);

            checkStore(primaryStore, crlSelector, issuerDp, checkDate);
            // The fallback store is searched only if the primary store did not finish
            // verification.
            if (!finished) {
                checkStore(fallbackStore, crlSelector, issuerDp, checkDate);
            }
        }

        // Every exit from the checks above goes through here, so an unfinished run always becomes
        // UNDETERMINED and is thrown, never returned as a status. A run that finished with
        // UNREVOKED or a revoked status is returned as it stands.
        finalizeStatus();

        return this.status;
    }

    /**
     * Metoda weryfikująca certyfikat certVerified w podanych danych
     *
     * @param certVerified  weryfikowany certyfikat
     * @param checkDate       data sprawdzenia ważności
     * @param pathDate        data weryfikacji tras certyfikacji
     * @param cautionDate     granica bezpieczeństwa - lista CRL musi być wystawiona po tej dacie
     * @param endRevReq       wymaganie dotyczące weryfikacji certyfikatu końcowego
     * @param caRevReq        wymaganie dotyczące weryfikacji certyfikatów CA
     * @param certs           certyfikaty wiarygodne
     * @param crls            listy wiarygodne
     * @param crlBytes        listy zapisane jako kolekcje binarne
     * @return CertStatus weryfikowanego certyfikatu
     * @throws java.security.cert.CertificateException dla błędów certyfikatów
     */
    public CertStatus verifyOnGivenData(java.security.cert.X509Certificate certVerified, Date checkDate, Date pathDate, Date cautionDate, EnuRevReq endRevReq, EnuRevReq caRevReq, List<java.security.cert.X509Certificate> certs, List<Collection<X509CRL>> crls, List<Collection<byte[]>> crlBytes) throws CertificateException, UniCRLStatusUNDETERMINEDException {
        if (log.isDebugEnabled()) {
            log.debug("Weryfikacja certyfikatu na podanych danych (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified) + "; date: " + checkDate + ")");
        }

        // caRevReq, certs and crls are not checked here, and a null certs fails in
        // findCrlsForCert.
        if (certVerified == null || endRevReq == null) {
            throw new IllegalArgumentException("cert or crlsToUse is null");
        }

        // zainicjalizuj stan obiektu
        resetState(certVerified, checkDate, cautionDate);
        setVerificationData(pathDate, endRevReq, caRevReq, certs, crls, crlBytes);
        usingGivenData = true;

        // findCrlsForCert returns null when the certificate is not in certs; no CRL is then
        // available and the status stays undetermined.
        Collection<X509CRL> crlsToUse = findCrlsForCert(certVerified, certs, crls);
        if (crlsToUse == null) {
            crlsToUse = new ArrayList<>();
        }

        // weryfikacja list CRL
        for (X509CRL cfuCrl : crlsToUse) {
            try {
                // CRLs that do not fit checkDate are only logged, not registered, so the final
                // undetermined message does not list them.
                if (CRLUtil.matchDate(cfuCrl, checkDate)) {
                    // Each CRL is tried against the certificate's own DPs plus a DP built from the
                    // issuer name. This lets CRLs without a matching URI still be tied to the
                    // certificate.
                    Set<DistributionPoint> certDPS = getCertDistributionPoints(this.certVerified);
                    certDPS.add(createIssuerDistributionPoint((java.security.cert.X509Certificate) this.certVerified)); // dodaj DP wystawcy

                    // The CRL is converted once per CRL, not once per DP, because processCrl only
                    // reads it.
                    iaik.x509.X509CRL currCrlIaik = new iaik.x509.X509CRL(cfuCrl.getEncoded());
                    for (DistributionPoint certDP : certDPS) {
                        try {
                            processCrl(currCrlIaik, certDP);
                        } catch (UniCRLStatusUNDETERMINEDException ucnuex) {
                            exceptionRegister.register(ucnuex);
                        }
                        if (finished) {
                            break;
                        }
                    }

                } else {
                    log.warn("Lista CRL nie jest aktualna (" + CRLInfoUtil.getIssuerAndThisUpdate(cfuCrl) + ")");
                }

                // obsluga bledu weryfikacji listy CRL pod katem prawidlowosci
            } catch (java.security.cert.CRLException e) {
                exceptionRegister.register(new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL));
            }

            if (finished) {
                break;
            }
        }

        finalizeStatus();

        return this.status;
    }

    /**
     * Metoda wyszukuje listy CRL, na podstawie certyfikatu weryfikowanego i listy certyfikatów
     *
     * @param verifiedCert   - weryfikowany certyfikat
     * @param certs          - lista wiarygodnych certyfikatow
     * @param crls           - listy CRL (cert i Collection X509CRL maja jednakowy index dla jednej listy)
     * @return listy CRL przypisane do certyfikatu lub null
     */
    private Collection<X509CRL> findCrlsForCert(java.security.cert.X509Certificate verifiedCert, List<java.security.cert.X509Certificate> certs, List<Collection<X509CRL>> crls) {
        // certs and crls are parallel lists, so the CRL collection for a certificate sits at the
        // same index. The first equal certificate wins.
        if (certs.contains(verifiedCert)) {
            return crls.get(certs.indexOf(verifiedCert));
        }
        return null;
    }

    /**
     * metoda do uzyskania certyfikatu podpisującego CRL.
     *
     * @param certVerified sprawdzany certyfikat
     * @param crl sprawdzana CRL
     * @return - certyfikat podpisujący CRL lub null
     */
    private X509Certificate findCrlSignerCert(X509Certificate certVerified, iaik.x509.X509CRL crl) {

        if (null == certVerified) {
            throw new NullPointerException("'certVerified' can't be null");
        }
        if (null == crl) {
            throw new NullPointerException("'crl' can't be null");
        }

        // wystawca CRL i certyfikatu weryfikowanego muszą mieć tę samą nazwę
        X500Principal crlIssuerPrincipal = crl.getIssuerX500Principal();
        // Different issuer names mean the CRL cannot belong to this certificate's issuer, so no
        // signer is searched for.
        if (!certVerified.getIssuerX500Principal().equals(crlIssuerPrincipal)) {
            log.warn("Nazwa wystawcy certyfikatu weryfikowanego i wystawcy CRL są różne (cert )");
            return null;
        }

        java.security.cert.X509Certificate akiCert = null;
        // pobierz certyfikat wystawcy na podstawie AKI z CRL
        AuthorityKeyIdentifier aki = CRLUtil.getAki(crl);

        if (null != aki) {
            try {
                akiCert = certStoreManager.getCertificate(aki);
                if (null == akiCert) {
                    log.debug("Nie znaleziono certyfikatu podpisującego CRL na podstawie AKI z CRL");
                    // An AKI that matches no stored certificate ends the search with null, without
                    // falling back to the issuer. This differs from a lookup that throws, which
                    // does fall back.
                    return null;
                }
            } catch (UniCertificateStoreManagerException ex) {
                log.warn("Błąd podczas szukania certyfikatu na podstawie AKI z CRL", ex);
            } catch (PKIException ex) {
                log.warn("Błąd podczas szukania certyfikatu na podstawie AKI z CRL", ex);
            }
        } else {
            log.debug("Nie odczytano rozszerzenia AuthorityKeyIdentifier z CRL. (cert weryfikowany: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified) + "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
        }

        // certyfikat z AKI jest akceptowany tylko, jeśli ma ten sam certyfikat root co certyfikat weryfikowany
        java.security.cert.X509Certificate verifierCrlCert = null;

        // A certificate found by AKI is used only when its complete path ends at the same root as
        // the verified certificate. Otherwise the direct issuer is used as the signer.
        if (null != akiCert && shareRootCertificate(certVerified, akiCert)) {
            verifierCrlCert = akiCert;
        }

        // jesli nie udalo sie to wez wystawce certyfikatu - jako certyfikat podpisujacy
        if (null == verifierCrlCert) {
            try {
                verifierCrlCert = certStoreManager.getIssuerCertificate(certVerified);
            } catch (UniCertificateStoreManagerException ex) {
                log.warn("Błąd podczas szukania certyfikatu do weryfikacji CRL", ex);
            } catch (PKIException ex) {
                log.warn("Błąd podczas szukania certyfikatu do weryfikacji CRL", ex);
            }
        }

        X509Certificate iaikVerifierCrlCert = null;
        try {
            // A failed lookup leaves verifierCrlCert null, which is passed to convert as it is.
            // The caller rejects a null result as "issuer not found".
            iaikVerifierCrlCert = CertificateUtils.convert(verifierCrlCert);
        } catch (CertificateException ex) {
            log.error("Błąd konwertowania obiektu X509Certificate", ex);
        }

        return iaikVerifierCrlCert;
    }

    /**
     * Metoda sprawdza czy dwa certyfikaty mają ten sam certyfikat root.
     *
     * @param cert1
     * @param cert2
     * @return true - oba certyfikaty mają ten sam cert root, w przeciwnym wypadku false
     */
    private boolean shareRootCertificate(java.security.cert.X509Certificate cert1, java.security.cert.X509Certificate cert2) {

        if (null == cert1 || null == cert2) {
            throw new NullPointerException("'cert1' nor 'cert2' can't be null");
        }

        try {
            // pobierz sciezki certyfikacji
            CertificationPath cp1 = certStoreManager.getCertificationPath(cert1);

            // A missing or incomplete path on either side counts as "no shared root", never as a
            // match.
            if (null == cp1 || !cp1.isComplete()) {
                // brak sciezki certyfikacji/niekompletna sciezka certyfikacji
                return false;
            }

            // pobierz sciezki certyfikacji
            CertificationPath cp2 = certStoreManager.getCertificationPath(cert2);

            if (null == cp2 || !cp2.isComplete()) {
                // brak sciezki certyfikacji/niekompletna sciezka certyfikacji
                return false;
            }

            // czy certyfikaty root są takie same?
            if (!cp1.getRootCertificate().equals(cp2.getRootCertificate())) {
                return false;
            }

            return true;
        } catch (UniCertificateStoreManagerException ex) {
            if (log.isDebugEnabled()) {
                log.debug("Bład podczas sprawdzania czy certyfikaty maj wspólny certyfikat root", ex);
            }
        } catch (PKIException ex) {
            if (log.isDebugEnabled()) {
                log.debug("Bład podczas sprawdzania czy certyfikaty maj wspólny certyfikat root", ex);
            }
        }

        // Store lookup failures are logged at debug level only and treated as no shared root.
        return false;
    }

    /**
     * Metoda sprawdza czy dla wystawcy certyfikatu dozwolony jest inny certyfikat podpisujący CRL
     *
     * @param certVerif weryfikowany certyfikat
     * @return true - odcisk certyfikatu wystawcy jest na liście dozwolonych w konfiguracji, w przeciwnym wypadku false
     */
    private boolean isDifferentSignerAllowed(X509Certificate certVerif) {
        if (null == certVerif) {
            throw new NullPointerException("'certVerified' can't be null");
        }

        boolean result = false;

        try {
            // pobierz konfig
            final String allowedIssuers = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.crl.differentCrlSignerCertAllowed.issuers", "");
            // A missing or blank setting means no issuer may use a different CRL signer.
            if (StringUtils.isBlank(allowedIssuers)) {
                return false;
            }

            // parsuj odpowiedni klucz z konfigu
            List<byte[]> fingerPrints = PropertiesUtil.parseSha1(allowedIssuers);

            // sprawdz czy odcisk wystawcy certyfikatu jest wśród dozwolonych
            java.security.cert.X509Certificate javaCertIssuer = certStoreManager.getIssuerCertificate(certVerif);
            if (null == javaCertIssuer) {
                log.warn("nie znaleziono certyfikatu wystawcy (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVerif) + ")");
                return false;
            }

            byte[] certFp = CertificateUtils.convert(javaCertIssuer).getFingerprintSHA();

            // The issuer fingerprint is compared byte by byte against every configured SHA-1
            // value, and the first equal one allows a different signer.
            for (byte[] cf : fingerPrints) {
                if (Arrays.equals(certFp, cf)) {
                    return true;
                }
            }

        } catch (PropertiesUtilException ex) {
            log.error("Błąd podczas odczytu ustawień z konfiguracji", ex);
        } catch (UniCertificateStoreManagerException ex) {
            log.error("Błąd podczas odczytu ustawień z konfiguracji", ex);
        } catch (PKIException ex) {
            log.error("Błąd podczas odczytu ustawień z konfiguracji", ex);
        } catch (java.security.cert.CertificateException ex) {
            log.error("Błąd podczas odczytu ustawień z konfiguracji", ex);
        }

        return result;
    }
}

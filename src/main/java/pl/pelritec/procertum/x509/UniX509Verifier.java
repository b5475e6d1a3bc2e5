/*
 * Verifies X.509 certification paths by running a fixed sequence of checks: the path must be
 * complete, every critical extension must be supported, every certificate must be inside its
 * validity period at the verification date, and then each certificate's revocation status is
 * checked. The public entry points either build the path through the certificate store manager or
 * take a ready one. Each certificate gets one EnuRevReq rule: the CA rule for CA certificates and
 * the end-entity rule for all others. That rule runs OCSP, CRL or both through lazily created
 * UniOCSP and UniCRL helpers. The online branch can append fetched CRLs and OCSP responses to
 * caller lists, while the OnGivenData branch decides status only from evidence the caller
 * supplies. Any failure is thrown, and a normal return means the path passed.
 */
package pl.pelritec.procertum.x509;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.CertStatus;
import pl.pelritec.procertum.crl.UniCRL;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.crl.UniCRLFactory;
import pl.pelritec.procertum.crl.UniCRLStatusUNDETERMINEDException;
import pl.pelritec.procertum.exception.CumulativeExceptionRegister;
import pl.pelritec.procertum.exception.ExceptionRegister;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSP;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.ocsp.UniOCSPFactory;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.ocsp.OCSPInfoUtil;

/**
 * Klasa odpowiedzialna za weryfikacje ścieżki certyfikatów.
 * <p>
 * Implementacja interfejsu UniX509 zapewniająca weryfikację certyfikatów X.509.
 * </p>
 * <p>
 * Zakres odpowiedzialności:
 * <ul>
 * <li>weryfikację ścieżki certyfikacji w zakresie:
 * <ul>
 * <li>statusu certyfikatów (STA)</li>
 * <li>okresów ważności (VAL)</li>
 * <li>rozszerzeń krytycznych</li>
 * </ul>
 * </li>
 * <li>pobieranie i składanie ścieżki certyfikacji</li>
 * <li>obsługa warstwy wykonawczej OCSP i CRL</li>
 * </ul>
 * </p>
 */
class UniX509Verifier implements UniX509 {

    /**
     * Shared by every instance. Each debug message in this class is built only inside an
     * isDebugEnabled guard, so the CertificateInfoUtil, CRLInfoUtil and OCSPInfoUtil description
     * helpers run for debug output only when debug logging is on; the warn messages are always
     * built.
     */
    private static final Logger logger = LoggerFactory.getLogger(UniX509Verifier.class);
    /**
     * Menadżer sklepów certyfikatów
     */
    private final UniCertificateStoreManager storeManager = UniCertificateStoreManagerFactory.getInstance();
    /**
     * Singleton do wykonywania sprawdzeń CRL
     */
    private static UniCRL uniCrl = null;
    /**
     * Obiekt do wykonywania sprawdzeń OCSP
     */
    private UniOCSP uniOcsp = null;
    
    /**
     * Builds the certification path for cert through the store manager and hands it to the path
     * overload, which passes null token lists, so nothing fetched is kept for the caller. cert and
     * both rules must be non-null; date and valsVerDate may be null and are passed on unchanged.
     * Every failed check surfaces as an exception, so the closing debug message is logged only for
     * a path that passed.
     */
    public void verifyCertificationPath(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date, Date valsVerDate)
                                throws InvalidKeyException,
                                       NoSuchProviderException,
                                       CertificateException,
                                       KeyStoreException,
                                       NoSuchAlgorithmException,
                                       UniCertificateStoreManagerException,
                                       IOException,
                                       PKIException {
        if (null == cert || null == endCertRevReq || null == caCertsRevReq) {
            throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null"); 
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja ścieżki certyfikacji (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + ")");
        }

        // Budowa ścieżki certyfikacji
        CertificationPath path = storeManager.getCertificationPath(cert);
  
        // Weryfikacja statusu ścieżki certyfikacji
        verifyCertificationPath(path, endCertRevReq, caCertsRevReq, date, valsVerDate);

        
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + ")");
        }
    }
    
    /**
     * Path-level entry point without token collection. It forwards to the full overload with null
     * crlVals and ocspVals, so all checks run exactly as there, but no CRL or OCSP response is
     * stored anywhere for the caller.
     */
    public void verifyCertificationPath(CertificationPath path, 
            EnuRevReq endCertRevReq,
            EnuRevReq caCertsRevReq,
            Date date,
            Date valsVerDate) throws InvalidKeyException,
                                     NoSuchProviderException,
                                     CertificateException,
                                     NoSuchAlgorithmException,
                                     UniCertificateStoreManagerException,
                                     IOException,
                                     PKIException {
        
        // Null lists make checkCertPathStatus skip the per-certificate collections.
        // checkOcspStatus then hands the OCSP layer a null stream instead of a
        // ByteArrayOutputStream.
        verifyCertificationPath(path, endCertRevReq, caCertsRevReq, date, valsVerDate, null, null);
    }
    
    /**
     * Main online verification. The checks run in this order: arguments, completeness, critical
     * extensions, validity period and revocation status. A path that is incomplete, carries an
     * unsupported critical extension or holds a certificate outside its validity period therefore
     * fails before any OCSP or CRL lookup. When crlVals or ocspVals is non-null, one collection
     * per path certificate is appended to it in path order. Entries already in the list are kept
     * and the new ones follow them.
     */
    public void verifyCertificationPath(CertificationPath path, 
                                        EnuRevReq endCertRevReq,
                                        EnuRevReq caCertsRevReq,
                                        Date date,
                                        Date valsVerDate,
                                        List<Collection<X509CRL>> crlVals, 
                                        List<Collection<byte[]>> ocspVals) throws InvalidKeyException,
                                                                                  NoSuchProviderException,
                                                                                  CertificateException,
                                                                                  NoSuchAlgorithmException,
                                                                                  UniCertificateStoreManagerException,
                                                                                  IOException,
                                                                                  PKIException {
        // date and valsVerDate are optional. A null date means the current time in the validity
        // check and is passed as null to the status layers.
        if (null == path || null == endCertRevReq || null == caCertsRevReq) {
            throw new IllegalArgumentException("certPath, endCertRevReq or caCertsRevReq is null");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja ścieżki certyfikacji (certPath: " + path + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
        }
        
        // An incomplete path is reported with UNI_X509_INCOMPLETE_CERT_PATH and the target
        // certificate's subject and serial number, before any certificate in it is examined.
        if (null==path || !path.isComplete()) {
            if (null!=path) {
                throw new UniX509Exception(PKIErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, CertificateInfoUtil.getSubjectAndSerialNumberString(path.getTargetCertificate()));
            } else {
                throw new UniX509Exception(PKIErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, "");
            }
        }
        // Sprawdzanie rozszerzeń krytycznych obsługiwanych przez program
        CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(path.getPath());

        // Sprawdzenie okresu ważności certyfikatów
        checkValidityPeriod(path, date);

        // Weryfikacja statutu ścieżki certyfikacji
        checkCertPathStatus(path, date, valsVerDate, endCertRevReq, caCertsRevReq, crlVals, ocspVals);

        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie(certPath: " + path + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + ")");
        }
    }

    /**
     * Weryfikuje status ścieżki certyfikacji wg. zadanego parametru EnuRevReq.
     * 
     * @param certPath                      Ścieżka certyfikacji do sprawdzenia
     * @param date                          Data, w której ma być weryfikowana ścieżka
     * @param valsVerDate                   Data, która okresla czas generowania tokenów weryfikujących
     * @param endCertRevReq                 Stan wymagany sprawdzenia ostatniego certyfikatu ścieżki
     * @param caCertsRevReq                 Stan wymagany sprawdzenia certyfikatów CA ścieżki
     * @param crlVals                       Lista pobranych list CRL. Jeden element zawiera kolekcję CRL dla danego certyfikatu.
     * @param ocspVals                      Lista pobranych odpowiedzi OCSP. Jeden element zawiera kolekcję odpowiedzi OCSP dla danego certyfikatu.
     * @throws CertificateException         Wyjątek zwracany w przypadku błędnej instrukcji lub błędnych danych wejściowych
     * @throws UnknownHostException
     * @throws IOException                  Wyjątek w przypadku wystąpienia błędu OCSP
     * @throws UniX509Exception             
     * @throws UniX509StatusException       Wyjątek w przypadku otrzymania w ścieżce certyfikatu o statutcie innym niż „valid”
     */
    private void checkCertPathStatus(CertificationPath certPath, 
                                     Date date, 
                                     Date valsVerDate, 
                                     EnuRevReq endCertRevReq, 
                                     EnuRevReq caCertsRevReq, 
                                     List<Collection<X509CRL>> crlVals, 
                                     List<Collection<byte[]>> ocspVals)
                    throws CertificateException,
                           UnknownHostException,
                           IOException,
                           UniX509Exception,
                           PKIException {

        
        // Certificates are checked in the order getPath returns them, and the first failure ends
        // the loop. Collections already appended for earlier certificates stay in crlVals and
        // ocspVals, and later certificates get none. Example: a three-certificate path with empty
        // lists ends with three collections in each list when all pass, but with only one if the
        // second certificate is revoked, because the append follows the check.
        for (X509Certificate cert : certPath.getPath()) {

            // A fresh collection is made per certificate only when the caller asked for tokens.
            // For OCSP, a null collection makes checkOcspStatus pass no output stream. For CRL,
            // the collection or null is handed to the CRL layer unchanged.
            Collection<X509CRL> singleCertCrls = null;
            if (null != crlVals) {
                singleCertCrls = new ArrayList<X509CRL>();
            }
            Collection<byte[]> singleCertOcsps = null;
            if (null != ocspVals) {
                singleCertOcsps = new ArrayList<byte[]>();
            }

            // The rule is chosen by the CA flag reported by CertificateUsage, not by position in
            // the path. Any non-CA certificate is checked with endCertRevReq and every CA
            // certificate with caCertsRevReq.
            if(!CertificateUsage.isCaCert(cert)) {
                
                checkCertStatus(cert, date, valsVerDate, endCertRevReq, singleCertCrls, singleCertOcsps);
                
            } else {
                
                checkCertStatus(cert, date, valsVerDate, caCertsRevReq, singleCertCrls, singleCertOcsps);
            }
            
            // The collection is appended even when it stayed empty, for example under UNDEFINED or
            // when only the other source was asked. This keeps the entries added by this call
            // one-to-one with the path certificates.
            if (null != crlVals) {
                crlVals.add(singleCertCrls);
            }
            if (null != ocspVals) {
                ocspVals.add(singleCertOcsps);
            }
        }
    }

    /**
     * Pobiera status certyfikatu z przekazanymi instrukcjami sprawdzania statusu certyfikatu.
     * @param cert                      Certyfikat do sprawdzenia
     * @param date                      Data ważności (moment czasowy) przy weryfikacji
     * @param valsVerDate               Data weryfikacji tokenów
     * @param revReq                    Instrukcja wiążąca jak ma być pobrany status certyfikatu
     * @param singleCertCrls            Kolekcja, do której zostaną dodane listy CRL pobrane dla danego certyfikatu
     * @param singleCertOcsps           Kolekcja, do której zostaną dodane odpowiedzi OCSP dla danego certyfikatu
     * @throws CertificateException     Błędna instrukcja lub dane wejściowe
     * @throws UnknownHostException     
     * @throws IOException	            Wyjątek w przypadku wystąpienia błędu OCSP
     * @throws UniX509StatusException   Wyjątek w przypadku otrzymania statusu innego niż „valid”
     * @throws UniCRLException                       
     */
    private void checkCertStatus(X509Certificate cert, 
                                 Date date,
                                 Date valsVerDate,
                                 EnuRevReq revReq, 
                                 Collection<X509CRL> singleCertCrls,
                                 Collection<byte[]> singleCertOcsps) throws CertificateException,
                                                                            UnknownHostException,
                                                                            IOException,
                                                                            UniX509StatusException,
                                                                            UniCRLException,
                                                                            UniOCSPException,
                                                                            PKIException {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Sprawdzanie statusu certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + "; revReq: " + revReq.toString() + ")");
        }
        
        // Dispatches on the rule. UNDEFINED skips status checking. OCSP and CRL each need that
        // single source to confirm the certificate. CRL_OCSP needs both, with CRL first. OCSP_CRL
        // tries OCSP and falls back to CRL only when OCSP gives no usable answer. Any other value
        // is rejected with UnsupportedOperationException.
        switch (revReq) {
            case UNDEFINED:
                // Nothing is queried and nothing is recorded, but the caller still appends empty
                // collections for this certificate when lists were given.
                break;
            // OCSP only: a GOOD answer passes. A missing, UNKNOWN or any other status throws
            // UniX509StatusException, and the exceptions raised inside the OCSP layer propagate as
            // they are.
            case OCSP: 
                {
                    // Pobieranie i weryfikacja certyfikatu na OCSP
                    checkOcspStatus(cert, date, valsVerDate, singleCertOcsps);
                    
                    break;
                }
            // CRL only: VALID passes. Undetermined, on-hold or revoked results throw
            // UniX509StatusException with distinct codes.
            case CRL:
                {
                    // Pobieranie i wweryfikacja certyfikatu na CRL
                    checkCrlStatus(cert, date, valsVerDate, singleCertCrls);
                    
                    break;
                }
            // Both sources must give a definite passing answer. Any exception from either check
            // propagates unchanged, with no fallback between them.
            case CRL_OCSP: 
                {
                    // Sprawdzenie na CRL i na OCSP
                    // Warunkiem przejścia sprawdzeń jest brak uniewaznienia
                    // a drugim warunkiem jest żeby status był określony.
                    // Jeżeli jakikolwiek z tych warunków nie jest spełniony
                    // to cała weryfikacja jest niepowodzeniem.
                    checkCrlStatus(cert, date, valsVerDate, singleCertCrls);
                    // Reached only if the CRL check returned normally. A CRL failure therefore
                    // stops the method before OCSP is queried, and singleCertOcsps stays empty.
                    checkOcspStatus(cert, date, valsVerDate, singleCertOcsps);
                    
                    break;
                }
            // Passes when OCSP says GOOD, or when OCSP is inconclusive and the CRL then says
            // VALID. A definite negative answer from either source is final. The register gathers
            // the inconclusive failures so that a combined exception can report both reasons.
            case OCSP_CRL:
                {
                    //sprawdzenie na OCSP
                    //sprawdzenie na CRL
                    //Warunkiem przejścia sprawdzeń jest to żeby również jedna z wersji sprawdzeń 
                    //nie zwróciła certyfikatu jako uniewaznionego.
                    //Sprawdzamy najpierw na OCSP, dopiero później na CRL
                    ExceptionRegister<Exception> exceptionRegister = new CumulativeExceptionRegister<Exception>();
                    // A GOOD OCSP result breaks out of the switch from inside the try, so the CRL
                    // is never consulted and singleCertCrls stays empty for this certificate.
                    try {
                        checkOcspStatus(cert, date, valsVerDate, singleCertOcsps);
                        break;
                    } catch (UniX509StatusException e) {
                        // Only a missing or UNKNOWN OCSP status counts as inconclusive and allows
                        // the CRL fallback. Any other status exception, such as
                        // UNI_X509_OCSP_STATUS_REVOKED, is rethrown at once, so a clean CRL cannot
                        // override a revoked OCSP answer.
                        if (PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT.equals(e.getErrorCode()) ||
                            PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode())) {
                            // The register is local to this check, so only messages for this
                            // certificate end up in the getMessage() result.
                            exceptionRegister.register(e);
                            logger.warn("Nie można zweryfikować certyfikatu na OCSP", e);            
                        } else {
                            // Wyrzucenie wyjątku w dalszą część weryfikacji
                            // jeśli protokół OCSP udzielił odpowiedzi certyfikat jest nomem unwaznionym
                            throw e;
                        }
                    } catch (Exception e) {
                        // Every exception that is not a UniX509StatusException, for example an
                        // IOException declared by checkOcspStatus, is also treated as
                        // inconclusive. It is registered and logged, and control falls through to
                        // the CRL check.
                        exceptionRegister.register(e);
                        logger.warn("Nie można zweryfikować certyfikatu na OCSP", e);
                    }
                    // The CRL result now decides the outcome. VALID ends the case normally even
                    // though OCSP did not confirm the certificate. Revoked and on-hold results
                    // propagate. Undetermined results and other failures become
                    // UNI_X509_STATUS_UNDETERMINED.
                    try {
                        checkCrlStatus(cert, date, valsVerDate, singleCertCrls);
                    } catch (UniX509StatusException e) {
                        // This point is reached only after an OCSP exception was registered. The
                        // register therefore holds both the OCSP and the CRL reason, and its
                        // message becomes the text of the combined UNI_X509_STATUS_UNDETERMINED
                        // exception.
                        if (PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode())) {
                            exceptionRegister.register(e);
                            throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, 
                                    exceptionRegister.getMessage());
                        } else {
                            // Wyrzucenie wyjątku w dalszą część weryfikacji
                            throw e;
                        }
                    } catch (Exception e) {
                        // Any other exception from the CRL check is registered next to the OCSP
                        // one and reported as UNI_X509_STATUS_UNDETERMINED. The caller sees the
                        // same code whichever layer failed underneath.
                        exceptionRegister.register(e);
                        throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED,
                                exceptionRegister.getMessage());
                    }

                    break;
                }
            default:
                // Reached for an EnuRevReq value without a case above; the value's name becomes
                // the exception message.
                throw new UnsupportedOperationException(revReq.toString());
        }
    }

    /**
     * Pobiera i weryfikuje certyfikat pobrany na OCSP.
	 *  
     * @param cert                          Certyfikat do sprawdzenia
     * @param date                          Data ważności (moment czasowy) przy weryfikacji
     * @param valsVerDate                   Data weryfikacji tokenów
     * @param singleCertOcsps               Kolekcja, do której zostanie dodana pobrana odpowiedź OCSP
     * @throws CertificateException         Błędna instrukcja lub dane wejściowe
     * @throws UnknownHostException
     * @throws UniOCSPException             Wyjątek w przypadku wystąpienia błędu weryfikacji w warstwie OCSP
     * @throws IOException                  Wyjątek w przypadku wystąpienia błędu OCSP
     * @throws UniX509StatusException       Wyjątek w przypadku otrzymania statusu innego niż „valid”
     * @throws UniX509Exception                        
     */
    private void checkOcspStatus(X509Certificate cert, 
                                 Date date,
                                 Date valsVerDate,
                                 Collection<byte[]> singleCertOcsps) throws CertificateException,
                                                                                UnknownHostException,
                                                                                UniOCSPException,
                                                                                IOException,
                                                                                UniX509StatusException,
                                                                                UniX509Exception,
                                                                                UniOCSPException,
                                                                                PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja certyfikatu na OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
        }

        // Obsługa warstwy wykonawczej
        initOcsp();

        // Pobieranie statusu certyfikatu ze wskazanych serwisów OCSP
        UniOCSP.CertStatus certOcspStatus = null;

        // With a collection to fill, a ByteArrayOutputStream is handed to the OCSP layer, and its
        // bytes are stored right after the call returns, before the status is evaluated. The
        // response is kept even when an UNKNOWN or revoked status then throws. If getOCSPStatus
        // itself throws, nothing is added.
        if (null != singleCertOcsps) {
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            certOcspStatus = uniOcsp.getOCSPStatus(cert, date, valsVerDate, bStream);
            singleCertOcsps.add(bStream.toByteArray());
        } else {
            // Without a collection, the OCSP layer gets null instead of a stream, so the response
            // is not captured here.
            certOcspStatus = uniOcsp.getOCSPStatus(cert, date, valsVerDate, null);
        }
        
        // Weryfikacja pobranego statusu certyfikatu
        if (null == certOcspStatus) {
            // A null status is reported as UNI_X509_OCSP_NO_STATUS_FOR_CERT, which the OCSP_CRL
            // branch treats as inconclusive. The check must come before the switch, because
            // switching on a null enum throws NullPointerException.
            logger.warn("Brak statusu OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + date + ")");
            throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        }
        // Only GOOD returns normally. UNKNOWN maps to UNI_X509_OCSP_STATUS_UNKNOWN, and every
        // other status value is reported as UNI_X509_OCSP_STATUS_REVOKED. The OCSP_CRL branches
        // rely on these codes to choose between fallback and rethrow.
        switch(certOcspStatus) {
            case GOOD: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikat nie jest unieważniony na OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                break;
            }
            case UNKNOWN: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Nieznany status certyfikatu na serwisach OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
            default: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikat unieważniony na OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_REVOKED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        }
    
    }
    
    /**
     * Inicjalizuje obsługę warstwy pośredniej OCSP.
     */
    private synchronized void initOcsp() {
        // uniOcsp belongs to this instance and is created on the first OCSP check. Because the
        // method is synchronized on the instance, concurrent first checks on the same verifier
        // call UniOCSPFactory.getInstance only once.
        if (null == uniOcsp) {
            if (logger.isDebugEnabled()) {
                logger.debug("Inicjalizacja uniOcsp w UniX509");
            }
            uniOcsp = UniOCSPFactory.getInstance();
        }
    }

    /**
     * Wykonuje pobieraniei i weryfikację certyfikatu pobranego na CRL.
     * @param cert                          Certyfikat do sprawdzenia
     * @param date                          Data ważności (moment czasowy) przy weryfikacji
     * @param valsVerDate                   Data weryfikacji tokenów
     * @param singleCertCrls                Kolekcja, do której zostaną dodane pobrane listy CRL
     * @throws CertificateException         Błędna instrukcja lub dane wejściowe
     * @throws UniX509StatusException       Wyjątek w przypadku otrzymania statusu innego niż „valid”
     * @throws MalformedURLException        Błędne URL
     * @throws UniCRLException              Wyjątek w przypadku wystąpienia błędu weryfikacji w warstwie CRL
     * @throws UniX509Exception             Wyjątek na CRL.
     */
    private void checkCrlStatus(X509Certificate cert, 
                                Date date, 
                                Date valsVerDate,
                                Collection<X509CRL> singleCertCrls) throws CertificateException,
                                                                           UniX509StatusException,
                                                                           UniCRLException,
                                                                           MalformedURLException,
                                                                           UniX509Exception {
        if (logger.isDebugEnabled()) {    
            logger.debug("Weryfikacja certyfikatu na CRL (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + date + ")");
        }
        
        // Obsługa warstwy wykonawczej
        initCrl();

        // Weryfikacja certyfikatu
        CertStatus certStatus = null;
        try {
            // This class adds nothing to singleCertCrls itself. Any CRLs recorded for the
            // certificate are added by verifyCertificate, which receives the collection, or null,
            // unchanged.
            certStatus = uniCrl.verifyCertificate(cert, date, valsVerDate, singleCertCrls);

        } catch (UniCRLStatusUNDETERMINEDException e) {
            // The UNDETERMINED exception is given the same UNI_X509_CRL_STATUS_UNDETERMINED code
            // as an UNDETERMINED return value, so the OCSP_CRL branch treats both alike. The
            // original exception is kept as the cause.
            throw new UniX509StatusException(e, 
                    PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, 
                    CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        }
        
        // VALID is the only passing result. UNDETERMINED and ON_HOLD get their own codes, and
        // every remaining status is reported as UNI_X509_CRL_STATUS_REVOKED.
        switch(certStatus) {
            case VALID: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikat nie jest unieważniony na listach CRL (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                break;
            }
            case UNDETERMINED: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Nieokreślony status certyfikatu na listach CRL (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, 
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
            // ON_HOLD has its own code, but it fails the check like a revocation. The OCSP_CRL
            // branch rethrows it instead of counting it as undetermined.
            case ON_HOLD: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikatu na listach CRL ma status 'zawieszony' (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD, 
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
            default: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikat unieważniony na listach CRL (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_REVOKED, 
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        }
    }

    /**
     * Inicjalizuje warstwę pośrednia dla CRL.
     * @throws UniCRLException                   Wyjątek w przypadku wystąpienia błędu weryfikacji w warstwie CRL
     * @throws MalformedURLException
     */
    private synchronized void initCrl() throws UniCRLException,
                                               MalformedURLException {
        // uniCrl is static, so the helper created here on the first CRL check of any instance is
        // reused by all later checks of every instance.
        if (null == uniCrl) {
            if (logger.isDebugEnabled()) {
                logger.debug("Inicjalizacja uniCrl w UniX509");
            }
            uniCrl = UniCRLFactory.getInstance();
        }
    }

    /**
     * Metoda sprawdzająca czy certyfikaty ze ściezki certyfikacji są ważne w przekazanym czasie.
     * Metoda porównuje okres ważności wszystkich certyfikatów ze ścieżki certyfikacji do podanego czasu. <br>
     * Podając <code>null</code> jako parametr date, certyfikaty weryfikowane są na bieżący czasu.
     * @param path                           Ścieżka certyfikacji z certyfikatami do sprawdzenia (<code>null</code> powoduje IllegalArgumentException).
     * @param date                           Data, którą date ważność jest określana dla każdego certyfikatu. Może być null, 
     *                                       aby określić aktualny (lokalny) czas jako data ważności.
     * @throws UniX509StatusException        Wyjątek w przypadku gdy data ważności konkretnego certyfikatu ze ściezki jest nieważna.
     */
    private void checkValidityPeriod(CertificationPath path, Date date) throws UniX509StatusException {
        
        if (null == path) {
            throw new IllegalArgumentException("certPath is null");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Sprawdzanie daty ważności ścieżki certyfikacji (endCert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(path.getTargetCertificate()) + "; date: " + date + ")");
        }

        // Pobranie certyfikatów ze ścieżki
        Vector<X509Certificate> certPathCerts = path.getPath();

        // Weryfikacja dat ważności certyfikatów
        Date verificationDate = date;
        // A null date means now. The current time is taken once before the loop, so every
        // certificate in the path is measured against the same instant.
        if (null == verificationDate) {
            verificationDate = new Date();
        }
        // Certificates are checked in path order, and the first one outside its validity window
        // stops the method. Example: if the verification date falls a day before a certificate's
        // notBefore, the result is CERTIFICATE_NOT_YET_VALID. If it falls a day after notAfter,
        // the result is CERTIFICATE_EXPIRED. Either way the offending certificate is named.
        for (X509Certificate cert : certPathCerts) {

            try {
                // checkValidity throws CertificateNotYetValidException for a date before notBefore
                // and CertificateExpiredException for a date after notAfter. Both are mapped below
                // to this library's codes, with the certificate's subject and serial number as the
                // message.
                cert.checkValidity(verificationDate);
                continue;
                
            } catch (CertificateNotYetValidException e) {

                 String customMsg = CertificateInfoUtil.getSubjectAndSerialNumberString(cert);
                 if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikat nie jest jeszcze ważny (cert: " + customMsg + ")");
                 }
                 throw new UniX509StatusException(PKIErrorCode.CERTIFICATE_NOT_YET_VALID, customMsg);
                 
            } catch (CertificateExpiredException e) {
                
                 String customMsg = CertificateInfoUtil.getSubjectAndSerialNumberString(cert);
                 if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikat jest przeterminowany (cert: " + customMsg + ")");
                 }
                 throw new UniX509StatusException(PKIErrorCode.CERTIFICATE_EXPIRED, customMsg);               
                 
            }
            
        }
    }
    
    /**
     * Builds the path for cert from the certificates in certVals through
     * getCertificationPathFromCollection. It then runs the list-based OnGivenData verification
     * with those same lists as evidence. Unlike verifyCertificationPath, this class only reads
     * crlVals and ocspVals here and never appends to them.
     */
    public void verifyCertificationPathOnGivenData(X509Certificate cert,
                                                   EnuRevReq endCertRevReq,
                                                   EnuRevReq caCertsRevReq,
                                                   Date date,
                                                   Date valsVerDate,
                                                   Date producedAt,
                                                   List<X509Certificate> certVals,
                                                   List<Collection<X509CRL>> crlVals,
                                                   List<Collection<byte[]>> ocspVals)  throws KeyStoreException, 
                                                                                              InvalidKeyException, 
                                                                                              CertificateException,
                                                                                              SignatureException, 
                                                                                              UniX509Exception, 
                                                                                              NoSuchProviderException,
                                                                                              NoSuchAlgorithmException, 
                                                                                              UniCertificateStoreManagerException, 
                                                                                              IOException,
                                                                                              UniCRLException,
                                                                                              UniOCSPException, 
                                                                                              UniX509StatusException,
                                                                                              PKIException {
        if (null == cert || null == endCertRevReq || null == caCertsRevReq) {
            throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null"); 
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja ścieżki certyfikacji na podanych danych(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; valsVerDate: " + valsVerDate + "; certVals: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
        }

        // Budowa ścieżki certyfikacji na podstawie certVals
        CertificationPath path = storeManager.getCertificationPathFromCollection(certVals, cert);
        
        // Weryfikacja statusu ścieżki certyfikacji
        verifyCertificationPathOnGivenData(path,
                                    endCertRevReq, 
                                    caCertsRevReq,
                                    date,
                                    valsVerDate,
                                    producedAt,
                                    certVals,
                                    crlVals,
                                    ocspVals);
        
        
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja ścieżki certyfikacji na podanych danych zakończona pozytywnie(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; valsVerDate" + valsVerDate + "; certVals: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
        }
    }
  
    /**
     * Offline counterpart of the online verification. The same completeness, critical-extension
     * and validity checks run first. Each certificate's status is then decided by the OnGivenData
     * methods of the OCSP and CRL layers, which receive certVals, crlVals, ocspVals and producedAt
     * in place of a live lookup.
     */
    public void verifyCertificationPathOnGivenData(CertificationPath path,
            EnuRevReq endCertRevReq,
            EnuRevReq caCertsRevReq,
            Date date,
            Date valsVerDate,
            Date producedAt,
            List<X509Certificate> certVals,
            List<Collection<X509CRL>> crlVals,
            List<Collection<byte[]>> ocspVals) throws MalformedURLException,
                                                  CertificateException,
                                                  NoSuchAlgorithmException,
                                                  PKIException {
        // Here a null path is rejected with IllegalArgumentException before the completeness
        // check. Both rules must also be non-null, even when every certificate would use
        // UNDEFINED.
        if (null == path) {
            throw new IllegalArgumentException("certPath is null");
        }
        if (null == endCertRevReq || null == caCertsRevReq) {
            throw new IllegalArgumentException("endCertRevReq or caCertsRevReq is null");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja ścieżki certyfikacji na podanych danych(certPath: " + path + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + "; valsVerDate: " + valsVerDate + "; certVals: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
        }

        // Czy ścieżka certyfikacji jest pełna?
        if (!path.isComplete()) {
            throw new UniX509Exception(PKIErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, CertificateInfoUtil.getSubjectAndSerialNumberString(path.getTargetCertificate()));
        }

        // Sprawdzanie rozszerzeń krytycznych obsługiwanych przez program
        CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(path.getPath());

        // Sprawdzenie okresu ważności certyfikatów
        checkValidityPeriod(path, date);

        // Weryfikacja statutu ścieżki certyfikacji
        checkCertPathStatusOnGivenData(path,
                                date,
                                valsVerDate,
                                producedAt,
                                endCertRevReq,
                                caCertsRevReq,
                                certVals,
                                crlVals,
                                ocspVals);

        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie(certPath: " + path + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; date: " + date + ")");
        }
    }

    /**
     * Walks the path in getPath order and stops at the first certificate whose status check
     * throws. It records nothing, so on success the caller's lists are unchanged.
     */
    private void checkCertPathStatusOnGivenData(CertificationPath certPath,
                            Date date,
                            Date valsVerDate,
                            Date producedAt, 
                            EnuRevReq endCertRevReq, 
                            EnuRevReq caCertsRevReq, 
                            List<X509Certificate> certVals, 
                            List<Collection<X509CRL>> crlVals, 
                            List<Collection<byte[]>> ocspVals) throws MalformedURLException, 
                                                                     CertificateException, 
                                                                     NoSuchAlgorithmException,
                                                                     PKIException {


        // Every certificate receives the whole certVals, crlVals and ocspVals lists, not an
        // element picked by its index. The OCSP and CRL layers pick the matching token.
        for (X509Certificate cert : certPath.getPath()) {
            checkCertStatusOnGivenData(cert,
                                       date,
                                       valsVerDate,
                                       producedAt, 
                                       endCertRevReq, 
                                       caCertsRevReq, 
                                       certVals, 
                                       crlVals, 
                                       ocspVals);
            
        }
    }

    /**
     * Decides one certificate's status from the supplied evidence, with the same cases as
     * checkCertStatus. Unlike checkCertStatus, it collects nothing and passes both rules down to
     * the OCSP and CRL layers.
     */
    private void checkCertStatusOnGivenData(X509Certificate cert,
                        Date date,
                        Date valsVerDate,
                        Date producedAt, 
                        EnuRevReq endCertRevReq, 
                        EnuRevReq caCertsRevReq, 
                        List<X509Certificate> certVals, 
                        List<Collection<X509CRL>> crlVals, 
                        List<Collection<byte[]>> ocspVals) throws MalformedURLException, 
                                                                 CertificateException, 
                                                                 NoSuchAlgorithmException,
                                                                 PKIException {


        
        if (logger.isDebugEnabled()) {
            logger.debug("Sprawdzanie statusu certyfikatu na podanych danych(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + date + "; valsVerDate: " + valsVerDate + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; certVals: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
        }
        
        // Sprawdzenie czy  certyfikat CA
        EnuRevReq revReq = endCertRevReq;
        // As in the online branch, the CA flag decides the rule: a CA certificate uses
        // caCertsRevReq and any other certificate uses endCertRevReq.
        if (CertificateUsage.isCaCert(cert)) {
            revReq = caCertsRevReq;
        }

        // UNDEFINED skips the status check. The other cases need OCSP, CRL, both, or OCSP with a
        // CRL fallback. Other values end in UnsupportedOperationException.
        switch (revReq) {
            case UNDEFINED:
                break;
            case OCSP: 
                {
                    // Pobieranie i weryfikacja certyfikatu na OCSP
                    checkOcspStatusOnGivenData(cert, date, valsVerDate, producedAt, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
                    
                    break;
                }
            case CRL:
                {
                    // Pobieranie i wweryfikacja certyfikatu na CRL
                    checkCrlStatusOnGivenData(cert, date, valsVerDate, producedAt, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
                    
                    break;
                }
            case CRL_OCSP: 
                {
                    // Sprawdzenie na CRL i na OCSP
                    // Warunkiem przejścia sprawdzeń jest brak uniewaznienia
                    // a drugim warunkiem jest żeby status był określony.
                    // Jeżeli jakikolwiek z tych warunków nie jest spełniony
                    // to cała weryfikacja jest niepowodzeniem.
                    checkOcspStatusOnGivenData(cert, date, valsVerDate, producedAt, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
                    // Here OCSP runs before CRL, the reverse of the online CRL_OCSP case. Both
                    // must pass, so whichever check fails first decides which exception the caller
                    // sees.
                    checkCrlStatusOnGivenData(cert, date, valsVerDate, producedAt, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
                    
                    break;
                }
            // Passes when OCSP says GOOD, or when OCSP is inconclusive and the CRL check then
            // passes. A definite revoked answer from either source ends the check.
            case OCSP_CRL:
                {
                    //sprawdzenie na OCSP
                    //sprawdzenie na CRL
                    //Warunkiem przejścia sprawdzeń jest to żeby również jedna z wersji sprawdzeń 
                    //nie zwróciła certyfikatu jako uniewaznionego.
                    //Sprawdzamy najpierw na OCSP, dopiero później na CRL
                    ExceptionRegister<Exception> exceptionRegister = new CumulativeExceptionRegister<Exception>();
                    // Same fallback as the online OCSP_CRL case. GOOD ends the check here. A
                    // missing or UNKNOWN status, or any non-status exception, leads on to the CRL
                    // check; this includes the IllegalArgumentException thrown when a token list
                    // is null, empty or holds null. Any other OCSP status exception is rethrown.
                    try {
                        checkOcspStatusOnGivenData(cert, date, valsVerDate, producedAt, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
                        break;
                    } catch (UniX509StatusException e) {
                        if (PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT.equals(e.getErrorCode()) ||
                            PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode())) {
                            exceptionRegister.register(e);
                            logger.warn("Nie można zweryfikować certyfikatu na OCSP", e);            
                        } else {
                            // Wyrzucenie wyjątku w dalszą część weryfikacji
                            // jeśli protokół OCSP udzielił odpowiedzi certyfikat jest nomem unwaznionym
                            throw e;
                        }
                    } catch (Exception e) {
                        exceptionRegister.register(e);
                        logger.warn("Nie można zweryfikować certyfikatu na OCSP", e);
                    }
                    try {
                        // The CRL decision then works as in the online case. VALID passes.
                        // Undetermined results and non-status exceptions become
                        // UNI_X509_STATUS_UNDETERMINED, carrying the messages of both registered
                        // exceptions. Other status exceptions propagate.
                        checkCrlStatusOnGivenData(cert, date, valsVerDate, producedAt, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
                    } catch (UniX509StatusException e) {
                        if (PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode())) {
                            exceptionRegister.register(e);
                            throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, 
                                    exceptionRegister.getMessage());
                        } else {
                            // Wyrzucenie wyjątku w dalszą część weryfikacji
                            throw e;
                        }
                    } catch (Exception e) {
                        exceptionRegister.register(e);
                        throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED,
                                exceptionRegister.getMessage());
                    }

                    break;
                }
            default:
                // Reached for a rule value without a case above, so an unknown EnuRevReq value
                // fails loudly instead of skipping the status check.
                throw new UnsupportedOperationException(endCertRevReq.toString());
        }
    }

    /**
     * Asks the OCSP layer for a status built from the supplied data and maps it exactly as
     * checkOcspStatus does, so the OCSP_CRL cases see the same error codes in both branches.
     */
    private void checkOcspStatusOnGivenData(X509Certificate cert,
            Date date,
            Date valsVerDate,
            Date producedAt, 
            EnuRevReq endCertRevReq, 
            EnuRevReq caCertsRevReq, 
            List<X509Certificate> certVals, 
            List<Collection<X509CRL>> crlVals, 
            List<Collection<byte[]>> ocspVals) throws CertificateException, 
                                                      NoSuchAlgorithmException,
                                                      PKIException {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Weryfikacja certyfikatu na OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
        }

        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        if (null == endCertRevReq) {
            throw new IllegalArgumentException("endCertRevReq is null"); 
        }
        if (null == caCertsRevReq) {
            throw new IllegalArgumentException("caCertsRevReq is null");
        }
        // All three token lists must be non-null, non-empty and free of null elements before the
        // OCSP layer is called. The CRL counterpart below does not check them and passes them on
        // as they are.
        if (null == certVals || certVals.isEmpty() || certVals.contains(null)) {
            throw new IllegalArgumentException("certVals is null, empty or contains null");
        }
        if (null == crlVals || crlVals.isEmpty() || crlVals.contains(null)) {
            throw new IllegalArgumentException("crlVals is null, empty or contains null");
        }
        if (null == ocspVals || ocspVals.isEmpty() || ocspVals.contains(null)) {
            throw new IllegalArgumentException("ocspVals is null, empty or contains null");
        }
        
        // Obsługa warstwy wykonawczej
        initOcsp();

        // Pobieranie statusu certyfikatu na podstawie podanych danych
        UniOCSP.CertStatus certOcspStatus = uniOcsp.getOCSPStatusOnGivenData(cert, date, valsVerDate, producedAt, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
                
        // Weryfikacja pobranego statusu certyfikatu
        if (null == certOcspStatus) {
            // A null status is reported as UNI_X509_OCSP_NO_STATUS_FOR_CERT before the switch,
            // which could not handle null.
            logger.warn("Brak statusu OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + date + ")");
            throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        }
        // GOOD passes. UNKNOWN gets its own code, and every other value is reported as revoked.
        // The OCSP_CRL case uses these codes to choose between falling back and rethrowing.
        switch(certOcspStatus) {
            case GOOD: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikat nie jest unieważniony na OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                break;
            }
            case UNKNOWN: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Nieznany status certyfikatu na serwisach OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
            default: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikat unieważniony na OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_REVOKED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        }
    }

    /**
     * CRL counterpart of checkCrlStatus for supplied evidence. It makes no argument checks of its
     * own and hands every parameter to verifyCertificateOnGivenData.
     */
    private void checkCrlStatusOnGivenData(X509Certificate cert,
            Date date,
            Date valsVerDate,
            Date producedAt, 
            EnuRevReq endCertRevReq, 
            EnuRevReq caCertsRevReq, 
            List<X509Certificate> certVals, 
            List<Collection<X509CRL>> crlVals, 
            List<Collection<byte[]>> ocspVals) throws UniCRLException,
                                                      MalformedURLException,
                                                      UniX509StatusException, 
                                                      CertificateException{
        
        if (logger.isDebugEnabled()) {    
            logger.debug("Weryfikacja certyfikatu na CRL na podanych danych(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + date + "; valsVerDate: " + valsVerDate + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + "; certVals: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + "; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + "; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
        }

        // Obsługa warstwy wykonawczej
        initCrl();

        // Weryfikacja certyfikatu
        CertStatus certStatus = null;
        try {
            // An UNDETERMINED exception from the CRL layer becomes
            // UNI_X509_CRL_STATUS_UNDETERMINED with the original as cause, the same code an
            // UNDETERMINED return value gets below.
            certStatus = uniCrl.verifyCertificateOnGivenData(cert, date, valsVerDate, producedAt, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);

        } catch (UniCRLStatusUNDETERMINEDException e) {
            throw new UniX509StatusException(e, 
                    PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, 
                    CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        }
        
        // Same mapping as the online CRL check: VALID passes, and UNDETERMINED, ON_HOLD and every
        // other result throw with distinct codes.
        switch(certStatus) {
            case VALID: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikat nie jest unieważniony na listach CRL (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                break;
            }
            case UNDETERMINED: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Nieokreślony status certyfikatu na listach CRL (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, 
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
            case ON_HOLD: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikatu na listach CRL ma status 'zawieszony' (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD, 
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
            default: {
                if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikat unieważniony na listach CRL (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ((null == date)?"<null>":date) + ")");
                }
                throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_REVOKED, 
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        }
    }

    /**
     * Metoda sprawdzająca status certyfikatów na danych dostarczonych.
     * @param path                          Ścieżka certyfikacji z certyfikatami do sprawdzenia.
     * @param endCertRevReq                 Instrukcja sprawdzania stanu ostatniego certyfiaktu na SC pod względem uniewaznienia
     * @param caCertsRevReq                 Instrukcja sprawdzania stanu certyfikatów CA na SC pod względem uniewaznienia
     * @param date                          Data, którą date ważność jest określana dla każdego certyfikatu. Gdy null traktowane jako data bieżąca.
     * @param valsVerDate                   Data weryfikacji tokenów (CRL, OCSP)
     * @param producedAt                    Data wygenerowania tokenów
     * @param certs                         Kolekcja certyfikatów niezbędnych do przeprowadzenia weryfikacji tokenów
     * @param crls                          Kolekcja list CRL używana dla każdego z certyfikatów
     * @param ocsps                         Kolekcja odpowiedzi OCSP używana dla każdego z certyfikatów
     * @throws MalformedURLException        Nieprawidłowe URL 
     * @throws CertificateException         Nie powiodła się operacja na certyfikacie
     * @throws NoSuchAlgorithmException     Nie istnieje wykorzystywany algorytm kryptografii
     */
    public void verifyCertificationPathOnGivenData(CertificationPath path,
                                                   EnuRevReq endCertRevReq,
                                                   EnuRevReq caCertsRevReq,
                                                   Date date,
                                                   Date valsVerDate,
                                                   Date producedAt,
                                                   Collection<X509Certificate> certs,
                                                   Collection<X509CRL> crls,
                                                   Collection<byte[]> ocsps)  throws MalformedURLException,
                                                                                     CertificateException,
                                                                                     NoSuchAlgorithmException,
                                                                                     PKIException {
        // Variant for callers holding one flat pool of tokens. certs becomes certVals, and crls
        // and ocsps are repeated once per element of certs, so the list-based overload sees one
        // entry per certificate.
        if (null == path) {
            throw new IllegalArgumentException("certPath is null");
        }
        if (null == endCertRevReq || null == caCertsRevReq) {
            throw new IllegalArgumentException("endCertRevReq or caCertsRevReq is null");
        }
        if (!path.isComplete()) {
            throw new UniX509Exception(PKIErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, CertificateInfoUtil.getSubjectAndSerialNumberString(path.getTargetCertificate()));
        }
        
        // Example: three certificates in certs give a certVals of size three. crlVals and ocspVals
        // each hold the same crls and ocsps collection three times, one object in every slot.
        // Their lengths follow certs, not the path.
        List<X509Certificate> certVals = new ArrayList<X509Certificate>(certs);
        List<Collection<X509CRL>> crlVals = new ArrayList<Collection<X509CRL>>(certs.size());
        List<Collection<byte[]>> ocspVals = new ArrayList<Collection<byte[]>>(certs.size());
        
        for(@SuppressWarnings("unused") X509Certificate cert : certs) {
            crlVals.add(crls);
            ocspVals.add(ocsps);
        }
        
        verifyCertificationPathOnGivenData(path,
                                           endCertRevReq,
                                           caCertsRevReq,
                                           date,
                                           valsVerDate,
                                           producedAt,
                                           certVals,
                                           crlVals,
                                           ocspVals);
    }

	/**
	 * Runs the online verification with token collection. Only after it returns without exception
	 * are the path's certificates appended to certVals. certVals must be non-null, and it is left
	 * untouched when verification fails.
	 */
	public void verifyCertificationPath(CertificationPath path, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq,
			Date date, Date valsVerDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals,
			List<Collection<byte[]>> ocspVals) throws InvalidKeyException, NoSuchProviderException, CertificateException,
			NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException {
		verifyCertificationPath(path, endCertRevReq, caCertsRevReq, date, valsVerDate, crlVals, ocspVals);
		// The certificates are appended in path order after any existing entries. When crlVals and
		// ocspVals are non-null and all three lists start empty, index i of certVals matches index
		// i of crlVals and ocspVals.
		certVals.addAll(path.getPath());
	}

}

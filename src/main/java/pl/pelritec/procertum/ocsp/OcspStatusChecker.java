/*
 * Checks a certificate's revocation status with OCSP, either by querying a responder over HTTP or
 * by evaluating DER responses the caller supplies. The online path resolves a responder URL,
 * builds a nonce-bearing request, POSTs it and passes the reply through several checks before
 * mapping the certificate status: top-level status mapping, nonce comparison, signature and
 * signer-trust checks, and timing checks. The offline path selects the caller's responses for the
 * certificate by list index and runs the same basic-response verification on each until one gives
 * a definite answer. A SignerValidator strategy decides whether the response signer is trusted:
 * one variant builds paths from the configured certificate stores, the other only from
 * caller-supplied certificates. Two static tolerances, read once from configuration at class load,
 * bound how old a response may be and how far in the future its thisUpdate may lie.
 */
package pl.pelritec.procertum.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.x509.ocsp.extensions.AcceptableResponses;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.PropertiesUtil;
import pl.pelritec.procertum.util.PropertiesUtilException;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.transport.HttpTransport;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509;
import pl.pelritec.procertum.x509.UniX509Factory;

/* package */ class OcspStatusChecker implements UniOCSP {

    private static final Logger logger = LoggerFactory.getLogger(OcspStatusChecker.class);
    /**
     * Revocation requirements that the date-only DefaultSignerValidator constructor puts into its
     * constraints; both are noCheck and, being static final, keep that value.
     */
    private static final EnuRevReq endCertRevReq = EnuRevReq.noCheck;
    private static final EnuRevReq caRevReq = EnuRevReq.noCheck;
    /**
     * Tolerance in milliseconds for clock skew between this host and the responder; it widens the
     * freshness window after thisUpdate and also allows thisUpdate to lie slightly in the future.
     */
    private static final int clockDiffLimitMillis;
    /**
     * How long, in milliseconds, a response stays acceptable after its thisUpdate, before the
     * clock tolerance is added on top; see checkResponseTimes.
     */
    private static final int thisUpdateValidityMillis;
    
    static {
        // Reads the clock tolerance once at class load; the default of 60 000 ms is also passed as
        // the property fallback, so an absent key yields the default without any warning.
        CommonProperties commonProps = CommonProperties.getInstance();
        Integer defaultClockDiffLimitMillis = 60 * 1000;
        String clockDiffLimitMillisPropertyKey = "pl.pelritec.procertum.ocsp.clockDiffLimitMillis";
        
        try {
            // A value that is not a decimal integer makes new Integer throw NumberFormatException;
            // every exception is caught below and the 60 000 ms default survives, so class loading
            // does not fail on a bad setting.
            defaultClockDiffLimitMillis = new Integer(commonProps.getProperty(clockDiffLimitMillisPropertyKey, defaultClockDiffLimitMillis.toString()));
        }
        catch (Exception e) {
            logger.warn("Błąd w czasie odczytu '" + clockDiffLimitMillisPropertyKey + "' z pliku ustawień");
        }
        
        // Assigning the final field once, after the try, keeps it definitely assigned on both the
        // normal path and the catch path.
        clockDiffLimitMillis = defaultClockDiffLimitMillis;
        logger.info(clockDiffLimitMillisPropertyKey + " = " + clockDiffLimitMillis);
    }
    
    static {
        // Same pattern as the block above for the thisUpdate validity window, with its own key and
        // the same 60 000 ms default; a bad value only logs a warning.
        CommonProperties commonProps = CommonProperties.getInstance();
        Integer defaultThisUpdateValidityMillis = 60 * 1000;
        String thisUpdateValidityMillisPropertyKey = "pl.pelritec.procertum.ocsp.thisUpdateValidityMillis";
        
        try {
            defaultThisUpdateValidityMillis = new Integer(commonProps.getProperty(thisUpdateValidityMillisPropertyKey, defaultThisUpdateValidityMillis.toString()));
        }
        catch (Exception e) {
            logger.warn("Błąd w czasie odczytu '" + thisUpdateValidityMillisPropertyKey + "' z pliku ustawień");
        }
        
        // With both defaults, the allowed gap between thisUpdate and the checked date is 60 000 +
        // 60 000 = 120 000 ms, that is two minutes.
        thisUpdateValidityMillis = defaultThisUpdateValidityMillis;
        logger.info(thisUpdateValidityMillisPropertyKey + " = " + thisUpdateValidityMillis);
    }
    
    /**
     * Returns the OCSP URL from the certificate's Authority Information Access extension, or null
     * when the extension or an OCSP access description is absent; an unreadable extension or an
     * unparsable URL becomes a UniOCSPException carrying the certificate's subject and serial.
     */
    private URL getOcspUrlFromCertificate(X509Certificate cert) throws UniOCSPException  {
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        
        URL url = null;
        
        try {
            // getExtension yields null when the extension is not present, which is the ordinary
            // no-URL case rather than an error.
            AuthorityInfoAccess authInfoAccess = (AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid);
            if (authInfoAccess != null) {
               // retrieve the access description for the OCSP info
               AccessDescription accessDescription = authInfoAccess.getAccessDescription(ObjectID.ocsp);
               if (accessDescription != null) {
                  // The cast to String relies on the access location holding a URI-style name
                  // whose value is a String.
                  String urlAsString = (String) accessDescription.getAccessLocation().getName();
                  // new URL throws MalformedURLException for a string with no known protocol, and
                  // that is mapped below to the same error code as an unreadable extension.
                  url = new URL(urlAsString);
                  if (logger.isDebugEnabled())
                     logger.debug("Odczytano adres OCSP z certyfikatu (URL: " + urlAsString.toString() + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
                  }
               }
           }
           catch (X509ExtensionInitException ex) {
               logger.error("Błąd podczas pobierania adresu serwera OCSP z certyfikatu", ex);
               throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND_IN_CERTIFICATE, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
           }
           catch (MalformedURLException ex) {
               logger.error("Błąd podczas pobierania adresu serwera OCSP z certyfikatu", ex);
               throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND_IN_CERTIFICATE, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
           }
        
        return url;
    }
    
    /**
     * Fallback URL lookup: the property key is built from a prefix and the certificate via its
     * issuer fingerprint, so certificates from one issuer share one configured responder list.
     */
    private URL getOcspUrlFromConfig(X509Certificate cert) throws PropertiesUtilException, MalformedURLException {
        String property = PropertiesUtil.getPropertyKeyForCertByIssuerFingerPrint("pl.pelritec.procertum.ocsp.url.forCertsIssuedBy", cert);
        // The empty-string default means a missing key parses to an empty set, so this method
        // returns null instead of throwing.
        String propVal = CommonProperties.getInstance().getProperty(property, "");
        Set<URL> configuredUrls = PropertiesUtil.parseUrls(propVal);
        URL url = null;
        
        if (configuredUrls.isEmpty()) {
            if (logger.isDebugEnabled())
                logger.debug("Nie ustawiono żadnego adresu OCSP w konfiguracji (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; property: " + property + ")");
        }
        else {
            Iterator<URL> it = configuredUrls.iterator();
            // Only the first URL the set's iterator yields is used; any further configured URLs
            // are ignored here.
            url = it.next();
            if (logger.isDebugEnabled())
                logger.debug("Do dalszej weryfikacji przyjęto pierwszy adres OCSP odczytany z konfiguracji (url: " + url.toString() + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; property: " + property + ")");
        }
        
        return url;
    }
    
    /**
     * Posts the DER-encoded request with the application/ocsp-request content type and parses the
     * reply bytes into an OCSPResponse; a body that is not a valid response raises CodingException
     * or UnknownResponseException to the caller.
     */
    private OCSPResponse sendOcspRequest(OCSPRequest request, URL ocspUrl) throws UnknownResponseException, CodingException, IOException {
        byte[] ocspResponseAsBytes = HttpTransport.doPOST(request.getEncoded(), ocspUrl, "application/ocsp-request");
        OCSPResponse ocspResponse = new OCSPResponse(ocspResponseAsBytes);
        return ocspResponse;
    }
    
    /**
     * Runs one online check: resolve the responder URL, build and send a request, optionally
     * archive the raw reply, analyze it, and copy the encoded reply to the caller's stream only
     * once analysis returns. Each listed library exception type is logged and wrapped in
     * UniOCSPException without an error code, while IOException and UnknownHostException pass
     * through unchanged.
     */
    private CertStatus checkCertificateStatus(
            X509Certificate cert,
            URL ocspUrl,
            OutputStream copyOfOcspResponseOrNull,
            Date checkedDate,
            Date cautionPeriodStart,
            SignerValidator signerValidator)
    throws UnknownHostException, IOException, PKIException {
        logger.info("Weryfikacja statusu certyfikatu na OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        
        // URL precedence is the explicit argument, then the certificate's AIA extension, then
        // configuration; getOCSPStatus passes null, so the first source never applies on that
        // route.
        if (null == ocspUrl) {
            ocspUrl = getOcspUrlFromCertificate(cert);
            
            if (null == ocspUrl) {
                logger.info("W certyfikacie nie znaleziono adresu serwera OCSP. (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
                try {
                    ocspUrl = getOcspUrlFromConfig(cert);
                    if (null == ocspUrl) {
                        logger.info("W konfiguracji nie znaleziono adresu serwera OCSP. (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
                        // Having no URL from either source is a hard failure; it is thrown inside
                        // the try, but neither handler below catches a UniOCSPException.
                        throw new UniOCSPException(PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
                    }
                }
                catch (PropertiesUtilException ex) {
                    // Both configuration failures, a bad property lookup and an unparsable
                    // configured URL, share the UNI_OCSP_URL_CONFIG_ERROR code.
                    logger.error("Błąd podczas odczytywania z konfiguracji adresu OCSP", ex);
                    throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_URL_CONFIG_ERROR, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
                }
                catch (MalformedURLException ex) {
                    logger.error("Błąd podczas odczytywania z konfiguracji adresu OCSP", ex);
                    throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_URL_CONFIG_ERROR, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
                }
            }
        }
        
        if (logger.isDebugEnabled())
            logger.debug("Użycie serwera OCSP: '" + ocspUrl.toString() + "'");
        
        try {
            // Generate the OCSP request
            OCSPRequest ocspRequest = createOcspRequest(cert);

            // Send the OCSP request via HTTP POST
            OCSPResponse ocspResponse = sendOcspRequest(ocspRequest, ocspUrl);
            
            // Optionally store the OCSP response for logging purposes
            if (false == CommonProperties.getInstance().getProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir", "").trim().equals("")) {
                // Archiving is switched on by a non-blank directory property; the file is written
                // before analysis, so responses that are later rejected are archived as well.
                try {
                    // File names are the current epoch milliseconds followed by _OCSP.ocsp, so
                    // archived responses sort by arrival time.
                    String timebackupCurrentName = FilenameUtils.concat(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir"), System.currentTimeMillis() + "_OCSP.ocsp");
                    FileUtils.writeByteArrayToFile(new File(timebackupCurrentName), ocspResponse.getEncoded());
                }
                catch (Exception e) {
                    // Any archiving failure is swallowed and only logged at debug level, so a
                    // missing or unwritable directory does not change the status result.
                    if (logger.isDebugEnabled())
                        logger.debug("Błąd zapisu odpowiedzi OCSP do pliku na potrzeby logowania", e);
                }
            }
            // Passing the request lets analysis compare nonces and match the single response by
            // the exact ReqCert that was sent.
            CertStatus certStatus = analyzeOcspResponse(ocspRequest, ocspResponse, cert, checkedDate, signerValidator, cautionPeriodStart);
            
            // The copy is written only after analysis returns a status, so the stream receives
            // nothing when verification throws; a write failure propagates as IOException.
            if (null != copyOfOcspResponseOrNull) {
                copyOfOcspResponseOrNull.write(ocspResponse.getEncoded());
            }
            
            return certStatus;
        }
        catch (NoSuchAlgorithmException ex) {
            logger.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        }
        catch (X509ExtensionException ex) {
            logger.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        }
        catch (CodingException ex) {
            logger.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        }

        catch (SignatureException ex) {
            logger.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        }
        catch (UnknownResponseException ex) {
            logger.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        }
        catch (OCSPException ex) {
            logger.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        }
        catch (CertificateException ex) {
            logger.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        }
        catch (KeyStoreException ex) {
            logger.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        }
    }

    /**
     * Builds a single-certificate request; the issuer certificate is fetched from the configured
     * stores because the CertID needs the issuer's public key, which the checked certificate does
     * not carry.
     */
    private OCSPRequest createOcspRequest(X509Certificate cert) throws NoSuchAlgorithmException, X509ExtensionException, IOException, CertificateException, CodingException, UniOCSPException {
        logger.debug("Tworzenie obiektu OCSPRequest");
        
        OCSPRequest request = new OCSPRequest();
        
        // Integrate OCSP single requests
        // The Request instance is linked with the certificate in question.
        UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
        java.security.cert.X509Certificate issuerCert = null;
        
        if (logger.isDebugEnabled())
            logger.debug("Szukanie w magazynach wystawcy certyfikatu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        
        try {
            // A PKIException from the store is logged and swallowed, so a failed lookup and an
            // absent issuer both end in the same ISSUER_NOT_FOUND error below.
            issuerCert = certStoreManager.getIssuerCertificate(cert);
        }
        catch (PKIException ex) {
            logger.error("", ex);
        }
        
        if (null == issuerCert) {
            throw new UniOCSPException(PKIErrorCode.UNI_OCSP_CERTIFICATE_ISSUER_NOT_FOUND_IN_KEYSTORE, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        }

        // -- request --
        // HashAlgorithm, X500Name, PublicKey, SN
        AlgorithmID hashAlgorithm = AlgorithmID.sha1;
        // The issuer name comes from the checked certificate's issuer field, not from issuerCert;
        // the cast expects the IAIK certificate to return an IAIK Name.
        Name issuerName = (Name) cert.getIssuerDN();
        PublicKey issuerPublicKey = issuerCert.getPublicKey();
        BigInteger certSerialNumber = cert.getSerialNumber();

        // CertID hashes the issuer name and issuer public key with SHA-1 and pairs them with the
        // serial number; these three values identify the certificate to the responder.
        CertID certID = new CertID(hashAlgorithm, issuerName, issuerPublicKey, certSerialNumber);

        ReqCert reqCert = new ReqCert(ReqCert.certID, certID);

        // The request list holds exactly one entry; getSingleResponse relies on that by reading
        // only element 0.
        request.setRequestList(new Request[] { new Request(reqCert) });
        // A fresh 64-bit random nonce per request; BigInteger.toByteArray gives a two's-complement
        // encoding, so the nonce is up to 9 bytes, for example 9 when the top of the 64 bits is
        // set and a leading zero byte is added.
        request.setNonce(new BigInteger(64, new SecureRandom()).toByteArray());
        // Advertises only the basic response type, which is the type analyzeOcspResponse casts a
        // successful reply to.
        ObjectID[] oids = { BasicOCSPResponse.responseType };
        request.addExtension(new AcceptableResponses(oids));

        return request;
    }
    
   /**
    * Maps the responder's top-level status: successful proceeds to full verification of the basic
    * response, and every other status becomes a UniOCSPException with a code specific to
    * malformedRequest, sigRequired, tryLater or unauthorized, or a generic code for any other
    * value such as internalError.
    */
   private CertStatus analyzeOcspResponse(
           OCSPRequest ocspRequest,
           OCSPResponse ocspResponse,
           X509Certificate cert,
           Date checkedDate,
           SignerValidator signerValidator,
           Date cautionPeriodStart)
   throws SignatureException, NoSuchAlgorithmException, OCSPException, KeyStoreException, PKIException, CertificateException {
      if (logger.isDebugEnabled())
          logger.debug("Analizowanie odpowiedzi OCSP otrzymanej z serwera");
      
      if (null == ocspRequest) {
          throw new IllegalArgumentException("Nie przekazano żądania OCSP do sprawdzenia");
      }
      
      if (null == ocspResponse) {
          throw new IllegalArgumentException("Nie przekazano odpowiedzi OCSP do sprawdzenia");
      }
      
      if (OCSPResponse.successful == ocspResponse.getResponseStatus()) {
          logger.debug("Otrzymano poprawną odpowiedź OCSP");
          // The cast expects a successful reply to carry a BasicOCSPResponse, the only type
          // requested through AcceptableResponses.
          return verifyBasicResponse((BasicOCSPResponse) ocspResponse.getResponse(), ocspRequest, cert, checkedDate, signerValidator, cautionPeriodStart);
      }
      else if (OCSPResponse.malformedRequest == ocspResponse.getResponseStatus()) {
          throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_MALFORMED_REQ_STATUS);
      }
      else if (OCSPResponse.sigRequired == ocspResponse.getResponseStatus()) {
          throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_SIG_REQUIRED_STATUS);
      }
      else if (OCSPResponse.tryLater == ocspResponse.getResponseStatus()) {
          throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_TRY_LATER_STATUS);
      }
      else if (OCSPResponse.unauthorized == ocspResponse.getResponseStatus()) {
          throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_UNAUTHORIZED_STATUS);
      }
      else {
          throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_ERROR_STATUS);
      }
   }
   
   /**
    * Compares the request nonce with the response nonce byte for byte; a request without a nonce
    * skips the comparison entirely.
    */
   private void checkNonce(BasicOCSPResponse basicOCSPResponse, OCSPRequest ocspRequest) throws UniOCSPException {
       if (null == ocspRequest) {
           throw new IllegalArgumentException("request is null");
       }

       if (null == basicOCSPResponse) {
           throw new IllegalArgumentException("basicOCSPResponse is null");
       }

       if (logger.isDebugEnabled())
           logger.debug("Sprawdzanie pola nonce");

       byte[] nonceReq = null;
       byte[] nonceResp = null;

       try {
           // The response nonce is read only when the request has one, so a nonce present only in
           // the response is never examined.
           if (ocspRequest.getNonce() != null) {
               nonceReq = ocspRequest.getNonce();
               nonceResp = basicOCSPResponse.getNonce();
           }
       }
       catch (Exception ex) {
           // Any failure reading either nonce, such as an undecodable response extension, is
           // reported as CANNOT_READ_NONCE.
           throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_RESPONSE_CANNOT_READ_NONCE);
       }

       // A response without a nonce leaves nonceResp null, and Arrays.equals of a non-null array
       // with null is false, so a missing response nonce is rejected just like a different one.
       if (nonceReq != null && false == Arrays.equals(nonceReq, nonceResp)) {
           throw new UniOCSPException(PKIErrorCode.UNI_OCSP_NONCE_IN_REQUEST_AND_RESPONSE_DIFFERENT);
       }
   }
   
   /**
    * Verifies a basic response and derives the status. With a request (online path) it checks the
    * nonce and matches the single response by ReqCert; with a null request (offline path) it finds
    * the issuer through the validator and matches by certificate and issuer. Either way the
    * signature is verified with an embedded certificate, the signer is vetted by signerValidator,
    * and the response times are checked before the status is mapped.
    */
   private CertStatus verifyBasicResponse(
           BasicOCSPResponse basicOCSPResponse,
           OCSPRequest ocspRequest,
           X509Certificate cert,
           Date checkedDate,
           SignerValidator signerValidator,
           Date cautionPeriodStart)
   throws NoSuchAlgorithmException, PKIException, CertificateException {
      // Request and response present?
      if (null != ocspRequest) {
          checkNonce(basicOCSPResponse, ocspRequest);
      }
      
      X509Certificate ocspSignerCert = null;
      X509Certificate issuerCert = null;
      SingleResponse singleResponse = null;
      iaik.x509.ocsp.CertStatus certStatus = null;

      // extract signer certificate from response
      if (false != basicOCSPResponse.containsCertificates()) {

         // does the signer certificate of the response indicate,
         // that the response message is intact?
         try {
            // verify() checks the response signature with a certificate carried in the response
            // and returns that signer certificate; signature, key and OCSP failures all become
            // SIGNATURE_VERIFICATION_ERROR.
            ocspSignerCert = basicOCSPResponse.verify();
            
            if (logger.isDebugEnabled())
                logger.debug("Znaleziono certyfikat podpisującego odpowiedź OCSP w odpowiedzi: " + CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
            
         }
         catch (SignatureException ex) {
             throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
         }
         catch (InvalidKeyException ex) {
             throw new UniOCSPException(ex,PKIErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
         }
         catch (OCSPException ex) {
             throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
         }
         
         // Sprawdzenie, czy podpisujący ma prawo do podpisywania
         signerValidator.validateSignerCertificate(ocspSignerCert, cert);
         
      }
      // OCSP response does not contain the OCSP signer's certificate
      else {
          // Responses that omit the responder certificate are refused, since this code has no
          // other source for the key that verify needs.
          logger.error("Odpowiedź serwera nie zawiera certyfikatu podpisującego żądanie (serwera OCSP). Biblioteka nie obsługuje takich odpowiedzi");
          throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_WITHOUT_RESPONDER_CERTIFICATE);
      }

      // The issuer is needed only on the offline path, where getSingleResponse matches by
      // certificate and issuer instead of by the sent ReqCert.
      if (null == ocspRequest) {
         issuerCert = signerValidator.findIssuerCertificate(cert);
         if (null == issuerCert)
             throw new UniOCSPException(PKIErrorCode.UNI_OCSP_CERTIFICATE_ISSUER_NOT_FOUND_IN_KEYSTORE, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
      }
      
      // A decode failure while matching is only logged; the finally block then turns it, like a
      // plain no-match, into UNI_OCSP_RESPONSE_NOT_FOR_CERT, the code getOCSPStatusOnGivenData
      // skips over. An unchecked exception from getSingleResponse also leaves singleResponse null,
      // so the throw in finally replaces it with the same code.
      try {
          // retrieve the singleResponse entry
          singleResponse = getSingleResponse(basicOCSPResponse, ocspRequest, cert, issuerCert);
      }
      catch (OCSPException ex) {
          logger.warn("Błąd podczas odczytywania odpowiedzi OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", ex);
      }
      finally {
          if (null == singleResponse) {
              logger.debug("Nie odczytano statusu OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
              throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_NOT_FOR_CERT, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
          }
      }

              certStatus = singleResponse.getCertStatus();
              // A null checkedDate means the check is for the current moment; the same date is
              // used both for the time checks and for judging the revocation time.
              Date date = (null == checkedDate) ? new java.util.Date() : checkedDate;
              // Time checks run before the status is read out, so even a REVOKED answer fails if
              // the response is stale, dated in the future, or produced outside the certificate's
              // validity.
              checkResponseTimes(cert, date, cautionPeriodStart, basicOCSPResponse.getProducedAt(), singleResponse.getThisUpdate(), singleResponse.getNextUpdate());

      // great. Check, if the OCSP response indicates, that the certificate
      // is valid (good) or revoked.
      if (certStatus.getCertStatus() == iaik.x509.ocsp.CertStatus.GOOD) {
    	  logger.info("Weryfikowany certyfikat jest ważny (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
          return CertStatus.GOOD;
      }
      else if (certStatus.getCertStatus() == iaik.x509.ocsp.CertStatus.REVOKED) {
          // A revocation later than the checked date counts as GOOD for that date; revoked at T+1
          // s and checked at T gives GOOD, while a revocation exactly at T gives REVOKED because
          // after is strict.
          if (certStatus.getRevokedInfo().getRevocationTime().after(date)) {
              logger.info("Sprawdzany certyfikat jest odwołany po dacie na którą jest sprawdzany");
              return CertStatus.GOOD;
          }
          else {
              return CertStatus.REVOKED;
          }
      }
      else
         return CertStatus.UNKNOWN;
   }
   
   /**
    * Validates response timing in order: producedAt must be strictly after cautionPeriodStart when
    * one is given, and must fall within the checked certificate's validity; the checked date must
    * lie within the freshness window after thisUpdate and not after nextUpdate; thisUpdate must
    * not be more than clockDiffLimitMillis ahead of local time. The first violated rule throws its
    * own error code.
    */
   private void checkResponseTimes(X509Certificate cert, Date checkedDate, Date cautionPeriodStart, Date producedAt, Date thisUpdate, Date nextUpdate) throws UniOCSPException {
       // currentTime is captured once, so the null-date fallback and the future-thisUpdate guard
       // use the same instant.
       Date currentTime = new Date();

       if (null == cert) {
           throw new IllegalArgumentException("cert is null"); 
       }
       
       if (null == checkedDate) {
           checkedDate = currentTime;
       }
       
       // Equality fails too: a producedAt equal to cautionPeriodStart is not after it and is
       // rejected.
       if ((null != cautionPeriodStart) && (false == producedAt.after(cautionPeriodStart))) {
           throw new UniOCSPException(
                   PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CAUTION_PERIOD,
                   producedAt.toString(),
                   cautionPeriodStart.toString(),
                   CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
               );
       }

       try {
           // This tests the checked certificate, not the signer, against producedAt, with separate
           // codes for a response made after expiry and one made before the start of validity.
           cert.checkValidity(producedAt);
           if (logger.isDebugEnabled())
               logger.debug("Odpowiedź OCSP została utworzona (producedAt) w czasie ważności certyfikatu");
       }
       catch (CertificateExpiredException ex) {
           throw new UniOCSPException(
               PKIErrorCode.UNI_OCSP_PRODUCED_AT_AFTER_CHECKED_CERT_VALIDITY,
               CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
       }
       catch (CertificateNotYetValidException ex) {
           throw new UniOCSPException(
               PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CHECKED_CERT_VALIDITY,
               CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
       }
       
       // Sprawdzany czas późniejszy niż thisUpdate powiększony o thisUpdateValidityMillis i clockDiffLimitMillis
       // uznajemy za błędny.
       Calendar calc = Calendar.getInstance();
       // ustawiamy thisUpdate
       calc.setTime(thisUpdate);
       // dodajemy dopuszczalny czas ważności thisUpdate i różnicę zegarów
       calc.add(Calendar.MILLISECOND, thisUpdateValidityMillis + clockDiffLimitMillis); 

       // Freshness window: with the 60 000 ms defaults, a thisUpdate at T allows checked dates up
       // to T+120 s, and a checked date of T+121 s is rejected as insufficiently recent. The
       // window runs from thisUpdate to the checked date, not to the present.
       if (checkedDate.after(calc.getTime())) {
           if (logger.isDebugEnabled())
                logger.debug("Przeterminowana odpowiedź OCSP (czas z thisUpdate zbyt odległy)");

           throw new UniOCSPException(
                       PKIErrorCode.UNI_OCSP_THIS_UPDATE_INSUFFICIENTLY_RECENT,
                       thisUpdate.toString(),
                       checkedDate.toString()
                   );
       }
       
       // nextUpdate is optional in OCSP; when absent this check is skipped and only the thisUpdate
       // window applies.
       if ((null != nextUpdate) && checkedDate.after(nextUpdate)) {
           if (logger.isDebugEnabled())
                logger.debug("Przeterminowana odpowiedź OCSP (czas z nextUpdate minął)");

           throw new UniOCSPException(
                       PKIErrorCode.UNI_OCSP_NEXT_UPDATE_PASSED,
                       nextUpdate.toString(),
                       checkedDate.toString()
                   );
       }
       
       // Future guard: thisUpdate may be at most clockDiffLimitMillis ahead of local time; with
       // the default, now+60 s is accepted and now+61 s is rejected.
       Calendar currentTimePlusClockDiffLimit = Calendar.getInstance();
       currentTimePlusClockDiffLimit.setTime(currentTime);
       currentTimePlusClockDiffLimit.add(Calendar.MILLISECOND, clockDiffLimitMillis);
       
       if ((null != thisUpdate) && currentTimePlusClockDiffLimit.getTime().before(thisUpdate)) {
           if (logger.isDebugEnabled())
               logger.debug("Czas na jaki podano status w odpowiedzi OCSP jest późniejszy niż czas lokalny ");

           throw new UniOCSPException(
                       PKIErrorCode.UNI_OCSP_THIS_UPDATE_FUTURE,
                       thisUpdate.toString(),
                       checkedDate.toString()
                   );
       }
    }
   
    /**
     * Finds the SingleResponse for the checked certificate, or null when the response has none for
     * it. With a request, the lookup key is the ReqCert of the first request entry; without one,
     * the certificate and issuer pair is used and both must be non-null.
     */
    private SingleResponse getSingleResponse(BasicOCSPResponse basicOCSPResponse, OCSPRequest ocspRequest, X509Certificate cert, X509Certificate issuerCert) throws OCSPException {
        if (null == basicOCSPResponse) {
            throw new IllegalArgumentException("basicOCSPResponse is null");
        }
        
        SingleResponse singleResponse = null;
        
        if (ocspRequest != null) {
            ReqCert reqCert = null;
            Request[] requestList = ocspRequest.getRequestList();
            // Only element 0 is consulted, matching createOcspRequest, which sends one entry; an
            // empty list leaves reqCert null and leads to the IllegalArgumentException below.
            if (requestList.length > 0) {
                 reqCert = requestList[0].getReqCert();
             }

             if (null == reqCert)
                throw new IllegalArgumentException("request without ReqCert");
             
            singleResponse = basicOCSPResponse.getSingleResponse(reqCert);
        }
        else {
            if ((null == cert) || (null == issuerCert))
                throw new IllegalArgumentException("If request is null, cert and issuerCert must not be null");

            singleResponse = basicOCSPResponse.getSingleResponse(cert, issuerCert, null);
        }
        
        return singleResponse;
    }

    /**
     * Online entry point: converts the JDK certificate to the IAIK type through its encoding,
     * leaves the URL to be resolved from the certificate or configuration, and uses the
     * store-backed DefaultSignerValidator. The caller's cautionPeriodStart goes both to the time
     * checks and to the validator constructor, whose parameter is named cautionPeriodEnd.
     */
    public CertStatus getOCSPStatus(java.security.cert.X509Certificate cert, Date checkedDate, Date cautionPeriodStart, OutputStream copyOfOcspResponseOrNull) throws UnknownHostException, IOException, UniOCSPException, PKIException, CertificateException {
        
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        
        return checkCertificateStatus(new X509Certificate(cert.getEncoded()), null, copyOfOcspResponseOrNull, checkedDate, cautionPeriodStart, new DefaultSignerValidator(cautionPeriodStart));
    }
    
    /**
     * Offline entry point: evaluates caller-supplied DER basic responses, with signer paths built
     * only from caller-supplied certificates, CRLs and responses. Returns the first GOOD or
     * REVOKED result, returns null when every listed response is UNKNOWN or about other
     * certificates, and throws IllegalArgumentException when no responses are listed for the
     * certificate.
     */
    public CertStatus getOCSPStatusOnGivenData(java.security.cert.X509Certificate cert, Date checkedDate, Date cautionPeriodStart, Date cautionPeriodEnd, 
										       EnuRevReq endCertRevReq, EnuRevReq caRevReq,
										       List<java.security.cert.X509Certificate> certs, List<Collection<X509CRL>> crls, List<Collection<byte[]>> ocspResponses)
    										   throws CertificateException, NoSuchAlgorithmException, PKIException {
		// The endCertRevReq and caRevReq parameters shadow the static fields of the same names, so
		// here the caller's requirements go into the constraints.
		ValidationConstraints valCon = new ValidationConstraints(endCertRevReq, caRevReq, cautionPeriodStart, cautionPeriodEnd);
        ValidationData valData = new ValidationData();
        
        // ocspResponses is indexed in step with certs: the responses for certs.get(i) are
        // ocspResponses.get(i), as findOcspResponses shows.
        valData.certificates = certs;
        valData.crls = crls;
        valData.ocspResponses = ocspResponses;
        
        // PathSignerValidator keeps this data, so signer trust is judged from the supplied
        // certificates rather than from the configured stores.
        PathSignerValidator signerValidator = new PathSignerValidator(valCon, valData);
        X509Certificate iaikCert = new X509Certificate(cert.getEncoded());
        Collection<byte[]> foundOcsps = findOcspResponses(iaikCert, certs, ocspResponses);
        
        // An unlisted certificate and an empty response collection are treated alike and raise
        // IllegalArgumentException, not a UniOCSPException.
        if ((null == foundOcsps) || foundOcsps.isEmpty()) {
            if (logger.isDebugEnabled())
                logger.debug("Brak odpowiedzi OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
            throw new IllegalArgumentException("Brak odpowiedzi OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }
        
        CertStatus result = null;
        
        for (byte[] ocspDer : foundOcsps) {
        	BasicOCSPResponse ocspResp = null;
        	
        	try {
        		// Each entry must be a DER BasicOCSPResponse, not the outer OCSPResponse wrapper
        		// that the online path parses.
        		ocspResp = new BasicOCSPResponse(ocspDer);
        	}
        	catch (CodingException e) {
        		logger.error("Błąd dekodowania odpowiedzi OCSP (BasicOCSPResponse)", e);
        		// A single undecodable entry aborts the whole call instead of being skipped, and
        		// the CodingException is not attached as a cause.
        		throw new UniOCSPException(PKIErrorCode.CODING_ERROR, "BasicOCSPResponse");
        	}

            try {
                // cautionPeriodEnd is passed in the cautionPeriodStart position, so each
                // response's producedAt must be later than cautionPeriodEnd; the null request
                // selects the offline matching path.
                CertStatus status = verifyBasicResponse(ocspResp, null, iaikCert, checkedDate, signerValidator, cautionPeriodEnd);
                
                // UNKNOWN does not end the loop, so a later response can still give a definite
                // answer; the first GOOD or REVOKED wins even when a later response would say
                // otherwise.
                if (CertStatus.UNKNOWN != status) {
                    result = status;
                    break;
                }
            }
            catch (UniOCSPException e) {
                // A response about other certificates is skipped; any other failure, such as a bad
                // signature, an untrusted signer or a stale time, aborts the whole call.
                if (PKIErrorCode.UNI_OCSP_RESPONSE_NOT_FOR_CERT.equals(e.getErrorCode())) {
                    continue;
                }
                
                logger.error("Błąd podczas sprawdzania statusu certyfikatu na przekazanych odpowiedziach OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
                throw e;
            }
        }
		
		return result;
	}
    
    /**
     * Looks up the responses for a certificate by its position in certs; contains and indexOf rely
     * on equals between the IAIK certificate and the list's JDK certificates, a duplicate resolves
     * to its first index, and a certificate absent from certs yields null.
     */
    private Collection<byte[]> findOcspResponses(X509Certificate cert, List<java.security.cert.X509Certificate> certs, List<Collection<byte[]>> ocspResponses) {
    	if (certs.contains(cert)) {
    		return ocspResponses.get(certs.indexOf(cert));
    	}
    	else {
    		return null;
    	}
    }
    
    /**
     * Strategy deciding whether an OCSP signer may answer for the checked certificate, plus issuer
     * lookup for the offline matching path. Subclasses supply path building and issuer lookup from
     * either the configured stores or caller data; the shared helpers compare issuers read from
     * complete certification paths.
     */
    private abstract static class SignerValidator {
        protected ValidationData validationData;
        protected ValidationConstraints validationConstraints;
        
        /**
         * Stores both references as given; subclasses check the arguments they need, and
         * PathSignerValidator passes null for validationData.
         */
        public SignerValidator(ValidationConstraints validationConstraints, ValidationData validationData) {
            this.validationConstraints = validationConstraints;
            this.validationData = validationData;
        }
        
        /**
         * Sprawdza, czy certyfikat podpisującego OCSP jest zaufany dla weryfikowanego certyfikatu.
         */
        abstract void validateSignerCertificate(X509Certificate ocspSignerCert, X509Certificate verifiedCert) throws UniOCSPException, PKIException, CertificateException;

        /**
         * Zwraca null w razie braku certyfikatu wystawcy
         */
        abstract X509Certificate findIssuerCertificate(X509Certificate cert);
        
        /**
         * 
         * @param certPath
         * @return zawsze coś zwraca, ponieważ opiera się o kompletność ścieżki
         */
        protected static java.security.cert.X509Certificate getIssuerFromPath(CertificationPath certPath) {
            // Only complete paths are accepted, because the issuer is read by position in the
            // path.
            if (certPath == null)
                throw new IllegalArgumentException("'certPath' can't be null");

            if (! certPath.isComplete())
                throw new IllegalArgumentException("'certPath' can't be incomplete");
            
            java.security.cert.X509Certificate issuer = null;
            Vector path = certPath.getPath();
            // Element 0 is taken as the target and element 1 as its issuer; a one-element path is
            // a self-issued certificate, which then counts as its own issuer.
            if (path.size() > 1)
                issuer = (java.security.cert.X509Certificate) path.get(1);
            else
                issuer = (java.security.cert.X509Certificate) path.get(0);
            return issuer;
        }
        
        /**
         * True when the signer certificate equals the issuer read from the checked certificate's
         * path, the case where the issuing CA signs the OCSP response itself.
         */
        protected boolean isSignedByVerifiedIssuer(java.security.cert.X509Certificate ocspSignerCert, CertificationPath verifiedCertPath) {
            if (ocspSignerCert == null)
                throw new IllegalArgumentException("'ocspSignerCert' can't be null");

            if (verifiedCertPath == null)
                throw new IllegalArgumentException("'verifiedCertPath' can't be null");
            
            logger.debug("Sprawdzanie czy odp. OCSP jest podpisana przez wystawcę certyfikatu weryfikowanego (ocspSignerCert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert) + "; verifiedCert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate()) + ")");
            
            java.security.cert.X509Certificate verifiedCertIssuer = getIssuerFromPath(verifiedCertPath);
            boolean result = ocspSignerCert.equals(verifiedCertIssuer);

            if (logger.isDebugEnabled()) {
                if (result)
                    logger.debug("Odp. OCSP podpisana przez wystawcę certyfikatu weryfikowanego");
                else
                    logger.debug("Odp. OCSP nie jest podpisana przez wystawcę certyfikatu weryfikowanego");
            }

            return result;
        }
        
        protected boolean hasSameIssuer(CertificationPath p1, CertificationPath p2) {
            // Compares the issuers of the two path targets by certificate equality, not by name,
            // so two CA certificates with the same subject but different encodings count as
            // different issuers.
            boolean result = getIssuerFromPath(p1).equals(getIssuerFromPath(p2));
            
            if (result)
                logger.info("Certyfikaty końcowe mają tych samych wystawców");
            else
                logger.info("Certyfikaty końcowe mają różnych wystawców");
            
            return result;
        }
        
        /**
         * Trust rule: a signer whose certificate has the OCSP usage is trusted when it shares the
         * checked certificate's issuer or is configured as a trusted responder for that issuer; a
         * signer without that usage is trusted only if it is itself the checked certificate's
         * issuer.
         */
        protected boolean isSignerTrusted(CertificationPath signerCertPath, CertificationPath verifiedCertPath) throws CertificateException, PKIException {
            logger.info("Sprawdzanie czy certyfikat podpisujący OCSP jest zaufany");
        	X509Certificate signerCert = CertificateUtils.convert(signerCertPath.getTargetCertificate());
            boolean trusted = false;
            
            // Certyfikat podpisujący ma przeznaczenie OCSP
            if (CertificateUsage.isOCSP(signerCert)) {
                trusted = hasSameIssuer(signerCertPath, verifiedCertPath);
                if (false == trusted) {
                    // The configured list is consulted only after the same-issuer test fails, so
                    // it can admit responders issued by a different CA.
                    trusted = isConfiguredTrustedResponder(signerCert, verifiedCertPath);
                    }
               }
               // Certyfikat podpisujacy OCSP jest wystawca certyfikatu weryfikowanego
            else {
                if (isSignedByVerifiedIssuer((java.security.cert.X509Certificate) signerCert, verifiedCertPath))
                    trusted = true;
               }
            
            if (trusted)
                logger.info("Certyfikat podpisujący OCSP jest zaufany");
            else
                logger.warn("Certyfikat podpisujący OCSP nie jest zaufany");
            
                    return trusted;
        }

        /**
         * Reads a configuration key derived from the checked certificate's issuer and parses its
         * value as a list of SHA-1 fingerprints; the signer is trusted when one equals its SHA
         * fingerprint and the signer certificate is also found in the configured stores. A blank
         * value means no configured responders and returns false.
         */
        protected boolean isConfiguredTrustedResponder(X509Certificate signerCert, CertificationPath verifiedCertPath) throws UniOCSPException {
                	  
            if (logger.isDebugEnabled()) {
                logger.debug("Sprawdzanie czy podpisujacy OCSP jest skonfigurowany jako zaufany");
            }
            
            boolean result = false;
            
            // Argument checks here throw NullPointerException for null inputs and
            // IllegalArgumentException for a path that is null, empty or incomplete.
            if (null == signerCert)
                throw new NullPointerException("'ocspSignerCert' can't be null");
            
            if (null == verifiedCertPath)
                throw new NullPointerException("'verifiedCertPath' can't be null");
            
            if (null == verifiedCertPath.getPath())
                throw new IllegalArgumentException("'verifiedCertPath' can't be empty");
            
            if (verifiedCertPath.getPath().isEmpty())
                throw new IllegalArgumentException("'verifiedCertPath' can't be empty");
            
            if (! verifiedCertPath.isComplete())
                throw new IllegalArgumentException("'verifiedCertPath' must be complete");
            
            try {
            	// The key comes from the issuer certificate read from the verified path, converted
            	// to the IAIK type first.
            	String property = PropertiesUtil.getPropertyKeyForCertByFingerPrint("pl.pelritec.procertum.ocsp.trustedResponder.forCertsIssuedBy", CertificateUtils.convert(getIssuerFromPath(verifiedCertPath)));
            	String propVal = CommonProperties.getInstance().getProperty(property, "");
            	
            	if (logger.isDebugEnabled())
            		logger.debug("Odczytano property " + property + " = " + propVal);
                
                if (StringUtils.isNotBlank(propVal)) {
                    try {
                        for (Object sha1 : PropertiesUtil.parseSha1(propVal)) {
                            // Both conditions must hold: a fingerprint match alone is not enough
                            // if the signer certificate is absent from the configured stores.
                            if (Arrays.equals((byte[]) sha1, signerCert.getFingerprintSHA()) &&
                                UniCertificateStoreManagerFactory.getInstance().findCertificate(signerCert))
                            {
                                result = true;
                                break;
                            }
                        }
                    }
                    catch (PropertiesUtilException e) {
                        logger.error("Błąd podczas odczytywania konfiguracji zaufanego ceryfikatu OCSP", e);
                        throw new UniOCSPException(e, PKIErrorCode.UNI_OCSP_TRUSTED_RESPONDER_CONFIG_ERROR, property);
                    }
                    catch (PKIException e) {
                        logger.error("Błąd podczas odczytywania konfiguracji zaufanego ceryfikatu OCSP", e);
                        throw new UniOCSPException(e, PKIErrorCode.UNI_OCSP_TRUSTED_RESPONDER_CONFIG_ERROR, property);
                    }
                }
            }
            catch (CertificateException e) {
            	// A failure converting the issuer certificate is wrapped without a specific error
            	// code.
            	throw new UniOCSPException(e);
            }
            
            if (result) {
                logger.info("Certyfikat podpisujący OCSP jest skonfigurowany jako zaufany " + 
                                    "(podpisujący OCSP: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert) + "; " + 
                                    "cert weryfikowany: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate()) + ")");
            }
            else {
                logger.info("Certyfikat podpisujący OCSP NIE jest skonfigurowany jako zaufany " + 
                                    "(podpisujący OCSP: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert) + "; " + 
                                    "cert weryfikowany: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate()) + ")");
            }
            
            return result;
        }
    }
    
    /**
     * Signer validation against the configured certificate stores, used by the online check. Its
     * date-only constructor builds constraints with noCheck revocation requirements and no
     * validation data.
     */
    private static class DefaultSignerValidator extends SignerValidator {
        public DefaultSignerValidator(ValidationConstraints validationConstraints, ValidationData validationData) {
            super(validationConstraints, validationData);
            
            // The null check follows super because the superclass call must come first; the base
            // constructor itself accepts nulls.
            if (null == validationConstraints)
                throw new IllegalArgumentException("validationConstraints is null");
        }
        
        public DefaultSignerValidator(Date cautionPeriodEnd) {
            // The date argument becomes cautionPeriodEnd and validationDate stays null; this
            // validator's own methods read neither.
            super(new ValidationConstraints(endCertRevReq, caRevReq, null, cautionPeriodEnd), null);
        }

        @Override
        void validateSignerCertificate(X509Certificate ocspSignerCert, X509Certificate verifiedCert) throws PKIException, CertificateException {
            try {
                   // No-argument checkValidity tests the signer against the current time,
                   // independent of any checkedDate given to the status check.
                   ocspSignerCert.checkValidity();
                }
            catch (CertificateNotYetValidException ex) {
                String subjectAndSerial = CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert);
                if (logger.isDebugEnabled())
                    logger.debug("Certyfikat serwera OCSP nie jest jeszcze ważny (cert: " + subjectAndSerial + ")");
                throw new PKIException(PKIErrorCode.CERTIFICATE_NOT_YET_VALID, subjectAndSerial);
            }
            catch (CertificateExpiredException ex) {
                String subjectAndSerial = CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert);
                if (logger.isDebugEnabled())
                    logger.debug("Certyfikat serwera OCSP jest przeterminowany (cert: " + subjectAndSerial + ")");
                throw new PKIException(PKIErrorCode.CERTIFICATE_EXPIRED, subjectAndSerial);
            }
            
            logger.info("Sprawdzanie ścieżki certyfikacji dla certyfikatu podpisującego OCSP: " + CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
            // Both paths must be complete and pass the critical-extension check before trust is
            // evaluated; buildCertificationPath throws otherwise.
            CertificationPath signerCertPath = buildCertificationPath(ocspSignerCert);
            logger.info("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu podpisującego OCSP: " + CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));

            CertificationPath verifiedCertPath = buildCertificationPath(verifiedCert);
            logger.info("Poprawnie zbudowano pełną ścieżkę certyfikacji dla weryfikowanego certyfikatu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCert));

            // On failure the error names both the signer and the checked certificate.
            if (! isSignerTrusted(signerCertPath, verifiedCertPath)) {
                String signerSubjectAndSerial = CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertPath.getTargetCertificate());
                String verifiedSubjectAndSerial = CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate());

                logger.error("Certyfikat podpisujący odpowiedź OCSP nie jest zaufany (cert ocsp: " + signerSubjectAndSerial + "; cert weryfikowany: " + verifiedSubjectAndSerial + ")");
                throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED, signerSubjectAndSerial, verifiedSubjectAndSerial);
            }
        }
        
        /**
         * Returns the issuer from the configured stores as an IAIK certificate, or null when the
         * lookup or re-encoding throws one of the caught types.
         */
        @Override
        X509Certificate findIssuerCertificate(X509Certificate cert) {
            X509Certificate result = null;
            
            try {
                UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
                
                result = new X509Certificate(certStoreManager.getIssuerCertificate(cert).getEncoded());
            }
            catch (CertificateEncodingException ex) {
                if (logger.isDebugEnabled())
                    logger.debug("Error while finding issuer's certificate", ex);
            }
            catch (CertificateException ex) {
                if (logger.isDebugEnabled())
                    logger.debug("Error while finding issuer's certificate", ex);
            }
            catch (UniCertificateStoreManagerException ex) {
                if (logger.isDebugEnabled())
                    logger.debug("Error while finding issuer's certificate", ex);
            }
            catch (PKIException ex) {
                if (logger.isDebugEnabled())
                    logger.debug("Error while finding issuer's certificate", ex);
            }
            
            return result;
        }
        
        
        /**
         * Store failures are only logged at debug level, so they end in the same
         * CANNOT_BUILD_CERTIFICATION_PATH error as a missing or incomplete path.
         */
        CertificationPath buildCertificationPath(X509Certificate cert) throws CertificateException, PKIException {
            if (null == cert)
                throw new IllegalArgumentException("cert is null");
            
            CertificationPath certPath = null;
            
            try {
                certPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert);
            }
            catch (UniCertificateStoreManagerException ex) {
                if (logger.isDebugEnabled())
                    logger.debug("Nie można zbudować ścieżki dla certyfikatu " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
            catch (PKIException ex) {
                if (logger.isDebugEnabled())
                    logger.debug("Nie można zbudować ścieżki dla certyfikatu " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
            
            if ((null == certPath) || (false == certPath.isComplete())) {
                throw new UniOCSPException(
                                PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH,
                                CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
                            );
            }

        	// Runs only once the path is known to be complete; anything it throws reaches the
        	// caller unchanged.
        	CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certPath.getPath());

            return certPath;
        }
    }
    
    /**
     * Signer validation for the offline path: paths and issuers come only from the caller-supplied
     * certificates, and the signer's path is verified against the supplied CRLs and responses with
     * noCheck requirements before the trust rule applies.
     */
    private static class PathSignerValidator extends SignerValidator {
        /**
         * Holds the caller's data; the inherited validationData stays null because the constructor
         * passes null to super, so this subclass reads this field instead.
         */
        ValidationData validationData2;
        
        public PathSignerValidator(ValidationConstraints validationConstraints, ValidationData validationData) {
            super(validationConstraints, null);
            
            if (null == validationData)
                throw new IllegalArgumentException("completeValData is null");
            
            this.validationData2 = validationData;
        }
        
        @Override
        void validateSignerCertificate(X509Certificate ocspSignerCert, X509Certificate verifiedCert) throws CertificateException, PKIException {
        	logger.info("Sprawdzanie ścieżki certyfikacji dla certyfikatu podpisującego OCSP: " + CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
            UniX509 uniX509 = UniX509Factory.getInstance();
            
            try {
            	// When the response is signed by the very certificate being checked, its path is
            	// verified starting from its issuer; a self-issued signer in that case skips path
            	// verification and goes straight to path building and the trust rule.
            	if (ocspSignerCert.equals(verifiedCert)) {
            		if (! ocspSignerCert.getIssuerX500Principal().equals(ocspSignerCert.getSubjectX500Principal())) {
                		if (logger.isDebugEnabled())
                			logger.debug("Certyfikat podpisującego OCSP jest certyfikatem weryfikowanym na tym OCSP. Weryfikację ścieżki kontynuujemy od jego wystawcy");
            			// Both revocation requirements are noCheck, and validationDate fills both
            			// date slots next to cautionPeriodEnd; validationDate holds whatever
            			// cautionPeriodStart the constraints were built with.
            			uniX509.verifyCertificationPathOnGivenData(findIssuerCertificate(ocspSignerCert), EnuRevReq.noCheck, EnuRevReq.noCheck, validationConstraints.validationDate, validationConstraints.validationDate, validationConstraints.cautionPeriodEnd, validationData2.certificates, validationData2.crls, validationData2.ocspResponses);
            			}
            		}
            	else {
            		uniX509.verifyCertificationPathOnGivenData(ocspSignerCert, EnuRevReq.noCheck, EnuRevReq.noCheck, validationConstraints.validationDate, validationConstraints.validationDate, validationConstraints.cautionPeriodEnd, validationData2.certificates, validationData2.crls, validationData2.ocspResponses);
            		}
            }
            catch (Exception ex) {
            	// Any exception from path verification, checked or unchecked, becomes
            	// CANNOT_BUILD_CERTIFICATION_PATH for the signer.
            	logger.error("Błąd w weryfikacji ścieżki certyfikatu podpisującego OCSP", ex);
                throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
            }
            
            // Paths are built again after verification because the trust rule needs the issuer of
            // each path.
            CertificationPath signerCertPath = buildCertificationPath(ocspSignerCert);
            logger.info("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
            
            CertificationPath verifiedCertPath = buildCertificationPath(verifiedCert);
            logger.info("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCert));
            
            if (! isSignerTrusted(signerCertPath, verifiedCertPath)) {
                String signerSubjectAndSerial = CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertPath.getTargetCertificate());
                String verifiedSubjectAndSerial = CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate());
                
                logger.error("Certyfikat podpisujący odpowiedź OCSP nie jest zaufany (cert ocsp: " + signerSubjectAndSerial + "; cert weryfikowany: " + verifiedSubjectAndSerial + ")");
                throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED, signerSubjectAndSerial, verifiedSubjectAndSerial);
            }
        }

        /**
         * Finds the issuer only among the caller-supplied certificates; any caught failure returns
         * null, which verifyBasicResponse turns into ISSUER_NOT_FOUND_IN_KEYSTORE.
         */
        @Override
        X509Certificate findIssuerCertificate(X509Certificate cert) {
            X509Certificate result = null;
            
            try {
                UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
                
                java.security.cert.X509Certificate issuerCert = certStoreManager.getIssuerCertificate(this.validationData2.certificates, cert);
                
                result = new X509Certificate(issuerCert.getEncoded());
            }
            catch (UniCertificateStoreManagerException ex) {
                if (logger.isDebugEnabled())
                    logger.debug("Error while finding issuer's certificate", ex);
            }
            catch (PKIException ex) {
                if (logger.isDebugEnabled())
                    logger.debug("Error while finding issuer's certificate", ex);
            }
            catch (CertificateEncodingException ex) {
                if (logger.isDebugEnabled())
                    logger.debug("Error while finding issuer's certificate", ex);
            }
            catch (CertificateException ex) {
                if (logger.isDebugEnabled())
                    logger.debug("Error while finding issuer's certificate", ex);
            }
            
            return result;
        }

        /**
         * Same contract as the store-backed version, but the path is built only from the
         * caller-supplied certificates.
         */
        CertificationPath buildCertificationPath(X509Certificate cert) throws CertificateException, PKIException {
            if (null == cert)
                throw new IllegalArgumentException("cert is null");
            
            CertificationPath certPath = null;
            
            try {
                UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
                certPath = certStoreManager.getCertificationPath(this.validationData2.certificates, cert);
            }
            catch (UniCertificateStoreManagerException ex) {
                if (logger.isDebugEnabled())
                    logger.debug("Error while finding certtificate's path", ex);
            }
            catch (PKIException ex) {
                if (logger.isDebugEnabled())
                    logger.debug("Error while finding certtificate's path", ex);
            }
            
            if ((null == certPath) || (false == certPath.isComplete())) {
                throw new UniOCSPException(
                                PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH,
                                CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
                            );
            }
            
            CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certPath.getPath());
            
            return certPath;
        }
    }
    
    /**
     * Immutable bundle of revocation requirements and dates for a signer validator; both
     * requirements are mandatory, while the dates may be null.
     */
    private static class ValidationConstraints {
        public final EnuRevReq endCertRevReq;
        public final EnuRevReq caRevReq;
        public final Date validationDate;
        public final Date cautionPeriodEnd;
        
        public ValidationConstraints(EnuRevReq endCertRevReq, EnuRevReq caRevReq, Date cautionPeriodStart, Date cautionPeriodEnd) {
            if ((null == endCertRevReq) || (null == caRevReq))
                throw new IllegalArgumentException("endCertRevReq or caRevReq is null");
            
            this.endCertRevReq = endCertRevReq;
            this.caRevReq = caRevReq;
            // The constructor's cautionPeriodStart argument is stored as validationDate, which
            // PathSignerValidator passes as the validation date for the signer's path.
            this.validationDate = cautionPeriodStart;
            this.cautionPeriodEnd = cautionPeriodEnd;
        }
    }
    
    /**
     * Mutable holder for caller-supplied validation material; the defaults are empty lists,
     * replaced wholesale in getOCSPStatusOnGivenData.
     */
    private static class ValidationData {
        public List<java.security.cert.X509Certificate> certificates = new ArrayList<java.security.cert.X509Certificate>();
        public List<Collection<X509CRL>> crls = new ArrayList<Collection<X509CRL>>();
        public List<Collection<byte[]>> ocspResponses = new ArrayList<Collection<byte[]>>();
    }
}

/*
 * Obtains RFC 3161 time-stamp tokens over HTTP and verifies them. A request hashes the data with
 * the configured digest, picks the request's hash algorithm from the digest length, and adds a
 * random nonce and a certificate request. It is sent either bare through TspHttpClient or wrapped
 * in a CMS SignedData signed with the caller's key and posted raw. Every response goes through
 * checkResponse, which maps refusals to error codes and, for granted ones, compares nonces and
 * runs verifyTokenSignature. The TSA URL is shared state: setTSAURL sets it, or the first request
 * fills it from configuration.
 */
package pl.pelritec.procertum.tst;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.CMSException;
import iaik.cms.ContentInfoStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.tsp.MessageImprint;
import iaik.tsp.PKIFailureInfo;
import iaik.tsp.PKIFreeText;
import iaik.tsp.PKIStatus;
import iaik.tsp.PKIStatusInfo;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.tsp.transport.http.TspHttpClient;
import iaik.tsp.transport.http.TspHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.asn1.CLIDEInfo;
import pl.pelritec.procertum.asn1.CLIDELogHash;
import pl.pelritec.procertum.asn1.CLIDEPrivKeyInfo;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.transport.HttpTransport;

/**
 * Instances keep tsaUrl between calls, so one setTSAURL call (or the first lazy lookup) decides
 * the server for every later request on the same object.
 */
class TimeStampClient implements UniTST {

	private static final Logger	log			= LoggerFactory
													.getLogger(TimeStampClient.class);

	/**
	 * Null until setTSAURL succeeds or a requesting method resolves the configured
	 * tsaServerAddress; once non-null it is never reloaded from configuration.
	 */
	private URL					tsaUrl		= null;
	/**
	 * When non-null, createTimeStampRequest puts it into each request as the requested policy;
	 * when null, the request carries no policy field.
	 */
	private ObjectID			tsaPolicyId	= null;

	/**
	 * The digest algorithm of the time-stamp request, from
	 * pl.pelritec.procertum.tst.digestAlg; SHA-1 if unset or unknown.
	 */
	private static AlgorithmID getConfiguredDigestAlgorithm() {
		// The chosen algorithm must yield a 16, 20, 32 or 64 byte digest, because validateHash and
		// createTimeStampRequest reject other lengths; a 48-byte SHA-384 digest, for example,
		// would end in INVALID_HASH_VALUE.
		AlgorithmID messageDigestAlg = AlgorithmID
				.getAlgorithmID(CommonProperties.getInstance().getProperty(
						"pl.pelritec.procertum.tst.digestAlg", "SHA1"));
		return messageDigestAlg == null ? AlgorithmID.sha1 : messageDigestAlg;
	}

	/**
	 * Hashes the stream with the configured digest and hands the result to getTimeStampFromHash,
	 * so the caller gets the DER token, not the whole response. A NoSuchAlgorithmException is
	 * logged and rethrown unchanged.
	 */
	public byte[] getTimeStamp(InputStream is) throws UniTSTException,
			PKIException, IOException, NoSuchAlgorithmException {
		if (null == is) {
			throw new IllegalArgumentException("is is null");
		}

		byte[] hash = null;
		try {
			hash = Digest.digest(is, getConfiguredDigestAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas pobierania znacznika czasu", e);
			throw e;
		}

		return getTimeStampFromHash(hash);
	}

	/**
	 * Same flow as the stream variant, but the digest comes from MessageImprint.calculateHash over
	 * the array; the unsigned request path and the returned token bytes are the same.
	 */
	public byte[] getTimeStamp(byte[] data) throws UniTSTException,
			PKIException, IOException, NoSuchAlgorithmException {
		if (null == data) {
			throw new IllegalArgumentException("data is null");
		}

		byte[] hash = null;
		try {
			AlgorithmID messageDigestAlg = getConfiguredDigestAlgorithm();
			log.debug("Obliczanie skrótu " + messageDigestAlg.getName()
					+ " z danych");
			hash = MessageImprint.calculateHash(data, messageDigestAlg);

		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas pobierania znacznika czasu", e);
			throw e;
		}

		return getTimeStampFromHash(hash);
	}

	/**
	 * Signed-request counterpart of getTimeStamp(InputStream). Here a missing digest algorithm is
	 * wrapped in UniTSTException instead of being rethrown as is.
	 */
	public byte[] getTimeStampTokenAuth(InputStream is, X509Certificate cert,
			PrivateKey key) throws IOException, PKIException {
		if (null == is) {
			throw new IllegalArgumentException("is is null");
		}

		byte[] hash = null;
		try {
			hash = Digest.digest(is, getConfiguredDigestAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas pobierania znacznika czasu", e);
			throw new UniTSTException(e);
		}

		return getTimeStampTokenFromHashAuth(hash, cert, key);
	}

	/**
	 * Returns the whole encoded TimeStampResp (status plus token) rather than just the token. It
	 * is only reached after checkResponse has accepted it, so a returned value always carries a
	 * granted, verified token.
	 */
	public byte[] getTimeStampResponseFromHashAuth(byte[] hash,
			X509Certificate cert, PrivateKey key) throws IOException,
			PKIException {
		validateHash(hash);

		if (null == tsaUrl) {
			try {
				String tsaServerAddress = CommonProperties.getInstance()
						.getProperty(
								"pl.pelritec.procertum.tst.tsaServerAddress");
				// Only an empty setting falls back to the built-in default address.
				if (tsaServerAddress.equals("")) {
					tsaServerAddress = "http://time.tsa.example";
				}
				tsaUrl = new URL(tsaServerAddress);
			} catch (MalformedURLException e) {
				log.error(
						"Błąd podczas ustawiania adresu serwera znacznika czasu",
						e);
				// A malformed configured address propagates here as MalformedURLException, which
				// is an IOException; getTimeStampFromHash only logs the same failure.
				throw e;
			}
		}

		TimeStampReq tspReq = null;
		byte[] encodedReq = null;
		try {
			// Building and signing failures both map to UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST;
			// only the log message tells them apart.
			tspReq = createTimeStampRequest(hash);
		} catch (Exception e) {
			log.error("Błąd podczas generowania żądania TimeStampReq", e);
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
		}
		try {
			encodedReq = createSignedRequest(tspReq, cert, key);
		} catch (Exception e) {
			log.error("Błąd podczas podpisywania żądania TimeStampReq", e);
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
		}

		// The body is a CMS ContentInfo rather than a bare TimeStampReq, so it is posted through
		// HttpTransport with the time-stamp query content type instead of going through
		// sendTimeStampRequest.
		byte[] encodedResp = HttpTransport.doPOST(encodedReq, tsaUrl,
				"application/timestamp-query");
		TimeStampResp tspResp = null;
		try {
			tspResp = new TimeStampResp(encodedResp);
		} catch (CodingException e) {
			log.error("Błąd podczas dekodowania obiektu TimeStampResp", e);
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_RESP);
		}
		// The request is passed along so its nonce can be compared with the token's, and the hash
		// so the token's message imprint can be matched.
		checkResponse(tspReq, hash, tspResp);
		return tspResp.getEncoded();
	}

	/*
	 * Podpisuje żądanie i opakowuje je w SignedData z atrybutem CLIDEInfo
	 */
	private byte[] createSignedRequest(TimeStampReq tspReq,
			X509Certificate cert, PrivateKey key)
			throws CertificateEncodingException, CertificateException,
			NoSuchAlgorithmException, CMSException, IOException {
		// The DER request is embedded as implicit content, so the SignedData carries the request
		// itself. The signer is identified by issuer and serial number and signs with SHA-1
		// regardless of the configured digest. The single signed attribute is a CLIDEInfo built
		// from key info 0, the ASCII digit '0' repeated 24 times, and a log hash with both flags
		// false and no bytes.
		SignedData signedData = new SignedData(tspReq.getEncoded(), SignedData.IMPLICIT);
		// The JCA certificate is re-encoded into the IAIK certificate type that SignedData and
		// IssuerAndSerialNumber expect; it is converted twice, once for the certificate list and
		// once for the signer identifier.
		iaik.x509.X509Certificate[] certKC = { new iaik.x509.X509Certificate(
				cert.getEncoded()) };
		signedData.setCertificates(certKC);
		SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(
				new iaik.x509.X509Certificate(cert.getEncoded())),
				AlgorithmID.sha1, key);
		Vector signedAttrs = new Vector();
		signedAttrs.add(new CLIDEInfo(new CLIDEPrivKeyInfo(0), StringUtils
				.repeat("0", 24).getBytes(), new CLIDELogHash(false, false,
				new byte[0])).getAttribute());
		signerInfo.addSignedAttributes((Attribute[]) signedAttrs
				.toArray(new Attribute[signedAttrs.size()]));
		signedData.addSignerInfo(signerInfo);
		// Wrapping in ContentInfoStream gives the outer ContentInfo with the signed-data type
		// identifier, and its encoding is what gets posted.
		ContentInfoStream cis = new ContentInfoStream(signedData);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		cis.writeTo(baos);
		return baos.toByteArray();
	}

	/**
	 * Runs the full signed-request path, then decodes the returned response a second time to
	 * extract only the token's encoding. Any failure in that step becomes
	 * UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN.
	 */
	public byte[] getTimeStampTokenFromHashAuth(byte[] hash,
			X509Certificate cert, PrivateKey key) throws IOException,
			PKIException {
		byte[] timeStampResponse = getTimeStampResponseFromHashAuth(hash, cert,
				key);
		try {
			TimeStampResp tspResp = null;
			tspResp = new TimeStampResp(timeStampResponse);
			byte[] timeStampTokenPrep = tspResp.getTimeStampToken()
					.getEncoded();
			return timeStampTokenPrep;
		} catch (Exception e) {
			log.error(
					"Błąd podczas dekodowania TimeStampResponse/TimeStampToken",
					e);
			throw new UniTSTException(
					e,
					PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN,
					"Błąd podczas dekodowania obiektu TimeStampToken");
		}
	}

	/**
	 * Unsigned request path: validates the hash, makes sure a TSA URL is set, builds the request,
	 * sends it with TspHttpClient, checks the response and returns the DER token.
	 */
	public byte[] getTimeStampFromHash(byte[] hash) throws UniTSTException,
			PKIException, IOException {
		validateHash(hash);

		/*
		 * Ustawiamy domyślny adres serwera TSA tylko jeśli nie został ustawiony
		 * przez użytkownika.
		 */
		if (null == tsaUrl) {
			try {
				String tsaServerAddress = CommonProperties.getInstance()
						.getProperty(
								"pl.pelritec.procertum.tst.tsaServerAddress");
				if (StringUtils.isBlank(tsaServerAddress)) {
					tsaServerAddress = "http://time.tsa.example";
				}
				tsaUrl = new URL(tsaServerAddress);
			} catch (MalformedURLException e) {
				// Unlike the signed path, this failure is only logged and not rethrown.
				log.error(
						"Błąd podczas ustawiania adresu serwera znacznika czasu",
						e);
			}
		}

		TimeStampReq tspReq = null;
		try {
			tspReq = createTimeStampRequest(hash);
		} catch (PKIException e) {
			log.error("Błąd podczas generowania żądania TimeStampReq", e);
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
		}

		TimeStampResp tspResp = null;
		try {
			// MalformedURLException and SocketException are subclasses of IOException, so their
			// catch clauses must stay ahead of the IOException one or the code will not compile. A
			// SocketException is rebuilt so its message names the server URL.
			tspResp = sendTimeStampRequest(tspReq, tsaUrl);
		} catch (MalformedURLException e) {
			log.error(
					"Błąd podczas wysyłania żądania do serwera znacznika czasu",
					e);
			throw e;
		} catch (SocketException e) {
			log.error(
					"Błąd podczas wysyłania żądania do serwera znacznika czasu",
					e);
			throw new SocketException(
					"Błąd podczas połączenia z serwerem: " + tsaUrl + ".\n"
							+ e.getMessage());
		} catch (IOException e) {
			log.error(
					"Błąd podczas wysyłania żądania do serwera znacznika czasu",
					e);
			throw e;
		} catch (CodingException e) {
			log.error("Błąd podczas dekodowania obiektu TimeStampResp", e);
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_RESP);
		}

		checkResponse(tspReq, hash, tspResp);

		// checkResponse has already required a granted status, so the response holds a token to
		// encode here.
		try {
			TimeStampToken token = null;
			token = tspResp.getTimeStampToken();
			return token.getEncoded();
		} catch (CMSException e) {
			log.error("Błąd podczas dekodowania TimeStampToken", e);
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN,
					"Błąd podczas dekodowania obiektu TimeStampToken");
		}
	}

	/**
	 * Granted statuses (0 and 1) lead to the nonce comparison and full token verification. Any
	 * other status raises a UniTSTException whose code comes from the failure info, or
	 * UNI_TST_REQUEST_NOT_GRANTED when the response has none.
	 */
	private void checkResponse(TimeStampReq tspReq, byte[] hash,
			TimeStampResp tspResp) throws PKIException, IOException {
		PKIStatusInfo statusInfo = tspResp.getPKIStatusInfo();
		int status = statusInfo.getPKIStatus().getStatus();
		// 0 - granted, 1 - grantedWithMods
		if (status == 0 || status == 1) {

			/*
			 * Sprawdzamy czy otrzymana została zwrócona wartość nonce (liczba
			 * jednokrotnego użycia - losowa)
			 */
			if (null != tspReq.getNonce()) {
				// Requests built by createTimeStampRequest always carry a nonce, so this
				// comparison runs for every request made by this class; a TSA that echoes a
				// different value is refused before any signature work.
				if (false == tspReq.getNonce().equals(
						tspResp.getTimeStampToken().getTSTInfo().getNonce())) {
					log.error("Wartość pola nonce różni się między żądaniem a odpowiedzią");
					throw new UniTSTException(
							PKIErrorCode.UNI_TST_NONCE_IN_REQUEST_AND_RESPONSE_DIFFERENT);
				}
			}

			TimeStampToken token = tspResp.getTimeStampToken();
			try {
				// Every exception from verification, including UniTSTExceptions that already carry
				// a specific code such as HASH_NOT_EQUALS, is rewrapped as
				// UNI_TST_TIME_STAMP_VERIFY_ERROR with the original message.
				verifyTokenSignature(token, hash);
				return;
			} catch (Exception e) {
                log.error("Błąd podczas weryfikacji znacznika czasu", e);
                throw new UniTSTException(
                        e,
                        PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR,
                        e.getMessage());
			}

		} else {
			log.error("Błąd podczas pobierania znacznika czasu: "
					+ statusInfo.getPKIStatus());
			String pkiStatusMessage = describeStatus(statusInfo.getPKIStatus());
			String pkiFreeText = describeFreeText(statusInfo.getPKIFreeText());
			// The failure info reads as a bit string in which the position of the single '1' is
			// the bit number from RFC 3161. "1" is bit 0 (badAlg), "001" is bit 2 (badRequest),
			// "000001" is bit 5 (badDataFormat), fifteen characters give bit 14
			// (timeNotAvailable), and twenty-six give bit 25 (systemFailure). Matching is exact,
			// so a string with two bits set lands in the unknown-value branch.
			PKIFailureInfo pkiFailureInfo = statusInfo.getPKIFailureInfo();
			if (null != pkiFailureInfo) {
				String failureInfo = pkiFailureInfo.getFailureInfo();
				log.error(
						"Błąd podczas pobierania znacznika czasu, pkiFreeText="
								+ pkiFreeText + ", failureInfo= " + failureInfo);
				if (failureInfo.equals("1")) {
					// The detail text is the free text immediately followed by the raw bit string,
					// with no separator.
					throw new UniTSTException(
							PKIErrorCode.UNI_TST_REQUEST_REJECTED_BAD_ALG,
							pkiFreeText + failureInfo);
				} else if (failureInfo.equals("001")) {
					throw new UniTSTException(
							PKIErrorCode.UNI_TST_REQUEST_REJECTED_BAD_REQUEST,
							pkiFreeText + failureInfo);
				} else if (failureInfo.equals("000001")) {
					throw new UniTSTException(
							PKIErrorCode.UNI_TST_REQUEST_REJECTED_BAD_DATA_FORMAT,
							pkiFreeText + failureInfo);
				} else if (failureInfo.equals("000000000000001")) {
					throw new UniTSTException(
							PKIErrorCode.UNI_TST_REQUEST_REJECTED_TIME_NOT_AVAILABLE,
							pkiFreeText + failureInfo);
				} else if (failureInfo.equals("0000000000000001")) {
					throw new UniTSTException(
							PKIErrorCode.UNI_TST_REQUEST_REJECTED_UNACCEPTED_POLICY,
							pkiFreeText + failureInfo);
				} else if (failureInfo.equals("00000000000000001")) {
					throw new UniTSTException(
							PKIErrorCode.UNI_TST_REQUEST_REJECTED_UNACCEPTED_EXTENSION,
							pkiFreeText + failureInfo);
				} else if (failureInfo.equals("000000000000000001")) {
					throw new UniTSTException(
							PKIErrorCode.UNI_TST_REQUEST_REJECTED_ADD_INFO_NOT_AVAILABLE,
							pkiFreeText + failureInfo);
				} else if (failureInfo.equals("00000000000000000000000001")) {
					throw new UniTSTException(
							PKIErrorCode.UNI_TST_REQUEST_REJECTED_SYSTEM_FAILURE,
							pkiFreeText + failureInfo);
				} else {
					throw new UniTSTException(
							PKIErrorCode.UNI_TST_REQUEST_REJECTED_UNKNOWN_PKI_FAILURE_INFO_VALUE,
							pkiFreeText + failureInfo);
				}
			} else {
				// Without failure info, the readable status description and the free text go into
				// the exception as separate arguments.
				throw new UniTSTException(
						PKIErrorCode.UNI_TST_REQUEST_NOT_GRANTED,
						pkiStatusMessage, pkiFreeText);
			}
		}
	}

	/**
	 * Maps the RFC 3161 status numbers 0–5 to readable text; any other value gives an empty
	 * string. checkResponse only calls it for statuses other than 0 and 1.
	 */
	private String describeStatus(PKIStatus status) {
		String result = "";
		switch (status.getStatus()) {
		case 0:
			result = "granted, when the PKIStatus contains the value zero "
					+ "a Time Stamp Token, as requested, is present";
			break;
		case 1:
			result = "granted with mods, when the PKIStatus contains the value one "
					+ "a Time Stamp Token, with modifications, is present";
			break;
		case 2:
			result = "rejection";
			break;
		case 3:
			result = "waiting";
			break;
		case 4:
			result = "revocationWarning, this message contains a warning that a revocation is imminent";
			break;
		case 5:
			result = "revocationNotification, notification that a revocation has occurred";
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Checks run in this order: message imprint against the hash, locating the TSA certificate,
	 * certificate validity at the current time, the time-stamping usage check, the token
	 * signature, presence in the certificate store, and critical extensions along the
	 * certification path. The first failure throws.
	 */
	private void verifyTokenSignature(TimeStampToken token, byte[] hash)
			throws UniTSTException, PKIException, KeyStoreException,
			NoSuchAlgorithmException, IOException, CodingException,
			InvalidKeyException, NoSuchProviderException, CertificateException {

		// A null hash skips the imprint comparison; verifyTimeStampHash passes its caller's hash
		// through, so it can arrive as null here.
		if (null != hash) {
			log.debug("Sprawdzanie czy znacznik podpisał przekazane do weryfikacji dane");
			if (false == Arrays.equals(hash, token.getTSTInfo()
					.getMessageImprint().getHashedMessage())) {
				throw new UniTSTException(
						PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR_HASH_NOT_EQUALS);
			}
		}
		X509Certificate tsaCert = null;
		tsaCert = UniTSTUtils.getSigningCertificate(token);

		// A token without an embedded signer certificate is resolved through the ESSCertID issuer
		// and serial number by a lookup in the certificate stores.
		if (null == tsaCert) {
			log.debug("Znacznik czasu nie zawiera certyfikatu podpisującego");
			ESSIssuerSerial tstIssuerSerial = null;
			ESSCertID tstCertID = token.getCertID();
			log.debug("Próba pobrania ze znacznika czasu informacji o certyfikacie");
			if (null != tstCertID
					&& null != (tstIssuerSerial = tstCertID.getIssuerSerial())) {
				BigInteger serialNumber = tstIssuerSerial.getSerialNumber();
				X500Principal issuerName = null;
				GeneralNames generalNames = tstIssuerSerial.getIssuer();
				Enumeration names = null;
				if (null != generalNames
						&& null != (names = generalNames.getNames())) {
					while (names.hasMoreElements()) {
						GeneralName name = (GeneralName) names.nextElement();
						// Only directory names are used, and if several are present the last one
						// wins; other general-name types are skipped.
						if (name.getType() == GeneralName.directoryName) {
							Name direcoryName = (Name) name.getName();
							issuerName = new X500Principal(
									direcoryName.toString());
						}
					}
					// Both parts are needed for the store lookup; if either is missing, tsaCert
					// stays null and the method ends with UNIMPLEMENTED_FEATURE below.
					if (null != serialNumber && null != issuerName) {
						log.debug("Znacznik czasu zawiera kompletne pole IssuerSerial");
						UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory
								.getInstance();
						log.debug("Szukanie certyfikatu w magazynach certyfikatów");
						tsaCert = certStoreManager.getCertificate(issuerName,
								serialNumber);
						if (null == tsaCert) {
							log.debug("Certyfikat nie został znaleziony");
						} else {
							log.debug("Certyfikat został znaleziony");
						}
					}
				} else {
					log.debug("Znacznik czasu nie zawiera pola Issuer lub pole Issuer nie zawiera wymaganych informacji o wystawcy certyfikatu");
				}
			} else {
				log.debug("Znacznik czasu nie zawiera pola IssuerSerial");
			}
		}

		if (null != tsaCert) {
			try {
				// Validity is checked against the current clock, not the token's generation time,
				// so a token checked after the TSA certificate has expired fails with
				// CERTIFICATE_EXPIRED.
				tsaCert.checkValidity();
			} catch (CertificateNotYetValidException e) {
				String certIdentifier = CertificateInfoUtil
						.getSubjectAndSerialNumberString(tsaCert);
				if (log.isDebugEnabled()) {
					log.debug("Certyfikat serwera TSA nie jest jeszcze ważny (cert: "
							+ certIdentifier + ")");
				}
				throw new PKIException(PKIErrorCode.CERTIFICATE_NOT_YET_VALID,
						certIdentifier);
			} catch (CertificateExpiredException e) {
				String certIdentifier = CertificateInfoUtil
						.getSubjectAndSerialNumberString(tsaCert);
				if (log.isDebugEnabled()) {
					log.debug("Certyfikat serwera TSA jest przeterminowany (cert: "
							+ certIdentifier + ")");
				}
				throw new PKIException(PKIErrorCode.CERTIFICATE_EXPIRED,
						certIdentifier);
			}
			UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory
					.getInstance();
			if (false == CertificateUsage.isForTimeStamping(CertificateUtils
					.convert(tsaCert))) {
				throw new UniTSTException(
						PKIErrorCode.UNI_TST_WRONG_RESPONSE_SIGNER_CERTIFICATE_KEY_USAGE);
			}
			try {
				// The cryptographic signature check runs only after the key-usage test, so a
				// certificate that is not for time stamping is refused with the key-usage error
				// even when the signature would match.
				token.verifyTimeStampToken(tsaCert);
			} catch (TspVerificationException e) {
				throw new UniTSTException(
						PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, e
								.getMessage());
			}
			// Even a correctly signed token is refused unless its signing certificate is found in
			// the certificate stores.
			if (false == certStoreManager.findCertificate(tsaCert)) {
				log.error("Nie znaleziono certyfikatu podpisującego odpowiedź TST w magazynie");
				String certIdentifier = CertificateInfoUtil
						.getSubjectAndSerialNumberString(tsaCert);
				throw new UniTSTException(
						PKIErrorCode.UNI_TST_RESPONSE_SIGNER_NOT_FOUND_IN_KEYSTORE,
						certIdentifier);
			}
			CertificationPath tsaCertPath = certStoreManager
					.getCertificationPath(tsaCert);
			try {
			// Every certificate in the built path is checked for critical extensions that are not
			// supported; both failure kinds are logged at info level and rethrown unchanged.
			CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(tsaCertPath.getPath());
			} catch(PKIException e) {
				log.info("Błąd podczas sprawdzania nieobsługiwanych rozszerzeń krytycznych certyfikatów ze ścieżki certyfikacji TSA ", e );
				throw e;
			} catch(CertificateException e) {
				log.info("Błąd podczas sprawdzania nieobsługiwanych rozszerzeń krytycznych certyfikatów ze ścieżki certyfikacji TSA ", e );
				throw e;
			}
			log.info("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu podpisującego TST: "
					+ CertificateInfoUtil
							.getSubjectAndSerialNumberString(tsaCert));
		} else {
			// This is reached when neither an embedded certificate nor a store lookup produced a
			// signer certificate.
			throw new PKIException(
					PKIErrorCode.UNIMPLEMENTED_FEATURE,
					"Odpowiedzi TSA bez certyfikatu TSA nie są obsługiwane");
		}
	}

	/**
	 * Accepts either a bare token or an outer ASN.1 sequence whose second element is the token, as
	 * in an encoded TimeStampResp. The data is digested with the algorithm named in the token's
	 * own imprint, so it matches whatever the TSA used, and the raw bytes then go to
	 * verifyTimeStampHash, which parses them again.
	 */
	public void verifyTimeStamp(byte[] tsToken, InputStream is)
			throws UniTSTException, PKIException, IOException,
			NoSuchAlgorithmException {
		if (null == tsToken) {
			throw new IllegalArgumentException("tsaToken is null");
		} else if (null == is) {
			throw new IllegalArgumentException("is is null");
		}

		/*
		 * Gdy dane nie są samym znacznikiem czasu, znacznik jest odczytywany
		 * z drugiego elementu struktury ASN.1.
		 */
		TimeStampToken timeStampToken = null;
		try {
			timeStampToken = new TimeStampToken(tsToken);
		} catch (Exception e) {
			try {
				ASN1Object timeStampTokenObject = new ASN1(tsToken)
						.toASN1Object();
				timeStampToken = new TimeStampToken(timeStampTokenObject
						.getComponentAt(1));
			} catch (Exception ex) {
				log.error("Błąd podczas dekodowania obiektu TimeStampToken", e);
				throw new UniTSTException(
						PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN);
			}
		}
		byte[] calculatedHash = null;
		if (null != is) {
			calculatedHash = Digest.digest(is, timeStampToken.getTSTInfo()
					.getMessageImprint().getHashAlgorithm());
		}
		verifyTimeStampHash(tsToken, calculatedHash);
	}

	/**
	 * Wraps the array in a stream so both data forms share one verification path.
	 */
	public void verifyTimeStamp(byte[] tsToken, byte[] data)
			throws UniTSTException, PKIException, IOException,
			NoSuchAlgorithmException {
		if (null == tsToken) {
			throw new IllegalArgumentException("tsaToken is null");
		} else if (null == data) {
			throw new IllegalArgumentException("data is null");
		}
		verifyTimeStamp(tsToken, new ByteArrayInputStream(data));
	}

	/**
	 * With a null calculatedHash only the signature and certificate checks run. The listed checked
	 * exceptions become UNI_TST_TIME_STAMP_VERIFY_ERROR, while PKIException and its subclasses and
	 * IOException pass through unchanged.
	 */
	public void verifyTimeStampHash(byte[] tsToken, byte[] calculatedHash)
			throws UniTSTException, PKIException, IOException {
		if (null == tsToken) {
			throw new IllegalArgumentException("tsaToken is null");
		}
		TimeStampToken timeStampToken = null;
		try {
			timeStampToken = new TimeStampToken(tsToken);
		} catch (Exception e) {
			try {
				ASN1Object timeStampTokenObject = new ASN1(tsToken)
						.toASN1Object();
				timeStampToken = new TimeStampToken(timeStampTokenObject
						.getComponentAt(1));
			} catch (Exception ex) {
				log.error("Błąd podczas dekodowania obiektu TimeStampToken", e);
				throw new UniTSTException(
						PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN);
			}
		}
		try {
			verifyTokenSignature(timeStampToken, calculatedHash);
		} catch (KeyStoreException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		} catch (CertificateEncodingException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		} catch (CodingException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		} catch (InvalidKeyException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		} catch (NoSuchProviderException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		} catch (CertificateException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new UniTSTException(e,
					PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		}

	}

	public void setTSAURL(String urlAddr) throws MalformedURLException,
			PKIException {
		URL url = new URL(urlAddr);
		if (false == url.getProtocol().equalsIgnoreCase("http")) {
			throw new PKIException(PKIErrorCode.UNSUPPORTED_PROTOCOL,
					url.getProtocol());
		}
		if (url.getHost().equals("")) {
			throw new MalformedURLException("empty host");
		}
		tsaUrl = url;
		log.info("Ustawienie adresu serwera znacznika czasu na '"
				+ tsaUrl.toString() + "'");
	}

	/**
	 * The hash algorithm is inferred from the digest length alone: 16 bytes to MD5, 20 to SHA-1,
	 * 32 to SHA-256 and 64 to SHA-512. Any other 32-byte digest would therefore be labelled
	 * SHA-256.
	 */
	private TimeStampReq createTimeStampRequest(byte[] hash)
			throws PKIException {
		log.debug("Tworzenie obiektu TimeStampReq");
		AlgorithmID hashAlgID = null;
		if (hash.length == 16) {
			hashAlgID = AlgorithmID.md5;
		} else if (hash.length == 20) {
			hashAlgID = AlgorithmID.sha1;
		} else if (hash.length == 32) {
			hashAlgID = AlgorithmID.sha256;
		} else if (hash.length == 64) {
			hashAlgID = AlgorithmID.sha512;
		} else {
			throw new PKIException(PKIErrorCode.INVALID_HASH_VALUE);
		}
		TimeStampReq tspReq = new TimeStampReq();
		tspReq.setMessageImprint(new MessageImprint(hashAlgID, hash));
		// Asking the TSA to include its certificate lets verifyTokenSignature use the embedded
		// certificate instead of a store lookup.
		tspReq.setCertReq(true);
		// The nonce is a non-negative random value below 2^64; checkResponse compares it with the
		// one in the returned token.
		tspReq.setNonce(new BigInteger(64, new SecureRandom()));
		if (null != tsaPolicyId) {
			tspReq.setTSAPolicyID(tsaPolicyId);
		}
		return tspReq;
	}

	/**
	 * Accepts the same four lengths that createTimeStampRequest maps, so validated hashes always
	 * get an algorithm there; a 24-byte hash, for example, fails here with INVALID_HASH_VALUE.
	 */
	private void validateHash(byte[] hash) throws PKIException {
		if (null == hash) {
			throw new IllegalArgumentException("hash is null");
		}
		boolean isValidHashLength = hash.length == 16 || hash.length == 20
				|| hash.length == 32 || hash.length == 64;
		if (false == isValidHashLength) {
			throw new PKIException(PKIErrorCode.INVALID_HASH_VALUE);
		}
	}

	/**
	 * Joins all free-text strings, each followed by the system line separator, so a non-empty
	 * result ends with one. A null argument gives "", so callers can concatenate without checking.
	 */
	private String describeFreeText(PKIFreeText freeText) {
		if (null == freeText) {
			return "";
		}
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < freeText.getSize(); i++) {
			text.append(freeText.getStringAt(i));
			text.append(System.getProperty("line.separator"));
		}
		return text.toString();
	}

	/**
	 * An HTTP error reply is still turned into a TimeStampResp so that checkResponse can report
	 * the TSA's status. ISO-8859-1 maps each character 0–255 to one byte, so the error text
	 * becomes bytes one-for-one; if they do not parse, the resulting CodingException becomes
	 * UNI_TST_ERROR_DECODING_TIME_STAMP_RESP in getTimeStampFromHash.
	 */
	private TimeStampResp sendTimeStampRequest(TimeStampReq tspReq, URL url)
			throws MalformedURLException, CodingException, IOException {
		if (log.isDebugEnabled()) {
			log.debug("Wysyłanie żądania pod adres: " + url.toString());
		}
		TimeStampResp tspResp = null;
		TspHttpClient tspClient = new TspHttpClient(url);
		TspHttpResponse tspHttpResp = tspClient.sendRequest(tspReq);
		if (tspHttpResp.isErrorResponse()) {
			log.error("Błąd podczas pobierania znacznika czasu: (code="
					+ tspHttpResp.getHttpCode() + ", errorMessage="
					+ tspHttpResp.getErrorMsg());
			tspResp = new TimeStampResp(tspHttpResp.getErrorMsg().getBytes(
					"ISO-8859-1"));
		} else {
			tspResp = tspHttpResp.getTimeStampResp();
		}

		// When the response directory setting is non-blank, every response from this path, error
		// replies included, is saved as "<current millis>_TimeStampResp.tsr" in that directory.
		// Write failures are logged only at debug level and never fail the request, and the
		// signed-request path saves nothing.
		if (false == CommonProperties.getInstance().getProperty(
				"pl.pelritec.procertum.tst.downloadedTimeStampRespDir", "").trim()
				.equals("")) {
			/*
			 * Zapisywanie otrzymanej od serwera TSA odpowiedzi na potrzeby
			 * logowania.
			 */
			try {
				String filePath = FilenameUtils
						.concat(
								CommonProperties
										.getInstance()
										.getProperty(
												"pl.pelritec.procertum.tst.downloadedTimeStampRespDir"),
								System.currentTimeMillis()
										+ "_TimeStampResp.tsr");
				FileUtils.writeByteArrayToFile(new File(filePath), tspResp
						.getEncoded());
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug(
							"Błąd zapisu odpowiedzi TST do pliku na potrzeby logowania",
							e);
				}
			}
		}

		return tspResp;
	}
}

/*
 * Builds, finds and extends XAdES signatures with the Java XML signature API and the iaik XAdES
 * factories. The builders nest: createQualifyingProperties calls createSignedProperties, which
 * calls createSignedSignatureProperties and createSignedDataObjectProperties, and these call the
 * smaller create methods. Every Id they emit comes from buildElementId, so passing the same suffix
 * to createSignedInfo and createQualifyingProperties makes the '#' references match their targets.
 * Lookup methods walk a parsed DOM for ds:Signature elements, going into XAdES CounterSignature
 * containers, or unmarshal them and read their qualifying properties by ASN.1 object id. The
 * add...TimeStamp methods register Id attributes, pass a TimeStampRequestProcessor through the
 * context and turn its recorded error into PKI exceptions, and the caution-period checks compare
 * CRL and OCSP issue times with a policy period.
 */
package pl.pelritec.procertum.xades;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.policy.PolicyInfo;

/**
 * Holds only static members and nested helper types; being abstract, it cannot be instantiated
 * directly, and callers use the static methods.
 */
abstract class SignatureUtil {

	private static final Logger logger = LoggerFactory.getLogger(SignatureUtil.class);


	/**
	 * Pairs a ds:Signature element with its depth: 0 for signatures found by the plain subtree
	 * walk, and 1, 2 and so on for signatures reached through the CounterSignature containers of
	 * the signature one level up.
	 */
	static class SignatureNode {

		private Element element;
		/**
		 * Depth in CounterSignature steps, set by the constructor; isNested reports any value
		 * above zero as a counter-signature.
		 */
		private int level = 0;

		public SignatureNode(Element element, int level) {
			this.element = element;
			this.level = level;
		}

		/**
		 * @return element Signature
		 */
		public Element getElement() {
			return element;
		}

		/**
		 * @return <code>true</code> jeśli podpis jest kontrasygnaturą
		 */
		public boolean isNested() {
			return (level > 0);
		}
	}


	/**
	 * Wyszukuje rekurencyjnie wśród kontrasygnatur podanego podpisu
	 * podpis o danym Id
	 *
	 * @param signature
	 * @param id        Id szukanego podpisu
	 * @return Wyszukany podpis o Id okreslonym jako parametr lub <code>null</code>
	 */
	private static XAdESSignature findCounterSignatureById(XAdESSignature signature, String id) {
		QualifyingProperties qualifyingProperties = signature.getQualifyingProperties();
		// Each of the four property layers may be missing; a missing layer means there is nothing
		// to search, so null is returned rather than an exception.
		if (null == qualifyingProperties) {
			return null;
		}
		UnsignedProperties unsignedProperties =
				qualifyingProperties.getUnsignedProperties();
		if (null == unsignedProperties) {
			return null;
		}
		UnsignedSignatureProperties unsignedSignatureProperties =
				unsignedProperties.getUnsignedSignatureProperties();
		if (null == unsignedSignatureProperties) {
			return null;
		}
		@SuppressWarnings("unchecked")
		List<CounterSignature> counterSignatures = unsignedSignatureProperties.getCounterSignatures();
		if (null == counterSignatures) {
			return null;
		}
		// Depth first: each counter-signature is checked before its own nested counter-signatures,
		// and the first match in document order wins.
		for (CounterSignature counterSignature : counterSignatures) {
			// The cast requires every counter-signature's inner signature to be a XAdESSignature,
			// and getId may be null, so it is tested before equals is called.
			XAdESSignature xSig = (XAdESSignature) counterSignature.getSignature();
			if (null != xSig.getId() && xSig.getId().equals(id)) {
				return xSig;
			}
			XAdESSignature result = findCounterSignatureById(xSig, id);
			if (null != result) {
				return result;
			}
		}
		return null;
	}


	/**
	 * Wyszukuje elementy Signature w danym poddrzewie dokumentu
	 *
	 * @param element
	 * @return
	 */
	private static List<Element> collectSignatureElements(Element element) {
		List<Element> signatureElements = new ArrayList<Element>();
		// A matching element is returned on its own and its children are not searched, so a
		// Signature nested inside another Signature (for instance inside a CounterSignature) is
		// not collected here; getCounterSignatureElements reaches those.
		if (XMLSignature.XMLNS.equals(element.getNamespaceURI())
				&& "Signature".equals(element.getLocalName())) {
			signatureElements.add(element);
		} else {
			NodeList children = element.getChildNodes();
			if (children == null) {
				return signatureElements;
			}
			for (int i = 0; i < children.getLength(); ++i) {
				// Text, comments and other non-element children are skipped because only Element
				// nodes can be cast and searched further.
				if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				List<Element> subElements = collectSignatureElements((Element) children.item(i));
				signatureElements.addAll(subElements);
			}
		}
		return signatureElements;
	}


	/**
	 * Metoda wyszukuje elementy countersignature (w sposób zgodny ze specyfikacją
	 * XAdES) i zwraca elementy Signature z nich pochodzące
	 *
	 * @param parent
	 * @return
	 */
	private static List<Element> getCounterSignatureElements(Element parent) {
		List<Element> signatureElements = new ArrayList<Element>();
		logger.debug("Szukanie elementów CounterSignature w elemencie Signature id: {}",
				parent.getAttribute("Id"));
		// Only a ds:Signature can hold XAdES counter-signatures, so any other element gives an
		// empty list.
		if (!XMLSignature.XMLNS.equals(parent.getNamespaceURI())
				|| !"Signature".equals(parent.getLocalName())) {
			return signatureElements;
		}
		logger.debug("Szukanie elementów Object w elemencie Signature id: {}",
				parent.getAttribute("Id"));
		List<Element> objects = DOMUtil.getChildElements(parent, XMLSignature.XMLNS, "Object");
		// Przetwarzany jest tylko pierwszy element Object zawierajacy QualifyingProperties
		for (Element objectElement : objects) {
			logger.debug("Szukanie elementów QualifyingProperties w elemencie Object id: {}",
					objectElement.getAttribute("Id"));
			// Only QualifyingProperties in the XAdES 1.3.2 namespace are recognised; an Object
			// without one is skipped and the next Object is tried.
			List<Element> qualifyingProperties = DOMUtil.getChildElements(
					objectElement, "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties");
			if (qualifyingProperties.size() <= 0) {
				continue;
			}
			logger.debug("Szukanie elementów UnsignedProperties w elemencie QualifyingProperties");
			// From here on only the first QualifyingProperties, UnsignedProperties and
			// UnsignedSignatureProperties child is looked at, and the method returns from this
			// Object whatever it finds, without trying later Object elements.
			List<Element> unsignedProperties = DOMUtil.getChildElements(
					qualifyingProperties.get(0), "http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties");
			if (unsignedProperties.size() <= 0) {
				return signatureElements;
			}
			logger.debug("Szukanie elementów UnsignedSignatureProperties w elemencie UnsignedProperties");
			List<Element> unsignedSignatureProperties = DOMUtil.getChildElements(
					unsignedProperties.get(0), "http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties");
			if (unsignedSignatureProperties.size() <= 0) {
				return signatureElements;
			}
			logger.debug("Szukanie elementów CounterSignature w elemencie UnsignedSignatureProperties");
			List<Element> counterSignatures = DOMUtil.getChildElements(
					unsignedSignatureProperties.get(0), "http://uri.etsi.org/01903/v1.3.2#", "CounterSignature");
			for (Element counterSignatureElement : counterSignatures) {
				logger.debug("Pobieranie ze znalezionego elementu CounterSignature " +
						"id: {} elementu Signature", counterSignatureElement.getAttribute("Id"));
				// The Signature child of each CounterSignature is added as it comes back, keeping
				// the CounterSignature order of the document.
				Element signatureElement = DOMUtil.getChildElement(
						counterSignatureElement, XMLSignature.XMLNS, "Signature");
				signatureElements.add(signatureElement);
			}
			return signatureElements;
		}
		return signatureElements;
	}

	/**
	 * Wyszukuje element Signature o danym Id uzywajac atrybutu 'Id'
	 *
	 * @param id
	 * @param parent
	 * @param level
	 * @return <code>SignatureNode</code> lub <code>null</code> jeśli nie znaleziono
	 */
	private static SignatureNode findSignatureElementById(String id, Element parent, int level) {
		logger.debug("Szukanie w dokumencie sygnatury id: {}, poziom {}", id, level);
		List<Element> elements;
		// Level 0 searches the whole subtree; deeper levels look only inside the CounterSignature
		// containers of the parent Signature, so nested signatures are reached only along that
		// path.
		if (0 == level) {
			elements = collectSignatureElements(parent);
		} else {
			elements = getCounterSignatureElements(parent);
		}
		logger.debug("Znaleziono {} elementów Signature na poziomie {} ",
				elements.size(), level);
		for (Element sigElem : elements) {
			logger.debug("Testowanie sygnatury id: {}", sigElem.getAttribute("Id"));
			// id must not be null, since equals is called on it. On a mismatch the search goes
			// into that signature's counter-signatures before the next sibling, so the first hit
			// in depth-first document order is returned, tagged with its level.
			if (id.equals(sigElem.getAttribute("Id"))) {
				logger.debug("Testowana sygnatura posiada szukaną wartośc id");
				return new SignatureNode(sigElem, level);
			} else {
				logger.debug("Testowana sygnatura nie posiada szukej wartości id");
				SignatureNode nested = findSignatureElementById(id, sigElem, level + 1);
				if (null != nested) {
					return nested;
				}
			}
		}
		return null;
	}

	/**
	 * @param element
	 * @return
	 */
	private static List<SignatureNode> listTopLevelSignatures(Element element) {
		// Every Signature found by the subtree walk is tagged level 0; counter-signatures inside
		// them are not listed.
		List<SignatureNode> signatureNodes = new ArrayList<SignatureNode>();
		List<Element> signatureElements = collectSignatureElements(element);
		for (Element sigElem : signatureElements) {
			SignatureNode sigNode = new SignatureNode(sigElem, 0);
			signatureNodes.add(sigNode);
		}

		return signatureNodes;
	}


	/**
	 * Wyszukuje elementy Signature w danym dokumencie oraz rekurencyjnie
	 * w ich countersignature, zaczynajac od okreslonego poziomu
	 *
	 * @param parent
	 * @param level
	 * @return
	 */
	private static List<SignatureNode> collectSignaturesAtLevel(Element parent, int level) {
		List<SignatureNode> signatureNodes = new ArrayList<SignatureNode>();
		List<Element> signatureElements;
		if (0 == level) {
			signatureElements = collectSignatureElements(parent);
		} else {
			signatureElements = getCounterSignatureElements(parent);
		}
		// Pre-order: each signature is added before its own counter-signatures. A document with
		// signature S holding counter-signatures C1 and C2, then signature T, gives S(0), C1(1),
		// C2(1), T(0).
		for (Element sigElem : signatureElements) {
			SignatureNode sigNode = new SignatureNode(sigElem, level);
			signatureNodes.add(sigNode);
			List<SignatureNode> nested = collectSignaturesAtLevel(sigElem, level + 1);
			signatureNodes.addAll(nested);
		}
		return signatureNodes;
	}

	/**
	 * Buduje id elementu z polaczenia obu napisow, uzupelnione
	 * o sume kontrolna XOR.
	 *
	 * @param baseId
	 * @param suffix
	 * @return
	 */
	public static String buildElementId(String baseId, String suffix) {
		// Example: baseId "A" and suffix "B" give "AB", whose checksum byte is 0x41 XOR 0x42 =
		// 0x03, so the Id is "AB_" followed by HexUtil's text for that byte. Equal inputs always
		// give equal Ids, which lets a reference built in one method point at an element built in
		// another.
		String elementId = baseId + suffix;
		String checkSum = XorChecksum.computeXorChecksum(elementId);
		elementId = elementId + "_" + checkSum;
		return elementId;
	}

	/**
	 * Holds the one-byte checksum that buildElementId appends to every generated Id.
	 */
	static class XorChecksum {

		/**
		 * Liczy jednobajtowa sume kontrolna XOR z bajtow napisu
		 *
		 * @param data
		 * @return
		 */
		public static String computeXorChecksum(String data) {
			// getBytes() without an argument encodes with the platform default charset, and that
			// charset decides the bytes, and so the checksum, of any non-ASCII characters.
			byte[] bytes = data.getBytes();
			// XOR folds all bytes into one: an empty string leaves 0, and character order does not
			// matter, so "AB" and "BA" get the same checksum.
			byte checksum = 0;
			for (int i = 0; i < bytes.length; i++) {
				byte b = bytes[i];
				checksum ^= b;
			}
			return HexUtil.bytesToHex(new byte[]{checksum});
		}

	}

	/**
	 * Tworzy SignedInfo o podanych referencjach
	 *
	 * @param properties
	 * @param hasCounterSignaturePuropse
	 * @param policy
	 * @param signatureId
	 * @param refs
	 * @return
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 */
	public static SignedInfo createSignedInfo(SignProperties properties,
											  boolean hasCounterSignaturePuropse, PolicyInfo policy, String signatureId,
											  List<Reference> refs)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		logger.debug("Tworzenie elementu podpisu: SignedInfo");

		XMLSignatureFactory xmlSignatureFactory;
		// A new XSecProvider is passed on each call, so the DOM factory is the one that provider
		// supplies.
		xmlSignatureFactory = XMLSignatureFactory.getInstance(
				"DOM", new XSecProvider());
		// SignedInfo is canonicalized with inclusive C14N with comments; inclusive C14N takes no
		// parameters, hence the null spec.
		CanonicalizationMethod canonicalizationMethod =
				xmlSignatureFactory.newCanonicalizationMethod(
						CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
						(C14NMethodParameterSpec) null);
		// The signature algorithm comes from the defaultSignatureAlg property through
		// getSignatureAlgorithmUri, which falls back to RSA-SHA1.
		SignatureMethod signatureMethodObject = xmlSignatureFactory.newSignatureMethod(
				getSignatureAlgorithmUri(properties),
				null
		);
		List<Reference> xRefs = new ArrayList<Reference>();

		// Dla formatu XAdES dodawana jest referencja do SignedProperties
		String xmlSignatureFormat = properties.getProperty(
				"pl.pelritec.procertum.xades.xmlSignatureFormat",
				"XAdES");
		if (xmlSignatureFormat.equals(
				"XAdES")) {
			String signedPropertiesDigestAlgorithmUri = getDigestAlgorithmUri(properties);
			// The URI "#" + buildElementId("SignedProperties", signatureId) must equal the Id that
			// createSignedProperties gives the SignedProperties element for the same signatureId,
			// or the reference will not resolve. Its digest uses the configured digest algorithm
			// and the type URI marks it as a SignedProperties reference.
			Reference signedPropertiesReference =
					xmlSignatureFactory.newReference(
							"#" + buildElementId("SignedProperties", signatureId),
							xmlSignatureFactory.newDigestMethod(
									signedPropertiesDigestAlgorithmUri, null),
							null,
							"http://uri.etsi.org/01903#SignedProperties",
							buildElementId("SignedProperties-Reference", signatureId));
			// The reference is appended to the caller's own list, so refs must be non-null on this
			// path and the caller's list grows by one; calling twice with the same list adds it
			// twice.
			refs.add(signedPropertiesReference);
		}

		// The references are copied into the new list xRefs, and that list is the one given to the
		// factory.
		if (null != refs) {
			xRefs.addAll(refs);
		}
		SignedInfo signedInfo = xmlSignatureFactory.newSignedInfo(
				canonicalizationMethod,
				signatureMethodObject,
				xRefs,
				buildElementId("SignedInfo", signatureId)
		);
		return signedInfo;
	}

	/**
	 * Tworzy KeyInfo zawierajace X509Data w postaci okreslonej przez
	 * <code>keyInfoType</code> oraz, jesli w SignProperties podano nazwe klucza,
	 * element KeyName.
	 *
	 * @param properties
	 * @param policy
	 * @param signatureId
	 * @param signerCertPath
	 * @param keyInfoType ISSUERSERIAL, CERTIFICATIONPATH lub inna wartosc (sam certyfikat)
	 * @return
	 */
	public static KeyInfo createKeyInfo(SignProperties properties,
										PolicyInfo policy,
										String signatureId,
										CertificationPath signerCertPath, String keyInfoType) {
		logger.debug("Tworzenie elementu podpisu: KeyInfo");
		KeyInfoFactory keyInfoFactory = KeyInfoFactory.getInstance(
				"DOM", new XSecProvider()
		);
		List<Object> certData = new ArrayList<Object>();
		// KeyInfo/X509Data
		X509Certificate signerCertificate = signerCertPath.getTargetCertificate();
		if (keyInfoType.equals("ISSUERSERIAL")) {
			certData.add(keyInfoFactory.newX509IssuerSerial(
					signerCertificate.getIssuerX500Principal().getName(),
					signerCertificate.getSerialNumber()));
		} else if (keyInfoType.equals("CERTIFICATIONPATH")) {
			for (X509Certificate certificate : signerCertPath.getPath()) {
				certData.add(certificate);
			}
		} else {
			certData.add(signerCertificate);
		}

		java.util.List<XMLStructure> x509ContentList = new ArrayList<XMLStructure>();
		x509ContentList.add(keyInfoFactory.newX509Data(certData));

		// KeyInfo/KeyName

		String keyName = properties.getProperty(
				"pl.pelritec.procertum.unixades.keyName", "");
		if (!keyName.equals("")) {
			KeyName keyNameElement = keyInfoFactory.newKeyName(keyName);
			x509ContentList.add(keyNameElement);
		}
		// KeyInfo gets a checksummed Id from the same signatureId suffix as SignedInfo and
		// SignedProperties.
		KeyInfo keyInfo = keyInfoFactory.newKeyInfo(
				x509ContentList,
				buildElementId("KeyInfo", signatureId)
		);
		return keyInfo;
	}


	/**
	 * Tworzy obiekt typu SigningCertificate zawierajacy
	 * <code>CertID</code> certyfikatu podpisujacego
	 *
	 * @param signerCertificate
	 * @return null gdy polityka nie wymaga tego atrybutu
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws PKIException
	 */
	public static SigningCertificate createSigningCertificate(
			SignProperties properties,
			PolicyInfo policy,
			X509Certificate signerCertificate)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, PKIException {

		SigningCertificate signingCertificate = null;
		// The policy decides: when it does not require signingCertificate the method returns null,
		// and createSignedSignatureProperties passes that null on to the factory.
		if (policy.isSignedPropertyRequired(ObjectID.signingCertificate)) {
			logger.debug("Tworzenie elementu podpisu: SigningCertificate");
			XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
			QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

			// The CertID digest uses the configured digest algorithm (SHA1 when unset), the same
			// helper that sets the SignedProperties reference digest.
			DigestMethod digestMethod =
					xmlSignatureFactory.newDigestMethod(getDigestAlgorithmUri(properties), null);
			List certIDList = new ArrayList();
			// The list holds exactly one CertID, for the signer certificate; the issuing
			// certificates are not listed here.
			certIDList.add(xadesFactory.newCertID(null, signerCertificate, digestMethod));
			signingCertificate = xadesFactory.newSigningCertificate(certIDList);
		} else {
			signingCertificate = null;
		}
		return signingCertificate;
	}

	/**
	 * Tworzy SignatureProductionPlace, jesli wymaga tego polityka
	 *
	 * @return null gdy polityka nie wymaga tego atrybutu
	 * @throws NoSuchMechanismException
	 */
	public static SignatureProductionPlace createSignatureProductionPlace(PolicyInfo policy, String city, String stateOrProvince, String postalCode, String countryName)
			throws NoSuchMechanismException, PKIException {
		// Built only when the policy requires the signer-location property; the four values are
		// passed as they come, so any the caller passes as null reach the factory as null.
		if (policy.isSignedPropertyRequired(ObjectID.id_aa_ets_signerLocation)) {
			logger.debug("Tworzenie elementu podpisu: SignatureProductionPlace");
			QualifyingPropertiesFactory xadesFactory = getFactory();
			return xadesFactory.newSignatureProductionPlace(city,
					stateOrProvince,
					postalCode,
					countryName);
		} else {
			return null;
		}
	}


	/**
	 * @return null gdy polityka nie wymaga tego atrybutu
	 * @throws NoSuchMechanismException
	 * @throws ParserConfigurationException
	 */
	public static SignerRole createSignerRole(PolicyInfo policy, String role)
			throws NoSuchMechanismException, ParserConfigurationException, PKIException {
		if (policy.isSignedPropertyRequired(ObjectID.id_aa_ets_signerAttr)) {
			logger.debug("Tworzenie elementu podpisu: SignerRole");
			QualifyingPropertiesFactory xadesFactory = getFactory();
			List claimedRoles = new ArrayList();

			// The role text is wrapped as a DOM Text node of a throwaway document because a
			// claimed role takes XMLStructure content; Collections.nCopies(1, ...) yields an
			// immutable one-element list.
			final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			final Text roleText = document.createTextNode(role);
			List certRoles = Collections.nCopies(1, new DOMStructure(roleText));
			claimedRoles.add(xadesFactory.newClaimedRole(certRoles));
			// Only a claimed role is built; the certified-role argument is null.
			return xadesFactory.newSignerRole(claimedRoles, null);
		} else {
			return null;
		}
	}


	/**
	 * @param signerCertificate
	 * @return
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchMechanismException
	 * @throws ParserConfigurationException
	 * @throws PKIException
	 */
	public static SignedSignatureProperties createSignedSignatureProperties(
			SignProperties properties,
			PolicyInfo policy, String signatureId,
			X509Certificate signerCertificate)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchMechanismException, ParserConfigurationException, PKIException {

		logger.debug("Tworzenie elementu podpisu: SignedSignatureProperties");
		QualifyingPropertiesFactory xadesFactory = getFactory();

		SigningTime signingTime = null;
		// SigningTime is added only when the policy requires it; otherwise signingTime stays null.
		if (policy.isSignedPropertyRequired(ObjectID.signingTime)) {
			logger.debug("Tworzenie elementu podpisu: SigningTime");
			Date time;

			// The time source is a class named in CommonProperties, with a default provider class.
			// Its getTime is invoked with a null target, so it has to be a public static
			// no-argument method returning a Date.
			String signingTimeProviderClassName = CommonProperties.getInstance().getProperty(
					"pl.pelritec.procertum.xades.signingTimeProviderClass",
					"pl.pelritec.procertum.util.DefaultSigningTimeProvider");
			try {
				logger.debug("Używamy klasy: " + signingTimeProviderClassName + " udostępniającej beżący czas");
				Method getTimeMethod = Class.forName(signingTimeProviderClassName).getMethod("getTime");
				if (null == getTimeMethod) {
					throw new UniXAdESException(
							PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
							signingTimeProviderClassName);
				}
				// A null Date from the provider is reported with its own error code rather than
				// building a SigningTime without a value.
				time = (Date) getTimeMethod.invoke(null);
				if (null == time) {
					throw new UniXAdESException(
							PKIErrorCode.UNI_XADES_CAN_NOT_GET_SIGNING_TIME_FROM_PROVIDER_CLASS, signingTimeProviderClassName);
				}
			} catch (ClassNotFoundException e) {
				// A missing class has its own code; the other reflection failures all map to the
				// missing-method code, while an exception thrown inside getTime is unwrapped from
				// InvocationTargetException and wrapped as EXTERNAL_EXCEPTION.
				throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_EXIST_IN_CLASS_PATH,
						signingTimeProviderClassName);
			} catch (SecurityException e) {
				throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
						signingTimeProviderClassName);
			} catch (NoSuchMethodException e) {
				throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
						signingTimeProviderClassName);
			} catch (IllegalArgumentException e) {
				throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
						signingTimeProviderClassName);
			} catch (IllegalAccessException e) {
				throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
						signingTimeProviderClassName);
			} catch (InvocationTargetException e) {
				throw new PKIException(e.getCause(), PKIErrorCode.EXTERNAL_EXCEPTION);
			}
			signingTime = xadesFactory.newSigningTime(
					time
			);
		}

		// The remaining parts come from their own helpers, and each returns null when the policy
		// does not require it, so newSignedSignatureProperties receives null for every absent
		// property.
		SigningCertificate signingCertificate = createSigningCertificate(
				properties,
				policy,
				signerCertificate);

		// City, province, postal code and country are read from SignProperties keys without
		// defaults.
		SignatureProductionPlace signatureProductionPlace =
				createSignatureProductionPlace(policy,
						properties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.city"),
						properties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince"),
						properties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode"),
						properties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.countryName"));

		// Jesli nie wymagane spodziewana wartość null
		SignerRole signerRole =	createSignerRole(policy,
				properties.getProperty("pl.pelritec.procertum.sign.role", ""));

		// The Id uses the same suffix as the other elements of this signature.
		SignedSignatureProperties signedSignatureProperties = xadesFactory.newSignedSignatureProperties(
				signingTime,
				signingCertificate,
				null,
				signatureProductionPlace,
				signerRole,
				buildElementId("SignedSignatureProperties", signatureId));
		return signedSignatureProperties;
	}

	/**
	 *
	 * <p>Metoda tworzy strukturę danych na potrzeby implementacji właściwości
	 * dotyczącej formatu obiektu podpisanego, czyli informacji o formacie,
	 * w szczególności wskazującej element podpisywany</p>
	 *
	 * createDataObjectFormat("Mój dokument tekstowy", "application/pdf", "odnosnik_do_zasobu", null);
	 *
	 * <p>Zalecane jest, aby ta struktura zawierała
	 * deskryptor, a jeśli to niemożliwe, wówczas identyfikator typu MIME lub jego
	 * odpowiednik, umożliwiający łatwe określenie formatu obiektu podpisanego.</p>
	 *
	 * @param description
	 * @param MIMEType
	 * @param objectReference tu powinno wskazywać na Reference do danych, ktore maja byc podpisane
	 * @param objectIdentifier umieszczane w identifierze typu ObjectIdentifier
	 * @return
	 */
	public static DataObjectFormat createDataObjectFormat(
			String description, String MIMEType, String objectReference,
			ObjectIdentifier objectIdentifier) {
		logger.debug("Tworzenie elementu podpisu: DataObjectFormat");

		QualifyingPropertiesFactory xadesFactory = getFactory();

		// Encoding is always null here. objectReference is expected to be a '#' URI of the
		// Reference being described, the form createSignersDeclarationFormat builds.
		DataObjectFormat dataObjectFormat = xadesFactory.newDataObjectFormat(
				description,		// description
				objectIdentifier,	// objectIdentifier
				MIMEType,			// mimeType
				null,				// encoding
				objectReference
		);
		return dataObjectFormat;
	}

	/**
	 * Tworzy na podstawie podanych <code>DataObjectFormat</code>
	 * struktury <code>SignedDataObjectProperties</code>
	 * wraz z CommitmentTypeIndication okreslonymi w SignProperties
	 */
	public static SignedDataObjectProperties createSignedDataObjectProperties(
			SignProperties properties,
			List<DataObjectFormat> dataObjectFormats,
			String id) {
		logger.debug("Tworzenie elementu podpisu: SignedDataObjectProperties");

		QualifyingPropertiesFactory xadesFactory = getFactory();

		SignedDataObjectProperties signedDataObjectProperties;
		// The caller's format list is passed through, while the commitment type indications are
		// read from SignProperties on every call; the Id follows the shared suffix scheme.
		signedDataObjectProperties = xadesFactory.newSignedDataObjectProperties(
				dataObjectFormats,
				createCommitmentTypeIndications(properties),
				null,
				null,
				buildElementId("SignedDataObjectProperties", id)
		);

		return signedDataObjectProperties;
	}

	/**
	 * @return
	 */
	private static List<CommitmentTypeIndication> createCommitmentTypeIndications(SignProperties properties) {
		List<CommitmentTypeIndication> indications = new ArrayList<CommitmentTypeIndication>();
		// The property is a list of tokens split on spaces and commas: "PROOF_OF_ORIGIN,
		// PROOF_OF_RECEIPT" gives the two tokens PROOF_OF_ORIGIN and PROOF_OF_RECEIPT. A null or
		// blank value gives an empty list.
		String commitmentTypeProperty = properties.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null);
		if (StringUtils.isNotBlank(commitmentTypeProperty)) {
			String[] values = StringUtils.split(commitmentTypeProperty, " ,");
			QualifyingPropertiesFactory xadesFactory = getFactory();
			// The output follows the fixed order of these checks, not the order in the property; a
			// token listed twice is still emitted once, and unknown tokens are ignored.
			if (ArrayUtils.contains(values, "PROOF_OF_APPROVAL")) {
				ObjectIdentifier obId = xadesFactory.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval", null, null, null);
				CommitmentTypeIndication cti = xadesFactory.newCommitmentTypeIndication(obId, null, null);
				indications.add(cti);
			}
			if (ArrayUtils.contains(values, "PROOF_OF_CREATION")) {
				ObjectIdentifier obId = xadesFactory.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfCreation", null, null, null);
				CommitmentTypeIndication cti = xadesFactory.newCommitmentTypeIndication(obId, null, null);
				indications.add(cti);
			}
			if (ArrayUtils.contains(values, "PROOF_OF_DELIVERY")) {
				ObjectIdentifier obId = xadesFactory.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfDelivery", null, null, null);
				CommitmentTypeIndication cti = xadesFactory.newCommitmentTypeIndication(obId, null, null);
				indications.add(cti);
			}
			// The PROOF_OF_ORIGIN token maps to the ProofOfOrigin URI.
			if (ArrayUtils.contains(values, "PROOF_OF_ORIGIN")) {
				ObjectIdentifier obId = xadesFactory.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin", null, null, null);
				CommitmentTypeIndication cti = xadesFactory.newCommitmentTypeIndication(obId, null, null);
				indications.add(cti);
			}
			if (ArrayUtils.contains(values, "PROOF_OF_RECEIPT")) {
				ObjectIdentifier obId = xadesFactory.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfReceipt", null, null, null);
				CommitmentTypeIndication cti = xadesFactory.newCommitmentTypeIndication(obId, null, null);
				indications.add(cti);
			}
			if (ArrayUtils.contains(values, "PROOF_OF_SENDER")) {
				ObjectIdentifier obId = xadesFactory.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfSender", null, null, null);
				CommitmentTypeIndication cti = xadesFactory.newCommitmentTypeIndication(obId, null, null);
				indications.add(cti);
			}
		}
		return indications;
	}


	/**
	 * <p>Metoda tworzy strukturę <code>SignedProperties</code> na potrzeby implementacji
	 * podstawowych właściwości kwalifikujących sygnatury.</p>
	 *
	 * @param properties
	 * @param signerCertificate		- potrzebny do SigningCertificate
	 * @return
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws PKIException
	 */
	public static SignedProperties createSignedProperties(
			SignProperties properties,
			PolicyInfo policy,
			List<DataObjectFormat> dataObjectFormats, String signatureId,
			X509Certificate signerCertificate)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchMechanismException, ParserConfigurationException, PKIException {
		logger.debug("Tworzenie elementu podpisu: SignedProperties");

		QualifyingPropertiesFactory xadesFactory = getFactory();

		// Signature properties are built first, so signing-time or policy failures surface before
		// any data-object properties exist.
		SignedSignatureProperties signedSignatureProperties =
				createSignedSignatureProperties(
						properties, policy, signatureId, signerCertificate);
		SignedDataObjectProperties signedDataObjectProperties = null;
		{
			// Data-object properties are always built, whether or not dataObjectFormats has
			// entries.
			signedDataObjectProperties =
					createSignedDataObjectProperties(
							properties, dataObjectFormats, signatureId);
		}

		// This Id equals the target that createSignedInfo references for the same signatureId.
		SignedProperties signedProperties = xadesFactory.newSignedProperties(
				signedSignatureProperties,
				signedDataObjectProperties,
				buildElementId("SignedProperties", signatureId));
		return signedProperties;
	}

	/**
	 * @param properties
	 * @param certPath
	 * @param signerCertificate
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws CertificateException
	 * @throws PKIException
	 */
	public static CompleteCertificateRefs createCompleteCertificateRefs(
			BaseProperties properties,
			Collection<X509Certificate> certPath, X509Certificate signerCertificate, String suffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			CertificateException, PKIException {
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());


		List certIds = new ArrayList();

		String digestAlgorithmUri = getDigestAlgorithmUri(properties);

		for (X509Certificate x509Certificate : certPath) {

			// Na liscie referencji certyfikatow nie umieszczamy certyfikatu podpisujacego
			if (Arrays.equals(x509Certificate.getEncoded(), signerCertificate.getEncoded())) {
				continue;
			}
			// Each listed certificate goes through the critical-extension check; if that check
			// throws, no refs are built.
			CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(x509Certificate);
			// A new DigestMethod is made per certificate from the same configured URI.
			certIds.add(xadesFactory.newCertID(
					null,
					x509Certificate,
					xmlSignatureFactory.newDigestMethod(digestAlgorithmUri, null)));
		}

		CompleteCertificateRefs completeCertificateRefs = xadesFactory.newCompleteCertificateRefs(
				certIds, buildElementId("CompleteCertificateRefs", suffix));
		return completeCertificateRefs;
	}

	/**
	 * <p>Tworzy <code>CompleteRevocationRefs</code> na podstawie
	 * listy odpowiedzi OCSP i CRL.</p>
	 *
	 * @param crlList
	 * @param ocspList
	 * @return
	 * @throws CRLException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws PKIException
	 */
	public static CompleteRevocationRefs createCompleteRevocationRefs(
			BaseProperties properties,
			List<X509CRL> crlList,
			List<byte[]> ocspList, String suffix)
			throws CRLException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, PKIException {

		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

		List crlRefs = new ArrayList();

		String digestAlgorithmUri = getDigestAlgorithmUri(properties);

		// CRL refs are built first, then OCSP refs, each digested with the configured algorithm.
		// Both lists must be non-null, since their iterators are taken directly; empty lists give
		// empty ref lists.
		Iterator<X509CRL> iter = crlList.iterator();
		while (iter.hasNext()) {
			X509CRL x509CRL = iter.next();
			DigestMethod digestMethod =
					xmlSignatureFactory.newDigestMethod(digestAlgorithmUri, null);
			crlRefs.add(xadesFactory.newCRLRef(
					x509CRL,
					digestMethod,
					null));
		}

		List ocspRefs = new ArrayList();
		Iterator<byte[]> iterator = ocspList.iterator();
		while (iterator.hasNext()) {
			// OCSP responses are raw DER bytes and go to the factory unchanged.
			byte[] ocspResponse = iterator.next();
			DigestMethod digestMethod =
					xmlSignatureFactory.newDigestMethod(digestAlgorithmUri, null);
			ocspRefs.add(xadesFactory.newOCSPRef(
					ocspResponse,
					digestMethod,
					null));
		}

		CompleteRevocationRefs refs =
				xadesFactory.newCompleteRevocationRefs(
						crlRefs,
						ocspRefs,
						null,
						buildElementId("CompleteRevocationRefs", suffix));
		return refs;
	}

	/**
	 * <p>Metoda tworzy strukturę <code>CertificateValues</code>
	 * zawierającą certyfikaty z listy.</p>
	 *
	 * @param certList
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static CertificateValues createCertificateValues(
			List<X509Certificate> certList, String suffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

		List encapsulatedX509Certs = new ArrayList();

		// Certificates are embedded in list order; unlike createCompleteCertificateRefs the signer
		// is not filtered out, so the list is taken exactly as given.
		for (X509Certificate x509Certificate : certList) {
			encapsulatedX509Certs.add(
					xadesFactory.newEncapsulatedX509Certificate(
							x509Certificate,
							null,
							null));
		}

		CertificateValues certificateValues = xadesFactory.newCertificateValues(
				encapsulatedX509Certs,
				buildElementId("CertificateValues", suffix));
		return certificateValues;
	}

	/**
	 * Metoda tworzy <code>RevocationValues</code> z podanych list odpowiedzi
	 * OCSP i list CRL
	 *
	 * @param crlList
	 * @param ocspValues
	 * @return
	 * @throws CRLException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws PKIException
	 */
	public static RevocationValues createRevocationValues(
			List<X509CRL> crlList,
			List<byte[]> ocspValues, String suffix)
			throws CRLException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, PKIException {
		QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

		List<EncapsulatedCRLValue> encapsulatedCRLValues =
				new ArrayList<EncapsulatedCRLValue>();

		// CRLs and OCSP responses are embedded in their given order; both lists must be non-null,
		// since their iterators are taken directly.
		Iterator<X509CRL> iter = crlList.iterator();
		while (iter.hasNext()) {
			X509CRL x509CRL = iter.next();
			EncapsulatedCRLValue encapsulatedCRLValue = xadesFactory.newEncapsulatedCRLValue(
					x509CRL,
					null,
					null);
			encapsulatedCRLValues.add(encapsulatedCRLValue);
		}

		List<EncapsulatedOCSPValue> encapsulatedOCSPValues =
				new ArrayList<EncapsulatedOCSPValue>();
		Iterator<byte[]> iterator = ocspValues.iterator();
		while (iterator.hasNext()) {
			byte[] ocspResponse = iterator.next();
			EncapsulatedOCSPValue encapsulatedOCSPValue =
					xadesFactory.newEncapsulatedOCSPValue(
							ocspResponse, null, null);
			encapsulatedOCSPValues.add(encapsulatedOCSPValue);
		}

		RevocationValues revocationValues = xadesFactory.newRevocationValues(
				encapsulatedCRLValues,
				encapsulatedOCSPValues,
				null,
				buildElementId("RevocationValues", suffix));
		return revocationValues;
	}


	/**
	 * Tworzy znacznik RefsOnlyTimeStamp
	 *
	 * @param signature
	 * @param suffix
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static RefsOnlyTimeStamp createRefsOnlyTimeStamp(XAdESSignature signature, String suffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		// Builds only the empty time-stamp element, canonicalized with inclusive C14N with
		// comments and carrying a checksummed Id; the token is obtained later, when
		// addRefsOnlyTimeStamp appends the element with a processor in its context.
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
		CanonicalizationMethod canonicalizationMethod = xmlSignatureFactory.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null);
		RefsOnlyTimeStamp refsOnlyTimeStamp = xadesFactory.newRefsOnlyTimeStamp(null, canonicalizationMethod,
				buildElementId("RefsOnlyTimeStamp", suffix), null);
		return refsOnlyTimeStamp;
	}

	/**
	 * Utworzenie elementu SigAndRefsTimeStamp
	 *
	 * @param suffix
	 * @param signature
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static SigAndRefsTimeStamp createSigAndRefsTimeStamp(XAdESSignature signature, String suffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

		// Same shape as createRefsOnlyTimeStamp; addSigAndRefsTimeStamp appends this element and
		// obtains its token.
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

		CanonicalizationMethod canonicalizationMethod = xmlSignatureFactory.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null);
		SigAndRefsTimeStamp sigAndRefsTimeStamp = xadesFactory.newSigAndRefsTimeStamp(null, canonicalizationMethod,
				buildElementId("SigAndRefsTimeStamp", suffix), null);
		return sigAndRefsTimeStamp;
	}

	/**
	 * @param signature
	 * @param suffix
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static ArchiveTimeStamp createArchiveTimeStamp(XAdESSignature signature, String suffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		// Same shape again; addArchiveTimeStamp appends this element with a base URI and optional
		// dereferencer for outside data.
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
		CanonicalizationMethod canonicalizationMethod = xmlSignatureFactory.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null);
		ArchiveTimeStamp archiveTimeStamp = xadesFactory.newArchiveTimeStamp(null, canonicalizationMethod,
				buildElementId("ArchiveTimeStamp", suffix), null);
		return archiveTimeStamp;
	}


	/**
	 * Tworzy <code>UnsignedSignatureProperties</code>. Wszystkie skladowe
	 * sa obecnie puste, wiec zwracany jest <code>null</code>.
	 *
	 * @param policy
	 * @param certPath
	 * @param suffix
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public static UnsignedSignatureProperties createUnsignedSignatureProperties(
			PolicyInfo policy, CertificationPath certPath, String suffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		logger.debug("Tworzenie elementu podpisu: UnsignedSignatureProperties");

		QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
		List counterSignatures = null;
		List signatureTimeStamps = null;
		CompleteCertificateRefs completeCertificateRefs = null;
		CompleteRevocationRefs completeRevocationRefs = null;
		AttributeCertificateRefs attributeCertificateRefs = null;
		AttributeRevocationRefs attributeRevocationRefs = null;
		List sigAndRefsTimeStamp = null;
		CertificateValues certificateValues = null;
		RevocationValues revocationValues = null;
		AttrAuthoritiesCertValues attrAuthoritiesCertValues = null;
		AttributeRevocationValues attrRevValues = null;
		List archiveTimeStamps = null;

		// The guard keeps the factory from building an UnsignedSignatureProperties with no
		// children; the caller receives null instead.
		if (null == counterSignatures &&
				null == signatureTimeStamps &&
				null == completeCertificateRefs &&
				null == completeRevocationRefs &&
				null == attributeCertificateRefs &&
				null == attributeRevocationRefs &&
				null == sigAndRefsTimeStamp &&
				null == certificateValues &&
				null == revocationValues &&
				null == attrAuthoritiesCertValues &&
				null == attrRevValues &&
				null == archiveTimeStamps
		) {
			return null;
		}

		UnsignedSignatureProperties properties = null;
		properties = xadesFactory.newUnsignedSignatureProperties(
				counterSignatures,
				signatureTimeStamps,
				completeCertificateRefs,
				completeRevocationRefs,
				attributeCertificateRefs,
				attributeRevocationRefs,
				sigAndRefsTimeStamp,
				certificateValues,
				revocationValues,
				attrAuthoritiesCertValues,
				attrRevValues,
				archiveTimeStamps,
				buildElementId("UnsignedSignedProperties", suffix));
		return properties;
	}

	public static UnsignedProperties createUnsignedProperties(
			PolicyInfo policy, CertificationPath signerCertPath,
			String suffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		logger.debug("Tworzenie elementu podpisu: UnignedProperties");

		QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

		// The signature part is whatever createUnsignedSignatureProperties returns and the
		// data-object part is null, and the result still gets an Id from the shared suffix scheme.
		UnsignedSignatureProperties unsignedSignatureProperties =
				createUnsignedSignatureProperties(policy,
						signerCertPath, suffix);

		UnsignedDataObjectProperties unsignedDataObjectProperties = null;

		UnsignedProperties unsignedProperties = xadesFactory.newUnsignedProperties(
				unsignedSignatureProperties,
				unsignedDataObjectProperties,
				buildElementId("UnsignedProperties", suffix));
		return unsignedProperties;
	}


	/**
	 * Zwraca QualifyingProperties wygenerowane z ścieżki certyfikatów
	 * i uzytych parametrow.
	 *
	 * @param properties
	 * @param policy
	 * @param signerCertPath
	 * @param dataObjectFormats
	 * @param suffix
	 * @return
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws PKIException
	 * @throws NoSuchMechanismException
	 * @throws ParserConfigurationException
	 */
	public static QualifyingProperties createQualifyingProperties(
			SignProperties properties,
			PolicyInfo policy, CertificationPath signerCertPath,
			List<DataObjectFormat> dataObjectFormats, String suffix) throws InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, PKIException,
			NoSuchMechanismException,
			ParserConfigurationException {
		logger.debug("Tworzenie elementu podpisu: QualifyingProperties");

		QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

		// Unsigned properties are built before signed ones; neither depends on the other, so the
		// order only decides which failure surfaces first.
		UnsignedProperties unsignedProperties = createUnsignedProperties(policy, signerCertPath, suffix);

		// The path's target certificate is the one named in SigningCertificate.
		X509Certificate signerCertificate = signerCertPath.getTargetCertificate();

		SignedProperties signedProperties = createSignedProperties(properties,
				policy, dataObjectFormats, suffix, signerCertificate);

		// The target is "#" plus the checksummed "Signature" Id for the same suffix, so the
		// Signature element must get buildElementId("Signature", suffix) as its Id for the link to
		// hold.
		String signatureId = "#" + buildElementId("Signature", suffix);
		QualifyingProperties qualifyingProperties = xadesFactory.newQualifyingProperties(
				signedProperties,
				unsignedProperties,
				signatureId,
				buildElementId("QualifyingProperties", suffix));
		return qualifyingProperties;
	}


	/**
	 * Wczytuje dane podpisu ze strumienia.
	 *
	 * @param signatureIS Strumień wejściowy
	 * @throws UniXAdESException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws MarshalException
	 */
	public static Document parseSignature(InputStream signatureIS)
			throws MarshalException, ParserConfigurationException, SAXException, IOException, UniXAdESException {
		logger.debug("Parsowanie podpisu ze strumienia");

		// A null stream is rejected up front with IllegalArgumentException instead of being passed
		// to the parser.
		if (signatureIS == null) {
			throw new IllegalArgumentException("Parameter signature is null");
		}
		logger.debug("Rozpoczynanie parsowania dokumentu XML");
		// The returned DOM is what listSignatures, findSignatureById and unmarshalSignatures walk,
		// and what the add...TimeStamp methods change in place.
		Document doc = DOMUtils.parse(signatureIS);
		logger.debug("Koniec parsowania dokumentu XML");
		return doc;
	}


	/**
	 * Zapisuje podpis do strumienia wyjściowego
	 *
	 * @param doc Dokument XML
	 * @param os  Strumień wyjściowy
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	public static void writeSignature(Document doc, OutputStream os)
			throws ParserConfigurationException, TransformerException {
		logger.debug("Zapis podpisu do strumienia wyjściowego");

		// The whole document is written, not a single Signature element, so every signature and
		// any enveloped data go out together.
		DOMUtil.serializeNodeToStream(doc, os);
		logger.debug("Podpis został zapisany do strumienia wyjściowego");
	}


	public static List<SignatureNode> listSignatures(Document doc, boolean topLevelOnly) {
		List<SignatureNode> signatureNodes;
		// topLevelOnly picks the flat subtree walk (level 0 only); otherwise counter-signatures
		// follow their parents in pre-order with their levels.
		if (topLevelOnly) {
			signatureNodes = listTopLevelSignatures(doc.getDocumentElement());
		} else {
			signatureNodes = collectSignaturesAtLevel(doc.getDocumentElement(), 0);
		}
		return signatureNodes;
	}


	/**
	 * Wyszukuje element Signature o danym Id.
	 *
	 * @param id  Id szukanej sygnatury
	 * @param doc Dokument XML
	 * @return element Signature o danym id lub <code>null</code>
	 */
	public static SignatureNode findSignatureById(String id, Document doc) {

		logger.debug("Szukanie w dokumencie podpisu sygnatury id: {} w elemencie: {}", id, doc.getDocumentElement().getNodeName());
		// The search starts at the document element at level 0; a match found inside
		// counter-signatures comes back with a level above zero, which isNested reports.
		SignatureNode signatureNode = findSignatureElementById(id, doc.getDocumentElement(), 0);

		return signatureNode;
	}


	/**
	 * Odmarszalowuje sygnatury znalezione w dokumencie
	 *
	 * @param doc
	 * @param topLevelOnly
	 * @return
	 * @throws MarshalException
	 */
	public static List<XAdESSignature> unmarshalSignatures(Document doc, boolean topLevelOnly)
			throws MarshalException {

		List<XAdESSignature> xadesSignatures = new ArrayList<XAdESSignature>();
		List<SignatureUtil.SignatureNode> signatureNodes;
		if (topLevelOnly) {
			signatureNodes = listTopLevelSignatures(doc.getDocumentElement());
		} else {
			signatureNodes = collectSignaturesAtLevel(doc.getDocumentElement(), 0);
		}
		for (SignatureUtil.SignatureNode sigNode : signatureNodes) {
			// Each Signature, nested or not, gets its own context rooted at its element; the key
			// selector is only there so a context can be built, as unmarshalling does not
			// validate.
			final DOMValidateContext valContext = new DOMValidateContext(
					new KeySelectorImpl(), sigNode.getElement());
			// With reference caching off, the unmarshalled references keep no dereferenced data.
			valContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
			valContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "");
			valContext.setDefaultNamespacePrefix("");
			XMLSignatureFactory sigFactory =
					XMLSignatureFactory.getInstance("DOM", new XSecProvider());
			// The cast requires the factory to return a XAdESSignature for every Signature found,
			// counter-signatures included.
			XAdESSignature xadesSignature =
					(XAdESSignature) sigFactory.unmarshalXMLSignature(valContext);
			xadesSignatures.add(xadesSignature);
		}

		return xadesSignatures;
	}

	/**
	 * Szuka w podanej liście podpisów sygnatury
	 * z danym id. Sprawdza także zapisane w kolekcji
	 * countersignature.
	 *
	 * @param xadesSignatures
	 * @param id
	 * @return <code>XAdESSignature</code> lub <code>null</code> jeśli nie znaleziono sygnatury
	 */
	public static XAdESSignature findSignatureInList(List<XAdESSignature> xadesSignatures, String id) {
		for (XAdESSignature xadesSignature : xadesSignatures) {
			// For each entry in list order its own Id is tested first, then its counter-signature
			// tree depth first, before the next entry; the first match wins and null means none.
			if (null != xadesSignature.getId() && xadesSignature.getId().equals(id)) {
				return xadesSignature;
			}
			XAdESSignature countersig = findCounterSignatureById(xadesSignature, id);
			if (null != countersig) {
				return countersig;
			}
		}
		return null;
	}


	/**
	 * Wyszukuje wartości atrybutu niepodpisanego o danym Id z xadesSignature
	 *
	 * @param xadesSignature
	 * @param id
	 * @return
	 */
	public static List getUnsignedPropertyValues(XAdESSignature xadesSignature, iaik.asn1.ObjectID id) {
		// The result is never null: a missing layer, or an id not handled below, gives an empty
		// list, which hasUnsignedProperty relies on.
		List<Object> values = new ArrayList<Object>();
		QualifyingProperties qualifyingProperties = xadesSignature.getQualifyingProperties();
		if (null == qualifyingProperties) {
			return values;
		}
		UnsignedProperties unsignedProperties =
				qualifyingProperties.getUnsignedProperties();
		if (null == unsignedProperties) {
			return values;
		}
		UnsignedSignatureProperties unsignedSignatureProperties =
				unsignedProperties.getUnsignedSignatureProperties();
		if (null == unsignedSignatureProperties) {
			return values;
		}

		// W kilku przypadkach należy posortować kolekcję po czasie
		// wystawienia obiektu
		if (id.equals(ObjectID.countersignature)) {
			// Counter-signatures keep document order; they are not sorted.
			List<CounterSignature> counterSignatures = unsignedSignatureProperties.getCounterSignatures();
			if (null != counterSignatures) {
				for (CounterSignature counterSignature : counterSignatures) {
					values.add(counterSignature);
				}
			}
		} else if (id.equals(ObjectID.timeStampToken)) {
			List<SignatureTimeStamp> signatureTimeStamps = unsignedSignatureProperties.getSignatureTimeStamps();
			if (null != signatureTimeStamps) {
				for (SignatureTimeStamp signTS : signatureTimeStamps) {
					values.add(signTS);
				}
				// Time-stamps are sorted ascending by token time: tokens at 12:05, 11:00 and 11:30
				// come back as 11:00, 11:30, 12:05. The comparator reads
				// getTimeStampToken().getTime() directly, so each stamp must carry a token with a
				// time.
				Collections.sort(values, new Comparator<Object>() {
					public int compare(Object o1, Object o2) {
						Date time1 = ((SignatureTimeStamp) o1).getTimeStampToken().getTime();
						Date time2 = ((SignatureTimeStamp) o2).getTimeStampToken().getTime();
						return time1.compareTo(time2);
					}
				});
			}
		} else if (id.equals(ObjectID.id_aa_ets_certificaterefs)) {
			// Single-valued properties give a list of zero or one element.
			CompleteCertificateRefs refs = unsignedSignatureProperties.getCompleteCertificateRefs();
			if (null != refs) {
				values.add(refs);
			}
		} else if (id.equals(ObjectID.id_aa_ets_revocationRefs)) {
			CompleteRevocationRefs refs = unsignedSignatureProperties.getCompleteRevocationRefs();
			if (null != refs) {
				values.add(refs);
			}
		} else if (id.equals(ObjectID.id_aa_ets_certValues)) {
			CertificateValues certVals = unsignedSignatureProperties.getCertificateValues();
			if (null != certVals) {
				values.add(certVals);
			}
		} else if (id.equals(ObjectID.id_aa_ets_revocationValues)) {
			RevocationValues revocationVals = unsignedSignatureProperties.getRevocationValues();
			if (null != revocationVals) {
				values.add(revocationVals);
			}
		} else if (id.equals(ObjectID.id_aa_ets_attrCertificateRefs)) {
			AttributeCertificateRefs refs = unsignedSignatureProperties.getAttributeCertificateRefs();
			if (null != refs) {
				values.add(refs);
			}
		} else if (id.equals(ObjectID.id_aa_ets_attrRevocationRefs)) {
			AttributeRevocationRefs refs = unsignedSignatureProperties.getAttributeRevocationRefs();
			if (null != refs) {
				values.add(refs);
			}
		} else if (id.equals(ObjectID.id_aa_ets_escTimeStamp)) {

			// The refs time-stamps list holds both kinds; instanceof keeps only
			// SigAndRefsTimeStamp for the ESC id, while the next branch keeps only
			// RefsOnlyTimeStamp for the cert/CRL id, and both are sorted by the same ascending
			// rule.
			List<XAdESTimeStamp> refsTimeStamps = unsignedSignatureProperties.getRefsTimeStamps();
			if (null != refsTimeStamps) {
				for (Object o : refsTimeStamps) {
					if (o instanceof SigAndRefsTimeStamp) {
						values.add((SigAndRefsTimeStamp) o);
					}
				}
				Collections.sort(values, new Comparator<Object>() {
					public int compare(Object o1, Object o2) {
						Date time1 = ((XAdESTimeStamp) o1).getTimeStampToken().getTime();
						Date time2 = ((XAdESTimeStamp) o2).getTimeStampToken().getTime();
						return time1.compareTo(time2);
					}
				});
			}
		} else if (id.equals(ObjectID.id_aa_ets_certCRLTimestamp)) {
			List<XAdESTimeStamp> refsTimeStamps = unsignedSignatureProperties.getRefsTimeStamps();
			if (null != refsTimeStamps) {
				for (Object o : refsTimeStamps) {
					if (o instanceof RefsOnlyTimeStamp) {
						values.add((RefsOnlyTimeStamp) o);
					}
				}
				Collections.sort(values, new Comparator<Object>() {
					public int compare(Object o1, Object o2) {
						Date time1 = ((XAdESTimeStamp) o1).getTimeStampToken().getTime();
						Date time2 = ((XAdESTimeStamp) o2).getTimeStampToken().getTime();
						return time1.compareTo(time2);
					}
				});
			}
		} else if (id.equals(ObjectID.id_aa_ets_archiveTimestamp)) {
			// Archive time-stamps are sorted by the same ascending token-time rule, so the first
			// entry is the earliest.
			List<ArchiveTimeStamp> archiveTimeStamps = unsignedSignatureProperties.getArchiveTimeStamps();
			if (null != archiveTimeStamps) {
				for (Object o : archiveTimeStamps) {
					values.add((ArchiveTimeStamp) o);
				}
				Collections.sort(values, new Comparator<Object>() {
					public int compare(Object o1, Object o2) {
						Date time1 = ((ArchiveTimeStamp) o1).getTimeStampToken().getTime();
						Date time2 = ((ArchiveTimeStamp) o2).getTimeStampToken().getTime();
						return time1.compareTo(time2);
					}
				});
			}
		}
		return values;
	}

	/**
	 * Zwraca wartość atrybutu
	 * typu 'signed' podpisu o wskazanym Id.
	 *
	 * @param xadesSignature
	 * @param id
	 * @return Wartość atrybutu lub <code>null</code> jeśli takiego nie ma
	 */
	public static Object getSignedPropertyValue(XAdESSignature xadesSignature, iaik.asn1.ObjectID id) {
		QualifyingProperties qualifyingProperties = xadesSignature.getQualifyingProperties();
		if (null == qualifyingProperties) {
			return null;
		}
		SignedProperties signedProperties = qualifyingProperties.getSignedProperties();
		if (null == signedProperties) {
			return null;
		}
		SignedSignatureProperties signedSignatureProperties = signedProperties.getSignedSignatureProperties();
		if (null == signedSignatureProperties) {
			return null;
		}
		// Only signingTime, signingCertificate and policyId are recognised; any other id returns
		// null, so hasSignedProperty reports false for it even when such a property exists.
		if (id.equals(ObjectID.signingTime)) {
			return signedSignatureProperties.getSigningTime();
		} else if (id.equals(ObjectID.signingCertificate)) {
			return signedSignatureProperties.getSigningCertificate();
		} else if (id.equals(ObjectID.policyId)) {
			return signedSignatureProperties.getSignaturePolicyIdentifier();
		}
		return null;
	}


	/**
	 * Zwraca listę elementów danego typu
	 * w SignedDataObjectProperties
	 *
	 * @param xadesSignature
	 * @param type
	 * @return Lista elementów danego typu
	 */
	public static List<XMLStructure> getSignedDataObjectElements(XAdESSignature xadesSignature, String type) {
		QualifyingProperties qualifyingProperties = xadesSignature.getQualifyingProperties();
		if (null == qualifyingProperties) {
			return null;
		}
		SignedProperties signedProperties = qualifyingProperties.getSignedProperties();
		if (null == signedProperties) {
			return null;
		}
		SignedDataObjectProperties signedDataObjectProperties = signedProperties.getSignedDataObjectProperties();
		if (null == signedDataObjectProperties) {
			return null;
		}
		// Only the "dataObjectFormat" type is supported; other strings and missing layers return
		// null rather than an empty list, and type must not be null.
		if (type.equals("dataObjectFormat")) {
			return signedDataObjectProperties.getDataObjectFormats();
		}
		return null;
	}

	/**
	 * <p>Metoda wykonuje głęboką kopię listy formatów
	 * z podpisu.</p>
	 *
	 * @param xadesSignature
	 * @return
	 */
	public static List<DataObjectFormat> copyDataObjectFormats(XAdESSignature xadesSignature) {
		List<DataObjectFormat> dataObjectFormatsList = new ArrayList<DataObjectFormat>();
		List<XMLStructure> objectFormats = getSignedDataObjectElements(xadesSignature, "dataObjectFormat");
		// A signature without data object formats yields an empty list, since the null from
		// getSignedDataObjectElements produces no copies.
		if (null != objectFormats) {
			QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
			for (Object o : objectFormats) {
				DataObjectFormat dataObjectFormat = (DataObjectFormat) o;
				// Each format is rebuilt through the factory from its getters, so the copies are
				// new DataObjectFormat objects; the ObjectIdentifier instance is passed on as is,
				// and each format must have an object reference, whose URI is read.
				dataObjectFormat = xadesFactory.newDataObjectFormat(
						dataObjectFormat.getDescription(),		// description
						dataObjectFormat.getObjectIdentifier(),	// objectIdentifier
						dataObjectFormat.getMIMEType(),			// mimeType
						dataObjectFormat.getEncoding(),			// encoding
						dataObjectFormat.getObjectReference().getURI()
				);
				dataObjectFormatsList.add(dataObjectFormat);
			}
		}
		return dataObjectFormatsList;
	}

	/**
	 * Zwraca niepuste wlasciwosci z SignedSignatureProperties podpisu
	 *
	 * @param xadesSignature
	 * @return
	 */
	public static List<Object> getSignedPropertyObjects(XAdESSignature xadesSignature) {
		if (null == xadesSignature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		List<Object> properties = new ArrayList<Object>();
		QualifyingProperties qual = xadesSignature.getQualifyingProperties();
		SignedProperties signed;
		if (null != qual) {
			signed = qual.getSignedProperties();
			if (null != signed) {
				SignedSignatureProperties signedProps = signed.getSignedSignatureProperties();
				if (null != signedProps) {
					// Five getters are read in a fixed order; absent properties come back as null
					// and are removed afterwards.
					properties.add(signedProps.getSignaturePolicyIdentifier());
					properties.add(signedProps.getSignatureProductionPlace());
					properties.add(signedProps.getSignerRole());
					properties.add(signedProps.getSigningCertificate());
					properties.add(signedProps.getSigningTime());
				}
			}
		}
		while (properties.remove(null)) ;
		// The loop above calls remove(null) until it returns false, dropping every null entry:
		// [policy, null, null, cert, time] becomes [policy, cert, time].
		return properties;
	}


	/**
	 * Flattens the list-valued parts of SignedDataObjectProperties into one list, in the order
	 * all-data-objects time-stamps, commitment type indications, data object formats, individual
	 * data-object time-stamps; missing parts add nothing and a null signature is rejected.
	 */
	public static List<Object> getSignedDataObjectPropertyObjects(XAdESSignature xadesSignature) {
		if (null == xadesSignature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		List<Object> properties = new ArrayList<Object>();
		QualifyingProperties qual = xadesSignature.getQualifyingProperties();
		SignedProperties signed;
		if (null != qual) {
			signed = qual.getSignedProperties();
			if (null != signed) {
				SignedDataObjectProperties signedDataObjectProperties = signed.getSignedDataObjectProperties();
				if (null != signedDataObjectProperties) {
					List<?> loc;
					if (null != (loc = signedDataObjectProperties.getAllDataObjectsTimeStamps())) {
						properties.addAll(loc);
					}
					List<?> ctiLoc;
					if (null != (ctiLoc = signedDataObjectProperties.getCommitmentTypeIndications())) {
						properties.addAll(ctiLoc);
					}
					List<?> dofLoc;
					if (null != (dofLoc = signedDataObjectProperties.getDataObjectFormats())) {
						properties.addAll(dofLoc);
					}
					List<?> idofLoc;
					if (null != (idofLoc = signedDataObjectProperties.getIndividualDataObjectsTimeStamps())) {
						properties.addAll(idofLoc);
					}
				}
			}
		}
		while (properties.remove(null)) ;
		return properties;
	}

	/**
	 * Zwraca niepuste wlasciwosci z UnsignedDataObjectProperties podpisu
	 *
	 * @param xadesSignature
	 * @return
	 */
	public static List<Object> getUnsignedDataObjectPropertyObjects(XAdESSignature xadesSignature) {
		if (null == xadesSignature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		List<Object> properties = new ArrayList<Object>();
		QualifyingProperties qual = xadesSignature.getQualifyingProperties();
		UnsignedProperties uns;
		if (null != qual) {
			uns = qual.getUnsignedProperties();
			if (null != uns) {
				UnsignedDataObjectProperties uudo = uns.getUnsignedDataObjectProperties();
				List<?> qudo;
				// Both the container and its inner list may be null; in either case nothing is
				// added.
				if (uudo != null && null != (qudo = uudo.getUnsignedDataObjectProperties())) {
					properties.addAll(qudo);
				}
			}
		}
		while (properties.remove(null)) ;
		return properties;
	}

	/**
	 * Zwraca niepuste wlasciwosci z UnsignedSignatureProperties podpisu
	 *
	 * @param xadesSignature
	 * @return
	 */
	public static List<Object> getUnsignedSignaturePropertyObjects(XAdESSignature xadesSignature) {
		if (null == xadesSignature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		List<Object> properties = new ArrayList<Object>();
		QualifyingProperties qual = xadesSignature.getQualifyingProperties();
		UnsignedProperties uns;
		if (null != qual) {
			uns = qual.getUnsignedProperties();
			if (null != uns) {
				UnsignedSignatureProperties uuo = uns.getUnsignedSignatureProperties();
				List<?> loc;
				if (null != uuo) {
					// Result order: archive time-stamps, then seven single-valued refs and values
					// containers, counter-signatures, refs time-stamps of both kinds, revocation
					// values and signature time-stamps; unlike getUnsignedPropertyValues nothing
					// is sorted.
					if (null != (loc = uuo.getArchiveTimeStamps())) {
						properties.addAll(loc);
					}
					AttrAuthoritiesCertValues attrAuthoritiesCertValues;
					if (null != (attrAuthoritiesCertValues = uuo.getAttrAuthoritiesCertValues())) {
						properties.add(attrAuthoritiesCertValues);
					}
					AttributeCertificateRefs attributeCertificateRefs;
					if (null != (attributeCertificateRefs = uuo.getAttributeCertificateRefs())) {
						properties.add(attributeCertificateRefs);
					}
					AttributeRevocationRefs attributeRevocationRefs;
					if (null != (attributeRevocationRefs = uuo.getAttributeRevocationRefs())) {
						properties.add(attributeRevocationRefs);
					}
					AttributeRevocationValues attributeRevocationValues;
					if (null != (attributeRevocationValues = uuo.getAttributeRevocationValues())) {
						properties.add(attributeRevocationValues);
					}
					CertificateValues certificateValues;
					if (null != (certificateValues = uuo.getCertificateValues())) {
						properties.add(certificateValues);
					}
					CompleteCertificateRefs completeCertificateRefs;
					if (null != (completeCertificateRefs = uuo.getCompleteCertificateRefs())) {
						properties.add(completeCertificateRefs);
					}
					CompleteRevocationRefs completeRevocationRefs;
					if (null != (completeRevocationRefs = uuo.getCompleteRevocationRefs())) {
						properties.add(completeRevocationRefs);
					}
					if (null != (loc = uuo.getCounterSignatures())) {
						properties.addAll(loc);
					}
					if (null != (loc = uuo.getRefsTimeStamps())) {
						properties.addAll(loc);
					}
					RevocationValues revocationValues;
					if (null != (revocationValues = uuo.getRevocationValues())) {
						properties.add(revocationValues);
					}
					if (null != (loc = uuo.getSignatureTimeStamps())) {
						properties.addAll(loc);
					}
				}
			}
		}
		while (properties.remove(null)) ;
		return properties;
	}

	/**
	 * <p>Metoda sprawdza czy w podpisie xadesSignature dany
	 * wskazywany identyfikatorem atrybut jest obecny.</p>
	 *
	 * <p>Tylko dla podpisów XAdES.</p>
	 *
	 * @param xadesSignature
	 * @param id
	 * @return <code>true</code> jeśli obiekt jest w podpisie
	 */
	public static boolean hasSignedProperty(XAdESSignature xadesSignature, iaik.asn1.ObjectID id) {
		// True only for the three ids getSignedPropertyValue recognises, and only when that
		// property is present.
		return getSignedPropertyValue(xadesSignature, id) != null;
	}


	/**
	 * <p>Metoda sprawdza czy w podpisie xadesSignature dany
	 * wskazywany id atrybut niepodpisywany występuje.</p>
	 *
	 * @param xadesSignature
	 * @param id
	 * @return
	 */
	public static boolean hasUnsignedProperty(XAdESSignature xadesSignature, iaik.asn1.ObjectID id) {
		// Relies on getUnsignedPropertyValues never returning null; unknown ids give false.
		return (getUnsignedPropertyValues(xadesSignature, id).size() > 0);
	}


	/**
	 * Zwraca najwczesniejszy atrybut <code>ArchiveTimestamp</code>
	 *
	 * @param xadesSignature
	 * @return
	 */
	public static ArchiveTimeStamp getEarliestArchiveTimeStamp(XAdESSignature xadesSignature) {
		// The strict greater-than keeps the earlier-listed of two stamps with equal times; with no
		// archive time-stamps the result is null.
		List<ArchiveTimeStamp> archiveTimeStamps = getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_archiveTimestamp);
		ArchiveTimeStamp earliestTimeStamp = null;
		for (ArchiveTimeStamp ats : archiveTimeStamps) {
			if (null == earliestTimeStamp) {
				earliestTimeStamp = ats;
			} else if (earliestTimeStamp.getTimeStampToken().getTime().
					compareTo(ats.getTimeStampToken().getTime()) > 0) {
				earliestTimeStamp = ats;
			}
		}
		return earliestTimeStamp;
	}

	/**
	 * Zwraca jedyny znacznik RefsOnlyTimeStamp podpisu
	 *
	 * @return
	 */
	public static RefsOnlyTimeStamp getRefsOnlyTimeStamp(XAdESSignature xadesSignature) {
		@SuppressWarnings("rawtypes")
		List refsOnlyTimeStamps = getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_certCRLTimestamp);
		if (null == refsOnlyTimeStamps) {
			return null;
		} else if (refsOnlyTimeStamps.size() > 1) {
			throw new RuntimeException("Podpisy z wieloma znacznikami czasu "
					+ "'id_aa_ets_certCRLTimestamp' nie są aktualnie obsługiwane");
		}
		RefsOnlyTimeStamp earliestTimeStamp = null;
		for (Object postats : refsOnlyTimeStamps) {
			RefsOnlyTimeStamp ots = (RefsOnlyTimeStamp) postats;
			if (null == earliestTimeStamp) {
				earliestTimeStamp = ots;
			} else if (earliestTimeStamp.getTimeStampToken().getTime().
					compareTo(ots.getTimeStampToken().getTime()) > 0) {
				earliestTimeStamp = ots;
			}
		}
		return earliestTimeStamp;
	}

	/**
	 * Zwraca jedyny znacznik SigAndRefsTimeStamp podpisu
	 *
	 * @return
	 */
	public static SigAndRefsTimeStamp getSigAndRefsTimeStamp(XAdESSignature xadesSignature) {
		@SuppressWarnings("rawtypes")
		List sigandrefsTimeStamps = getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_escTimeStamp);
		if (null == sigandrefsTimeStamps) {
			return null;
		} else if (sigandrefsTimeStamps.size() > 1) {
			throw new RuntimeException("Podpisy z wieloma znacznikami czasu "
					+ "'id_aa_ets_escTimeStamp' nie są aktualnie obsługiwane");
		}
		SigAndRefsTimeStamp earliestTimeStamp = null;
		for (Object postats : sigandrefsTimeStamps) {
			SigAndRefsTimeStamp ots = (SigAndRefsTimeStamp) postats;
			if (null == earliestTimeStamp) {
				earliestTimeStamp = ots;
			} else if (earliestTimeStamp.getTimeStampToken().getTime().
					compareTo(ots.getTimeStampToken().getTime()) > 0) {
				earliestTimeStamp = ots;
			}
		}
		return earliestTimeStamp;
	}


	/**
	 * Podobnie jak wyżej.
	 * Obslugiwany jest tylko podpis z jednym znacznikiem czasu.
	 *
	 * @return
	 */
	public static SignatureTimeStamp getSignatureTimeStamp(XAdESSignature xadesSignature) {
		@SuppressWarnings("rawtypes")
		List signatureTimeStamps = getUnsignedPropertyValues(xadesSignature, ObjectID.timeStampToken);
		if (null == signatureTimeStamps) {
			return null;
		} else if (signatureTimeStamps.size() > 1) {
			throw new RuntimeException("Podpisy z wieloma znacznikami czasu "
					+ "nie są aktualnie obsługiwane");
		}
		SignatureTimeStamp earliestTimeStamp = null;
		for (Object postats : signatureTimeStamps) {
			SignatureTimeStamp ats = (SignatureTimeStamp) postats;
			if (null == earliestTimeStamp) {
				earliestTimeStamp = ats;
			} else if (earliestTimeStamp.getTimeStampToken().getTime().
					compareTo(ats.getTimeStampToken().getTime()) > 0) {
				earliestTimeStamp = ats;
			}
		}
		return earliestTimeStamp;
	}

	/**
	 * Zwraca czas najwczesniejszego znacznika czasu podpisu
	 *
	 * @param xadesSignature
	 * @return
	 */
	public static Date getEarliestSignatureTimeStampTime(XAdESSignature xadesSignature) {
		@SuppressWarnings("rawtypes")
		List signatureTimeStamps = getUnsignedPropertyValues(xadesSignature, ObjectID.timeStampToken);

		Date earliestTimeStampTime = null;
		// Unlike getSignatureTimeStamp this accepts any number of stamps and returns the smallest
		// token time, or null when there are none; stamps at 10:00 and 09:30 give 09:30.
		for (Object postats : signatureTimeStamps) {
			SignatureTimeStamp ats = (SignatureTimeStamp) postats;
			if (null == earliestTimeStampTime) {
				earliestTimeStampTime = ats.getTimeStampToken().getTime();
			} else if (earliestTimeStampTime.after(ats.getTimeStampToken().getTime())) {
				earliestTimeStampTime = ats.getTimeStampToken().getTime();
			}
		}
		return earliestTimeStampTime;
	}

	/**
	 * Dodaje znacznik czasu do podpisu.
	 *
	 * @param doc                Dokument XML zawierający podpis
	 * @param xadesSignature     Sygnatura XAdES, do której zostanie dodany atrybut
	 * @param signatureId        Sufiks Id tworzonego znacznika
	 * @param xmlSignaturePolicy
	 * @param checkPolicy
	 * @param p                  Parametry potrzebne do wygenerowania żądania
	 * @return dodany znacznik czasu
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws XPathExpressionException
	 * @throws UniTSTException
	 * @throws PKIException
	 */
	public static SignatureTimeStamp addSignatureTimeStamp(Document doc,
														   XAdESSignature xadesSignature,
														   String signatureId,
														   XMLSignaturePolicy xmlSignaturePolicy,
														   boolean checkPolicy, BaseProperties p)
			throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException,
			XPathExpressionException,
			UniTSTException, PKIException {
		logger.debug("Dodawanie znacznika czasu do sygnatury id: " + xadesSignature.getId());

		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

		// The processor holds the time-stamp client, the policy and the properties. It is put into
		// the context under the library's time-stamp processor key, and the error it records is
		// read back through getLastError after the append.
		UniTST ts = UniTSTFactory.getInstance();
		TimeStampRequestProcessor processor;
		processor = new TimeStampRequestProcessor(ts, xmlSignaturePolicy, checkPolicy, p);

		// This stamp uses inclusive C14N without comments, and its Id is "SignatureTimeStamp" plus
		// signatureId without a buildElementId checksum, unlike the refs and archive stamps.
		CanonicalizationMethod canonicalizationMethod =
				xmlSignatureFactory.newCanonicalizationMethod(
						"http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (C14NMethodParameterSpec) null);

		SignatureTimeStamp signatureTimeStamp =
				xadesFactory.newSignatureTimeStamp(
						null, canonicalizationMethod, "SignatureTimeStamp" + signatureId, null);

		DOMExtensionContext timeStampContext =
				new DOMExtensionContext();
		// Reference caching is off and the ds and xades prefixes are fixed for the elements the
		// library writes.
		timeStampContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
		timeStampContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
		timeStampContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
		timeStampContext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", processor);

		// Every element with an Id attribute is registered as an ID, so same-document "#Id"
		// references resolve; a parsed DOM treats Id as an ordinary attribute until it is
		// registered this way.
		NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
				"//*", doc, XPathConstants.NODESET);
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) nl.item(i);
				if (element.hasAttribute("Id")) {
					timeStampContext.setIdAttributeNS(element, null, "Id");
				}
			}
		}

		// Any Throwable from the library is caught. If the processor recorded an error, its cause
		// is rethrown in place of the library exception. Otherwise runtime exceptions and errors
		// are propagated, and checked exceptions are wrapped as EXTERNAL_EXCEPTION.
		try {
			// The stamp is appended to the signature's unsigned properties, which changes the DOM
			// in place.
			xadesSignature.appendSignatureTimeStamp(signatureTimeStamp,
					timeStampContext);
		} catch (Throwable e) {
			if (processor.getLastError() != null) {
				Throwable cause = processor.getLastError().getCause();
				if (cause == null) {
					throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addTimeStamp");
				}
				if (cause instanceof UniTSTException) {
					throw (UniTSTException) cause;
				}
				if (cause instanceof PKIException) {
					throw (PKIException) cause;
				}
				throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else if (e instanceof Error) {
				throw (Error) e;
			} else {
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
		}

		// Even after a normal return, an error recorded by the processor fails the call with the
		// same mapping: a null cause gives UNEXPECTED_EXCEPTION, UniTSTException and PKIException
		// are rethrown as they are, and any other cause is wrapped as EXTERNAL_EXCEPTION.
		if (processor.getLastError() != null) {
			Throwable cause = processor.getLastError().getCause();
			if (cause == null) {
				throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addTimeStamp");
			}
			if (cause instanceof UniTSTException) {
				throw (UniTSTException) cause;
			}
			if (cause instanceof PKIException) {
				throw (PKIException) cause;
			}
			throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
		}
		logger.debug("Dodawanie znacznika czasu do sygnatury id: " + xadesSignature.getId() + " zakończone");
		// The returned object is the same instance that was appended to the signature.
		return signatureTimeStamp;
	}


	/**
	 * Dodaje znacznik czasu typ RefsOnlyTimeStamp (aa_ets_certCRLTimestamp)
	 * do podpisu.
	 *
	 * @param doc                Dokument XML zawierający podpis
	 * @param xadesSignature     Sygnatura XAdES, do której zostanie dodany atrybut
	 * @param signatureId        Sufiks Id tworzonego znacznika
	 * @param xmlSignaturePolicy
	 * @param checkPolicy
	 * @param p                  właściwości
	 */
	public static void addRefsOnlyTimeStamp(Document doc,
											XAdESSignature xadesSignature,
											String signatureId,
											XMLSignaturePolicy xmlSignaturePolicy,
											boolean checkPolicy,
											BaseProperties p)
			throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException,
			XPathExpressionException,
			UniTSTException, PKIException {

		logger.debug("Dodawanie atrybutu RefsOnlyTimeStamp do sygnatury id: " + xadesSignature.getId());

		UniTST ts = UniTSTFactory.getInstance();
		TimeStampRequestProcessor processor;
		processor = new TimeStampRequestProcessor(ts, xmlSignaturePolicy, checkPolicy, p);

		// The element comes from createRefsOnlyTimeStamp, so its Id carries the checksum.
		RefsOnlyTimeStamp refsOnlyTimeStamp = createRefsOnlyTimeStamp(xadesSignature, signatureId);

		DOMExtensionContext refsOnlyTimeStampContext =
				new DOMExtensionContext();
		// This context turns reference caching on, while the signature, SigAndRefs and archive
		// contexts turn it off.
		refsOnlyTimeStampContext.setProperty("javax.xml.crypto.dsig.cacheReference", true);
		refsOnlyTimeStampContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
		refsOnlyTimeStampContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
		refsOnlyTimeStampContext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", processor);


		// The same Id registration as in addSignatureTimeStamp, so references inside the signature
		// resolve while the stamp's input is computed.
		NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
				"//*", doc, XPathConstants.NODESET);
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) nl.item(i);
				if (element.hasAttribute("Id")) {
					refsOnlyTimeStampContext.setIdAttributeNS(element, null, "Id");
				}
			}
		}

		try {
			// RefsOnlyTimeStamp and SigAndRefsTimeStamp both go through
			// appendValidationRefsTimeStamp.
			xadesSignature.appendValidationRefsTimeStamp(refsOnlyTimeStamp,
					refsOnlyTimeStampContext);
		} catch (Throwable e) {
			// The error mapping matches addSignatureTimeStamp; the UNEXPECTED_EXCEPTION message
			// names this method.
			if (processor.getLastError() != null) {
				Throwable cause = processor.getLastError().getCause();
				if (cause == null) {
					throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addRefsOnlyTimeStamp");
				}
				if (cause instanceof UniTSTException) {
					throw (UniTSTException) cause;
				}
				if (cause instanceof PKIException) {
					throw (PKIException) cause;
				}
				throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else if (e instanceof Error) {
				throw (Error) e;
			} else {
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
		}

		// A processor error recorded without an exception from the library still fails the call.
		if (processor.getLastError() != null) {
			Throwable cause = processor.getLastError().getCause();
			if (cause == null) {
				throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addRefsOnlyTimeStamp");
			}
			if (cause instanceof UniTSTException) {
				throw (UniTSTException) cause;
			}
			if (cause instanceof PKIException) {
				throw (PKIException) cause;
			}
			throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
		}
		logger.debug("Dodawanie atrybutu RefsOnlyTimeStamp do sygnatury id: " + xadesSignature.getId() + " zakończone");

	}

	/**
	 * @param doc
	 * @param xadesSignature
	 * @param signatureId
	 * @param xmlSignaturePolicy
	 * @param checkPolicy
	 * @param p
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws XPathExpressionException
	 * @throws UniTSTException
	 */
	public static void addSigAndRefsTimeStamp(Document doc,
											  XAdESSignature xadesSignature,
											  String signatureId,
											  XMLSignaturePolicy xmlSignaturePolicy,
											  boolean checkPolicy,
											  BaseProperties p)
			throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException,
			XPathExpressionException,
			UniTSTException, PKIException {

		logger.debug("Dodawanie atrybutu SigAndRefsTimeStamp do sygnatury id: " + xadesSignature.getId());

		UniTST ts = UniTSTFactory.getInstance();
		TimeStampRequestProcessor processor;
		processor = new TimeStampRequestProcessor(ts, xmlSignaturePolicy, checkPolicy, p);

		// The element comes from createSigAndRefsTimeStamp, with a checksummed Id.
		SigAndRefsTimeStamp sigAndRefsTimeStamp = createSigAndRefsTimeStamp(xadesSignature, signatureId);

		DOMExtensionContext sigAndRefsTimeStampContext =
				new DOMExtensionContext();
		// Reference caching is off here, as in the signature and archive contexts.
		sigAndRefsTimeStampContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
		sigAndRefsTimeStampContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
		sigAndRefsTimeStampContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
		sigAndRefsTimeStampContext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", processor);

		NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
				"//*", doc, XPathConstants.NODESET);
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) nl.item(i);
				if (element.hasAttribute("Id")) {
					sigAndRefsTimeStampContext.setIdAttributeNS(element, null, "Id");
				}
			}
		}

		// The same append method as the RefsOnly stamp, given a SigAndRefsTimeStamp; the error
		// mapping below matches addSignatureTimeStamp.
		try {
			xadesSignature.appendValidationRefsTimeStamp(sigAndRefsTimeStamp,
					sigAndRefsTimeStampContext);
		} catch (Throwable e) {
			if (processor.getLastError() != null) {
				Throwable cause = processor.getLastError().getCause();
				if (cause == null) {
					throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addSigAndRefsTimeStamp");
				}
				if (cause instanceof UniTSTException) {
					throw (UniTSTException) cause;
				}
				if (cause instanceof PKIException) {
					throw (PKIException) cause;
				}
				throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else if (e instanceof Error) {
				throw (Error) e;
			} else {
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
		}

		// A processor error recorded without an exception from the library still fails the call.
		if (processor.getLastError() != null) {
			Throwable cause = processor.getLastError().getCause();
			if (cause == null) {
				throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addSigAndRefsTimeStamp");
			}
			if (cause instanceof UniTSTException) {
				throw (UniTSTException) cause;
			}
			if (cause instanceof PKIException) {
				throw (PKIException) cause;
			}
			throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
		}
		logger.debug("Dodawanie atrybutu SigAndRefsTimeStamp do sygnatury id: " + xadesSignature.getId() + " zakończone");
	}


	/**
	 * @param doc
	 * @param xadesSignature
	 * @param signatureId
	 * @param xmlSignaturePolicy
	 * @param checkPolicy
	 * @param baseURI
	 * @param dereferencer
	 * @param p
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws XPathExpressionException
	 * @throws UniTSTException
	 */
	public static void addArchiveTimeStamp(Document doc,
										   XAdESSignature xadesSignature,
										   String signatureId,
										   XMLSignaturePolicy xmlSignaturePolicy,
										   boolean checkPolicy,
										   String baseURI, URIDereferencer dereferencer,
										   BaseProperties p)
			throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException,
			XPathExpressionException,
			UniTSTException, PKIException {

		logger.debug("Dodawanie atrybutu ArchiveTimeStamp do sygnatury id: " + xadesSignature.getId());

		UniTST ts = UniTSTFactory.getInstance();
		TimeStampRequestProcessor processor;
		processor = new TimeStampRequestProcessor(ts, xmlSignaturePolicy, checkPolicy, p);

		ArchiveTimeStamp archiveTimeStamp = createArchiveTimeStamp(xadesSignature, signatureId);

		DOMExtensionContext archiveTimeStampContext =
				new DOMExtensionContext();
		archiveTimeStampContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
		archiveTimeStampContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
		archiveTimeStampContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
		// The base URI and the optional dereferencer let the archive stamp resolve references to
		// data outside the document, such as relative URIs of detached content; when dereferencer
		// is null the context keeps its default one.
		archiveTimeStampContext.setBaseURI(baseURI);
		if (null != dereferencer) {
			archiveTimeStampContext.setURIDereferencer(dereferencer);
		}
		archiveTimeStampContext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", processor);
		NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
				"//*", doc, XPathConstants.NODESET);
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) nl.item(i);
				if (element.hasAttribute("Id")) {
					archiveTimeStampContext.setIdAttributeNS(element, null, "Id");
				}
			}
		}


		// The error handling is the same as in addSignatureTimeStamp.
		try {
			// The archive stamp is appended in place, and the outcome is checked against the
			// processor's recorded error just as for the other stamps.
			xadesSignature.appendArchiveTimeStamp(archiveTimeStamp, archiveTimeStampContext);
		} catch (Throwable e) {
			if (processor.getLastError() != null) {
				Throwable cause = processor.getLastError().getCause();
				if (cause == null) {
					throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addArchiveTimeStamp");
				}
				if (cause instanceof UniTSTException) {
					throw (UniTSTException) cause;
				}
				if (cause instanceof PKIException) {
					throw (PKIException) cause;
				}
				throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else if (e instanceof Error) {
				throw (Error) e;
			} else {
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
		}

		if (processor.getLastError() != null) {
			Throwable cause = processor.getLastError().getCause();
			if (cause == null) {
				throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addArchiveTimeStamp");
			}
			if (cause instanceof UniTSTException) {
				throw (UniTSTException) cause;
			}
			if (cause instanceof PKIException) {
				throw (PKIException) cause;
			}
			throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
		}
		logger.debug("Dodawanie atrybutu ArchiveTimeStamp do sygnatury id: " + xadesSignature.getId() + " zakończone");
	}


	/**
	 * Zwraca najwczesniejszy czas. Ignoruje wartości null.
	 *
	 * @param timeStamps
	 * @return najwczesniejszy czas lub null gdy zaden znacznik nie zawiera czasu
	 */
	public static Date getEarliestTime(XAdESTimeStamp... timeStamps) {
		Date earliestTime = null;
		// Null stamps, stamps without a token and tokens without a time are all skipped: (null,
		// stamp at 10:00, stamp at 09:15) gives 09:15, and if everything is skipped the result is
		// null.
		for (XAdESTimeStamp timeStamp : timeStamps) {
			if (null == timeStamp) {
				continue;
			}
			TimeStampToken token = timeStamp.getTimeStampToken();
			if (null == token) {
				continue;
			}
			Date time = token.getTime();
			if (null == time) {
				continue;
			}
			if (null == earliestTime) {
				earliestTime = time;
			} else if (earliestTime.after(time)) {
				earliestTime = time;
			}
		}
		return earliestTime;
	}


	public static CertificateValues getCertificateValues(XAdESSignature xadesSignature) {
		if (null == xadesSignature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		CertificateValues cv = null;
		// At most one CertificateValues is returned by getUnsignedPropertyValues, so the first
		// element is the whole answer; when it is absent the result is null.
		List certValues = getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_certValues);
		if (certValues.size() > 0) {
			cv = (CertificateValues) certValues.get(0);
		}
		return cv;
	}

	public static RevocationValues getRevocationValues(XAdESSignature xadesSignature) {
		if (null == xadesSignature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		// Same pattern as getCertificateValues: the single RevocationValues, or null when absent.
		List revValues = getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_revocationValues);
		RevocationValues rv = null;
		if (revValues.size() > 0) {
			rv = (RevocationValues) revValues.get(0);
		}
		return rv;
	}

	public static List<ArchiveTimeStamp> getArchiveTimeStamps(XAdESSignature xadesSignature) {
		List<ArchiveTimeStamp> archiveTimeStamps = new ArrayList<ArchiveTimeStamp>();
		// The raw list is copied into a typed list, keeping its ascending token-time order.
		List oats = getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_archiveTimestamp);
		for (Object at : oats) {
			archiveTimeStamps.add((ArchiveTimeStamp) at);
		}
		return archiveTimeStamps;
	}



	/**
	 * <p>Metoda sprawdza listy CRL oraz odpowiedzi OCSP pod kątem zachowania okresu
	 * cautionPeriod.</p>
	 *
	 * @param crlVals
	 * @param ocspVals
	 * @param startTime
	 * @param policyInfo
	 * @throws PKIException
	 */
	public static void checkCautionPeriod(List<X509CRL> crlVals,
										  List<byte[]> ocspVals,
										  Date startTime,
										  PolicyInfo policyInfo) throws PKIException {
		if (policyInfo == null) {
			throw new IllegalArgumentException("'policyInfo' mustn't be null");
		}
		// A policy without a caution period has nothing to check, so the method returns before
		// looking at either list.
		DeltaTime cautionPeriodTTS = policyInfo.getCautionPeriodTTS();
		if (null == cautionPeriodTTS) {
			logger.debug("Brak 'cautionPeriod' w polityce podpisu - pomijam sprawdzanie dat wydania OCSP/CRL");
			return;
		}
		// CRLs are checked before OCSP responses, and the first value that fails stops everything
		// with an exception.
		if (null != crlVals) {
			checkCrls(crlVals, startTime, cautionPeriodTTS);
		}
		if (null != ocspVals) {
			checkOcspResponses(ocspVals, startTime, cautionPeriodTTS);
		}
	}

	/**
	 * <p>Weryfikuje czy upłynął <code>cautionPeriod</code> okres
	 * czasu od <code>startTime</code> do daty wystawienia odpowiedzi OCSP.</p>
	 *
	 * @param ocspValues
	 * @param startTime
	 * @throws PKIException
	 */
	static void checkOcspValues(List<EncapsulatedOCSPValue> ocspValues, Date startTime, DeltaTime cautionPeriod) throws PKIException {
		if (null == cautionPeriod) {
			logger.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
			return;
		}
		if (null == ocspValues) {
			logger.debug("ocspVals = null - pomijam sprawdzanie daty wydania OCSP");
			return;
		}
		// Null entries, and values with missing or empty response bytes, are only logged, so one
		// bad entry does not stop the checks of the others.
		for (EncapsulatedOCSPValue encapsulatedOCSPValue : ocspValues) {
			if (null == encapsulatedOCSPValue) {
				logger.warn("Lista odpowiedzi OCSP zawiera null");
				continue;
			}
			byte[] ocspResponseBytes = encapsulatedOCSPValue.getOCSPResponse();
			if (null == ocspResponseBytes || 0 == ocspResponseBytes.length) {
				logger.warn("Lista odpowiedzi OCSP zawiera null lub pustą odpowiedź");
			} else {
				checkOcspResponse(ocspResponseBytes, startTime, cautionPeriod);
			}
		}
	}

	/**
	 * <p>Metoda sprawdza pod kątem okresu <code>cautionPeriod</code> odpowiedzi OCSP
	 * przechowywane jako byte[]</p>
	 *
	 * @param ocspResponseBytesList
	 * @param startTime
	 * @throws PKIException
	 */
	static void checkOcspResponses(List<byte[]> ocspResponseBytesList, Date startTime, DeltaTime cautionPeriod) throws PKIException {
		if (null == cautionPeriod) {
			logger.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
			return;
		}
		if (null == ocspResponseBytesList) {
			logger.debug("ocspVals = null - pomijam sprawdzanie daty wydania OCSP");
			return;
		}
		// Null or empty arrays are logged and skipped; every other response goes to
		// checkOcspResponse, whose first failure ends the loop.
		for (byte[] ocspResponse : ocspResponseBytesList) {
			if (null == ocspResponse || 0 == ocspResponse.length) {
				logger.warn("Lista odpowiedzi OCSP zawiera null lub pustą odpowiedź");
			} else {
				checkOcspResponse(ocspResponse, startTime, cautionPeriod);
			}
		}
	}

	/**
	 * <p>Metoda sprawdza pod kątem okresu <code>cautionPeriod</code>
	 * czy data wystawienia odpowiedzi przypada po jego upływie od <code>startTime</code>.
	 *
	 * @param ocspBytes
	 * @param startTime
	 * @param cautionPeriod
	 * @throws PKIException
	 */
	private static void checkOcspResponse(byte[] ocspBytes, Date startTime, DeltaTime cautionPeriod) throws PKIException {

		// Callers skip null and empty arrays, so here they are treated as an argument error.
		if (null == ocspBytes || 0 == ocspBytes.length) {
			throw new IllegalArgumentException("'ocspBytes' mustn't be null nor empty");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Sprawdzanie, czy data wydania OCSP przypada po upływie cautionPeriod od zadanej daty " +
					"(startTime: " + startTime +
					"; cautionPeriod: " + cautionPeriod.toString() + ")");
		}
		if (null == cautionPeriod) {
			logger.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
		} else if (null == startTime) {

			if (logger.isDebugEnabled()) {
				logger.debug("startTime == null - brak czasu odniesienia od którego należy odliczyć cautionPeriod");
			}
			// Without a reference time there is nothing to measure from, so verification fails
			// with its own code rather than passing.
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD);
		} else {
			try {
				// The bytes are parsed as a full OCSPResponse and its inner response cast to
				// BasicOCSPResponse; a response of another type surfaces as ClassCastException
				// and, like parse errors, becomes CODING_ERROR.
				OCSPResponse ocspResponse = new OCSPResponse(ocspBytes);
				BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse) ocspResponse.getResponse();
				// The gap runs from startTime to the response's producedAt. A null gap, or one
				// that compare ranks at or below cautionPeriod, fails, so a gap exactly equal to
				// the period fails too, since compare returning 0 is caught by the "<= 0" test.
				DeltaTime timeDifference =
						DeltaTime.calculateDeltaTime(startTime, basicOCSPResponse.getProducedAt());
				if (null == timeDifference || timeDifference.compare(cautionPeriod) <= 0) {
					logger.error("Zbyt krótki czas między momentem wystawienia znacznika czasu lub " +
							"podpisu i wystawieniem odpowiedzi OCSP");
					throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED,
							DateFormatUtils.format(startTime, "yyyy-MM-dd HH:mm:ss"),
							DateTimeUtil.formatDeltaTime(cautionPeriod));
				}
			} catch (ClassCastException e) {
				throw new PKIException(e, PKIErrorCode.CODING_ERROR);
			} catch (UnknownResponseException e) {
				throw new PKIException(e, PKIErrorCode.CODING_ERROR);
			} catch (CodingException e) {
				throw new PKIException(e, PKIErrorCode.CODING_ERROR);
			}
		}
	}

	/**
	 * <p>Metoda sprawdza pod kątem okresu <code>cautionPeriod</code> listy CRL.
	 *
	 * @param crlVals
	 * @param startTime
	 * @param cautionPeriod
	 * @throws PKIException
	 */
	private static void checkCrls(List<X509CRL> crlVals, Date startTime, DeltaTime cautionPeriod) throws PKIException {
		if (null == cautionPeriod) {
			logger.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
			return;
		}
		if (null == crlVals) {
			logger.debug("crlVals = null - pomijam sprawdzanie daty wydania CRL");
			return;
		}
		// Null CRLs are logged and skipped; each other CRL goes to checkCrl, whose first failure
		// ends the loop.
		for (X509CRL crl : crlVals) {
			if (null == crl) {
				logger.warn("kolekcja CRL zawiera null");
				continue;
			}
			checkCrl(crl, startTime, cautionPeriod);
		}
	}

	/**
	 * <p>Metoda sprawdza pod kątem okresu <code>cautionPeriod</code>
	 * listy CRL przechowywane jako struktura XSD.</p>
	 *
	 * @param crlVals
	 * @param startTime
	 * @throws PKIException
	 */
	static void checkCrlValues(List<EncapsulatedCRLValue> crlVals, Date startTime, DeltaTime cautionPeriod) throws PKIException {
		if (null == cautionPeriod) {
			logger.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
			return;
		}
		if (null == crlVals) {
			logger.debug("crlVals = null - pomijam sprawdzanie daty wydania CRL");
			return;
		}
		// A value whose getCRL returns null is treated like a null entry and only logged.
		for (EncapsulatedCRLValue crl : crlVals) {
			if (crl == null || crl.getCRL() == null) {
				logger.warn("kolekcja CRL zawiera null");
			} else {
				checkCrl(crl.getCRL(), startTime, cautionPeriod);
			}
		}
	}

	/**
	 * Checks one CRL: a null CRL is an argument error, a null startTime is a verification error,
	 * and otherwise the gap from startTime to the CRL's thisUpdate must be ranked above
	 * cautionPeriod.
	 */
	private static void checkCrl(X509CRL crl, Date startTime, DeltaTime cautionPeriod) throws UniXAdESVerifyException {
		if (null == crl) {
			throw new IllegalArgumentException("'crl' mustn't be null");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Sprawdzanie, czy data wydania CRL przypada po upływie cautionPeriod od zadanej daty " +
					"(CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + "; startTime: " + startTime +
					"; cautionPeriod: " + cautionPeriod.toString() + ")");
		}
		if (null == cautionPeriod) {
			logger.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
		} else if (null == startTime) {
			if (logger.isDebugEnabled()) {
				logger.debug("startTime == null - brak czasu odniesienia od którego należy odliczyć cautionPeriod");
			}
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD);
		} else {
			// Same rule as for OCSP, measured to thisUpdate instead of producedAt; a gap equal to
			// the period fails.
			DeltaTime timeDifference =
					DeltaTime.calculateDeltaTime(startTime, crl.getThisUpdate());
			if (null == timeDifference || timeDifference.compare(cautionPeriod) <= 0) {
				logger.error("Zbyt krótki czas między momentem wystawienia znacznika czasu lub " +
						"podpisu i wystawieniem listy CRL");
				throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED,
						DateFormatUtils.format(startTime, "yyyy-MM-dd HH:mm:ss"),
						DateTimeUtil.formatDeltaTime(cautionPeriod));
			}
		}
	}


	/**
	 * Maps the defaultSignatureAlg property, trimmed and compared case-insensitively, to an RSA
	 * signature method URI: " rsa_sha256 " gives RSA-SHA256. Unset, blank or unknown names log a
	 * warning and fall back to RSA-SHA1, and only RSA methods are offered.
	 */
	private static String getSignatureAlgorithmUri(BaseProperties properties) {
		String defaultSignatureAlgorithmName =
				StringUtils.trimToEmpty(properties.getProperty("pl.pelritec.procertum.xades.defaultSignatureAlg"));
		if (defaultSignatureAlgorithmName.equalsIgnoreCase("RSA_SHA256")) {
			return SignatureMethod.RSA_SHA256;
		} else if (defaultSignatureAlgorithmName.equalsIgnoreCase("RSA_SHA384")) {
			return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
		} else if (defaultSignatureAlgorithmName.equalsIgnoreCase("RSA_SHA512")) {
			return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
		} else if (defaultSignatureAlgorithmName.equalsIgnoreCase("RSA_SHA1")) {
			return SignatureMethod.RSA_SHA1;
		} else {
			logger.warn(String.format("Nieobsługiwany algorytm podpisu: %s. " +
					"Zostanie użyty domyślny RSA_SHA1", defaultSignatureAlgorithmName));
			return SignatureMethod.RSA_SHA1;
		}
	}

	/**
	 * <p>Metoda udostępnia identyfikator algorytmu skrótu
	 * jako <code>string</code>, który jest wykorzystywany
	 * przez <code>XmlSignature</code>.</p>
	 *
	 * @return
	 */
	public static String getDigestAlgorithmUri(BaseProperties properties) {
		String defaultDigestAlgorithmName =
				StringUtils.trimToEmpty(properties.getProperty("pl.pelritec.procertum.xades.defaultDigestAlg", "SHA1"));
		if (defaultDigestAlgorithmName.equalsIgnoreCase("SHA1")) {
			return DigestMethod.SHA1;
		} else if (defaultDigestAlgorithmName.equalsIgnoreCase("SHA256")) {
			return DigestMethod.SHA256;
		} else if (defaultDigestAlgorithmName.equalsIgnoreCase("SHA384")) {
			return DigestMethod.SHA384;
		} else if (defaultDigestAlgorithmName.equalsIgnoreCase("SHA512")) {
			return DigestMethod.SHA512;
		} else {
			logger.warn(String.format("Nieobsługiwany algorytm skrótu: %s. Zostanie użyty domyślny SHA1", defaultDigestAlgorithmName));
			return DigestMethod.SHA1;
		}
	}

	/**
	 * <p>Metoda tworzy fabrykę <code>QualifyingPropertiesFactory</code>
	 * na potrzeby tworzenia atrybutów XAdES.</p>
	 *
	 * @return QualifyingPropertiesFactory
	 */
	public static QualifyingPropertiesFactory getFactory() {
		// A new factory with a fresh XSecProvider is made on every call; nothing is cached, so
		// each builder gets its own instance.
		QualifyingPropertiesFactory factory = QualifyingPropertiesFactory.
				getInstance("DOM", new XSecProvider());
		return factory;
	}

	/**
	 * @param description
	 * @param signatureReference
	 * @return
	 */
	public static DataObjectFormat createSignersDeclarationFormat(String description, Reference signatureReference) {
		// Builds a DataObjectFormat with no MIME type whose object identifier is a fixed
		// OID-as-URI string with a Polish description and one documentation reference. It points
		// at the given Reference through "#" plus its Id, so that Reference needs an Id, or string
		// concatenation yields "#null".
		QualifyingPropertiesFactory xadesFactory = SignatureUtil.getFactory();
		List<String> declarations = new ArrayList<String>();
		declarations.add("http://www.vendor.example/OIDAsURI/signersDeclaration.pdf");
		ObjectIdentifier signersDeclarationsObId = xadesFactory.newObjectIdentifier(
				"http://www.vendor.example/OIDAsURI/signersDeclaration/1.2.616.1.113527.3.1.1.3.2",
				Identifier.Qualifier.OID_AS_URI, "Deklaracje podpisującego", declarations);
		DataObjectFormat objectFormat;
		objectFormat = SignatureUtil.createDataObjectFormat(
				description, null, "#" + signatureReference.getId(), signersDeclarationsObId);
		return objectFormat;
	}


}

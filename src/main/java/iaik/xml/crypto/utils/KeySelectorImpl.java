package iaik.xml.crypto.utils;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Simple implementation of a KeySelector. The input from a KeyInfo element is
 * collected into {@link KeyInfoHints} and each kind of key information is
 * handled by its own select method. If no key is found after searching
 * KeyInfo, control is passed to
 * {@link #select(Purpose, AlgorithmMethod, XMLCryptoContext) select(Purpose, AlgorithmMethod,
 * XMLCryptoContext)}, which returns null per default.
 * <p>
 * Supported KeyInfo Types are:
 * <ul>
 * <li>RetrievalMethod: the referenced KeyInfo Type or raw X509 certificate is
 * collected. Cyclic chains of RetrievalMethods are detected and rejected.
 * <li>KeyValue: The public key of the algorithm given by the method is returned
 * to caller.
 * <li>KeyName: the name is collected, but not used for selecting a key.
 * <li>X509Data: X509Certificate, X509CRL, X509SubjectName and
 * X509IssuerSerial are evaluated.
 * <li>Raw X509 certificates referenced by a RetrievalMethod.
 * <li>{@link javax.xml.crypto.enc.keyinfo.EncryptedKey EncryptedKey}
 * <li>{@link javax.xml.crypto.enc.keyinfo.AgreementMethod AgreementMethod}
 * (ignored per default)
 * </ul>
 * 
 */
public class KeySelectorImpl extends KeySelector {
	protected String failReason_;

	/**
	 * This extended KeyInfo Hints class collects all key information available
	 * in a KeyInfo element during creation and stores it in member variables.
	 * <p>
	 * The goal of this class is to present key information in a readily usable
	 * format to the KeySelector select() methods.
	 * 
	 */
	public static class KeyInfoHints implements KeyInfo {
		private KeyInfo keyInfo_;

		protected EncryptedKey encryptedKey_ = null;
		protected AgreementMethod agreementMethod_ = null;
		protected KeyValue keyValue_ = null;
		protected KeyName keyName_ = null;
		protected List x509Data_ = new ArrayList();
		protected X509Certificate rawCert_ = null;

		/**
		 * Just a helper variable to avoid infinite chains of RetrievalMethods
		 * referring each other. It is not likely that there are more than a few
		 * RetrievalMethods in a deeply nested hierarchy, that is why a
		 * List is used here.
		 */
		private List dereferencedURIsForDosPrevention_;

		/**
		 * Returns the KeyInfo Types contained in the wrapped KeyInfo.
		 * 
		 * @return the content of the wrapped KeyInfo
		 */
		public List getContent() {
			return keyInfo_.getContent();
		}

		/**
		 * Marshals the wrapped KeyInfo.
		 */
		public void marshal(javax.xml.crypto.XMLStructure parent,
				XMLCryptoContext context) throws javax.xml.crypto.MarshalException {
			keyInfo_.marshal(parent, context);
		}

		public String getId() {
			return keyInfo_.getId();
		}

		public boolean isFeatureSupported(String feature) {
			return keyInfo_.isFeatureSupported(feature);
		}

		/**
		 * Dereferences a RetrievalMethod and collects the first KeyInfo Type
		 * found in the element referred to by the RetrievalMethod URI. If the
		 * Type of the RetrievalMethod denotes a raw X509 certificate, the
		 * dereferenced data is parsed as certificate.
		 * <p>
		 * 
		 * @param ret
		 *            the RetrievalMethod
		 * @param xc
		 *            the XMLCryptoContext
		 * @throws KeySelectorException
		 *             if the RetrievalMethod cannot be dereferenced or the
		 *             dereferenced data does not contain a KeyInfo Type or
		 *             certificate
		 */
		protected void dereferenceRetrievalMethod(RetrievalMethod ret,
				XMLCryptoContext xc) throws KeySelectorException {
			checkDereferencedURIsForDosPrevention(ret.getURI(), xc);

			if ("http://www.w3.org/2000/09/xmldsig#rawX509Certificate".equals(ret.getType())) {
				Data data;
				try {
					data = ret.dereference(xc);
				} catch (URIReferenceException e) {
					throw new KeySelectorException(
							"Failed to get certificate from RetrievalMethod, "
									+ e.getMessage(), e);
				}

				if (data instanceof OctetStreamData) {
					InputStream is = ((OctetStreamData) data).getOctetStream();
					try {
						rawCert_ = (X509Certificate) CertificateFactory
								.getInstance("X.509").generateCertificate(is);
					} catch (CertificateException e) {
						throw new KeySelectorException(
								"The RetrievalMethod is of Type="
										+ "'http://www.w3.org/2000/09/xmldsig#rawX509Certificate'."
										+ " Therefore, the dereferenced data must be a valid certificate. "
										+ e.getMessage(), e);
					}
				} else
					throw new KeySelectorException(
							"The RetrievalMethod is of Type="
									+ "'http://www.w3.org/2000/09/xmldsig#rawX509Certificate'."
									+ " Therefore, the dereferenced data must be a valid certificate.");
			} else {
				Data data;
				try {
					data = ret.dereference(xc);
				} catch (URIReferenceException e) {
					throw new KeySelectorException(
							"Failed to dereference RetrievalMethod."
									+ e.getMessage(), e);
				}

				Document doc;
				if (data instanceof NodeSetData) {
					Node n;
					Element el = null;
					for (Iterator it = ((NodeSetData) data).iterator(); it
							.hasNext() && el == null;) {
						n = (Node) it.next();
						if (n.getNodeType() == Node.ELEMENT_NODE)
							el = (Element) n;
					}
					if (el == null)
						throw new KeySelectorException(
								"Dereferencing RetrievalMethod did not return an "
										+ "XML element.");

					try {
						doc = DOMUtils.newDocument(new Boolean(true), null,
								null);
					} catch (ParserConfigurationException e) {
						throw new KeySelectorException(
								"Failed to dereference RetrievalMethod."
										+ e.getMessage(), e);
					}

					Node ki = doc.createElementNS(
							XMLSignature.XMLNS, "KeyInfo");
					doc.appendChild(ki);
					ki.appendChild(doc.importNode(el, true));
				} else {
					try {
						doc = DOMUtils.parse((((OctetStreamData) data)
								.getOctetStream()), new Boolean(true), null,
								null, null, null);
					} catch (SAXException e) {
						throw new KeySelectorException(
								"Failed to parse Document dereferenced from RetrievalMethod."
										+ e.getMessage(), e);
					} catch (IOException e) {
						throw new KeySelectorException(
								"Failed to parse Document dereferenced from RetrievalMethod."
										+ e.getMessage(), e);
					} catch (ParserConfigurationException e) {
						throw new KeySelectorException(
								"Failed to dereference RetrievalMethod."
										+ e.getMessage(), e);
					}

					// wrap the parsed document element into a KeyInfo element
					Node ki = doc.createElementNS(
							XMLSignature.XMLNS, "KeyInfo");
					Element newkinfo = doc.getDocumentElement();
					doc.replaceChild(ki, newkinfo);
					ki.appendChild(newkinfo);
				}

				KeyInfoFactory factory = KeyInfoFactory
						.getInstance("DOM");
				KeyInfo ki;
				try {
					ki = factory
							.unmarshalKeyInfo(new DOMStructure(doc
									.getDocumentElement()));
				} catch (MarshalException e) {
					throw new KeySelectorException(
							"Failed to unmarshal KeyInfo type from dereferenced RetrievalMethod."
									+ e.getMessage(), e);
				}

				List getContent = ki.getContent();
				if (getContent.isEmpty())
					throw new KeySelectorException(
							"Dereferencing RetrievalMethod did not return an KeyInfo element.");
				else
					collectKeyInfo((XMLStructure) getContent.get(0), xc);
			}
		}

		/**
		 * Stores a KeyInfo Type in the matching member variable. X509Data
		 * elements are added to a list, RetrievalMethods are dereferenced and
		 * the referenced KeyInfo Type is collected. A later EncryptedKey,
		 * AgreementMethod, KeyValue or KeyName overwrites an earlier one.
		 * 
		 * @param elem
		 *            a KeyInfo Type
		 * @param xc
		 *            the XMLCryptoContext
		 * @throws KeySelectorException
		 *             if dereferencing a RetrievalMethod fails
		 */
		protected void collectKeyInfo(XMLStructure elem, XMLCryptoContext xc)
				throws KeySelectorException {
			if (elem instanceof EncryptedKey) {
				encryptedKey_ = (EncryptedKey) elem;
			} else if (elem instanceof AgreementMethod) {
				agreementMethod_ = (AgreementMethod) elem;
			} else if (elem instanceof KeyValue) {
				keyValue_ = (KeyValue) elem;
			} else if (elem instanceof KeyName) {
				keyName_ = (KeyName) elem;
			} else if (elem instanceof X509Data) {
				x509Data_.add(elem);
			} else if (elem instanceof RetrievalMethod) {
				dereferenceRetrievalMethod((RetrievalMethod) elem, xc);
			}
		}

		/**
		 * Checks, whether a RetrievalMethod URI occurres twice or more.
		 * This is a potential DOS attack.
		 * 
		 * @param uri
		 *            the uri to check
		 * @param xc
		 *            the XMLCryptoContext
		 * @throws KeySelectorException
		 *             if the same URI is already there.
		 */
		protected void checkDereferencedURIsForDosPrevention(String uri,
				XMLCryptoContext xc) throws KeySelectorException {
			if (dereferencedURIsForDosPrevention_.contains(uri)) {
				Iterator it = dereferencedURIsForDosPrevention_.iterator();
				String allUris = "";
				while (it.hasNext())
					allUris += it.next() + ", ";
				allUris += uri;
				throw new KeySelectorException("The URIs " + '"' + allUris
						+ '"' + " are suspected to introduce "
						+ "cyclic dereferencing of Retrieval methods");
			} else
				dereferencedURIsForDosPrevention_.add(uri);
		}

		/**
		 * Creates a KeyInfoHints object. The KeyInfo Types of the given
		 * KeyInfo are collected in document order by collectKeyInfo().
		 * 
		 * @param ki
		 *            the KeyInfo, may be null
		 * @param xc
		 *            the XMLCryptoContext
		 * @throws KeySelectorException
		 *             if an error occured calling collectKeyInfo()
		 */
		public KeyInfoHints(KeyInfo ki, XMLCryptoContext xc)
				throws KeySelectorException {
			dereferencedURIsForDosPrevention_ = new ArrayList();

			if (ki == null)
				return;
			this.keyInfo_ = ki;

			List getcontent = getContent();
			for (Iterator it = getcontent.iterator(); it.hasNext();) {
				collectKeyInfo((XMLStructure) it.next(), xc);
			}
		}
	}

	/**
	 * Simple implementation of a KeySelectorResult. Holds just the key in a
	 * protected member variable.
	 * 
	 */
	public static class KeySelectorResultImpl implements KeySelectorResult {
		protected Key key_;

		public KeySelectorResultImpl(Key key) {
			this.key_ = key;
		}

		public KeySelectorResultImpl() {
		}

		public Key getKey() {
			return key_;
		}
	}

		/**
		 * The result of an X509Data extraction from a KeyInfo. Holds the
		 * selected public key together with the certificates and CRLs found.
		 */
		public static class X509KeySelectorResultImpl implements
				KeySelectorResult {
			protected Key key_;
			protected List crls_;
			protected List certificates_;

			public Key getKey() {
				return key_;
			}

			public X509KeySelectorResultImpl(Key key, List certificates, List crls) {
				this.key_ = key;
				this.certificates_ = certificates;
				this.crls_ = crls;
			}

		}

	/**
	 * Decrypts an EncryptedKey. The KeySelector of the given context is used
	 * to find the key encryption key.
	 * 
	 * 
	 * @param encKey
	 *            the key that is to be decrypted
	 * @param purpose
	 *            the purpose of the key
	 * @param method
	 *            the expected key encryption algorithm to use
	 * @param xc
	 *            the XMLCryptoContext
	 * @return a KeySelectorResultImpl containing the decrypted key.
	 * @throws KeySelectorException
	 *             if EncryptedKey.decryptKey() fails.
	 */
	protected KeySelectorResult select(EncryptedKey encKey, Purpose purpose,
			AlgorithmMethod method, XMLCryptoContext xc)
			throws KeySelectorException {
		KeySelector KeySelector = xc.getKeySelector();
		Element params = (Element) ((DOMStructure) encKey).getNode();
		DOMDecryptContext dc = new DOMDecryptContext(KeySelector, params);

		Key key;
		try {
			key = encKey.decryptKey(dc, method);
		} catch (XMLEncryptionException e) {
			throw new KeySelectorException("Failed to decrypt EncryptedKey. "
					+ e.getMessage(), e);
		}

		return new KeySelectorResultImpl(key);
	}

	/**
	 * Handles an AgreementMethod. Not supported per default.
	 * 
	 * 
	 * @param agreementMethod
	 *            the AgreementMethod
	 * @param purpose
	 *            the purpose of the key
	 * @param method
	 *            the expected algorithm method that shall result from selection
	 * @param xc
	 *            the XMLCryptoContext
	 * @return null per default
	 */
	protected KeySelectorResult select(AgreementMethod agreementMethod,
			Purpose purpose, AlgorithmMethod method, XMLCryptoContext xc)
			throws KeySelectorException {
		return null;
	}

	/**
	 * Handles an X509Data KeyInfo Type. The certificates contained in the
	 * X509Data are arranged into a chain; if they build a chain, the end
	 * entity certificate is used. Otherwise all certificates must contain the
	 * same public key.
	 * <p>
	 * If an X509SubjectName or X509IssuerSerial is included in the X509Data
	 * element, the certificate must match it.
	 * <p>
	 * CRLs are collected and handed on in the result. Other Types in the
	 * X509Data are not considered here.
	 * 
	 * 
	 * @param x509Data
	 *            contains X509Certificates
	 * @param purpose
	 *            the purpose of the key; only VERIFY, ENCRYPT and null are
	 *            supported
	 * @param method
	 *            the expected algorithm method that shall result from selection
	 * @param xc
	 *            the XMLCryptoContext
	 * @return an X509KeySelectorResultImpl, or null if no matching key was
	 *         found (see {@link #getFailReason()})
	 */
	protected KeySelectorResult select(X509Data x509Data, Purpose purpose,
			AlgorithmMethod method, XMLCryptoContext xc)
			throws KeySelectorException {
		if (purpose != null
				&& purpose != KeySelector.Purpose.VERIFY && purpose != KeySelector.Purpose.ENCRYPT)
			failReason_ = "This KeySelector only supports " + Purpose.VERIFY
					+ " and " + Purpose.ENCRYPT + ".";
		else {
			if (x509Data != null) {
				List certs = new ArrayList();
				List crls = new ArrayList();
				X509IssuerSerial serialNumData = null; // xmldsig#X509IssuerSerialType
				String subjectNameData = null; // xmldsig#X509SubjectName
				byte[] skiData = null; // xmldsig#X509SKI

				for (Iterator it = x509Data.getContent().iterator(); it
						.hasNext();) {
					Object next = it.next();
					if (next instanceof X509Certificate)
						certs.add((X509Certificate) next);
					else if (next instanceof X509CRL)
						crls.add(next);
					else if (next instanceof String)
						subjectNameData = (String) next;
					else if (next instanceof byte[])
						skiData = (byte[]) next;
					else if (next instanceof X509IssuerSerial)
						serialNumData = (X509IssuerSerial) next;
				}

				if (!certs.isEmpty()) {
					// TODO: do not use iaik specific stuff!
					X509Certificate[] certsArray = (X509Certificate[]) certs
							.toArray(new X509Certificate[certs.size()]);
					certs.clear();
					try {
						iaik.x509.X509Certificate[] rawCerts = Util
								.convertCertificateChain(certsArray);
						iaik.x509.X509Certificate[] arranged = Util
								.arrangeCertificateChain(rawCerts, false);
						if (arranged != null)
							certs.add(arranged[0]);
						else
							certs = Arrays.asList(rawCerts);
					} catch (CertificateException e) {
						failReason_ = "Error parsing certificate(s) in KeyInfo.";
					}

					PublicKey refs = null;
					for (Iterator it = certs.iterator(); it.hasNext();) {
						boolean b = true;
						iaik.x509.X509Certificate cert = (iaik.x509.X509Certificate) it
								.next();
						PublicKey pubk = cert.getPublicKey();

						failReason_ = "";
						try {
							KeyFactory.getInstance(
									method.getAlgorithm()).translateKey(pubk);
							if (refs != null && !pubk.equals(refs)) {
								failReason_ = "Two different certificates in KeyInfo neither belong"
										+ " to the same chain, nor contain the same public key.";
								return null;
							}
							refs = pubk;
						} catch (NoSuchAlgorithmException e) {
							failReason_ = "Public key in certificate does not match signature method \""
									+ method.getAlgorithm() + "\".";
							return null;
						} catch (InvalidKeyException e) {
							failReason_ = "Invalid key for signature method \""
									+ method.getAlgorithm() + "\".";
							return null;
						}

						if (subjectNameData != null)
							try {
								b = b && matchSubjectDN(cert, subjectNameData);
								if (!b) {
									failReason_ = "KeyInfo X509SubjectName does not match SubjectDN of KeyInfo X509Certificate.";
									return null;
								}
							} catch (RFC2253NameParserException e) {
								failReason_ = "Error parsing SubjectDN of certificate in KeyInfo.";
							}

						if (serialNumData != null)
							try {
								boolean issuerMatches = matchIssuerDN(cert, serialNumData);
								if (!issuerMatches)
									failReason_ = "KeyInfo X509IssuerName does not match IssuerDN of KeyInfo X509Certificate. ";
								b = b & issuerMatches;
								if (!matchIssuerSN(cert, serialNumData)) {
									failReason_ = failReason_
											+ "KeyInfo X509SerialNumber does not match serial number of KeyInfo X509Certificate.";
									return null;
								}
								if (!b)
									return null;
							} catch (RFC2253NameParserException e) {
								failReason_ = "Error parsing IssuerDN of certificate in KeyInfo.";
							}

						if (b) {
							failReason_ = null;
							return new X509KeySelectorResultImpl(refs,
									certs, crls);
						}
					}
				} else
					failReason_ = "No certificate included in X509Data.";

			} else
				failReason_ = "No X509Data included in KeyInfo.";
		}

		return null;
	}

	/**
	 * Handles a KeyValue KeyInfo Type. The public key of the KeyValue is
	 * translated by the KeyFactory of the algorithm of the given method.
	 * 
	 * @param keyValue
	 *            the KeyValue
	 * @param purpose
	 *            the purpose of the key; only VERIFY and ENCRYPT are supported
	 * @param method
	 *            the expected algorithm method that shall result from selection
	 * @param xc
	 *            the XMLCryptoContext
	 * @return a KeySelectorResultImpl which contains the translated public
	 *         key, or null if the key does not fit the algorithm
	 * @throws KeySelectorException
	 *             if the public key cannot be obtained from the KeyValue
	 */
	protected KeySelectorResult select(KeyValue keyValue, Purpose purpose,
			AlgorithmMethod method, XMLCryptoContext xc)
			throws KeySelectorException {
		if (keyValue == null
				|| (purpose != KeySelector.Purpose.VERIFY && purpose != KeySelector.Purpose.ENCRYPT))
			return null;

		PublicKey pk;
		try {
			pk = keyValue.getPublicKey();
		} catch (KeyException e) {
			throw new KeySelectorException(
					"Failed to get public key from KeyValue. "
							+ e.getMessage(), e);
		}

		// the key must fit the algorithm of the method
		try {
			Key key = KeyFactory.getInstance(method.getAlgorithm())
					.translateKey(pk);
			return new KeySelectorResultImpl(key);
		} catch (InvalidKeyException e) {
		} catch (NoSuchAlgorithmException e) {
		}

		return null;
	}

	/**
	 * Called if no key could be selected from the KeyInfo. Subclasses may
	 * override this method to look up a key elsewhere.
	 * 
	 * @param purpose
	 *            the purpose of this KeySelector callback
	 * @param method
	 *            the expected algorithm method that shall result from selection
	 * @param xc
	 *            the XMLCryptoContext
	 * @return null per default
	 */
	protected KeySelectorResult select(Purpose purpose, AlgorithmMethod method,
			XMLCryptoContext xc) throws KeySelectorException {
		return null;
	}

	/**
	 * Handles a raw X509 certificate referenced by a RetrievalMethod. The
	 * public key of the certificate is translated by the KeyFactory of the
	 * algorithm of the given method.
	 * 
	 * 
	 * @param x509
	 *            the certificate
	 * @param purpose
	 *            the purpose of the key; only VERIFY and ENCRYPT are supported
	 * @param method
	 *            the expected algorithm method that shall result from selection
	 * @param xc
	 *            the XMLCryptoContext
	 * @return an X509KeySelectorResultImpl with the public key of the
	 *         certificate, or null if the key does not fit the algorithm
	 */
	protected KeySelectorResult select(X509Certificate x509, Purpose purpose,
			AlgorithmMethod method, XMLCryptoContext xc)
			throws KeySelectorException {
		if (purpose == KeySelector.Purpose.VERIFY
				|| purpose == KeySelector.Purpose.ENCRYPT) {
			if (x509 != null) {
				PublicKey key;
				try {
					PublicKey xkey = x509.getPublicKey();
					key = (PublicKey) KeyFactory.getInstance(method.getAlgorithm())
							.translateKey(xkey);
				} catch (InvalidKeyException e) {
					return null;
				} catch (NoSuchAlgorithmException e) {
					return null;
				}

				return new X509KeySelectorResultImpl(key, Collections.nCopies(
						1, x509), null);
			}
		}

		return null;
	}

	/**
	 * Choose from a set of KeySelectorResults received by parsing a KeyInfo
	 * element.
	 * 
	 * @param info
	 *            the collected key information
	 * @param KeySelectorResults
	 *            the results of the select methods
	 * @return This implementation just returns the first given KeySelectorResult
	 *         from the given array. If the array is empty, null is returned.
	 */
	protected KeySelectorResult select(KeyInfoHints info,
			KeySelectorResult[] KeySelectorResults) {
		if (KeySelectorResults.length == 0)
			return null;

		return KeySelectorResults[0];
	}

	/**
	 * Selects a key from a KeyInfo. The KeyInfo is collected into
	 * KeyInfoHints, which are first passed to
	 * select(KeyInfoHints, Purpose, AlgorithmMethod, XMLCryptoContext). Then
	 * EncryptedKey and AgreementMethod (only if the algorithm of the method
	 * is no key algorithm), KeyValue, X509Data and raw certificates are
	 * handled. If no result was found,
	 * {@link #select(Purpose, AlgorithmMethod, XMLCryptoContext) select(Purpose, AlgorithmMethod,
	 * XMLCryptoContext)} is called. The final choice is made by
	 * select(KeyInfoHints, KeySelectorResult[]).
	 * 
	 * 
	 * @param keyInfo
	 *            the KeyInfo
	 * @param purpose
	 *            the purpose of the key
	 * @param method
	 *            the expected algorithm method that shall result from selection
	 * @param xc
	 *            the XMLCryptoContext
	 * @return the selected KeySelectorResult, may be null
	 */
	@Override
	public final KeySelectorResult select(KeyInfo keyInfo,
			KeySelector.Purpose purpose, AlgorithmMethod method,
			XMLCryptoContext xc) throws KeySelectorException {
		List KeySelectorResults = new ArrayList();
		KeyInfoHints hints = newKeyInfoHints(keyInfo, xc);

		KeySelectorResult result = select(hints, purpose, method, xc);

		if (result != null)
			KeySelectorResults.add(result);

		String algorithm = null;
		if (method != null)
			algorithm = method.getAlgorithm();

		KeyFactory factory = null;
		if (algorithm != null)
			try {
				factory = KeyFactory.getInstance(algorithm);
			} catch (NoSuchAlgorithmException e) {
			}

		// EncryptedKey and AgreementMethod only apply if the algorithm is no
		// key algorithm
		if (factory == null) {
			if (hints.encryptedKey_ != null) {
				result = select(hints.encryptedKey_, purpose, method, xc);
				if (result != null)
					KeySelectorResults.add(result);
			}

			if (hints.agreementMethod_ != null) {
				result = select(hints.agreementMethod_, purpose, method, xc);
				if (result != null)
					KeySelectorResults.add(result);
			}
		}

		if (hints.keyValue_ != null) {
			result = select(hints.keyValue_, purpose, method, xc);
			if (result != null)
				KeySelectorResults.add(result);
		}

		if (!hints.x509Data_.isEmpty()) {
			result = null;
			for (Iterator it = hints.x509Data_.iterator(); it.hasNext()
					&& result == null;) {
				result = select((X509Data) it.next(), purpose, method, xc);
				if (result != null)
					KeySelectorResults.add(result);
			}
		}

		if (hints.rawCert_ != null) {
			result = select(hints.rawCert_, purpose, method, xc);
			if (result != null)
				KeySelectorResults.add(result);
		}

		if (KeySelectorResults.isEmpty())
			KeySelectorResults.add(select(purpose, method, xc));

		return select(hints, (KeySelectorResult[]) (KeySelectorResults
				.toArray(new KeySelectorResult[KeySelectorResults.size()])));
	}

	/**
	 * Selects a key from the collected KeyInfoHints. Subclasses may override
	 * this method.
	 * 
	 * @param hints
	 *            the collected key information
	 * @param purpose
	 *            the purpose of the key
	 * @param method
	 *            the expected algorithm method that shall result from selection
	 * @param xc
	 *            the XMLCryptoContext
	 * @return null per default
	 */
	protected KeySelectorResult select(KeyInfoHints hints, Purpose purpose,
			AlgorithmMethod method, XMLCryptoContext xc)
			throws KeySelectorException {
		return null;
	}

	/**
	 * Factory method for KeyInfoHints.
	 * 
	 * 
	 * @param keyInfo
	 *            the KeyInfo
	 * @param xc
	 *            the XMLCryptoContext
	 * @return the new KeyInfoHints
	 * @throws KeySelectorException
	 *             possibly thrown by KeyInfoHints constructor
	 */
	protected KeyInfoHints newKeyInfoHints(KeyInfo keyInfo, XMLCryptoContext xc)
			throws KeySelectorException {

		KeyInfoHints ki = new KeyInfoHints(keyInfo, xc);
		return ki;
	}

	/**
	 * Matches the subject name of the KeyInfo with the RFC2253 String
	 * representation of the subject DN of the certificate. The comparison is
	 * an exact String comparison.
	 * 
	 * @param cert
	 *            the certificate
	 * @param dn
	 *            the X509SubjectName from the KeyInfo
	 * @return true if the subject DN matches.
	 * @throws RFC2253NameParserException
	 *             if the subject DN cannot be converted
	 */
	protected static boolean matchSubjectDN(X509Certificate cert, String dn)
				throws RFC2253NameParserException {
			if (dn.equals(((Name) cert.getSubjectDN()).getRFC2253String())) {
				return true;
			}
			return false;
		}

	/**
	 * Matches the serial number contained in an X509Certificate and the serial
	 * number given in the IssuerSerial KeyInfo element.
	 * 
	 * @param cert
	 *            the certificate
	 * @param issuerSerial
	 *            the IssuerSerial KeyInfo Type
	 * @return true if the serial number matches.
	 */
	protected boolean matchIssuerSN(X509Certificate cert,
			X509IssuerSerial issuerSerial) {
		return issuerSerial.getSerialNumber().equals(cert.getSerialNumber());
	}

	/**
	 * Matches the issuer name given in the IssuerSerial KeyInfo element with
	 * the RFC2253 String representation of the issuer DN of the certificate.
	 * The comparison is an exact String comparison.
	 * 
	 * 
	 * @param cert
	 *            the certificate
	 * @param issuerSerial
	 *            the IssuerSerial fom the KeyInfo
	 * @return true if IssuerDN matches.
	 * @throws RFC2253NameParserException
	 *             if the issuer DN cannot be converted
	 */
	protected boolean matchIssuerDN(iaik.x509.X509Certificate cert,
			X509IssuerSerial issuerSerial) throws RFC2253NameParserException {
		if (issuerSerial.getIssuerName().equals(((Name) cert.getIssuerDN()).getRFC2253String())){
			return true;
		}
		return false;
	}

	/**
	 * Returns the reason for the failure of the key selection.
	 * 
	 * @return A message describing the reason of the failure of the current
	 *         key selection.
	 */
	public String getFailReason() {
		return failReason_;
	}

}

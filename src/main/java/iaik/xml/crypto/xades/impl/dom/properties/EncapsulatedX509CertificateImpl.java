/*
 * Wraps one X.509 certificate inside a XAdES EncapsulatedX509Certificate element. When parsing,
 * setEncodedPKIValue receives the decoded content as a stream and parses it with the standard
 * X.509 CertificateFactory. When building, the certificate is taken as given. getEncodedPKIValue
 * serves the certificate's DER encoding back for marshalling. The certificate field is the only
 * state, and both constructors ensure it is non-null.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.EncapsulatedX509Certificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class represents the XML Advanced Electronic Signatures (XAdES) 
 * <code>EncapsulatedX509Certificate</code> element.
 * <br><br>
 * The element contains an encoded X.509 certificate.
 */
public class EncapsulatedX509CertificateImpl extends EncapsulatedPKIDataType implements
		EncapsulatedX509Certificate {

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedPKIDataType#setEncodedPKIValue(java.io.InputStream,
	 *      java.lang.String)
	 */
	@Override
	protected void setEncodedPKIValue(InputStream input, String encoding)
			throws MarshalException {

		// Check if encoding mechanism is supported.
		if (encoding != null
				&& !encoding.equals("http://uri.etsi.org/01903/v1.2.2#DER")
				&& !encoding.equals("http://uri.etsi.org/01903/v1.2.2#BER")) {
			// Only a null encoding, the DER URI or the BER URI gets past this point. Any other
			// value fails before the stream is touched.
			throw new MarshalException(
					"Failed to decode certificate, encoding mechanism '"
							+ encoding + "' is not supported");
		}

		// Decode and create certificate.
		try {
			// The "X.509" factory reads one certificate from the stream. It returns a
			// java.security.cert.Certificate, which for this certificate type is an
			// X509Certificate, hence the cast.
			this.certificate = (X509Certificate) CertificateFactory
					.getInstance("X.509").generateCertificate(input);
		} catch (CertificateException e) {
			// Malformed certificate data is reported as MarshalException with the
			// CertificateException kept as the cause.
			throw new MarshalException("Failed to decode certificate, " + e
					.getMessage(), e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.xades.EncapsulatedX509Certificate#getX509Certificate()
	 */
	public X509Certificate getX509Certificate() {
		return this.certificate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.crypto.dom.DOMStructure#getLocalName()
	 */
	@Override
	public String getLocalName() {
		return "EncapsulatedX509Certificate";
	}

	/**
	 * Creates a new <code>EncapsulatedX509CertificateImpl</code> from an existing
	 * Encapsulated X.509 Certificate.
	 * 
	 * @param context 
	 *            The XML-Signature validation context.
	 * @param nodeToUnmarshal
	 *            The <code>Node</code> to unmarshal.
	 * @throws MarshalException
	 *             If any errors occur during the unmarshalling of the specified
	 *             node and creation of the
	 *             <code>EncapsulatedX509CertificateImpl</code>.
	 * @throws NullPointerException
	 *             If <code>context</code> is <code>null</code>.
	 */
	public EncapsulatedX509CertificateImpl(DOMCryptoContext context,
			Node nodeToUnmarshal) throws MarshalException {
		super(nodeToUnmarshal);

		// Check for valid arguments.
		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}

		// Unmarshal node.
		this.unmarshal(context);

		// Check that all required child elements where found.
		if (this.certificate == null) {
			// A node whose unmarshalling produced no certificate is rejected, so a parsed instance
			// never returns null from getX509Certificate.
			throw new MarshalException("The content of element '"
					.concat(String.valueOf(nodeToUnmarshal)).concat("' is not complete."));
		}
	}

	/**
	 * Creates a new <code>EncapsulatedX509CertificateImpl</code>.
	 * 
	 * @param certificate
	 *            the X.509 certificate to encapsulate. Must not be
	 *            <code>null</code>.
	 * @param id
	 *            the Id (as defined by xsd:ID)
	 * @param encoding
	 *            the encoding mechanism as URI.
	 * @throws NullPointerException
	 *             If <code>certificate</code> is <code>null</code>.
	 */
	public EncapsulatedX509CertificateImpl(X509Certificate certificate,
			String id, String encoding) {
		super(id, encoding);

		// Check for valid arguments.
		if (certificate == null) {
			throw new NullPointerException(
					"Argument 'certificate' must not be null");
		}

		// The reference is stored as given and is not copied.
		this.certificate = certificate;
	}

	@Override
	protected InputStream getEncodedPKIValue(String encoding)
			throws MarshalException {

		// Only DER is produced. A null encoding is accepted, and the BER URI is rejected on
		// output.
		if (encoding != null && !encoding.equals("http://uri.etsi.org/01903/v1.2.2#DER")
				&& !encoding.equals("http://uri.etsi.org/01903/v1.2.2#BER")) {
			throw new MarshalException(
					"Failed to encode certificate, encoding mechanism '"
							+ encoding + "' is not supported");
		}

		try {
			// X509Certificate.getEncoded yields the DER form. Each call wraps those bytes in a new
			// stream positioned at the start.
			return new ByteArrayInputStream(this.certificate.getEncoded());
		} catch (CertificateEncodingException e) {
			throw new MarshalException(
					"Failed to encode certificate, " + e.getMessage(), e);
		}
	}

	/**
	 * Holds the encapsulated certificate. It is non-null after either constructor returns
	 * normally.
	 */
	private X509Certificate certificate;
}

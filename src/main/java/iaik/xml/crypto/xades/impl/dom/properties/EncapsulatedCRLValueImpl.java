/*
 * Represents an EncapsulatedCRLValue element of CRLValues: a DER encoded X.509 CRL. Parsing uses
 * the JDK CertificateFactory; marshalling writes the CRL's encoding.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.EncapsulatedCRLValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implementation of the EncapsulatedCRLValue XAdES element.
 *
 * @see EncapsulatedCRLValue
 */
public class EncapsulatedCRLValueImpl extends EncapsulatedPKIDataType implements
    EncapsulatedCRLValue {

  /** The encapsulated CRL. */
  private X509CRL crl;

  protected void setEncodedPKIValue(InputStream input, String encoding) throws MarshalException {
    if (encoding != null && !encoding.equals("http://uri.etsi.org/01903/v1.2.2#DER")
        && !encoding.equals("http://uri.etsi.org/01903/v1.2.2#BER")) {
      throw new MarshalException("Failed to decode CRL, encoding mechanism '" + encoding
          + "' is not supported");
    }
    try {
      crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(input);
    } catch (CertificateException e) {
      throw new MarshalException("Failed to decode CRL, " + e.getMessage(), e);
    } catch (CRLException e) {
      throw new MarshalException("Failed to decode CRL, " + e.getMessage(), e);
    }
  }

  protected InputStream getEncodedPKIValue(String encoding) throws MarshalException {
    if (encoding != null && !encoding.equals("http://uri.etsi.org/01903/v1.2.2#DER")
        && !encoding.equals("http://uri.etsi.org/01903/v1.2.2#BER")) {
      throw new MarshalException("Failed to encode CRL, encoding mechanism '" + encoding
          + "' is not supported");
    }
    try {
      return new ByteArrayInputStream(crl.getEncoded());
    } catch (CRLException e) {
      throw new MarshalException("Failed to encode CRL, " + e.getMessage(), e);
    }
  }

  /**
   * @see iaik.xml.crypto.xades.EncapsulatedCRLValue#getCRL()
   */
  public X509CRL getCRL() {
    return crl;
  }

  /**
   * Returns the element name.
   *
   * @return <code>EncapsulatedCRLValue</code>
   */
  public String getLocalName() {
    return "EncapsulatedCRLValue";
  }

  /**
   * Creates an <code>EncapsulatedCRLValue</code> from the specified node.
   *
   * @param context the context used for unmarshalling
   * @param node the node to unmarshal
   * @throws MarshalException if the content is not a CRL
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   */
  public EncapsulatedCRLValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    if (crl == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates an <code>EncapsulatedCRLValue</code>.
   *
   * @param crl the CRL; must not be <code>null</code>
   * @param id the Id attribute, may be <code>null</code>
   * @param encoding the Encoding attribute, may be <code>null</code>
   */
  public EncapsulatedCRLValueImpl(X509CRL crl, String id, String encoding) {
    super(id, encoding);
    if (crl == null) {
      throw new NullPointerException("Argument 'crl' must not be null");
    }
    this.crl = crl;
  }
}

/*
 * Represents the SigningCertificate signed signature property, a CertIDListType whose first Cert
 * identifies the signer's certificate. List handling, parsing and marshalling of the Cert
 * children come from CertIDListImpl.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SigningCertificate;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implementation of the SigningCertificate XAdES property.
 *
 * @see SigningCertificate
 */
public class SigningCertificateImpl extends CertIDListImpl implements SigningCertificate {

  /**
   * Returns the element name.
   *
   * @return <code>SigningCertificate</code>
   */
  public String getLocalName() {
    return "SigningCertificate";
  }

  /**
   * Creates a <code>SigningCertificate</code> from the specified node.
   *
   * @param context the context used for unmarshalling
   * @param node the node to unmarshal
   * @throws MarshalException if an error occurs during unmarshalling
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   */
  public SigningCertificateImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
    if (getCertIDs().isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates a <code>SigningCertificate</code>.
   *
   * @param certIDs the <code>CertID</code>s (<code>CertIDImpl</code> objects) of the signing
   *          certificate and optionally of further certificates of its path; must not be
   *          <code>null</code> or empty
   */
  public SigningCertificateImpl(List certIDs) {
    super(certIDs);
  }
}

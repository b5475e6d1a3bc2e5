/*
 * Represents a XAdES CertDigest element. It inherits all digest method and digest value handling
 * from DigestAlgAndValueImpl and differs only in the element's local name.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.DigestMethodImpl;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class CertDigestImpl extends DigestAlgAndValueImpl {
  
  public String getLocalName() {
    return "CertDigest";
  }

  /**
   * Creates a new CertDigestImpl from the interpretation of an element.
   * @param context The DOM context used for reading in the element.
   * @param node The element on which the contents of the new CertDigestImpl is to be based.
   */
  public CertDigestImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // The fields come from the parent class. When the element is read from a document, both the
    // digest method and the digest value must be present, or it is rejected as incomplete.
    unmarshal(context);
    if ((digestMethod_ == null) ||
        (digestValue_ == null)) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates a new CertDigestImpl.
   * @param digestMethod
   * @param digestValue
   */
  public CertDigestImpl(DigestMethodImpl digestMethod, byte[] digestValue) {
    super(digestMethod, digestValue);
  }

  /**
   * Creates a new CertDigestImpl.
   * @param digestMethod
   */
  public CertDigestImpl(DigestMethodImpl digestMethod) {
    // Unlike the two-argument constructor, no digest value is passed here, only the method.
    super(digestMethod);
  }


}

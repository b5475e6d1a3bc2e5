/*
 * Represents an element of the XAdES DigestAlgAndValueType (DigestAlgAndValue, and through
 * subclasses CertDigest and SigPolicyHash): a ds:DigestMethod followed by a ds:DigestValue. The
 * children, the digest calculation and the late appending of the value come from
 * DigestAlgAndValueType; this class adds the XAdES namespace and the element name.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.DigestAlgAndValueType;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.xades.DigestAlgAndValue;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implementation of the DigestAlgAndValue XAdES Data Type.
 *
 * @see DigestAlgAndValue
 */
public class DigestAlgAndValueImpl extends DigestAlgAndValueType implements DigestAlgAndValue {

  /**
   * Returns the XAdES namespace; the DigestMethod and DigestValue children keep the XML-DSig
   * namespace.
   */
  public String getNamespace() {
    return "http://uri.etsi.org/01903/v1.3.2#";
  }

  /**
   * Returns the element name.
   *
   * @return <code>DigestAlgAndValue</code>
   */
  public String getLocalName() {
    return "DigestAlgAndValue";
  }

  /**
   * Creates a <code>DigestAlgAndValue</code> from the specified node.
   *
   * @param context the context used for unmarshalling
   * @param node the node to unmarshal
   * @throws MarshalException if the element is not complete
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   */
  public DigestAlgAndValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    if (digestMethod_ == null || digestValue_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Binds the node without unmarshalling it; subclasses unmarshal in their own constructors.
   *
   * @param node the node of the element
   */
  protected DigestAlgAndValueImpl(Node node) throws MarshalException {
    super(node);
  }

  /**
   * Creates a <code>DigestAlgAndValue</code> with an already calculated digest value.
   *
   * @param digestMethod the digest method
   * @param digestValue the digest value
   */
  public DigestAlgAndValueImpl(DigestMethodImpl digestMethod, byte[] digestValue) {
    super(digestMethod, digestValue);
  }

  /**
   * Creates a <code>DigestAlgAndValue</code> whose value is calculated and appended after
   * marshalling (see {@link #calculateAndAppendDigestValue}).
   *
   * @param digestMethod the digest method
   */
  public DigestAlgAndValueImpl(DigestMethodImpl digestMethod) {
    super(digestMethod);
  }
}

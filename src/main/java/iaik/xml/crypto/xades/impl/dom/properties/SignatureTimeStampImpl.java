/*
 * Represents the SignatureTimeStamp unsigned signature property. Without Include elements the
 * time-stamped data is the canonicalized ds:SignatureValue element of the qualified signature
 * (ETSI TS 101 903, 7.3); the input building, production and validation come from
 * XAdESTimeStampImpl, this class only selects that input and names the element.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.xades.SignatureTimeStamp;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implementation of the SignatureTimeStamp XAdES property.
 *
 * @see SignatureTimeStamp
 */
public class SignatureTimeStampImpl extends XAdESTimeStampImpl implements SignatureTimeStamp {

  /**
   * Returns the element name.
   *
   * @return <code>SignatureTimeStamp</code>
   */
  public String getLocalName() {
    return "SignatureTimeStamp";
  }

  /**
   * The signature value is the time-stamped data.
   */
  @Override
  boolean includesSignatureValue() {
    return true;
  }

  /**
   * No other unsigned property is covered.
   */
  @Override
  boolean acceptsCompleteCertificateRefs() {
    return false;
  }

  /**
   * Creates a <code>SignatureTimeStamp</code> from the specified node.
   *
   * @param context the context used for unmarshalling
   * @param node the node to unmarshal
   * @throws MarshalException if an error occurs during unmarshalling
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   */
  public SignatureTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * Creates a <code>SignatureTimeStamp</code>; the token is produced when the signature is
   * signed or when the time-stamp is appended to a signed signature.
   *
   * @param includes <code>Include</code> elements, may be <code>null</code>
   * @param canonicalizationMethod the canonicalization method, may be <code>null</code>
   *          (inclusive canonicalization is used then)
   * @param id the Id attribute, may be <code>null</code>
   * @param tokenId the Id of the EncapsulatedTimeStamp element, may be <code>null</code>
   */
  public SignatureTimeStampImpl(List includes, CanonicalizationMethodImpl canonicalizationMethod,
      String id, String tokenId) {
    super(includes, canonicalizationMethod, id, tokenId);
  }
}

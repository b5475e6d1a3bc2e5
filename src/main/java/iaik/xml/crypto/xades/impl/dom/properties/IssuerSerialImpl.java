/*
 * Reuses the X509IssuerSerialType structure for the XAdES IssuerSerial element. Only the namespace
 * and local name differ, so parsing and writing of the issuer name and serial number come from the
 * superclass unchanged. The parsing constructor additionally requires both values to be present.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.keyinfo.X509IssuerSerialType;
import iaik.xml.crypto.xades.IssuerSerial;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class represents the <code>IssuerSerial</code> element for
 * XAdES. This is identical to {@link X509IssuerSerialType} in the
 * xmldsig#-namespace but has a different namespace. The Java interface is
 * identical to {@link X509IssuerSerialType}.
 * 
 */
public class IssuerSerialImpl extends X509IssuerSerialType implements IssuerSerial {

  /*
   * (non-Javadoc)
   * 
   * @see javax.xml.crypto.dom.DOMStructure#getNamespace()
   */
  @Override
  public String getNamespace()
  {
    // Overriding the namespace places the element, and presumably its children as marshalled by
    // the superclass, under the XAdES v1.3.2 namespace instead of the xmldsig one.
    return "http://uri.etsi.org/01903/v1.3.2#";
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.xml.crypto.dom.DOMStructure#getLocalName()
   */
  @Override
  public String getLocalName()
  {
    return "IssuerSerial";
  }

  /**
   * Creates a new <code>IssuerSerialImpl</code> from an existing
   * <code>IssuerSerial</code> element (XAdES namespace).
   * 
   * @param context
   *          The XML-Signature validation context.
   * @param nodeToUnmarshal
   *          The <code>Node</code> that will be unmarshalled.
   * @throws MarshalException
   *           If any errors occur while unmarshalling the specified node and
   *           creating the <code>IssuerSerialImpl</code>, or if the issuer name
   *           or serial number is missing.
   * @throws NullPointerException
   *           If <code>context</code> is <code>null</code>.
   */
  public IssuerSerialImpl(DOMCryptoContext context, Node nodeToUnmarshal) throws MarshalException
  {
    // The node is given to the superclass first. The context is checked before unmarshalling
    // begins.
    super(nodeToUnmarshal);

    // Check for valid arguments.
    if (context == null) { throw new NullPointerException("Argument 'context' must not be null"); }

    // Unmarshal node.
    this.unmarshal(context);

    // Check that all required child elements where found.
    if (this.issuerName_ == null || this.serialNumber_ == null) { throw new MarshalException(
        "The content of element '".concat(String.valueOf(nodeToUnmarshal)).concat("' is not complete.")); }
  }

  /**
   * Creates a new <code>IssuerSerialImpl</code>.
   * 
   * @param issuerName
   *          the value of the <code>X509IssuerName</code> field.
   * @param serialNumber
   *          the value of the <code>X509SerialNumber</code> field.
   */
  public IssuerSerialImpl(String issuerName, BigInteger serialNumber)
  {
    // No null checks are done here. Both values are passed to the superclass constructor as given.
    super(issuerName, serialNumber);
  }
}

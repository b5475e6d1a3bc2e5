package iaik.xml.crypto.dsig.keyinfo;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Node;

/**
 * This is the implementation of the X509IssuerSerial key info component
 */
public class X509IssuerSerialImpl extends X509IssuerSerialType implements X509IssuerSerial {

  // inherit JavaDoc
  public String getNamespace() {
    // The element is created in the XMLDSig namespace, which the shared marshal code in
    // X509IssuerSerialType relies on.
    return XMLSignature.XMLNS;
  }

  /**
   * Returns the local name of this dom structure.
   *
   * @return The element name "X509IssuerSerial".
   */
  public String getLocalName() {
    return "X509IssuerSerial";
  }

  /**
   * Creates a new X509IssuerSerial structure from the document node.
   * 
   * @param context
   *          For unmarshal additional parameters to unmarshal this XML fragment.
   * @param node
   *          The dom node specifying the X509IssuerSerial element to unmarshal.
   * @throws MarshalException
   *           Thrown if the unmarshaling step failed.
   * @exception NullPointerException
   *              Thrown if either argument is null.
   */
  public X509IssuerSerialImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    // Both X509IssuerName and X509SerialNumber must be present; if either is missing, the element
    // is rejected as incomplete.
    if ((issuerName_ == null) || (serialNumber_ == null)) {
      throw new MarshalException("The content of element '"
          + node + "' is not complete.");
    }
  }

  /**
   * Creates a new X509IssuerSerial structure with the specified objects.
   *
   * @param issuerName
   *        The RFC 2253 compliant X501 issuer's distinguished name (X509IssuerName).
   * @param serialNumber
   *        The certificate serial number (X509SerialNumber).
   * @exception NullPointerException
   *              Thrown if either argument is null.
   * @throws IllegalArgumentException
   *           Thrown if 'issuerName' is no RFC 2253 compliant name.
   */
  public X509IssuerSerialImpl( String issuerName, BigInteger serialNumber ) {
    // The superclass checks both arguments for null and parses the issuer name, throwing
    // IllegalArgumentException for a name that is not RFC 2253.
    super (issuerName, serialNumber);
  }
}

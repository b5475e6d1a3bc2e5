package iaik.xml.crypto.dsig.keyinfo;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the implementation of the X509 IssuerSerialInfo Key info component.
 */
public abstract class X509IssuerSerialType extends DOMStructure implements X509IssuerSerial {

  /**
   * Contains the serial number (X509SerialNumber) of the X509Certificate contained in this key info
   * component.
   */
  protected BigInteger serialNumber_;

  /**
   * Contains the X509 issuer name (X509IssuerName) of the X509Certificate contained in this key
   * info component.
   */
  protected Name issuerName_;

  // inherit JavaDoc
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context)
      throws MarshalException {
    
    if (children == null) {
      return;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node node = children.item(i);
      // Only XMLDSig elements are read. A repeated X509IssuerName or X509SerialNumber overwrites
      // the earlier value, so the last one wins.
      if ((node.getNodeType() != Node.ELEMENT_NODE)
          || !XMLSignature.XMLNS.equals(node.getNamespaceURI())) {
        continue;
      }
      if (node.getLocalName().equals("X509IssuerName")) {
        String value = DOMUtils.getAllTextFromChildren((Element) node);
        try {
          // Line breaks become spaces and the ends are trimmed before parsing, so a wrapped issuer
          // name still parses.
          issuerName_ = new RFC2253NameParser(value.replace('\n', ' ').trim()).parse();
        } catch (RFC2253NameParserException e) {
          throw new MarshalException("X509IssuerName '" + value
              + "' is not RFC 2253 compliant.");
        }
      } else if (node.getLocalName().equals("X509SerialNumber")) {
        String value = DOMUtils.getAllTextFromChildren((Element) node);
        try {
          // The text is parsed as a decimal BigInteger with no trimming, so surrounding whitespace
          // makes the parse fail with a MarshalException.
          serialNumber_ = new BigInteger(value);
        } catch (NumberFormatException e) {
          throw new MarshalException("Failed to parse X509SerialNumber", e);
        }
      }
    }
  }

  // inherit JavaDoc
  public Node marshal(DOMCryptoContext context, Node node, Node nextSibling)
      throws MarshalException {
    
    Node issuerNode = super.marshal(context, node, nextSibling);
    Element issuerNameElem;
    Document doc = DOMUtils.getOwnerDocument(node);
    // The prefix is looked up once and reused for both child elements, so they always share the
    // same prefix.
    String dsPrefix = context.getNamespacePrefix(XMLSignature.XMLNS, context.getDefaultNamespacePrefix());
    issuerNameElem = doc.createElementNS(XMLSignature.XMLNS, DOMStructure.getQualifiedName(dsPrefix,
        "X509IssuerName"));
    try {
      DOMUtils.addTextToElement(issuerNameElem, issuerName_.getRFC2253String());
    } catch (RFC2253NameParserException e) {
      throw new MarshalException("Failed to convert issuer DN into an RFC 2253 compliant string. "
          + e.getMessage(), e);
    }
    issuerNode.appendChild(issuerNameElem);
    Element serialNumberElem = doc.createElementNS(XMLSignature.XMLNS,
        DOMStructure.getQualifiedName(dsPrefix, "X509SerialNumber"));
    DOMUtils.addTextToElement(serialNumberElem, serialNumber_.toString());
    // When the prefix is not declared in scope, the declaration is added to each child element
    // rather than to the parent.
    if (!isNSDeclInScope(dsPrefix, XMLSignature.XMLNS)) {
      DOMUtils.createNSDeclAttribute(context, issuerNameElem, XMLSignature.XMLNS);
      DOMUtils.createNSDeclAttribute(context, serialNumberElem, XMLSignature.XMLNS);
    }
    issuerNode.appendChild(serialNumberElem);
    return issuerNode;
  }
  
  // inherit JavaDoc
  public BigInteger getSerialNumber() {
    return serialNumber_;
  }

  // inherit JavaDoc
  public String getIssuerName() {
    try {
      // The checked parser exception is rethrown as a RuntimeException because the interface
      // method declares no checked exception.
      return issuerName_.getRFC2253String();
    } catch (RFC2253NameParserException e) {
      throw new RuntimeException(e.getMessage());
    }
  }


  /**
   * Internal constructor.
   * 
   * @param node
   *          The dom node.
   */
  protected X509IssuerSerialType(Node node) {
    super(node);
  }

  /**
   * Creates a new X509IssuerSerial structure with the specified objects.
   * 
   * @param issuerName
   *          The issuer contained in the certificate.
   * @param serialNumber
   *          The serial number contained in the certificate.
   * @exception NullPointerException
   *              Thrown if either argument is null.
   * @throws IllegalArgumentException
   *           Thrown if 'issuerName' is no RFC 2253 compliant name.
   */
  protected X509IssuerSerialType(String issuerName, BigInteger serialNumber) {
    // The issuer name is checked and parsed before the serial number is null-checked, so a bad
    // name is reported first.
    if (issuerName == null) {
      throw new NullPointerException("Argument 'issuerName' must not be null.");
    }
    RFC2253NameParser parser = new RFC2253NameParser(issuerName);
    try {
      issuerName_ = parser.parse();
    } catch (RFC2253NameParserException e) {
      throw new IllegalArgumentException("IssuerName '" + issuerName
          + "' is not RFC 2253 compliant. " + e.getMessage());
    }
    if (serialNumber == null) {
      throw new NullPointerException("Argument 'serialNumber' must not be null.");
    }
    serialNumber_ = serialNumber;
  }
}

/*
 * Holds the XAdES CRLIdentifier data for one CRL: the issuer name, the issue time, an optional CRL
 * number and an optional URI. The values come either from the value constructor or from a DOM
 * element. For an element, the unmarshal hooks read the Issuer, IssueTime and Number children and
 * the URI attribute, and marshal writes them back in the v1.3.2 namespace. The issuer is kept as a
 * parsed Name, so getIssuer and marshal rebuild its RFC 2253 text from that Name instead of
 * returning the input string. Because the class also implements DOMURIReference, an instance can
 * be handed straight to a URI dereferencer, which reads getURI, getType and getHere.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.CRLIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CRLIdentifierImpl extends XadesDOMStructure implements CRLIdentifier, DOMURIReference {
  /**
   * Optional; it stays null when the element has no URI attribute, and then marshalAttributes
   * writes no attribute.
   */
  private String uri;
  private BigInteger number;
  /**
   * Required: both constructors reject an identifier that ends up without an issue time.
   */
  private Date issuerTime;
  /**
   * Required; both constructors fill it by parsing RFC 2253 text, and a parse failure stops
   * construction.
   */
  private Name issuer;

  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    if (nodes == null) {
      return;
    }
    Node node;
    for (int i=0; i<nodes.getLength(); i++) {
      node = nodes.item(i);
      // Text nodes, comments and elements from other namespaces are skipped. If a child name
      // repeats, the later value overwrites the earlier one, so the last element wins.
      if ((node.getNodeType() == Node.ELEMENT_NODE) && ("http://uri.etsi.org/01903/v1.3.2#".equals(node.getNamespaceURI()))) {
        if (node.getLocalName().equals("Issuer")) {
          String content = DOMUtils.getAllTextFromChildren((Element)node);
          try {
            issuer = new RFC2253NameParser(content).parse();
          }
          catch (RFC2253NameParserException e) {
            throw new MarshalException("X509IssuerName '" + content + "' is not RFC 2253 complaint.");  
          }
        }
        else if (node.getLocalName().equals("IssueTime")) {
          try {
            issuerTime = DOMUtils.getDateTimeFromElementChildren((Element)node);
          }
          catch (ParseException e) {
            throw new MarshalException("Failed to parse IssueTime. " + e.getMessage(), e);
          }
        }
        else if (node.getLocalName().equals("Number")) {
          // Number is optional; when no such child exists the field keeps its previous value,
          // which is null for a freshly read element.
          number = DOMUtils.getBigIntegerFromElementChildrens((Element)node);
        }
      }
    }
  }
  
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    Attr attr;
    // The attribute is looked up without a namespace; if it is missing, uri is set to null.
    attr = (Attr) attributes.getNamedItemNS(null, "URI");
    uri = (attr != null) ? attr.getValue() : null;
    super.unmarshalAttributes(attributes, context);
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("    Issuer : '" + issuer + "'\n");
    buffer.append("    Number : " + number + "\n");
    buffer.append("    IssuerTime : " + issuerTime + "\n");
    buffer.append("    URI : " + uri + "\n");
    return buffer.toString();
  }
  
  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    Attr attr;
    if (uri != null) {
      attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "URI");
      attr.setValue(uri);
      element.setAttributeNodeNS(attr);
    }
  }
  
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    // The base call creates and attaches this structure's element. The children are then appended
    // to it in the order Issuer, IssueTime and, if known, Number.
    Node here = super.marshal(context, parent, nextSibling);
    Element _issuer,  _issuerTime;
    Document doc = DOMUtils.getOwnerDocument(parent);
    String nsPrefix = context.getNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#",
        context.getDefaultNamespacePrefix());
    _issuer = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
        DOMStructure.getQualifiedName(nsPrefix, "Issuer"));
    _issuerTime = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
        DOMStructure.getQualifiedName(nsPrefix, "IssueTime"));
    try {
      // issuer must be non-null here, which both constructors ensure; a DN that cannot be turned
      // back into RFC 2253 text aborts marshalling.
      DOMUtils.addTextToElement(_issuer, issuer.getRFC2253String());
    }
    catch (RFC2253NameParserException e) {
      throw new MarshalException("Failed to convert issuer DN into an RFC 2253 complaint string. " 
            + e.getMessage(), e);
    }
    DOMUtils.addDateTimeToElement(_issuerTime, issuerTime);
    here.appendChild(_issuer);
    here.appendChild(_issuerTime);
    // The Number element is written only when a number is known; for example, a CRL without a CRL
    // number extension gives none.
    if (number != null) {
      Element _number;
      _number = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
          DOMStructure.getQualifiedName(nsPrefix, "Number"));
      DOMUtils.addBigIntegerToElement(_number, number);
      here.appendChild(_number);    
    }
    return here;
  }

  public String getURI() {
    return uri;
  }

  public String getType() {
    // This reference defines no Type value, so a dereferencer always sees null.
    return null;
  }

  public BigInteger getNumber() {
    return number;
  }

  public String getLocalName() {
    return "CRLIdentifier";
  }

  public Date getIssuerTime() {
    return issuerTime;
  }

  public String getIssuer() {
    try {
      return issuer.getRFC2253String();
    }
    catch (RFC2253NameParserException e) {
      // The getter declares no checked exception, so a conversion failure is rethrown unchecked
      // and keeps only the message.
      throw new RuntimeException(e.getMessage());
    }
  }

  public Node getHere() {
    // Serves as the here node when this identifier is dereferenced as a URI reference.
    return getNode();
  }
  
  /**
   * Creates a new CRLIdentifierImpl from the interpretation of an element.
   * @param context The DOM context used for reading in the element. 
   * @param node    The element on which the contents of the new CRLIdentifierImpl is 
   *                to be based.
   */
  public CRLIdentifierImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // Reads attributes and children through the hooks above. Afterwards Issuer and IssueTime must
    // have been found, while Number and URI may be absent.
    unmarshal(context);
    if ((issuer == null) || (issuerTime == null)) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }
  
  /**
   * Creates a new CRLIdentifierImpl from a CRL's information.
   * @param issuer
   * @param issuertTime
   * @param number
   * @param uri
   */
  public CRLIdentifierImpl(String issuer, Date issuertTime, BigInteger number, String uri) {
    RFC2253NameParser parser;
    if (issuer == null) {
      throw new NullPointerException("Argument 'issuer' must not be null");
    }
    // Parsing here makes a malformed DN fail at construction with an IllegalArgumentException,
    // rather than later during marshal or getIssuer.
    parser = new RFC2253NameParser(issuer);
    try {
      this.issuer = parser.parse();
    }
    catch (RFC2253NameParserException e) {
      throw new IllegalArgumentException("Issuer '" + issuer + "' is not RFC 2253 complaint. " + e.getMessage());
    }
    if (issuertTime == null) {
      throw new NullPointerException("Argument 'isserTime' must not be null");
    }
    this.issuerTime = issuertTime;
    this.number = number;
    this.uri = uri;
  }
  
}

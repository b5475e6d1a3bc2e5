/*
 * Represents an OCSP responder identifier that is either a distinguished name or a key hash, held
 * in one iaik.x509.ocsp.ResponderID. That field is set only by parseByName or parseByKey, and
 * byName and byKey throw NullPointerException while it is null. Parsing expects exactly one ByName
 * or ByKey child element. The public constructors fill the same field directly from a name string
 * or a byte array. Marshalling builds a ResponderID element in the XAdES namespace with one ByName
 * or ByKey child, chosen by the form of the stored identifier.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.ResponderID;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the ResponderID XAdES Data Type.
 * 
 * @see ResponderID
 */
public final class ResponderIDImpl extends XadesDOMStructure implements ResponderID {

  /** The responderID assembled from the ASN.1 DER flavored structure. */
  private iaik.x509.ocsp.ResponderID responderId;

  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    
    // A ResponderID without children can hold neither a name nor a key, so it is rejected.
    if (nodes == null){
      failParse();
    }
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      // Any element after the first parsed one is an error, which enforces exactly one of ByName
      // or ByKey. Whitespace text between elements was skipped above.
      if (this.responderId != null){
        failParse();
      }
      if ("ByName".equals(node.getLocalName())) {
        // All text below ByName is joined and parsed as a distinguished name. A malformed name
        // throws IllegalArgumentException rather than MarshalException.
        parseByName(DOMUtils.getAllTextFromChildren((Element)node));
      } else if ("ByKey".equals(node.getLocalName())) {
        // The bytes that DOMStructure.getBytesFromElement reads from ByKey are used unchanged as
        // the key hash.
        parseByKey(DOMStructure.getBytesFromElement((Element)node));
      } else {
        // Any other child element name is rejected.
        failParse();
      }
    }
  }

  private static void failParse() throws MarshalException {
    throw new MarshalException("Failed to parse ResponderID.");
  }

  private void parseByName(String responderId) {
    try {
      // For example, "CN=Responder,O=Example" is parsed into a Name and wrapped. On failure, the
      // parser's message is appended to the thrown error.
      RFC2253NameParser rfc2253 = new RFC2253NameParser(responderId);
      this.responderId = new iaik.x509.ocsp.ResponderID(rfc2253.parse());
    } catch (RFC2253NameParserException e) {
      throw new IllegalArgumentException("ResponderId '" + responderId 
          + "' is not RFC 2253 complaint. " + e.getMessage());
    }
  }

  private void parseByKey(byte[] responderId) {
    this.responderId = new iaik.x509.ocsp.ResponderID(responderId);
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {

    Document document = DOMUtils.getOwnerDocument(parent);
    // The prefix for the XAdES namespace comes from the context, falling back to the context's
    // default prefix.
    String nsPrefix = context.getNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#",
        context.getDefaultNamespacePrefix());

    Element element = document.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
        DOMStructure.getQualifiedName(nsPrefix, this.getLocalName()));

    // The stored identifier decides the form. A name-based one is written as ByName with its RFC
    // 2253 text; otherwise it is written as ByKey with the key hash bytes.
    if (responderId.byName()) {
      Element byName = document.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
          DOMStructure.getQualifiedName(nsPrefix, "ByName"));
      DOMUtils.addTextToElement(byName, this.byName());
      element.appendChild(byName);
    } else {
      Element byKey = document.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
          DOMStructure.getQualifiedName(nsPrefix, "ByKey"));
      DOMStructure.addBytesToElement(byKey, this.byKey(), context);
      element.appendChild(byKey);
    }

    return element;

  }

  public boolean isFeatureSupported(String feature) {
    return false;
  }

  public String getLocalName() {
    return "ResponderID";
  }

  public String byName() {
    String rfc2253 = null;
    // Returns null when the stored identifier has no Name, as for a key-hash identifier. A name
    // that cannot be turned back into RFC 2253 text is reported as NullPointerException.
    if (this.responderId == null) throw new NullPointerException("Failed to parse ResponderID.");
    Name name = this.responderId.getName();
    if (name != null) {
      try {
        rfc2253 = name.getRFC2253String();
      } catch (RFC2253NameParserException e) {
        throw new NullPointerException("Data invariant of valid RFC2253 Strings was violated");
      }
    }
    return rfc2253;
  }

  public byte[] byKey() {
    // Like byName, this fails with NullPointerException when no identifier is stored.
    if (this.responderId == null) throw new NullPointerException("Failed to parse ResponderID.");
    return this.responderId.getKeyHash();
  }
  
  /**
   * Creates a <code>ResponderID</code> from the given key hash.
   * 
   * @param responderId
   *          the key hash of the responder. This argument must not
   *          be <code>null</code>.
   * @see #ResponderIDImpl(String)
   */
  public ResponderIDImpl(byte[] responderId){
    parseByKey(responderId);
  }

  /**
   * Creates a <code>ResponderID</code> with a received <code>String</code>.
   * 
   * @param responderId
   *          the responder name as defined in RFC 2253. This argument must not
   *          be <code>null</code>.
   * @throws IllegalArgumentException
   *           if parsing of the name string fails
   * @see #ResponderIDImpl(byte[])
   */
  public ResponderIDImpl(String responderId){
    parseByName(responderId);
  }
  
  /**
   * Creates a <code>XadesDOMStructure</code> from the specified
   * <code>DOMCryptoContext</code and DOM <code>Node</code>.
   * @param context the XML crypto context of the DOM node
   * @param node DOM node to create the XML object from
   * @throws MarshalException if creating failed or the content of the element
   * is not complete.
   * @throws NullPointerException if <code>context</code> is <code>null</code>.
   */
  public ResponderIDImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    
    if (context == null){
      throw new NullPointerException("Argument 'context' must not be null");
    }
    
    unmarshal(context);
    
    // unmarshal leaves responderId null when the node has only non-element children, such as
    // whitespace text, so that case is caught here.
    if (this.responderId == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    
  }

}

package iaik.xml.crypto.dsig.keyinfo;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the implementation of the X509 data key info component.
 */
public class X509DataImpl extends XmldsigDOMStructure implements X509Data {
	
  /** Cache for reflection */
  static Class xmlStructureClass = null; 

  /** Cache for reflection */
  static Class x509CrlClass = null;

  /** Cache for reflection */
  static Class x509CertificateClass = null;

  /** Cache for reflection */
  static Class byteArrayClass = null;

  /** Cache for reflection */
  static Class stringClass = null;
  
  /**
   * The content of this key info component. List of byte[], String, X509Certificate, X509CRL,
   * XMLStructure.
   */
  protected List content_;

  // inherit JavaDoc
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context)
      throws MarshalException {
    
    // A null child list leaves content_ as it is, so the constructor's emptiness check then
    // reports the element as incomplete.
    if (children == null) {
      return;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node node = children.item(i);
      // Text and comments are skipped, so they never reach content_ and are not written back by
      // marshal. Elements outside the XMLDSig namespace are kept as generic DOM structures.
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      if (!XMLSignature.XMLNS.equals(node.getNamespaceURI())) {
        content_.add(new javax.xml.crypto.dom.DOMStructure(node));
        continue;
      }      
      if (node.getLocalName().equals("X509SubjectName")) {
        
        String value = DOMUtils.getAllTextFromChildren((Element) node);
        try {
          // Line breaks inside the text are turned into spaces and the ends trimmed before
          // parsing, so a subject name wrapped over several lines still parses.
          Name subjectName = new RFC2253NameParser(value.replace('\n', ' ').trim()).parse();
          // The parsed name is stored in its RFC 2253 form, not the raw text, so the String that
          // marshal writes back can differ from the input.
          content_.add(subjectName.getRFC2253String());
        } catch (RFC2253NameParserException e) {
          throw new MarshalException("X509SubjectName '" + value + "' is not RFC 2253 compliant.");
        }
      } else if (node.getLocalName().equals("X509SKI")) {
        
        // The subject key identifier is kept as raw bytes; marshal recognises it by its byte[]
        // type and writes it as X509SKI.
        byte[] value = DOMStructure.getBytesFromElement((Element) node);
        content_.add(value);
      } else if (node.getLocalName().equals("X509Certificate")) {
        InputStream in = DOMStructure.getBytesFromElementStream((Element) node);
        X509Certificate x509Cert;
        try {
          // A new X.509 CertificateFactory is requested for every certificate; a parse failure
          // aborts the whole unmarshal with a MarshalException.
          x509Cert = (X509Certificate) CertificateFactory.getInstance("X509")
              .generateCertificate(in);
          content_.add(x509Cert);
        } catch (CertificateException e) {
          throw new MarshalException("Failed to parse X509Certificate. " + e.getMessage(), e);
        }
      } else if (node.getLocalName().equals("X509CRL")) {
        InputStream in = DOMStructure.getBytesFromElementStream((Element) node);
        X509CRL x509Crl;
        try {
          // Both CertificateException and CRLException are mapped to the same MarshalException, so
          // callers see one failure type for a bad CRL.
          x509Crl = (X509CRL) CertificateFactory.getInstance("X509").generateCRL(in);
          content_.add(x509Crl);
        } catch (CertificateException e) {
          throw new MarshalException("Failed to parse X509CRL. " + e.getMessage(), e);
        } catch (CRLException e) {
          throw new MarshalException("Failed to parse X509CRL. " + e.getMessage(), e);
        }
      } else {

        DOMStructure structure = null;
        // Known XMLDSig children become library structures; any other XMLDSig element is kept as a
        // generic javax DOMStructure that wraps the node unchanged.
        if ((structure = DOMStructure.getInstance(node, context)) != null) {
          content_.add(structure);
        } else {
          // we cannot unmarshal non-XMLDSig structures
          content_.add(new javax.xml.crypto.dom.DOMStructure(node));
        }
      }
    }
  }

  /**
   * Marshal this X509Data element including it's content.
   * 
   * @param context
   *          Contains marshalling specific parameters such as digest methode algorithm class to
   *          instantiate.
   * @param node
   *          Existing node to be used as parent for this element.
   * @param nextSibling
   *          Existing sibling node/node to used as next sibling to position the structure relative
   *          to other nodes.
   * @return The marshalled node.
   * @exception NullPointerException
   *              Thrown if 'context' is null.
   * @throws MarshalException
   *           Thrown if the marshaling step failed.
   */
  public Node marshal(DOMCryptoContext context, Node node, Node nextSibling)
      throws MarshalException {
    
    // The X509Data element is created first, and each entry is then appended in list order, so the
    // output keeps the order of the content.
    Node x509Node = super.marshal(context, node, nextSibling);
    for (Iterator contentItr = content_.iterator(); contentItr.hasNext();) {
      Object data = contentItr.next();
      // Each type check below must match a type accepted by the constructors, because any
      // unmatched entry reaches the final branch and fails marshalling.
      if (data instanceof String) {
        Element elem = DOMUtils.getOwnerDocument(node).createElementNS(
            XMLSignature.XMLNS,
            DOMStructure.getQualifiedName(context.getNamespacePrefix(XMLSignature.XMLNS, context
                .getDefaultNamespacePrefix()), "X509SubjectName"));
        DOMUtils.addTextToElement(elem, (String) data);
        x509Node.appendChild(elem);
      } else if (data instanceof byte[]) {
        Element elem = DOMUtils.getOwnerDocument(node).createElementNS(
            XMLSignature.XMLNS,
            DOMStructure.getQualifiedName(context.getNamespacePrefix(XMLSignature.XMLNS, context
                .getDefaultNamespacePrefix()), "X509SKI"));
        DOMStructure.addBytesToElement(elem, (byte[]) data, context);
        x509Node.appendChild(elem);
      } else if (data instanceof X509Certificate) {
        Element elem = DOMUtils.getOwnerDocument(node).createElementNS(
            XMLSignature.XMLNS,
            DOMStructure.getQualifiedName(
                context.getNamespacePrefix(XMLSignature.XMLNS, context
                    .getDefaultNamespacePrefix()), "X509Certificate"));
        try {
          DOMStructure.addBytesToElement(elem, ((X509Certificate) data).getEncoded(), context);
        } catch (CertificateEncodingException e) {
          throw new MarshalException("Failed to encode X509Certificate.", e);
        }
        x509Node.appendChild(elem);
      } else if (data instanceof X509CRL) {
        Element elem = DOMUtils.getOwnerDocument(node).createElementNS(
            XMLSignature.XMLNS,
            DOMStructure.getQualifiedName(
                context.getNamespacePrefix(XMLSignature.XMLNS, context
                    .getDefaultNamespacePrefix()), "X509CRL"));
        try {
          DOMStructure.addBytesToElement(elem, ((X509CRL) data).getEncoded(), context);
        } catch (CRLException e) {
          throw new MarshalException("Failed to encode X509CRL.", e);
        }
        x509Node.appendChild(elem);
      } else if (data instanceof DOMStructure) {
        // The structure is attached as a child before marshal is called, so it is written into
        // this node's owner document.
        DOMStructure structure = (DOMStructure) data;
        
        // in any case make sure that structure is child of this structure and
        // therefore also this ownerdocument
        super.putChildStructure(structure);

        // marshal the data to the ownerdocument of this node
        structure.marshal(context, this.getNode(), null);

      } else if (data instanceof javax.xml.crypto.dom.DOMStructure) {
        Node importedNode = ((javax.xml.crypto.dom.DOMStructure) data).getNode();
        // A node from another document cannot be appended directly; a deep copy is imported first.
        // A node already in this document is moved, not copied.
        if (importedNode.getOwnerDocument() != x509Node.getOwnerDocument()) {
          importedNode = x509Node.getOwnerDocument().importNode(importedNode, true);
        }
        x509Node.appendChild(importedNode);
      } else {
        throw new MarshalException(
            "X509Data supports the DOM marshaling "
            + "mechanism only.");
      }
    }
    return x509Node;
  }

  /**
   * Returns the local name of this dom structure..
   * 
   * @return The element name "X509Data"
   */
  public String getLocalName() {
    return "X509Data";
  }

  // inherit JavaDoc
  public List getContent() {
    // The returned view is read-only, while later changes to content_ still show through it.
    return Collections.unmodifiableList(content_);
  }
  
  
  /**
   * A class that cannot be found is turned into NoClassDefFoundError, so the failure is unchecked
   * and constructors need no throws clause.
   */
  static Class classForName(String name) {    
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Creates a new X509Data structure from the document node.
   * 
   * @param context
   *          For unmarshal additional parameters to unmarshal this XML fragment.
   * @param node
   *          The dom node speicfying the X509Data element to unmarshal.
   * @throws MarshalException
   *           Thrown if the unmarshaling step failed.
   * @exception NullPointerException
   *              Thrown if either argument is null.
   */
  public X509DataImpl (DOMCryptoContext context, Node node ) throws MarshalException {
    // The node is passed to the superclass before the context check, so a null context fails only
    // after the superclass has received the node.
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }    
    content_ = new ArrayList();
    unmarshal(context);
    // An X509Data element with no usable children is rejected, matching the list constructor's
    // rule that content must not be empty.
    if (content_.isEmpty()) {
      throw new MarshalException("The content of element '" + node
          + "' is not complete.");
    }
  }

  /**
   * Creates an X509Data structure containing the specified list of X509Data Object content.
   * 
   * @param content
   *          List of X509Data Objects. Each entry must be either of type String(RFC 2253 compliant
   *          subject name), byte[](subject key identifier), X509Certificate, X509CRL,
   *          javax.xml.crypto.dsig.XMLStructure.
   * @exception NullPointerException
   *              Thrown if 'content' is null.
   * @throws IllegalArgumentException
   *           Thrown if 'content' does not contain compliant X509Data objects.
   */
  public X509DataImpl (List content) {
    if (content == null) {
      throw new NullPointerException("Argument 'content' must not be null.");
    }
    // An empty list is rejected because an X509Data element needs at least one child.
    if (content.isEmpty()) {
      throw new IllegalArgumentException("List 'content' must not be empty.");
    }
    // The list is copied against these five types, and the class objects are loaded once and
    // cached in the static fields. The cache is not synchronized, but a race only repeats the same
    // lookup.
    content_ = Utils.copyList(content, new Class[] { 
        stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
        byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B")),
        x509CertificateClass != null ? x509CertificateClass : 
          (x509CertificateClass = classForName("java.security.cert.X509Certificate")),
        x509CrlClass != null ? x509CrlClass : 
          (x509CrlClass = classForName("java.security.cert.X509CRL")),
        xmlStructureClass != null ? xmlStructureClass : 
          (xmlStructureClass = classForName("javax.xml.crypto.XMLStructure"))
      }, "content", false, false);

    // additionally check, if Strings are RFC 2253 compliant subject names
    for (Iterator contentItr = content_.iterator(); contentItr.hasNext();) {
      Object o = contentItr.next();
      // Strings are parsed only to check them and are stored as given, unlike unmarshalled names,
      // which are stored normalised.
      if (o instanceof String) {
        try {
          new RFC2253NameParser((String)o).parse();
        } catch (RFC2253NameParserException e) {
          throw new IllegalArgumentException("SubjectName '" + o
              + "' is not RFC 2253 compliant.");
        }
      }
    }
  }
}

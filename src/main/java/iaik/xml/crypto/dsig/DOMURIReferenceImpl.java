/*
 * Holds an optional URI and an optional type string for an element that refers to other content,
 * and moves them between the element's URI and Type attributes and these two fields. Unmarshalling
 * parses the URI attribute into a URI object and copies Type as plain text, while marshalling
 * writes each attribute back only when its field is set, always after the superclass has handled
 * its own attributes. Subclasses build instances either from an existing DOM node, with the fields
 * filled during unmarshalling, or directly from strings, which are checked when the object is
 * constructed.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A DOM-based URIReference base.
 * Base class for elements that represent an URI reference.
 */
abstract public class DOMURIReferenceImpl extends DOMStructure implements DOMURIReference {

  // *******************************************************
  // *                Protected Data
  // *******************************************************

  /**
   * URI.
   */
  protected URI uri_;

  /**
   * Type of the URI.
   */
  protected String type_;

  // *******************************************************
  // *                 XMLStructure
  // *******************************************************

  /**
   * Unmarshals this object from the specified {@link NamedNodeMap}.
   *
   * @param attrs the {@link NamedNodeMap} containing the attributes of this URI reference.
   * @param context the {@link DOMCryptoContext}.
   * @throws MarshalException if an error occurs while parsing the attributes of this URI reference.
   */
  protected void unmarshalAttributes(NamedNodeMap attrs,
                                     DOMCryptoContext context) throws MarshalException {
    // The superclass reads its attributes first; this method then adds only the two it owns.
    super.unmarshalAttributes(attrs, context);

    // URI attribute
    Attr attr = (Attr) attrs.getNamedItemNS(null, "URI");
    // Both attributes are optional; when one is missing, its field is left as it was, so getURI or
    // getType returns null for a reference that never had it.
    if (attr != null) {
      String s = attr.getValue();
      try {
        // Parsing here rejects a malformed URI while the element is read rather than later when it
        // is used, and the parse failure is kept as the cause of the MarshalException.
        uri_= new URI(s);
      } catch (URIException e) {
        throw new MarshalException("URI '" + s + "' is not RFC 2396 compliant.", e);
      }
    }

    // TYPE attribute
    Attr typeAttr = (Attr) attrs.getNamedItemNS(null, "Type");
    // Type is stored as text without any check.
    if (typeAttr != null) {
      type_ = typeAttr.getValue();
    }
  }

  /**
   * Marshals the URI and Type attributes of this URIReference and sets them
   * on the specified <code>Element</code>.
   */
  protected void marshalAttributes(DOMCryptoContext context, Element ownerElement) throws MarshalException {
    super.marshalAttributes(context, ownerElement);

    // The new attributes must be created by the document that owns the target element, because DOM
    // does not allow attaching nodes from another document.
    Document doc = DOMUtils.getOwnerDocument(ownerElement);

    // URI attribute
    if (uri_ != null) {
      // A null URI writes no attribute at all, so an element read without a URI is written back
      // without one.
      Attr attr = doc.createAttributeNS("", "URI");
      attr.setValue(uri_.toString());
      // setAttributeNodeNS replaces an existing attribute with the same namespace and local name
      // instead of adding a duplicate.
      ownerElement.setAttributeNodeNS(attr);
    }

    // TYPE attribute
    if (type_ != null) {
      // Type is written exactly as it was read or passed to the constructor.
      Attr typeAttr = doc.createAttributeNS("", "Type");
      typeAttr.setValue(type_);
      ownerElement.setAttributeNodeNS(typeAttr);
    }

  }

  // *******************************************************
  // *                 URIReference
  // *******************************************************

  /**
   * Returns the value of this URIReference as a String.
   *
   * @return the URI
   */
  public String getURI() {
    // Null when no URI was read or given; otherwise the string form of the parsed URI object.
    return uri_ != null ? uri_.toString() : null;
  }

  /**
   * Returns the type of the referent, or null if not specified.
   *
   * @return the type
   */
  public String getType() {
    return type_;
  }

  // *******************************************************
  // *                DOM URIReference
  // *******************************************************

  /**
   * Returns the <code>org.w3c.dom.Node</code> this URIReference
   * was constructed from.
   *
   * @return the <code>Node</code> this URIReference was constructed
   *         from
   */
  public Node getHere() {
    // The here node is simply the DOM node this structure wraps, as kept by the superclass.
    return getNode();
  }

  // *******************************************************
  // *                 Constructors
  // *******************************************************

  /**
   * Creates a new <code>DOMURIReferenceImpl</code> with the specified URI and type.
   *
   * @param uri the URI to be encapsulated.
   * @param type the type of the encapsulated URI.
   * @throws IllegalArgumentException if the URI is not RFC 2396 compliant.
   */
  protected DOMURIReferenceImpl(String uri,
                                String type) {
    // A null uri is allowed and leaves uri_ null, so getURI returns null and marshalling emits no
    // URI attribute.
    if (uri != null) {
      try {
        uri_ = new URI(uri);
      }
      catch (URIException e) {
        // The parse error becomes an unchecked exception because this constructor declares no
        // checked ones; the cause's message is added to the text, not chained as a cause.
        throw new IllegalArgumentException("URI '" + uri + "' is not RFC 2396 compliant. " + e.getMessage());
      }
    }
    // type is stored as given, including null.
    type_ = type;
  }

  /**
   * Creates a new <code>DOMURIReferenceImpl</code> from a specific node.
   *
   * @param node the node to use for unmarshalling.
   */
  protected DOMURIReferenceImpl(Node node) {
    // Neither field is set here; they are filled when unmarshalAttributes runs.
    super(node);
  }

}

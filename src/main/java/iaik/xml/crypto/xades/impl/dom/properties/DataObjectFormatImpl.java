/*
 * Represents the DataObjectFormat signed data object property. The mandatory ObjectReference
 * attribute points to the ds:Reference of the described data object; the optional children are
 * Description, ObjectIdentifier, MimeType and Encoding, in this order. The text children are read
 * and written here, the ObjectIdentifier is a child structure.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the DataObjectFormat XAdES property.
 *
 * @see DataObjectFormat
 */
public class DataObjectFormatImpl extends XadesDOMStructure implements DataObjectFormat {

  /** The ObjectReference attribute. */
  private String objectReference_;

  private String description_;

  private ObjectIdentifierImpl objectIdentifier_;

  private String mimeType_;

  private String encoding_;

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    Attr attr = (Attr) attributes.getNamedItemNS(null, "ObjectReference");
    if (attr != null) {
      objectReference_ = attr.getValue();
    }
    super.unmarshalAttributes(attributes, context);
  }

  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
      throws MarshalException {
    if (nodes == null) {
      return;
    }
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE || !getNamespace().equals(node.getNamespaceURI())) {
        continue;
      }
      String name = node.getLocalName();
      if ("Description".equals(name)) {
        description_ = DOMUtils.getAllTextFromChildren((Element) node);
      } else if ("MimeType".equals(name)) {
        mimeType_ = DOMUtils.getAllTextFromChildren((Element) node);
      } else if ("Encoding".equals(name)) {
        encoding_ = DOMUtils.getAllTextFromChildren((Element) node);
      } else {
        DOMStructure struct = DOMStructure.getInstance(node, context);
        if (struct != null) {
          putChildStructure(struct);
        }
      }
    }
  }

  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    if (child instanceof ObjectIdentifierImpl) {
      objectIdentifier_ = (ObjectIdentifierImpl) child;
    }
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element)
      throws MarshalException {
    super.marshalAttributes(context, element);
    Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "ObjectReference");
    attr.setValue(objectReference_);
    element.setAttributeNodeNS(attr);
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    // the children are written only when the element is created, not when it is reused
    boolean created = state_ < STATE_MARSHALED || getNode() == null
        || parent.getOwnerDocument() != getNode().getOwnerDocument();
    Node node = super.marshal(context, parent, nextSibling);
    if (created) {
      String prefix = context.getNamespacePrefix(getNamespace(), context.getDefaultNamespacePrefix());
      appendTextElement(node, prefix, "Description", description_);
      if (objectIdentifier_ != null) {
        super.putChildStructure(objectIdentifier_);
        objectIdentifier_.marshal(context, node, null);
      }
      appendTextElement(node, prefix, "MimeType", mimeType_);
      appendTextElement(node, prefix, "Encoding", encoding_);
    }
    return node;
  }

  private void appendTextElement(Node parent, String prefix, String localName, String text) {
    if (text != null) {
      Document doc = DOMUtils.getOwnerDocument(parent);
      Element element = doc.createElementNS(getNamespace(),
          DOMStructure.getQualifiedName(prefix, localName));
      DOMUtils.addTextToElement(element, text);
      parent.appendChild(element);
    }
  }

  /**
   * @see iaik.xml.crypto.xades.DataObjectFormat#getObjectReference()
   */
  public URIReference getObjectReference() {
    final String uri = objectReference_;
    return new URIReference() {
      public String getURI() {
        return uri;
      }

      public String getType() {
        return null;
      }
    };
  }

  public String getDescription() {
    return description_;
  }

  public ObjectIdentifier getObjectIdentifier() {
    return objectIdentifier_;
  }

  public String getMIMEType() {
    return mimeType_;
  }

  public String getEncoding() {
    return encoding_;
  }

  /**
   * Returns the element name.
   *
   * @return <code>DataObjectFormat</code>
   */
  public String getLocalName() {
    return "DataObjectFormat";
  }

  /**
   * Creates a <code>DataObjectFormat</code> from the specified node.
   *
   * @param context the context used for unmarshalling
   * @param node the node to unmarshal
   * @throws MarshalException if the ObjectReference attribute is missing
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   */
  public DataObjectFormatImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    if (objectReference_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates a <code>DataObjectFormat</code>.
   *
   * @param description the description, may be <code>null</code>
   * @param objectIdentifier the object identifier, may be <code>null</code>
   * @param mimeType the MIME type, may be <code>null</code>
   * @param encoding the encoding URI, may be <code>null</code>
   * @param objectReference the URI of the ds:Reference of the data object (e.g. "#ref-1"); must
   *          not be <code>null</code>
   */
  public DataObjectFormatImpl(String description, ObjectIdentifierImpl objectIdentifier,
      String mimeType, String encoding, String objectReference) {
    if (objectReference == null) {
      throw new NullPointerException("Argument 'objectReference' must not be null");
    }
    description_ = description;
    objectIdentifier_ = objectIdentifier;
    mimeType_ = mimeType;
    encoding_ = encoding;
    objectReference_ = objectReference;
  }
}

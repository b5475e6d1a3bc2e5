/*
 * Represents an Object element of an XML signature: an optional Id, MimeType and Encoding plus a
 * list of arbitrary child structures. Objects are either built from a content list, which is
 * copied and type-checked, or parsed from a DOM node through the superclass's unmarshal, which
 * calls back into unmarshalAttributes, unmarshalStructures and putChildStructure. When
 * marshalling, getChildStructures supplies the content and marshalAttributes writes the optional
 * attributes.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLObject;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLObjectImpl extends XmldsigDOMStructure implements XMLObject {
  

  protected String id_;

  protected String encoding_;

  protected String mimeType_;

  /**
   * Child structures in document order; it must exist before unmarshal runs, because
   * putChildStructure appends to it.
   */
  protected List /* XMLStructure */ content_;

  public XMLObjectImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // Checked before unmarshal, so a null context fails here rather than inside the parsing code.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    content_ = new ArrayList();
    unmarshal(context);
  }

  public XMLObjectImpl(List /* XMLStructure */ content, String id, String mimeType, String encoding) {
    // Each element must be a javax.xml.crypto.XMLStructure; the copy keeps later changes to the
    // caller's list out of this object.
    content_ = Utils.copyList(content,
        loadClass("javax.xml.crypto.XMLStructure"), "content", true, true);
    id_ = id;
    mimeType_ = mimeType;
    encoding_ = encoding;
  }

  public String getLocalName() {
    return "Object";
  }

  public String getMimeType() {
    return mimeType_;
  }

  public String getEncoding() {
    return encoding_;
  }

  public String getId() {
    return id_;
  }

  public List /* XMLStructure */ getContent() {
    // Read-only view over the live list, not a snapshot.
    return Collections.unmodifiableList(content_);
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException
  {
    super.unmarshalAttributes(attributes, context);

    id_ = unmarshalIDAttribute(attributes, context, "Id");
    // Looks up attributes without a namespace; when one is absent the field keeps its current
    // value, null for parsed objects.
    Attr mimeType = (Attr)attributes.getNamedItemNS(null, "MimeType");
    if (mimeType != null) {
      mimeType_ = mimeType.getValue();
    }
    Attr encoding = (Attr)attributes.getNamedItemNS(null, "Encoding");
    if (encoding != null) {
      encoding_ = encoding.getValue();
    }
  }


  protected void unmarshalStructures(NodeList nodeList, DOMCryptoContext context)
      throws MarshalException
  {
    if (nodeList == null) return;
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      // Text, comment and other non-element nodes are skipped, so only elements become content.
      if (node.getNodeType() != Node.ELEMENT_NODE) continue;

      // Elements that no known structure claims are wrapped rather than dropped, so all element
      // content survives a parse.
      DOMStructure childStructure = DOMStructure.getInstance(node, context);
      if (childStructure != null) {
        putChildStructure(childStructure);
      } else {
        // wrap unknown nodes in a XMLStructure
        putChildStructure(DOMStructure.wrapNode(node));
      }
    }
  }

  public void putChildStructure(DOMStructure substructure) throws MarshalException {
    // The superclass gets the child first; it then becomes part of the content list.
    super.putChildStructure(substructure);
    content_.add(substructure);
  }

  protected List /* DOMStructure */ getChildStructures() {
    List components = super.getChildStructures();
    components.addAll(content_);
    return components;
  }

  /**
   * Builds an unprefixed Id attribute and returns it without setting it on parent here; returns
   * null when there is no Id.
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element parent) {
    super.marshalIDAttribute(context, parent);
    if (id_ != null) {
      Attr idAttr = parent.getOwnerDocument().createAttributeNS("", "Id");
      idAttr.setValue(id_);
      return idAttr;
    }
    return null;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element parent)
      throws MarshalException
  {
    super.marshalAttributes(context, parent);

    Document ownerDoc = DOMUtils.getOwnerDocument(parent);
    // MimeType and Encoding are written only when set, and without a namespace, matching how
    // unmarshalAttributes reads them.
    if (mimeType_ != null) {
      Attr mimeTypeAttr = ownerDoc.createAttributeNS("", "MimeType");
      mimeTypeAttr.setValue(mimeType_);
      parent.setAttributeNodeNS(mimeTypeAttr);
    }
    if (encoding_ != null) {
      Attr encodingAttr = ownerDoc.createAttributeNS("", "Encoding");
      encodingAttr.setValue(encoding_);
      parent.setAttributeNodeNS(encodingAttr);
    }
  }


}

/*
 * Base of the XAdES elements of EncapsulatedPKIDataType: Base64 encoded PKI data with an optional
 * Id and an optional Encoding attribute (a URI such as "http://uri.etsi.org/01903/v1.2.2#DER").
 * When parsed, the attributes are read first, then the Base64 text is decoded and handed to
 * setEncodedPKIValue as a stream. When marshalled, getEncodedPKIValue supplies the bytes, which
 * are written as Base64 text; the Encoding attribute is written after that call, so a subclass
 * may fix encoding_ while encoding.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract base class for elements of type <code>EncapsulatedPKIDataType</code>.
 */
public abstract class EncapsulatedPKIDataType extends XadesDOMStructure {

  /** The Id attribute, may be null. */
  protected String id_;

  /** The Encoding attribute, may be null (DER is implied then). */
  protected String encoding_;

  /**
   * Takes the decoded PKI data of a parsed element.
   *
   * @param input the decoded content
   * @param encoding the value of the Encoding attribute, or null
   * @throws MarshalException if the data cannot be decoded
   */
  protected abstract void setEncodedPKIValue(InputStream input, String encoding)
      throws MarshalException;

  /**
   * Returns the encoded PKI data to be written.
   *
   * @param encoding the requested encoding, or null for the default (DER)
   * @return the encoded data
   * @throws MarshalException if the data cannot be encoded
   */
  protected abstract InputStream getEncodedPKIValue(String encoding) throws MarshalException;

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    id_ = unmarshalIDAttribute(attributes, context, "Id");
    Attr encodingAttr = (Attr) attributes.getNamedItemNS(null, "Encoding");
    if (encodingAttr != null) {
      encoding_ = encodingAttr.getValue();
    }
    super.unmarshalAttributes(attributes, context);
  }

  /**
   * The content is Base64 text, not child elements, so it is decoded here instead of being
   * unmarshalled into child structures.
   */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
      throws MarshalException {
    InputStream in = getBytesFromElementStream((Element) getNode());
    setEncodedPKIValue(in, encoding_);
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    if (id_ != null) {
      Attr idAttribute = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Id");
      idAttribute.setValue(id_);
      return idAttribute;
    }
    return null;
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    // the content is written only when the element is created, not when an existing one is reused
    boolean created = state_ < STATE_MARSHALED || getNode() == null
        || parent.getOwnerDocument() != getNode().getOwnerDocument();
    Node node = super.marshal(context, parent, nextSibling);
    if (created) {
      Element element = (Element) node;
      InputStream value = getEncodedPKIValue(encoding_);
      if (encoding_ != null) {
        Attr encodingAttr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Encoding");
        encodingAttr.setValue(encoding_);
        element.setAttributeNodeNS(encodingAttr);
      }
      try {
        DOMUtils.addBytesToElement(element, value, null);
      } catch (IOException e) {
        throw new MarshalException("Failed to encode content of element '" + getLocalName()
            + "'. " + e.getMessage(), e);
      }
    }
    return node;
  }

  /**
   * Returns the value of the Id attribute.
   *
   * @return the Id, or null
   */
  public String getId() {
    return id_;
  }

  /**
   * Returns the value of the Encoding attribute.
   *
   * @return the encoding URI, or null
   */
  public String getEncoding() {
    return encoding_;
  }

  /**
   * Binds the node; subclasses unmarshal it in their own constructors.
   *
   * @param node the node of the element
   */
  protected EncapsulatedPKIDataType(Node node) {
    super(node);
  }

  /**
   * Creates a new element.
   *
   * @param id the Id attribute, may be null
   * @param encoding the Encoding attribute, may be null
   */
  protected EncapsulatedPKIDataType(String id, String encoding) {
    id_ = id;
    encoding_ = encoding;
  }
}

/*
 * Represents the SignedProperties element that bundles the SignedSignatureProperties and the
 * SignedDataObjectProperties. It is the target of the ds:Reference of type
 * "http://uri.etsi.org/01903#SignedProperties", so its Id attribute is registered as an ID when it
 * is marshalled or parsed. Children are kept by type in putChildStructure and listed signature
 * properties first in getChildStructures.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the SignedProperties XAdES Data Type.
 *
 * @see SignedProperties
 */
public class SignedPropertiesImpl extends XadesDOMStructure implements SignedProperties {

  /** XML:ID. */
  private String id;

  /** The signed signature properties. */
  private SignedSignaturePropertiesImpl signedSignatureProperties;

  /** The signed data object properties. */
  private SignedDataObjectPropertiesImpl signedDataObjectProperties;

  protected void unmarshalAttributes(NamedNodeMap namedNodeMap, DOMCryptoContext context)
      throws MarshalException {
    id = unmarshalIDAttribute(namedNodeMap, context, "Id");
    super.unmarshalAttributes(namedNodeMap, context);
  }

  protected void putChildStructure(DOMStructure domStructure) throws MarshalException {
    super.putChildStructure(domStructure);
    if (domStructure instanceof SignedSignaturePropertiesImpl) {
      signedSignatureProperties = (SignedSignaturePropertiesImpl) domStructure;
    } else if (domStructure instanceof SignedDataObjectPropertiesImpl) {
      signedDataObjectProperties = (SignedDataObjectPropertiesImpl) domStructure;
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    if (id != null) {
      Attr idAttribute = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Id");
      idAttribute.setValue(id);
      return idAttribute;
    }
    return null;
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    if (signedSignatureProperties != null) {
      children.add(signedSignatureProperties);
    }
    if (signedDataObjectProperties != null) {
      children.add(signedDataObjectProperties);
    }
    return children;
  }

  /**
   * @see iaik.xml.crypto.xades.SignedProperties#getSignedSignatureProperties()
   */
  public SignedSignatureProperties getSignedSignatureProperties() {
    return signedSignatureProperties;
  }

  /**
   * @see iaik.xml.crypto.xades.SignedProperties#getSignedDataObjectProperties()
   */
  public SignedDataObjectProperties getSignedDataObjectProperties() {
    return signedDataObjectProperties;
  }

  /**
   * @see iaik.xml.crypto.xades.SignedProperties#getId()
   */
  public String getId() {
    return id;
  }

  /**
   * Returns the element name.
   *
   * @return <code>SignedProperties</code>
   */
  public String getLocalName() {
    return "SignedProperties";
  }

  /**
   * Creates a <code>SignedProperties</code> from the specified node.
   *
   * @param context the context used for unmarshalling
   * @param node the node to unmarshal
   * @throws MarshalException if an error occurs during unmarshalling
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   */
  public SignedPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * Creates a <code>SignedProperties</code>.
   *
   * @param signedSignatureProperties the signed signature properties, may be <code>null</code>
   * @param signedDataObjectProperties the signed data object properties, may be <code>null</code>
   * @param id the Id attribute, may be <code>null</code> (the signed properties cannot be
   *          referenced then)
   */
  public SignedPropertiesImpl(SignedSignaturePropertiesImpl signedSignatureProperties,
      SignedDataObjectPropertiesImpl signedDataObjectProperties, String id) {
    this.signedSignatureProperties = signedSignatureProperties;
    this.signedDataObjectProperties = signedDataObjectProperties;
    this.id = id;
  }
}

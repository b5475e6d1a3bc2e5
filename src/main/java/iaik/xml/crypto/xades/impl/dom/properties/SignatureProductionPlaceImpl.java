/*
 * Represents the SignatureProductionPlace signed signature property with its optional text
 * children City, StateOrProvince, PostalCode and CountryName (in this order). The children are
 * plain strings, so they are read and written here instead of as child structures.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the SignatureProductionPlace XAdES property.
 *
 * @see SignatureProductionPlace
 */
public class SignatureProductionPlaceImpl extends XadesDOMStructure implements
    SignatureProductionPlace {

  private String city_;

  private String stateOrProvince_;

  private String postalCode_;

  private String countryName_;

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
      String text = DOMUtils.getAllTextFromChildren((Element) node);
      if ("City".equals(name)) {
        city_ = text;
      } else if ("StateOrProvince".equals(name)) {
        stateOrProvince_ = text;
      } else if ("PostalCode".equals(name)) {
        postalCode_ = text;
      } else if ("CountryName".equals(name)) {
        countryName_ = text;
      }
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    // the children are written only when the element is created, not when it is reused
    boolean created = state_ < STATE_MARSHALED || getNode() == null
        || parent.getOwnerDocument() != getNode().getOwnerDocument();
    Node node = super.marshal(context, parent, nextSibling);
    if (created) {
      String prefix = context.getNamespacePrefix(getNamespace(), context.getDefaultNamespacePrefix());
      appendTextElement(node, prefix, "City", city_);
      appendTextElement(node, prefix, "StateOrProvince", stateOrProvince_);
      appendTextElement(node, prefix, "PostalCode", postalCode_);
      appendTextElement(node, prefix, "CountryName", countryName_);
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

  public String getCity() {
    return city_;
  }

  public String getStateOrProvince() {
    return stateOrProvince_;
  }

  public String getPostalCode() {
    return postalCode_;
  }

  public String getCountryName() {
    return countryName_;
  }

  /**
   * Returns the element name.
   *
   * @return <code>SignatureProductionPlace</code>
   */
  public String getLocalName() {
    return "SignatureProductionPlace";
  }

  /**
   * Creates a <code>SignatureProductionPlace</code> from the specified node.
   *
   * @param context the context used for unmarshalling
   * @param node the node to unmarshal
   * @throws MarshalException if an error occurs during unmarshalling
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   */
  public SignatureProductionPlaceImpl(DOMCryptoContext context, Node node)
      throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * Creates a <code>SignatureProductionPlace</code>. Every argument may be <code>null</code>.
   */
  public SignatureProductionPlaceImpl(String city, String stateOrProvince, String postalCode,
      String countryName) {
    city_ = city;
    stateOrProvince_ = stateOrProvince;
    postalCode_ = postalCode;
    countryName_ = countryName;
  }
}

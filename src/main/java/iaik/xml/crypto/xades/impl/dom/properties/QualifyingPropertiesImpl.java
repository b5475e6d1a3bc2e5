/*
 * Represents the QualifyingProperties element that bundles a signature's SignedProperties and
 * UnsignedProperties and names the signature it qualifies through a Target attribute. When parsed,
 * the Id and Target attributes are read first, and each child goes through putChildStructure,
 * which keeps the signed or unsigned part by type. When created directly, the parts, target and id
 * come from the constructor. For marshalling, getChildStructures lists the signed part before the
 * unsigned one, and marshalAttributes writes Target. appendUnsignedProperties can add unsigned
 * properties later, marshalling them at once if this element is already in the DOM tree.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the QualifyingProperties XAdES Data Type.
 * 
 * @see QualifyingProperties
 */
public class QualifyingPropertiesImpl extends XadesDOMStructure implements QualifyingProperties {

  /** XML:ID. */
  private String id;

  /** The Target attribute for QualifyingProperties. */
  private URI target;

  /** Reference to parent XMLSignature. */
  private XMLSignatureImpl targetSignature;

  /** UnsignedProperties complex-type XAdES Data Type. */
  private UnsignedPropertiesImpl unsignedProperties;

  /** SignedProperties complex-type XAdES Data Type. */
  private SignedPropertiesImpl signedProperties;

  protected void unmarshalAttributes(NamedNodeMap namedNodeMap, DOMCryptoContext context) throws MarshalException {
    // The Id is read before Target, and both are read before the base class handles the remaining
    // attributes.
    id = unmarshalIDAttribute(namedNodeMap, context, "Id");

    // Target is looked up without a namespace. A missing attribute passes null on to parseTarget.
    Attr targetAttribute = (Attr) namedNodeMap.getNamedItemNS(null, "Target");
    parseTarget((targetAttribute != null) ? targetAttribute.getValue() : null);

    super.unmarshalAttributes(namedNodeMap, context);
  }

  /**
   * Parses the URL and assigns the target field.
   * @param uri the URL
   */
  private void parseTarget(String uri) {
    // target is assigned before the reference check. Both a URIException and a URI that the URI
    // class does not report as a reference surface here as the unchecked IllegalArgumentException,
    // not as MarshalException.
    try {
      target = new URI(uri);
      if (!target.isReference()) {
        throw new IllegalArgumentException(uri + " has to be a same-document URI. "
            + "cf. ETSI TS 101 903 V1.3.2 section 6.2");
      }
    } catch (URIException e) {
      throw new IllegalArgumentException(uri + " is not a valid Target URI");
    }
  }

  protected void putChildStructure(DOMStructure domStructure) throws MarshalException {
    super.putChildStructure(domStructure);
    // A later SignedPropertiesImpl or UnsignedPropertiesImpl child replaces an earlier one of the
    // same type. Other children are kept only by the base class.
    if (domStructure instanceof SignedPropertiesImpl){
      signedProperties = (SignedPropertiesImpl)domStructure;
    } else if (domStructure instanceof UnsignedPropertiesImpl){
      unsignedProperties = (UnsignedPropertiesImpl)domStructure;
    }
  }
  
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    // Builds an Id attribute without a namespace from the stored id and returns it. When no id is
    // set, it returns null.
    if (id != null) {
      Attr idAttribute = DOMUtils.getOwnerDocument(element).createAttributeNS("",
          "Id");
      idAttribute.setValue(id);
      return idAttribute;
    }
    return null;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);

    // Target is written on every marshal, so target must be set. Both constructors reach
    // parseTarget, which assigns it.
    Attr targetAttribute = DOMUtils.getOwnerDocument(element).createAttributeNS(
        "", "Target");
    targetAttribute.setValue(target.toString());
    element.setAttributeNodeNS(targetAttribute);
  }
  
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    return super.marshal(context, parent, nextSibling);
  }

  public UnsignedProperties getUnsignedProperties() {
    return this.unsignedProperties;
  }

  /**
   * Returns the XMLSignatureImpl structure that this QualifyingProperties targets.
   * If no target signature is set, the parent signature of this structure is returned.
   * @return the targeted <code>XMLSignatureImpl</code>
   * @throws XMLSignatureException if looking up the parent signature fails
   */
  protected XMLSignatureImpl getTargetSignature() throws XMLSignatureException {
    
    if (this.targetSignature == null) {
      // The targetSignature field is never assigned in this class. While it is null, the signature
      // that encloses this element is looked up instead, and that lookup may throw
      // XMLSignatureException.
      return XadesDOMStructure.getParentSignatureOf(this);
    } else {
      return this.targetSignature;
    }
    
  }
  
  public String getTarget(){
    return target.toString();
  }

  public SignedProperties getSignedProperties() {
    return this.signedProperties;
  }

  /**
   * Returns the element name.
   * @return <code>QualifyingProperties</code> the default element name. 
   */
  public String getLocalName() {
    return "QualifyingProperties";
  }

  /**
   * @see iaik.xml.crypto.xades.QualifyingProperties#getId()
   */
  public String getId() {
    return this.id;
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    
    // Signed properties are listed before unsigned ones, so they are marshalled in that order
    // after the base children.
    if (this.signedProperties != null) children.add(this.signedProperties);
    if (this.unsignedProperties != null) children.add(this.unsignedProperties);
    
    return children;
  }


  /** 
   * Appends a new UnsignedProperties object to this QualifyingProperties.
   * @param uprops a <code>UnsignedPropertiesImpl</code> to add, must not
   * be <code>null</code>
   * @param context the crypto context used for marshalling
   * @throws MarshalException if adding to the DOM tree failed.
   * @throws XMLSignatureException if UnsignedProperties are already present.
   */
  public void appendUnsignedProperties(UnsignedPropertiesImpl uprops, DOMCryptoContext context) throws MarshalException, XMLSignatureException {
    // Only one UnsignedProperties is allowed. A second call fails before anything is changed.
    if (this.unsignedProperties != null){
      throw new XMLSignatureException("UnsignedProperties are already present");
    }
    
    // if QualifyingProperties is already marshalled, 
    // also marshal the appended UnsignedProperties, 
    // otherwise wait until this QP is marshalled to the DOM tree
    this.putChildStructure(uprops);
    if (this.state_ >= STATE_MARSHALED){
      // A null next sibling makes the new element the last child of this node's DOM element.
      this.unsignedProperties.marshal(context, this.getNode(), null);
    }
  }

  /**
   * Creates a <code>XadesDOMStructure</code> from the specified
   * <code>DOMCryptoContext</code and DOM <code>Node</code>.
   * @param context the XML crypto context of the DOM node
   * @param node DOM node to create the XML object from
   * @throws MarshalException if creating failed
   * @throws NullPointerException if <code>context</code> is <code>null</code>.
   */
  public QualifyingPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null){
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * Creates a non-null <code>QualifyingProperties</code> of a newly created
   * XAdES signature.
   * @param signedProperties mandatory signed properties.
   * This argument may be <code>null</code>
   * @param unsignedProperties optional unsigned properties.
   * This argument may be <code>null</code>
   * @param target partial URI of the 'Target' attribute.
   * This argument must not be <code>null</code>
   * @param id for the XML:ID attribute. This argument may be <code>null</code>
   * @throws NullPointerException if the <code>target</code> argument is <code>null</code>
   */
  public QualifyingPropertiesImpl(
      SignedPropertiesImpl signedProperties, UnsignedPropertiesImpl unsignedProperties, String target, String id){
    // The two parts are stored before target is checked. A null target still aborts construction
    // with NullPointerException, and a target rejected by parseTarget aborts it with
    // IllegalArgumentException.
    this.signedProperties = signedProperties;
    this.unsignedProperties = unsignedProperties;
    if (target == null){
      throw new NullPointerException("Argument 'target' must not be null");
    }
    parseTarget(target);
    this.id = id;
  }

}

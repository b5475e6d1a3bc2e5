/*
 * Base class for XAdES elements that hold certificate values, each one an
 * EncapsulatedX509CertificateImpl or an OtherCertificateImpl, together with an optional Id
 * attribute. When read from a node, the Id is read first, then the children are collected through
 * putChildStructure, and at least one certificate must be found. When marshalling,
 * marshalIDAttribute builds the Id attribute from the field, and getChildStructures appends the
 * certificates after the base children. The list constructor copies a caller's list and allows
 * only the two certificate classes as elements.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implements the base type CertificateValuesType.
 */
public abstract class CertificateValuesTypeImpl extends XadesDOMStructure {
  

  /**
   * Value of the Id attribute of this <code>CertificateValues</code> element.
   */
  private String id;
  

  /**
   * The certificate values of this certificate values type.
   */
  private List certificates;

  

  /**
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap,
   *      javax.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    // The Id is read before the base class processes the remaining attributes.
    id = unmarshalIDAttribute(attributes, context, "Id");
    super.unmarshalAttributes(attributes, context);
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    
    // Both kinds of certificate share one list in document order. Other children go only to the
    // base class.
    if (childStructure instanceof EncapsulatedX509CertificateImpl || childStructure instanceof OtherCertificateImpl) {
      certificates.add(childStructure);
    }
  }
  
  

  /**
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext,
   *      org.w3c.dom.Element)
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    // The base class result is discarded. The attribute is built from this object's id, in no
    // namespace, and is returned rather than set on the element here. The result is null when no
    // id is set.
    super.marshalIDAttribute(context, element);

    if (id != null) {
      Document doc = DOMUtils.getOwnerDocument(element);
      Attr idAttr = doc.createAttributeNS("", "Id");
      idAttr.setValue(id);
      return idAttr;
    } else {
      return null;
    }
  }

  
  
  /**
   * Returns the value of the Id attribute of this element.
   */
  public String getId() {
    return id;
  }

  
  
  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();

    // Certificates follow the base children in the order they were collected or copied.
    childStructures.addAll(certificates);
    
    return childStructures;
  }
  
  
  
  /**
   * Returns an unmodifiable List of the certificate values contained in this element.
   */
  public List getCertificates() {
    // The returned view is read-only but reflects the internal list.
    return Collections.unmodifiableList(certificates);
  }



  /**
   * Class objects that are resolved on first use by the list constructor and then reused.
   */
  static Class cachedOtherCertificateClass;

  static Class cachedEncapsulatedX509CertificateClass;

  /**
   * A missing class is rethrown as NoClassDefFoundError, so the constructor stays free of checked
   * exceptions.
   */
  static Class classForName(String className) {
      try {
        return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    
  }


  /**
   * Create a <code>CertificateValuesTypeImpl</code> representation from the specified node.
   * 
   * @param context
   *          the <code>DOMCryptoContext</code> to unmarshal this element from
   * @param node
   *          the node to unmarshal
   * @throws MarshalException
   *           if an error occurs during unmarshalling
   * @throws NullPointerException
   *           if <code>context</code> is <code>null</code>
   */
  protected CertificateValuesTypeImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    
    // The list must exist before unmarshal, because putChildStructure adds to it as children are
    // found.
    certificates = new ArrayList();
    
    unmarshal(context);
    
    // check whether values are present, otherwise content of this element does not satisfy the
    // schema definition
    if (certificates.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  
  
  /**
   * Crate a <code>CertificateValuesTypeImpl</code>. This constructor is protected because an instance of
   * <code>CertificateValuesTypeImpl</code> cannot directly be instantiated.
   * 
   * @param certificates
   *          the certificates to be contained in this certificate values type
   * @param id
   *          the ID that shall be used for the <code>Id</code> attribute for this <code>CertificateValues</code> element.
   */
  protected CertificateValuesTypeImpl(List certificates, String id) {
    super();

    // Utils.copyList is given both allowed classes, so a list holding
    // EncapsulatedX509CertificateImpl and OtherCertificateImpl objects passes, and "values" is the
    // name passed for the argument.
    this.certificates = Utils.copyList(certificates,
        new Class[]{
            cachedEncapsulatedX509CertificateClass != null ? cachedEncapsulatedX509CertificateClass : (cachedEncapsulatedX509CertificateClass = classForName("iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedX509CertificateImpl")), 
            cachedOtherCertificateClass != null ? cachedOtherCertificateClass : (cachedOtherCertificateClass = classForName("iaik.xml.crypto.xades.impl.dom.properties.OtherCertificateImpl"))
            },
            "values", false, false);
    // A null id means marshalIDAttribute returns null and no Id attribute is built.
    this.id = id;
  }

}

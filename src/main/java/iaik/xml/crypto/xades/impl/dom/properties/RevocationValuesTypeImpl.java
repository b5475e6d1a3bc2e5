/*
 * Base for revocation-values elements. It holds an optional CRLValues, OCSPValues and OtherValues
 * container plus an optional Id. During parsing, the Id attribute is read and each child is sorted
 * into its field by type in putChildStructure. For marshalling, getChildStructures lists the
 * present containers in the order CRL, OCSP, other. The list getters unwrap the containers and
 * return an empty list when one is missing, so callers never see null; subclasses such as
 * RevocationValuesImpl supply the element name.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the RevocationValuesType XAdES Data Type.
 */
public abstract class RevocationValuesTypeImpl extends XadesDOMStructure {

  /** <code>OtherValues</code> element. */
  private OtherValuesImpl otherValues;

  /** <code>OCSPValues</code> element. */
  private OCSPValuesImpl ocspValues;

  /** <code>CRLValues</code> element. */
  private CRLValuesImpl crlValues;

  /** For XML:ID */
  private String id;

  protected void unmarshalAttributes(NamedNodeMap namedNodeMap, DOMCryptoContext context) throws MarshalException {
    // The Id is taken before the base class processes the remaining attributes.
    id = unmarshalIDAttribute(namedNodeMap, context, "Id");
    super.unmarshalAttributes(namedNodeMap, context);
  }
 
  protected void putChildStructure(DOMStructure domStructure) throws MarshalException {
    super.putChildStructure(domStructure);
    // A repeated child of the same type overwrites the earlier one. Unrelated children are stored
    // only by the base class.
    if (domStructure instanceof CRLValuesImpl){
      crlValues = (CRLValuesImpl)domStructure;
    } else if (domStructure instanceof OCSPValuesImpl){
      ocspValues = (OCSPValuesImpl)domStructure;
    } else if (domStructure instanceof OtherValuesImpl){
      otherValues = (OtherValuesImpl)domStructure;
    }
  }
  
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    // Builds an Id attribute without a namespace when an id is set; otherwise it returns null.
    if (id != null) {
      Attr idAttribute = DOMUtils.getOwnerDocument(element).createAttributeNS("",
          "Id");
      idAttribute.setValue(id);
      return idAttribute;
    }
    return null;
  }  

  /**
   * Returns a List of OtherValues.
   * @return <code>List</code> elements. This
   *         is never <code>null</code>.
   */
  public List getOtherValues(){
    // With no OtherValues container, a fresh empty list is returned. Otherwise the container's
    // read-only view is returned, which may itself be empty.
    List otherValues = new ArrayList();
    // the case when any other values are there (even empty values)
    if (this.otherValues!=null) otherValues = this.otherValues.getOtherValues(); 
    return otherValues;
  }

  /**
   * Returns a List of OCSPValues.
   * @return <code>List</code> elements. This
   *         is never <code>null</code>.
   */
  public List getOCSPValues(){
    // Same pattern as getOtherValues: an empty new list when the container is absent, and the
    // container's own list otherwise.
    List ocspValues = new ArrayList();
    // the case when any other values are there (even empty values)
    if (this.ocspValues !=null) ocspValues = this.ocspValues.getOCSPValues(); 
    return ocspValues;
  }
  
  /**
   * Returns the XML:ID of this RevocationValuesType element.
   * @return <code>String</code>
   */
  public String getId(){
    return this.id;
  }
  
  protected List getChildStructures() {
    List children = super.getChildStructures();
    
    if (this.crlValues != null) children.add(this.crlValues);
    if (this.ocspValues != null) children.add(this.ocspValues);
    if (this.otherValues != null) children.add(this.otherValues);
    
    return children;
  }

  /**
   * Returns a List of CRLValues.
   * @return <code>List</code> elements. This
   *         is never <code>null</code>.
   */
  public List getCRLValues(){
    // Same pattern again, for the CRLValues container.
    List crlValues = new ArrayList();
    // the case when any other values are there (even empty values)
    if (this.crlValues != null) crlValues = this.crlValues.getCRLValues(); 
    return crlValues;
  }

  /**
   * Creates a <code>XadesDOMStructure</code> from the specified
   * <code>DOMCryptoContext</code and DOM <code>Node</code>.
   * @param context the XML crypto context of the DOM node
   * @param node DOM node to create the XML object from
   * @throws MarshalException if creating failed
   * @throws NullPointerException if <code>context</code> is <code>null</code>.
   */
  public RevocationValuesTypeImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null){
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // The Id and all containers are filled in by unmarshal, through the overrides above, before
    // the constructor returns.
    unmarshal(context);
  }
  

  /**
   * Creates a <code>RevocationValues</code> (including a <code>RevocationValueType</code>)
   * using the specified parameters.
   * @param crlValues
   *          List of <code>CRLValue*</code> elements (<code>null</code> 
   *          or empty values will be ignored)
   * @param ocspValues
   *          List of <code>OCSPValue*</code> elements (<code>null</code> 
   *          or empty values will be ignored)
   * @param otherValues
   *          List of <code>OtherValue</code> elements (<code>null</code> 
   *          or empty values will be ignored)
   * @param id
   *          XML:ID
   */
  public RevocationValuesTypeImpl(List crlValues, List ocspValues, List otherValues, String id) {
    // Each list becomes a container only when it is non-null and non-empty. For example, two CRLs,
    // an empty OCSP list and a null other list give a structure with just a CRLValues child.
    // OtherValuesImpl keeps the passed list itself rather than a copy.
    if (crlValues != null && !crlValues.isEmpty()) this.crlValues = new CRLValuesImpl(crlValues);
    if (ocspValues != null && !ocspValues.isEmpty()) this.ocspValues = new OCSPValuesImpl(ocspValues);
    if (otherValues != null && !otherValues.isEmpty()) this.otherValues = new OtherValuesImpl(otherValues);
    this.id = id;
  }

  public RevocationValuesTypeImpl(CRLValuesImpl crlValues, OCSPValuesImpl ocspValues, OtherValuesImpl otherValues, String id) {
    // The containers are stored without checks, so null parts are left out and empty containers
    // are kept.
    this.crlValues = crlValues;
    this.ocspValues = ocspValues;
    this.otherValues = otherValues;
    this.id = id;
  }

}

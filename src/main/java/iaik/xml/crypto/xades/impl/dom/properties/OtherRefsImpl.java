/*
 * Holds an OtherRefs element as an ordered list of reference structures. When it is parsed from
 * DOM, each child goes through putChildStructure, and only AnyType children are kept in
 * otherRefs_. When it is built from a list, that list becomes the field directly.
 * getChildStructures appends the references to the base children so they take part in marshalling,
 * and getOtherRefs exposes them read-only.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implementation of the OtherRefs XAdES Data Type.
 */
public class OtherRefsImpl extends XadesDOMStructure {
  
  /** The <code>List</code> of the OtherRefType structures. */
  protected List otherRefs_ = new ArrayList();

  protected void putChildStructure(DOMStructure domStructure) throws MarshalException {
    // The base class records every child first. Only AnyType children, such as OtherRefImpl, are
    // also counted as references, so any other child is stored by the base class but never appears
    // in getOtherRefs.
    super.putChildStructure(domStructure);
    if (domStructure instanceof AnyType){
      otherRefs_.add(domStructure);
    }
  }
  
  /**
   * Returns a <code>List</code> of <code>AnyType</code> elements. This list is
   * never <code>null</code>.
   * 
   * @return An unmodifiable <code>List</code> of <code>AnyType</code> elements.
   */
  public List getOtherRefs() {
    // The unmodifiable view still reflects later changes to otherRefs_, including changes to a
    // list that a caller passed to the list constructor.
    return Collections.unmodifiableList(otherRefs_);
  }

  /**
   * Returns the element name.
   * @return <code>OtherRefs</code>
   */
  public String getLocalName() {
    return "OtherRefs";
  }

  /**
   * Returns the child structures including the OtherRef elements.
   * @return the <code>List</code> of child structures.
   */
  protected List getChildStructures() {
    List children = super.getChildStructures();
    
    // The references come after whatever the base class reports, so they follow its children in
    // marshalled order.
    children.addAll(this.otherRefs_);
    
    return children;
  }
  

  /**
   * Creates a <code>XadesDOMStructure</code> from the specified
   * <code>DOMCryptoContext</code and DOM <code>Node</code>.
   * @param context the XML crypto context of the DOM node
   * @param node DOM node to create the XML object from
   * @throws MarshalException if creating failed
   * @throws NullPointerException if <code>context</code> is <code>null</code>.
   */
    public OtherRefsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null){
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /** 
   * Creates an <code>OtherRefs</code> element from the given references.
   * @param otherRefs a <code>List</code> of OtherRef elements.
   * @throws NullPointerException if <code>otherRefs</code> is <code>null</code>.
   * @throws IllegalArgumentException if <code>otherRefs</code> is empty
   */
  public OtherRefsImpl(List otherRefs){
    if (otherRefs == null){
      throw new NullPointerException("Argument 'otherRefs' must not be null");
    } 
    // An empty list is refused, so a structure built this way always has at least one reference.
    // The DOM constructor makes no such check.
    if (otherRefs.isEmpty()){
      throw new IllegalArgumentException("Argument 'otherRefs' must not be empty");
    } 
    // The caller's list is stored itself, not copied, so the caller and this structure share it
    // afterwards.
    this.otherRefs_ = otherRefs;
  }

}

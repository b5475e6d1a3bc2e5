/*
 * Represents an OtherValues container whose entries are kept in otherValues_, in document or
 * caller order. Parsing walks the child nodes, turns each OtherValue element into a DOMStructure,
 * and records it through putChildStructure. A plain wrapper is used when no specific type is
 * known. Marshalling first lets the base class create the element, then writes each stored entry
 * under it: this library's DOMStructures marshal themselves, while javax DOMStructures have their
 * node imported if needed and appended.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the OtherValues XAdES Data Type.
 */
public class OtherValuesImpl extends XadesDOMStructure {

  /** The <code>List</code> of the OtherValueType structures. */
  protected List otherValues_ = new ArrayList();

  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    // A node without children yields an empty list instead of an error.
    if (nodes == null){
      return;
    }
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      // Text, comments and other non-element nodes between the children are skipped.
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      
      // only OtherValue children are taken, any other children are ignored
      if (node.getLocalName().equals("OtherValue")){
        // getInstance may return null for an element it has no mapping for. In that case the
        // fallback below still keeps the element.
        DOMStructure ds = DOMStructure.getInstance(node, context);
        if (ds != null){
          putChildStructure(ds);
          continue;
        }
        // no known structure for this element, so wrap the plain node
        putChildStructure(new DOMStructure(node) {
          public String getNamespace() {
            return node.getNamespaceURI();
          }

          public String getLocalName() {
            return node.getLocalName();
          }
        });
      }

    }
  }

  protected void putChildStructure(DOMStructure domStructure) throws MarshalException {
    super.putChildStructure(domStructure);
    // Unlike the sibling containers, every child is recorded as a value without a type check.
    otherValues_.add(domStructure);
  }

  /**
   * Entries may be this library's DOMStructure or a javax DOMStructure. Entries from the list
   * constructor may be anything, but any other type fails here with a MarshalException.
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    
    Node elementNode = super.marshal(context, parent, nextSibling);
    
    for (Iterator iter = otherValues_.iterator(); iter.hasNext ();){
      Object obj = iter.next();
      if (obj instanceof DOMStructure){
        DOMStructure domObj = (DOMStructure)obj;
        // Each entry is registered with the base class and then marshalled under getNode(), the
        // element that super.marshal has just created.
        super.putChildStructure(domObj);
        domObj.marshal(context, getNode(), null);
      } else if (obj instanceof javax.xml.crypto.dom.DOMStructure){
        Node node = ((javax.xml.crypto.dom.DOMStructure)obj).getNode();
        // A node from another document cannot be appended directly, so it is deep-imported into
        // the target document first. A node already in that document is moved as it is by
        // appendChild.
        if (node.getOwnerDocument() != elementNode.getOwnerDocument()){
          node = elementNode.getOwnerDocument().importNode(node, true);
        }
        elementNode.appendChild(node);
      } else {
        throw new MarshalException("XMLObject supports the DOM marshaling mechanism only");
      }
    }
    
    return elementNode;
  }

  
  /**
   * Returns a <code>List</code> of the OtherValue structures. This list is
   * never <code>null</code>.
   * 
   * @return An unmodifiable <code>List</code> of the OtherValue structures.
   */
  public List getOtherValues(){
    return Collections.unmodifiableList(this.otherValues_);
  }

  public String getLocalName() {
    return "OtherValues";
  }

  /**
   * Creates a <code>XadesDOMStructure</code> from the specified
   * <code>DOMCryptoContext</code and DOM <code>Node</code>.
   * @param context the XML crypto context of the DOM node
   * @param node DOM node to create the XML object from
   * @throws MarshalException if creating failed
   * @throws NullPointerException if <code>context</code> is <code>null</code>.
   */
  public OtherValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null){
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }
 
  /** 
   * Creates an <code>OtherValues</code> element from the given values.
   * @param otherValues a <code>List</code> of OtherValue structures;
   * <code>null</code> leaves the list empty.
   */
  public OtherValuesImpl(List otherValues){
    // A null list keeps the initial empty list. A non-null list is stored as given, without
    // copying, and may be empty.
    if (otherValues != null){
      this.otherValues_  = otherValues;
    }
  }

}

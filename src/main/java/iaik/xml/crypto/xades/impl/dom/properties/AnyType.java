package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract base class for all schema types allowing any content.
 */
public abstract class AnyType extends XadesDOMStructure {
  
  /**
   * Cached lazily on first use by the list constructor; concurrent first calls may each load the
   * class, which is harmless since they load the same class.
   */
  static Class xmlStructureClass = null;
  
  private List content; // of XMLStructure objects

  /*
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#unmarshalStructures(org.w3c.dom.NodeList, javax.xml.crypto.dom.DOMCryptoContext)
   */
  @Override
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) 
    throws MarshalException
  {
    // A null child list stands for an element with no content, leaving the list empty.
    if (children == null)
      return; // empty content 
    
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        // Elements with a known structure type are wrapped in that type; unknown elements and all
        // non-element nodes such as text are kept as plain DOM wrappers, so no content is dropped.
        DOMStructure domStructure = DOMStructure.getInstance(child, context);
        if (domStructure != null)
          content.add(domStructure);
        else 
          content.add(new javax.xml.crypto.dom.DOMStructure(child));
      } else 
        // just use the DOM (XMLStructure) interface implementaion to wrap anything else
        content.add(new javax.xml.crypto.dom.DOMStructure(child));
    }
  }
  
  /*
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
   */
  @Override
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node n = super.marshal(context, parent, nextSibling);
    for (Iterator i = content.iterator(); i.hasNext();) {
      XMLStructure xs = (XMLStructure) i.next();
      if (xs instanceof DOMStructure) {
        DOMStructure ds = (DOMStructure) xs;
        // The child structure is registered before it marshals itself under this node, so it is
        // known as a child of this structure.
        super.putChildStructure(ds);
        ds.marshal(context, getNode(), null);
      } else if (xs instanceof javax.xml.crypto.dom.DOMStructure) {
        Node xn = ((javax.xml.crypto.dom.DOMStructure) xs).getNode();
        // A node from another document must be imported, deeply, before appendChild, which would
        // otherwise throw a DOM wrong-document error.
        if (xn.getOwnerDocument() != n.getOwnerDocument())
          xn = n.getOwnerDocument().importNode(xn, true);
        n.appendChild(xn);
      } else
        throw new MarshalException("XMLObject supports the DOM marshaling mechanism only");
    }
    return n;
  }
  
  /**
   * Returns the XML structures contained in the content of this
   * <code>AnyType</code>.
   *
   * @return an unmodifiable <code>List</code> of 0 or more XML content structures
   *         (<code>XMLStructure</code> objects)
   */
  public List getContent() {
    // Callers get a read-only view; the backing list is still the one this object changes during
    // unmarshalling.
    return Collections.unmodifiableList(content);
  }
  
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A missing core class is turned into an unchecked error because the constructor cannot
      // declare ClassNotFoundException.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Creates a new <code>AnyType</code> from the specified parameters.
   * 
   * @param node the <code>Node</code> containing the <code>AnyType</code>
   *          XML element to unmarshal.
   */
  protected AnyType(Node node) 
  { 
    super(node);
    content = new ArrayList(); 
  }
  
  /**
   * Creates a new <code>AnyType</code> from the specified parameters.
   * 
   * @param content the list of {@link XMLStructure}s with content of the 
   *          <code>AnyType</code> element in XML.
   */
  protected AnyType(List content) 
  { 
    // Content is copied and each element checked to be an XMLStructure before it is stored.
    this.content = Utils.copyList(content, 
        xmlStructureClass != null ? xmlStructureClass : (xmlStructureClass = loadClass("javax.xml.crypto.XMLStructure")), 
        "content", true, true);
  }
}

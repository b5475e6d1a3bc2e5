package iaik.xml.crypto.dom;

import iaik.utils.Base64Exception;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xsect.com.fourthpass.ReflectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * This is the base class for all DOM data structures. NodeWrapper is the implementation used to
 * wrap plain DOM nodes.
 * 
 */
public abstract class DOMStructure extends javax.xml.crypto.dom.DOMStructure
    implements XMLStructure {

  static Class nodeClass;

  static Class domCryptoContextClass;

  static Class domStructureClass;

  static Class stringClass;

  static Class elementClass;

  /**
   * The parent XMLStructure.
   */
  private DOMStructure parentStructure_;

  /**
   * The DOM node of this XMLStructure.
   */
  private Node node_;

  /**
   * The state of this XMLStructure used in the unmarshalling and marshalling process.
   */
  protected int state_ = STATE_CREATED;

  /**
   * The state of this structure after it was unmarshalled.
   */
  public static final int STATE_UNMARSHALED = 0x03;

  /**
   * The state of this structure after it was marshalled.
   */
  public static final int STATE_MARSHALED = 0x01;

  /**
   * The state of this structure after it was created.
   */
  public static final int STATE_CREATED = 0x00;

  /**
   * The uninitialized state.
   */
  public static final int STATE_UNINITIALIZED = -1;

  /**
   * The map that holds the mapping from namespace and local name to class name.
   */
  protected static final Map implMap_ = new HashMap();

  /**
   * Looked up reflectively so the class still loads against DOM implementations that lack these
   * Level 3 methods; either may be null, and isNSDeclInScope falls back to walking xmlns
   * attributes when both are.
   */
  static final Method LOOKUP_NS_URI, IS_DEFAULT_NS;

  static {
    // Any failure during lookup, including NoClassDefFoundError from classForName, is swallowed
    // and leaves the method null, which the scope check treats as unavailable.
    Method method1 = null, method2 = null;
    try {
      method1 = ReflectionUtils.findMethod(elementClass != null ? elementClass
          : (elementClass = classForName("org.w3c.dom.Element")), "lookupNamespaceURI",
          new Class[] { stringClass != null ? stringClass
              : (stringClass = classForName("java.lang.String")) });
      method2 = ReflectionUtils.findMethod(elementClass != null ? elementClass
          : (elementClass = classForName("org.w3c.dom.Element")), "isDefaultNamespace",
          new Class[] { stringClass != null ? stringClass
              : (stringClass = classForName("java.lang.String")) });
    } catch (Throwable e) {
    }
    LOOKUP_NS_URI = method1;
    IS_DEFAULT_NS = method2;
  }

  /**
   * This will wrap a given node by a new instance of NodeWrapper.
   * 
   * @param node
   *          the node to wrap by an instance of NodeWrapper
   * @return the new instance of NodeWrapper
   */
  public static DOMStructure wrapNode(Node node) {
    return new NodeWrapper(node);
  }

  /**
   * Unmarshalls all children structures.
   * 
   * @param nl
   *          the node list to be <I>unmarshalled.</I>
   * @param context
   *          the unmarshalling context
   * @throws MarshalException
   *           if an error occurs during marshalling
   */
  protected void unmarshalStructures(NodeList nl, javax.xml.crypto.dom.DOMCryptoContext context)
      throws MarshalException {
    if (nl == null) {
      return;
    }

    for (int i = 0; i < nl.getLength(); i++) {
      Node astChild = nl.item(i);
      // Text, comment and other non-element children are ignored, since getInstance accepts
      // elements only.
      if (astChild.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }

      DOMStructure astChildStructure = getInstance(astChild, context);
      if (astChildStructure != null) {
        putChildStructure(astChildStructure);
      }

    }
  }

  /**
   * Unmarshalls an ID attribute.
   * 
   * @param nnm
   *          the attributes that might contain an ID attribute
   * @param context
   *          the unmarshalling context
   * @param attrName
   *          the name of the attribute that might represent the ID attribute
   * @return the value of the attribute with the given name (which must be the ID attribute)
   * @throws MarshalException
   *           if an error occurs during marshalling
   */
  protected String unmarshalIDAttribute(NamedNodeMap nnm,
      javax.xml.crypto.dom.DOMCryptoContext context, String attrName) throws MarshalException {
    String retVal = null;
    // Looks the attribute up with no namespace, so only an unqualified attribute of that name
    // counts.
    Attr attrNode = (Attr) nnm.getNamedItemNS(null, attrName);
    if (attrNode != null) {
      String localName = attrNode.getLocalName();
      String nsUri = attrNode.getNamespaceURI();
      // Marks the attribute as an ID on this structure's element so references by that value
      // resolve to it.
      context.setIdAttributeNS((Element) this.getNode(), nsUri, localName);
      retVal = attrNode.getValue();
    }
    return retVal;
  }

  /**
   * Unmarshalls the given Element and adds all needed prefixes if they are missing.
   * 
   * @param context
   *          the unmarshalling context
   * @param element
   *          the element to unmarshall
   * @throws MarshalException
   *           if an error occurs during marshalling
   */
  protected void unmarshalElement(javax.xml.crypto.dom.DOMCryptoContext context, Element element)
      throws MarshalException {

    // Get namespace declarations and add them to prefix map
    NamedNodeMap nnm = element.getAttributes();
    for (int i = 0; i < nnm.getLength(); i++) {
      Node attr = nnm.item(i);
      if ("xmlns".equals(attr.getPrefix())) {
        String nsuri = attr.getNodeValue();
        // Only the first prefix seen for a namespace URI is recorded; later declarations of the
        // same URI under other prefixes leave the context unchanged.
        if (context.getNamespacePrefix(nsuri, null) == null) {
          // A prefixed declaration binding to an empty URI (xmlns:p="") cannot be stored as a
          // prefix mapping and is rejected.
          if (!(nsuri == null || nsuri.equals(""))) {
            context.putNamespacePrefix(nsuri, attr.getLocalName());
          } else {
            throw new MarshalException("Invalid Namespace Declaration");
          }
        }
      }
    }

    // The element's own prefix is recorded only when none of its xmlns attributes already mapped
    // its namespace; an unprefixed element records nothing.
    if (element.getNamespaceURI() != null) {
      if (context.getNamespacePrefix(element.getNamespaceURI(), null) == null) {
        if (element.getPrefix() != null) {
          context.putNamespacePrefix(element.getNamespaceURI(), element.getPrefix());
        }
      }
    }
  }

  /**
   * Unmarshalls the attributes.
   * 
   * @param nnm
   *          the map with all attributes
   * @param context
   *          the unmarshalling context
   * @throws MarshalException
   *           if an error occurs during marshalling
   */
  protected void unmarshalAttributes(NamedNodeMap nnm,
      javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {

  }

  /**
   * Unmarshalls a subtree using the given unmarshalling context.
   * 
   * @param context
   *          the unmarshalling context
   * @throws MarshalException
   *           if an error occurs during marshalling
   */
  public void unmarshal(javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {

    // States are ordered CREATED(0) < MARSHALED(1) < UNMARSHALED(3), so the element and its
    // attributes are read only once; child structures are still walked on every call.
    if (this.state_ < STATE_UNMARSHALED) {
      unmarshalElement(context, (Element) this.getNode());

      NamedNodeMap nnm = this.getNode().getAttributes();
      if (nnm != null && nnm.getLength() > 0) {
        unmarshalAttributes(nnm, context);
      }

      this.state_ = STATE_UNMARSHALED;
    }

    NodeList nl = this.getNode().getChildNodes();
    if (nl != null && nl.getLength() > 0) {

      unmarshalStructures(nl, context);
    }

  }

  /**
   * Sets the parent structure.
   * 
   * @param parent
   *          the new parent structure
   * @throws MarshalException
   *           if an error occurs during marshalling
   */
  protected void setParentStructure(DOMStructure parent) throws MarshalException {
    // Setting the same parent again is reported separately from setting a different one; passing
    // null always clears the parent, which clearMarshalling relies on.
    if (this.parentStructure_ != null && this.parentStructure_ == parent) {
      throw new MarshalException("ParentStructure cannot be set twice to the same value");
    }

    if (this.parentStructure_ != null && parent != null) {
      throw new MarshalException("ParentStructure cannot be set twice");
    }

    this.parentStructure_ = parent;
  }

  /**
   * Sets the DOM node representing this structure.
   * 
   * @param node
   *          the new node
   * @throws MarshalException
   *           if the parent's of this structure and the parent's of the node do not match
   */
  protected final void setNode(Node node) throws MarshalException {
    // When both an old and a new node exist and a parent structure is set, the new node must sit
    // directly under the parent's node, keeping the structure tree and DOM tree in step.
    if (this.node_ != null && node != null && this.getParentStructure() != null
        && this.getParentStructure().getNode() != node.getParentNode()) {
      throw new MarshalException("Inconsistent Data Structure, please contact IAIK");
    }

    this.node_ = node;
  }

  /**
   * Puts the mapping from namespace and local (element-) name to a certain class.
   * 
   * @param ns
   *          the namespace name
   * @param localName
   *          the local (element-) name
   * @param className
   *          the class name to map the given combination of namespace and name to
   */
  protected static final void putImplClass(final String ns, final String localName,
      final String className) {
    // Key is "<ns> <localName>"; a null namespace becomes the text "null", e.g. ("null", "Foo")
    // and (null, "Foo") share the key "null Foo". getImplClass builds the key the same way.
    implMap_.put(new StringBuffer(String.valueOf(ns)).append(" ").append(localName).toString(),
        className);
  }

  /**
   * Adds the given child <I>structure</I> to the list of child structures.
   * 
   * @param child
   *          the child to add
   * @throws MarshalException
   *           if an error occurs during marshalling
   */
  protected void putChildStructure(DOMStructure child) throws MarshalException {
    if (child != null) {
      child.setParentStructure(this);
    }
  }

  /**
   * Marshals an ID attribute.
   * 
   * @param context
   *          the marshalling context
   * @param node
   *          the element where to marshall the ID attribute
   * @return the ID attribute or null if there is no such attribute
   */
  protected Attr marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext context, Element node) {
    return null;
  }

  /**
   * Marshals an element and returns it.
   * 
   * @param context
   *          the marshalling context
   * @param parentNode
   *          the parent node of the element to marshall.
   * @param refChild
   *          the reference node
   * @return the element that was marshalled
   * @throws MarshalException
   *           if an error occurs during marshalling
   */
  protected Element marshalElement(javax.xml.crypto.dom.DOMCryptoContext context, Node parentNode,
      Node refChild) throws MarshalException {
    Document doc = DOMUtils.getOwnerDocument(parentNode);

    // The prefix comes from the context, falling back to its default prefix; an empty or null
    // prefix yields the bare local name.
    String tag = getQualifiedName(context.getNamespacePrefix(getNamespace(),
        context.getDefaultNamespacePrefix()));
    Element element = doc.createElementNS(getNamespace(), tag);
    // A null refChild appends the element at the end of parentNode's children.
    return (Element) parentNode.insertBefore(element, refChild);
  }

  /**
   * Marshalls the attributes of this element.
   * 
   * @param context
   *          the marshalling context
   * @param e
   *          the element where to marshall the attributes
   * @throws MarshalException
   *           if an error occurs during marshalling
   */
  protected void marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext context, Element e)
      throws MarshalException {
    String nsUri = getNamespace();
    String prefix = context.getNamespacePrefix(nsUri, context.getDefaultNamespacePrefix());

    DOMStructure parent = getParentStructure();
    // A root structure always declares its namespace; a child does so only when the parent's node
    // does not already bind the prefix to this namespace.
    if (parent == null || !parent.isNSDeclInScope(prefix, nsUri)) {
      DOMUtils.createNSDeclAttribute(context, e, getNamespace());
    }
  }

  /**
   * Marshalls a subtree and returns the node.
   * 
   * @param context
   *          the marshalling context
   * @param parentNode
   *          the parent node for the node to add
   * @param refChild
   *          the reference node
   * @return the node that will be returned
   * @throws MarshalException
   *           if an error occurs during marshalling
   */
  public Node marshal(javax.xml.crypto.dom.DOMCryptoContext context, Node parentNode, Node refChild)
      throws MarshalException {
    // A structure that already has a parent may only be marshalled under that parent's node.
    if (getParentStructure() != null && parentNode != getParentStructure().getNode()) {
      throw new MarshalException("Inconsistent Data Structure, please contact IAIK");
    }
    // The element is rebuilt when this structure was never marshalled, has no node, or is being
    // marshalled into a different document; otherwise the existing element is reused and only
    // children are marshalled.
    if (this.state_ < STATE_MARSHALED || this.getNode() == null
        || parentNode.getOwnerDocument() != this.getNode().getOwnerDocument()) {
      this.setNode(marshalElement(context, parentNode, refChild));
      marshalAttributes(context, (Element) this.getNode());

      if (this.getNode().getNodeType() == Node.ELEMENT_NODE) {
        Attr idAttr = marshalIDAttribute(context, (Element) this.getNode());
        if (idAttr != null) {
          ((Element) this.getNode()).setAttributeNodeNS(idAttr);
          // Registers the attribute as an ID with a null namespace so same-document references can
          // resolve it.
          context.setIdAttributeNS((Element) node_, null, idAttr.getLocalName());
        }
      }
      this.state_ = STATE_MARSHALED;
    }

    List l = getChildStructures();
    if (l != null && !l.isEmpty()) {

      for (Iterator it = l.iterator(); it.hasNext();) {
        XMLStructure f = (XMLStructure) it.next();

        if (f instanceof DOMStructure) {
          DOMStructure nc = (DOMStructure) f;
          // A child that already has this structure as parent (unmarshalled or marshalled
          // before) keeps it; setParentStructure rejects setting the same parent twice.
          if (nc.getParentStructure() != this) {
            nc.setParentStructure(this);
          }
          nc.marshal(context, this.getNode(), null);
        } else if (f instanceof javax.xml.crypto.dom.DOMStructure) {
          // Plain DOM nodes are appended, imported first if they belong to another document
          Node newChild = ((javax.xml.crypto.dom.DOMStructure) f).getNode();
          Node curNode = this.getNode();
          // A node from another document cannot be appended directly; it is deep-imported into
          // this document first.
          if (newChild.getOwnerDocument() != curNode.getOwnerDocument()) {
            newChild = curNode.getOwnerDocument().importNode(newChild, true);
          }

          curNode.appendChild(newChild);
        } else {
          throw new MarshalException(this.getClass().getName()
              + " supports the DOM marshaling mechanism only");
        }
      }
    }
    return this.getNode();
  }

  /**
   * If this Structure was used to create the Structure in the Tree or if it was obtained by
   * unmarshalling, this method will travel up the tree until the declarations are found.
   * 
   * @param prefix
   *          the desired prefix
   * @param uri
   *          the uri to bind to this prefix
   * @return returns true if in scope and false if not
   * @throws MarshalException
   *           if an error occurs during marshalling
   */
  protected boolean isNSDeclInScope(String prefix, String uri) throws MarshalException {

    Node node = this.getNode();

    try {
      // A non-empty prefix goes through lookupNamespaceURI; an empty or null prefix means the
      // default namespace and goes through isDefaultNamespace, unless that method is missing, in
      // which case the prefix branch handles it too.
      if ((prefix != null && !prefix.equals("")) || IS_DEFAULT_NS == null) {
        if (LOOKUP_NS_URI != null) {
          return uri.equals(LOOKUP_NS_URI.invoke(node, new String[] { prefix }));
        } else if (IS_DEFAULT_NS == null && LOOKUP_NS_URI == null) {

          return hasNSDeclAttrInScope(prefix, uri);
        } else {
          throw new MarshalException(
              "Either both isDefaultNamespace and lookupNamespaceURI or none "
                  + "MUST be available" + node.getClass());
        }
      } else {
        // For the default namespace the prefix is irrelevant; the node is asked whether uri is its
        // default namespace.
        return IS_DEFAULT_NS.invoke(node, new String[] { uri }).equals(Boolean.TRUE);
      }
    } catch (Throwable e) {
      throw new MarshalException(e);
    }
  }

  /**
   * Checks if the given feature is supported.
   * 
   * @param feature
   *          the name of the feature to check the availability
   * @return true, if the given feature is supported, otherwise false
   */
  public boolean isFeatureSupported(String feature) {
    return false;
  }

  /**
   * Checks whether a namespace declaration is in scope of this namespace
   * 
   * @param prefix
   *          the prefix to check
   * @param uri
   *          the uri to bind the prefix to
   * @return true if in scope, false if not
   */
  protected boolean hasNSDeclAttrInScope(String prefix, String uri) {

    Node test = this.getNode();

    // Walks from this node up to, but not including, the document node; the nearest declaration
    // for the prefix wins, so a redeclaration deeper in the tree shadows an outer one.
    while (test != null && test.getNodeType() != Node.DOCUMENT_NODE) {
      NamedNodeMap nnm = test.getAttributes();

      for (int k = 0; k < nnm.getLength(); k++) {
        Node n = nnm.item(k);
        String pre = n.getPrefix();
        String local = n.getLocalName();
        String val = n.getNodeValue();
        // A null or empty prefix matches the default declaration xmlns="...", whose local name is
        // "xmlns"; the first such attribute found decides the result.
        if ((prefix == null || prefix.equals("")) && "xmlns".equals(local)) {
          return val.equals(uri);
        }

        // A prefixed declaration xmlns:p="..." has prefix "xmlns" and local name p.
        if ("xmlns".equals(pre) && local.equals(prefix)) {
          return val.equals(uri);
        }

      }
      test = test.getParentNode();
    }

    return false;
  }

  /**
   * Returns a qualified name.
   * 
   * @param prefix
   *          the local prefix to use
   * @param localName
   *          the local name to qualify
   * @return the local name if no prefix is given, otherwise the qualified name of the given prefix
   *         and localName
   */
  public static String getQualifiedName(String prefix, String localName) {
    // For example ("ds", "Signature") gives "ds:Signature", while (null, "Signature") or ("",
    // "Signature") gives "Signature".
    String out = localName;
    if (prefix != null && prefix.length() > 0) {
      out = new StringBuffer(prefix).append(":").append(localName).toString();
    }
    return out;
  }

  /**
   * Returns the qualified name of the given local prefix.
   * 
   * @param prefix
   *          the prefix to use as namespace prefix
   * @return the local name if no namespace prefix is given, otherwise the qualified name using the
   *         given namespace prefix
   */
  public String getQualifiedName(String prefix) {
    return getQualifiedName(prefix, this.getLocalName());
  }

  /**
   * Returns the parent structure of the given structure.
   * 
   * @param child
   *          the structure to get the parent from
   * @return the parent structure of the given structure
   */
  protected static DOMStructure getParentStructureOf(DOMStructure child) {
    return child.getParentStructure();
  }

  /**
   * Returns the parent structure.
   */
  protected DOMStructure getParentStructure() {
    return this.parentStructure_;
  }

  /**
   * This will return the node representing this XMLStructure.
   * 
   * @return the node that represents this XMLStructure
   */
  public final Node getNode() {
    return this.node_;
  }

  /**
   * Returns the namespace of this structure.
   * 
   * @return the namespace of this structure
   */
  public abstract String getNamespace();

  /**
   * Returns the local (element-) name of this structure.
   * 
   * @return the local (element-) name of this structure
   */
  public abstract String getLocalName();

  /**
   * Get an instance of the specified element.
   * 
   * @param node
   *          the node to determine the instance of XMLCryptoStructure
   * @param context
   *          the unmarshalling context
   * @return the XMLStructure representing the given element
   * @throws MarshalException
   *           if an error occurs during unmarshalling
   */
  public static DOMStructure getInstance(Node node,
      javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {
    if (node == null) {
      throw new NullPointerException("Argument 'node' must not be null");
    }
    if (node.getNodeType() != Node.ELEMENT_NODE) {
      throw new IllegalArgumentException("Given node '" + node + "' must be of type '"
          + (elementClass != null ? elementClass : (elementClass = classForName("org.w3c.dom.Element"))).getName()
          + "'.");
    }

    String name = node.getLocalName();
    String ns = node.getNamespaceURI();

    String className = getImplClass(ns, name);

    DOMStructure out = null;

    // Elements with no registered class yield null, which unmarshalStructures silently skips.
    if (className != null) {
      Class clazz;
      // Implementation classes are loaded through the loader of this class so they resolve
      // alongside it; a null loader means the bootstrap loader, so a helper is used instead.
      ClassLoader cl = (domStructureClass != null ? domStructureClass : (domStructureClass = classForName("iaik.xml.crypto.dom.DOMStructure"))).getClassLoader();

      if (cl != null) {
        try {
          clazz = cl.loadClass(className);
        } catch (ClassNotFoundException e) {
          throw new MarshalException("Implementation class '" + className + "' of element '" + ns
              + ":" + name + "' not found. " + e.getMessage());
        }
      } else {
        try {
          clazz = ReflectionUtils.loadClass(className);
        } catch (ClassNotFoundException e) {
          throw new MarshalException("Implementation class '" + className + "' of element '" + ns
              + ":" + name + "' not found. " + e.getMessage());
        }
      }

      // Every mapped implementation class must expose a public (DOMCryptoContext, Node)
      // constructor.
      Class[] cons = new Class[] {
          domCryptoContextClass != null ? domCryptoContextClass
              : (domCryptoContextClass = classForName("javax.xml.crypto.dom.DOMCryptoContext")),
          nodeClass != null ? nodeClass : (nodeClass = classForName("org.w3c.dom.Node")) };

      try {
        Constructor cc = clazz.getConstructor(cons);
        out = (DOMStructure) cc.newInstance(new Object[] { context, node });
      } catch (InvocationTargetException e) {
        // Runtime and marshal exceptions from the constructor are rethrown unchanged so callers
        // see the original failure; anything else is wrapped.
        Throwable ex = e.getTargetException();
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else if (ex instanceof MarshalException) {
          throw (MarshalException) ex;
        } else {
          throw new MarshalException("Invocation failed when creating an instance of class '"
              + className + "' for element '" + ns + ":" + name + "'. "
              + e.getTargetException().getMessage(), e);
        }
      } catch (Exception e) {
        throw new MarshalException("Failed to create instance of class '" + className
            + "' for element '" + ns + ":" + name + "'. " + e.getMessage(), e);
      }

    }

    return out;
  }

  /**
   * Returns the implementation class for the given namespace and local name.
   * 
   * @param ns
   *          the namespace to determine the implementation class from
   * @param localName
   *          the local name to determine the implementation class from
   * @return the implementation class for the given namespace and local name
   */
  protected static final String getImplClass(String ns, String localName) {
    return (String) implMap_.get(new StringBuffer(String.valueOf(ns)).append(" ")
        .append(localName).toString());
  }

  /**
   * Returns the child structures as a list.
   */
  protected List getChildStructures() {
    return new ArrayList();
  }

  /**
   * Returns an input stream of bytes representing the content of the given Element.
   * 
   * @param el
   *          the element to get the bytes from
   * @return the input stream to read the bytes from
   * @throws MarshalException
   *           if reading the element's content fails
   */
  protected static InputStream getBytesFromElementStream(Element el) throws MarshalException {
    try {
      return DOMUtils.getBytesFromElementChildrensStream(el);
    } catch (IOException e) {
      throw new MarshalException(e);
    }
  }

  /**
   * Returns the bytes from the given Element.
   * 
   * @param el
   *          where to get the bytes from
   * @return the bytes from the given element
   * @throws MarshalException
   *           if reading or decoding the element's content fails
   */
  protected static byte[] getBytesFromElement(Element el) throws MarshalException {
    try {
      return DOMUtils.getBytesFromElementChildrens(el);
    } catch (Base64Exception e) {
      throw new MarshalException("Unmarshaling failed", e);
    } catch (IOException e) {
      throw new MarshalException("Unmarshaling failed", e);
    }
  }

  /**
   * Adds the given bytes Base64 encoded as text content to the given element.
   * 
   * @param el
   *          the element to add the bytes to
   * @param data
   *          the bytes to add
   * @param context
   *          the marshalling context
   * @throws MarshalException
   *           if encoding the bytes fails
   */
  protected static void addBytesToElement(Element el, byte[] data,
      javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {
    try {
      DOMUtils.addBytesToElement(el, data, (byte[]) null);
    } catch (IOException e) {
      throw new MarshalException("Marshaling failed", e);
    }
  }

  /**
   * Removes the marshalling data in this structure and all children.
   * 
   * @param struct
   *          the structure to remove the marshalling
   */
  protected static void clearMarshalling(DOMStructure struct) {
    struct.clearMarshalling();
  }

  /**
   * Removes the marshalling data in this structure and all children.
   */
  protected void clearMarshalling() {
    // Children are cleared first, while this node is still attached, then this node is detached
    // and the structure returns to CREATED so the next marshal rebuilds it.
    List l = getChildStructures();

    if (l != null && l.size() > 0) {
      for (Iterator it = l.iterator(); it.hasNext();) {
        DOMStructure ds = (DOMStructure) it.next();
        ds.clearMarshalling();
      }
    }

    // Requires the node to be attached to a parent; a detached node makes this call fail.
    this.getNode().getParentNode().removeChild(node_);
    this.node_ = null;
    this.parentStructure_ = null;
    this.state_ = STATE_CREATED;
  }

  /**
   * Turns a missing class into an error rather than a checked exception so it can be used in field
   * initialisers and static init.
   */
  static Class classForName(final String pClassName) {
    try {
      return Class.forName(pClassName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Placeholder handed to the superclass constructor. Each method throws IllegalStateException so
   * that an accidental read of the superclass node fails loudly instead of returning empty data.
   */
  private static class DummyNode implements Node {

    public Object setUserData(String key, Object data, UserDataHandler handler) {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public void setTextContent(String textContent) throws DOMException {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public void setPrefix(String prefix) throws DOMException {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public void setNodeValue(String nodeValue) throws DOMException {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public Node removeChild(Node oldChild) throws DOMException {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public void normalize() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public String lookupPrefix(String namespaceURI) {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public String lookupNamespaceURI(String prefix) {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public boolean isSupported(String feature, String version) {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public boolean isSameNode(Node other) {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public boolean isEqualNode(Node arg) {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public boolean isDefaultNamespace(String namespaceURI) {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public boolean hasChildNodes() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public boolean hasAttributes() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public Object getUserData(String key) {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public String getTextContent() throws DOMException {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public Node getPreviousSibling() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public String getPrefix() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public Node getParentNode() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public Document getOwnerDocument() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public String getNodeValue() throws DOMException {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public short getNodeType() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public String getNodeName() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public Node getNextSibling() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public String getNamespaceURI() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public String getLocalName() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public Node getLastChild() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public Node getFirstChild() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public Object getFeature(String feature, String version) {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public NodeList getChildNodes() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public String getBaseURI() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public NamedNodeMap getAttributes() {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public short compareDocumentPosition(Node other) throws DOMException {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public Node cloneNode(boolean deep) {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    public Node appendChild(Node newChild) throws DOMException {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

  }

  /**
   * Protected constructor.
   * 
   * @param node
   *          the node to wrap this object around (the node has to be of type 'element').
   * @throws NullPointerException
   *           if the argument 'node' is 'null'
   * @throws IllegalArgumentException
   *           if the given node is not of type 'element'
   */
  protected DOMStructure(Node node) {
    // The superclass constructor needs a non-null node, so a placeholder is passed; the real node
    // lives in node_ and getNode() is final and returns node_, so the placeholder is never reached
    // through this class. Every method of the placeholder throws, so any use of it surfaces at
    // once.
    super(new DummyNode());
    if (node == null) {
      throw new NullPointerException("Argument 'node' must not be null");
    }
    if (node.getNodeType() != Node.ELEMENT_NODE) {
      throw new IllegalArgumentException("Given node '" + node + "' must be of type '"
          + (elementClass != null ? elementClass : (elementClass = classForName("org.w3c.dom.Element"))).getName()
          + "'.");
    }

    this.node_ = node;

    this.state_ = STATE_CREATED;
  }

  protected DOMStructure() {
    super(new DummyNode());

    this.state_ = STATE_CREATED;
  }

  /**
   * Helper class to wrap a Node that is not handled in another way.
   */
  protected final static class NodeWrapper extends DOMStructure {

    @Override
    public Node marshal(javax.xml.crypto.dom.DOMCryptoContext context, Node parentNode, Node refChild)
        throws MarshalException {
      Document doc = parentNode.getOwnerDocument();

      Node n = this.getNode();

      Node clone = null;
      // A node from another document is deep-imported; a node from this document is deep-cloned.
      // In both cases the copy is appended and becomes this wrapper's node.
      if (n.getOwnerDocument() != doc) {

        clone = parentNode.appendChild(doc.importNode(this.getNode(), true));
        this.setNode(clone);
      } else {
        // Cloning a node into the parent it already belongs to would duplicate it there, so this
        // is refused.
        if (parentNode == n.getParentNode()) {
          throw new MarshalException(
              "A wrapped Node either has to be in another document so it can be imported,"

                  + " but it should not be marhalled twice into the same parent.");
        } else {
          clone = parentNode.appendChild(n.cloneNode(true));
          this.setNode(clone);
        }
      }
      return this.getNode();
    }

    @Override
    public String getNamespace() {
      return this.getNode().getNamespaceURI();
    }

    @Override
    public String getLocalName() {
      return this.getNode().getLocalName();
    }

    @Override
    protected void clearMarshalling() {
      // Unlike the base version, the wrapped DOM node is left attached and only the parent link is
      // dropped.
      List children = getChildStructures();

      if (children != null && children.size() > 0) {
        for (Iterator it = children.iterator(); it.hasNext();) {
          DOMStructure structure = (DOMStructure) it.next();
          structure.clearMarshalling();
        }
      }

      try {
        // Passing null never trips either check in setParentStructure.
        this.setParentStructure(null);
      } catch (MarshalException e) {
        // shouldn't happen
      }
    }

    /**
     * Uses setNode rather than the checking constructor, so the node is not checked for null or
     * for being an element here; with no parent set, setNode performs no check at all.
     */
    protected NodeWrapper(Node node) {
      try {
        this.setNode(node);
      } catch (MarshalException e) {
        e.printStackTrace();
        throw new RuntimeException(e.getMessage());
      }
    }

  }

}

/*
 * Represents the DocumentationReferences element of an ObjectIdentifier: a list of
 * DocumentationReference elements, each holding a URI as text. The URIs are kept as strings and
 * read and written here instead of as child structures.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the DocumentationReferences XAdES element.
 */
public class DocumentationReferencesImpl extends XadesDOMStructure {

  /** The references (URI strings). */
  private List references_;

  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
      throws MarshalException {
    if (nodes == null) {
      return;
    }
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE
          && getNamespace().equals(node.getNamespaceURI())
          && "DocumentationReference".equals(node.getLocalName())) {
        references_.add(DOMUtils.getAllTextFromChildren((Element) node).trim());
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
      Document doc = DOMUtils.getOwnerDocument(node);
      String prefix = context.getNamespacePrefix(getNamespace(), context.getDefaultNamespacePrefix());
      for (Iterator it = references_.iterator(); it.hasNext();) {
        Element element = doc.createElementNS(getNamespace(),
            DOMStructure.getQualifiedName(prefix, "DocumentationReference"));
        DOMUtils.addTextToElement(element, it.next().toString());
        node.appendChild(element);
      }
    }
    return node;
  }

  /**
   * Returns the documentation references.
   *
   * @return an unmodifiable list of URI strings
   */
  public List getReferences() {
    return Collections.unmodifiableList(references_);
  }

  /**
   * Returns the element name.
   *
   * @return <code>DocumentationReferences</code>
   */
  public String getLocalName() {
    return "DocumentationReferences";
  }

  /**
   * Creates a <code>DocumentationReferences</code> from the specified node.
   *
   * @param context the context used for unmarshalling
   * @param node the node to unmarshal
   * @throws MarshalException if the element holds no reference
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   */
  public DocumentationReferencesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    references_ = new ArrayList();
    unmarshal(context);
    if (references_.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates a <code>DocumentationReferences</code>.
   *
   * @param references the references (URI strings); must not be <code>null</code> or empty
   */
  public DocumentationReferencesImpl(List references) {
    references_ = Utils.copyList(references, String.class, "references", false, false);
  }
}

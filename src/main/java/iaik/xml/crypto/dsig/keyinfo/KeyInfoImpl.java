/*
 * Represents a ds:KeyInfo as an ordered list of child structures. When unmarshalling, each element
 * child becomes an engine structure, or a wrapped plain node if none matches, and is added through
 * putChildStructure; when marshalling, getChildStructures returns that same list after the
 * superclass children. An Id attribute is read and written alongside. Both constructors refuse a
 * KeyInfo without content.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ds:KeyInfo element: a list of key information structures (X509Data, KeyValue, ...).
 * Children without an implementation class of their own are kept as wrapped DOM nodes.
 */
public class KeyInfoImpl extends XmldsigDOMStructure implements KeyInfo {

    /**
     * Children in document or caller order; getContent exposes this list read-only.
     */
    protected List content_ = new ArrayList();

    protected String id_;

    public String getLocalName() {
        return "KeyInfo";
    }

    public List getContent() {
        return Collections.unmodifiableList(content_);
    }

    public String getId() {
        return id_;
    }

    protected void unmarshalStructures(NodeList nl, DOMCryptoContext context)
            throws MarshalException {
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            // Text, comments and other non-element nodes are skipped.
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            DOMStructure s = DOMStructure.getInstance(n, context);
            // An element with no known structure class is kept as a wrapped node rather than
            // rejected.
            if (s == null) {
                s = DOMStructure.wrapNode(n);
            }
            putChildStructure(s);
        }
    }

    protected void putChildStructure(DOMStructure child) throws MarshalException {
        super.putChildStructure(child);
        // Added after the superclass has handled the child, keeping document order.
        content_.add(child);
    }

    protected List getChildStructures() {
        List children = super.getChildStructures();
        children.addAll(content_);
        return children;
    }

    protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context)
            throws MarshalException {
        super.unmarshalAttributes(attrs, context);
        id_ = unmarshalIDAttribute(attrs, context, "Id");
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        super.marshalIDAttribute(context, element);
        // The Id attribute is created without a namespace; with no id, null is returned.
        if (id_ != null) {
            Attr idAttr = element.getOwnerDocument().createAttributeNS("", "Id");
            idAttr.setValue(id_);
            return idAttr;
        }
        return null;
    }

    /**
     * Marshals this key info under the node of the given parent structure.
     */
    public void marshal(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
        // Only DOM parents and DOM contexts are accepted; others fail with ClassCastException.
        if (!(parent instanceof javax.xml.crypto.dom.DOMStructure)) {
            throw new ClassCastException("The parent must be a DOMStructure.");
        }
        if (!(context instanceof DOMCryptoContext)) {
            throw new ClassCastException("The context must be a DOMCryptoContext.");
        }
        marshal((DOMCryptoContext) context, ((javax.xml.crypto.dom.DOMStructure) parent)
            .getNode(), null);
    }

    /**
     * Unmarshals a ds:KeyInfo element.
     */
    public KeyInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null.");
        }
        unmarshal(context);
        // A KeyInfo with no element children is rejected.
        if (content_.isEmpty()) {
            throw new MarshalException("The content of element '" + node + "' is not complete.");
        }
    }

    /**
     * Creates a key info of the given structures (instances of the engine's DOMStructure).
     */
    public KeyInfoImpl(List content, String id) {
        if (content == null || content.isEmpty()) {
            throw new IllegalArgumentException("Argument 'content' must not be null or empty.");
        }
        // Elements are copied into this object's own list, so later changes to the caller's list
        // do not affect it; the elements themselves are shared.
        content_.addAll(content);
        id_ = id;
    }
}

/*
 * Models a SignatureProperty element: a required Target URI reference, an optional Id and a list
 * of content structures. Parsing a node runs unmarshal(context). unmarshalAttributes reads Id and
 * Target, and unmarshalStructures turns each child element into a structure that putChildStructure
 * appends to content_. For output, marshalIDAttribute supplies the Id, marshalAttributes writes
 * Target and getChildStructures supplies the content. Both constructors insist on a Target, and
 * the DOM one also requires at least one child element.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Implementation of {@link SignatureProperty SignatureProperty} interface.
 * </p>
 */
public class SignaturePropertyImpl extends XmldsigDOMStructure implements SignatureProperty {
    /**
     * Loaded lazily by the list-based constructor and shared by all later instances.
     */
    static Class xmlStructureClass;
    protected String id_;
    protected List content_;
    protected String target_;

    static Class loadClass(String name) {
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    /**
     * Content is appended after whatever the superclass reports, so it follows any inherited
     * children in the returned list.
     */
    protected List getChildStructures() {
        List children = super.getChildStructures();
        children.addAll(content_);

        return children;
    }

    public String getId() {
        return id_;
    }

    public String getTarget() {
        return target_;
    }

    /**
     * Returns the local name.
     */
    public String getLocalName() {
        return "SignatureProperty";
    }

    /**
     * @return an unmodifiable list of {@link javax.xml.crypto.XMLStructure XMLStructure} objects
     */
    public List getContent() {
        return Collections.unmodifiableList(content_);
    }

    /**
     * @param context The associated marshal context for this operation
     * @param element The Element for which this Attr is created
     */
    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        super.marshalIDAttribute(context, element);

        // Without an Id no attribute is created and null is returned.
        if(id_ != null){
            Attr idAttr = element.getOwnerDocument().createAttributeNS("", "Id") ;
            idAttr.setValue(id_);
            return idAttr;
        } else {
            return null;
        }
    }

    /**
     * Marshals the Target attribute, if set.
     *
     * @param context DOMCryptoContext
     * @param element a DOM Element
     */
    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
        super.marshalAttributes(context, element);

        Document document = DOMUtils.getOwnerDocument(element);
        // Target is written only when set; both constructors reject a missing Target, so it is
        // present for instances built through them.
        if(target_ != null) {
            Attr targetAttr = document.createAttributeNS("", "Target");
            targetAttr.setValue(target_);
            element.setAttributeNodeNS(targetAttr);
        }
    }

    protected void putChildStructure(DOMStructure child) throws MarshalException {
        super.putChildStructure(child);
        // Unlike SignaturePropertiesImpl there is no type filter: every child structure becomes
        // content.
        content_.add(child);
    }

    protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException{
        super.unmarshalAttributes(attrs, context);

        id_ = unmarshalIDAttribute(attrs, context, "Id");

        // Looked up with a null namespace, so only an unqualified Target attribute is recognised;
        // an absent one leaves target_ null.
        Attr targetAttr = (Attr)attrs.getNamedItemNS(null, "Target");

        if(targetAttr != null){
            target_ = targetAttr.getValue();
        }
    }

    /**
     * Unmarshals the child elements; elements without a known structure
     * are wrapped as plain nodes.
     */
    protected void unmarshalStructures(NodeList childs, DOMCryptoContext context) throws MarshalException{
        // A null list is treated like an element without children, which leaves content_ empty and
        // makes the DOM constructor fail.
        if(childs == null)
            return;

        int childCount = childs.getLength();
        for(int i = 0; i < childCount; i++){
            Node child = childs.item(i);

            // Text, comment and other non-element nodes are skipped and never count as content.
            if (child.getNodeType() == Node.ELEMENT_NODE) {

                // Known elements become their specific structure and any other element is wrapped
                // as a plain node, so each element child adds exactly one entry to content_.
                DOMStructure structure = DOMStructure.getInstance(child, context);
                if (structure != null) {
                    putChildStructure(structure);
                } else {
                    putChildStructure(DOMStructure.wrapNode(child));
                }
            }
        }
    }

    /**
     * Creates a new SignaturePropertyImpl instance from information in
     * a DOM node that complies with the schema definition.
     * <p>This method is used during the unmarshalling and parsing of a XML Signature.</p>
     * @param context The associated unmarshal context for this operation.
     * @param node a DOM node
     * @exception MarshalException if no information can be retrieved
     */
    public SignaturePropertyImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        if(context == null)
            throw new NullPointerException("Argument 'context' must not be null.");

        // Created before unmarshal so putChildStructure has a list to append to.
        content_ = new ArrayList();

        unmarshal(context);

        // Worked case: <SignatureProperty Target="#s">note</SignatureProperty> has only a text
        // child, so content_ stays empty and a MarshalException follows; an element with content
        // but no Target fails the same way.
        if(content_.isEmpty() || (target_ == null))
            throw new MarshalException("The content of element '" + node + "' is not complete.");
    }

    /**
     * Creates a new SignaturePropertyImpl object.
     *
     * @param content a <code>List</code> of <code>XMLStructure</code> objects
     * @param id may be <code>null</code>
     * @param target a URI reference, may not be <code>null</code>
     */
    public SignaturePropertyImpl(List content, String id, String target) {
        // The content list is checked against XMLStructure, which is loaded only on first use.
        // This runs before the target check, so a null target still ends in a NullPointerException
        // afterwards.
        this.content_ = Utils.copyList(content, (xmlStructureClass == null) ?
            xmlStructureClass = loadClass("javax.xml.crypto.XMLStructure") : xmlStructureClass,
            "content", false, false);

        this.id_ = id;

        if(target == null)
            throw new NullPointerException("Argument 'target' must not be null.");

        this.target_ = target;
    }
}

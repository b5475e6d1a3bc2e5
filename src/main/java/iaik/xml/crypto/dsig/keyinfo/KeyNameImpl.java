/*
 * Models ds:KeyName as one text value. It is either given as a string or read from an existing DOM
 * node, where the element's child text becomes the name. When marshalled, the name is written as
 * text into the element the base class creates.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ds:KeyName element.
 */
public class KeyNameImpl extends XmldsigDOMStructure implements KeyName {

    /**
     * Set once, by one of the two constructors. Only the string constructor rejects null; a parsed
     * element supplies whatever text the helper collects from its children.
     */
    protected String name_;

    public String getLocalName() {
        return "KeyName";
    }

    public String getName() {
        return name_;
    }

    protected void unmarshalElement(DOMCryptoContext context, Element element)
            throws MarshalException {
        // Base handling of the element runs first; the name is then taken from the element's child
        // text.
        super.unmarshalElement(context, element);
        name_ = DOMUtils.getAllTextFromChildren(element);
    }

    protected Element marshalElement(DOMCryptoContext context, Node parentNode, Node refChild)
            throws MarshalException {
        Element element = super.marshalElement(context, parentNode, refChild);
        // The name goes in as text content of the element the base class just created and
        // returned.
        DOMUtils.addTextToElement(element, name_);
        return element;
    }

    public KeyNameImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        // The null check runs after the node has already been passed to the base constructor, so a
        // null context still fails before any unmarshalling.
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(context);
    }

    public KeyNameImpl(String name) {
        if (name == null) {
            throw new NullPointerException("Argument 'name' must not be null.");
        }
        name_ = name;
    }
}

/*
 * Models the element that groups an unsigned-signature-properties child, an
 * unsigned-data-object-properties child and an optional Id. When a node is parsed, unmarshal runs,
 * and the children reaching putChildStructure are sorted into the two fields by their class. When
 * built by hand, the object takes both children and the id directly. getChildStructures returns
 * the signature part first and the data-object part second. Each append method refuses a second
 * child of its kind.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UnsignedPropertiesImpl extends XadesDOMStructure implements UnsignedProperties {
    protected UnsignedSignaturePropertiesImpl unsignedSignatureProperties_;
    protected UnsignedDataObjectPropertiesImpl unsignedDataObjectProperties_;
    protected String id_;

    /**
     * Lets the superclass act first, then returns an Id attribute with an empty namespace holding
     * id_. It returns null when no id is set.
     */
    protected Attr marshalIDAttribute(DOMCryptoContext domCryptoContext, Element element) {
        super.marshalIDAttribute(domCryptoContext, element);
        if (id_ != null) {
            Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Id");
            attr.setValue(id_);
            return attr;
        }
        return null;
    }

    public UnsignedSignatureProperties getUnsignedSignatureProperties() {
        return unsignedSignatureProperties_;
    }

    public UnsignedDataObjectProperties getUnsignedDataObjectProperties() {
        return unsignedDataObjectProperties_;
    }

    public String getId() {
        return id_;
    }

    protected void unmarshalAttributes(NamedNodeMap namednodemap,
            DOMCryptoContext domCryptoContext) throws MarshalException {
        id_ = unmarshalIDAttribute(namednodemap, domCryptoContext, "Id");
        super.unmarshalAttributes(namednodemap, domCryptoContext);
    }

    protected void putChildStructure(DOMStructure domstructure) throws MarshalException {
        super.putChildStructure(domstructure);
        // Structures of other types are left to the superclass alone. A second child of a known
        // type overwrites the first here, because the duplicate checks live in the append methods.
        if (domstructure instanceof UnsignedSignaturePropertiesImpl)
            unsignedSignatureProperties_ = (UnsignedSignaturePropertiesImpl) domstructure;
        else if (domstructure instanceof UnsignedDataObjectPropertiesImpl)
            unsignedDataObjectProperties_ = (UnsignedDataObjectPropertiesImpl) domstructure;
    }

    protected List getChildStructures() {
        List list = super.getChildStructures();
        // Null children are skipped. The signature properties always come before the data-object
        // properties.
        if (unsignedSignatureProperties_ != null)
            list.add(unsignedSignatureProperties_);
        if (unsignedDataObjectProperties_ != null)
            list.add(unsignedDataObjectProperties_);
        return list;
    }

    public String getLocalName() {
        return "UnsignedProperties";
    }

    public void appendUnsignedSignatureProperties(UnsignedSignaturePropertiesImpl unsignedSignatureProperties,
            DOMCryptoContext domCryptoContext) throws XMLSignatureException, MarshalException {
        // The field is tested before putChildStructure, which would otherwise replace the existing
        // child without complaint.
        if (unsignedSignatureProperties_ != null)
            throw new XMLSignatureException("UnsignedSignatureProperties are already present");
        // Registering first sets unsignedSignatureProperties_, which the marshal call below is
        // made on.
        putChildStructure(unsignedSignatureProperties);
        // When state_ is at least STATE_MARSHALED, the child is written at once under getNode().
        // The current first child is passed as the sibling argument rather than null, which
        // matches its leading place in getChildStructures.
        if (state_>=STATE_MARSHALED)
            unsignedSignatureProperties_.marshal(domCryptoContext, getNode(), getNode()
                    .getFirstChild());
    }

    public void appendUnsignedDataObjectProperties(
            UnsignedDataObjectPropertiesImpl unsignedDataObjectProperties, DOMCryptoContext domCryptoContext) throws XMLSignatureException, MarshalException {
        if (unsignedDataObjectProperties_ != null)
            throw new XMLSignatureException(
                    "There is already a UnsignedDataObjectProperties element present"
                            + " in this UnsigendProperties element");
        unsignedDataObjectProperties_ = unsignedDataObjectProperties;
        // When state_ is STATE_MARSHALED or more, the data-object properties are marshalled under
        // getNode() with a null sibling.
        if (state_>=STATE_MARSHALED) {
            unsignedDataObjectProperties_.marshal(domCryptoContext, getNode(), null);
        }
    }

    public UnsignedPropertiesImpl(DOMCryptoContext domCryptoContext, Node node)
            throws MarshalException {
        super(node);
        // The node has already gone to the superclass. A null context fails here, before any
        // unmarshalling starts.
        if (domCryptoContext == null)
            throw new NullPointerException("Argument 'context' must not be null");
        else {
            unmarshal(domCryptoContext);
            return;
        }
    }

    public UnsignedPropertiesImpl(UnsignedSignaturePropertiesImpl unsignedSignatureProperties,
            UnsignedDataObjectPropertiesImpl unsignedDataObjectProperties, String id) {
        // Either child may be null, and getChildStructures then leaves it out. No DOM work happens
        // until marshalling.
        unsignedSignatureProperties_ = unsignedSignatureProperties;
        unsignedDataObjectProperties_ = unsignedDataObjectProperties;
        id_ = id;
    }
}

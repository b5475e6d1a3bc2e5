/*
 * Models an element that holds a list of unsigned data-object property children and an optional Id
 * attribute. An instance is built in one of two ways: by parsing a DOM node, where unmarshal runs
 * under a non-null context, or from a list and id that the caller supplies. putChildStructure
 * files each UnsignedDataObjectPropertyImpl into the list. appendUnsignedDataObjectProperty adds
 * children later on.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UnsignedDataObjectPropertiesImpl extends XadesDOMStructure
        implements UnsignedDataObjectProperties {
    protected List unsignedDataObjectProperties_;
    protected String id_;

    /**
     * Lets the superclass act first, then builds an Id attribute with an empty namespace that
     * carries id_. When id_ is null it returns null, so no attribute is produced.
     */
    protected Attr marshalIDAttribute(DOMCryptoContext domCryptoContext,
            Element element) {
        super.marshalIDAttribute(domCryptoContext, element);
        if (id_ != null) {
            Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS(
                    "", "Id");
            attr.setValue(id_);
            return attr;
        }
        return null;
    }

    public String getId() {
        return id_;
    }

    public List getUnsignedDataObjectProperties() {
        // The view is read-only, but it still shows later appends, because it wraps the live
        // backing list.
        return Collections.unmodifiableList(unsignedDataObjectProperties_);
    }

    protected void unmarshalAttributes(NamedNodeMap namednodemap,
            DOMCryptoContext domCryptoContext) throws MarshalException {
        id_ = unmarshalIDAttribute(namednodemap, domCryptoContext, "Id");
        super.unmarshalAttributes(namednodemap, domCryptoContext);
    }

    public String getLocalName() {
        return "UnsignedDataObjectProperties";
    }

    public void appendUnsignedDataObjectProperty(UnsignedDataObjectPropertyImpl unsignedDataObjectProperty,
            DOMCryptoContext domCryptoContext) throws MarshalException {
        // When state_ is STATE_MARSHALED or more, the property is marshalled at once under
        // getNode() with a null sibling. It is registered through putChildStructure in either case.
        if (state_>=STATE_MARSHALED)
            unsignedDataObjectProperty.marshal(domCryptoContext, getNode(), null);
        putChildStructure(unsignedDataObjectProperty);
    }

    protected void putChildStructure(DOMStructure domstructure)
            throws MarshalException {
        super.putChildStructure(domstructure);
        // Only UnsignedDataObjectPropertyImpl children are kept in the list. Structures of any
        // other type reach only the superclass.
        if (domstructure instanceof UnsignedDataObjectPropertyImpl)
            unsignedDataObjectProperties_.add(domstructure);
    }

    protected List getChildStructures() {
        List list = super.getChildStructures();
        // The properties are added after whatever the superclass returns, so they come last in the
        // child order.
        list.addAll(unsignedDataObjectProperties_);
        return list;
    }

    public UnsignedDataObjectPropertiesImpl(DOMCryptoContext domCryptoContext,
            Node node) throws MarshalException {
        super(node);
        // putChildStructure adds to this list, so the list must exist before unmarshal is called
        // below.
        unsignedDataObjectProperties_ = new ArrayList();
        if (domCryptoContext == null)
            throw new NullPointerException(
                    "Argument 'context' must not be null");
        else {
            unmarshal(domCryptoContext);
            return;
        }
    }

    public UnsignedDataObjectPropertiesImpl(List list, String id) {
        unsignedDataObjectProperties_ = new ArrayList();
        // A non-null list becomes the backing list itself, with no copy, so later appends also
        // change the caller's list. A null list keeps the fresh empty one.
        if (list != null)
            unsignedDataObjectProperties_ = list;
        id_ = id;
    }
}

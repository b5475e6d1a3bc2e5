/*
 * Represents one unsigned data-object property element, and takes its content handling from
 * AnyType. It is built either by unmarshalling a DOM node, which needs a non-null context, or from
 * a list passed on to AnyType.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.UnsignedDataObjectProperty;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class UnsignedDataObjectPropertyImpl extends AnyType implements UnsignedDataObjectProperty {

    public UnsignedDataObjectPropertyImpl(DOMCryptoContext domCryptoContext, Node node)
            throws MarshalException {
        super(node);
        if (domCryptoContext == null)
            throw new NullPointerException("Argument 'context' must not be null");
        else
            unmarshal(domCryptoContext);
    }

    public UnsignedDataObjectPropertyImpl(List list) {
        super(list);
    }

    public String getLocalName() {
        return "UnsignedDataObjectProperty";
    }
}

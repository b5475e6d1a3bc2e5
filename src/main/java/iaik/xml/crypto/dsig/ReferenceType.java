package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;

import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of elements that reference data by URI and apply transforms to it (ds:Reference and the
 * XAdES reference types): the URI, Type and Id attributes, the ds:Transforms child and the
 * dereferencing and transforming of the referenced data.
 */
public abstract class ReferenceType extends DOMURIReferenceImpl {

    protected String id_;

    protected TransformsImpl transforms_;

    public String getId() {
        return id_;
    }

    /**
     * Returns the transforms (applied ones first), never null.
     */
    public List getTransforms() {
        if (transforms_ == null) {
            return java.util.Collections.EMPTY_LIST;
        }
        return transforms_.getTransforms();
    }

    protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context)
            throws MarshalException {
        super.unmarshalAttributes(attrs, context);
        id_ = unmarshalIDAttribute(attrs, context, "Id");
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        super.marshalIDAttribute(context, element);
        if (id_ != null) {
            Attr idAttr = element.getOwnerDocument().createAttributeNS("", "Id");
            idAttr.setValue(id_);
            return idAttr;
        }
        return null;
    }

    protected void putChildStructure(DOMStructure child) throws MarshalException {
        super.putChildStructure(child);
        if (child instanceof TransformsImpl) {
            transforms_ = (TransformsImpl) child;
        }
    }

    protected List getChildStructures() {
        List children = super.getChildStructures();
        if (transforms_ != null && !transforms_.getTransforms().isEmpty()) {
            children.add(transforms_);
        }
        return children;
    }

    /**
     * Dereferences the URI and applies the transforms.
     */
    public Data dereference(XMLCryptoContext context)
            throws URIReferenceException, TransformException {
        Data data = dereferenceURI(context);
        if (transforms_ != null) {
            data = transforms_.applyTransforms(context, data);
        }
        return data;
    }

    /**
     * Dereferences the URI with the dereferencer of the context (or the engine's default one).
     */
    protected Data dereferenceURI(XMLCryptoContext context) throws URIReferenceException {
        URIDereferencer deref = context.getURIDereferencer();
        if (deref == null) {
            deref = new iaik.xml.crypto.utils.URIDereferencerImpl();
        }
        return deref.dereference(this, context);
    }

    /**
     * Dereferences the URI and applies the transforms.
     */
    protected Data dereferenceAndTransform(XMLCryptoContext context)
            throws URIReferenceException, TransformException {
        return dereference(context);
    }

    public boolean isFeatureSupported(String feature) {
        if (feature == null) {
            throw new NullPointerException();
        }
        return false;
    }

    /**
     * Unmarshals an element of this type.
     */
    protected ReferenceType(Node node) {
        super(node);
    }

    /**
     * Creates a reference.
     * 
     * @param uri the URI, or null
     * @param transforms the transforms (instances of TransformImpl), or null
     * @param type the Type attribute, or null
     * @param id the Id attribute, or null
     */
    protected ReferenceType(String uri, List transforms, String type, String id) {
        super(uri, type);
        if (transforms != null && !transforms.isEmpty()) {
            transforms_ = new TransformsImpl(transforms);
        }
        id_ = id;
    }

    /**
     * Creates a reference whose data was already transformed by the given applied transforms.
     */
    protected ReferenceType(String uri, List appliedTransforms, List transforms, String type,
            String id) {
        super(uri, type);
        if ((transforms != null && !transforms.isEmpty())
            || (appliedTransforms != null && !appliedTransforms.isEmpty())) {
            transforms_ = new TransformsImpl(appliedTransforms, transforms);
        }
        id_ = id;
    }

}

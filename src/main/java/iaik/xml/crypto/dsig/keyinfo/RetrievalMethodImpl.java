/*
 * Treats ds:RetrievalMethod as a reference whose URI and optional transforms are held by the
 * ReferenceType base. dereference resolves the URI through dereferenceURI and pipes the result
 * through the transforms, if there are any. It turns a TransformException into a
 * URIReferenceException, so callers of dereference only see the exception type of the
 * RetrievalMethod interface.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dsig.ReferenceType;

import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;

import org.w3c.dom.Node;

/**
 * The ds:RetrievalMethod element: a reference to key information elsewhere.
 */
public class RetrievalMethodImpl extends ReferenceType implements RetrievalMethod {

    public String getNamespace() {
        // The namespace is fixed to the XMLDSig namespace and does not depend on the parsed node.
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    public String getLocalName() {
        return "RetrievalMethod";
    }

    /**
     * Dereferences the URI and applies the transforms.
     */
    public Data dereference(XMLCryptoContext context) throws URIReferenceException {
        try {
            return dereferenceAndTransform(context);
        } catch (TransformException e) {
            // The message carries the URI and the transform's own message, and the cause is kept.
            throw new URIReferenceException("Transforming the data of '" + getURI()
                + "' failed: " + e.getMessage(), e);
        }
    }

    protected Data dereferenceAndTransform(XMLCryptoContext context)
            throws URIReferenceException, TransformException {
        Data data = dereferenceURI(context);
        // Without transforms, the dereferenced data is returned unchanged.
        if (transforms_ != null) {
            data = transforms_.applyTransforms(context, data);
        }
        return data;
    }

    public RetrievalMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(context);
        // The URI is required. It is checked only after unmarshalling, because it is read from the
        // node.
        if (getURI() == null) {
            throw new MarshalException("RetrievalMethod has no URI.");
        }
    }

    public RetrievalMethodImpl(String uri, String type, List transforms) {
        super(uri, transforms, type, null);
        // The null check runs only after the base constructor has already received the arguments.
        if (uri == null) {
            throw new NullPointerException("Argument 'uri' must not be null.");
        }
    }
}

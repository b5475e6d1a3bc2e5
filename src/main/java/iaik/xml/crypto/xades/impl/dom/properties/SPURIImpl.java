package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.SPURI;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is used for handling a SPURI element; the 
 * returned element is an XadesDOMStructure.
 * SPURI: A URI identifying an instance of a signature policy
 * Schema: <xsd:element name="SPURI" type="xsd:anyURI"/>
 */
public class SPURIImpl extends XadesDOMStructure implements SPURI, DOMURIReference {
    
    /**
     * Holds the text content of the SPURI element as read, with no trimming or URI syntax check;
     * null when built from a null string.
     */
    protected String uri_;

    /**
     * Reads the URI from the text content of the element.
     */
    protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
        super.unmarshalElement(context, element);
        // All child text nodes are concatenated, so a URI split across several text nodes is read
        // back whole.
        this.uri_ = DOMUtils.getAllTextFromChildren(element);
    }
    
    /**
     * Writes the URI as the text content of the element.
     */
    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        Element elementSPURI = super.marshalElement(context, parent, nextSibling);
        DOMUtils.addTextToElement(elementSPURI, this.uri_);
        return elementSPURI;
    }
    
    /**
     * 
     * @see iaik.xml.crypto.xades.SPURI#getURI()
     */
    public String getURI() {
        return this.uri_;
    }
    
    /**
     * 
     * @see javax.xml.crypto.URIReference#getType()
     */
    public String getType() {
        // No type attribute is defined for SPURI, so callers using this as a URIReference always
        // see null.
        return null;
    }
    
    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
     */
    public String getLocalName() {
        return "SPURI";
    }

    /**
     * @see javax.xml.crypto.dom.DOMURIReference#getHere()
     */
    public Node getHere() {
        // The dereferencer uses this as the here node for resolving the URI; it is only set when
        // the object was built from a DOM element.
        return this.getNode();
    }
    
    /**
     * Constructor for an SPURIImpl
     * @param context The <code>DOMCryptoContext</code> containing additional
     * context for an unmarshalling operation
     * @param element The DOM element that contains this structure
     * @throws MarshalException if an exception occurs during the unmarshalling
     * process
     */
    public SPURIImpl(DOMCryptoContext context, Node element) throws MarshalException {
        // The node must be stored before unmarshal runs, since unmarshalling reads from it.
        super(element);
        if(context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(context);
    }
    
    /**
     * Constructor for an SPURIImpl
     * @param uri the value of the URI element.
     */
    public SPURIImpl(String uri) {
        // This constructor is for generation; no node exists until marshal is called, so getHere
        // returns whatever getNode gives before marshalling.
        this.uri_ = uri;
    }
}

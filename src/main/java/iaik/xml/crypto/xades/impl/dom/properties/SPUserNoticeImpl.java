package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.NoticeRef;
import iaik.xml.crypto.xades.SPUserNotice;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unmarshals and marshals a SPUserNotice element; the
 * returned element is an XadesDOMStructure.
 */
public class SPUserNoticeImpl extends XadesDOMStructure implements SPUserNotice {

    /** NoticeRef value */
    protected NoticeRef noticeRef_;
    
    /** ExplicitText value */
    protected String explicitText_;
    
    /**
     * @see iaik.xml.crypto.dom.DOMStructure#unmarshalStructures(org.w3c.dom.NodeList, javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalStructures(NodeList nodeList, DOMCryptoContext context) throws MarshalException {
        if(nodeList == null) {
            return;
        }
        // Only children in this namespace are recognised; NoticeRef or ExplicitText in any other
        // namespace are silently ignored.
        String namespace = "http://uri.etsi.org/01903/v1.3.2#";
        Node node;
        for(int i=0; i < nodeList.getLength(); i++) {
            node = nodeList.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                // An element child without a namespace is skipped like any other foreign element.
                if(namespace.equals(node.getNamespaceURI())) {
	                if(node.getLocalName().equals("NoticeRef")) {
	                    // If several NoticeRef or ExplicitText children occur, the last one wins.
	                    noticeRef_ = (NoticeRef) DOMStructure.getInstance(node, context);
	                }
	                if(node.getLocalName().equals("ExplicitText")) {
	                    explicitText_ = DOMUtils.getAllTextFromChildren((Element)node);
	                }
                }
            }
        }
    }
    
    /**
     * @see iaik.xml.crypto.dom.DOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
     */
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        Node spUserNotice = super.marshal(context, parent, nextSibling);
        Document doc = spUserNotice.getOwnerDocument();
        // The prefix registered for the XAdES namespace is used if present, otherwise the context
        // default prefix.
        String XADES_NS_PREFIX = context.getNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", context.getDefaultNamespacePrefix());
        
         
        // marshal NoticeRef
        if (this.noticeRef_ != null) {
            // A NoticeRef that is not a NoticeRefImpl is skipped and not written.
            if (this.noticeRef_ instanceof NoticeRefImpl) {
                NoticeRefImpl noticeRefImpl = (NoticeRefImpl)this.noticeRef_;
                // The child is registered before marshalling so it is known as a child structure
                // of this node.
                super.putChildStructure(noticeRefImpl);
                // Passing null as next sibling appends NoticeRef, so it comes before ExplicitText
                // as the schema order requires.
                noticeRefImpl.marshal(context, this.getNode(), null);
            }
        }
        // marshal ExplicitText
        if (this.explicitText_ != null) {
	        Element elementEText =
	            doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", 
	                                    DOMStructure.getQualifiedName(XADES_NS_PREFIX, "ExplicitText"));
	        DOMUtils.addTextToElement(elementEText, this.explicitText_);
	        // Appended after NoticeRef; swapping these two blocks would break the element order.
	        spUserNotice.appendChild(elementEText);
        }
        return spUserNotice;
    }

    /**
     * @see iaik.xml.crypto.xades.SPUserNotice#getNoticeRef()
     */
    public NoticeRef getNoticeRef() {
        return this.noticeRef_;
    }
    
    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
     */
    public String getLocalName() {
        return "SPUserNotice";
    }

    /**
     * @see iaik.xml.crypto.xades.SPUserNotice#getExplicitText()
     */
    public String getExplicitText() {
        return this.explicitText_;
    }
    
    /**
     * Constructor for an SPUserNoticeImpl
     * @param context The <code>DOMCryptoContext</code> containing additional
     * context for an unmarshalling operation
     * @param element The DOM element that contains this structure
     * @throws MarshalException if an exception occurs during the unmarshalling
     * process
     */
    public SPUserNoticeImpl(DOMCryptoContext context, Node element) throws MarshalException {
        super(element);
        if(context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(context);
    }

    /**
     * Constructor for a SPUserNoticeImpl structure, 
     * intended for signature generation.
     * 
     * @param explicitText
     *            the value of the ExplicitText element.
     * @param noticeRef
     *            the value of the NoticeRef element.
     */
    public SPUserNoticeImpl(String explicitText, NoticeRef noticeRef) {
        // Both values may be null; a null value simply leaves that child out when marshalling.
        this.explicitText_ = explicitText;
        this.noticeRef_ = noticeRef;
    }
}

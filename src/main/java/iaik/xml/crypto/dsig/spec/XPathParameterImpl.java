/*
 * Represents the parameter of the XPath transform, which is an expression plus the prefix-to-URI
 * bindings it relies on. Parsing takes the element's text as the expression and collects the
 * prefixed namespace declarations that sit directly on the element. Marshalling writes the text
 * and re-emits each binding as an xmlns:prefix attribute. Both constructors leave the map non-null
 * and the expression set.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the <code>AlgorithmParameterSpec</code> object used with
 * the "XPath" transformation algorithms. It allows to specify the XPath
 * statement together with associated prefixes.
 */
public class XPathParameterImpl extends AlgorithmParameterImpl {

	/**
	 * Store the namespace prefixes used in the XPath expression.
	 */
	protected Map namespaceMap_;

	/**
	 * The xpath expression.
	 */
	protected String xpath_;

	/**
	 * Unmarshals the element from the XML document.
	 * 
	 * @param context -
	 *            the context of the current signing operation.
	 * @param e -
	 *            the element to retrieve the informations from.
	 */
	protected void unmarshalElement(DOMCryptoContext context, Element e)
			throws MarshalException {

		// perform default unmarshalling
		super.unmarshalElement(context, e);

		// getting the xpath
		xpath_ = DOMUtils.getAllTextFromChildren(e);
	}

	/**
	 * Unmarshals the namespace declarations from the given attributes.
	 * 
	 * @param attributes -
	 *            the attributes of the element to unmarshal.
	 * @param context -
	 *            the context of the current signing operation.
	 */
	protected void unmarshalAttributes(NamedNodeMap attributes,
			DOMCryptoContext context) throws MarshalException {

		// perform default unmarshalling
		super.unmarshalAttributes(attributes, context);

		// Only declarations placed on this element itself are seen. Bindings inherited from
		// ancestors are not collected.
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr) attributes.item(i);
			// The check requires the xmlns namespace URI and an "xmlns:" name, so a default
			// declaration written as plain xmlns is skipped. The map key is the local name, so
			// xmlns:ds="uri" is stored as "ds" -> "uri". A repeated prefix keeps the last value.
			if ("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())
					&& attr.getName().startsWith("xmlns:")) {
				// do only process namespace declarations
				namespaceMap_.put(attr.getLocalName(), attr.getValue());
			}
		}
	}

	protected Element marshalElement(DOMCryptoContext context, Node parent,
			Node nextSibling) throws MarshalException {

		// perform default marshalling
		Element target = super.marshalElement(context, parent, nextSibling);

		// set xpath
		if (xpath_ != null) {
			// A null expression writes no text. Both constructors prevent a null value, though.
			DOMUtils.addTextToElement(target, xpath_);
		}

		return target;
	}

	protected void marshalAttributes(DOMCryptoContext context, Element e)
			throws MarshalException {

		// perform default marshalling
		super.marshalAttributes(context, e);

		// Marshal namespace declarations.
		if (!namespaceMap_.isEmpty()) {
			// The owner document is fetched only when there is at least one binding to write.
			Document doc = DOMUtils.getOwnerDocument(e);
			for (Iterator it = namespaceMap_.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				// This is the reverse of the parsing step: key "ds" produces the qualified name
				// xmlns:ds in the xmlns namespace.
				Attr attr = doc.createAttributeNS(
						"http://www.w3.org/2000/xmlns/", "xmlns:"
								+ (String) entry.getKey());
				attr.setValue((String) entry.getValue());
				e.setAttributeNodeNS(attr);
			}
		}
	}

	/**
	 * @return The XPath expression.
	 */
	public String getXpath() {
		return xpath_;
	}

	public String getNamespace() {
		return "http://www.w3.org/2000/09/xmldsig#";
	}

	public String getLocalName() {
		return "XPath";
	}

	/**
	 * Constructor used for unmarshalling this structure.
	 * 
	 * @param ctx -
	 *            the context of the current signing operation.
	 * @param n -
	 *            the node to be parsed.
	 */
	public XPathParameterImpl(DOMCryptoContext ctx, Node n)
			throws MarshalException {
		super(n);

		if (ctx == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}

		// This must exist before unmarshal, because unmarshalAttributes puts the parsed bindings
		// straight into it.
		namespaceMap_ = new HashMap();
		unmarshal(ctx);

		// The expression is required. A parsed element that yielded none is rejected.
		if (xpath_ == null) {
			throw new MarshalException("The content of element '" + n
					+ "' is not complete.");
		}
	}

	/**
	 * Creates an instance of <code>XPathParameterImpl</code>.
	 * 
	 * @param xpath
	 *            The XPath expression. Cannot be <code>null</code>.
	 * @param namespaceMap
	 *            The mapping between prefixes and namespace URIs. If
	 *            <code>null</code>, an empty mapping is used.
	 * 
	 * @throws NullPointerException
	 *             If <code>xpath</code> is <code>null</code>.
	 */
	public XPathParameterImpl(String xpath, Map namespaceMap) {
		super();

		if (xpath == null) {
			throw new NullPointerException("Argument 'xpath' must not be null.");
		}

		this.xpath_ = xpath;

		// A non-null map is kept by reference. Later changes by the caller therefore change the
		// declarations written at marshal time.
		if (namespaceMap != null) {
			this.namespaceMap_ = namespaceMap;
		} else {
			this.namespaceMap_ = new HashMap();
		}
	}

}

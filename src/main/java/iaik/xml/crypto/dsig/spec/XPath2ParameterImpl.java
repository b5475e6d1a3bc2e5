/*
 * Models one XPath Filter 2.0 step, which is an expression plus one of the filter operations
 * intersect, subtract or union. The application constructor takes these from an XPathType,
 * together with its prefix-to-URI map. Marshalling writes the expression as element text, the
 * Filter attribute, and one xmlns:prefix declaration per map entry. Parsing reads only the text
 * and the Filter attribute. The map it starts with is empty and is never filled, so a
 * re-marshalled parsed instance emits no namespace declarations.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Represents the XPath Filter 2.0 expression and the filter operation to be
 * applied to the XPath node set.
 */
public class XPath2ParameterImpl extends AlgorithmParameterImpl {

	/**
	 * The owning <code>XPathType</code> object.
	 */
	protected XPathType xPathType_;

	/**
	 * Store the namespace prefixes used in the XPath expression
	 */
	protected Map namespaceMap_;

	/**
	 * The XPath expression.
	 */
	protected String xpath_;

	/**
	 * The filter operation to be applied to the XPath node set.
	 */
	protected String filter_;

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

		// The expression is taken verbatim, with no trimming. An element with no text children
		// still yields whatever getAllTextFromChildren returns.
		xpath_ = DOMUtils.getAllTextFromChildren(e);
	}

	/**
	 * Unmarshals the attribute "Filter" from the given attributes.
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

		// Handle attribute 'Filter'.
		Attr filterAttr = (Attr) attributes.getNamedItemNS(null, "Filter");
		// The Filter attribute is mandatory. An absent attribute and any value other than the
		// three lowercase keywords are both rejected, so "Union" fails.
		String filter = filterAttr != null ? filterAttr.getValue() : null;
		if (filter == null
				|| (!filter.equals("intersect") && !filter.equals("subtract") && !filter
						.equals("union"))) {
			throw new MarshalException(
					"XPath 'Filter'-Attribute value must be one of: "
							+ "'intersect', 'subtract', 'union'");
		}
		// Set only after validation, so filter_ is never left holding an invalid value.
		filter_ = filter;
	}

	protected Element marshalElement(DOMCryptoContext context, Node parent,
			Node nextSibling) throws MarshalException {

		// perform default marshalling
		Element target = super.marshalElement(context, parent, nextSibling);

		// set Xpath expression
		if (xpath_ != null) {
			DOMUtils.addTextToElement(target, xpath_);
		}

		return target;
	}

	protected void marshalAttributes(DOMCryptoContext context, Element e)
			throws MarshalException {

		// perform default marshalling
		super.marshalAttributes(context, e);

		// marshal attribute Filter
		Document targetDoc = DOMUtils.getOwnerDocument(e);
		// Written unconditionally. Both constructors leave filter_ as one of the three keywords,
		// and the parsing one rejects a missing filter.
		Attr filterAttr = targetDoc.createAttributeNS("", "Filter");
		filterAttr.setValue(filter_);
		e.setAttributeNode(filterAttr);

		// Marshal namespace declarations.
		if (!namespaceMap_.isEmpty()) {
			for (Iterator it = namespaceMap_.entrySet().iterator(); it
					.hasNext();) {
				// add entries to element
				Map.Entry entry = (Map.Entry) it.next();
				Attr attr = targetDoc.createAttributeNS(
						"http://www.w3.org/2000/xmlns/", "xmlns:"
								+ ((String) entry.getKey()));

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
		return "http://www.w3.org/2002/06/xmldsig-filter2";
	}

	public String getLocalName() {
		return "XPath";
	}

	/**
	 * @return The filter operation to be applied to the XPath node set.
	 */
	public String getFilter() {
		return filter_;
	}

	/**
	 * Constructor used by the application itself.
	 * 
	 * @param xPathType
	 *            Type of the parameter to be represented by this object.
	 */
	public XPath2ParameterImpl(XPathType xPathType) {
		super();
		this.xPathType_ = xPathType;
		if (xPathType == null) {
			throw new NullPointerException(
					"Argument 'xPathType' must not be null");
		}
		// Any filter that is neither INTERSECT nor SUBTRACT is written as union.
		if (xPathType.getFilter().equals(XPathType.Filter.INTERSECT)) {
			this.filter_ = "intersect";
		} else if (xPathType.getFilter().equals(XPathType.Filter.SUBTRACT)) {
			this.filter_ = "subtract";
		} else {
			this.filter_ = "union";
		}
		// The expression and the namespace map are stored without copying. If the map is null, the
		// isEmpty call in marshalAttributes fails.
		this.xpath_ = xPathType.getExpression();

		// retrieve all namespaces of this XPath expression
		// these must be cached to add them later on if
		// this construct is marshalled.

		this.namespaceMap_ = xPathType.getNamespaceMap();
	}

	/**
	 * Constructor used for unmarshalling this structure.
	 * 
	 * @param ctx -
	 *            the context of the current signing operation.
	 * @param n -
	 *            the node to be parsed.
	 */
	public XPath2ParameterImpl(DOMCryptoContext ctx, Node n)
			throws MarshalException {
		super(n);

		if (ctx == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}

		// Created before unmarshal so that marshalAttributes always has a non-null map, even
		// though parsing adds nothing to it.
		namespaceMap_ = new HashMap();
		unmarshal(ctx);

		// An invalid Filter already throws inside unmarshal, so this mainly catches an element
		// that produced no expression or filter at all.
		if ((filter_ == null) || (xpath_ == null)) {
			throw new MarshalException("The content of element '" + n
					+ "' is not complete.");
		}
	}

}

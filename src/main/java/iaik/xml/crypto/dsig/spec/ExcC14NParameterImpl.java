/*
 * Holds the inclusive namespace prefix list for exclusive canonicalization and maps it to and from
 * the PrefixList attribute of an InclusiveNamespaces element. The parsing constructor creates an
 * empty list and then runs the inherited unmarshal, whose attribute hook replaces the list with
 * the parsed tokens. The marshalling hook joins the list back into one attribute. The getter
 * returns the live list field.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the <code>AlgorithmParameterSpec</code> object used
 * with the "Exclusive XML Canonicalization" algorithms. The parameters specify
 * which namespaces should be inclusively rendered.
 */
public class ExcC14NParameterImpl extends AlgorithmParameterImpl {

	/**
	 * The list of prefixes that are inclusively rendered.
	 */
	protected List prefixList_;

	/**
	 * Unmarshals the attribute "PrefixList" from the given attributes.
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

		// Handle attribute 'PrefixList'.
		Attr prefixListAttr = (Attr) attributes.getNamedItemNS(null,
				"PrefixList");

		// the attribute is omitted when marshalling an empty prefix list
		if (prefixListAttr != null) {
			// An attribute that is present but empty still replaces the list, and the result is an
			// empty list.
			String prefixList = prefixListAttr.getValue();
			// With no delimiter argument, StringTokenizer splits on space, tab, newline, carriage
			// return and form feed, and runs of these count as one break. For example "ds  xenc"
			// gives ["ds", "xenc"].
			StringTokenizer st = new StringTokenizer(prefixList);

			// This replaces the empty list made by the parsing constructor, so prefixes are never
			// added twice.
			prefixList_ = new ArrayList();

			while (st.hasMoreTokens()) {
				prefixList_.add(st.nextToken());
			}
		}
	}

	/**
	 * Marshals the Algorithm specific sub-elements/informations and appends
	 * marshalled objects to the parent.
	 * 
	 * @param context -
	 *            the context of the current signing operation.
	 * @param e -
	 *            the element to append the marshalled information to.
	 */
	protected void marshalAttributes(DOMCryptoContext context, Element e)
			throws MarshalException {

		// perform default marshalling
		super.marshalAttributes(context, e);

		// Marshal attribute "PrefixList".
		String prefixList = new String();
		// Joins the entries with single spaces. ["ds", "xenc"] becomes "ds xenc", and an empty
		// list stays the empty string. The cast fails if an entry is not a String.
		Iterator it = prefixList_.iterator();
		if (it.hasNext()) {
			prefixList = (String) it.next();
			while (it.hasNext()) {
				prefixList = prefixList + " " + (String) it.next();
			}
		}
		// An empty list writes no attribute. On unmarshal this matches the absent-attribute case,
		// which leaves an empty list.
		if (prefixList.length() > 0) {
			// do only set the prefix list if there is an entry present
			Attr prefixListAttr = DOMUtils.getOwnerDocument(e)
					.createAttributeNS("", "PrefixList");
			prefixListAttr.setNodeValue(prefixList);
			e.setAttributeNodeNS(prefixListAttr);
		}
	}

	/**
	 * @return The list of prefixes that are inclusively rendered.
	 */
	public List getPrefixList() {
		// This is the field itself, so changes made by the caller show up in the next marshal.
		return prefixList_;
	}

	public String getNamespace() {
		return "http://www.w3.org/2001/10/xml-exc-c14n#";
	}

	public String getLocalName() {
		return "InclusiveNamespaces";
	}

	/**
	 * Constructor used by the application itself.
	 * 
	 * @param prefixList
	 *            The list of prefixes that are inclusively rendered.
	 */
	public ExcC14NParameterImpl(List prefixList) {
		super();

		// The result becomes the field that the marshal and getter methods use directly.
		prefixList_ = Utils.copyList(prefixList, String.class,
				"prefixList", true, true);
	}

	/**
	 * Constructor used for unmarshalling this structure.
	 * 
	 * @param ctx -
	 *            the context of the current signing operation.
	 * @param n -
	 *            the node to be parsed.
	 */
	public ExcC14NParameterImpl(DOMCryptoContext ctx, Node n)
			throws MarshalException {
		super(n);

		// This check runs after super(n), so the node has already been handed to the base class.
		if (ctx == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}

		// This must be set before unmarshal. If PrefixList is absent, the list stays empty rather
		// than null, and marshalAttributes can iterate it without a null check.
		prefixList_ = new ArrayList();

		unmarshal(ctx);
	}
}

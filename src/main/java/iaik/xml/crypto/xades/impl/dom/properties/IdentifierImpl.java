/*
 * Maps a XAdES Identifier element, whose text is a URI and whose optional Qualifier attribute is
 * OIDAsURI or OIDAsURN, to a URI object plus a Qualifier value. Unmarshalling reads the attribute
 * and the text content. Marshalling writes them back through the base class's element and
 * attribute hooks. The class also acts as a DOMURIReference: it exposes the URI, a null type and
 * its own DOM node as the "here" node for dereferencing. The uri_ field is required; qualifier_
 * may stay null.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class represents the XML Advanced Electronic Signatures (XAdES)
 * <code>Identifier</code> type.
 * <br><br>
 * Its text content is a URI. Its optional <code>Qualifier</code> attribute can
 * take the following values:
 * <ul>
 * <li>the value "OIDAsURI"
 * <li>the value "OIDAsURN"
 * </ul>
 */
public class IdentifierImpl extends XadesDOMStructure implements Identifier,
		DOMURIReference {

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#unmarshalElement(javax.xml.crypto.dom.DOMCryptoContext,
	 *      org.w3c.dom.Element)
	 */
	@Override
	protected void unmarshalElement(DOMCryptoContext context, Element element)
			throws MarshalException {

		super.unmarshalElement(context, element);

		// All text below the element is joined before parsing, so text split across several child
		// text nodes still forms one URI.
		String identifier = DOMUtils.getAllTextFromChildren(element);

		try {
			this.uri_ = new URI(identifier);
		} catch (URIException e) {
			// A value the URI parser rejects makes the whole element fail to unmarshal. The
			// parser's message is appended to the text.
			throw new MarshalException("Identifier '" + identifier
					+ "' is not RFC 2396 complaint. " + e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap,
	 *      javax.xml.crypto.dom.DOMCryptoContext)
	 */
	@Override
	protected void unmarshalAttributes(NamedNodeMap attributes,
			DOMCryptoContext context) throws MarshalException {

		// Parse and initialize the "Qualifier" attribute if available.
		Attr attribute = (Attr) attributes.getNamedItemNS(null, "Qualifier");
		String attributeValue = null;
		attributeValue = (attribute != null) ? attribute.getValue() : null;

		// Check for valid value.
		if ("OIDAsURN".equals(attributeValue)) {
			this.qualifier_ = Qualifier.OID_AS_URN;
		} else if ("OIDAsURI".equals(attributeValue)) {
			this.qualifier_ = Qualifier.OID_AS_URI;
		}

		// The base class gets the attribute map after the Qualifier has been handled.
		super.unmarshalAttributes(attributes, context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#marshalElement(javax.xml.crypto.dom.DOMCryptoContext,
	 *      org.w3c.dom.Node, org.w3c.dom.Node)
	 */
	@Override
	protected Element marshalElement(DOMCryptoContext context, Node parent,
			Node nextSibling) throws MarshalException {

		// Create "Identifier" element.
		Element elem = super.marshalElement(context, parent, nextSibling);

		// The URI's string form becomes the element's text content. uri_ is non-null after either
		// constructor.
		DOMUtils.addTextToElement(elem, this.uri_.toString());

		return elem;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext,
	 *      org.w3c.dom.Element)
	 */
	@Override
	protected void marshalAttributes(DOMCryptoContext context, Element element)
			throws MarshalException {

		super.marshalAttributes(context, element);

		Document document = DOMUtils.getOwnerDocument(element);
		Attr attribute = null;

		// Marshal the "Qualifier" attribute.
		if (this.qualifier_ == Qualifier.OID_AS_URN) {
			// The empty namespace gives an unqualified attribute, which is what
			// unmarshalAttributes looks up with getNamedItemNS(null, "Qualifier").
			attribute = document.createAttributeNS("", "Qualifier");
			attribute.setValue("OIDAsURN");
			element.setAttributeNodeNS(attribute);
		} else if (this.qualifier_ == Qualifier.OID_AS_URI) {
			attribute = document.createAttributeNS("", "Qualifier");
			attribute.setValue("OIDAsURI");
			element.setAttributeNodeNS(attribute);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.xades.Identifier#getURI()
	 */
	public String getURI() {
		return this.uri_.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.crypto.URIReference#getType()
	 */
	public String getType() {
		// An Identifier carries no type, so null is returned as URIReference allows.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.xades.Identifier#getQualifier()
	 */
	public Qualifier getQualifier() {
		return this.qualifier_;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.crypto.dom.DOMStructure#getLocalName()
	 */
	@Override
	public String getLocalName() {
		return "Identifier";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.crypto.dom.DOMURIReference#getHere()
	 */
	public Node getHere() {
		// The node this structure was built from, or was marshalled to, is the context node a
		// dereferencer uses for this reference.
		return this.getNode();
	}

	/**
	 * Creates a new <code>IdentifierImpl</code> from an existing Identifier.
	 * 
	 * @param context
	 *            The XML-Signature validation context.
	 * @param nodeToUnmarshal
	 *            The <code>Node</code> to unmarshal.
	 * 
	 * @throws MarshalException
	 *             If any errors occur while unmarshalling the specified node
	 *             and creating the <code>Identifier</code>.
	 * @throws NullPointerException
	 *             If <code>context</code> is <code>null</code>.
	 */
	public IdentifierImpl(DOMCryptoContext context, Node nodeToUnmarshal)
			throws MarshalException {
		super(nodeToUnmarshal);

		// Check for valid arguments.
		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}

		// Unmarshal node.
		this.unmarshal(context);

		// Check that all required child elements where found.
		if (this.uri_ == null) {
			// The text content is mandatory. If unmarshalling left uri_ null, the element counts
			// as incomplete.
			throw new MarshalException("The content of element '"
					.concat(String.valueOf(nodeToUnmarshal)).concat("' is not complete."));
		}

	}

	/**
	 * Creates a new <code>IdentifierImpl</code>.
	 * 
	 * @param qualifier
	 *            the qualifier. May be <code>null</code>.
	 * @param uri
	 *            An URI. Must not be <code>null</code>.
	 * @throws NullPointerException
	 *             If <code>uri</code> is <code>null</code>.
	 * @throws IllegalArgumentException
	 *             If <code>uri</code> is not RFC 2396 compliant.
	 */
	public IdentifierImpl(Qualifier qualifier, String uri) {

		// Check for valid arguments.
		if (uri == null) {
			throw new NullPointerException(
					"Argument 'uri' must not be null.");
		}

		try {
			// The same URI parser as unmarshalling is used, but failures surface as
			// IllegalArgumentException because no marshalling is involved.
			this.uri_ = new URI(uri);
		} catch (URIException e) {
			throw new IllegalArgumentException(
					"Argument 'uri' is not RFC 2396 complaint. "
							+ e.getMessage());
		}

		// May be null, which means no Qualifier attribute is written.
		this.qualifier_ = qualifier;
	}

	/** <code>Qualifier</code> value. */
	protected Qualifier qualifier_;

	/** <code>URI</code> value. */
	protected URI uri_;
}

/*
 * Carries an XSLT stylesheet as a DOM node. It keeps the node used for marshalling, and a separate
 * deep copy in a fresh document that is handed out by the getter. Both constructors first set the
 * stylesheet node, either the given one or the structure's own node from the parse. They then
 * build the copy, so getStylesheet is never affected by what marshalling does to the original.
 * Marshalling inserts the stylesheet itself rather than building a new element.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of the <code>AlgorithmParameterSpec</code> object used with
 * the XSLT Transform algorithm. It allows to specify a stylesheet represented
 * through a parsed XML DOM-Node.
 */
public class XSLTTransformParameterImpl extends AlgorithmParameterImpl {

	/**
	 * The stylesheet represented as a Node. This is used to marshal the
	 * structure.
	 */
	protected Node stylesheet_;

	/**
	 * A copy of the stylesheet in its own document, returned by
	 * {@link #getStylesheet()}.
	 */
	protected Node stylesheetCpy_;

	/**
	 * Takes the stylesheet from the node of this structure and creates a copy
	 * of it.
	 * 
	 * @param context -
	 *            the context of the current signing operation.
	 */
	public void unmarshal(DOMCryptoContext context) throws MarshalException {
		// Here the whole inherited node is taken as the stylesheet, without reading any child
		// content. The copy must be made after stylesheet_ is set, because defCopyStylesheet reads
		// that field.
		this.stylesheet_ = getNode();
		defCopyStylesheet();
	}

	/**
	 * Appends the marshalled informations of the XSLT-Stylesheet to the
	 * children of the target Node.
	 * 
	 * @param context -
	 *            the context of the current signing operation.
	 * 
	 * @param parent -
	 *            the Node to which this object is appended as a child.
	 * 
	 * @param nextSibling -
	 *            the next child of the parent Node. Can be null.
	 */
	public Element marshalElement(DOMCryptoContext context, Node parent,
			Node nextSibling) throws MarshalException {
		// The importNode branch is needed because a node cannot be inserted into a document that
		// does not own it.
		Document targetDoc = DOMUtils.getOwnerDocument(parent);
		Node w3cParameters = null;
		// check if the parameters and target node have the same document owner
		if (targetDoc == DOMUtils.getOwnerDocument(this.stylesheet_)) {
			// clone not necessary
			w3cParameters = stylesheet_;
		} else {
			// clone necessary to get the same owner document
			w3cParameters = targetDoc.importNode(stylesheet_, true);
		}

		// Under DOM rules, inserting a node that already has a parent removes it from there first.
		// In the same-document case, marshalling therefore moves stylesheet_ rather than
		// duplicating it.
		Node addedChild = parent.insertBefore(w3cParameters, nextSibling);

		// The stylesheet node must be an Element for this cast to succeed.
		return (Element) addedChild;
	}

	/**
	 * @return The stylesheet represented as a node.
	 */
	public Node getStylesheet() {
		// Returns the private copy, so callers can read or edit it without touching the node that
		// gets marshalled.
		return stylesheetCpy_;
	}

	public String getNamespace() {
		return "http://www.w3.org/1999/XSL/Transform";
	}

	public String getLocalName() {
		return "stylesheet";
	}

	private void defCopyStylesheet() {
		// A new factory and builder are created on every call. A configuration failure is wrapped
		// in an unchecked RuntimeException.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder;
		try {
			documentBuilder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(
					"Failed to initialize DocumentBuilder." + e);
		}
		Document stylesheetCopyDoc = documentBuilder.newDocument();

		// This is a deep import into a new empty document, and the copy becomes that document's
		// root.
		this.stylesheetCpy_ = stylesheetCopyDoc.importNode(stylesheet_, true);
		stylesheetCopyDoc.appendChild(stylesheetCpy_);
	}

	/**
	 * Constructor used by the application itself.
	 * 
	 * @param stylesheet
	 *            The XSLT stylesheet parsed as a DOM structure. The DOM's owner
	 *            document for the node does not have to be the same as the
	 *            document used to marshal the containing signature.
	 * 
	 * @throws NullPointerException
	 *             If <code>stylesheet</code> is <code>null</code>.
	 */
	public XSLTTransformParameterImpl(Node stylesheet) {
		super();

		if (stylesheet == null) {
			throw new NullPointerException("Argument 'node' must not be null");
		}
		this.stylesheet_ = stylesheet;
		// The copy is taken now. Later edits to the caller's node reach marshalled output through
		// stylesheet_, but getStylesheet does not see them.
		defCopyStylesheet();
	}

	/**
	 * Constructor used for unmarshalling this structure.
	 * 
	 * @param ctx -
	 *            the context of the current signing operation.
	 * @param n -
	 *            the node to be parsed.
	 */
	public XSLTTransformParameterImpl(DOMCryptoContext ctx, Node n)
			throws MarshalException {
		super(n);

		if (ctx == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}

		// This calls the override above directly, so stylesheet_ and its copy are set before the
		// check that follows.
		unmarshal(ctx);

		// This fails only when the inherited node was null, since unmarshal assigns it directly.
		if (stylesheet_ == null) {
			throw new MarshalException("The content of element '" + n
					+ "' is not complete.");
		}
	}

}

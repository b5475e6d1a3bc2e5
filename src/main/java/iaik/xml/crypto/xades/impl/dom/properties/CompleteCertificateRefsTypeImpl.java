/*
 * Shared base for elements that carry an optional Id attribute and one mandatory CertRefs child;
 * subclasses only supply the element name. When parsing, unmarshalAttributes reads the Id and
 * putChildStructure captures the CertRefs child. When marshalling, the child comes back through
 * getChildStructures and the Id through marshalIDAttribute.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class CompleteCertificateRefsTypeImpl extends XadesDOMStructure {

	private CertRefsImpl certRefs;

	private String id;

	protected void unmarshalAttributes(NamedNodeMap attributes,
			DOMCryptoContext context) throws MarshalException {
		// The Id is read before the base class processes the remaining attributes.
		id = unmarshalIDAttribute(attributes, context, "Id");

		super.unmarshalAttributes(attributes, context);
	}

	protected void putChildStructure(DOMStructure child)
			throws MarshalException {
		super.putChildStructure(child);

		if (child instanceof CertRefsImpl)
			certRefs = (CertRefsImpl) child;
	}

	protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
		super.marshalIDAttribute(context, element);

		// Returns a new unqualified Id attribute with the stored value, or null when no Id is set.
		Attr idAttr = null;
		if (id != null) {
			idAttr = DOMUtils.getOwnerDocument(element).createAttributeNS("",
					"Id");
			idAttr.setValue(id);
		}

		return idAttr;
	}

	public abstract String getLocalName();

	public String getId() {
		return id;
	}

	protected List getChildStructures() {
		List childStructures = super.getChildStructures();
		if (certRefs != null)
			childStructures.add(certRefs);

		return childStructures;
	}

	public List getCertRefs() {
		// Delegates to the CertRefs child. The unmarshal constructor rejects an element without
		// one, and the list constructor always creates one.
		return certRefs.getCertIDs();
	}

	/*
	 * unmarshal constructor
	 */
	public CompleteCertificateRefsTypeImpl(DOMCryptoContext context, Node node)
			throws MarshalException {
		super(node);

		if (context == null)
			throw new NullPointerException(
					"Argument 'context' must not be null");

		unmarshal(context);

		// A CertRefs child is mandatory.
		if (certRefs == null) {
			throw new MarshalException("The content of element '" + node
					+ "' is not complete.");
		}
	}

	public CompleteCertificateRefsTypeImpl(List certRefList, String id) {
		certRefs = new CertRefsImpl(certRefList);
		this.id = id;
	}
}

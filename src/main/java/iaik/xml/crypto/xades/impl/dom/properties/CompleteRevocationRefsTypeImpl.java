/*
 * Shared base for revocation reference containers holding an optional Id and up to three optional
 * groups: CRL, OCSP and other references. When parsing, putChildStructure routes each child group
 * into its field. When marshalling, getChildStructures supplies the groups that are present in
 * CRL, OCSP, other order. The getters return an empty list for an absent group, so callers never
 * receive null.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class CompleteRevocationRefsTypeImpl extends XadesDOMStructure {

	private CRLRefsImpl crlRefs;

	private OCSPRefsImpl ocspRefs;

	private OtherRefsImpl otherRefs;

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

		// A repeated group element replaces the earlier one.
		if (child instanceof CRLRefsImpl)
			crlRefs = (CRLRefsImpl) child;
		else if (child instanceof OCSPRefsImpl)
			ocspRefs = (OCSPRefsImpl) child;
		else if (child instanceof OtherRefsImpl)
			otherRefs = (OtherRefsImpl) child;
	}

	protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
		super.marshalIDAttribute(context, element);

		Attr idAttr = null;
		if (id != null) {
			idAttr = DOMUtils.getOwnerDocument(element).createAttributeNS("",
					"Id");
			idAttr.setValue(id);
		}

		return idAttr;
	}

	public List getOtherRefs() {
		// An absent group yields the shared immutable empty list.
		return otherRefs == null ? Collections.EMPTY_LIST : otherRefs.getOtherRefs();
	}

	public List getOCSPRefs() {
		return ocspRefs == null ? Collections.EMPTY_LIST : ocspRefs.getOCSPRefs();
	}

	public String getId() {
		return id;
	}

	protected List getChildStructures() {
		List childStructures = super.getChildStructures();

		// The order of these checks fixes the order of the marshalled children; absent groups are
		// left out.
		if (crlRefs != null)
			childStructures.add(crlRefs);

		if (ocspRefs != null)
			childStructures.add(ocspRefs);

		if (otherRefs != null)
			childStructures.add(otherRefs);

		return childStructures;
	}

	public List getCRLRefs() {
		return crlRefs == null ? Collections.EMPTY_LIST : crlRefs.getCRLRefs();
	}

	/*
	 * unmarshal constructor
	 */
	public CompleteRevocationRefsTypeImpl(DOMCryptoContext context, Node node)
			throws MarshalException {
		super(node);

		if (context == null)
			throw new NullPointerException(
					"Argument 'context' must not be null");

		// Unlike the certificate variant, no child is required, so an element with no groups still
		// parses.
		unmarshal(context);
	}

	public CompleteRevocationRefsTypeImpl(List crlRefList, List ocspRefList, List otherRefList,
			String id) {
		
		// Each group is created only for a non-empty list; for example, one CRL reference and an
		// empty OCSP list yield only a CRLRefs child.
		if (crlRefList != null && !crlRefList.isEmpty())
			crlRefs = new CRLRefsImpl(crlRefList);

		if (ocspRefList != null && !ocspRefList.isEmpty())
			ocspRefs = new OCSPRefsImpl(ocspRefList);

		if (otherRefList != null && !otherRefList.isEmpty())
			otherRefs = new OtherRefsImpl(otherRefList);
		
		this.id = id;
	}

	/**
	 * Groups are stored as passed, without copying or checks; a null group is simply omitted when
	 * marshalling.
	 */
	public CompleteRevocationRefsTypeImpl(CRLRefsImpl crlRefs, OCSPRefsImpl ocspRefs, OtherRefsImpl otherRefs, String id) {
		this.crlRefs = crlRefs;
		this.ocspRefs = ocspRefs;
		this.otherRefs = otherRefs;
		this.id = id;
	}

}

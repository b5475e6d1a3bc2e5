/*
 * Names the CompleteRevocationRefs element and exposes it as both AttributeRevocationRefs and
 * CompleteRevocationRefs; all behaviour comes from CompleteRevocationRefsTypeImpl.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class CompleteRevocationRefsImpl extends CompleteRevocationRefsTypeImpl implements
		AttributeRevocationRefs, CompleteRevocationRefs {

	public String getLocalName() {
		return "CompleteRevocationRefs";
	}

	/*
	 * unmarshal constructor
	 */
	public CompleteRevocationRefsImpl(DOMCryptoContext context, Node node)
			throws MarshalException {
		super(context, node);
	}

	/**
	 * Builds from raw reference lists, where a null or empty list produces no group; the next
	 * constructor instead takes ready-made group structures as given, nulls included.
	 */
	public CompleteRevocationRefsImpl(List crlRefs, List ocspRefs, List otherRefs, String id) {
		super(crlRefs, ocspRefs, otherRefs, id);
	}

	public CompleteRevocationRefsImpl(CRLRefsImpl crlRefs, OCSPRefsImpl ocspRefs, OtherRefsImpl otherRefs, String id) {
		super(crlRefs, ocspRefs, otherRefs, id);
	}
}

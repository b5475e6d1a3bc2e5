/*
 * Names the CompleteCertificateRefs element and exposes it as both AttributeCertificateRefs and
 * CompleteCertificateRefs; parsing, marshalling and Id handling all come from
 * CompleteCertificateRefsTypeImpl.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.CompleteCertificateRefs;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class CompleteCertificateRefsImpl extends CompleteCertificateRefsTypeImpl implements
		AttributeCertificateRefs, CompleteCertificateRefs {

	public String getLocalName() {
		return "CompleteCertificateRefs";
	}

	/*
	 * unmarshal constructor
	 */
	public CompleteCertificateRefsImpl(DOMCryptoContext context, Node node)
			throws MarshalException {
		super(context, node);
	}

	public CompleteCertificateRefsImpl(List certRefList, String id) {
		super(certRefList, id);
	}

}

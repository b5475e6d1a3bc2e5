/*
 * Wraps an XML signature that countersigns the signature enclosing this element. When parsing,
 * putChildStructure captures the embedded signature child, which is mandatory. When building, the
 * caller supplies the signature and optionally a KeySelector. After the enclosing structure has
 * been marshalled, sign builds a DOMCounterSignContext whose parent is that structure's node and
 * signs into it. The nested context keeps its own parent and next sibling but forwards all other
 * state to the caller's context, so namespace prefixes, Id attributes, properties and the
 * dereferencer stay shared with the outer signing run.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CounterSignatureImpl extends XadesDOMStructure implements
		CounterSignature {

	/*
	 * Sign context whose parent is the countersigned signature's node;
	 * everything else is delegated to the wrapped context.
	 */
	public static final class DOMCounterSignContext extends DOMSignContext {

		/**
		 * The wrapped context receives every call except those for the parent and the next
		 * sibling.
		 */
		DOMCryptoContext cryptoContext;

		public DOMCounterSignContext(DOMExtensionContext context,
				KeySelector key, Node parent) {
			// DOMSignContext itself holds the KeySelector and the parent node; only the remaining
			// state is taken from the wrapped context.
			super(key, parent);

			this.cryptoContext = context;
		}

		public DOMCounterSignContext(DOMSignContext context,
				KeySelector key, Node parent) {
			super(key, parent);

			this.cryptoContext = context;
		}

		public String toString() {
			return cryptoContext.toString();
		}

		public void setURIDereferencer(URIDereferencer dereferencer) {
			cryptoContext.setURIDereferencer(dereferencer);
		}

		public Object setProperty(String name, Object value) {
			return cryptoContext.setProperty(name, value);
		}

		/**
		 * The parent and next sibling stay local, so the countersignature is placed under the
		 * countersigned signature's node and not where the outer context points.
		 */
		public void setParent(Node parent) {
			super.setParent(parent);
		}

		public void setIdAttributeNS(Element element, String namespaceURI,
				String localName) {
			cryptoContext.setIdAttributeNS(element, namespaceURI, localName);
		}

		public void setDefaultNamespacePrefix(String dnsp) {
			cryptoContext.setDefaultNamespacePrefix(dnsp);
		}

		public void setBaseURI(String baseURI) {
			cryptoContext.setBaseURI(baseURI);
		}

		public String putNamespacePrefix(String nsURI, String prefix) {
			return cryptoContext.putNamespacePrefix(nsURI, prefix);
		}

		public Object put(Object key, Object value) {
			return cryptoContext.put(key, value);
		}

		public Iterator iterator() {
			return cryptoContext.iterator();
		}

		public int hashCode() {
			return cryptoContext.hashCode();
		}

		public URIDereferencer getURIDereferencer() {
			return cryptoContext.getURIDereferencer();
		}

		public Object getProperty(String name) {
			return cryptoContext.getProperty(name);
		}

		public Node getParent() {
			return super.getParent();
		}

		public Node getNextSibling() {
			return super.getNextSibling();
		}

		public String getNamespacePrefix(String nsURI, String defaultPrefix) {
			return cryptoContext.getNamespacePrefix(nsURI, defaultPrefix);
		}

		public Element getElementById(String idValue) {
			return cryptoContext.getElementById(idValue);
		}

		public String getDefaultNamespacePrefix() {
			return cryptoContext.getDefaultNamespacePrefix();
		}

		public String getBaseURI() {
			return cryptoContext.getBaseURI();
		}

		public Object get(Object key) {
			return cryptoContext.get(key);
		}

		/**
		 * Equality and the hash code are both taken from the wrapped context.
		 */
		public boolean equals(Object obj) {
			return cryptoContext.equals(obj);
		}
	}

	/**
	 * Null when the object is built with the single-argument constructor or parsed; sign passes it
	 * on as it is.
	 */
	private KeySelector keySelector;

	private XMLSignatureImpl signature;

	protected void putChildStructure(DOMStructure child)
			throws MarshalException {
		super.putChildStructure(child);

		if (child instanceof XMLSignatureImpl)
			signature = (XMLSignatureImpl) child;
	}

	public XMLSignature getSignature() {
		return signature;
	}

	public String getLocalName() {
		return "CounterSignature";
	}

	protected List getChildStructures() {
		List childStructures = super.getChildStructures();

		// Both constructors guarantee a non-null signature, so it is always added.
		childStructures.add(signature);

		return childStructures;
	}

	/*
	 * unmarshal constructor
	 */
	public CounterSignatureImpl(DOMCryptoContext context, Node node)
			throws MarshalException {
		super(node);

		if (context == null)
			throw new NullPointerException(
					"Argument 'context' must not be null");

		unmarshal(context);

		if (signature == null) {
			throw new MarshalException("The content of element '" + node
					+ "' is not complete.");
		}
	}

	public CounterSignatureImpl(XMLSignatureImpl counterSignature, KeySelector key) {
		this(counterSignature);
		this.keySelector = key;
	}

	public CounterSignatureImpl(XMLSignatureImpl counterSignature) {
		if (counterSignature == null)
			throw new NullPointerException(
					"Argument 'counterSignature' must not be null.");

		signature = counterSignature;
	}

	public void sign(DOMCryptoContext context) throws XMLSignatureException, MarshalException {

		// The parent structure must already be marshalled, because the countersignature is placed
		// under its DOM node.
		if (getParentStructure().getNode() == null)
			throw new MarshalException(
					"ParentStructure of CounterSignature has to be marshalled before");

		Node parentSignatureNode = getParentStructure().getNode();

		DOMCounterSignContext signCtx = null;

		// DOMExtensionContext is checked first, so a context of both kinds gets its counter
		// context from createCounterSignContext.
		if (context instanceof DOMExtensionContext) {
			signCtx = ((DOMExtensionContext) context).createCounterSignContext(
					keySelector, parentSignatureNode);
		} else if (context instanceof DOMSignContext) {
			signCtx = new DOMCounterSignContext((DOMSignContext)context, keySelector, parentSignatureNode);
		} else {
			// Any other context type is rejected, and nothing is signed.
			throw new XMLSignatureException("Cannot create countersignature using context of type "+context.getClass().getName()+" valid types are "+DOMSignContext.class.getName()+" and "+DOMExtensionContext.class.getName());
		}

		// Signing with the counter context puts the new signature element under the parent
		// signature's node.
		getSignature().sign(signCtx);
	}
}

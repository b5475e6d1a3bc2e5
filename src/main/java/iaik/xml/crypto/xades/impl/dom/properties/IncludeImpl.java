/*
 * Models a XAdES Include element, which points by bare Id to a ds:Reference of the signature being
 * time-stamped. The URI attribute is reduced to that Id (targetId) and rebuilt as "#Id" when
 * written. The optional referencedData flag is kept as a nullable Boolean, so "absent" and "false"
 * stay distinct. Two resolution paths use these fields. getDigestInput returns the matching
 * reference's digest input when the flag is true. dereferenceData either resolves the "#Id" URI
 * through the context's dereferencer or, when the flag is true, dereferences the matching
 * reference. Both paths locate that reference by climbing to the enclosing QualifyingProperties
 * and its target signature.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.Include;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class represents the XML Advanced Electronic Signatures (XAdES)
 * <code>Include</code> element.
 *
 * <br><br>
 * The URI attribute contains a barename XPointer identifying a ds:Reference
 * element of the target signature by its Id attribute. If the optional
 * referencedData attribute is <code>true</code>, the include is resolved via
 * the referenced ds:Reference of the target signature; otherwise the URI is
 * dereferenced with the URI dereferencer of the context.
 */
public class IncludeImpl extends XadesDOMStructure implements Include,
		DOMURIReference {

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap,
	 *      javax.xml.crypto.dom.DOMCryptoContext)
	 */
	@Override
	protected void unmarshalAttributes(NamedNodeMap attributes,
			DOMCryptoContext context) throws MarshalException {

		Attr attribute = null;

		// The URI attribute is looked up without a namespace. If it is absent, targetId stays null
		// and getURI returns null.
		attribute = (Attr) attributes.getNamedItemNS(null,
				"URI");

		if (attribute != null) {

			// Set URI.
			try {
				// setTargetId reports bad input as IllegalArgumentException. Here that becomes
				// MarshalException so unmarshalling fails in the usual way.
				this.setTargetId(attribute.getValue());
			} catch (IllegalArgumentException e) {
				throw new MarshalException(
						"Include element doesn't contain a valid URI-attribute. "
								+ e.getMessage());
			}
		}

		attribute = (Attr) attributes.getNamedItemNS(null,
				"referencedData");

		if (attribute != null) {

			// Set referencedData.
			String value = attribute.getValue().trim();
			this.referencedFlag = Boolean.valueOf("1".equals(value)
					|| Boolean.valueOf(value).booleanValue());

		}
	}

	/**
	 * @param uri the barename XPointer identifying the ds:Reference
	 * @throws IllegalArgumentException If <code>uri</code> is not barename XPointer
	 */
	protected void setTargetId(String uri) throws IllegalArgumentException {
		URI uriObj = null;

		try {
			// Syntax errors from the URI parser are rethrown as IllegalArgumentException with the
			// parser's message.
			uriObj = new URI(uri);
		} catch (URIException e) {
			throw new IllegalArgumentException(e.getMessage());
		}

		// The value must pass isReference, and its fragment must be a plain Id, not an XPointer
		// scheme. For example, "#xpointer(id('r1'))" and "#xmlns(a=b)" are rejected here.
		if (!uriObj.isReference()
				|| uriObj.getReference().startsWith("xpointer(")
				|| uriObj.getReference().startsWith("xmlns(")) {
			throw new IllegalArgumentException("URI '" + uri + "' is not a valid barename XPointer.");
		}

		// Only the fragment is kept, without the '#'. For example, "#r1" is stored as "r1".
		this.targetId = uriObj.getReference();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.xml.crypto.xades.Include#referencedData()
	 */
	public boolean referencedData() {
		// An absent attribute counts as false, which is the value a missing referencedData
		// attribute has in XAdES.
		if (this.referencedFlag == null) {
			return false;
		} else {
			return this.referencedFlag.booleanValue();
		}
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

		Document document = null;
		Attr attribute = null;

		document = DOMUtils.getOwnerDocument(element);

		// The stored Id is turned back into a same-document URI: targetId "r1" is written as
		// URI="#r1".
		String url = this.getURI();

		// Marshal the target id attribute.
		if (url != null) {
			attribute = document.createAttributeNS("", "URI");
			attribute.setValue(url);
			element.setAttributeNodeNS(attribute);
		}

		// The attribute is written only when a flag was set, so an Include built with the
		// one-argument constructor carries no referencedData attribute.
		if (this.referencedFlag != null) {
			attribute = document.createAttributeNS("", "referencedData");
			attribute.setValue(referencedFlag.toString());
			element.setAttributeNodeNS(attribute);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.xml.crypto.xades.Include#getURI()
	 */
	public String getURI() {
		return this.targetId != null ? "#".concat(this.targetId) : null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.xml.crypto.URIReference#getType()
	 */
	public String getType() {
		// No type
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see iaik.xml.crypto.xades.Include#getTargetId()
	 */
	public String getTargetId() {
		return this.targetId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.xml.crypto.dom.DOMStructure#getLocalName()
	 */
	@Override
	public String getLocalName() {
		return "Include";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.xml.crypto.dom.DOMURIReference#getHere()
	 */
	public Node getHere() {
		return this.getNode();
	}

	/**
	 * Returns the digest input of the ds:Reference of the target signature
	 * whose Id matches the target id, or <code>null</code> if referencedData
	 * is not <code>true</code>.
	 */
	InputStream getDigestInput(XMLCryptoContext context)
			throws TransformException, NoSuchAlgorithmException,
			URIReferenceException {
		// This path applies only when referencedData is true. Otherwise null is returned, and
		// callers that concatenate inputs skip it.
		if (this.referencedFlag == null || !this.referencedFlag.booleanValue()) {
			return null;
		}

		DOMStructure qualifyingPropertiesParent = this;

		// The loop climbs parent structures until it reaches the QualifyingProperties that
		// contains this Include. Reaching null means there is no such ancestor, and the target
		// signature cannot be found.
		while (qualifyingPropertiesParent != null
				&& !(qualifyingPropertiesParent instanceof QualifyingPropertiesImpl)) {
			qualifyingPropertiesParent = DOMStructure
					.getParentStructureOf(qualifyingPropertiesParent);
		}

		if (qualifyingPropertiesParent == null) {
			throw new URIReferenceException(
					"Cannot dereference Include. Cannot access the ancestral QualifyingProperties.");
		}

		XMLSignatureImpl signatureObject = null;

		try {
			// The QualifyingProperties knows which signature its properties belong to. That
			// signature's SignedInfo holds the ds:Reference elements that the Id is matched
			// against.
			signatureObject = ((QualifyingPropertiesImpl) qualifyingPropertiesParent)
					.getTargetSignature();
		} catch (XMLSignatureException e) {
			throw new URIReferenceException(
					"Cannot dereference Include. Cannot access the ancestral Signature.");
		}

		if (signatureObject == null) {
			throw new URIReferenceException(
					"Cannot dereference Include. Cannot access the target Signature.");
		}

		javax.xml.crypto.dsig.SignedInfo signedInfo = signatureObject
				.getSignedInfo();
		if (signedInfo != null) {
			List references = signedInfo.getReferences();
			if (references != null) {
				Iterator iterator = references.iterator();
				while (iterator.hasNext()) {
					ReferenceImpl referenceObject = (ReferenceImpl) iterator
							.next();
					// Matching is by exact Id equality, and the first reference with that Id is
					// used.
					if (this.targetId != null && this.targetId.equals(referenceObject.getId())) {
						// If we found the right Id, the selected Reference is dereferenced

						// Check if it is a SignedProperties ds:Reference
						if (referenceObject.getType() != null && referenceObject
								.getType().equals(
										"http://uri.etsi.org/01903#SignedProperties")) {
							throw new URIReferenceException(
									"References having the type http://uri.etsi.org/01903#SignedProperties cannot be referenced.");
						}

						// If the reference already holds its digest input stream, that stream is
						// reused. Otherwise the reference is dereferenced and canonicalized now
						// with the given context.
						InputStream referenceResult = referenceObject
								.getDigestInputStream();

						if (referenceResult == null) {
							return referenceObject
									.dereferenceAndCanonicalize(context);
						} else {
							return referenceResult;
						}
					}
				}
			}
		}

		// This is reached when the signature has no SignedInfo, has no reference list, or has no
		// reference whose Id equals targetId.
		throw new URIReferenceException(
				"Cannot dereference Include. No ds:Reference with Id-attribute '"
						+ this.targetId + "' found.");
	}

	/**
	 * @see iaik.xml.crypto.xades.Include#dereference(javax.xml.crypto.XMLCryptoContext)
	 */
	public Data dereference(XMLCryptoContext context) throws URIReferenceException,
			TransformException {
		return dereferenceData(context);
	}

	/**
	 * Dereferences this include, either via the matching ds:Reference of the
	 * target signature (referencedData is <code>true</code>) or via the URI
	 * dereferencer of the context.
	 */
	Data dereferenceData(XMLCryptoContext context) throws TransformException,
			URIReferenceException {
		// Without referencedData="true", the Include itself is handed to a URIDereferencer as the
		// URIReference "#Id". The context's own dereferencer is used when it has one, otherwise a
		// new URIDereferencerImpl.
		if (this.referencedFlag == null || !this.referencedFlag.booleanValue()) {
			URIDereferencer dereferencer = context.getURIDereferencer() != null ? context
					.getURIDereferencer()
					: new URIDereferencerImpl();
			return dereferencer.dereference(this, context);
		}

		QualifyingPropertiesImpl qualifyingPropertiesParent = null;

		try {
			// Here the QualifyingProperties ancestor comes from a static helper rather than a
			// manual walk, and its failure is wrapped with the cause kept.
			qualifyingPropertiesParent = XadesDOMStructure
					.getParentQualifyingPropertiesOf(this);
		} catch (XMLSignatureException e) {
			throw new URIReferenceException(
					"Cannot dereference Include. Cannot access the ancestral QualifyingProperties.",
					e);
		}

		XMLSignatureImpl signatureObject = null;

		try {
			signatureObject = qualifyingPropertiesParent
					.getTargetSignature();
		} catch (XMLSignatureException e) {
			throw new URIReferenceException(
					"Cannot dereference Include. Cannot access the ancestral Signature.",
					e);
		}

		if (signatureObject == null) {
			throw new URIReferenceException(
					"Cannot dereference Include. Cannot access the target Signature.");
		}

		javax.xml.crypto.dsig.SignedInfo signedInfo = signatureObject
				.getSignedInfo();

		if (signedInfo != null) {
			List references = signedInfo.getReferences();
			if (references != null) {
				Iterator iterator = references.iterator();
				while (iterator.hasNext()) {
					ReferenceType reference = (ReferenceImpl) iterator.next();

					if (this.targetId != null && this.targetId.equals(reference.getId())) {
						// The first reference whose Id equals targetId is dereferenced, and its
						// Data is returned as the Include's data.
						return reference.dereference(context);
					}
				}
			}
		}

		throw new URIReferenceException(
				"Cannot dereference Include. No ds:Reference with Id-attribute '"
						+ this.targetId + "' found.");
	}

	/**
	 * Creates a new <code>IncludeImpl</code> from an existing Include.
	 *
	 * @param context
	 *            The XML-Signature validation context.
	 * @param nodeToUnmarshal
	 *            The <code>Node</code> to unmarshall.
	 *
	 * @throws MarshalException
	 *             If any errors occur while unmarshalling the specified node
	 *             and creating the <code>IncludeImpl</code>.
	 * @throws NullPointerException
	 *             If <code>context</code> is <code>null</code>.
	 */
	public IncludeImpl(DOMCryptoContext context, Node nodeToUnmarshal)
			throws MarshalException {
		// No completeness check follows unmarshalling. An Include without a URI attribute is
		// accepted and has a null targetId.
		super(nodeToUnmarshal);

		// Check for valid arguments.
		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}

		// Unmarshal node.
		this.unmarshal(context);
	}

	/**
	 * Creates a new <code>IncludeImpl</code>.
	 *
	 * @param uri mut be a barename XPointer, not null
	 * @param referencedData the value of the referencedData attribute
	 * @throws IllegalArgumentException If <code>uri</code> is not barename XPointer.
	 */
	public IncludeImpl(String uri, boolean referencedData) {

		// Validation runs first. An invalid URI throws before the flag is set.
		this.setTargetId(uri);
		this.referencedFlag = new Boolean(referencedData);
	}

	/**
	 * Creates a new <code>IncludeImpl</code>.
	 *
	 * @param uri must be a barename xpointer, not null
	 * @throws IllegalArgumentException If <code>uri</code> is not barename XPointer.
	 */
	public IncludeImpl(String uri) {

		// referencedFlag stays null here, so referencedData() returns false and no referencedData
		// attribute is marshalled.
		this.setTargetId(uri);

	}

	/**
	 * Holds the bare Id without the '#'. It is null only when an unmarshalled element had no URI
	 * attribute.
	 */
	private String targetId;
	/**
	 * Null means the attribute is absent. It is distinct from FALSE only when marshalling.
	 */
	private Boolean referencedFlag;
}

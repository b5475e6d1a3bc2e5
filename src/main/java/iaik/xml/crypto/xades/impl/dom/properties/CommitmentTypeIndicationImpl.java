/*
 * Represents a XAdES CommitmentTypeIndication: a required commitment type identifier, then either
 * a list of object references or the AllSignedDataObjects marker, then optional qualifiers. When
 * parsing, unmarshal walks the child elements through unmarshalStructures, and putChildStructure
 * routes each built child into one of three fields. When marshalling, the identifier is written
 * first, then either each object reference or an empty AllSignedDataObjects element, then the
 * qualifiers. A null or empty reference list is the only representation of "all signed data
 * objects", and isAllSignedDataObjects, getObjectReferences and marshal all read it that way.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommitmentTypeIndicationImpl extends XadesDOMStructure implements
		CommitmentTypeIndication {

	private ObjectIdentifierImpl commitmentTypeId;

	/**
	 * Null or empty means the indication covers all signed data objects; otherwise the list holds
	 * ObjectReferenceImpl children in document order.
	 */
	private List objectReferences;

	private CommitmentTypeQualifiersImpl qualifiers;

	protected void unmarshalStructures(NodeList stucture, DOMCryptoContext context)
			throws MarshalException {
		if (stucture == null)
			return;

		Node node;
		for (int i = 0; i < stucture.getLength(); i++) {
			node = stucture.item(i);
			// Only elements in the XAdES 1.3.2 namespace are considered; text, comments and
			// elements from other namespaces are skipped.
			if (node.getNodeType() !=  Node.ELEMENT_NODE || !"http://uri.etsi.org/01903/v1.3.2#".equals(node.getNamespaceURI()))
			    continue;
			
			// AllSignedDataObjects has no content, so it is recorded only by clearing the
			// reference list and no child structure is built; a later ObjectReference element
			// would create the list again in putChildStructure.
			if (node.getLocalName().equals("AllSignedDataObjects")) {
				objectReferences = null;
				continue;
			}

			// Children the factory cannot map come back null and are ignored.
			DOMStructure currStructure = DOMStructure.getInstance(node,
					context);

			if (currStructure != null)
				putChildStructure(currStructure);
		}
	}

	protected void putChildStructure(DOMStructure child)
			throws MarshalException {
		super.putChildStructure(child);
		// Each recognised child type fills its own field; a second identifier or qualifiers
		// element replaces the first, while references accumulate.
		if (child instanceof ObjectIdentifierImpl) {
			this.commitmentTypeId = (ObjectIdentifierImpl) child;
		} else if (child instanceof ObjectReferenceImpl) {
			if (objectReferences == null)
				objectReferences = new ArrayList();

			objectReferences.add(child);
		} else if (child instanceof CommitmentTypeQualifiersImpl) {
			qualifiers = (CommitmentTypeQualifiersImpl) child;
		}
	}

	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
			throws MarshalException {
		// The base call creates this element. Each child is then registered with the base class
		// and marshalled under getNode() with no next sibling, so it is appended and the output
		// order follows the call order.
		Node node = super.marshal(context, parent, nextSibling);
		/* marshal child structures */
		super.putChildStructure(commitmentTypeId);
		commitmentTypeId.marshal(context, getNode(), null);
		
		if (!isAllSignedDataObjects()) {
			ObjectReferenceImpl objectRef;
			Iterator iterator = objectReferences.iterator();
			while (iterator.hasNext()) {
				objectRef = (ObjectReferenceImpl) iterator.next();
				super.putChildStructure(objectRef);

				objectRef.marshal(context, getNode(), null);
			}
		} else	{
			// The marker element takes the prefix the context maps to the XAdES namespace, falling
			// back to the context's default prefix.
			Element empty = DOMUtils.getOwnerDocument(parent).createElementNS(
					"http://uri.etsi.org/01903/v1.3.2#",
					DOMStructure.getQualifiedName(
							context.getNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#",
									context.getDefaultNamespacePrefix()),
							"AllSignedDataObjects"));
			
			node.appendChild(empty);
		}

		if (qualifiers != null) {
			super.putChildStructure(qualifiers);
			qualifiers.marshal(context, getNode(), null);
		}

		return node;
	}

	public boolean isAllSignedDataObjects() {
		return objectReferences == null || objectReferences.isEmpty();
	}

	public List getObjectReferences() {
		// Returns null rather than an empty list when the indication covers all data objects;
		// otherwise it returns a read-only view.
		return isAllSignedDataObjects() ? null : Collections.unmodifiableList(objectReferences);
	}

	public String getLocalName() {
		return "CommitmentTypeIndication";
	}

	public List getCommitmentTypeQualifiers() {
		return qualifiers == null ? null : qualifiers.getQualifiers();
	}

	public ObjectIdentifier getCommitmentTypeId() {
		return commitmentTypeId;
	}

	/*
	 * unmarshal constructor
	 */
	public CommitmentTypeIndicationImpl(DOMCryptoContext context, Node node)
			throws MarshalException {
		super(node);

		if (context == null)
			throw new NullPointerException(
					"Argument 'context' must not be null");

		unmarshal(context);

		// The identifier is the only mandatory child, so an element without one is rejected.
		if (commitmentTypeId == null) {
			throw new MarshalException("The content of element '" + node
					+ "' is not complete.");
		}
	}

	public CommitmentTypeIndicationImpl(ObjectIdentifierImpl commitmentTypeId, List objectReferenceUris,
			List qualifierList) {
		if (commitmentTypeId == null)
			throw new NullPointerException(
					"Argument 'commitmentTypeId' must not be null.");
		
		this.commitmentTypeId = commitmentTypeId;
		// Forces the element name, so the identifier always marshals as CommitmentTypeId whatever
		// name it was built with.
		this.commitmentTypeId.setLocalName("CommitmentTypeId");

		// if commitment type is only for all signed data objects
		if (objectReferenceUris == null || objectReferenceUris.isEmpty())
			objectReferences = null;
		else {
			// Each URI must be a String, or the cast fails; for example, two URIs give two
			// ObjectReference children in the same order.
			objectReferences = new ArrayList(objectReferenceUris.size());
			for (Iterator iterator = objectReferenceUris.iterator(); iterator.hasNext();) {
				objectReferences.add(new ObjectReferenceImpl((String) iterator.next()));
			}
		}
		
		// An empty qualifier list is treated like null, so no empty CommitmentTypeQualifiers
		// element is ever built.
		if (qualifierList != null && !qualifierList.isEmpty())
			qualifiers = new CommitmentTypeQualifiersImpl(qualifierList);
	}

}

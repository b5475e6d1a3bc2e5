/*
 * Holds the CommitmentTypeQualifiers container, a non-empty list of CommitmentTypeQualifierImpl
 * children. When parsing, unmarshal feeds each child through putChildStructure, which appends
 * qualifiers to the list. getChildStructures hands the same list back to the base class, so
 * marshalling writes the qualifiers in list order.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class CommitmentTypeQualifiersImpl extends XadesDOMStructure {

	private List qualifiers;
	
	protected void putChildStructure(DOMStructure child)
			throws MarshalException {
		super.putChildStructure(child);
			
		// Other child types are still registered with the base class but are not kept in the list.
		if (child instanceof CommitmentTypeQualifierImpl) {
			qualifiers.add(child);
		}
	}
	
	public List getQualifiers() {
		// Callers get a read-only view of the shared list.
		return Collections.unmodifiableList(qualifiers);
	}

	public String getLocalName() {
		return "CommitmentTypeQualifiers";
	}

	protected List getChildStructures() {
		List childStructures = super.getChildStructures();

		childStructures.addAll(qualifiers);

		return childStructures;
	}

	/*
	 * unmarshal constructor
	 */
	public CommitmentTypeQualifiersImpl(DOMCryptoContext context, Node node)
			throws MarshalException {
		super(node);

		if (context == null)
			throw new NullPointerException(
					"Argument 'context' must not be null");
				
		// The list must exist before unmarshal runs, because putChildStructure appends to it
		// during the walk.
		qualifiers = new ArrayList();

		unmarshal(context);

		// At least one qualifier is required.
		if (qualifiers.isEmpty()) {
			throw new MarshalException("The content of elment '"
					+ node + "' is not complete.");
		}
	}

	public CommitmentTypeQualifiersImpl(List qualifierList) {
		// The caller's list is copied through Utils.copyList with CommitmentTypeQualifierImpl as
		// the element type.
		qualifiers = Utils.copyList(qualifierList, CommitmentTypeQualifierImpl.class,  "qualifiers", false, false);
	}

}

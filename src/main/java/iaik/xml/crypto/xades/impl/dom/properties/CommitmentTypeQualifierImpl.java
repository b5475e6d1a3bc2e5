/*
 * Represents one XAdES CommitmentTypeQualifier element whose arbitrary content is handled by
 * AnyType; it is either parsed from a DOM node with a required context or built from a list of
 * values.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CommitmentTypeQualifier;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class CommitmentTypeQualifierImpl extends AnyType implements
		CommitmentTypeQualifier {

	public String getLocalName() {
		return "CommitmentTypeQualifier";
	}

	/*
	 * unmarshal constructor
	 */
	public CommitmentTypeQualifierImpl(DOMCryptoContext context, Node node)
			throws MarshalException {
		super(node);

		if (context == null)
			throw new NullPointerException(
					"Argument 'context' must not be null");

		unmarshal(context);
	}

	public CommitmentTypeQualifierImpl(List qualifierValues) {
		super(qualifierValues);
	}
}

/*
 * Reads name constraints from an ASN.1 sequence into two optional GeneralSubtrees fields: tag 0
 * holds the permitted subtrees and tag 1 the excluded ones. It encodes them back in the order tag
 * 0 then tag 1. A field that was not present stays null; it is then left out of the encoding and
 * shown as "null".
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class NameConstraints extends ParentStructure {
	private GeneralSubtrees permittedSubtrees = null;

	private GeneralSubtrees excludedSubtrees = null;

	public NameConstraints() {
	}

	public NameConstraints( ASN1Object constraints ) throws CodingException {
		decode(constraints);
	}

	public void decode(ASN1Object seq) throws CodingException {
		int count = seq.countComponents();
		CON_SPEC content;
		// Only the first component is checked for tag 0 or tag 1. For example, a lone [1]
		// component fills only the excluded subtrees.
		if (count > 0) {
			if (seq.getComponentAt(0) instanceof CON_SPEC) {
				content = (CON_SPEC) seq.getComponentAt(0);
				if (content.getAsnType().getTag() == 0) {
					permittedSubtrees = new GeneralSubtrees((ASN1Object) content
							.getValue());
				} else if (content.getAsnType().getTag() == 1) {
					excludedSubtrees = new GeneralSubtrees((ASN1Object) content
							.getValue());
				}
			}
			// The second component is read only when there are exactly two components and it
			// carries tag 1. With three components, only the first is used.
			if (count == 2) {
				if (seq.getComponentAt(1) instanceof CON_SPEC) {
					content = (CON_SPEC) seq.getComponentAt(1);
					if (content.getAsnType().getTag() == 1) {
						excludedSubtrees = new GeneralSubtrees((ASN1Object) content
								.getValue());
					}
				}
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		// Encoding skips null fields, so an empty object produces an empty SEQUENCE.
		if (permittedSubtrees != null) {
			seq.addComponent(new CON_SPEC(0, permittedSubtrees.toASN1Object(),
					false));
		}
		if (excludedSubtrees != null) {
			seq.addComponent(new CON_SPEC(1, excludedSubtrees.toASN1Object(),
					false));
		}
		return seq;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\npermitted subtrees: ");
		if (permittedSubtrees != null) {
			buffer.append("\n" + permittedSubtrees.toString());
		} else {
			buffer.append("null");
		}
		buffer.append("\nexcluded subtrees: ");
		if (excludedSubtrees != null) {
			buffer.append("\n" + excludedSubtrees.toString());
		} else {
			buffer.append("null");
		}
		return buffer.toString();
	}
}

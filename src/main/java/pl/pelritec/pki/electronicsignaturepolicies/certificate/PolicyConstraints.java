/*
 * Reads up to two optional integers from an ASN.1 sequence and writes them back. Tag 0 holds
 * requireExplicitPolicy and tag 1 holds inhibitPolicyMapping. Each stays null when absent.
 * toASN1Object then leaves it out, and toString prints "null" in its place.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class PolicyConstraints extends ParentStructure {
    private BigInteger requireExplicitPolicy = null;

    private BigInteger inhibitPolicyMapping = null;

    public PolicyConstraints()  {}

    public PolicyConstraints( ASN1Object policyConstraints ) throws CodingException
	 {
			decode(policyConstraints);
    }

    public void decode(ASN1Object policyConstraints) throws CodingException
	 {
		int count = policyConstraints.countComponents();
		// The first component may carry tag 0 or tag 1. For example, a lone [1] INTEGER 3 sets
		// only inhibitPolicyMapping to 3. A tagged value that is not an INTEGER fails the cast
		// with ClassCastException.
		if (count > 0) {
			if (policyConstraints.getComponentAt(0) instanceof CON_SPEC) {
				CON_SPEC type = (CON_SPEC) policyConstraints.getComponentAt(0);
				if (type.getAsnType().getTag() == 0) {
					requireExplicitPolicy = (BigInteger) ((INTEGER) type
							.getValue()).getValue();
				} else if (type.getAsnType().getTag() == 1) {
					inhibitPolicyMapping = (BigInteger) ((INTEGER) type
							.getValue()).getValue();
				}
			}
			// The second component is read only when the count is exactly two and its tag is 1. A
			// second tag 0, or any third component, is ignored.
			if (count == 2) {
				if (policyConstraints.getComponentAt(1) instanceof CON_SPEC) {
					CON_SPEC type = (CON_SPEC) policyConstraints.getComponentAt(1);
					if (type.getAsnType().getTag() == 1) {
						inhibitPolicyMapping = (BigInteger) ((INTEGER) type.getValue()).getValue();
					}
				}
			}
		}
    }

    public ASN1Object toASN1Object() throws CodingException
	 {
		// Fields are written in tag order. If both fields are null, the result is an empty
		// SEQUENCE, which the decode above reads back as two nulls.
		SEQUENCE seq = new SEQUENCE();
		if (requireExplicitPolicy != null) {
			seq.addComponent(new CON_SPEC(0,
					new INTEGER(requireExplicitPolicy), false));
		}
		if (inhibitPolicyMapping != null) {
			seq.addComponent(new CON_SPEC(1,
					new INTEGER(inhibitPolicyMapping), false));
		}
		return seq;
    }

    public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nrequireExplicityPolicy: ");
		if (requireExplicitPolicy != null) {
			buffer.append(requireExplicitPolicy.toString());
		} else {
			buffer.append("null");
		}
		buffer.append("\tinhibitPolicyMapping: ");
		if (inhibitPolicyMapping != null) {
			buffer.append(inhibitPolicyMapping.toString());
		} else {
			buffer.append("null");
		}
		return buffer.toString();
    }
}

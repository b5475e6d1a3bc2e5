/*
 * Reads one subtree: a GeneralName base, then an optional tag 0 minimum and an optional tag 1
 * maximum, both integers. It writes the subtree back in that layout, and toString prints the three
 * values.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class GeneralSubtree extends ParentStructure {
	private GeneralName base;

	private BigInteger minimum;

	private BigInteger maximum = null;

	public GeneralSubtree( ASN1Object obj ) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object seq) throws CodingException {
		int count = seq.countComponents();
		// Component 0 is always the base name. The minimum (default 0) and the maximum are
		// optional and identified by their tags.
		base = new GeneralName(seq.getComponentAt(0));
		// Resetting both bounds before the loop means a sequence holding only the base gives
		// minimum 0 and maximum null, even on a second decode call.
		minimum = BigInteger.ZERO;
		maximum = null;
		for (int i = 1; i < count; i++) {
			// Every component after the base is cast to CON_SPEC, so an untagged one throws
			// ClassCastException. Tags other than 0 and 1 are ignored.
			CON_SPEC con = (CON_SPEC) seq.getComponentAt(i);
			if (con.getAsnType().getTag() == 0) {
				minimum = (BigInteger) ((INTEGER) con.getValue()).getValue();
			} else if (con.getAsnType().getTag() == 1) {
				maximum = (BigInteger) ((INTEGER) con.getValue())
						.getValue();
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(base.toASN1Object());
		// The minimum is written even when it is zero. A subtree decoded without a minimum is
		// therefore encoded with an explicit tag 0 value of 0.
		seq
				.addComponent(new CON_SPEC(0, new INTEGER(minimum), false));
		if (maximum != null) {
			seq
					.addComponent(new CON_SPEC(1, new INTEGER(maximum), false));
		}
		return seq;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nbase: ");
		buffer.append(base.toString());
		buffer.append("\tminimum: ");
		buffer.append(minimum.toString());
		buffer.append("\tmaximum: ");
		if (maximum != null) {
			buffer.append(maximum.toString());
		} else {
			buffer.append("null");
		}
		return buffer.toString();
	}
}

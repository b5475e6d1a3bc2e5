/*
 * Keeps a list of object identifiers read from an ASN.1 sequence and writes them back as a
 * SEQUENCE in the same order. decode fills the list, toASN1Object rebuilds the sequence from it,
 * and toString prints every identifier on one line.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class AcceptablePolicySet extends ParentStructure {
	private Vector policies;

	public AcceptablePolicySet() {
		policies = new Vector();
	}

	public AcceptablePolicySet(ASN1Object cert) throws CodingException {
		policies = new Vector();
		decode(cert);
	}

	public void decode(ASN1Object seq) throws CodingException {
		int count = seq.countComponents();
		int i=0;
		while (i<count) {
			// decode appends and does not clear, so a second call adds to the earlier entries. A
			// component that is not an ObjectID fails the cast with ClassCastException, not
			// CodingException.
			policies.add((ObjectID)seq.getComponentAt(i));
			i++;
		}
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		Iterator iterator = policies.iterator();
		while (iterator.hasNext()) {
			ObjectID id = (ObjectID) iterator.next();
			seq.addComponent(id);
		}
		return seq;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nAcceptablePolicySet: ");
		Iterator iterator = policies.iterator();
		while (iterator.hasNext()) {
			ObjectID certPolicyId = (ObjectID) iterator.next();
			buffer.append("\tcertPolicyId: ");
			buffer.append(certPolicyId.toString());
		}
		return buffer.toString();
	}

}

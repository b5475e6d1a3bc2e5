/*
 * Holds a list of GeneralSubtree entries that must not be empty, both when decoding and when
 * encoding. Each component of the input sequence becomes one GeneralSubtree. toASN1Object encodes
 * them back in list order, and toString joins their text.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class GeneralSubtrees extends ParentStructure {
	private Vector subtrees;

	public GeneralSubtrees() {
		subtrees = new Vector();
	}

	public GeneralSubtrees( ASN1Object subtrees ) throws CodingException {
		this.subtrees = new Vector();
		decode(subtrees);
	}

	public void decode(ASN1Object seq) throws CodingException {
		int count = seq.countComponents();
		// An empty sequence is rejected with CodingException before any entry is built.
		if (count == 0) {
			throw new CodingException("No GeneralSubtree object in SEQUENCE.");
		} else {
			int i = 0;
			while (i < count) {
				// A malformed subtree throws out of the loop, and the entries already added stay
				// in the list.
				subtrees.add(new GeneralSubtree(seq.getComponentAt(i)));
				i++;
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		// The no-argument constructor leaves the list empty, so encoding throws until entries
		// exist.
		if ( subtrees.size() == 0 ) {
			throw new CodingException("No GeneralSubtree object in collection.");
		}
		SEQUENCE subtreesList = new SEQUENCE();
		Iterator iterator = subtrees.iterator();
		while ( iterator.hasNext() ) {
			GeneralSubtree subtree = (GeneralSubtree) iterator.next();
			subtreesList.addComponent( subtree.toASN1Object() );
		}
		return subtreesList;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nGeneralSubtrees: ");
		Iterator iterator = subtrees.iterator();
		while (iterator.hasNext()) {
			GeneralSubtree subtree = (GeneralSubtree) iterator.next();
			buffer.append(subtree.toString());
		}
		return buffer.toString();
	}
}

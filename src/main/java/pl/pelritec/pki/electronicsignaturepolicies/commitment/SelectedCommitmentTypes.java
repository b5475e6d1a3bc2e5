/*
 * Decodes and encodes a SEQUENCE whose elements are either ASN.1 NULL or a commitment type
 * SEQUENCE. Both kinds are kept in one list in input order, with null standing for NULL.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SelectedCommitmentTypes extends ParentStructure {
    /**
     * EMPTY is simply null, so NULL elements are stored as null entries, and encoding tests for
     * null to emit NULL again.
     */
    public static final Object EMPTY = null;
    private Vector commitmentTypes = null;

    public SelectedCommitmentTypes() {
        this.commitmentTypes = new Vector();
    }

    public SelectedCommitmentTypes(ASN1Object obj) throws CodingException {
        this.commitmentTypes = new Vector();
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        int count = obj.countComponents();
        if (count > 0) {
            for (int x = 0; x < count; x++) {
                // Elements that are neither NULL nor SEQUENCE are dropped. Example: {NULL,
                // SEQUENCE{oid}} becomes [null, CommitmentType] and encodes back to the same two
                // elements.
                if (obj.getComponentAt(x) instanceof NULL) {
                    this.commitmentTypes.add(EMPTY);
                    continue;
                }
                if (obj.getComponentAt(x) instanceof SEQUENCE) {
                    this.commitmentTypes.add(new CommitmentType(obj.getComponentAt(x)));
                }
            }
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        // List order is kept, and entries of any other class are skipped.
        for (Object commitmentType : this.commitmentTypes) {
            if (commitmentType == null) {
                seq.addComponent(new NULL());
                continue;
            }
            if (commitmentType instanceof CommitmentType) {
                seq.addComponent(((CommitmentType) commitmentType).toASN1Object());
            }
        }
        return (ASN1Object) seq;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\nSelectedCommitmentTypes: ");
        for (Object commitmentType : this.commitmentTypes) {
            if (commitmentType == null) {
                buffer.append("\nnull");
                continue;
            }
            if (commitmentType instanceof CommitmentType) {
                buffer.append("\n" + ((CommitmentType) commitmentType).toString());
            }
        }
        return buffer.toString();
    }
}

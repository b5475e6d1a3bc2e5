/*
 * Holds a list of commitment rules decoded from an ASN.1 SEQUENCE, one CommitmentRule per
 * component in input order, and encodes them back as a SEQUENCE in the same order.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CommitmentRules extends ParentStructure {
    private Vector commitmentRules = null;

    public CommitmentRules() {
        this.commitmentRules = new Vector();
    }

    public CommitmentRules(ASN1Object obj) throws CodingException {
        this.commitmentRules = new Vector();
        decode(obj);
    }

    /**
     * Returns the live Vector, so callers' additions appear in later encoding; toASN1Object casts
     * each element to CommitmentRule, so any other element fails there.
     */
    public Vector getCommitmentRules() {
        return this.commitmentRules;
    }

    /**
     * Appends to the existing list; an empty SEQUENCE adds nothing and later encodes as an empty
     * SEQUENCE.
     */
    public void decode(ASN1Object obj) throws CodingException {
        int count = obj.countComponents();
        for (int x = 0; x < count; x++) {
            this.commitmentRules.add(new CommitmentRule(obj.getComponentAt(x)));
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        for (CommitmentRule commitmentRule : (Vector<CommitmentRule>) this.commitmentRules) {
            seq.addComponent(commitmentRule.toASN1Object());
        }
        return (ASN1Object) seq;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\nCommitmentRules: ");
        for (CommitmentRule commitmentRule : (Vector<CommitmentRule>) this.commitmentRules) {
            buffer.append(commitmentRule.toString());
        }
        return buffer.toString();
    }
}

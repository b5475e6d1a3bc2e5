/*
 * Collects a list of object identifiers from the components of a SEQUENCE and writes them back as
 * a SEQUENCE in the same order. SignerRules and VerifierRules use it for their mandated attribute
 * lists.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CMSAttrs extends ParentStructure {
    private Vector objectIds = new Vector();

    public CMSAttrs() {
    }

    public CMSAttrs(ASN1Object aSN1Object) throws CodingException {
        decode(aSN1Object);
    }

    /**
     * Returns the internal Vector itself, so changes a caller makes to it show up in later
     * toASN1Object and toString output.
     */
    public Vector getObjectsIDs() {
        return objectIds;
    }

    /**
     * Each component must be an ObjectID or the cast throws ClassCastException. Entries are
     * appended without clearing, so a repeated decode piles them up.
     */
    public void decode(ASN1Object aSN1Object) throws CodingException {
        int size = aSN1Object.countComponents();

        for(int i=0; i<size; i++)
            objectIds.add((ObjectID)aSN1Object.getComponentAt(i));
    }

    public ASN1Object toASN1Object() {
        SEQUENCE sequence = new SEQUENCE();
        Iterator iterator = objectIds.iterator();
        while(iterator.hasNext())
            sequence.addComponent((ObjectID)iterator.next());
        return sequence;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\nCMSAttrs: ");

        Iterator iterator = objectIds.iterator();
        while(iterator.hasNext()) {
            stringBuffer.append("\tobject identifier: ");
            stringBuffer.append(((ObjectID)iterator.next()).toString());
        }

        return stringBuffer.toString();
    }
}

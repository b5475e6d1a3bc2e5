// Replacement of the absent toolkit class iaik.asn1.structures.PolicyInformation, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * PolicyInformation ::= SEQUENCE {
 *   policyIdentifier CertPolicyId, policyQualifiers SEQUENCE OF PolicyQualifierInfo OPTIONAL }
 */
public class PolicyInformation implements ASN1Type {

    private ObjectID policyIdentifier;

    private PolicyQualifierInfo[] policyQualifiers;

    public PolicyInformation() {
    }

    public PolicyInformation(ObjectID policyIdentifier, PolicyQualifierInfo[] policyQualifiers) {
        this.policyIdentifier = policyIdentifier;
        this.policyQualifiers = policyQualifiers;
    }

    public PolicyInformation(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 1 || !(obj.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("Invalid PolicyInformation");
        }
        policyIdentifier = (ObjectID) obj.getComponentAt(0);
        policyQualifiers = null;
        if (obj.countComponents() > 1) {
            ASN1Object seq = obj.getComponentAt(1);
            policyQualifiers = new PolicyQualifierInfo[seq.countComponents()];
            for (int i = 0; i < policyQualifiers.length; i++) {
                policyQualifiers[i] = new PolicyQualifierInfo(seq.getComponentAt(i));
            }
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(policyIdentifier);
        if (policyQualifiers != null && policyQualifiers.length > 0) {
            SEQUENCE q = new SEQUENCE();
            for (int i = 0; i < policyQualifiers.length; i++) {
                q.addComponent(policyQualifiers[i].toASN1Object());
            }
            seq.addComponent(q);
        }
        return seq;
    }

    public ObjectID getPolicyIdentifier() {
        return policyIdentifier;
    }

    /** Returns the qualifiers, or null if there are none. */
    public PolicyQualifierInfo[] getPolicyQualifiers() {
        return policyQualifiers;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(policyIdentifier == null ? "" : policyIdentifier.getID());
        if (policyQualifiers != null) {
            for (int i = 0; i < policyQualifiers.length; i++) {
                sb.append("\n  ").append(policyQualifiers[i]);
            }
        }
        return sb.toString();
    }
}

// Replacement of the absent toolkit class iaik.asn1.structures.PolicyQualifierInfo, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ConstructedType;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * A policy qualifier (RFC 5280):
 * <pre>
 * PolicyQualifierInfo ::= SEQUENCE { policyQualifierId OBJECT IDENTIFIER, qualifier ANY }
 * -- id-qt-cps:     qualifier is a CPSuri (IA5String)
 * -- id-qt-unotice: qualifier is a UserNotice
 * UserNotice ::= SEQUENCE { noticeRef NoticeReference OPTIONAL, explicitText DisplayText OPTIONAL }
 * NoticeReference ::= SEQUENCE { organization DisplayText, noticeNumbers SEQUENCE OF INTEGER }
 * </pre>
 */
public class PolicyQualifierInfo implements ASN1Type {

    private ObjectID policyQualifierId;

    private ASN1Object qualifier;

    public PolicyQualifierInfo() {
    }

    public PolicyQualifierInfo(ObjectID policyQualifierId, ASN1Object qualifier) {
        this.policyQualifierId = policyQualifierId;
        this.qualifier = qualifier;
    }

    public PolicyQualifierInfo(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 1 || !(obj.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("Invalid PolicyQualifierInfo");
        }
        policyQualifierId = (ObjectID) obj.getComponentAt(0);
        qualifier = (obj.countComponents() > 1) ? obj.getComponentAt(1) : null;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(policyQualifierId);
        if (qualifier != null) {
            seq.addComponent(qualifier);
        }
        return seq;
    }

    public ObjectID getPolicyQualifier() {
        return policyQualifierId;
    }

    public ASN1Object getQualifierValue() {
        return qualifier;
    }

    /** Returns the CPS URI of an id-qt-cps qualifier, else null. */
    public String getCPSuri() {
        if (ObjectID.id_pkix_cps.equals(policyQualifierId) && qualifier instanceof ASN1String) {
            return (String) qualifier.getValue();
        }
        return null;
    }

    private boolean isUserNotice() {
        return ObjectID.id_pkix_unotice.equals(policyQualifierId) && qualifier != null
            && qualifier.isConstructed() && !(qualifier instanceof ASN1String);
    }

    private ASN1Object noticeRef() {
        if (isUserNotice() && qualifier.countComponents() > 0
            && ((ConstructedType) qualifier).getComponentAt(0) instanceof SEQUENCE) {
            return ((ConstructedType) qualifier).getComponentAt(0);
        }
        return null;
    }

    /** Returns the organization (DisplayText) of the notice reference of a user notice, or null. */
    public ASN1Object getOrganization() {
        ASN1Object ref = noticeRef();
        return (ref != null && ref.countComponents() > 0) ? ((ConstructedType) ref).getComponentAt(0) : null;
    }

    /** Returns the notice numbers of the notice reference of a user notice, or null. */
    public int[] getNoticeNumbers() {
        ASN1Object ref = noticeRef();
        if (ref == null || ref.countComponents() < 2) {
            return null;
        }
        ASN1Object numbers = ((ConstructedType) ref).getComponentAt(1);
        int[] result = new int[numbers.countComponents()];
        for (int i = 0; i < result.length; i++) {
            ASN1Object n = ((ConstructedType) numbers).getComponentAt(i);
            result[i] = (n instanceof INTEGER) ? ((BigInteger) n.getValue()).intValue() : 0;
        }
        return result;
    }

    /** Returns the explicit text (DisplayText) of a user notice, or null. */
    public ASN1Object getExplicitText() {
        if (!isUserNotice()) {
            return null;
        }
        for (int i = 0; i < qualifier.countComponents(); i++) {
            ASN1Object c = ((ConstructedType) qualifier).getComponentAt(i);
            if (c instanceof ASN1String) {
                return c;
            }
        }
        return null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(policyQualifierId == null ? "" : policyQualifierId.getName());
        String cps = getCPSuri();
        if (cps != null) {
            sb.append(": ").append(cps);
        } else if (getExplicitText() != null) {
            sb.append(": ").append(getExplicitText().getValue());
        }
        return sb.toString();
    }
}

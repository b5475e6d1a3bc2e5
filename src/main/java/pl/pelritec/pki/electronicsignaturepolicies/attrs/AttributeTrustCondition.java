/*
 * Models the conditions for trusting attributes: a mandatory flag, how the attribute is certified,
 * and up to three optional tagged parts for trust trees, revocation requirements and attribute
 * constraints. decode reads the two leading components by position, then sorts the remaining
 * tagged components by tag. toASN1Object writes them back in the fixed order flag, mode, then tags
 * 0, 1 and 2. Each nested type decodes and encodes its own content.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 AttributeTrustCondition ::= SEQUENCE {
         attributeMandated BOOLEAN,
         howCertAttribute HowCertAttribute,
         attrCertificateTrustTrees [0] CertificateTrustTrees OPTIONAL,
         attrRevReq [1] CertRevReq OPTIONAL,
         attributeConstraints [2] AttributeConstraints OPTIONAL }
*/
public class AttributeTrustCondition extends ParentStructure {

    /**
     * A primitive, so it has no absent state and is always encoded.
     */
    private boolean attributeMandated;
    /**
     * Required part; decode always sets it, and toString and toASN1Object dereference it without a
     * null check.
     */
    private HowCertAttribute howCertAttribute;
    private CertificateTrustTrees attrCertificateTrustTrees = null;
    private CertRevReq attrRevReq = null;
    private AttributeConstraints attributeConstraints = null;


    public AttributeTrustCondition(ASN1Object atc) throws CodingException {
        decode(atc);
    }

    public void decode(ASN1Object atc) throws CodingException {
        // Component 0 must be a BOOLEAN whose value is a Boolean; any other type throws
        // ClassCastException rather than CodingException.
        attributeMandated = (Boolean) ((BOOLEAN) atc.getComponentAt(0)).getValue();

        howCertAttribute = new HowCertAttribute(atc.getComponentAt(1));

        int numberOfComponents = atc.countComponents();
        // Components from index 2 on are optional and may come in any order; each must be a
        // CON_SPEC. Tags other than 0 to 2 are ignored, and a repeated tag keeps the last value
        // decoded.
        if( numberOfComponents > 2 ) {
            for (int i = 2; i < numberOfComponents; i++) {
                CON_SPEC componentAt = (CON_SPEC)atc.getComponentAt(i);
                if(componentAt.getAsnType().getTag() == 0)
                    attrCertificateTrustTrees = new CertificateTrustTrees((ASN1Object)componentAt.getValue());
                else if(componentAt.getAsnType().getTag() == 1)
                    attrRevReq = new CertRevReq((ASN1Object)componentAt.getValue());
                else if(componentAt.getAsnType().getTag() == 2)
                    attributeConstraints = new AttributeConstraints((ASN1Object)componentAt.getValue());
            }
        }
    }

    /**
     * Each optional part is tagged explicitly through the false flag, matching how decode unwraps
     * it with getValue.
     */
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE atc = new SEQUENCE();

        atc.addComponent(new BOOLEAN(attributeMandated));
        atc.addComponent(howCertAttribute.toASN1Object());

        if( attrCertificateTrustTrees != null )
            atc.addComponent(new CON_SPEC(0, attrCertificateTrustTrees.toASN1Object(), false));
        if( attrRevReq != null )
            atc.addComponent(new CON_SPEC(1, attrRevReq.toASN1Object(), false));
        if( attributeConstraints != null )
            atc.addComponent(new CON_SPEC(2, attributeConstraints.toASN1Object(), false));

        return atc;
    }

    /**
     * Absent optional parts print as the word null, so every label is always followed by a value.
     */
    public String toString() {
       StringBuffer buffer = new StringBuffer();

       buffer.append("\nattributeMandated: ");
       buffer.append( attributeMandated );

       buffer.append("\nhowCertAttribute: ");
       buffer.append( howCertAttribute.toString() );

       buffer.append("\nattrCertificateTrustTrees: ");
       if( attrCertificateTrustTrees != null )
           buffer.append( attrCertificateTrustTrees.toString() );
       else
           buffer.append( "null");

       buffer.append("\tattrRevReq: ");
       if( attrRevReq != null )
           buffer.append( attrRevReq.toString() );
       else
           buffer.append( "null");

       buffer.append("\tattributeConstraints: ");
       if( attributeConstraints != null )
           buffer.append( attributeConstraints.toString() );
       else
           buffer.append("null");

       return buffer.toString();
    }
}

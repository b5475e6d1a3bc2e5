/*
 * Holds the ENUMERATED that says how an attribute is certified as a plain int, where 0, 1 and 2
 * follow the ASN.1 comment above; decode reads it and toASN1Object writes a new ENUMERATED with
 * the same number.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 HowCertAttribute ::= ENUMERATED {
         claimedAttribute (0),
         certifiedAttribute (1),
         signedAssertion (2) }
*/
public class HowCertAttribute extends ParentStructure {
    private int mode;

    public HowCertAttribute(ASN1Object HowCertAttribute) throws CodingException {
        decode(HowCertAttribute);
    }

    public void decode(ASN1Object HowCertAttribute) throws CodingException {
        // The input must be an ENUMERATED whose value is an Integer, otherwise the cast throws;
        // the number is not checked against 0 to 2.
        mode = (Integer) ((ENUMERATED)HowCertAttribute).getValue();
    }

    public ASN1Object toASN1Object() {
        return new ENUMERATED(mode);
    }

     public String toString() {
       StringBuffer buffer = new StringBuffer();

       buffer.append("\nhowCertAttribute: ");
       buffer.append( mode );

       return buffer.toString();
    }
}

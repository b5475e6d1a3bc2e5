// Replacement of the absent toolkit class iaik.asn1.ASN1Type, written from its callers in this tree.
package iaik.asn1;

/**
 * A structure that can be built from and converted to an {@link ASN1Object}.
 */
public interface ASN1Type {

    void decode(ASN1Object obj) throws CodingException;

    ASN1Object toASN1Object() throws CodingException;
}

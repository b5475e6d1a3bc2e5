package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.utils.Util;

import java.util.Arrays;

/**
 * The EntityIdentifier type of RFC 2634 (section 4.2), naming a mail list.
 *
 * <pre>
 * EntityIdentifier ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   subjectKeyIdentifier SubjectKeyIdentifier }
 * </pre>
 * The identifier is kept in its ASN.1 form; two identifiers are equal if their DER encodings are.
 */
public class EntityIdentifier implements ASN1Type {

  private ASN1Object identifier;
  private byte[] encoding;


  public void decode(ASN1Object obj) throws CodingException {
    // issuerAndSerialNumber is a SEQUENCE, subjectKeyIdentifier an OCTET STRING
    if (obj == null || !(obj.isA(ASN.SEQUENCE) || obj.isA(ASN.OCTET_STRING))) {
      throw new CodingException("Invalid EntityIdentifier encoding!");
    }
    if (obj.isA(ASN.SEQUENCE) && obj.countComponents() != 2) {
      throw new CodingException("Invalid IssuerAndSerialNumber in EntityIdentifier!");
    }
    identifier = obj;
    encoding = DerCoder.encode(obj);
  }


  public ASN1Object toASN1Object() {
    return identifier;
  }


  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof EntityIdentifier)) {
      return false;
    }
    return Arrays.equals(encoding, ((EntityIdentifier)obj).encoding);
  }


  public int hashCode() {
    return Util.calculateHashCode(encoding);
  }


  public String toString() {
    if (identifier.isA(ASN.OCTET_STRING)) {
      return "subjectKeyIdentifier: " + Util.toString((byte[])identifier.getValue());
    }
    return "issuerAndSerialNumber: " + identifier;
  }


  /**
   * Creates an EntityIdentifier from its ASN.1 encoding.
   */
  public EntityIdentifier(ASN1Object obj) throws CodingException {
    decode(obj);
  }
}

/*
 * Declares ASN.1-encodable recipient and originator identifiers that RecipientInfo classes match
 * with equals and tell apart by a numeric type code.
 */
package iaik.cms;

import iaik.asn1.ASN1Type;

public interface KeyIdentifier extends ASN1Type {

  public String toString();
  
  public int hashCode();
  
  public String getKeyIdTypeName();
  
  /**
   * Callers branch on this code: 0 IssuerAndSerialNumber, 1 SubjectKeyID, 2
   * RecipientKeyIdentifier, 4 originator public key.
   */
  public int getKeyIdType();

  public boolean equals (Object o);
}

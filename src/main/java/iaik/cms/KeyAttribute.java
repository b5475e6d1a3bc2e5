package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * Base for key attributes that encode to ASN.1, decode from it and compare by value.
 */
public abstract class KeyAttribute {

  /**
   * Get an ASN.1 representation of this KeyAttribute.
   * 
   * @return The ASN.1 representation of this KeyAttribute.
   */
  public abstract ASN1Object toASN1Object ();
  
  /**
  Returns whether the given Object equals this KeyAttribute.
  * @param o the Object to compare with
  * @return <code>true</code> if the given Object equals this KeyAttribute
  */
  @Override
  public abstract boolean equals(Object o);
  
  
  /**
   * Decodes the ASN1Object into a KeyAttribute.
   * @param keyAttribute the ASN1Object to decode
   * @exception CodingException if the ASN1Object cannot be decoded
   */
  public abstract void decode(ASN1Object keyAttribute) throws CodingException;
}

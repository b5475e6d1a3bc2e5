package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

/**
 * Wraps one originator identifier and maps it to the CMS choice encoding: IssuerAndSerialNumber
 * untagged, SubjectKeyID under tag 0, OriginatorPublicKey under tag 1.
 */
class OriginatorIdentifierOrKey
  implements KeyIdentifier
{
  /** Null constructor needed to create new instances.
    */
  public OriginatorIdentifierOrKey()
  {
  }

  /** Construct an OriginatorIdentifierOrKey.
    * Note that only IssuerAndSerialNumber, SubjectKeyID or OriginatorPublicKey may be used.
    * 
    * @param originatorIdentifier The originator identifier.
    * @exception java.lang.IllegalArgumentException is thrown when an invalid originator identifier is used.
    */
  public OriginatorIdentifierOrKey(KeyIdentifier originatorIdentifier)
  {
    // A null argument fails here with a NullPointerException before any type check.
    int identifierType = originatorIdentifier.getKeyIdType();
    // 0: IssuerAndSerialNumber, 1: SubjectKeyID, 4: OriginatorPublicKey
    if ((identifierType != 0) &&
        (identifierType != 1) &&
        (identifierType != 4))
    {
      throw new IllegalArgumentException("Invalid originatorIdentifier! Expected IssuerAndSerialNumber, SubjectKeyID, or OriginatorPublicKey");
    }

    // Only types 0, 1 and 4 reach this point, which is what lets toASN1Object treat every non-0,
    // non-1 type as tag 1.
    this.originatorIdentifier = originatorIdentifier;
  }

  /** Construct an OriginatorIdentifierOrKey from its ASN.1 encoding.
    * Note that only IssuerAndSerialNumber, SubjectKeyID or OriginatorPublicKey may be used.
    * @param originatorInfo The DER encoded originatorInfo.
    * @param securityProvider The security provider used when decoding an OriginatorPublicKey.
    * @exception CodingException The encoded byte array is not correctedly encoded.
    */
  public OriginatorIdentifierOrKey(ASN1Object originatorInfo, SecurityProvider securityProvider)
    throws CodingException
  {
    // Must be set before decode, since decoding an OriginatorPublicKey reads this field.
    this.securityProvider = securityProvider;
    decode(originatorInfo);
  }

  /** Get the type of this KeyIdentifier.
    * @return the type identifier of this KeyIdentifier.
    */
  public int getKeyIdType()
  {
    // Delegates without a check, so an instance made by the null constructor and never decoded
    // throws a NullPointerException.
    return originatorIdentifier.getKeyIdType();
  }

  /** Get a human readable name of the type of this KeyIdentifier.
    * @return the name of this KeyIdentifier.
    */
  public String getKeyIdTypeName()
  {
    return originatorIdentifier.getKeyIdTypeName();
  }
  /** Get the originator identifier represented by this ASN.1 object.
    * @return the originator identifier represented by this sequence.
    */
  public KeyIdentifier getOriginatorIdentifier()
  {
    return originatorIdentifier;
  }

  public int hashCode()
  {
    return originatorIdentifier.hashCode();
  }

  public boolean equals(Object otherObject)
  {
    if (this == otherObject)
    {
      return true;
    }

    if (!(otherObject instanceof OriginatorIdentifierOrKey))
    {
      return false;
    }

    OriginatorIdentifierOrKey other = (OriginatorIdentifierOrKey)otherObject;

    // Compared first so that identifiers of different kinds never reach the wrapped equals.
    if (getKeyIdType() != other.getKeyIdType())
    {
      return false;
    }

    return originatorIdentifier.equals(other.getOriginatorIdentifier());
  }

  /** Get a String representation of this OriginatorIdentifierOrKey.
    * @return a String describing this object.
    */
  public String toString()
  {
    StringBuffer result = new StringBuffer(String.valueOf(getKeyIdTypeName()));
    result.append(": ");
    result.append(originatorIdentifier.toString());
    return result.toString();
  }

  /** Get this OriginatorIdentifierOrKey as ASN.1 object.
    * @return a ASN.1 object representing this OriginatorIdentifierOrKey (CMS ASN.1 structure OriginatorIdentifierOrKey.
    * @exception CodingException Thrown if any encoding problem occurs.
    */
  public ASN1Object toASN1Object() throws CodingException
  {
    // Type 0 is the untagged choice; the other two are wrapped in explicit context tags.
    if (originatorIdentifier.getKeyIdType() == 0)
    {
      return originatorIdentifier.toASN1Object();
    }
    else if (originatorIdentifier.getKeyIdType() == 1)
    {
      return new CON_SPEC(0, originatorIdentifier.toASN1Object(), true);
    }
    else
    {
      // Reached for type 4 only, given the constructor check.
      return new CON_SPEC(1, originatorIdentifier.toASN1Object(), true);
    }

  }

  /** Fill data from DER encoded object.
    * @param asn1Object The ASN.1 encoded OriginatorIdentifierorKey.
    * @exception CodingException if object decoding fails.
    */
  public void decode(ASN1Object asn1Object)
    throws CodingException
  {
    // An untagged value can only be IssuerAndSerialNumber; tagged values pick the choice by tag
    // number.
    if (!asn1Object.isA(ASN.CON_SPEC))
    {
      originatorIdentifier = new IssuerAndSerialNumber(asn1Object);
    }
    else
    {
      CON_SPEC taggedObject = (CON_SPEC)asn1Object;
      int tag = taggedObject.getAsnType().getTag();
      // The tagged content is read as an implicitly tagged OCTET STRING (tag 0) or SEQUENCE before its value is taken.
      taggedObject.forceImplicitlyTagged((tag == 0) ? ASN.OCTET_STRING : ASN.SEQUENCE);
      if (tag == 0)
      {
        originatorIdentifier = new SubjectKeyID((ASN1Object)taggedObject.getValue());
      }
      else if (tag == 1)
      {
        originatorIdentifier = new OriginatorPublicKey((ASN1Object)taggedObject.getValue(), securityProvider);
      }

      else
      {
        // Tags other than 0 and 1 are rejected rather than mapped to a default.
        throw new CodingException("Invalid tag (" + tag + ") in OriginatorIdentifierOrKey engoding!");
      }
    }
  }

  private SecurityProvider securityProvider;

  private KeyIdentifier originatorIdentifier;

  /** Are we running in debug mode?
    */
  private static boolean debugMode = DebugCMS.getDebugMode() && OriginatorIdentifierOrKey.debugMode;

}

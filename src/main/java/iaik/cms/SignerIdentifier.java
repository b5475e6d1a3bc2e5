package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * Wraps a signer identifier as the CMS choice: IssuerAndSerialNumber untagged,
 * RecipientKeyIdentifier under context tag 0.
 */
class SignerIdentifier
  implements CertificateIdentifier
{
  /** Null constructor needed to create new instances.
    */
  public SignerIdentifier()
  {
  }

  /** Construct an SignerIdentifier.
    * Note that only RecipientKeyIdentifier or IssuerAndSerialNumber may be used.
    * @param signerIdentifier The signer identifier.
    * @exception java.lang.IllegalArgumentException is thrown when an invalid signer identifier is used.
    */
  public SignerIdentifier(CertificateIdentifier signerIdentifier)
  {
    // A null argument fails here with a NullPointerException.
    int identifierType = signerIdentifier.getKeyIdType();
    // 0: IssuerAndSerialNumber, 2: RecipientKeyIdentifier
    if ((identifierType != 0) &&
        (identifierType != 2))
    {
      throw new IllegalArgumentException("Invalid signerIdentifier! Expected RecipientKeyIdentifier or IssuerAndSerialNumber!");
    }

    // Only types 0 and 2 are stored, so toASN1Object can tag every non-0 type with 0.
    this.certificateIdentifier = signerIdentifier;
  }

  /** Construct an SignerIdentifier from its ASN.1 encoding.
    * Note that only IssuerAndSerialNumber or RecipientKeyIdentifier may be used.
    * @param signerIdentifier The DER encoded signerIdentifier.
    * @exception CodingException The encoded byte array is not correctedly encoded.
    */
  public SignerIdentifier(ASN1Object signerIdentifier)
    throws CodingException
  {
    decode(signerIdentifier);
  }

  // inherit javadoc from iaik.cms.CertificateIdentifier.
  public int getKeyIdType()
  {
    return certificateIdentifier.getKeyIdType();
  }

  // inherit javadoc from iaik.cms.CertificateIdentifier.
  public String getKeyIdTypeName()
  {
    return certificateIdentifier.getKeyIdTypeName();
  }

  /** Get the wrapped certificate identifier.
    * @return the wrapped certificate identifier.
    */
  public CertificateIdentifier getCertificateIdentifier()
  {
    return certificateIdentifier;
  }

  public int hashCode()
  {
    return certificateIdentifier.hashCode();
  }

  public boolean equals(Object otherObject)
  {
    if (this == otherObject)
    {
      return true;
    }

    if (!(otherObject instanceof SignerIdentifier))
    {
      return false;
    }

    SignerIdentifier other = (SignerIdentifier)otherObject;

    // Different identifier kinds are never equal, even if their wrapped objects might compare
    // equal.
    if (getKeyIdType() != other.getKeyIdType())
    {
      return false;
    }

    return certificateIdentifier.equals(other.getCertificateIdentifier());
  }

  // inherit javadoc from iaik.cms.CertificateIdentifier.
  public boolean identifiesCert(X509Certificate cert)
  {
    return certificateIdentifier.identifiesCert(cert);
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer(String.valueOf(getKeyIdTypeName()));
    result.append(": ");
    result.append(certificateIdentifier.toString());
    return result.toString();
  }

  /** Get this SignerIdentifier as ASN.1 object.
    * @return a ASN.1 object representing this SignerIdentifier (CMS ASN.1 structure SignerIdentifier.
    */
  public ASN1Object toASN1Object()
  {
    ASN1Object result = null;
    try
    {
      result = certificateIdentifier.toASN1Object();
    }
    catch (CodingException ce)
    {
      // Encoding failure is turned into an unchecked error, so callers need no CodingException
      // handling.
      throw new InternalErrorException("Error encoding certificate identifier: " + ce.getMessage(), ce);
    }

    if (certificateIdentifier.getKeyIdType() == 0)
    {
      return result;
    }
    else
    {
      return new CON_SPEC(0, result, true);
    }
  }

  /** Fill data from DER encoded object.
    * @param asn1Object The ASN.1 encoded keyAgreeRecipientIdentifier.
    * @exception CodingException if object decoding fails.
    */
  public void decode(ASN1Object asn1Object)
  throws CodingException
  {
    // An untagged value is taken as IssuerAndSerialNumber; any tagged value is taken as
    // RecipientKeyIdentifier whatever its tag number.
    if (!asn1Object.isA(ASN.CON_SPEC))
    {
      certificateIdentifier = new IssuerAndSerialNumber(asn1Object);
      if (certificateIdentifier == null)
      {
        throw new CodingException("Cannot create KeyAgreeRecipientIdentifier. Missing IssuerAndSerialNumber!");
      }
    }
    else
    {
      CON_SPEC taggedObject = (CON_SPEC)asn1Object;
      // The tagged content is read as an implicitly tagged SEQUENCE.
      taggedObject.forceImplicitlyTagged(ASN.SEQUENCE);
      certificateIdentifier = new RecipientKeyIdentifier((ASN1Object)taggedObject.getValue());
      if (certificateIdentifier == null)
      {
        throw new CodingException("Cannot create KeyAgreeRecipientIdentifier. Missing RecipientKeyIdentifier!");
      }
    }
  }

  /** The wrapped certificateIdentifier.
    */
  private CertificateIdentifier certificateIdentifier;
}

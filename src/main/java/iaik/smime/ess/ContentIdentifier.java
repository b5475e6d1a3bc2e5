package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.PublicKey;
import java.util.Date;

/**
 * Value of the content identifier attribute: an opaque byte string, encoded as a single OCTET
 * STRING.
 */
public class ContentIdentifier
  extends ESSAttributeValue
{

  static Class contentIdentifierClass;

  private byte[] identifier;

  /**
   * Reads its own still-false field, so debug always ends up false.
   */
  private static boolean debug = DebugCMS.getDebugMode() && ContentIdentifier.debug;

  public static final ObjectID oid = ObjectID.contentIdentifier;

  static
  {
    Attribute.register(oid, contentIdentifierClass != null ? contentIdentifierClass : (contentIdentifierClass =
      classForName("iaik.smime.ess.ContentIdentifier")));
  }
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  public String toString()
  {
    StringBuffer s = new StringBuffer();

    s.append(Util.toString(identifier));

    return s.toString();
  }


  /**
   * Returns an ASN.1 represenatation of this ContentIdentifier.
   * Currently this method only encodes the identifier value into an ASN.1
   * Octet String. The algorithm used to create this given identifier,
   * is not encoded.<p>
   * @throws NullPointerException if the identifier value has
   * not been set before.
   */
  public ASN1Object toASN1Object()
  {
    if (identifier == null)
      throw new NullPointerException("Identifier must not be null!");

    return new OCTET_STRING(identifier);
  }


  // identifier = originator bytes || DER encoded GeneralizedTime || random bytes
  private static byte[] computeIdentifier(byte[] originatorBytes, Date creationTime,
      byte[] randomNumber, SecurityProvider provider)
  {
    if (creationTime == null)
      creationTime = new Date();

    if (randomNumber == null)
    {
      // Only looks up the default provider when random bytes must be generated.
      if (provider == null)
        provider = SecurityProvider.getSecurityProvider();
      randomNumber = new byte[16];
      provider.getSecureRandom().nextBytes(randomNumber);
    }


    ChoiceOfTime time = new ChoiceOfTime(creationTime);
    // Forces GeneralizedTime rather than whatever ChoiceOfTime would pick, so the encoded time
    // bytes do not depend on the year.
    time.setEncodingType(ASN.GeneralizedTime);

    byte[] encodedTime = DerCoder.encode(time.toASN1Object());
    byte[] buffer = new byte[originatorBytes.length +encodedTime.length + randomNumber.length];
    System.arraycopy(originatorBytes,0,buffer,0,originatorBytes.length);
    System.arraycopy(encodedTime,0,buffer,originatorBytes.length,encodedTime.length);
    System.arraycopy(randomNumber,0,buffer,originatorBytes.length+encodedTime.length,randomNumber.length);

    return buffer;
  }


  public int hashCode()
  {
    // Hashes the bytes, not the array reference, so it stays consistent with the content
    // comparison in equals.
    return Util.calculateHashCode(identifier);
  }


  public ObjectID getAttributeType()
  {
    return oid;
  }


  /**
   * Returns the content identifier value contained in this ContentIdentifier.
   */
  public byte[] get()
  {
    // Returns the internal array itself, so changes by the caller alter this identifier.
    return identifier;
  }


  public boolean equals(Object obj)
  {
    if (this==obj)
      return true;
    if (!(obj instanceof ContentIdentifier))
      return false;
    ContentIdentifier otherIdentifier = (ContentIdentifier)obj;

    // Two unset identifiers compare equal. Exactly one unset makes them unequal.
    if ((identifier== null ) || (otherIdentifier.identifier==null))
    {
      if (!(identifier== null && otherIdentifier.identifier==null))
        return false;
      return true;
    }
    return CryptoUtils.equalsBlock(identifier, otherIdentifier.identifier);
  }


  public void decode(ASN1Object structure)
  {
    // Takes the OCTET STRING content directly, with no check that the structure is an OCTET
    // STRING.
    identifier = (byte[])structure.getValue();
  }


  /**
   * Creates a new ContentIdentifier with the given <code>identifierValue</code>.
   *
   * @param identifierValue  the content identifier value.
   */
  public ContentIdentifier(byte[] identifierValue)
  {
    this();

    if (identifierValue == null)
      throw new IllegalArgumentException("Cannot create ContentIdentifier. "+
          "Missing identifier value!");
    // Keeps the caller's array without copying.
    this.identifier = identifierValue;
  }


  /**
   * Creates a new ContentIdentifier with the given <code>identifierPublicKey</code>.
   *
   * @param identifierPublicKey  the public key of the originator.
   * @param creationTime  the originator creation time; may be null for the current time.
   * @param randomBytes  the random bytes; may be null to generate 16 random bytes.
   */
  public ContentIdentifier(PublicKey identifierPublicKey, Date creationTime,
                         byte[] randomBytes)
  {
    this();

    // The originator part is the public key's encoding. A null key throws NullPointerException.
    identifier = computeIdentifier(identifierPublicKey.getEncoded(),
                            creationTime, randomBytes, null);
  }


  /**
   * Creates a new ContentIdentifier with the given <code>identifierPublicKey</code>.
   *
   * @param identifierPublicKey  the public key of the originator.
   * @param provider the provider that shall be used to generate the
   *                 random bytes; may be <code>null</code> for the default
   *                 cms security provider.
   */
  public ContentIdentifier(PublicKey identifierPublicKey, SecurityProvider provider)
  {
    this();

    identifier = computeIdentifier(identifierPublicKey.getEncoded(),
                            null, null, provider);
  }


  /**
   * Creates a new ContentIdentifier with the given <code>identifierPublicKey</code>.
   *
   * @param identifierPublicKey  the public key of the originator.
   */
  public ContentIdentifier(PublicKey identifierPublicKey)
  {
    this(identifierPublicKey, null, null);
  }


  /**
   * Creates a new ContentIdentifier with the given name of originator.
   *
   * @param originator  the name of the originator.
   * @param creationTime  the originator creation time; may be null for the current time.
   * @param randomBytes  the random bytes; may be null to generate 16 random bytes.
   *
   * @exception  CodingException
   *             If <code>originator</code> cannot be encoded.
   */
  public ContentIdentifier(Name originator,
      Date creationTime, byte[] randomBytes)
    throws CodingException
  {
    this();
    identifier = computeIdentifier(
      DerCoder.encode(originator.toASN1Object()),
      creationTime, randomBytes, null);
  }


  /**
   * Creates a new ContentIdentifier with the given name of originator.
   *
   * @param originator  the name of the originator.
   * @param provider the provider that shall be used to generate the
   *                 random bytes; may be <code>null</code> for the default
   *                 cms security provider.
   *
   * @exception  CodingException
   *             If <code>originator</code> cannot be encoded.
   */
  public ContentIdentifier(Name originator, SecurityProvider provider)
    throws CodingException
  {
    this();
    identifier = computeIdentifier(
      DerCoder.encode(originator.toASN1Object()),
      null, null, provider);
  }


  /**
   * Creates a new ContentIdentifier with the given name of originator.
   *
   * @param originator  the name of the originator.
   *
   * @exception  CodingException
   *             If <code>originator</code> cannot be encoded.
   */
  public ContentIdentifier(Name originator)
    throws CodingException
  {
    // Null time and null random bytes mean the current time and 16 fresh random bytes from the
    // default provider.
    this(originator, null, null);
  }


  /**
   * Creates a new ContentIdentifier with the given name of originator.
   *
   * @param originator  the name of the originator.
   * @param creationTime  the originator creation time; may be null for the current time.
   * @param randomBytes  the random bytes; may be null to generate 16 random bytes.
   *
   * @exception  CodingException
   *             If <code>originator</code> cannot be encoded.
   */
  public ContentIdentifier(GeneralNames originator,
      Date creationTime, byte[] randomBytes)
    throws CodingException
  {
    this();
    identifier = computeIdentifier(
      DerCoder.encode(originator.toASN1Object()),
      creationTime, randomBytes, null);
  }


  /**
   * Creates a new ContentIdentifier with the given name of originator.
   *
   * @param originator  the name of the originator.
   * @param provider the provider that shall be used to generate the
   *                 random bytes; may be <code>null</code> for the default
   *                 cms security provider.
   *
   * @exception  CodingException
   *             If <code>originator</code> cannot be encoded.
   */
  public ContentIdentifier(GeneralNames originator, SecurityProvider provider)
    throws CodingException
  {
    this();
    identifier = computeIdentifier(
      DerCoder.encode(originator.toASN1Object()),
      null, null, provider);
  }


  /**
   * Creates a new ContentIdentifier with the given name of originator.
   *
   * @param originator  the name of the originator.
   *
   * @exception  CodingException
   *             If <code>originator</code> cannot be encoded.
   */
  public ContentIdentifier(GeneralNames originator)
    throws CodingException
  {
    this(originator, null);
  }


  public ContentIdentifier(ASN1Object asn)
  {
    this();
    decode(asn);
  }


  public ContentIdentifier()
  {
  }

}

package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * Value of the content reference attribute: content type, signed content identifier and originator
 * signature value, always encoded in that order as a SEQUENCE.
 */
public class ContentReference
  extends ESSAttributeValue
{
  static Class contentReferenceClass;

  private ObjectID contentType;

  private ContentIdentifier signedContentIdentifier;

  private byte[] originatorSignatureValue;

  private static boolean debug = DebugCMS.getDebugMode() && ContentReference.debug;

  public static final ObjectID oid = ObjectID.contentReference;

  static
  {
    Attribute.register(oid, contentReferenceClass != null ? contentReferenceClass : (contentReferenceClass =
      classForName("iaik.smime.ess.ContentReference")));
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

    // Assumes all fields are set; a default-constructed instance throws here.
    s.append("contentType: " + contentType.getName() + "\n");
    s.append("signedContentIdentifier: " + signedContentIdentifier + "\n");
    s.append("originatorSignatureValue: " +
        Util.toString(originatorSignatureValue));

    return s.toString();
  }


  public ASN1Object toASN1Object()
  {
    ConstructedType asn = new SEQUENCE();

    asn.addComponent(contentType);
    asn.addComponent(signedContentIdentifier.toASN1Object());
    asn.addComponent(new OCTET_STRING(originatorSignatureValue));

    return asn;
  }


  public int hashCode()
  {
    // Only the identifier is hashed. Equal references always have equal identifiers, so this stays
    // consistent with equals.
    return signedContentIdentifier.hashCode();
  }


  /**
   * Gets the value of the signedContentIdentifier attribute of these ContentReference.
   */
  public ContentIdentifier getSignedContentIdentifier()
  {
    return signedContentIdentifier;
  }


  /**
   * Gets the value of the originatorSignatureValue attribute of these ContentReference.
   */
  public byte[] getOriginatorSignatureValue()
  {
    return originatorSignatureValue;
  }


  /**
   * Gets the value of the contentType attribute of these ContentReference.
   */
  public ObjectID getContentType()
  {
    return contentType;
  }


  public ObjectID getAttributeType()
  {
    return oid;
  }


  public boolean equals(Object obj)
  {
    if (this==obj)
      return true;
    if (!(obj instanceof ContentReference))
      return false;
    ContentReference otherReference = (ContentReference)obj;

    // contentType relation:
    if ((contentType== null ) || (otherReference.contentType==null))
    {
      if (!(contentType== null && otherReference.contentType==null))
        return false;
    }
    else
    {
      if (!contentType.equals(otherReference.contentType))
        return false;
    }

    // signedContentIdentifier relation:
    if ((signedContentIdentifier == null) || (otherReference.signedContentIdentifier == null))
    {
      if (!(signedContentIdentifier == null && otherReference.signedContentIdentifier == null))
        return false;
    }
    else
    {
      if (!signedContentIdentifier.equals(otherReference.signedContentIdentifier))
        return false;
    }

    // originatorSignatureValue relation:
    if ((originatorSignatureValue == null) || (otherReference.originatorSignatureValue == null))
    {
      if (!(originatorSignatureValue == null && otherReference.originatorSignatureValue == null))
        return false;
    }
    else
    {
      // The signature is the last field, so its byte comparison decides the result directly.
      return CryptoUtils.equalsBlock( originatorSignatureValue,
          otherReference.originatorSignatureValue);
    }
    // all compared and found equal:
    return true;
  }


  /**
   * Expects exactly the three components in encoding order. Extra components are ignored and
   * missing ones throw.
   */
  public void decode(ASN1Object structure) throws CodingException
  {
    contentType=(ObjectID)structure.getComponentAt(0);
    signedContentIdentifier = new ContentIdentifier(structure.getComponentAt(1));
    originatorSignatureValue=(byte[])structure.getComponentAt(2).getValue();
  }


  /**
   * All non-optional values are required to set this ContentReference.
   *
   * @param contentType  The value of the contentType attribute of these
   * ContentReference. This parameter is required.
   * @param signedContentIdentifier  The value of the signedContentIdentifier
   *   attribute of these ContentReference. This parameter is required.
   * @param originatorSignatureValue  The value of the originatorSignatureValue
   *   attribute of these ContentReference. This parameter is required.
   */
  public ContentReference(ObjectID contentType,
      ContentIdentifier signedContentIdentifier,
      byte[] originatorSignatureValue)
  {
    this();

    if (contentType == null)
      throw new IllegalArgumentException("Cannot create ContentReference. "+
          "Missing content type!");

    if (signedContentIdentifier == null)
      throw new IllegalArgumentException("Cannot create ContentReference. "+
          "Missing signed content identifier!");

    // The originator signature value is required as well.
    if (originatorSignatureValue == null)
      throw new IllegalArgumentException("Cannot create ContentReference. "+
          "Missing originator signature value!");

    this.contentType = contentType;
    this.signedContentIdentifier = signedContentIdentifier;
    this.originatorSignatureValue = originatorSignatureValue;
  }


  public ContentReference(ASN1Object asn) throws CodingException
  {
    this();
    decode(asn);
  }


  public ContentReference()
  {
  }


}

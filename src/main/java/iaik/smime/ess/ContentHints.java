/*
 * Holds a content type object identifier and an optional UTF-8 description, and converts them to
 * and from an ASN.1 SEQUENCE in which the description, when present, comes first. Loading the
 * class registers it with Attribute under oid, so attribute values of that type map to this class.
 * Instances are built either from a content type or through decode, which reads the same layout
 * that toASN1Object writes.
 */
package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;

public class ContentHints
  extends ESSAttributeValue
{
  static Class contentHintClass;

  private ObjectID contentType;

  private UTF8String contentDescription; // optional

  private static boolean debug;

  public static final ObjectID oid = ObjectID.contentHint;


  /**
   * Maps oid to this class in the Attribute registry; the class object is resolved by name and
   * cached in contentHintClass.
   */
  static
  {
    debug = DebugCMS.getDebugMode() && debug;
    Attribute.register(oid, contentHintClass != null ? contentHintClass : (contentHintClass =
      classForName("iaik.smime.ess.ContentHints")));
  }


  /**
   * Turns a missing class into NoClassDefFoundError, which is unchecked, so the static initializer
   * needs no checked exception handling.
   */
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

    if (contentDescription != null)
      s.append("contentDescription: " +
        contentDescription.getValue() + "\n");
    s.append("contentType: " + contentType.getName());

    return s.toString();
  }


  public ASN1Object toASN1Object()
  {
    // The description is added before the type because decode treats a two-component sequence as
    // description first, then type.
    ConstructedType asn = new SEQUENCE();

    if (contentDescription != null)
      asn.addComponent(contentDescription);
    asn.addComponent(contentType);

    return asn;
  }


  /**
   * You may set the content description, or pass <code>null</code>
   * to remove it from this ContentHints.
   */
  public void setContentDescription(String contentDescription)
  {
    if (contentDescription != null)
      this.contentDescription = new UTF8String(contentDescription);
    else
      this.contentDescription = null;
  }


  /**
   * Only contentType feeds the hash, which stays consistent with equals because equals also
   * requires equal types.
   */
  public int hashCode()
  {
    return contentType.hashCode();
  }


  /**
   * Gets the value of the contentType attribute of these ContentHints.
   */
  public ObjectID getContentType()
  {
    return contentType;
  }


  /**
   * Gets the value of the contentDescription attribute of these ContentHints.
   * @return The content description as a String, or <code>null</code>
   * if there is no such description available in these ContentHints.
   */
  public String getContentDescription()
  {
    if (contentDescription == null)
      return null;
    else
      return (String)contentDescription.getValue();
  }


  public ObjectID getAttributeType()
  {
    return oid;
  }


  /**
   * Two hints are equal only when both lack a description or both descriptions are equal, and
   * their content types are equal.
   */
  public boolean equals(Object obj)
  {
    if (this==obj)
      return true;
    if (!(obj instanceof ContentHints))
      return false;
    ContentHints otherHints = (ContentHints)obj;

    // contentDescription relation:
    if ((contentDescription == null) || (otherHints.contentDescription==null))
    {
      if (!(contentDescription == null &&
          otherHints.contentDescription == null))
        return false;
    }
    else
    {
      if (!contentDescription.equals(otherHints.contentDescription))
        return false;
    }

    return contentType.equals(otherHints.contentType);
  }


  public void decode(ASN1Object structure) throws CodingException
  {
    int c = 0;
    // With two components the description sits at index 0 and the type at index 1; with one
    // component c stays 0, so only the type is read.
    if (structure.countComponents() == 2)
      contentDescription = (UTF8String)structure.getComponentAt(c++);
    contentType=(ObjectID)structure.getComponentAt(c);
  }


  /**
   * This constructor sets the contentType of these ContentHints.
   */
  public ContentHints(ObjectID contentType)
  {
    this();

    // The content type is mandatory here, so an instance made by this constructor always has one.
    if (contentType == null)
      throw new IllegalArgumentException("Cannot create ContentHints. " +
        "Missing content type!");
    this.contentType = contentType;
  }


  public ContentHints(ASN1Object asn) throws CodingException
  {
    this();
    // Any CodingException or failed cast in decode propagates out of this constructor.
    decode(asn);
  }


  public ContentHints()
  {
  }



}

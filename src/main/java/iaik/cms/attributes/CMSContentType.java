/*
 * Wraps a single object identifier as the value of the CMS content-type attribute, and registers
 * itself with Attribute under ObjectID.contentType when the class loads. The identifier comes in
 * through the OID constructor or through decode, which keeps the passed ASN.1 object itself.
 * toASN1Object hands that same object back and refuses to encode when none is set.
 */
package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;

public class CMSContentType extends AttributeValue {

  static Class clazz;

    static {
      // Runs once when the class is initialised; clazz is still null then, so it is filled through
      // classForName before registering.
      Attribute.register(
        ObjectID.contentType,
        (clazz == null) ? (clazz = classForName("iaik.cms.attributes.CMSContentType")) : clazz
      );
    }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static
   * initializer can call it without a throws clause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }


  public static final ObjectID oid = ObjectID.contentType;

   /**
   * Debugging on/off.
   */
  private static boolean debug = DebugCMS.getDebugMode() && CMSContentType.debug;


  private ObjectID contentType;

  public CMSContentType() {
  }

  public CMSContentType(ASN1Object asn)
  {
    this();
    decode(asn);
  }

  public CMSContentType(ObjectID oid) {
    this();
    this.contentType = oid;
  }

  /**
   * Compares this content type attribute with the given object.
   *
   * @return true, if the values are equal
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CMSContentType)) {
      return false;
    }
    CMSContentType s = (CMSContentType) o;
    // A null on either side gives true only when both are null, so an unset instance never equals
    // a set one.
    if ((contentType == null) || (s.contentType == null)) {
      if ((contentType == null) && (s.contentType == null)) {
        return true;
      }
      return false;
    }
    return contentType.equals(s.contentType);
  }

  public void decode(ASN1Object asn) {
    // The passed object must itself be an ObjectID; any other ASN.1 type fails here with
    // ClassCastException.
    contentType = (ObjectID) asn;
  }


  public ObjectID getAttributeType() {
    return oid;
  }


  public int hashCode() {
    return contentType.hashCode() ;
  }


  public ObjectID get() {
    return contentType;
  }



  public ASN1Object toASN1Object() throws CodingException {
    if (contentType == null) {
      throw new CodingException("Missing content type oid!");
    }
    return contentType;
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(contentType);
    return sb.toString();
  }


}

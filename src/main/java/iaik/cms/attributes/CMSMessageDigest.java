/*
 * Holds a digest byte array as the value of the CMS message-digest attribute, registered with
 * Attribute under ObjectID.messageDigest on class load. The bytes come from the constructor or
 * from decode, and toASN1Object wraps them in an OCTET_STRING. equals compares contents with
 * CryptoUtils.equalsBlock rather than references, and hashCode is derived from the same bytes.
 */
package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

public class CMSMessageDigest extends AttributeValue {

  static Class clazz;

    static {
      // Runs once at class initialisation; clazz is null then, so classForName loads it before
      // registration.
      Attribute.register(
        ObjectID.messageDigest,
        (clazz == null) ? (clazz = classForName("iaik.cms.attributes.CMSMessageDigest")) : clazz
      );
    }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  public static final ObjectID oid = ObjectID.messageDigest;

   /**
   * Debugging on/off.
   */
  private static boolean debug = DebugCMS.getDebugMode() && CMSMessageDigest.debug;


  private byte[] digest;

  public CMSMessageDigest() {
  }

  public CMSMessageDigest(byte[] digest) {
    this();
    // The array is stored as given, and getDigest later returns this same reference.
    this.digest = digest;
  }


  /**
   * Compares this message digest attribute with the given object.
   *
   * @return true, if the values are equal
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CMSMessageDigest)) {
      return false;
    }
    CMSMessageDigest s = (CMSMessageDigest) o;
    if ((digest == null) || (s.digest == null)) {
      if ((digest == null) && (s.digest == null)) {
        return true;
      }
      return false;
    }
    // Byte-wise comparison, so two separate arrays holding the same digest count as equal.
    return CryptoUtils.equalsBlock(digest, s.digest);
  }


  public void decode(ASN1Object asn) {
    // The cast requires the ASN.1 object's value to be a byte array; any other value type throws
    // ClassCastException.
    digest = (byte[]) asn.getValue();
  }


  public ObjectID getAttributeType() {
    return oid;
  }


  public int hashCode() {
    return Util.calculateHashCode(digest);
  }


  public byte[] getDigest() {
    return digest;
  }



  public ASN1Object toASN1Object() {
    return new OCTET_STRING(digest);
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(Util.toString(digest));
    return sb.toString();
  }


}

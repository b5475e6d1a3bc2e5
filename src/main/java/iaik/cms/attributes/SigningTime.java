/*
 * Represents the CMS signing-time attribute as a ChoiceOfTime, registered with Attribute under
 * ObjectID.signingTime on class load. A value is set from a Date, where the no-argument
 * constructor uses the current time, or from a decoded ASN.1 object. toASN1Object delegates
 * encoding to ChoiceOfTime and refuses when no time is held. Equality and hashing both go through
 * toString, so two instances match when their time renderings are identical.
 */
package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.ChoiceOfTime;

import java.util.Date;

public class SigningTime extends AttributeValue {

  static Class clazz;

    static {
      Attribute.register(
        ObjectID.signingTime,
        (clazz == null) ? (clazz = classForName("iaik.cms.attributes.SigningTime")) : clazz
      );
    }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }


  /**
   * OID of this attribute.
   */
  public static final ObjectID oid = ObjectID.signingTime;

   /**
   * Debugging on/off.
   */
  private static boolean debug = DebugCMS.getDebugMode() && SigningTime.debug;


  private ChoiceOfTime time;


  /**
   * Takes the moment of construction as the signing time.
   */
  public SigningTime() {
    this(new Date());
  }

  /**
   * Create a SigningTime attribute for a specific date.
   *
   * @param date the date
   */
  public SigningTime(Date date) {
    this.time = new ChoiceOfTime(date, true);
  }

  /**
   * Creates a SigningTime attribute from the passed ASN.1 object.
   */
  public SigningTime(ASN1Object signingTime) throws CodingException {
    // The time is filled only through decode, so any CodingException raised while parsing reaches
    // the caller.
    decode(signingTime);
  }


  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SigningTime)) {
      return false;
    }
    SigningTime s = (SigningTime) o;
    // Compares string forms rather than Date values, so equality follows whatever precision
    // ChoiceOfTime prints.
    return toString().equals(s.toString());
  }


  public void decode(ASN1Object signingTime)
    throws CodingException {
    time = new ChoiceOfTime(signingTime);
  }


  public ObjectID getAttributeType() {
    return oid;
  }


  public int hashCode() {
    // Hashes the same string that equals compares, which keeps the two consistent.
    return toString().hashCode() ;
  }


  public Date get() {
    // Returns null when no time is held instead of failing.
    if (time == null) {
      return null;
    }
    return time.getDate();
  }



 /**
  * Returns the ASN.1 representation of this signing time.
  *
  * @return the signing time as ASN1Object
  */
  public ASN1Object toASN1Object() throws CodingException {
    if (time == null) {
      throw new CodingException("Missing signing time value!");
    }
    return time.toASN1Object();
  }

  public String toString() {
    return time.toString();
  }

}

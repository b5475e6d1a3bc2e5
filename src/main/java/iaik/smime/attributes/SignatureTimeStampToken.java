package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;

/**
 * This class represents the Time-Stamp Token attribute, carrying
 * a time stamp token as ASN1Object.
 * This class does not verify the content of the time stamp token. This check has to 
 * be done by the user.
 */
public class SignatureTimeStampToken extends AttributeValue {
  
  /**
   * Cached class object of this attribute type, used for the registration
   * at the Attribute factory.
   */
  static Class attributeClass;

  /**
   * The time stamp token of this SignatureTimeStampToken attribute.
   */
  private ASN1Object timeStampToken;
   
  /**
   * The debug flag. 
   */
  private static boolean debugEnabled;

  /**
   * The class's OID for registration at the Attribute registry.
   */
    public static final ObjectID oid = new ObjectID ("1.2.840.113549.1.9.16.2.14", "timeStampToken");
  
  
  /**
   * Registers this type of attributes for use by the 
   * <a href="../asn1/structures/Attribute.html">Attribute</a> factory method.
   */
   static { 
     debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
     Attribute.register
       (oid
        , attributeClass != null
        ? attributeClass 
        : (attributeClass = classForName ("iaik.smime.attributes.SignatureTimeStampToken")));
   }

  
  /**
   * Get the Class for the named class.
   * 
   * @param classname the name of the class
   * @return the Class for the named class. 
   */
  static Class classForName(String classname) {
    try {
      return Class.forName(classname);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  
  /**
   * Returns the string representation of this SignatureTimeStampToken.
   * The returned String contains the time stamp token of
   * this SignatureTimeStampToken
   * 
   * @return the string representation of this SignatureTimeStampToken
   */
  public String toString () {
    StringBuffer result = new StringBuffer();

    result.append(this.timeStampToken);
    
    return result.toString();
  } // toString


  /**
   * Get the ASN.1 structure of this SignatureTimeStampToken.
   *
   * @return the ASN1Object representing this SignatureTimeStampToken.
   * @exception NullPointerException if no time stamp token is set.
   */
  public ASN1Object toASN1Object () {
    if (this.timeStampToken == null) {
      throw new NullPointerException ("Missing time stamp token!");
    }
    
    return this.timeStampToken;
  } // toASN1Object


  /**
   * @return a hashcode of this SignatureTimeStampToken
   */
  public int hashCode() {
    return oid.hashCode();
  }


  /**
   * Returns the attribute type oid.
   * 
   * @return the oid identifying this type of attribute
   */
  public ObjectID getAttributeType () {
    return oid;
  }

  
  /**
   * Checks, if this SignatureTimeStampToken equals the passed object.
   *
   * @param obj the object to compare this SignatureTimeStampToken with.
   * @return true, if this equals the given object, false otherwise.
   */
  public boolean equals (Object obj) {

    if (this == obj)
      return true;
    
    if (!(obj instanceof SignatureTimeStampToken))
      return false;
    
    SignatureTimeStampToken other = (SignatureTimeStampToken)obj;
    
    if (this.timeStampToken == null || other.timeStampToken == null) {
      return (this.timeStampToken == null && other.timeStampToken == null);
    }
    
    return CryptoUtils.equalsBlock
        (DerCoder.encode(this.timeStampToken), DerCoder.encode(other.timeStampToken));
  }


  /**
   * Decode a SignatureTimeStampToken.
   *
   * @param object the ASN1Object representing the SignatureTimeStampToken 
   */
  public void decode (ASN1Object object) {
    this.timeStampToken = object;
  } // decode

  
  /**
   *  Creates a new SignatureTimeStampToken.
   *  
   *  @param object the ASN1Object to be decoded.
   */
  public SignatureTimeStampToken (ASN1Object object) {
    this();
    decode(object); 
  } // Constructor


  /**
   * Default constructor.
   */ 
  public SignatureTimeStampToken () {
  } // Constructor


} // SignatureTimeStampToken

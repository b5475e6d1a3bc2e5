package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.IssuerAndSerialNumber;

/**
 * This class MSOEEncryptionKeyPreference represents the Microsoft 
 * Outlook Express (MSOE) specific EncryptionKeyPreference attribute. It is encoded 
 * in the same way as SMIMEEncryptionKeyPreference attribute if the issuer and serial number is
 * used as certificate identifier.<br>
 * In contrast to SMIMEEncryptionKeyPreference attribute, this MSOEEncryptionKeyPreference does
 * not support subjectKeyID as certificate identifier. 
 * <pre>
 *    <font color="blue">MSOEEncryptionKeyPreference</font> ::= <font color="green">issuerAndSerialNumber</font> 
 * </pre>
 *
 *
 * @see Attribute
 * @see AttributeValue
 * @see IssuerAndSerialNumber
 * @see SMIMEEncryptionKeyPreference
 *
 */
public class MSOEEncryptionKeyPreference extends AttributeValue {

  /**
   * Cached class object of this attribute type, used for the registration
   * at the Attribute factory.
   */
  static Class attributeClass;

  /**
   * private instance variable to store the certificate identifier.
   *
   */
  private IssuerAndSerialNumber encryptionCertID;
  
  /**
   * The debug flag. 
   */
  private static boolean debugEnabled;

  /**
   * The class identifier. 
   */
  public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.311.16.4", "MSOE Encryption CertID");
  
  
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
        : (attributeClass = classForName ("iaik.smime.attributes.MSOEEncryptionKeyPreference")));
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
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  
  /**
   * Returns the string representation of this MSOEEncryptionKeyPreference.
   * 
   * @return the string representation of this MSOEEncryptionKeyPreference
   */
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append(this.encryptionCertID);
    
    return result.toString();
  }


  /**
   * Get the ASN.1 structure of this MSOEEncryptionKeyPreference.
   *
   * @return the ASN1Object representing this MSOEEncryptionKeyPreference.
   * @exception CodingException if this MSOEEncryptionKeyPreference could not be encoded.
   */
  public ASN1Object toASN1Object () 
    throws CodingException {
    return this.encryptionCertID.toASN1Object();
  } // toASN1Object


  /**
   * @return a hashcode of this MSOEEncryptionKeyPreference
   */
  public int hashCode() {
    return oid.hashCode() + this.encryptionCertID.hashCode();
  }


  /**
   * Get the certificate identifier for encryption, represented by this
   * MSOEEncryptionKeyPreference.
   *
   * @return the certificate identifier for encryption
   *
   * @pre true
   * @post true
   */
  public IssuerAndSerialNumber getEncryptionCertID () {
    return this.encryptionCertID;
  } // getEncryptionCertID


  /**
   * Returns the attribute type oid.
   * 
   * @return the oid identifying this type of attribute
   */
  public ObjectID getAttributeType() {
    return oid;
  } 

  
  /**
   * Checks, if this MSOEEncryptionKeyPreference equals the passed object.
   *
   * @param obj the object to compare this MSOEEncryptionKeyPreference with.
   * @return true, if this equals the given object, false otherwise.
   * 
   * @pre (encryptionCertID != null)
   */
  public boolean equals (Object obj) {

    if (this == obj) return true;
    
    if (!(obj instanceof MSOEEncryptionKeyPreference)) return false;
    
    MSOEEncryptionKeyPreference other = (MSOEEncryptionKeyPreference)obj;
    return this.encryptionCertID.equals(other.encryptionCertID);

  } // equals 


  /**
   * Decode a MSOEEncryptionKeyPreference
   * <pre>
   *    MSOEEncryptionKeyPreference ::= IssuerAndSerialNumber
   * </pre>
   *
   * @param object the ASN1Object representing the MSOEEncryptionKeyPreference 
   * @exception CodingException if the passed object cannot be decoded
   * representing a MSOEEncryptionKeyPreference attribute.
   */
  public void decode (ASN1Object object)
    throws CodingException {
     this.encryptionCertID = new IssuerAndSerialNumber (object);
  } // decode

  
  /**
   *  Creates a new MSOEEncryptionKeyPreference.
   *
   * @param encryptionCertID the certificate identifier for encryption
   * 
   * @pre encryptionCertID != null
   */
  public MSOEEncryptionKeyPreference (IssuerAndSerialNumber encryptionCertID) {
    this();

    if (encryptionCertID == null)
      throw new IllegalArgumentException 
        ("Cannot create MSOEEncryptionKeyPreference. Missing issuerAndSerialNumber!");
      
    this.encryptionCertID = encryptionCertID;
      
  } // Constructor
  

  /**
   *  Creates a new MSOEEncryptionKeyPreference.
   *  
   *  @param object the ASN1Object to be decoded.
   *  @exception CodingException if the passed object cannot be parsed to a
   *  MSOEEncryptionKeyPreference.
   */
  public MSOEEncryptionKeyPreference (ASN1Object object)
    throws CodingException
   {
    this();
    decode(object); 
  } // Constructor



  /**
   * Default constructor.
   */ 
  public MSOEEncryptionKeyPreference () {
  }// Constructor


} // MSOEEncryptionKeyPreference

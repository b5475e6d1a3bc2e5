package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.RecipientKeyIdentifier;
import iaik.cms.SubjectKeyID;

/**
 * This class SMIMEEncryptionKeyPreference represents the 
 * SMIMEEncryptionKeyPreference attribute.
 * <pre>
 *    SMIMEEncryptionKeyPreference ::= CHOICE {
 *      issuerAndSerialNumber   [0] <font color="blue">IMPLICIT</font> IssuerAndSerialNumber,
 *      receipentKeyId          [1] <font color="blue">IMPLICIT</font> RecipientKeyIdentifier,
 *      <font color="red">subjectAltKeyIdentifier     [2] IMPLICIT SubjectKeyIdentifier</font>
 *      }
 *
 * 
 *    RecipientKeyIdentifier ::= SEQUENCE {
 *	subjectKeyIdentifier 
 *          SubjectKeyIdentifier,
 *	date                 GeneralizedTime OPTIONAL,
 *	other                OtherKeyAttribute OPTIONAL 
 *    }
 * 
 *    SubjectKeyIdentifier ::= OCTET STRING
 * </pre>
 *
 *
 * @see Attribute
 * @see AttributeValue
 * @see IssuerAndSerialNumber
 * @see RecipientKeyIdentifier
 *
 */
public class SMIMEEncryptionKeyPreference extends AttributeValue {

  /**
   * Cached class object of this attribute type, used for the registration
   * at the Attribute factory.
   */
  static Class attributeClass;

  /**
   * private instance variable to store the certificate identifier.
   *
   */
  private CertificateIdentifier certificateIdentifier;
  
  /**
   * The class identifier. 
   */
  public static final ObjectID oid; 

  /**
   * The debug flag. 
   */
  private static boolean debugEnabled = DebugCMS.getDebugMode() && SMIMEEncryptionKeyPreference.debugEnabled;
  
  
  /**
   * Registers this type of attributes for use by the 
   * <a href="../asn1/structures/Attribute.html">Attribute</a> factory method.
   */
   static { 
     Attribute.register
       (ObjectID.encrypKeyPref
        , attributeClass != null
        ? attributeClass 
        : (attributeClass = classForName ("iaik.smime.attributes.SMIMEEncryptionKeyPreference")));
     oid = ObjectID.encrypKeyPref;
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
   * Returns the string representation of this SMIMEEncryptionKeyPreference.
   * 
   * @return the string representation of this SMIMEEncryptionKeyPreference
   */
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append(this.certificateIdentifier);
    
    return result.toString();
  }


  /**
   * Get the ASN.1 structure of this SMIMEEncryptionKeyPreference.
   *
   * @return the ASN1Object representing this SMIMEEncryptionKeyPreference.
   * @exception CodingException if this SMIMEEncryptionKeyPreference could not be encoded.
   */
  public ASN1Object toASN1Object () 
    throws CodingException {
    if (this.certificateIdentifier == null) {
      throw new CodingException
        ("Cannot encode SMIMEEncryptionKeyPreference with missing encryption cert id!");
    }
    int keyIdType = this.certificateIdentifier.getKeyIdType();
    int tag;
    boolean implicit = true;
    // map the key id type to the context specific tag of the CHOICE
    switch(keyIdType) {
      case 0: { // issuerAndSerialNumber
        tag = 0;
        break;
      }
      case 1: { // subjectAltKeyIdentifier
        tag = 2;
        break;
      }
      case 2: { // recipientKeyIdentifier
        tag = 1;
        break;
      }
      default: {
        throw new CodingException
          ("Invalid recipient id for SMIMEEncryptionKeyPreference attribute: "
           + this.certificateIdentifier.getKeyIdType());
      }
    }
      
    return new CON_SPEC(tag, this.certificateIdentifier.toASN1Object(), implicit);
    
  } // toASN1Object


  /**
   * @return a hashcode of this SMIMEEncryptionKeyPreference
   */
  public int hashCode() {
    return oid.hashCode() + this.certificateIdentifier.hashCode();
  }


  /**
   * Get the certificate identifier for encryption, represented by this
   * SMIMEEncryptionKeyPreference.
   *
   * @return the certificate identifier for encryption
   *
   * @pre true
   * @post true
   */
  public CertificateIdentifier getEncryptionCertID () {
    return this.certificateIdentifier;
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
   * Checks, if this SMIMEEncryptionKeyPreference equals the passed object.
   *
   * @param obj the object to compare this SMIMEEncryptionKeyPreference with.
   * @return true, if this equals the given object, false otherwise.
   * 
   * @pre (certificateIdentifier != null)
   */
  public boolean equals (Object obj) {

    if (this == obj) return true;
    
    if (!(obj instanceof SMIMEEncryptionKeyPreference)) return false;
    
    SMIMEEncryptionKeyPreference other = (SMIMEEncryptionKeyPreference)obj;
    return this.certificateIdentifier.equals(other.certificateIdentifier);

  } // equals 


  /**
   * Decode a SMIMEEncryptionKeyPreference
   * <pre>
   *    SMIMEEncryptionKeyPreference ::= CHOICE {
   *      issuerAndSerialNumber   [0] IMPLICIT IssuerAndSerialNumber,
   *      receipentKeyId          [1] IMPLICIT RecipientKeyIdentifier,
   *      subjectAltKeyIdentifier [2] IMPLICIT SubjectKeyIdentifier
   *      }
   *
   * 
   *    RecipientKeyIdentifier ::= SEQUENCE {
   *	subjectKeyIdentifier SubjectKeyIdentifier,
   *	date                 GeneralizedTime OPTIONAL,
   *	other                OtherKeyAttribute OPTIONAL 
   *    }
   * 
   *    SubjectKeyIdentifier ::= OCTET STRING
   * </pre>
   *
   * @param object the ASN1Object representing the SMIMEEncryptionKeyPreference 
   * @exception CodingException if the passed object cannot be decoded
   * representing a SMIMEEncryptionKeyPreference attribute.
   */
  public void decode (ASN1Object object)
    throws CodingException {
     ASN1Object derValue = null;
     if (!object.isA(ASN.CON_SPEC))
      throw new CodingException("Invalid ASN.1 SMIMEEncryptionKeyPreference. Expected context specific.");
    
    CON_SPEC tmp = (CON_SPEC)object;
    int tag = tmp.getAsnType().getTag();
    switch(tag) {
      case 0: {// issuerAndSerialNumber
        tmp.forceImplicitlyTagged(ASN.SEQUENCE);
        derValue = (ASN1Object)tmp.getValue();
        this.certificateIdentifier = new IssuerAndSerialNumber(derValue);
        break;
      }
      case 1: {// recipientKeyIdentifier
        tmp.forceImplicitlyTagged(ASN.SEQUENCE);
        derValue = (ASN1Object)tmp.getValue();
        this.certificateIdentifier = new RecipientKeyIdentifier(derValue);
        break;
      }
      case 2: { // subjectAltKeyIdentifier
        tmp.forceImplicitlyTagged(ASN.OCTET_STRING);
        derValue = (ASN1Object)tmp.getValue();
        this.certificateIdentifier = new SubjectKeyID(derValue);
        break;
      }
      default: {
        throw new CodingException
          ("Invalid recipient id for SMIMEEncryptionKeyPreference attribute: "
           + tag);
      }

    }

  } // decode

  
  /**
   *  Creates a new SMIMEEncryptionKeyPreference.
   *
   * @param certificateIdentifier the certificate identifier for encryption
   * 
   * @pre certificateIdentifier != null
   */
  public SMIMEEncryptionKeyPreference (CertificateIdentifier certificateIdentifier) {
    this();

    if (certificateIdentifier == null)
      throw new IllegalArgumentException 
        ("Cannot create SMIMEEncryptionKeyPreference. Missing certificate identifier!");
      
    this.certificateIdentifier = certificateIdentifier;
      
  } // Constructor
  

  /**
   *  Creates a new SMIMEEncryptionKeyPreference.
   *  
   *  @param object the ASN1Object to be decoded.
   *  @exception CodingException if the passed object cannot be parsed to a
   *  SMIMEEncryptionKeyPreference.
   */
  public SMIMEEncryptionKeyPreference (ASN1Object object)
    throws CodingException
   {
    this();
    decode (object); 
  } // Constructor



  /**
   * Default constructor.
   */ 
  public SMIMEEncryptionKeyPreference () {
  }// Constructor


} // SMIMEEncryptionKeyPreference

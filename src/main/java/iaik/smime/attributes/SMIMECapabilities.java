package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;

import java.util.Vector;

/**
 * This class encapsulates the SMIMECapabilities attribute.
 * <pre>
 *   SMIMECapabilities ::= SEQUENCE OF SMIMECapability
 * </pre>
 *
 * @see Attribute
 * @see AttributeValue
 */
public class SMIMECapabilities extends AttributeValue {
  
  /**
   * Cached class object of SMIMECapability, used for parsing the
   * sequence of capabilities.
   */
  static Class capabilityClass;
  
  
  /**
   * Cached class object of this attribute type, used for the registration
   * at the Attribute factory.
   */
  static Class attributeClass;

  
  /**
   * The SMIMECapabilities of this SMIMECapabilities.
   */
  private SMIMECapability[] capabilities;
  
  /**
   * The debug flag. 
   */
  private static boolean debugEnabled;

  /**
   * The class identifier. 
   */
  public static final ObjectID oid = ObjectID.smimeCapabilities;

  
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
        : (attributeClass = classForName ("iaik.smime.attributes.SMIMECapabilities")));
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
   * Returns the string representation of this SMIMECapabilities.
   * The returned String contains the capabilities if this
   * SMIMECapabilities. If verbose is set to true the whole
   * contents of the capabilities are dumped. Otherwise only
   * the IDs are listed.
   * @param verbose set to true if you want to get a detailed dump of this capabilities.
   * 
   * @return the string representation of this SMIMECapabilities
   */
  public String toString(boolean verbose) {
    StringBuffer result = new StringBuffer();
    if (this.capabilities != null && this.capabilities.length > 0) {
      int len = this.capabilities.length;
      result.append("This SMIMECapabilities contains ")
        .append(len)
        .append(" capabilit").append((len==1)?("y:\n"):("ies:\n"));
      
      for (int i=0; i<len; i++) {
        if (verbose) {
          result
            .append("Capability No ").append(i+1).append(":\n");
          result
            .append(this.capabilities[i]).append("\n");
        }
        else {
          if (i>0) result.append(", ");
          result.append(this.capabilities[i].getCapabilityID().getName());
        }
      }
    }
    else {
      result.append("This SMIMECapabilities does not contain any capability");
    }
    
    return result.toString();
  }


  /**
   * Returns the string representation of this SMIMECapabilities.
   * The returned String contains the capabilities if this
   * SMIMECapabilities in a short form (capability names only).
   * 
   * @return the string representation of this SMIMECapabilities
   */
  public String toString() {
    return toString(false);
  }


  /**
   * Get the ASN.1 structure of this SMIMECapabilities.
   *
   * @return the ASN1Object representing this SMIMECapabilities.
   * @exception CodingException if this SMIMECapabilities could not be encoded.
   */
  public ASN1Object toASN1Object () 
    throws CodingException {

    return ASN.createSequenceOf(this.capabilities);
  } // toASN1Object

  
  /**
   * @return a hashcode of this SMIMECapabilities
   */
  public int hashCode() {
    int result = oid.hashCode();
    
    if (this.capabilities != null && this.capabilities.length > 0) {
      result += this.capabilities[0].hashCode();
    }
    
    return result;
  }
  
  
  /**
   * Get the capabilities with the specified capabilityID of this
   * SMIMECapabilities. Several SMIMECapabilities may have the same oid but with 
   * different parameters. Therefore return an array.<br>
   * This method returns null if no capability with this capability OID is present
   * in this SMIMECapabilities.
   *
   * @param capabilityID the capabilityID of the capabilities requested
   * @return the SMIMECapabilities this SMIMECapabilities contains having the specified
   * capability identifier or null
   *
   * @pre capabilityID <> null
   * @post Result is the capabilities of the SMIMECapabilities with equal capabilityID
   */
  public SMIMECapability[] getCapabilities (ObjectID capabilityID) {
    if (this.capabilities == null) return null;

    Vector result = new Vector();
    for (int i=0; i<this.capabilities.length; i++) {
      if (this.capabilities[i].getCapabilityID().equals(capabilityID)) {
        result.addElement(this.capabilities[i]);
      }
    }

    int size = result.size();
    if (size > 0) {
      SMIMECapability[] rc = new SMIMECapability[size];
      result.copyInto(rc);
      return rc;
    }

    return null;
  } // getCapabilities
  
  
  /**
   * Get the capabilities of this SMIMECapabilities.
   *
   * @return the capabilities of this SMIMECapabilities
   *
   * @pre true
   * @post Result is the capabilities of this SMIMECapabilities
   */
  public SMIMECapability[] getCapabilities () {
    return this.capabilities;
  } // getCapabilities


  /**
   * Returns the attribute type oid.
   * 
   * @return the oid identifying this type of attribute
   */
  public ObjectID getAttributeType() {
    return oid;
  } 
  
  
  /**
   * Checks, if this SMIMECapabilities equals the passed object.
   *
   * @param obj the object to compare this SMIMECapabilities with.
   * @return true, if this equals the given object, false otherwise.
   */
  public boolean equals (Object obj) {

    if (this == obj) return true;
    if (!(obj instanceof SMIMECapabilities)) return false;

    SMIMECapabilities other = (SMIMECapabilities) obj;

    if (this.capabilities == null || other.capabilities == null) {
      return (this.capabilities == null) && (other.capabilities == null);
    }
      
    if (this.capabilities.length != other.capabilities.length) return false;

    for (int i=0; i<this.capabilities.length; i++) {
      if (!this.capabilities[i].equals(other.capabilities[i])) return false;
    }

    return true;
  }


  /**
   * Decode a SMIMECapabilities.
   * <pre>
   *   SMIMECapabilities ::= SEQUENCE OF SMIMECapability
   * </pre>
   *
   * @param object the ASN1Object representing the SMIMECapabilities 
   * @exception CodingException if the passed object cannot be decoded
   * representing a SMIMECapabilities.
   */
  public void decode (ASN1Object object)
    throws CodingException {

    this.capabilities = (SMIMECapability[])
      ASN.parseSequenceOf
      (object, (capabilityClass != null) 
       ? capabilityClass 
       : (capabilityClass = classForName ("iaik.smime.attributes.SMIMECapability")));

  } // decode

  
  /**
   *  Creates a new SMIMECapabilities.
   *
   * @param capabilities the SMIMECapabilities of this SMIMECapabilities.
   *
   */
  public SMIMECapabilities (SMIMECapability[] capabilities) {
    this();
    this.capabilities = capabilities;
  } // Constructor
  

  /**
   *  Creates a new SMIMECapabilities by decoding the passed ASN1Object
   *
   * @param object the SMIMECapabilities to be parsed represented by an ASN1Object
   * @exception CodingException if the passed object cannot be parsed to a
   * SMIMECapabilities.
   *
   * @pre (object != null) AND (object is valid DER coded SMIMECapabilities)
   */
  public SMIMECapabilities (ASN1Object object)
    throws CodingException
  {
    this();
    decode(object);
  } // Constructor



  /**
   * Default constructor.
   */ 
  public SMIMECapabilities () {

  } // SMIMECapabilities


} // SMIMECapabilities

package iaik.cms;

import iaik.asn1.ASN1Type;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * An instance of this class represents an attribute of a key managed by a service.
 */
public class OtherKeyAttribute implements ASN1Type {


  /*
   *  *****************************************************
   *  Static part
   *  *****************************************************
   */


  /** Static data. The cached KeyAttribute class object. */
  static Class keyAttributeClass;
  
  /**
   * Load the given class dynamically.
   *
   * @param className the name of the class to be loaded dynamically. If the
   *        class cannot be found, a NoClassDefFoundError is thrown.
   *  @return the <b>Class</b> object for the requested class/interface.
   *
   */
  static Class loadClass(String className) {
    // A missing class is turned into an Error, so callers of create do not get a checked exception
    // for it.
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }


  /**
   * The factory used to create KeyAttribute objects.
  */
  private static LocalFactory factory = new LocalFactory();


  /*
   *  *****************************************************
   *  Instance part
   *  *****************************************************
   */

  /** Instance data. The ObjectID identifying the KeyAttribute. */
  ObjectID keyAttributeID;
  
  /** Instance data. The specific KeyAttribute. */
  KeyAttribute keyAttribute;


  /**
   * Returns a short textual representation of this object.
   *
   * @return textual representation of the object.
   */
  public String toString() {
    // Throws NullPointerException if keyAttributeID was never set.
    StringBuffer buffer = new StringBuffer();
    buffer.append(keyAttributeID.getName() + "\n");
    if(keyAttribute != null){
      buffer.append(keyAttribute);
    }
    return buffer.toString();
  }


  /**
   * Get the ASN.1 encoding of this attribute.
   *
   * @return the ASN.1 structure of this attribute.
   */
  public iaik.asn1.ASN1Object toASN1Object() {
    ConstructedType seq = new SEQUENCE();
    seq.addComponent(keyAttributeID);
    // The value is optional, so a SEQUENCE with only the OID is valid output.
    if(keyAttribute != null){
      seq.addComponent(keyAttribute.toASN1Object());
    }
    return seq;
  }


  /**
   * Returns a hash code value for the object.
   *
   * @return the hash code value for the object.
   */
  public int hashCode() {
    // Only the ID is hashed, which stays consistent with equals because equal objects must have
    // equal IDs.
    return keyAttributeID.hashCode();
  }


  /**
   * Returns the attribute type identifier.
   * @return the attribute type identifier.
   */
  public ObjectID getKeyAttributeID() {
    return keyAttributeID;
  }
  
  
  /**
   * Returns the attribute value of this attribute.
   */
  public KeyAttribute getKeyAttribute() {
    return keyAttribute;
  }


  /**
   * Compares the attribute IDs and the attribute values.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof OtherKeyAttribute) {
      OtherKeyAttribute attr = (OtherKeyAttribute) obj;
      // Values are compared only when the IDs match; two null values count as equal.
      if(keyAttributeID.equals(attr.getKeyAttributeID())){
        KeyAttribute otherValue = attr.getKeyAttribute();
        if((keyAttribute != null) && (otherValue != null)){
          return (otherValue.equals(keyAttribute));
        }
        else if((keyAttribute == null) && (otherValue == null)){
          return true;
        }
        else {
          // the one attribute is non-null, the other null
          return false;
        }
      }
    }
    // either not an OtherKeyAttribute, or different attrTypes
    return false;
  }


  /**
   * This method is called from within the constructor to initialize the form.
   */
  public void decode(iaik.asn1.ASN1Object seq)
      throws iaik.asn1.CodingException {
    // A first component that is not an ObjectID fails here with ClassCastException, not
    // CodingException.
    this.keyAttributeID = (ObjectID)seq.getComponentAt(0);
    if(keyAttributeID == null) {
      throw new iaik.asn1.CodingException("Cannot create OtherKeyAttribute. Missing keyAttrID!");
    }
    // check if optional attrValue is present
    if(seq.countComponents() == 2){
      try {
        // call the factory method to create a KeyAttribute object
        this.keyAttribute = create(keyAttributeID);
        // The factory is asked for the type named by the ID; when it cannot supply one, the raw
        // value is kept in an UnknownKeyAttribute.
        this.keyAttribute.decode(seq.getComponentAt(1));
      }
      catch(InstantiationException ie){
        // automatically create an UnknownKeyAttribute for the specified
        // attrID
        this.keyAttribute = new UnknownKeyAttribute(keyAttributeID);
        this.keyAttribute.decode(seq.getComponentAt(1));
      }
    }
  }


  /**
   * Create and initialize an empty OtherKeyAttribute object.
   */
  public OtherKeyAttribute() {
  }


  /**
   * Create and initialize an OtherKeyAttribute object with an ASN.1 structure.
   *
   * @param seq the ASN.1 structure that represents a KeyAttribute,
   *        decoded with DER.
   * @throws CodingException if an error occurs during decoding.
   */
  public OtherKeyAttribute(iaik.asn1.ASN1Object seq) throws iaik.asn1.CodingException {
    decode(seq);
  }


  /**
   * Create a new attribute object that is suited to handle the given attribute type.
   * @param keyAttributeID the object identifier of the key attribute to create.
   * @return a KeyAttribute object that is suited to handle the given attrType.
   * @throws InstantiationException if a KeyAttribute object of the requested type cannot be 
   *         instantiated.
   */
  public static KeyAttribute create(ObjectID keyAttributeID) throws InstantiationException{
    // The class is loaded once and cached; concurrent first calls may both load it, which is
    // harmless since they store the same class.
    Class impl = (keyAttributeClass != null)
                    ? keyAttributeClass
                    : (keyAttributeClass = OtherKeyAttribute.loadClass("iaik.cms.KeyAttribute"));
                    
    // The false flag is passed to the factory as it stands.
    return (KeyAttribute)factory.create(impl, keyAttributeID, false);
  }
  
  
}

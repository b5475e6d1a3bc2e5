package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * This type is defined in RFC 3852.
 * 
 * <pre>
 *  OtherRecipientInfo ::= SEQUENCE {
 *         oriType OBJECT IDENTIFIER,
 *         oriValue ANY DEFINED BY oriType }
 * </pre>
 * 
 * This type is the type defined in RFC 3852 for allowing different key management methods.
 * Each distinct key management method has its object identifier. And each method
 * is implemented as an OtherRecipientInfoValue.<br/> 
 * This attribute is a "move along"-type i.e. it contains the actual key management info 
 * as oriValue that is defined by oriType.
 */

public class OtherRecipientInfo
    extends RecipientInfo
{

  /*
   * ****************************************************************
   * Instance part
   * ****************************************************************
   */

  /**
   * Instance data. The ObjectID identifying the type of
   * OtherRecipientInfoValue.
   */
  ObjectID infoTypeID;

  /** Instance data. The specific OtherRecipientInfoValue. */
  OtherRecipientInfoValue recipientInfoValue;

  
  /**
   * The OtherRecipientInfoValue implementation classes, keyed by their type ID.
   */
  private static Hashtable implementations = new Hashtable(5);


  /**
   * Returns a textual representation.
   */
  public String toString() {
    // recipientInfoValue is appended as an object, so a null value prints as "null".
    StringBuffer ret = new StringBuffer();
    ret.append("oriType: " + infoTypeID.getName() + "\n");
    ret.append(recipientInfoValue);
    return ret.toString();
  }


  /**
   * Get the ASN.1 encoding of this OtherRecipientInfo.
   * 
   * @return the ASN.1 structure as defined in RFC3852.
   */
  public iaik.asn1.ASN1Object toASN1Object()
      throws iaik.asn1.CodingException {
    ConstructedType seq = new SEQUENCE();
    seq.addComponent(infoTypeID);
    // Throws NullPointerException if this object was never decoded or given a value.
    seq.addComponent(recipientInfoValue.toASN1Object());
    return seq;
  }


  /**
   * Set the security provider to use, also for the encapsulated value.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider_ = securityProvider;
    // The provider is passed on so the value uses the same provider; a null value makes this
    // throw.
    this.recipientInfoValue.setSecurityProvider(securityProvider);
  }



  /**
   * Delegates to the encapsulated OtherRecipientInfoValue.
   * 
   * @param recipientCert
   *          The (X509) certificate of a possible recipient.
   * @return the result of the encapsulated value
   */
  public CertificateIdentifier isRecipientInfoFor(
      iaik.x509.X509Certificate recipientCert) {
    // All recipient-related operations below delegate to the value, so they all require decode to
    // have run first.
    return recipientInfoValue.isRecipientInfoFor(recipientCert);
  }


  /**
   * Tell if this <b>OtherRecipientInfo</b> is for the given recipient, as decided
   * by the encapsulated OtherRecipientInfoValue.
   * 
   * @param recipientId the identifier of the recipient.
   * @return true, if the recipient can be proved to be he intended recipient, else false.
   */
  public boolean isRecipientInfoFor(KeyIdentifier recipientId) {
    return recipientInfoValue.isRecipientInfoFor(recipientId);
  }

  
  /**
   * Get the key identifiers of the recipients.
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    return recipientInfoValue.getRecipientIdentifiers();
  }


  /**
   * Encrypts the given key by the encapsulated OtherRecipientInfoValue.
   * 
   * @param contentEncryptionKey
   *          The key to be encrypted encryption key.
   */
  public void encryptKey(SecretKey contentEncryptionKey) throws CMSException {
    recipientInfoValue.encryptKey(contentEncryptionKey);
  }


  /**
   * Decrypts the content encryption key using the recipients key encryption
   * private key.
   * 
   * @param recipientKey
   *          The recipient's private key.
   * @param recipientInfoKeyId
   *          The KeyIdentifier identifying the recipient next to the
   *          <b>OtherRecipientInfo</b>. If null, it will be
   *          assumed that this <b>RecipientInfo</b> object is for the
   *          recipient with the given <b>recipientKey</b>.
   * @return the decrypted key in a key object that can use to decrypt the
   *         encrypted content.
   */
  public SecretKey decryptKey(Key recipientKey, KeyIdentifier recipientInfoKeyId,
      String encryptedContentAlgorithmName) throws InvalidKeyException,
      CMSException {
    return recipientInfoValue.decryptKey(recipientKey, recipientInfoKeyId, encryptedContentAlgorithmName);
  }


  /**
   * This method is called from within the constructor to initialize the form.
   */
  public void decode(iaik.asn1.ASN1Object seq)
      throws iaik.asn1.CodingException {
    // The structure must be a SEQUENCE of exactly oriType and oriValue; anything else is rejected
    // before any part is read.
    if (!seq.isA(ASN.SEQUENCE)) {
      throw new iaik.asn1.CodingException("Cannot parse OtherRecipientInfo. Invalid ASN.1 type ("
          + seq.getAsnType() + "). Expected SEQUENCE!");
    }
    if (seq.countComponents() != 2) {
      throw new iaik.asn1.CodingException("Cannot parse OtherRecipientInfo. Invalid number of components ("
          + seq.countComponents() + "). Expected 2!");
    }

    // A non-OID first component fails with ClassCastException.
    this.infoTypeID = (ObjectID) seq.getComponentAt(0);
    if (infoTypeID == null) {
      throw new iaik.asn1.CodingException("Cannot create OtherRecipientInfo. Missing type ID!");
    }
    
    try {
      // create a registered OtherRecipientInfoValue object for the type ID
      this.recipientInfoValue = OtherRecipientInfo.create(infoTypeID);
      // Unregistered types do not fail; their value is kept in an UnknownOtherRecipientInfoValue
      // so the structure can still be re-encoded.
      this.recipientInfoValue.decode(seq.getComponentAt(1));
    }
    catch (InstantiationException ie) {
      // automatically create an UnknownOtherRecipientInfoValue for the specified
      // type ID
      this.recipientInfoValue = new UnknownOtherRecipientInfoValue(infoTypeID);
      this.recipientInfoValue.decode(seq.getComponentAt(1));
    }

  }
  
  
  /**
   * Create a new OtherRecipientInfoValue object that is suited to handle the given recipient info type.
   * 
   * @param recipientInfoID the object identifier of the recipient info value to create.
   * @return a <b>OtherRecipientInfoValue</b> object that is suited to handle the given recipientInfoID
   *         type
   * @exception InstantiationException if a <b>OtherRecipientInfoValue</b> object of the requested
   *            type cannot be instantiated.
   */
  public synchronized static OtherRecipientInfoValue create(ObjectID recipientInfoID)
      throws InstantiationException {

    // Lookup is by OID in the table that register fills; an unregistered type goes to the fallback.
    Class impl = (Class) implementations.get(recipientInfoID);
    if (impl == null) {
      throw new InstantiationException("No known implementation for "
          + recipientInfoID.getName());
    }
    
    try {
      // newInstance needs the public no-argument constructor that subclasses are required to have.
      return (OtherRecipientInfoValue) impl.newInstance();
    } catch (IllegalAccessException e) {
      throw new InstantiationException("Error when trying to create a "
                                       + impl
                                       + "instance for "
                                       + recipientInfoID
                                       + ": "
                                       + e.getMessage());
    }
  }


  /**
   * Registers an implementation (sub)class of <b>OtherRecipientInfoValue</b> for the given
   * recipient info type, so that <code>create</code> and decoding use it.
   *
   * @param recipientInfoID the object identifier of the recipient info type
   * @param implementation the implementation class, with a public no-argument constructor
   */
  public synchronized static void register(ObjectID recipientInfoID, Class implementation) {
    implementations.put(recipientInfoID, implementation);
  }


  /**
   * Create and initialize an empty <b>OtherRecipientInfo</b> object.
   */
  public OtherRecipientInfo() {
    super();
    // Marked with -1, so the version is taken from the value type rather than from the CMS version
    // rules.
    this.version_ = -1;
  }


  /**
   * Create an initialize an <b>OtherRecipientInfo</b> object from an ASN.1 object.
   * 
   * @param seq
   *          the ASN.1 object that represents an <b>OtherRecipientInfo</b>, decoded with DER.
   * @exception CodingException
   *              if an error occurs during decoding.
   */
  public OtherRecipientInfo(iaik.asn1.ASN1Object seq)
      throws iaik.asn1.CodingException {
    // The base initialisation, including version -1, happens before the structure is parsed.
    this();
    decode(seq);
  }

}

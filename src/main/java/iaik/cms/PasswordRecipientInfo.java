package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * Implementation of PasswordRecipientInfo as defined in RFC 3852.
 */
public class PasswordRecipientInfo extends RecipientInfo { 



  /** The derived key for encrypting/decrypting the content encryption key to send to the recipient.*/
  Key keyEncryptionKey;

  /**
   * This field is an optional field that, if present,
   * indicates the key derivation algorithm and any inputs to
   * the key derivation algorithm.  The key derivation algorithm
   * takes the password and this information to generate a key.
   */
  AlgorithmID keyDerivationAlgorithm;
  
  
  /**
   * The parameters of the key encryption algorithm used.
   * May be null.
   */
  AlgorithmParameters algorithmParameters;


  /**
   * The encrypted symmetric encryption key.
   */
  byte[] encryptedKey;


  /**
   * Set whether debug mode is on or not.
   */
  private static boolean debug =
      DebugCMS.getDebugMode() && PasswordRecipientInfo.debug;


  public String toString() {
    StringBuffer ret = new StringBuffer();
    ret.append("version: " + version_ + "\n");
    if(keyDerivationAlgorithm != null) {
      ret.append("keyDerivationAlgorithm: " + keyDerivationAlgorithm + "\n");
    }
    ret.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");
    // Only the first five bytes of the encrypted key are shown.
    ret.append("encryptedKey: " + (encryptedKey == null ? "not set" : Util.toString(encryptedKey,0,5))+"...");
    return ret.toString();
  }


  /**
   * @return this RecipientInfo as an ASN.1 type
   */
  public ASN1Object toASN1Object() {
    // Both required fields are checked up front, so encryptKey must have run before encoding.
    if(keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this PasswordRecipientInfo not set!");
    }
    if(encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this PasswordRecipientInfo not set!");
    }
    
    // RFC3852 4.     RecipientInfo  ...
    // RFC3852 6.2.4. PasswordRecipientInfo ::= SEQUENCE {
    //      version CMSVersion,   -- Always set to 0
    //      keyDerivationAlgorithm [0] KeyDerivationAlgorithmIdentifier
    //                               OPTIONAL,
    //      keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
    //      encryptedKey EncryptedKey }
    ConstructedType seq = new SEQUENCE();
    // The version is written as stored; the constructor sets it to 0 and decode keeps whatever
    // version was read.
    seq.addComponent(new INTEGER(version_));
    if(keyDerivationAlgorithm != null) {
      // The implicit tag [0] replaces the SEQUENCE tag of the AlgorithmIdentifier; decode restores
      // that tag.
      seq.addComponent(new CON_SPEC(0, keyDerivationAlgorithm.toASN1Object(), true));
    }
    seq.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedKey));

    return seq;
  }


  /**
   * Check if this RecipientInfo is for the given recipient certificate.
   *
   * @param recipientCert the certificate to check.
   * @return always null.
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCert) {
    // password recipient can not be identified by a certificate
    return null;
  }


  /**
   * Check if this RecipientInfo is for the given recipient.
   *
   * @param recipientId the identifier of the recipient.
   * @return false in all cases.
   */
  public boolean isRecipientInfoFor(KeyIdentifier recipientId){
      // a password recipient does not provide a KeyIdentifier within the RecipientInfo object
      return false;
  }

  
  /**
   * We have no single recipient identifier for password recipients.
   *
   * @return an empty array with size 0.
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    // A new empty array, never null, so callers can loop over it without a check.
    return new KeyIdentifier[0];
  }

  
  /**
   * Encrypts the given content encryption key with the key encryption key.
   *
   * @param contentEncryptionKey The key to be encrypted encryption key.
   */
  public void encryptKey(SecretKey contentEncryptionKey) throws CMSException
  {    
    //Get my security provider
    SecurityProvider securityProvider = this.securityProvider_;
    if(securityProvider == null){
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    // The key encryption algorithm and the derived key must both be set before wrapping.
    if(keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Content-encryption algorithm is not set!");
    }
    if(keyEncryptionKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Key encryption key is not set!");
    }
    
    if (contentEncryptionKey == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    try {
      // Parameters may be null; the provider then uses the algorithm defaults.
      this.encryptedKey = securityProvider.wrapKey(contentEncryptionKey,
                                                   this.keyEncryptionAlgorithm_,
                                                   this.keyEncryptionKey,
                                                   this.algorithmParameters);      
    }
    catch (Exception ex) {
      // Any provider failure, checked or unchecked, becomes a CMSException.
      throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());      
    }

  }


  /**
   * Decrypts the content encryption key using the given key encryption key.
   *
   * @param parameterKey the key encryption key.
   * @param recipientInfoKeyId not used.
   * @param encryptedContentAlgorithmName the algorithm to used to encrypt the content data.
   * @return the decrypted key in a key object that can use to decrypt the encrypted content.
   */
  public SecretKey decryptKey(Key parameterKey,
                              KeyIdentifier recipientInfoKeyId,
                              String encryptedContentAlgorithmName
                              ) throws InvalidKeyException, CMSException {    
    //Get my security provider
    SecurityProvider securityProvider = this.securityProvider_;
    if(securityProvider == null){
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    try {
      String algName = encryptedContentAlgorithmName;
      String wrapName;
      // Without a usable content algorithm name, it is taken from the text after "Wrap" in the
      // wrap name, for example "AESWrapAES" gives "AES".
      if (algName == null || algName.equalsIgnoreCase("RAW")) {
        // try to retrieve the algorithm information from the name of the wrap algorithm
        wrapName = keyEncryptionAlgorithm_.getRawImplementationName();
        int pos = wrapName.indexOf("Wrap") + 4;
        // pos is 3 when indexOf returns -1, meaning "Wrap" is absent; a name ending in "Wrap"
        // leaves algName unchanged.
        if (pos != 3 && pos < wrapName.length()) {
          algName = wrapName.substring(pos);
        }
      }

      // recipientInfoKeyId is ignored, since password recipients carry no identifier.
      return securityProvider.unwrapKey(encryptedKey,
                                        keyEncryptionAlgorithm_,
                                        parameterKey,
                                        algorithmParameters,
                                        algName);
    }
    catch (Exception nsae) {
      throw new CMSException("Unable to decrypt encrypted content-encryption key: " + nsae.getMessage());
    }
  }


  /**
   * Decode from the given ASN.1 object.
   */
  public void decode(ASN1Object obj) throws CodingException {
    //Get my security provider
    SecurityProvider securityProvider = this.securityProvider_;
    if(securityProvider == null){
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    // read the version
    this.version_ = ((BigInteger)obj.getComponentAt(0).getValue()).intValue();

    int index = 1;
    // Four components means the optional [0] keyDerivationAlgorithm is present, which shifts the
    // later fields by one.
    if(obj.countComponents() == 4) {
      CON_SPEC conSpec = (CON_SPEC)obj.getComponentAt(index++);
      // The implicit tag hides the SEQUENCE type, so it is forced back before the AlgorithmID is
      // parsed.
      conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
      this.keyDerivationAlgorithm = new AlgorithmID((ASN1Object)conSpec.getValue());
    }
    this.keyEncryptionAlgorithm_ = new AlgorithmID(obj.getComponentAt(index++));
    this.encryptedKey = (byte[])obj.getComponentAt(index).getValue();
    
    // try to create the parameters of the key encryption algorithm
    try {
      // A failure here is ignored and leaves the parameters null, so unwrapping then runs without
      // parameters.
      this.algorithmParameters = securityProvider.getAlgorithmParameters(this.keyEncryptionAlgorithm_);
    }
    catch (Exception iae) {
      if (debug) {
        System.out.println("Cannot create AlgorithmParameters for " + this.keyEncryptionAlgorithm_.getAlgorithm().getName());
      }
    }    
  }


  /**
   * Create and initialize an empty PasswordRecipientInfo object.
   */
  public PasswordRecipientInfo() {
    super();

    // this specification's value must be 0 (according to RFC3852)
    this.version_ = 0;
  }


  /**
   * Create an initialize an PasswordRecipientInfo from an ASN.1
   * object.
   *
   * @param obj the ASN.1 object that represents an PasswordRecipientInfo,
   * decoded with DER.
   * @throws CodingException if an error occurs during decoding.
   */
  public PasswordRecipientInfo(iaik.asn1.ASN1Object obj, SecurityProvider securityProvider_) throws iaik.asn1.CodingException {
    this();
    // The provider is stored before decode runs, because decode reads it.
    this.securityProvider_ = securityProvider_;
    decode(obj);
  }






}

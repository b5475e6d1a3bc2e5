package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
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
The KEKRecipientInfo class is used for recipients using a Key-Encryption-Key (KEK), 
that was previously exchanged out-of-band. The content encryption key is wrapped
with this KEK.

@see AlgorithmID
@see KEKIdentifier
*/
public class KEKRecipientInfo extends RecipientInfo {

  /**
   * The kekIdentifier.
   */
  KEKIdentifier kekIdentifier;
  
  /**
   * The algorithm parameters of the encryption/ wrap algorithm.
   */
  AlgorithmParameters algorithmParameters;
  
  /**
   * The encrypted key as a byte array.
   */
  byte[] encryptedKey;
  
  /**
   * The key-encryption key used for wrapping the content encryption key.
   */
  SecretKey keyEncryptionKey;
  
  /**
   * The debug switch.
   */
  private static boolean debug = DebugCMS.getDebugMode() && KEKRecipientInfo.debug;

  
  /**
   * Get the String representation of the KEKRecipientInfo.
   * 
   * @return The String representation of the KEKRecipientInfo
   */  
  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append("version: ");
    result.append(version_);
    result.append("\n");
    result.append("kekid: ");
    result.append(kekIdentifier);
    result.append("\n");
    result.append("keyEncryptionAlgorithm: ");
    result.append(keyEncryptionAlgorithm_);
    result.append("\n");
    result.append("encryptedKey: ");
    result.append(((encryptedKey == null) ? "not set" 
                   : Util.toString(encryptedKey, 0, 5)));
    result.append("...");
    
    return result.toString();
  }
  

  /**
   * Get an ASN.1 representation of this KEKRecipientInfo.
   * 
   * @return The ASN.1 representation of this KEKRecipientInfo.
   * @exception NullPointerException If some fields of this 
   * KEKRecipientInfo are not set.
   */
  @Override
  public ASN1Object toASN1Object() {
    if (kekIdentifier == null) {
      throw new NullPointerException("kekid field of this KEKRecipientInfo "
                                     + "not set!");
    }
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this "
                                     + "KEKRecipientInfo not set!");
    }
    if (encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this "
                                     + "KEKRecipientInfo not set!");
    }
    // The order version, kekid, algorithm, encryptedKey is the order decode reads back by index.
    ConstructedType result = new SEQUENCE();
    result.addComponent(new INTEGER(version_));
    result.addComponent(kekIdentifier.toASN1Object());
    result.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    result.addComponent(new OCTET_STRING(encryptedKey));
      
    return result;
  }
  
 
  /**
   * Check for which certificate this KEKRecipientInfo was done.
   * Since KEKRecipientInfo uses a KEKIdentifier, no CertificateIdentifier
   * can be constructed for checking. Hence this method always returns 
   * <code>null</code>.
   * 
   * @param cert
   *        The Certificate to check for.
   * @return <code>null</code> since KEKRecipientInfo is not done for 
   * certificates.
   */
  @Override
  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    return null;
  }
  

  /**
   * Check, if this is a KEKRecipientInfo for the KEK identified by the given
   * KEKIdentifier.
   * 
   * @param recipientIdentifier
   *        the KEKIdentifier to check for.
   * @return <code>true</code> if this KEKRecipientInfo belongs to the KEK
   * of the given KEKIdentifier,
   * <em>false</em> otherwise.
   */
  @Override
  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    // Throws NullPointerException when no kekIdentifier has been set or decoded.
    return kekIdentifier.equals(recipientIdentifier);
  }

   
  /**
   * Get all KEKIdentifiers of this KEKRecipientInfo.
   * 
   * @return An array containing KEKIdentifiers.
   */
  @Override
  public KeyIdentifier[] getRecipientIdentifiers() {
    KeyIdentifier[] recipientIDs = new KeyIdentifier[1];
    recipientIDs[0] = kekIdentifier;
    
    return recipientIDs;
  }

  
  /**
   * Encrypt the content encryption key using the Key-Encryption-Key 
   * (KEK) of the CMS recipient of this KEKRecipientInfo.
   * 
   * @param cek
   *        The content encryption key to be encrypted with the KEK of 
   * this recipient.
   * @exception CMSException
   *        If an error occurs encrypting the content encryption key.
   */
  @Override
  public void encryptKey(SecretKey cek) throws CMSException {
    // Falls back to the default provider when none was assigned to this instance.
    SecurityProvider securityProvider = securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();;
    }
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. "
                                     + "Content-encryption"
                                     + " algorithm is not set!");
    }   
    if (keyEncryptionKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. "
                                     + "Key encryption key is not set!");
    }
    if (cek == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }
    
    try {
      // The result replaces any earlier encryptedKey, so encrypting again with another key
      // discards the old wrap.
      encryptedKey = securityProvider.wrapKey(cek, keyEncryptionAlgorithm_,
                                              keyEncryptionKey, 
                                              algorithmParameters);
    } catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: " + 
                             ex.getMessage());
    }
  }
  
  
  /**
   * Decrypt the content encryption key using the Key-Encryption-Key 
   * (KEK) of the CMS recipient of this KEKRecipientInfo. 
   * 
   * @param key
   *        The KEK corresponding to the recipientIdentifier
   * @param recipientIdentifier
   *        The identifier of the recipient, whose KEK will be used for decryption.
   * @param keyAlgorithm 
   *        The algorithm of the key that will be produced from this 
   * decryption. If it is <code>null</code> or "RAW", the algorithm is taken
   * from the name of the key-encryption algorithm.
   * @return The decrypted content encryption key.
   * @exception InvalidKeyException
   *        If the key cannot be used for decryption.
   * @exception CMSException
   *        If an other error occurs decrypting the content encryption key.
   */
  @Override
  public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier,
			      String keyAlgorithm)
  throws InvalidKeyException, CMSException {
    SecurityProvider securityProvider
      = securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    // A null identifier skips the ownership check, so any KEK given is tried against the encrypted
    // key.
    if (recipientIdentifier != null
        && !isRecipientInfoFor(recipientIdentifier)) {
      throw new CMSException("KEKRecipientInfo does not belong to given "
                             + "recipient.");
    }
    // The cast to SecretKey below relies on this check; any other key type fails before the
    // provider is called.
    if (!(key instanceof SecretKey)) {
      throw new InvalidKeyException("Need a secret key for decrypting "
                                    + "the content encryption key!");
    }
    
    try {
      String kekAlgName = keyAlgorithm;
      if (kekAlgName == null || kekAlgName.equalsIgnoreCase("RAW")) {
        kekAlgName = keyEncryptionAlgorithm_.getRawImplementationName();
        // With a null or "RAW" algorithm the wrap algorithm's raw name is used, minus any prefix
        // up to and including "Wrap".
        int pos  = kekAlgName.indexOf("Wrap") + "Wrap".length();
        // pos is 3 if "Wrap" is not part of the name
        if ((pos != 3) && (pos < kekAlgName.length())) {
          kekAlgName = kekAlgName.substring(pos);
        }
      }
      return securityProvider.unwrapKey (encryptedKey, keyEncryptionAlgorithm_, ((SecretKey) key),
					 algorithmParameters, kekAlgName);
    } catch (Exception ex) {
      throw new CMSException("Unable to decrypt encrypted content-encryption"
                             + " key: " + ex.getMessage());
    }
  }
  
   
  /**
   * Decode the given ASN1Object to a KEKRecipientInfo.
   * 
   * @param keKRecipientInfo
   *        The KEKRecipientInfo to decode.
   * @exception CodingException
   *        If an error occured decoding an ASN.1 object of this 
   * KEKRecipientInfo instance.
   */
  public void decode(ASN1Object keKRecipientInfo) throws CodingException {
    SecurityProvider securityProvider
      = securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    // Components are read by fixed position: version, kekid, algorithm, encryptedKey. Any extra or
    // missing element shifts or breaks this mapping.
    version_ = ((BigInteger) keKRecipientInfo.getComponentAt(0).getValue()).intValue();
    kekIdentifier = new KEKIdentifier(keKRecipientInfo.getComponentAt(1));    
    keyEncryptionAlgorithm_ = new AlgorithmID(keKRecipientInfo.getComponentAt(2));

    encryptedKey = (byte[]) keKRecipientInfo.getComponentAt(3).getValue(); // 0 based
    try {
      // Parameters that cannot be built are left null instead of failing the decode; unwrapping
      // later passes them as they are.
      algorithmParameters = securityProvider.getAlgorithmParameters(keyEncryptionAlgorithm_);
    } catch (Exception e) {
      if (debug) {
        System.out.println("Cannot create AlgorithmParameters for " +
                           keyEncryptionAlgorithm_.getAlgorithm().getName());
      }
    }
  }

  
  /**
   * Generate a KEKRecipientInfo by decoding the given ASN.1 object.
   * 
   * @param kEKRecipientInfo
   *        The ASN.1 object to decode to KEKRecipientInfo.
   * @param securityProvider 
   *        The SecurityProvider to use.
   * @exception CodingException
   *            If the {@link iaik.asn1.CodingException CodingException} error
   * occurs while decoding.
   */
  public KEKRecipientInfo (ASN1Object kEKRecipientInfo,   
			   SecurityProvider securityProvider) 
    throws CodingException {  
    // The no-argument constructor sets version 4 first; decode then overwrites it with the encoded
    // value.
    this();
    securityProvider_ = securityProvider;
    decode(kEKRecipientInfo);
  }

  
  /**
   * Create a new empty KEKRecipientInfo.
   */
  public KEKRecipientInfo() {
    version_ = 4;
  }
}

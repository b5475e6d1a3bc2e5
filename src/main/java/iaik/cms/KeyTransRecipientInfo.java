package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
The KeyTransRecipientInfo class is used for transporting a symmetric key generated 
for the encryption of CMS data to a recipient, by encrypting it using the public 
key of the recipient.
Encryption and decryption of the symmetric key are done using a 
{@link SecurityProvider SecurityProvider}.
The identification of the key transport algorithm is contained in the
keyEncryptionAlgorithm_ field of
{@link RecipientInfo RecipientInfo}.

@see RecipientInfo
@see CertificateIdentifier
@see SubjectKeyID
@see IssuerAndSerialNumber
@see AlgorithmID
*/
public class KeyTransRecipientInfo extends RecipientInfo {
  
  /**
   * The encrypted key as a byte array.
   */
  private byte[] encryptedKey;
  
  /**
   * The public key of the recipient.
   */
  private PublicKey recipientPublicKey;
  
  /**
   * The identifier of the recipient.
   */
  private KeyIdentifier recipientIdentifier;

  
  /**
   * Get the String representation of the KeyTransRecipientInfo.
   * 
   * @return The String representation of the KeyTransRecipientInfo
   */  
  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append("version: ");
    result.append(version_);
    result.append("\n");
    result.append("recipientIdentifier: ");
    result.append(recipientIdentifier);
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
   * Get an ASN.1 representation of this KeyTransRecipientInfo.
   * 
   * @return The ASN.1 representation of this KeyTransRecipientInfo.
   * @exception NullPointerException If some fields of this 
   * KeyTransRecipientInfo are not set.
   */
  @Override
  public ASN1Object toASN1Object() {
    if (recipientIdentifier == null) {
      throw new NullPointerException("recipientIdentifier field of this " +
                                     "KeyTransRecipientInfo not set!"); 
    }
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this " +
                                     "KeyTransRecipientInfo not set!"); 
    }
    if (encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this " +
                                     "KeyTransRecipientInfo not set!");
    }
        
    ConstructedType result = new SEQUENCE();
    
    result.addComponent(new INTEGER(version_));
    // The cast assumes the identifier is a CertificateIdentifier, as both creation and decode
    // produce.
    result.addComponent((new TaggedCertificateIdentifier((CertificateIdentifier) recipientIdentifier)).
                        toASN1Object());
    result.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    result.addComponent(new OCTET_STRING(encryptedKey));
      
    return result;
  }
  
 
  /**
   * Check for which certificate this KeyTransRecipientInfo was done.
   * 
   * @param cert
   *        The Certificate to check for.
   * @return A CertificateIdentifier
   * of type IssuerAndSerialNumber or SubjectKeyID
   * constructed from the given certificate, 
   * if this KeyTransRecipientInfo actually is
   * for the given certificate, <code>null</code> otherwise.
   */
  @Override
  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    try {
      // An identifier of the same type as the stored one is built, so the comparison is type
      // against type; a certificate lacking a needed extension yields null.
      CertificateIdentifier certIdentifier = createCertificateIdentifier(cert,
	recipientIdentifier.getKeyIdType());
      
      if (isRecipientInfoFor(certIdentifier)) {
        return certIdentifier;
      }
    } catch (X509ExtensionException ex) {
      // do nothing; just return null
    }
    
    return null;
  }
  

  /**
   * Check, if this is a KeyTransRecipientInfo for the given recipient specified by the given KeyIdentifier. 
   * The recipientIdentifier can be either a
   * {@link iaik.cms.IssuerAndSerialNumber IssuerAndSerialNumber}
   * or a {@link iaik.cms.SubjectKeyID SubjectKeyID}.
   * 
   * @param recipientIdentifier The KeyIdentifier that specifies the recipient to check for.
   * @return <code>true</code> if this KeyTransRecipientInfo belongs to the given recipient, 
   * <code>false</code> otherwise.
   */
  @Override
  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    // Throws NullPointerException when the recipient identifier was never set, for example after a
    // failed initialize.
    return this.recipientIdentifier.equals(recipientIdentifier);
  }

   
  /**
   * Initialize this KeyTransRecipientInfo from the given recipientCert
   * and the recipientIdentifierType specifying which type of recipient
   * identification is used.
   * 
   * @param recipientCert
   *        The Certificate of the recipient.
   * @param recipientIdentifierType
   *        The type of the recipient identifier of this KeyTransRecipientInfo.
   * Set this to either 0 (IssuerAndSerialNumber) or 1 (SubjectKeyID).
   * @param keyEncryptionAlgorithm
   *        The key encryption algorithm.
   * @exception X509ExtensionException
   *            If the recipientCert does not contain all necessary extensions.
   */
  private void initialize(X509Certificate recipientCert,
			  int recipientIdentifierType,
			  AlgorithmID keyEncryptionAlgorithm)
    throws X509ExtensionException {
    // The public key is stored before the identifier is built, so a failed identifier still leaves
    // the key and algorithm usable for encryption, but not the identifier.
    this.recipientPublicKey = recipientCert.getPublicKey();
      
    // Only types 0 (IssuerAndSerialNumber) and 1 (SubjectKeyID) are accepted here, unlike key
    // agreement, which uses 2.
    this.recipientIdentifier = createCertificateIdentifier(recipientCert,
							   recipientIdentifierType);
    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
  }
  
  
  /**
   * Get all KeyIdentifiers of this KeyTransRecipientInfo.
   * 
   * @return An array containing KeyIdentifiers.
   */
  @Override
  public KeyIdentifier[] getRecipientIdentifiers() {
    KeyIdentifier[] recipientIDs = new KeyIdentifier[1];
    recipientIDs[0] = recipientIdentifier;
    
    return recipientIDs;
  }
  

  /**
   * Create a CertificateIdentifier from the given X.509 Certificate.
   * Type 0 is IssuerAndSerialNumber, type 1 is SubjectKeyID.
   */
  private static CertificateIdentifier createCertificateIdentifier(X509Certificate cert, int certificateIdentifierType)
    throws X509ExtensionException {

    if (certificateIdentifierType == 0) {
      return new IssuerAndSerialNumber(cert);
    } else if (certificateIdentifierType == 1) {
      return new SubjectKeyID(cert);
    } else {
      throw new IllegalArgumentException("Cannot create KeyTransRecipientInfo: "+
                                         "illegal recipient identifier type: "+
                                         certificateIdentifierType);
    }
  } 

  
  /**
   * Encrypt the content encryption key with the public key of the recipient specified in this KeyTransRecipientInfo
   * 
   * @param cek
   *        The content encryption key to be encrypted with the public key of the recipient.
   * @exception CMSException
   *            If an error occurs encrypting the content encryption key.
   * @see AlgorithmID
   */
  @Override
  public void encryptKey (SecretKey cek)
    throws CMSException { 
  SecurityProvider securityProvider = securityProvider_;
    
  if (securityProvider == null) {
    securityProvider = SecurityProvider.getSecurityProvider();
  }
  if (keyEncryptionAlgorithm_ == null) { 
    throw new NullPointerException ("Unable to encrypt symmetric key. " +
                                    "Key-encryption algorithm not set!"); 
  }
  if (recipientPublicKey == null) { 
    throw new NullPointerException ("Unable to encrypt symmetric key. " +
                                      "Public key of the recipient not set!"); 
  }
  if (cek == null) {
    throw new NullPointerException("Cannot encrypt a null key!");
  }
  try {
    encryptedKey = securityProvider.encryptKey(cek,
                                    keyEncryptionAlgorithm_, 
                                    recipientPublicKey);
    } catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: " + 
                             ex.getMessage());
    }
  }
  
  /**
   * Decrypt the content encryption key with the given recipient private key
   * 
   * @param key
   *        The key corresponding to the recipientIdentifier
   * @param recipientIdentifier
   *        The KeyIdentifier of the recipient, whose private key will be used for decryption.
   * If <code>null</code> is given as recipientIdentifier, the key provided will always be used for decryption.
   * @param keyAlgorithm 
   *        The algorithm of the key that will be produced from this 
   * decryption.
   * @return The decrypted symmetric content-encryption key for this 
   * KeyTransRecipientInfo.
   * @exception InvalidKeyException
   *            If the key cannot be used for decryption.
   * @exception CMSException
   *            If the content encryption key could not be decrypted.
   */
  @Override
  public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier,
			      String keyAlgorithm)
    throws InvalidKeyException, CMSException {
    SecurityProvider securityProvider = securityProvider_;
    
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    
    // A null identifier skips the ownership check, so the given key is always tried.
    if (recipientIdentifier != null 
                && !isRecipientInfoFor(recipientIdentifier)) {
      throw new CMSException("KeyTransRecipientInfo does not belong to "
                             + "given recipient.");
    }
    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException("Need a private key for decrypting "
                                    + "the content encryption key!");
    }
    
    try {
      return securityProvider.decryptKey (this.encryptedKey,
                                          this.keyEncryptionAlgorithm_, (PrivateKey) key,
                                          keyAlgorithm);
    } catch (Exception ex) {
      throw new CMSException("Unable to decrypt encrypted content-encryption"
                             + " key: " + ex.getMessage());
    }
  }

   
  /**
   * Decode the given ASN1Object to a KeyTransRecipientInfo.
   * 
   * @param keyTransRecipientInfo
   *        The KeyTransRecipientInfo to decode.
   * @exception CodingException
   *        If an error occured decoding an ASN.1 object of this 
   * KeyTransRecipientInfo instance.
   */
  public void decode(ASN1Object keyTransRecipientInfo)
    throws CodingException   {

    version_ = ((BigInteger) keyTransRecipientInfo.getComponentAt(0).getValue()).intValue();
    recipientIdentifier = new TaggedCertificateIdentifier
      (keyTransRecipientInfo.getComponentAt(1)).getCertificateIdentifier();
    keyEncryptionAlgorithm_ = new AlgorithmID
      (keyTransRecipientInfo.getComponentAt(2));
    // Fields are read by fixed position: version, rid, algorithm, encryptedKey.
    encryptedKey = (byte[]) keyTransRecipientInfo.getComponentAt(3).getValue(); 
  }
  

  /**
   * Create a KeyTransRecipientInfo for the recipient of the given certificate,
   * identified by issuer and serial number.
   * 
   * @param recipientCert
   *        The Certificate of the recipient for this KeyTransRecipientInfo.
   * @param keyEncryptionAlgorithm
   *        The AlgorithmID for encrypting the CEK
   *        with the public key algorithm of the recipient.
   */
  public KeyTransRecipientInfo(X509Certificate recipientCert, 
			       AlgorithmID keyEncryptionAlgorithm) {
    this(); // set version_, create empty structure
    try {
      // A missing extension is ignored here; the instance then lacks recipientIdentifier and
      // toASN1Object throws NullPointerException.
      this.initialize(recipientCert, 0, keyEncryptionAlgorithm);
    } catch (X509ExtensionException ex) {
      // leave the recipient identifier unset
    }
  }


  /**
   * Create a new empty KeyTransRecipientInfo.
   */
  public KeyTransRecipientInfo() {
    // Version 0 is kept only until decode overwrites it with the encoded value.
    version_ = 0;
  }
  

  /**
   * Generate a KeyTransRecipientInfo by decoding the given ASN.1 object.
   * 
   * @param asn1
   *        The ASN.1 object to decode to KeyTransRecipientInfo.
   * @exception CodingException
   *            If the {@link iaik.asn1.CodingException CodingException} error
   * occurs while decoding.
   */
  public KeyTransRecipientInfo (ASN1Object asn1)
    throws CodingException {  
    // Unlike the other constructors this does not call this(), so version_ comes only from the
    // decoded data.
    decode(asn1);
  }

}

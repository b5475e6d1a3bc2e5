package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * This class represents the oriValue of the structure defined in RFC 3852.
 * 
 * <pre>
 * OtherRecipientInfo ::= SEQUENCE {
 *   oriType OBJECT IDENTIFIER,
 *   oriValue ANY DEFINED BY oriType }
 * </pre>
 * 
 * Subclasses must provide a default constructor!
 * 
 * @see RecipientInfo
 */
public abstract class OtherRecipientInfoValue
    implements iaik.asn1.ASN1Type
{

  /** Instance data. The actual SecurityProvider to use. */
  protected SecurityProvider securityProvider_;


  /**
   * Get the ASN.1 encoding of this OtherRecipientInfoValue.
   * 
   * @return the ASN.1 encoded structure as defined in RFC3852.
   * @exception CodingException
   *              if the value cannot be coded into an correct ASN.1 structure.
   */
  public abstract iaik.asn1.ASN1Object toASN1Object()
      throws iaik.asn1.CodingException;


  /**
   * Set the security provider to use.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    // Subclasses should use this provider and fall back to the default when it is null, as the
    // other recipient infos do.
    this.securityProvider_ = securityProvider;
  }


  /**
   * Check if this value is for the given recipient certificate.
   * 
   * @param recipientCert
   *          The (X509) certificate of a possible recipient.
   * @return the identifier of the recipient, or null
   */
  public abstract CertificateIdentifier isRecipientInfoFor(
      iaik.x509.X509Certificate recipientCert);


  /**
   * Tell if this value is for the given recipient.
   * 
   * @param recipientId the identifier of the recipient.
   * @return true, if the recipient can be proved to be he intended recipient, else false.
   */
  public abstract boolean isRecipientInfoFor(KeyIdentifier recipientId);



  /**
   * Get the key identifiers of the recipients.
   */
  public abstract KeyIdentifier[] getRecipientIdentifiers();


  /**
   * Encrypts the key using the supplied key encryption private key or the
   * recipient's public key preparing this <b>RecipientInfo</b> object itself.
   * 
   * @param contentEncryptionKey
   *          The key to be encrypted encryption key.
   */
  public abstract void encryptKey(SecretKey contentEncryptionKey)
      throws CMSException;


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
   * @param encryptedDataAlgName
   *          the algorithm used to encrypt the content data. 
   * @return the decrypted key in a key object that can use to decrypt the
   *         encrypted content.
   */
  public abstract SecretKey decryptKey(Key recipientKey, KeyIdentifier recipientInfoKeyId,
      String encryptedDataAlgName) throws InvalidKeyException, CMSException;


  /**
   * Decode this object from the given ASN.1 object.
   *
   * @param obj the ASN.1 object that represents the info value.
   * @throws CodingException if any error occurs decoding the ASN.1 object.
   */
  public abstract void decode(ASN1Object obj) throws CodingException;
  
  
}

package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;

/**
 * This class represents an originator public key.
 */
public class OriginatorPublicKey implements KeyIdentifier {


  /**
   * Null unless set through the decoding constructor; the ASN.1 methods then fall back to the
   * default provider.
   */
  private SecurityProvider securityProvider;



  /*
   *  *****************************************************
   *  Instance part
   *  *****************************************************
   */



  /** Instance data. The public key. */
  private PublicKey publicKey;


  public String toString() {
    StringBuffer buffer = new StringBuffer();
    // Throws NullPointerException when the object was made with the empty constructor and never
    // decoded.
    buffer.append(publicKey.getAlgorithm() + "key" + ":\n");
    buffer.append(publicKey);
    return buffer.toString();
  }


  /**
   * Return this OriginatorPublicKey as ASN.1 type.
   *
   * @return this OriginatorPublicKey as ASN.1 type.
   * @exception CodingException if an error occurs during encoding the public key
   */
  public ASN1Object toASN1Object()
    throws CodingException
  {

    //Get my security provider
    SecurityProvider securityProvider = this.securityProvider;
    // The default provider is looked up on each call instead of being stored, so a later change of
    // default takes effect.
    if(securityProvider == null){
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    try {
      return securityProvider.getASN1OriginatorPublicKey(publicKey);
    }
    catch (CMSException cmse) {
      // The CMSException is flattened into its message text, so the original stack trace is lost.
      throw new CodingException("Cannot get ASN.1 representation of public key: " + cmse.toString());
    }
  }


  /**
   * Returns a hash code value for the object.
   *
   * @return the hash code value for the OriginatorPublicKey object.
   */
  public int hashCode() {
    // For ESDH keys only Y is hashed, while equals compares full encodings; keys equal by encoding
    // also have equal Y, so the hashCode contract holds.
    if (publicKey.getAlgorithm().equalsIgnoreCase("ESDH")){
      return ((DHPublicKey)publicKey).getY().hashCode();
    }
    else {
      return Util.calculateHashCode(publicKey.getEncoded());
    }
  }


  /**
   * Get the public key of the OriginatorPublicKey object.
   *
   * @return the publicKey field of the OriginatorPublicKey object.
   */
  public PublicKey getPublicKey() {
    return publicKey;
  }


  /**
   * Returns the name the key ID type used.
   * @return the name the key ID type used; "OriginatorPublicKey".
   */
  public String getKeyIdTypeName() {
    return "OriginatorPublicKey";
  }
  
  
  /**
   * Returns the key ID type used.
   *
   * @return Returns the key ID Type used; always returns 4 (<b>OriginatorPublicKey</b>).
   */
  public int getKeyIdType() {
    return 4;
  }


  /**
   * Compares the encodings of both public keys.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof OriginatorPublicKey)) {
      return false;
    }

    OriginatorPublicKey oK = (OriginatorPublicKey) obj;

    // Two keys count as equal only when their encoded forms match byte for byte, regardless of the
    // key class.
    return (CryptoUtils.equalsBlock(publicKey.getEncoded(), oK.getPublicKey().getEncoded()));
  }


  /**
   * Decodes the public key from the given ASN.1 object.
   */
  public void decode(ASN1Object seq)
    throws CodingException
  {
    // get my security provider
    SecurityProvider securityProvider = this.securityProvider;
    if(securityProvider == null){
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    try {
      // The provider decides how the ASN.1 structure maps to a PublicKey; provider failures become
      // CodingException.
      publicKey = securityProvider.getOriginatorPublicKey(seq);
    }catch(CMSException e){
      throw new CodingException(e.getMessage());
    }
  }


  /**
   * Create and initialize an empty originator public key object.
   */
  public OriginatorPublicKey() {
  }


  /**
   * Create I/O initialize an OriginatorPublicKey object.
   *
   * @param pubKey the public key.
   * @exception IllegalArgumentException if pubKey is null.
   */
  public OriginatorPublicKey(PublicKey pubKey)
    throws IllegalArgumentException
  {
    // Rejected here so that toString, hashCode and equals never see a null key from this
    // constructor.
    if (pubKey == null) {
      throw new IllegalArgumentException("Cannot create a OriginatorPublicKey. Missing public key!");
    }
    publicKey = pubKey;
  }


  /**
   * Create I/O initialize an OriginatorPublicKey object from an ASN.1 object.
   *
   * @param seq the ASN.1 object that represents an OriginatorPublicKey,
   *            decoded with DER.
   * @throws CodingException if an error occurs during decoding.
   */
  public OriginatorPublicKey(iaik.asn1.ASN1Object seq, SecurityProvider securityProvider)
      throws CodingException {
    // The provider must be stored before decode runs, because decode reads this field.
    this.securityProvider = securityProvider;
    decode(seq);
  }
}

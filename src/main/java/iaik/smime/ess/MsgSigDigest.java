package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;

/**
 * This class implements the ASN.1 type MsgSigDigest.
 *
 *  <pre>
 *  MsgSigDigest ::= OCTET STRING
 *  </pre>
 * 
 * Note, that the type of digest algorithm used must be the same as the digest
 * algorithm used in the the SignerInfo.
 *
 * @see SignerInfo
 */
public class MsgSigDigest extends ESSAttributeValue {

  /**
   * Static class variable used to encapsulate the class MsgSigDigest
   */
  static Class selfClass;

  /**
   * The message digest.
   */
  private byte[] digest;

  /**
   * The ObjectID of this attribute: MsgSigDigest
   */
  public static final ObjectID oid;

  /**
   * Reads its own field while it is still initializing, so this is always false.
   */
  private static boolean debug = DebugCMS.getDebugMode() && MsgSigDigest.debug;

  static {
    // Registers this class for the msgSigDigest object identifier once at class load, so parsed
    // attributes of that type become MsgSigDigest instances.
    Attribute.register(ObjectID.msgSigDigest,
                       selfClass != null?
                                  selfClass :
                                 (selfClass = classForName("iaik.smime.ess.MsgSigDigest")));
    oid = ObjectID.msgSigDigest;
  }

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Returns a printable representation of the value of this attribute.
   *
   * @return a printable representation of this attribute
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(Util.toString(digest));
    return sb.toString();
  }

  /**
   * Returns the ASN.1 encoding of the value of this MsgSigDigest.
   *
   * @return the ASN.1 encoding of this MsgSigDigest
   */
  public ASN1Object toASN1Object() {
    return new OCTET_STRING(digest);
  }

  /**
   * Returns a hashcode for this MsgSigDigest.
   *
   * @return a hashcode for this MsgSigDigest
   */
  public int hashCode() {
    return Util.calculateHashCode(digest);
  }

  /**
   * Returns the message digest.
   * Note, that the type of digest algorithm used must be the same as the digest
   * algorithm used in the the SignerInfo.
   *
   * @return the message digest
   * @see SignerInfo
   */
  public byte[] getDigest() {
    // Returns the internal array itself; changing it changes this attribute's value.
    return digest;
  }

  /**
   * Returns the object identifier of this attribute, i.e.
   * ObjectID.msgSigDigest.
   *
   * @return the object identifier of this attribute
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Compares the specified object with this MsgSigDigest for equality.
   *
   * @param o the object to compare with
   * @return true if the specified object is an other MsgSigDigest with
   * the same values, false otherwise
   */
  public boolean equals(Object o) {
    if(this == o) return true;
    if(!(o instanceof MsgSigDigest)) return false;
    MsgSigDigest other = (MsgSigDigest)o;
    // Digests are equal when both are null, or both present with the same bytes.
    if((digest != null) && (other.digest != null)) {
      return CryptoUtils.equalsBlock(digest, other.digest);
    } else if((digest == null) && (other.digest == null)) {
      return true;
    }
    return false;
  }

  public void decode(ASN1Object data) {
    // Takes the OCTET STRING content as the digest; no length or algorithm check is made.
    digest = (byte[])data.getValue();
  }

  /**
   * Creates a new MsgSigDigest object with the specified message digest.
   *
   * @param  digest the message digest
   * @see SignerInfo
   */
  public MsgSigDigest(byte[] digest) {
    this();
    // The array is stored as given, not copied.
    this.digest = digest;
  }

  /**
   * Creates a new MsgSigDigest from the signed attributes of an SignerInfo
   * object.
   *
   * @param si the SignerInfo from which signed attributes the MsgSigDigest
   * is to be created
   * @param provider the security provider used to create the hash,
   * if provider is <code>null</code>, the default security provider is used
   * @exception ESSException if the SignerInfo does not contain signed attributes,
   * or if the digest algorithm of the SignerInfo is not supported
   * @see SignerInfo
   * @see SecurityProvider
   */
  public MsgSigDigest(SignerInfo si, SecurityProvider provider)
      throws ESSException {
    this();
    SecurityProvider sec_provider = provider;
    // Without a provider the globally configured SecurityProvider computes the hash.
    if(sec_provider == null) {
      sec_provider = SecurityProvider.getSecurityProvider();
    }
    Attribute[] attributes = si.getSignedAttributes();
    // The digest is taken over signed attributes only, so a SignerInfo without them cannot yield
    // one.
    if((attributes == null) || (attributes.length == 0)) {
      throw new ESSException(
        "Cannot create MsgSigDigest from SignerInfo. No signed attributes included!");
    }
    AlgorithmID algID = si.getDigestAlgorithm();
    try {
      // The hash uses the SignerInfo's own digest algorithm over the DER encoding of the
      // attributes as a SET OF, so it matches what the signer digested.
      digest = sec_provider.getHash(algID, DerCoder.encode(ASN.createSetOf(attributes)));
    } catch(NoSuchAlgorithmException ex) {
      throw new ESSException(
          "Cannot calculate hash over signed attributes. Digest algorithm " + algID.getAlgorithm().getName() + "not supported!");
    } catch (CodingException ex) {
      throw new ESSException(
        "Error encoding signed attributes: " + ex.getMessage());
    }
  }

  /**
   * Creates a new MsgSigDigest from the signed attributes of an SignerInfo
   * object.
   *
   * @param si the SignerInfo from which signed attributes the MsgSigDigest
   * is to be created
   * @exception ESSException if the SignerInfo does not contain signed attributes,
   * or if the digest algorithm of the SignerInfo is not supported
   * @see SignerInfo
   * @see SecurityProvider
   */
  public MsgSigDigest(SignerInfo si)
      throws ESSException{
    this(si, null);
  }

   /**
    * Creates a new MsgSigDigest object from the specified ASN.1 encoding.
    *
    * @param  msgSigDigest the ASN.1 encoding
    * @see SignerInfo
    */
   public MsgSigDigest(ASN1Object msgSigDigest) {
     this();
     decode(msgSigDigest);
   }

   /**
    * Creates a new MsgSigDigest object.
    */
    public MsgSigDigest() { }

}

package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Base class of the recipient infos of an EnvelopedData.
 * <pre>
 * RecipientInfo ::= CHOICE {
 *   ktri KeyTransRecipientInfo,
 *   kari [1] KeyAgreeRecipientInfo,
 *   kekri [2] KEKRecipientInfo,
 *   pwri [3] PasswordRecipientInfo,
 *   ori [4] OtherRecipientInfo }
 * </pre>
 * Subclasses encode themselves as untagged SEQUENCE; the choice tag is added by
 * {@link #createRecipientInfos(Vector)}.
 */
public abstract class RecipientInfo implements ASN1Type {

  /** Type of KeyTransRecipientInfo. */
  public static final int KEY_TRANSPORT_RECIPIENT_INFO = 0;

  /** Type of KeyAgreeRecipientInfo. */
  public static final int KEY_AGREE_RECIPIENT_INFO = 1;

  /** Type of KEKRecipientInfo. */
  public static final int KEK_RECIPIENT_INFO = 2;

  /** Type of PasswordRecipientInfo. */
  public static final int PASSWORD_RECIPIENT_INFO = 3;

  /** Type of OtherRecipientInfo. */
  public static final int OTHER_RECIPIENT_INFO = 4;

  /** the syntax version */
  protected int version_;

  /** the key encryption algorithm */
  protected AlgorithmID keyEncryptionAlgorithm_;

  /** the security provider to use, null for the default one */
  protected SecurityProvider securityProvider_;

  protected RecipientInfo() {
  }

  /**
   * Returns the type of this recipient info, one of the <code>..._RECIPIENT_INFO</code>
   * constants.
   */
  public int getRecipientInfoType() {
    if (this instanceof KeyTransRecipientInfo) {
      return KEY_TRANSPORT_RECIPIENT_INFO;
    } else if (this instanceof KeyAgreeRecipientInfo) {
      return KEY_AGREE_RECIPIENT_INFO;
    } else if (this instanceof KEKRecipientInfo) {
      return KEK_RECIPIENT_INFO;
    } else if (this instanceof PasswordRecipientInfo) {
      return PASSWORD_RECIPIENT_INFO;
    }
    return OTHER_RECIPIENT_INFO;
  }

  public int getVersion() {
    return version_;
  }

  public AlgorithmID getKeyEncryptionAlgorithm() {
    return keyEncryptionAlgorithm_;
  }

  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  public void setSecurityProvider(SecurityProvider securityProvider) {
    securityProvider_ = securityProvider;
  }

  /**
   * Encrypts the content encryption key for the recipient(s) of this recipient info.
   *
   * @param cek the content encryption key
   * @exception CMSException if the key cannot be encrypted
   */
  public abstract void encryptKey(SecretKey cek) throws CMSException;

  /**
   * Decrypts the content encryption key.
   *
   * @param key the key of the recipient
   * @param recipientIdentifier identifies the recipient, may be null
   * @param cekAlgorithmName the name of the content encryption algorithm
   * @return the content encryption key
   * @exception InvalidKeyException if the key is not suitable
   * @exception CMSException if the key cannot be decrypted
   */
  public abstract SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String cekAlgorithmName)
      throws InvalidKeyException, CMSException;

  /**
   * Returns the identifier of the given certificate if this recipient info is for it, else null.
   */
  public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate cert);

  /**
   * Returns true if this recipient info is for the recipient with the given identifier.
   */
  public abstract boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier);

  /**
   * Returns the identifiers of the recipients of this recipient info.
   */
  public abstract KeyIdentifier[] getRecipientIdentifiers();

  public abstract ASN1Object toASN1Object() throws CodingException;

  /**
   * Encodes the given recipient infos as SET OF RecipientInfo, tagging each with its choice tag.
   *
   * @param recipientInfos Vector of RecipientInfos
   * @return the ASN.1 SET
   * @exception CodingException if a recipient info cannot be encoded
   */
  public static ASN1Object createRecipientInfos(Vector recipientInfos) throws CodingException {
    SET set = new SET(true);
    for (Enumeration e = recipientInfos.elements(); e.hasMoreElements();) {
      RecipientInfo ri = (RecipientInfo) e.nextElement();
      ASN1Object obj = ri.toASN1Object();
      int type = ri.getRecipientInfoType();
      if (type == KEY_TRANSPORT_RECIPIENT_INFO) {
        set.addComponent(obj);
      } else {
        set.addComponent(new CON_SPEC(type, obj, true));
      }
    }
    return set;
  }

  /**
   * Parses the SET OF RecipientInfo that is the next element of the given stream.
   *
   * @param in the stream
   * @param securityProvider the security provider the recipient infos shall use, or null
   * @return the recipient infos
   * @exception CMSParsingException if the encoding is invalid
   * @exception IOException if reading fails
   */
  public static RecipientInfo[] parseRecipientInfos(DerInputStream in, SecurityProvider securityProvider)
      throws CMSParsingException, IOException {
    ASN1Object set;
    try {
      set = DerCoder.decode(in);
    } catch (CodingException e) {
      throw new CMSParsingException("Error parsing RecipientInfos: " + e.getMessage());
    }
    return parseRecipientInfos(set, securityProvider);
  }

  /**
   * Parses a SET OF RecipientInfo.
   *
   * @param set the RecipientInfos as ASN.1 SET
   * @param securityProvider the security provider the recipient infos shall use, or null
   * @return the recipient infos
   * @exception CMSParsingException if the structure is invalid
   */
  public static RecipientInfo[] parseRecipientInfos(ASN1Object set, SecurityProvider securityProvider)
      throws CMSParsingException {
    if (!set.isA(ASN.SET)) {
      throw new CMSParsingException("Invalid RecipientInfos: SET expected!");
    }
    RecipientInfo[] result = new RecipientInfo[set.countComponents()];
    try {
      for (int i = 0; i < result.length; i++) {
        ASN1Object obj = set.getComponentAt(i);
        if (obj.isA(ASN.SEQUENCE)) {
          result[i] = new KeyTransRecipientInfo(obj);
          result[i].setSecurityProvider(securityProvider);
          continue;
        }
        if (!obj.isA(ASN.CON_SPEC)) {
          throw new CMSParsingException("Invalid RecipientInfo: " + obj.getAsnType());
        }
        int tag = obj.getAsnType().getTag();
        ASN1Object value = ((CON_SPEC) obj).forceImplicitlyTagged(ASN.SEQUENCE);
        switch (tag) {
          case KEY_AGREE_RECIPIENT_INFO:
            result[i] = new KeyAgreeRecipientInfo(value, securityProvider);
            break;
          case KEK_RECIPIENT_INFO:
            result[i] = new KEKRecipientInfo(value, securityProvider);
            break;
          case PASSWORD_RECIPIENT_INFO:
            result[i] = new PasswordRecipientInfo(value, securityProvider);
            break;
          case OTHER_RECIPIENT_INFO:
            result[i] = new OtherRecipientInfo(value);
            if (securityProvider != null) {
              result[i].setSecurityProvider(securityProvider);
            }
            break;
          default:
            throw new CMSParsingException("Invalid RecipientInfo tag: " + tag);
        }
      }
    } catch (CodingException e) {
      throw new CMSParsingException("Error parsing RecipientInfo: " + e.getMessage());
    }
    return result;
  }
}

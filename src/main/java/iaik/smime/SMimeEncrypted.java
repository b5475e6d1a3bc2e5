package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyAgreeRecipientInfo;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

import javax.crypto.SecretKey;

/**
 * This class stores encrypted (enveloped) data in a way compatible to S/MIME.
 * 
 */
public class SMimeEncrypted extends EnvelopedDataStream {

  /**
   * The algorithm parameters for the content encryption algorithm.
   */
  private AlgorithmParameters algorithmParameters;

  /**
   * The content encryption algorithm.
   */
  private AlgorithmID contentEncryptionAlgorithm;

  // constructors

  /**
   * Create a new SMimeEncrypted object from the given InputStream for
   * encoding/encrypting.
   * 
   * @param data
   *          The data to encrypt.
   * @param contentEncryptionAlgorithm
   *          The algorithm id used for content encryption.
   * @param keyLength
   *          Key length for symmetric key [bits].
   * @exception NoSuchAlgorithmException
   *              If an encryption algorithm supplied is not supported.
   */
  public SMimeEncrypted(InputStream data, AlgorithmID contentEncryptionAlgorithm,
      int keyLength) throws NoSuchAlgorithmException {
    super(data, contentEncryptionAlgorithm, keyLength);
  }

  /**
   * Decoding constructor. This constructor is intended to decode and decrypt an
   * EnvelopedData object.
   * 
   * @param in
   *          The input stream from which to read the contents.
   * @exception IOException
   *              If an I/O error occurs.
   */
  public SMimeEncrypted(InputStream in) throws IOException {
    // The no-argument constructor leaves every field unset, so all state comes from decode.
    this();
    try {
      // A CMSException from decoding is rethrown as an IOException, so callers of this constructor
      // only have to handle IOException.
      decode(in);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  // methods

  /**
   * Encode this object (the content type together with the EnvelopedData) and
   * write it to the given OutputStream.
   * 
   * @param out
   *          The OutputStream to write to.
   * @param blockSize
   *          The block size for streaming EnvelopedData.
   * @exception IOException
   *              If an I/O error occurs.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    // The block size is stored before encoding because the encoding step reads blockSize_ when it
    // builds the EnvelopedData.
    blockSize_ = blockSize;
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Encode and write this object to the given OutputStream, using a block
   * size of 2048.
   * 
   * @param out
   *          The OutputStream to write to.
   * @exception IOException
   *              If an I/O error occurs.
   */
  public void writeTo(OutputStream out) throws IOException {
    this.writeTo(out, 2048);
  }
  
  /**
   * Build the ASN.1 structure: a SEQUENCE holding the content type and the
   * EnvelopedData in an indefinite length [0] tag. A negative block size
   * selects a block size of 2048.
   * 
   * @param blockSize The block size for streaming EnvelopedData.
   * @return The SEQUENCE as an ASN1Object.
   * @exception CMSException Thrown if the object cannot be encoded.
   */
  public ASN1Object toASN1Object(int blockSize)
      throws CMSException {
    
    blockSize_ = blockSize;

    // Any negative block size falls back to 2048, the same value the one-argument writeTo uses;
    // zero is passed on unchanged.
    if (blockSize_ < 0) {
      blockSize_ = 2048;
    }

    ConstructedType eDataType = new SEQUENCE(true);
    
    eDataType.addComponent(this.getContentType());
    // The EnvelopedData is wrapped in an explicit [0] tag after the content type OID, and the tag
    // uses indefinite length so the content can be streamed without knowing its size in advance.
    ASN1Object envelopedDataSpec = new CON_SPEC(0, super.toASN1Object(blockSize_));
    envelopedDataSpec.setIndefiniteLength(true);
    eDataType.addComponent(envelopedDataSpec);
    return eDataType;
  }
  
  /**
   * Set the content encryption key and initialize the cipher with it.
   * 
   * @param contentEncryptionAlgorithm
   *          The symmetric encryption algorithm id.
   * @param symmetricKey
   *          The generated content encryption key.
   * @param provider the SecurityProvider to be used for crypto operations.
   * @exception NoSuchAlgorithmException
   *              If the cipher configuration failed.
   */
  void setContentKey(AlgorithmID contentEncryptionAlgorithm, 
      SecretKey symmetricKey, SecurityProvider provider) throws NoSuchAlgorithmException {
    securityProvider_ = provider;
    // When no provider is given, the default provider is only looked up here and its result is
    // discarded; securityProvider_ stays null.
    if (securityProvider_ == null) {
        SecurityProvider.getSecurityProvider();
    }
    this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
    symmetricKey_ = symmetricKey;
    // keyChanged_ is set here, so a later initCipher call skips setting up the cipher again; the
    // cipher set up below is the one used.
    keyChanged_ = true;
    // A new wrapper for plain data content replaces any earlier encrypted content info, so setting
    // a key always starts from a fresh cipher state.
    encryptedContentInfo_ = new EncryptedStreamWrapper(ObjectID.cms_data, null);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    try {
      encryptedContentInfo_.setupCipher(contentEncryptionAlgorithm, (Key)symmetricKey_, (AlgorithmParameterSpec)null);
      // The parameters the cipher engine chose, such as an IV, are kept so initCipher can set up
      // the cipher again with the same values.
      algorithmParameters = ((EncryptedStreamWrapper)encryptedContentInfo_).getCipherEngine().getParameters();
    } catch (InvalidKeyException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + ex.toString());
    }
  }
  
  /**
   * Generate a content encryption key and initialize the cipher with it.
   * 
   * @param contentEncryptionAlgorithm
   *          The symmetric encryption algorithm id.
   * @param keyLength
   *          The key length for the cek [bits].
   * @param provider the SecurityProvider to be used for crypto operations.
   * @exception NoSuchAlgorithmException
   *              If the cipher configuration failed.
   */
  void generateContentKey(AlgorithmID contentEncryptionAlgorithm, int keyLength, 
      SecurityProvider provider) throws NoSuchAlgorithmException {
    securityProvider_ = provider;
    // The key is generated with the default provider when none is given, but the original provider
    // argument, which may be null, is passed on to setContentKey.
    SecurityProvider keyProvider = securityProvider_;
    if (keyProvider == null) {
        keyProvider = SecurityProvider.getSecurityProvider();
    }
    this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
    symmetricKey_ = keyProvider.generateKey(contentEncryptionAlgorithm, keyLength);
    this.setContentKey(contentEncryptionAlgorithm, symmetricKey_, provider);
  }
  
  /**
   * Initialize the symmetric Cipher with the content encryption key and
   * algorithm parameters, unless the key has been changed.
   * 
   * @exception NoSuchAlgorithmException
   *              If the cipher cannot be initialized.
   */
  void initCipher() throws NoSuchAlgorithmException {
    // Setup only runs when the key has not been changed since the last setContentKey; each
    // required field is then checked in turn and the first one missing raises a
    // NullPointerException.
    if (!keyChanged_) {
      if (symmetricKey_ == null) {
        throw new NullPointerException("Cannot init cipher: Missing content encryption key!");
      }
      if (contentEncryptionAlgorithm == null) {
        throw new NullPointerException("Cannot init cipher: Missing content encryption algorithm id!");
      }
      if (encryptedContentInfo_ == null) {
        throw new NullPointerException("Cannot init cipher: Missing encrypted content info!");
      }
      try {
        encryptedContentInfo_.setupCipher(contentEncryptionAlgorithm, symmetricKey_, algorithmParameters);
      } catch (InvalidKeyException ex) {
        throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
      } catch (InvalidAlgorithmParameterException ex) {
        throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + ex.toString());
      }
    }
  }

  /**
   * Search the RecipientInfos vector for recipient information for a
   * specified recipient.
   * 
   * @param recipient
   *          The recipient's certificate.
   * @return The index of the RecipientInfo for the respective recipient if there is
   *         one, or -1, if no RecipientInfo object is found for the recipient.
   */
  public int getRecipientInfoIndex(X509Certificate recipient) {
    // The index is raised before each test, so the first RecipientInfo has index 0; -1 is returned
    // when the vector is empty or nothing matches.
    int index = -1;
    for (Enumeration en = recipientInfos_.elements(); en.hasMoreElements(); ) {
      index++;
      if (((RecipientInfo)en.nextElement()).isRecipientInfoFor(recipient) != null) {
        return index;
      }
    }
    return -1;
  }
  
  /**
   * Get the content encryption algorithm used by this EnvelopedData object.
   * 
   * @return The content encryption algorithm.
   */
  public AlgorithmID getEncryptionAlgorithm() {
    // This reads from the encrypted content info, not the stored field, so it throws a
    // NullPointerException when no key or content has been set yet.
    return encryptedContentInfo_.getContentEncryptionAlgorithm();
  }

  /**
   * Decrypt the content encryption key with the given key and set up the
   * cipher for decryption.
   * 
   * @param recipient
   *          Key for decrypting the content encryption key.
   * @param receiverCertificate
   *          The receivers certificate.
   * @return The decrypted content encryption key.
   * @exception InvalidKeyException
   *              If the key cannot be used for decrypting the content
   *              encryption key.
   * @exception SMimeException
   *              If some other error occurs.
   */
  public SecretKey decryptSymmetricKey(Key recipient, X509Certificate receiverCertificate) 
    throws InvalidKeyException, SMimeException {
    try {
      // An InvalidKeyException is rethrown unchanged so callers can tell a wrong key apart from
      // other failures, which are wrapped in SMimeException.
      return super.setupCipher(recipient, receiverCertificate);
    } catch (InvalidKeyException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SMimeException("Key/content decryption error: " + ex.toString());
    }
  }
  
  /**
   * Decrypt the content encryption key with the given key and set up the
   * cipher for decryption.
   * 
   * @param recipient
   *          Key for decrypting the content encryption key.
   * @param keyIdentifier
   *          The KeyIdentifier of the recipient's certificate.
   * @return The decrypted content encryption key.
   * @exception InvalidKeyException
   *              If the key cannot be used for decrypting the content
   *              encryption key.
   * @exception SMimeException
   *              If some other error occurs.
   */
  public SecretKey decryptSymmetricKey(Key recipient, KeyIdentifier keyIdentifier) 
    throws InvalidKeyException, SMimeException {
      try {
        return super.setupCipher(recipient, keyIdentifier);
      } catch (InvalidKeyException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new SMimeException("Key/content decryption error: " + ex.toString());
      }
  }
  
  /**
   * Decrypt the content encryption key with the given key and set up the
   * cipher for decryption.
   * 
   * @param recipient
   *          Key for decrypting the content encryption key.
   * @param index
   *          The index of the requested RecipientInfo object.
   * @return The decrypted content encryption key.
   * @exception InvalidKeyException
   *              If the key cannot be used for decrypting the content
   *              encryption key.
   * @exception SMimeException
   *              If some other error occurs.
   */
  public SecretKey decryptSymmetricKey(Key recipient, int index) 
    throws InvalidKeyException, SMimeException {
      try {
        return super.setupCipher(recipient, index);
      } catch (InvalidKeyException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new SMimeException("Key/content decryption error: " + ex.toString());
      }
  }
  
  /**
   * Add a new recipient to this envelopedData object using the specified
   * algorithm to encrypt the cek and utility to generate and encrypt the CEK.
   * If a KeyAgreeRecipientInfo for the RecipientEncryptionAlgorithmIdentifier
   * already resides in the set of recipients, the new recipient's data is added
   * to the pre-existing KeyAgreeRecipientInfo. 
   * 
   * @param recipient The recipient's certificate.
   * @param recipientEncryptionAlgorithm The algorithm used for key agreement.
   * @param keyEncryptionAlgorithm The algorithm to wrap the content encryption key.
   * @param keyLength key length of the cek 
   * @return The key pair generated internally for key agreement.
   * @exception SMimeException
   *              If the recipient's public key is invalid or cannot be
   *              accessed or is of an invalid type for envelope encryption.
   */
  public KeyPair addRecipient(X509Certificate recipient, 
                  AlgorithmID recipientEncryptionAlgorithm,
                  AlgorithmID keyEncryptionAlgorithm, int keyLength)
      throws SMimeException {
    // check if we already have a KeyAgreeRecipientInfo w/ given algorithm id in our recipients vector:
    KeyPair recipientKeyPair = null;
    KeyAgreeRecipientInfo rInfo = null;
    // The first KeyAgreeRecipientInfo with the same key agreement and key wrap algorithms gets the
    // recipient. Any exception during the check skips that entry.
    for (Enumeration en = recipientInfos_.elements(); en.hasMoreElements(); ) {
      RecipientInfo recipientInfo = (RecipientInfo)en.nextElement();
      if (recipientInfo.getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
        try {
          rInfo = (KeyAgreeRecipientInfo)recipientInfo;
          if (rInfo.getKeyEncryptionAlgorithm().equals(recipientEncryptionAlgorithm) &&
              rInfo.getKeyWrapAlgorithm().equals(keyEncryptionAlgorithm)) {
            recipientKeyPair = rInfo.addRecipient(recipient, 0);
            break;
          }
        } catch (Exception ex) {
          // no KeyAgreeRecipientInfo for us!
        }
      }
    }
    // A new KeyAgreeRecipientInfo is only built when no existing one accepted the recipient.
    if (recipientKeyPair == null) {
      // create new KeyAgreeRecipientInfo:
      rInfo = new KeyAgreeRecipientInfo(recipientEncryptionAlgorithm, keyEncryptionAlgorithm, keyLength);
      try {
        recipientKeyPair = rInfo.addRecipient(recipient, 0);
      } catch (X509ExtensionException ex) {
        throw new InternalErrorException("Error creating KeyAgreeRecipientInfo: " + ex.toString(), ex);
      } catch (InvalidKeyException ex) {
        throw new SMimeException("Cannot add recipient: " + ex.toString());
      }
      // Only a newly built rInfo is added; an existing entry is already in the list.
      addRecipientInfo(rInfo);
    }
    return recipientKeyPair;
  }
  /**
   * Add a new recipient to this envelopedData object using the specified
   * algorithm to encrypt the cek. 
   *
   * @param recipient The recipient's certificate.
   * @param keyEncryptionAlgorithm The algorithm to wrap the content encryption key.
   */
  public void addRecipient(X509Certificate recipient, 
      AlgorithmID keyEncryptionAlgorithm) {
    // Key transport needs no generated key pair, so nothing is returned.
    KeyTransRecipientInfo rInfo = new KeyTransRecipientInfo(recipient, keyEncryptionAlgorithm);
    addRecipientInfo(rInfo);
  }
  
  // package-private constructors
  
  /**
   * Internal constructor for derived classes.
   */
  SMimeEncrypted() {
  }

}

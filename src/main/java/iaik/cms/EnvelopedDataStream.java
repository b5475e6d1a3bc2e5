package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Represents a CMS EnvelopedData type in streaming mode.
 * It may be used for creating new enveloped messages as well as for
 * parsing incoming ones, e.g.:
 * <pre>
 * EnvelopedDataStream envDataStream = new EnvelopedDataStream(inputStream);
 * envDataStream.setupCipher(privateKey, recipientCert);
 * InputStream decrypted = envDataStream.getInputStream();
 * </pre>
 *
 **/
public class EnvelopedDataStream implements ContentStream, EOFListener {
  /**
   * EnvelopedData version (calculated).
   **/
  protected int version_ = 0;

  /**
   * Originator info.
   **/
  protected OriginatorInfo originatorInfo_;

  /**
   * RecipientInfos.
   **/
  protected Vector recipientInfos_;

  /**
   * Protected content info.
   **/
  protected EncryptedContentInfoStream encryptedContentInfo_;

  /**
   * Unprotected Attributes.
   **/
  protected Attribute[] unprotectedAttrs_;

  /**
   * Security provider used for content encryption, etc.
   */
  protected SecurityProvider securityProvider_;

  /** The secret symmetric key. */
  protected SecretKey symmetricKey_;

  /** Have the recipient infos to be encrypted. */
  protected boolean keyChanged_;

  /** The block size for the stream. */
  protected int blockSize_;

  /**
   * Debug on?
   */
  private static boolean debugMode =
    DebugCMS.getDebugMode() && EnvelopedDataStream.debugMode;

  /** Internal DER input stream for parsing, etc. */
  private DerInputStream derInput;

  static Class recipientInfosClass;
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Write the EnvelopedData DER encoded to the passed output stream,
   * using the given block size.
   *
   * @param out The output stream to write the EnvelopedData to.
   * @param blockSize The block size to be used; if not positive, the block size
   * set for this object is used.
   * @exception IOException If an I/O or encoding error occurs.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    }
    catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Write the EnvelopedData DER encoded to the passed output stream.
   *
   * @param out The output stream to write the EnvelopedData to.
   * @exception IOException If an I/O or encoding error occurs.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    }
    catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Get a String representation of this EnvelopedData.
   *
   * @param verbose If true, the string returned will contain every RecipientInfo
   * in full, otherwise only the number of RecipientInfos.
   * @return A String representation of this EnvelopedData.
   */
  public String toString(boolean verbose) {
    StringBuffer ret = new StringBuffer();
    ret.append("Version: " + version_ + "\n");
    if ((originatorInfo_ != null) && !originatorInfo_.isEmpty()) {
      ret.append("originatorInfo: " + originatorInfo_ + "\n");
    }
    if (verbose) {
      for (int i = 0; i < recipientInfos_.size(); i++) {
        ret.append("RecipientInfo " + (i + 1) + ": {\n");
        Utils.printIndented(((RecipientInfo)recipientInfos_.elementAt(i)).toString(),
         true, ret);
        ret.append("\n}\n");
      }
    }
    else {
      ret.append("RecipientInfos: " + recipientInfos_.size() + "\n");
    }
    ret.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptedContentInfo_.toString(), true, ret);
    ret.append("\n}");
    if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
      ret.append("\nUnprotected attributes: {\n");
      for (int i = 0; i < unprotectedAttrs_.length; i++) {
        Utils.printIndented(unprotectedAttrs_[i].toString(), false, ret);
      }
      ret.append("\n}");
    }

    return ret.toString();
  }

  /**
   * Get a String representation of this EnvelopedData object.
   *
   * @return A String representation of this EnvelopedData.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Get this envelopedDataStream proceeded so far as ASN1Object.
   * If the symmetric key has changed, it is encrypted for every recipient first.
   *
   * @param blockSize The block size to be used; if not positive, the block size
   * set for this object is used.
   *
   * @return The EnvelopedData proceeded so far as ASN.1 structure.
   * @exception CMSException if no recipients are specified or encoding fails.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (blockSize <= 0)
        blockSize = blockSize_;
    if ((recipientInfos_ == null) || (recipientInfos_.size() == 0)) {
      throw new CMSException("No recipients specified.");
    }

    if ((symmetricKey_ != null) && keyChanged_) {
      Enumeration recInfos = recipientInfos_.elements();
      while (recInfos.hasMoreElements()) {
        RecipientInfo recInfo = (RecipientInfo)recInfos.nextElement();
        recInfo.encryptKey(symmetricKey_);
      }
      keyChanged_ = false;
    }

    encryptedContentInfo_.setBlockSize(blockSize);

    ConstructedType envelopedData = new SEQUENCE(true);
    try {
      envelopedData.addComponent(new INTEGER(version_));
      if ((originatorInfo_ != null) && !originatorInfo_.isEmpty()) {
        envelopedData.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }

      // add the recipients ...
      envelopedData.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));

      // add encrypted content ...
      envelopedData.addComponent(encryptedContentInfo_.toASN1Object());

      // unprotected attrs, if any ...
      if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
        ASN1Object uattrs = ASN.createSetOf(unprotectedAttrs_);
        envelopedData.addComponent(new CON_SPEC(1, uattrs, true));
      }
    }
    catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }

    return envelopedData;
  }

  /**
   * Get this envelopedDataStream proceeded so far as ASN1Object,
   * using the block size set for this object.
   *
   * @return The EnvelopedData proceeded so far as ASN.1 structure.
   * @exception CMSException in various failure conditions.
   */
  public ASN1Object toASN1Object() throws CMSException {
      return toASN1Object(-1);
  }


  /**
   * Setup the session key for the EnvelopedData for a receiver.
   * Find the matching RecipientInfo for the specified receiver certificate and use that
   * RecipientInfo to decrypt the session key with the given private key.
   * Setup the session key to start decrypting the content.
   *
   * @param privateKey The private key of the receiver to decrypt the session key.
   * @param receiverCert The certificate of the receiver specifying the RecipientInfo.
   *
   * @return The decrypted session key.
   *
   * @exception InvalidKeyException If the given key is invalid or
   * an error occurs during decryption of the session key.
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   * @exception CMSException If no RecipientInfo for the specified receiver is included or the
   * RecipientInfo is inconsistent.
   */
  public SecretKey setupCipher(Key privateKey, X509Certificate receiverCert)
      throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    RecipientInfo recipientInfo = null;

    Enumeration recipInfos = recipientInfos_.elements();
    CertificateIdentifier certId = null;
    while (recipInfos.hasMoreElements()) {
      recipientInfo = (RecipientInfo)recipInfos.nextElement();
      certId = recipientInfo.isRecipientInfoFor(receiverCert);
      if (certId != null) {
          // found the right RecipientInfo
          break;
      }
    }

    if (certId == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }

    String contentEncryptionAlg = encryptedContentInfo_.getContentEncryptionAlgorithm().
       getRawImplementationName();

    SecretKey key = recipientInfo.decryptKey(privateKey, certId, contentEncryptionAlg);

    setupCipher(key);
    return key;
  }


  /**
   * Setup the session key for the EnvelopedData for a receiver.
   * Find the matching RecipientInfo for the specified key identifier and use that
   * RecipientInfo to decrypt the session key with the given key.
   * Setup the session key to start decrypting the content.
   *
   * @param privateKey The key of the receiver to decrypt the session key.
   * @param keyIdentifier The identifier specifying the RecipientInfo.
   *
   * @return The decrypted session key.
   *
   * @exception InvalidKeyException If the given key is invalid or
   * an error occurs during decryption of the session key.
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   * @exception CMSException If no RecipientInfo for the specified identifier is included or the
   * RecipientInfo is inconsistent.
   */
  public SecretKey setupCipher(Key privateKey, KeyIdentifier keyIdentifier)
    throws InvalidKeyException, NoSuchAlgorithmException, CMSException {

    RecipientInfo recipientInfo = getRecipientInfo(keyIdentifier);
    if (recipientInfo == null) {
          throw new CMSException("No recipient for the given recipient identifier included!");
    }

    String contentEncryptionAlg = encryptedContentInfo_.getContentEncryptionAlgorithm().
        getRawImplementationName();

    SecretKey key = recipientInfo.decryptKey(privateKey, keyIdentifier, contentEncryptionAlg);

    setupCipher(key);
    return key;
  }

  /**
   * Setup the session key for a receiver.
   * Use the RecipientInfo specified by its index to decrypt the session key with the given key.
   * Setup the session key to start decrypting the content.
   *
   * @param privateKey The key of the receiver to decrypt the session key.
   * @param i Index of the RecipientInfo within the recipient list to be used for receiving the
   * session key. Values can range from 0 to number of recipients - 1.
   *
   * @return The decrypted session key.
   *
   * @exception InvalidKeyException If the given key is invalid or
   * an error occurs during decryption of the session key.
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   * @exception CMSException If the RecipientInfo is inconsistent.
   */
  public SecretKey setupCipher(Key privateKey, int i) throws InvalidKeyException,
      NoSuchAlgorithmException, CMSException {

    if ((i < 0) || (i >= recipientInfos_.size())) {
      throw new ArrayIndexOutOfBoundsException("RecipientInfo index out of bounds!");
    }

    RecipientInfo recipientInfo = (RecipientInfo)recipientInfos_.elementAt(i);

    String contentEncryptionAlg = encryptedContentInfo_.getContentEncryptionAlgorithm().
       getRawImplementationName();

    SecretKey key = recipientInfo.decryptKey(privateKey, null, contentEncryptionAlg);

    setupCipher(key);
    return key;
  }

  /**
   * Set the session key and setup the cipher of the encrypted content info.
   * Use
   * <br>
   * setupCipher(Key privateKey, KeyIdentifier keyIdentifier) or
   * <br>
   * setupCipher(Key privateKey, int i) or
   * <br>
   * setupCipher(Key privateKey, X509Certificate receiverCert)
   * <br>
   * to obtain the session key from a RecipientInfo.
   *
   * @param key The session key used for encryption/decryption.
   *
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not
   * available/supported.
   */
  public void setupCipher(Key key)
    throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    encryptedContentInfo_.setupCipher(key);
  }

  /**
   * Set the unprotected attributes for this enveloped data stream.
   *
   * @param attributes An array containing all attributes.
   */
  public void setUnprotectedAttributes(Attribute[] attributes) {
    unprotectedAttrs_ = attributes;
    updateVersion();
  }

  public void setSecurityProvider(SecurityProvider provider) {
    securityProvider_ = provider;
    if (recipientInfos_ != null) {
        Object[] ris = Util.toArray(recipientInfos_);
        for (int i = 0; i < ris.length; i++) {
          RecipientInfo recInfo = (RecipientInfo)ris[i];
          if (recInfo.getSecurityProvider() == null)
            recInfo.setSecurityProvider(securityProvider_);
        }
    }
    if ((encryptedContentInfo_ != null) &&
        (encryptedContentInfo_.getSecurityProvider() == null))
        encryptedContentInfo_.setSecurityProvider(provider);
  }

  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
      recipientInfos_.removeAllElements();
      for (int i=0; i<recipientInfos.length; i++)
          addRecipientInfo(recipientInfos[i]);
  }

  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    originatorInfo_ = originatorInfo;
    updateVersion();
  }

  public void setInputStream(InputStream inputStream) {
    if (encryptedContentInfo_ == null)
      throw new NullPointerException("Cannot set content input stream. " +
       "Internal EncryptedContentInfo not initialized!");
    encryptedContentInfo_.setInputStream(inputStream);
  }

  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  public void notifyEOF() throws IOException {
    // check for unprotected attributes ...
    if (derInput.nextIsContextSpecific()) {
      try {
        int tag = derInput.readContextSpecific(ASN.SET.getTag());
        if (tag != 1) { // 1 == attributes ...
          throw new IOException("Error parsing unprotected attributes. Invalid tag: " + tag);
        }
        unprotectedAttrs_ = AttributeDecoder.decodeAttributes(DerCoder.decode(derInput));
      }
      catch (CodingException ex) {
        throw new IOException("Error parsing unprotected attributes: " +
          ex.getMessage());
      }
    }
    if (Utils.getIaikProviderVersion() >= 3.16) {
      derInput.readEOC(); // read end-of-contents octets
    }
  }


  /**
   * Get the EnvelopedData version.
   * The version is calculated from the originator info, the types of the
   * RecipientInfos and the presence of unprotected attributes.
   *
   * @return version value.
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Returns all unprotected attributes.
   * @return An array containing all unprotected attributes. Returns an array of length 0 if no
   * unprotected attributes have been found.
   */
  public Attribute[] getUnprotectedAttributes() {
    if (unprotectedAttrs_ == null) {
      unprotectedAttrs_ = new Attribute[0];
    }
    return unprotectedAttrs_;
  }

  /**
   * Get the unprotected attribute of the specified type.
   * @param type the ObjectID of the Attribute.
   * @return The unprotected attribute of the specified type if present, otherwise null.
   */
   public Attribute getUnprotectedAttribute(ObjectID type) {
    Attribute ret = null;
    if (unprotectedAttrs_ != null) {
      for (int i = 0; i < unprotectedAttrs_.length; i++) {
        if (unprotectedAttrs_[i].getType().equals(type)) {
          ret = unprotectedAttrs_[i];
          break;
        }
      }
    }
    return ret;
  }

  /**
   * Returns the default SecurityProvider.
   * Returns the default SecurityProvider or null, if no SecurityProvider has been set.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Returns the RecipientInfos of the specified type.
   * @param recipientInfoType The RecipientInfoType to retrieve.
   * @return All RecipientInfos of the specified type. Returns an array of length 0, if there are
   * no RecipientInfos of the specified type.
   */
  public RecipientInfo[] getRecipientInfos(int recipientInfoType) {
    Enumeration recipInfos = recipientInfos_.elements();
    Vector retRecipInfos = new Vector();
    while (recipInfos.hasMoreElements()) {
      RecipientInfo recipInfo = (RecipientInfo)recipInfos.nextElement();
      if (recipInfo.getRecipientInfoType() == recipientInfoType) {
        retRecipInfos.addElement(recipInfo);
      }
    }
    RecipientInfo[] ret = new RecipientInfo[retRecipInfos.size()];
    retRecipInfos.copyInto(ret);
    return ret;
  }

  /**
   * Returns all defined RecipientInfos.
   * @return An array of all defined RecipientInfos.
   */
  public RecipientInfo[] getRecipientInfos() {
    return (RecipientInfo[])Util.toArray(recipientInfos_, (recipientInfosClass != null) ?
       recipientInfosClass : (recipientInfosClass = classForName("iaik.cms.RecipientInfo")));
  }

  /**
   * Get the RecipientInfo of the specified receiver.
   *
   * @param cert The certificate of the receiver specifying the right RecipientInfo.
   *
   * @return The corresponding RecipientInfo, if a RecipientInfo was found, otherwise null.
   */
  public RecipientInfo getRecipientInfo(X509Certificate cert) {
    RecipientInfo recipientInfo;
    Enumeration recipients = recipientInfos_.elements();

    while (recipients.hasMoreElements()) {
      recipientInfo = (RecipientInfo)recipients.nextElement();

      if (recipientInfo.isRecipientInfoFor(cert) != null) {
        return recipientInfo;
      }
    }
    return null;
  }

  /**
   * Get the RecipientInfo of the specified receiver.
   *
   * @param keyIdentifier The identifier specifying the right RecipientInfo.
   *
   * @return The corresponding RecipientInfo, if a RecipientInfo was found, otherwise null.
   */
   public RecipientInfo getRecipientInfo(KeyIdentifier keyIdentifier) {
    RecipientInfo recipientInfo;

    Enumeration recipientInfos = recipientInfos_.elements();
    while (recipientInfos.hasMoreElements()) {
      recipientInfo = (RecipientInfo)recipientInfos.nextElement();

      if (recipientInfo.isRecipientInfoFor(keyIdentifier)) {
        return recipientInfo;
      }
    }
    return null;
  }

  /**
   * Get the OriginatorInfo.
   *
   * @return The OriginatorInfo if present, otherwise null.
   */
  public OriginatorInfo getOriginatorInfo() {
    return originatorInfo_;
  }

  public InputStream getInputStream() {
      return encryptedContentInfo_.getInputStream();
  }

  /**
   * Get the EncryptedContentInfo of this EnvelopedData.
   *
   * @return The encryptedContentInfo field of this EnvelopedData.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo_;
  }

  /**
   * Get the content type of this content.
   * @return EnvelopedData
   */
  public ObjectID getContentType() {
    return ObjectID.cms_envelopedData;
  }

  public int getBlockSize() {
    return blockSize_;
  }

  public void decode(InputStream in) throws CMSParsingException, IOException {
    int tag;

    if (!(in instanceof DerInputStream)) {
        in = new DerInputStream(in);
    }

    DerInputStream derIn = ((DerInputStream)in).readSequence();
    if (derIn.nextTag() == ASN.ObjectID.getTag()) {
      // we have to read into the content field ...
      ObjectID contentType = derIn.readObjectID();

      if (!contentType.equals(ObjectID.cms_envelopedData)) {
        throw new CMSParsingException("Content type not EnvelopedData!");
      }

      derIn = derIn.readContextSpecific().readSequence();
    }

    derInput = derIn;

    version_ = derInput.readInteger().intValue();
    RecipientInfo[] recipInfos;

    if (derInput.nextIsContextSpecific()) {
      // ok, we have originatorInfo ...
      tag = derInput.readContextSpecific(ASN.SEQUENCE.getTag());
      if (tag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag);
      }

      originatorInfo_ = new OriginatorInfo(derInput);
    }

    recipInfos = RecipientInfo.parseRecipientInfos(derInput, securityProvider_);

    recipientInfos_ = Util.getVector(recipInfos);


    if ((originatorInfo_ != null) && !originatorInfo_.isEmpty()) {
        // setup all RecipientInfos of type KeyAgreeRecipientInfo
        // with the originator public keys found in the OriginatorInfo
        for (int i=0; i<recipInfos.length; i++) {
          if (recipInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
              KeyAgreeRecipientInfo keyAgreeInfo = (KeyAgreeRecipientInfo)recipInfos[i];
              KeyIdentifier originatorId = keyAgreeInfo.getOriginator();
              if ((originatorId != null) && (originatorId.getKeyIdType() != 4)) {
                  try {
                    X509Certificate cert = originatorInfo_.getCertificate((CertificateIdentifier)originatorId);
                    if (cert != null) {
                        keyAgreeInfo.setOriginatorKeyPair(cert.getPublicKey(), null);
                    }
                  }
                  catch (Exception ex) {}
              }
          }
        }
    }

    encryptedContentInfo_ = new EncryptedContentInfoStream(derInput);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    encryptedContentInfo_.inputStream =
        new NotifyEOFInputStream(encryptedContentInfo_.inputStream);
    ((NotifyEOFInputStream)encryptedContentInfo_.inputStream).addEOFListener(this);
  }

  private void updateVersion() {

    version_ = 0;
    if (originatorInfo_ != null) {
       version_ = 2;
       // check for version 4
       if (originatorInfo_.getRevocationInfoChoices().containsOtherRevocationInfos()) {
          version_ = 4;
       }
       else {
           // other certificates require version 4, attribute certificate type 2 version 3
           CertificateSet certificateSet = originatorInfo_.getCertificateSet();
           if (certificateSet.containsOtherCertificates()) {
              version_ = 4;
           }
           else if (certificateSet.getAttributeCertificateType() == 2) {
              version_ = 3;
           }
       }
    }
    // now check recipientInfos for version 2 or 3
    if (version_ < 3) {
        Enumeration recInfos = recipientInfos_.elements();
        while (recInfos.hasMoreElements()) {
          RecipientInfo recipInfo = (RecipientInfo)recInfos.nextElement();
          int recType = recipInfo.getRecipientInfoType();
          if (recType > RecipientInfo.KEK_RECIPIENT_INFO) {
             version_ = 3;
             break;
          }
          else if (recType > RecipientInfo.KEY_TRANSPORT_RECIPIENT_INFO) {
             version_ = 2;
          }
        }
        if ((version_ < 2) && (unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
          version_ = 2;
        }
    }
  }

  /**
   * Adds the specified RecipientInfo.
   * @param recipientInfo The RecipientInfo to add.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
      if (recipientInfo.getSecurityProvider() == null)
          recipientInfo.setSecurityProvider(securityProvider_);
      recipientInfos_.addElement(recipientInfo);
      updateVersion();
  }

  /**
   * Create an EnvelopedData object from the given recipientInfos and the encrypted content info.
   *
   * @param recipientInfos An array of the RecipientInfos representing the list of recipients of
   * this enveloped data.
   * @param encryptedContentInfo EncryptedContentInfo containing the encrypted content information.
   */
  public EnvelopedDataStream(RecipientInfo[] recipientInfos,
      EncryptedContentInfoStream encryptedContentInfo) {
    this();
    setRecipientInfos(recipientInfos);
    encryptedContentInfo_ = encryptedContentInfo;
  }


  /**
   * Create an EnvelopedDataStream object.
   * @param in The stream to read the BER encoded EnvelopedData structure from.
   * @param provider Security provider used for content decryption, etc.
   * @exception IOException If an error occurs reading from the input stream.
   * @exception CMSParsingException If errors occur while parsing the EnvelopedData.
   */
  public EnvelopedDataStream(InputStream in, SecurityProvider provider) throws IOException, CMSParsingException {
    this();
    securityProvider_ = provider;
    decode(in);
  }

  /**
   * Create an EnvelopedDataStream for symmetric encryption using the specified symmetric cipher
   * algorithm and the specified keysize.
   * @param plainData The input stream containing the data to be enveloped.
   * @param encryptionAlgorithm The AlgorithmID specifying the symmetric encryption algorithm
   * to be used for encryption of the data.
   * @param keySize specifying the keysize to be used with the symmetric cipher,
   * -1 for the default.
   * @exception NoSuchAlgorithmException
   * @see iaik.cms.SecurityProvider
   */
  public EnvelopedDataStream(InputStream plainData, AlgorithmID encryptionAlgorithm, int keySize)
     throws NoSuchAlgorithmException {
      this(ObjectID.cms_data, plainData, encryptionAlgorithm, keySize);
  }

  /**
   * Create an EnvelopedDataStream for symmetric encryption using the specified symmetric cipher
   * algorithm and the default keysize.
   * @param plainData The input stream containing the data to be enveloped.
   * @param encryptionAlgorithm The AlgorithmID specifying the symmetric encryption algorithm
   * to be used for encryption of the data.
   * @exception NoSuchAlgorithmException
   * @see iaik.cms.SecurityProvider
   */
  public EnvelopedDataStream(InputStream plainData, AlgorithmID encryptionAlgorithm)
     throws NoSuchAlgorithmException {
      this(ObjectID.cms_data, plainData, encryptionAlgorithm, -1);
  }

  /**
   * Create an EnvelopedDataStream object from an input stream containing BER or DER encoded
   * EnvelopedData.
   * @param in The stream to read the BER encoded EnvelopedData structure from.
   * @exception IOException If an error occurs reading from the input stream.
   * @exception CMSParsingException If errors occur while parsing the EnvelopedData.
   */
  public EnvelopedDataStream(InputStream in) throws IOException, CMSParsingException {
      this(in, (SecurityProvider)null);
  }

  /**
   * Create an EnvelopedData object. This is the constructor used by clients building new
   * EnvelopedData objects.
   * @param type The type of the data to be enveloped.
   * @param data The input stream containing the data to be enveloped.
   * @param encryptionAlgorithm The AlgorithmID specifying the symmetric encryption algorithm
   * to be used for encryption of the data.
   * @param keySize specifying the keysize to be used with the symmetric cipher,
   * -1 for the default.
   * @param provider Security provider used for content encryption, etc.
   * @exception NoSuchAlgorithmException
   * @see iaik.cms.SecurityProvider
   */
  public EnvelopedDataStream(ObjectID type, InputStream data, AlgorithmID encryptionAlgorithm,
        int keySize, SecurityProvider provider) throws NoSuchAlgorithmException {
    this();
    securityProvider_ = provider;
    encryptedContentInfo_ = new EncryptedContentInfoStream(type, data);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    symmetricKey_ = encryptedContentInfo_.setupCipher(encryptionAlgorithm, keySize);
    keyChanged_ = true;
  }

  /**
   * Create an EnvelopedData object. This is the constructor used by clients building new
   * EnvelopedData objects.
   * @param type The type of the data to be enveloped.
   * @param data The input stream containing the data to be enveloped.
   * @param encryptionAlgorithm The AlgorithmID specifying the symmetric encryption algorithm
   * to be used for encryption of the data.
   * @param keySize specifying the keysize to be used with the symmetric cipher,
   * -1 for the default.
   * @exception NoSuchAlgorithmException
   * @see iaik.cms.SecurityProvider
   */
  public EnvelopedDataStream(ObjectID type, InputStream data, AlgorithmID encryptionAlgorithm, int keySize)
    throws NoSuchAlgorithmException {
      this(type, data, encryptionAlgorithm, keySize, null);
  }

  /**
   * Create an EnvelopedData object.<br>
   * This is the constructor used by clients building new EnvelopedData objects.
   * @param type The type of the data to be enveloped.
   * @param data The data to be enveloped.
   * @param encryptionAlgorithm The AlgorithmID specifying the symmetric encryption algorithm
   * to be used for encryption of the data.
   * @exception NoSuchAlgorithmException
   * @see iaik.cms.SecurityProvider
   */
  public EnvelopedDataStream(ObjectID type, InputStream data, AlgorithmID encryptionAlgorithm)
    throws NoSuchAlgorithmException {
    this(type, data, encryptionAlgorithm, -1);
  }

  /**
   * Create an empty EnvelopedData object to be filled in later.
   * This constructor may be used for decoding an EnvelopedDataStream from a DER encoded input
   * stream using decode().
   */
  protected EnvelopedDataStream() {
    recipientInfos_ = new Vector();
    blockSize_ = 2048;
  }

}

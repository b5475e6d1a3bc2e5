package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Streaming form: the content is kept as an InputStream and is ciphered only when encoded or read.
 */
public class EncryptedContentInfoStream {

  protected SecurityProvider securityProvider_;

  /**
   * Default segment size for the streamed OCTET STRING; values <= 0 mean no streaming.
   */
  protected int blockSize_ = 2048;

  protected CipherEngine cipher_;

  // Instance variables:
  InputStream inputStream;

  protected AlgorithmID contentEncryptionAlgorithm_;
  protected ObjectID contentType_;

  private static boolean debugMode = DebugCMS.getDebugMode() && EncryptedContentInfoStream.debugMode;


  /**
   * Writes the DER encoded EncryptedContentInfo object to an output stream.
   * @param os output stream
   * @exception CMSException if the content can't be encrypted
   * @exception IOException on stream write error
   */
  public void writeTo(OutputStream os) throws CMSException, IOException
  {
    DerCoder.encodeTo(toASN1Object(), os);
  }


  /**
   * Print out: contentType, content-encryption algorithm and whether content
   * is supplied -- the encrypted content is not shown!
   * @return String : the this object as String
   */
  public String toString() {
    StringBuffer ret = new StringBuffer();

    ret.append("ContentType: "+contentType_.getName()+"\n");
    ret.append("ContentEncryptionAlgorithm: "+contentEncryptionAlgorithm_+"\n");
    ret.append("Content: ");
    if (inputStream != null) {
      ret.append("supplied from an inputstream");
    }
    return ret.toString();
  }

// Instance methods:

  /**
   * Converts this object into a SEQUENCE of the encrypted content type and the
   * content encryption algorithm and the encrypted content. The result is returned as
   * ASN1Object.
   * @return ASN1Object : the encrypted content info as ASN.1 object
   * @exception CMSException if the content can't be encrypted or if essential<br>
   * information is missing
   */
  public ASN1Object toASN1Object() throws CMSException {

    // if there are no mandatory fields, throw an exception.
    if (contentType_ == null)
      throw new CMSException("contentType field not set!");
    if (contentEncryptionAlgorithm_ == null)
      throw new CMSException(
        "contentEncryptionAlgorithm field not set!");

    // Always indefinite length, because the length of the ciphered stream is not known in advance.
    SEQUENCE encContent = new SEQUENCE(true);

    // insert contentType
    encContent.addComponent(contentType_);

    // insert contentEncryptionAlgorithm
    encContent.addComponent(contentEncryptionAlgorithm_.toASN1Object());

    try {
      if (inputStream != null) {
        CON_SPEC conspec = null;
        if (cipher_ == null) {
          throw new CMSException("Cipher not initialized!");
        }
        // The field is replaced by the ciphering stream, so a second call of toASN1Object or
        // writeTo would cipher the already ciphered stream; encode once.
        inputStream = ((InputStreamCipherEngine)cipher_).cipher(inputStream, blockSize_);
        OCTET_STRING os = new OCTET_STRING(inputStream, blockSize_);
        conspec = new CON_SPEC(0, os, true);
        encContent.addComponent(conspec);
      }
    }
    catch (Exception ex) {
      // Every failure, including the stream cast, becomes a CMSException carrying only the
      // message.
      throw new CMSException(ex.getMessage());
    }

    return encContent;
  }


  /**
   * Initializes the cipher for decryption with the current content-encryption
   * algorithm.
   * @param cek the content-encryption key
   * @param params algorithm parameters to be used
   * @exception InvalidAlgorithmParameterException if the cipher can't be setup with
   * these parameters
   * @exception InvalidKeyException invalid key
   * @exception NoSuchAlgorithmException algorithm not supported
   */
  public void setupCipher(Key cek, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
             NoSuchAlgorithmException
  {
    // Falls back to the global provider when none was set on this object.
    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    if (this instanceof EncryptedContentInfo) {
      // The subclass needs a byte-array engine and this class a stream engine.
      cipher_ = sp.getByteArrayCipherEngine(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, params);
    } else {
      cipher_ = sp.getInputStreamCipherEngine(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, params);
    }
  }

  /**
   * Initializes the cipher for decryption with the current content-encryption
   * algorithm.
   * @param cek the content-encryption key
   * @param params algorithm parameters to be used
   * @exception InvalidAlgorithmParameterException if the cipher can't be setup with
   * these parameters
   * @exception InvalidKeyException invalid key
   * @exception NoSuchAlgorithmException algorithm not supported
   */
  public void setupCipher(Key cek, AlgorithmParameters params)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
             NoSuchAlgorithmException
  {
    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    // The key check runs only for a non-null key.
    if (cek != null) {
      IaikProvider.checkContentEncryptionKey(cek, contentEncryptionAlgorithm_);
    }
    if (this instanceof EncryptedContentInfo) {
      cipher_ = sp.getByteArrayCipherEngine(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, params);
    } else {
      cipher_ = sp.getInputStreamCipherEngine(contentEncryptionAlgorithm_, Cipher.DECRYPT_MODE, cek, params);
    }
  }

  /**
   * Initializes the cipher for decryption with the current content-encryption
   * algorithm, using the algorithm parameters the security provider supplies for it.
   * @param cek the content-encryption key
   * @exception CMSException if the algorithm parameters are wrong
   * @exception InvalidKeyException invalid key
   * @exception NoSuchAlgorithmException algorithm not supported
   */
  public void setupCipher(Key cek) throws CMSException, InvalidKeyException, NoSuchAlgorithmException
  {
    SecurityProvider sp = securityProvider_;
    if (sp == null)
    {
        sp = SecurityProvider.getSecurityProvider();
    }

    // A failure to obtain parameters is ignored and the cipher is set up with null parameters.
    AlgorithmParameters params = null;
    try {
        params = sp.getAlgorithmParameters(contentEncryptionAlgorithm_);
    } catch (Exception ex) {}

    try
    {
        // Parameter problems surface as CMSException rather than
        // InvalidAlgorithmParameterException.
        setupCipher(cek, params);
    } catch (InvalidAlgorithmParameterException ex)
    {
        String msg = ex.getMessage();
        throw new CMSException("Wrong algorithm parameters! " + (msg != null ? msg : ""));
    }
  }

 /**
   * Sets the content-encryption algorithm and initializes the cipher for encryption.
   * @param algorithm the content-encryption algorithm
   * @param cek the content-encryption key
   * @param params algorithm parameters to be used for encryption
   * @exception InvalidAlgorithmParameterException if the cipher can't be setup with
   * these parameters
   * @exception InvalidKeyException invalid key
   * @exception NoSuchAlgorithmException algorithm not supported
   */
  public void setupCipher(AlgorithmID algorithm, Key cek, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
             NoSuchAlgorithmException
  {
    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    // A copy is stored, so the caller's AlgorithmID is not shared with this object.
    contentEncryptionAlgorithm_ = (AlgorithmID)algorithm.clone();
    if (this instanceof EncryptedContentInfo) {
      cipher_ = sp.getByteArrayCipherEngine(contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, params);
    } else {
      cipher_ = sp.getInputStreamCipherEngine(contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, params);
    }
  }

  /**
   * Sets the content-encryption algorithm and initializes the cipher for encryption.
   * @param algorithm the content-encryption algorithm
   * @param cek the content-encryption key
   * @param params algorithm parameters to be used for encryption
   * @exception InvalidAlgorithmParameterException if the cipher can't be setup with
   * these parameters
   * @exception InvalidKeyException invalid key
   * @exception NoSuchAlgorithmException algorithm not supported
   */
  public void setupCipher(AlgorithmID algorithm, Key cek, AlgorithmParameters params)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
             NoSuchAlgorithmException
  {
    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    contentEncryptionAlgorithm_ = (AlgorithmID)algorithm.clone();
    if (this instanceof EncryptedContentInfo) {
      cipher_ = sp.getByteArrayCipherEngine(contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, params);
    } else {
      cipher_ = sp.getInputStreamCipherEngine(contentEncryptionAlgorithm_, Cipher.ENCRYPT_MODE, cek, params);
    }
  }


  /**
   * Initializes this object for encryption. This method generates a random key
   * for the specified encryption algorithm with the specified key length,
   * initializes the cipher with it and returns it.
   * @param enc AlgorithmID : the encryption algorithm
   * @param keyLen int : the keylegth
   * @return SecretKey the random key
   * @exception NoSuchAlgorithmException if no key can be generated for<br>
   * the specified algorithm or the cipher can't be initialized
   */
  public SecretKey setupCipher(AlgorithmID enc, int keyLen) throws NoSuchAlgorithmException {
    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    // A keyLen of -1 leaves the key length to the provider's default for the algorithm.
    SecretKey cek = sp.generateKey(enc, keyLen);
    try {
      // set cipher
      setupCipher(enc, cek, (AlgorithmParameterSpec) null);
    }
    catch (InvalidKeyException ex) {
      // Setup errors are reported as NoSuchAlgorithmException so this method throws only one
      // checked type.
      throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
    }
    catch (InvalidAlgorithmParameterException e) {
      throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + e.toString());
    }
    return cek;
  }

  /**
   * Initializes this object for encryption with a random key of the
   * default key length (-1) and returns the key.
   * @param enc the encryption algorithm
   * @return the generated SecretKey
   * @exception NoSuchAlgorithmException if no key can be generated for<br>
   * the specified algorithm or the cipher can't be initialized
   */
  public SecretKey setupCipher(AlgorithmID enc) throws NoSuchAlgorithmException {
    return setupCipher(enc, -1);
  }

  /**
   * Sets the security provider.
   * @param sp SecurityProvider
   */
  public void setSecurityProvider(SecurityProvider sp) {
    securityProvider_ = sp;
  }


  /**
   * Sets the content of this object. The content is ciphered when it is
   * encoded or read.
   * @param content InputStream : an inputstream connected to the content
   */
  public void setInputStream(InputStream content) {
    inputStream = content;
  }

  /**
   * Takes effect only for encodings made after the call.
   */
  public void setBlockSize(int bs) {
    blockSize_ = bs;
  }

  /**
   * True, if content has been set, false otherwise
   * @return True, if content has been set, false otherwise
   */
  public boolean hasContent() {
    if (inputStream == null)
      return false;
    else
      return true;
  }

  /**
   * Returns the set security provider (might be null if non has been set)
   * @return security provider
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }


  /**
   * An input stream to read the ciphered content is returned
   * @return InputStream : an input stream that can be used to read the ciphered content,
   * or null if no content has been set
   */
  public InputStream getInputStream() {
    if (inputStream == null) {
      return null;
    }
    if (cipher_ == null) {
	  throw new CMSRuntimeException("Cipher yet not initialized!");
    }
    // Unlike toASN1Object, the field is not replaced; each call wraps the same underlying stream,
    // which is consumed by reading.
    return ((InputStreamCipherEngine)cipher_).cipher(inputStream, -1);
  }


  /**
   * Returns the content type of the encrypted content; may be null
   * @return content type
   */
  public ObjectID getContentType() { return contentType_; }
  /**
   * Returns the algorithm by which the content was encrypted; may be null
   * @return AlgorithmID : the encryption algorithm
   */
  public AlgorithmID getContentEncryptionAlgorithm() { return contentEncryptionAlgorithm_; }

  /**
   * Returns the block size used when encoding this object; a value<=0 means<br>
   * "no streaming" - one block is used that includes the complete encoded object.
   * @return int : the blocksize
   */
  public int getBlockSize() { return blockSize_; }

  /**
   * Decode the encrypted-content info from an input stream; the content is not
   * decrypted yet
   * @param is the source input stream
   * @exception CMSParsingException if the object source doesn't contain<br>
   * well-formatted CMS content
   * @exception IOException on any stream read error
   */
  protected void decode(InputStream is)
       throws CMSParsingException, IOException
  {
    // An existing DerInputStream is reused so its read position is kept.
    DerInputStream dis = (is instanceof DerInputStream)
          ? (DerInputStream) is
          : new DerInputStream(is);
    DerInputStream ecis = dis.readSequence();

    // parse the ContentType
      contentType_ = ecis.readObjectID();

    // parse the ContentEncryptionAlgorithm
    contentEncryptionAlgorithm_ = new AlgorithmID(ecis);
    // No further element means the encrypted content is absent and inputStream stays null.
    if (ecis.nextTag() == -1)
      return;

    // The encrypted content must carry context-specific tag [0]; any other tag is a parse error.
    int type = ecis.readContextSpecific(ASN.OCTET_STRING.getTag());
    if (type != 0)
      throw new IOException("Error parsing encrypted content!");

    // The content is not read here; it stays a stream to be deciphered later.
    inputStream = Utils.getInnermostStream(ecis);
  }


  public EncryptedContentInfoStream(InputStream is) throws CMSParsingException, IOException {
    // this() keeps the 2048-byte streaming default.
    this();
    decode(is);
  }


  /**
   * Creates an encrypted-content info for the given content type and content.
   * @param ct ObjectID
   * @param content InputStream
   */
  public EncryptedContentInfoStream(ObjectID ct, InputStream content) {
    this();
    inputStream = content;
    contentType_ = ct;
  }

  /**
   * Creates an encrypted-content info for the given content type and
   * content-encryption algorithm.
   * @param ct ObjectID
   * @param algID AlgorithmID
   */
  public EncryptedContentInfoStream(ObjectID ct, AlgorithmID algID)  {
    this();
    contentType_ = ct;
    contentEncryptionAlgorithm_ = algID;
  }

  protected EncryptedContentInfoStream() { }



}

package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Byte-array form of the encrypted-content info: the whole content is held in memory and is
 * replaced by its ciphered form as soon as a cipher is set up, instead of being ciphered lazily
 * from a stream.
 */
public class EncryptedContentInfo extends EncryptedContentInfoStream {

  //Instance variables:
  private byte[] content;


  /**
   * Print out: contentType, content-encryption algorithm and the length of the
   * bytearray content -- the encrypted content is not shown!
   * @return String : the this object as String
   */
  public String toString() {
    StringBuffer ret = new StringBuffer();

    ret.append("ContentType: " + contentType_.getName() + "\n");
    ret.append("ContentEncryptionAlgorithm: " + contentEncryptionAlgorithm_ + "\n");
    ret.append("Content: ");
    if (content != null) {
      ret.append(content.length + " bytes");
    }
    return ret.toString();
  }

/**
   * Initializes the cipher for decryption with the current content-encryption
   * algorithm and ciphers the content that might have been set.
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
    super.setupCipher(cek,params);
    if (content != null) {
      try {
        // The held bytes are overwritten with the decrypted result, so calling setupCipher twice
        // ciphers the content twice. Crypto failures are reported as
        // InvalidAlgorithmParameterException with only the message kept.
        content = ((ByteArrayCipherEngine)cipher_).cipher(content);
      } catch (CMSCryptoException ex) { throw new InvalidAlgorithmParameterException(ex.getMessage()); }
    }

  }

  /**
   * Initializes the cipher for decryption with the current content-encryption
   * algorithm and ciphers the content that might have been set.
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
    super.setupCipher(cek,params);
    if (content != null) {
      try {
        // Same in-place replacement as the spec variant; after decode followed by
        // setupCipher(cek), getContent returns the plaintext.
        content = ((ByteArrayCipherEngine)cipher_).cipher(content);
      } catch (CMSCryptoException ex) { throw new InvalidAlgorithmParameterException(ex.getMessage()); }
    }

  }

  /**
   * Sets the content-encryption algorithm, initializes the cipher for encryption
   * and ciphers the content that might have been set.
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
    super.setupCipher(algorithm,cek,params);
    // The encrypt variants check cipher_ before use, so a provider that returns no engine leaves
    // the content unchanged.
    if (cipher_ != null) {
      if (content != null) {
        try {
          // Encrypts the already set bytes in place; content is then the ciphertext written by
          // toASN1Object.
          content = ((ByteArrayCipherEngine)cipher_).cipher(content);
        } catch (CMSCryptoException ex) { throw new InvalidAlgorithmParameterException(ex.getMessage()); }
      }
    }

  }

  /**
   * Sets the content-encryption algorithm, initializes the cipher for encryption
   * and ciphers the content that might have been set.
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
    super.setupCipher(algorithm, cek,params);
    if (cipher_ != null) {
      if (content != null) {
        try {
          content = ((ByteArrayCipherEngine)cipher_).cipher(content);
        } catch (CMSCryptoException ex) { throw new InvalidAlgorithmParameterException(ex.getMessage()); }
      }
    }

  }


  /**
   * Not supported for this class!
   * @param content an inputstream containing the content
   */
  public void setInputStream(InputStream content) {
    // Content of this class comes only from decode and is held as bytes, so a stream source is
    // rejected.
    throw new RuntimeException("Method not supported!");
  }


  /**
   * True, if content has been set, false otherwise
   * @return True, if content has been set, false otherwise
   */
  public boolean hasContent() {
    if (content == null)
      return false;
    else
      return true;
  }

  /**
   * If content has been set, a ByteArrayInputStream containing the content
   * is returned. Else the method returns null.
   * @return InputStream : the content as input stream (if content has<br>
   * been set).
   */
  public InputStream getInputStream() {
	// The stream reads the current bytes, which are ciphertext or plaintext depending on whether
	// setupCipher has run yet.
	byte[] bytes = getContent();
    if (bytes != null) {
      return new ByteArrayInputStream(bytes);
    }
    return null;
  }

  public byte[] getContent() {
    // Returns the internal array itself, so changes by the caller alter this object's content.
    return content;
  }

  /**
   * Decode the encrypted-content info from an input stream.
   * @param is the input stream
   * @exception CMSParsingException if the object source doesn't contain<br>
   * well-formatted CMS content
   * @exception IOException on any stream read error
   */
  protected void decode(InputStream is)
       throws CMSParsingException, IOException
  {
    try {
      ASN1Object ist = DerCoder.decode(is);
      decode(ist);
    } catch(CodingException ex) {
      throw new CMSParsingException("Error parsing EncrypedContentInfo: " +
                                    ex.toString());
    }
  }

  /**
   * Decode the encrypted-content info from an ASN.1 object
   * @param ist ASN1Object the source object
   * @exception CMSParsingException if the object source doesn't contain<br>
   * well-formatted CMS content
   */
  public void decode(ASN1Object ist) throws CMSParsingException {
    if (ist == null) {
      throw new CMSParsingException("Cannot decode a null object!");
    }
    if (!ist.isA(ASN.SEQUENCE)) {
      throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid ASN.1 type " +
                                    ist.getAsnType() + ". Expected SEQUENCE!");
    }
    try {
      int componentCount = ist.countComponents();
      // The third component, the encrypted content, is optional; two means a detached or absent
      // content and content stays null.
      if (componentCount < 2 || componentCount > 3) {
        throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid number of components ("
                                      + componentCount + ")");
      }

      // first component : content type
      ASN1Object component = ist.getComponentAt(0);
      if (!component.isA(ASN.ObjectID)) {
        throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid contentType component " +
                                      component.getAsnType() + ". Expected ObjectID!");
      }
      contentType_ = (ObjectID)component;

      // second component: content encryption algorithm
      component = ist.getComponentAt(1);
      if (!component.isA(ASN.SEQUENCE)) {
        throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid contentEncryptionAlgorithm component " +
                                      component.getAsnType() + ". Expected ObjectID!");
      }
      // Only a SEQUENCE is accepted here, since AlgorithmID is built from the algorithm identifier
      // sequence.
      contentEncryptionAlgorithm_ = new AlgorithmID(component);

      if (componentCount == 3) {
        // third component: encrypted content
        component = ist.getComponentAt(2);
        if (!component.isA(ASN.CON_SPEC)) {
          throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid encryptedContent component " +
                                        component.getAsnType() + ". Expected ConSpec!");
        }
        CON_SPEC content1 = (CON_SPEC)component;
        // The encrypted content is tagged [0] IMPLICIT, so the tag must be reinterpreted as OCTET
        // STRING before the value can be cast.
        content1.forceImplicitlyTagged(ASN.OCTET_STRING);
        // getWholeValue joins the segments of a constructed OCTET STRING into one array.
        content = ((OCTET_STRING)content1.getValue()).getWholeValue();
      }
    } catch(CodingException ex) {
      throw new CMSParsingException("Error parsing EncrypedContentInfo: " +
                                    ex.toString());
    } catch (IOException ex) {
      throw new CMSParsingException("Error parsing encrypted content: " +
                                    ex.toString());
    }
  }


  /**
   * Converts this object into a SEQUENCE of the encrypted content type and the
   * content encryption algorithm and the encrypted content. The result is returned as
   * ASN1Object.
   * @return ASN1Object : the encrypted content info as ASN.1 object
   * @exception CMSException if essential information is missing.
   */
  public ASN1Object toASN1Object() throws CMSException {

    // if there is no mandatory field, throw an exception.
    if (contentEncryptionAlgorithm_ == null)
      throw new CMSException(
        "contentEncryptionAlgorithm field not set!");

    // Streaming mode (blockSize_ > 0) needs an indefinite-length SEQUENCE; monolithic mode uses
    // definite length.
    SEQUENCE seq = new SEQUENCE(blockSize_ > 0);

    // insert contentType in sequence
    seq.addComponent(contentType_);

    // insert contentEncryptionAlgorithm in sequenct
    seq.addComponent(contentEncryptionAlgorithm_.toASN1Object());

    // A zero-length content is left out entirely, so decoding such an encoding yields null
    // content, not an empty array.
    if (content != null && content.length > 0) {
      // wrap content
      OCTET_STRING os = null;
      if (blockSize_ > 0)  // sreaming mode
        os = new OCTET_STRING( new ByteArrayInputStream(content), blockSize_);
      else // monolithic mode
        os = new OCTET_STRING(content);

      // Tag [0] with implicit tagging, matching what decode expects.
      CON_SPEC encContent = new CON_SPEC(0, os, true);
      // The content element uses the same length form as the enclosing SEQUENCE.
      encContent.setIndefiniteLength(seq.indefiniteLength());

      seq.addComponent(encContent);
    }
    return seq;
  }


  public EncryptedContentInfo(InputStream is) throws CMSParsingException, IOException {
    // this() sets monolithic mode before decoding.
    this();
    decode(is);
  }

  /**
   * Creates an encrypted-content info for the given content type and
   * content-encryption algorithm.
   * @param ct ObjectID
   * @param algID AlgorithmID
   */
  public EncryptedContentInfo(ObjectID ct, AlgorithmID algID)  {
    this();
    contentType_ = ct;
    contentEncryptionAlgorithm_ = algID;
  }

  protected EncryptedContentInfo() {
    // Defaults to monolithic mode (-1), unlike the 2048-byte streaming default of the parent;
    // toASN1Object uses blockSize_ > 0 to pick indefinite-length, chunked encoding.
    blockSize_ = -1;
  }



}

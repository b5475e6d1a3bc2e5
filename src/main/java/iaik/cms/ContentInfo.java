package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.TracedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Class representing the CMS ContentInfo structure. The ContentInfo is defined
 * in PKCS#7 as: <br />
 * <pre>
 *
 *   ContentInfo ::= SEQUENCE {
 *     contentType    ContentType,
 *     content        [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL
 *   }
 *
 * </pre>
 * This class also provides methods for the creation of the CMS content
 * objects.
 */

public class ContentInfo {

  /**
   * Flag indicating whether the content has already been parsed.
   */
  private boolean isParsed_ = false;

  /** The encoded, ASN.1 DER input stream of the content info object. */
  private DerInputStream encodedInput_;

  /**
   * Buffer to hold the traced data of the ContentInfo decoding in tracing mode.
   */
  private byte[] tracedData_;

  /** The content data of this ContentInfo. */
  private Content content_;

  /** The content type of this ContentInfo. */
  private ObjectID contentType_;

  /**
   * Static variable indicating whether decoding runs in tracing mode.
   * <p/>
   * If <code>tracing</code> is set to <code>true</code>, the <code>decode</code>-method
   * of the ContentInfo object immediately starts parsing the contents and records the
   * encoding that was read.
   * <p/>
   * By default, <code>tracing</code> is set to <code>false</code>.
   */
  private static boolean tracing_ = false;

  /** The Registry for the CMS content classes. */
  private static final LocalFactory registry_ = new LocalFactory();

  static Class contentClass = null;

  private final static Hashtable implementationNames_ = new Hashtable(10);

  static {
    implementationNames_.put(ObjectID.cms_data, "iaik.cms.Data");
    implementationNames_.put(ObjectID.cms_digestedData, "iaik.cms.DigestedData");
    implementationNames_.put(ObjectID.cms_signedData, "iaik.cms.SignedData");
    implementationNames_.put(ObjectID.cms_envelopedData, "iaik.cms.EnvelopedData");
    implementationNames_.put(ObjectID.cms_encryptedData, "iaik.cms.EncryptedData");
    implementationNames_.put(ObjectID.cms_authData, "iaik.cms.AuthenticatedData");
    implementationNames_.put(ContentInfoStream.compressedData, "iaik.cms.CompressedData");
    implementationNames_.put(ObjectID.receipt, "iaik.smime.ess.Receipt");
  }


  static Class classForName(final String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Writes this ContentInfo object to the given output stream.
   *
   * @param outputStream the output stream where to write
   * @throws CMSException    if the cms object can not be encoded
   * @throws IOException     if an I/O error occurs on writing
   */
  public void writeTo(final OutputStream outputStream)
      throws CMSException, IOException {
    DerCoder.encodeTo(toASN1Object(), outputStream);
  }

  /**
   * Returns the string representation of this ContentInfo object.
   *
   * @param verbose  if <code>true</code>, print more detailed information (the
   *                 contents); If <code>false</code> just return the contents
   *                 class.
   * @return the string representation of this ContentInfo object
   */
  public String toString(final boolean verbose) {
    final StringBuffer buffer = new StringBuffer();

    buffer.append("ContentType: ").append(contentType_.getName()).append(" {\n");

    if (content_ == null) {
      buffer.append("No content!\n");
    } else {
      buffer.append(content_.toString(verbose)).append("\n}");
    }

    return buffer.toString();
  }

  /**
   * Returns the string representation of this ContentInfo object.
   *
   * @return the string representation of this ContentInfo object
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns the ASN.1 encoding as bytearray of this CMS data structure.
   *
   * @return the ASN.1 encoding of this CMS data structure
   * @exception CMSException if the cms object can not be encoded
   */
  public byte[] toByteArray() throws CMSException {
    try {
      final ByteArrayOutputStream os = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), os);
      return os.toByteArray();
    } catch (IOException e) {
      throw new CMSException(e.getMessage());
    }
  }

  /**
   * Returns the ASN.1 structure of this object.
   *
   * @return  the ASN.1 structure of this object.
   * @exception  CMSException  if the cms object can not be encoded
   */
  public ASN1Object toASN1Object() throws CMSException {
    if (contentType_ == null) {
      throw new CMSException(
          "Cannot create ASN.1 object. At least "
          + "the content type must be set!");
    }

    boolean indefiniteEncodingMode =
        (content_ != null) && (content_.getBlockSize() > 0);
    ConstructedType sequence = new SEQUENCE(indefiniteEncodingMode);
    sequence.addComponent(contentType_);

    if (!isParsed_) {
      try {
        parseContent();
      } catch (IOException e) {
        throw new CMSException(e.getMessage());
      }
    }

    if (content_ != null) {
      ASN1Object content = new CON_SPEC(0, content_.toASN1Object());
      content.setIndefiniteLength(indefiniteEncodingMode);
      sequence.addComponent(content);
    } else {
      throw new CMSException("CMS ContentInfo with empty content not allowed!");
    }

    return sequence;
  } // toASN1Object()


  /**
   * Registers a subclass (implementation) of the specified CMS
   * <code>Content</code> class for the given CMS Content type. Example:
   * <pre>
   *   ...
   *   ContentInfo.register(ObjectID.cms_signedData,
   *                        MySignedData.class);
   *   ...
   * </pre>
   *
   * @param contentType the CMS content type, e.g.
   *                    <code>ObjectID.cms_signedData</code>
   * @param implementation an implementation (sub)class for the CMS content.
   */
  public static void register(final ObjectID contentType,
      final Class implementation) {
    registry_.register(
        (contentClass != null) ? contentClass : (contentClass = classForName("iaik.cms.Content")),
        contentType, implementation);
  }

  /**
   * Gets this ContentInfo object as ASN.1 DER-encoded byte array
   *
   * @return this ContentInfo object as ASN.1 DER-encoded byte array
   *
   * @throws CMSException
   */
  public byte[] getEncoded() throws CMSException {
    return toByteArray();
  }

  /**
   * Gets the type of this ContentInfo object (e.g. <code>ObjectID.cms_signedData</code>)
   *
   * @return the type of this ContentInfo object.
   */
  public ObjectID getContentType() {
    return contentType_;
  }

  /**
   * Gets the content of this ContentInfo object.
   *
   * @return the content of this ContentInfo object.
   * @exception  CMSRuntimeException
   */
  public Content getContent() throws CMSRuntimeException {
    if (content_ == null) {
      try {
        //create and parse content which is a DER-encoded ASN1 structure
        parseContent();
      } catch (Exception e) {
        throw new CMSRuntimeException(
            "Error parsing content: " + e.toString());
      }
    }

    return content_;
  }

  /**
   * Decodes the content if the content data is not already parsed.
   *
   * @throws CMSParsingException   if parsing fails.
   * @throws IOException           if an I/O error occurs.
   */
  private void parseContent()
      throws CMSParsingException, IOException {

    if (encodedInput_ != null) {

      final Content content;
      try {
        // create a content (by using the factory)
        content = create(contentType_);
      } catch (CMSException e) {
        throw new CMSParsingException(e.getMessage());
      }

      if (tracing_) {
        TracedInputStream tis = new TracedInputStream(encodedInput_);
        content.decode(tis);
        tracedData_ = tis.getTracedData();
      } else {
        content.decode(encodedInput_);
      }
      content_ = content;
      isParsed_ = true;
    }
  }

  /**
   * Decodes this CMS ContentInfo object from the given DER-encoded input stream.
   * ContentInfo ::= SEQUENCE {
   *   contentType    ContentType,
   *   content        [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL
   * }
   *
   * @param inputStream  the DER-encoded input stream to be decoded.
   * @throws CMSParsingException  if decoding fails.
   * @throws IOException     if an I/O error occurs
   */
  protected void decode(final DerInputStream inputStream)
      throws CMSParsingException, IOException {
    DerInputStream sequence = inputStream.readSequence();
    // get the content type
    contentType_ = sequence.readObjectID();

    // get the encoded content
    encodedInput_ = sequence.readContextSpecific();
    if (tracing_) {
      parseContent();
    }
  }

  /**
   * Creates an instance of the registered CMS Content class.
   *
   * @param contentType the CMS content type.
   * @return the content object.
   * @throws CMSException if no implementation is available for the given content type.
   */
  public static Content create(final ObjectID contentType)
      throws CMSException {

    Content content = null;

    try {
      content = (Content)registry_.create(
          (contentClass != null) ? contentClass : (contentClass = classForName("iaik.cms.Content")),
          contentType, false);
    } catch (Exception e1) {
      String name = (String)implementationNames_.get(contentType);
      if (name == null) {
        throw new CMSException("No implementation for "
            + contentType.getName());
      }
      try {
        Class impl = iaik.cms.com.fourthpass.ClassLocator.loadClass(name);
        if (impl == null) {
          throw new CMSException("No implementation for "
              + contentType.getName());
        }
        ContentInfo.register(contentType,
                             impl);
        content = (Content)registry_.create(
            (contentClass != null) ? contentClass : (contentClass = classForName("iaik.cms.Content")),
            contentType, false);
      } catch (ClassNotFoundException e3) {
        throw new CMSException(e3.toString());
      } catch (InstantiationException e3) {
        throw new CMSException(e3.toString());
      }
    }

    return content;
  }

  /**
   * Creates a new CMS ContentInfo object from the given <code>Content</code> object.
   *
   * @param content  The initial content of this ContentInfo object.
   */
  public ContentInfo(final Content content) {
    this();
    contentType_ = content.getContentType();
    content_ = content;
  }

  /**
   * Parses a ContentInfo from its ASN.1 structure.
   *
   * @param asn1 the ASN.1 structure representing the ContentInfo.
   * @throws CMSParsingException  if parsing fails.
   */
  public ContentInfo(final ASN1Object asn1)
      throws CMSParsingException {
    this();
    ByteArrayInputStream bis = new ByteArrayInputStream(DerCoder.encode(asn1));
    try {
      decode(new DerInputStream(bis));
    } catch (IOException e) {
      throw new CMSParsingException("Error parsing ContentInfo: "+
          e.getMessage());
    }
  }

  /**
   * Creates an empty CMS ContentInfo object.
   */

  private ContentInfo() {
  }
}

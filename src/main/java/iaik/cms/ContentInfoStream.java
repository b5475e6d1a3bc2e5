package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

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

public class ContentInfoStream {

  /**
   * Flag indicating whether the content has already been parsed.
   */
  private boolean isParsed_ = false;

  /** The encoded, ASN.1 DER input stream of the content info object. */
  private DerInputStream encodedInput_;

  /** The content data of this ContentInfo. */
  private ContentStream content_;

  static final ObjectID compressedData = new ObjectID("1.2.840.113549.1.9.16.1.9",
                                                      "CMS compressedData");

  /** The content type of CompressedData. */
  static final ObjectID compressedDataContentType = compressedData;

  /** The Registry for the CMS content classes. */
  private static final LocalFactory registry_ = new LocalFactory();

  static Class contentClass = null;



  private final static Hashtable implementationNames_ = new Hashtable(10);

  static {
    implementationNames_.put(ObjectID.cms_data, "iaik.cms.DataStream");
    implementationNames_.put(ObjectID.cms_digestedData, "iaik.cms.DigestedDataStream");
    implementationNames_.put(ObjectID.cms_signedData, "iaik.cms.SignedDataStream");
    implementationNames_.put(ObjectID.cms_envelopedData, "iaik.cms.EnvelopedDataStream");
    implementationNames_.put(ObjectID.cms_encryptedData, "iaik.cms.EncryptedDataStream");
    implementationNames_.put(ObjectID.cms_authData, "iaik.cms.AuthenticatedDataStream");
    implementationNames_.put(compressedData, "iaik.cms.CompressedDataStream");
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

    buffer.append("ContentType: ").append(
        contentType_.getName()).append(" {\n");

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
   * The ObjectID that identifies the type of the content held by this
   * <code>ContentInfo</code>
   */
  private ObjectID contentType_;

  /**
   * Returns the ASN.1 encoding of this object.
   *
   * @return  the ASN.1 encoding of this ContentInfo.
   * @exception CMSException if ASN.1 encoding fails
   */
  public ASN1Object toASN1Object() throws CMSException {
    if (contentType_ == null) {
      throw new CMSException("Cannot create ASN.1 object. At least "
                             + "the content type must be set!");

    }

    ConstructedType sequence = new SEQUENCE(true);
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
      content.setIndefiniteLength(true);
      sequence.addComponent(content);
    } else {
      throw new CMSException("CMS ContentInfo with empty content not allowed!");
    }

    return sequence;

  }

   /**
   * Registers a subclass (implementation) of the specified CMS
   * <code>ContentStream</code> class for the given CMS Content type. Example:
   * <pre>
   *   ...
   *   ContentInfoStream.register(ObjectID.cms_signedData,
   *                              MySignedDataStream.class);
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
        (contentClass != null) ? contentClass : (contentClass = classForName("iaik.cms.ContentStream")),
        contentType, implementation);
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
      try {
        // create a content (by using the factory)
        content_ = create(contentType_);
      } catch (CMSException e) {
        throw new CMSParsingException(e.getMessage());
      }
      content_.decode(encodedInput_ );
      isParsed_ = true;
    }
  }

  /**
   * Creates an instance of the registered CMS ContentStream class.
   *
   * @param contentType the CMS content type.
   * @return the content object.
   * @throws CMSException if no implementation is available for the given content type.
   */
  public static ContentStream create(final ObjectID contentType)
      throws CMSException {
    ContentStream content = null;

    try {
      content = (ContentStream)registry_.create(
          (contentClass != null) ? contentClass : (contentClass = classForName("iaik.cms.ContentStream")),
          contentType,
          false);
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
        ContentInfoStream.register(contentType,
                             impl);
        content = (ContentStream)registry_.create(
            (contentClass != null) ? contentClass : (contentClass = classForName("iaik.cms.ContentStream")),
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
   * Creates a new CMS ContentInfo object from the given <code>ContentStream</code> object.
   *
   * @param content  The initial content of this ContentInfo object.
   */
  public ContentInfoStream(final ContentStream content) {
    this();
    contentType_ = content.getContentType();
    content_ = content;
  }

  /**
   * Creates an empty CMS ContentInfo object.
   */
  private ContentInfoStream() {
  }
}

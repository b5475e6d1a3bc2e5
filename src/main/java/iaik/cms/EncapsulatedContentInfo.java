package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** This class represents a CMS EncapsulatedContentInfo object. */
public class EncapsulatedContentInfo extends EncapsulatedContentInfoStream {

  //the bytes of the encapsulated content
  private byte[] contentBytes;

  /** Default constructor. This may be used to create a detached objects. */
  protected EncapsulatedContentInfo() {
    super();
    blockSize_ = -1;
  }

  /**
   * Creates a new CMS EncapsulatedContentInfo object.
   *
   * @param contentType the CMS content type.
   */
  public EncapsulatedContentInfo(final ObjectID contentType) {
    this();
    contentType_ = contentType;
    contentBytes = null;
  }

  /**
   * Parses a EncapsulatedContentInfo object from the given DER-encoded input stream.
   *
   * @param contentInfo the encoded EncapsulatedContentInfo.
   * @throws CMSParsingException  if parsing fails.
   * @throws IOException          if an I/O error occurs
   */
  public EncapsulatedContentInfo(final InputStream contentInfo)
      throws CMSParsingException, IOException {
    this();
    if (contentInfo instanceof DerInputStream) {
      decode((DerInputStream)contentInfo);
    } else {
      decode(new DerInputStream(contentInfo));
    }
  }

  /**
   * Creates a new CMS EncapsulatedContentInfo object from the given content bytes.
   *
   * @param content the content data.
   * @param contentType the CMS content type.
   */
  public EncapsulatedContentInfo(final byte[] content, final ObjectID contentType) {
    this();
    contentBytes = content;
    contentType_ = contentType;
  }

  /**
   * Returns a textual representation of this EncapsulatedContentInfo
   * object.
   *
   * @param verbose  if <code>true</code>, print more detailed information;
   *                 if <code>false</code> just return the contents class.
   * @return this as string.
   */
  public String toString(final boolean verbose) {
    StringBuffer buffer = new StringBuffer();

    buffer.append("ContentType: ").append(contentType_.getName()).append(" \n");

    if (contentBytes != null) {
      buffer.append(contentBytes.length).append(" bytes");
      if (verbose) {
        buffer.append(": ").append(iaik.utils.Util.toString(contentBytes, 0, 15));
        if (contentBytes.length > 15) {
          buffer.append("...");
        }
      }
    } else {
      buffer.append("No content!");
    }

    return buffer.toString();
  }

  /**
   * Returns a textual representation of this EncapsulatedContentInfo
   * object.
   *
   * @return the EncapsulatedContentInfo object as string.
   */
  public String toString() {
    return toString(false);
  }


  /**
   * Returns the ASN.1 encoding of this EncapsulatedContentInfo object.
   *
   * @return the ASN.1 encoding of this EncapsulatedContentInfo object.
   * @exception  CMSException  if ASN.1 encoding fails.
   */
  public ASN1Object toASN1Object() throws CMSException {
    if (contentType_ == null) {
      throw new CMSException(
          "Cannot create ASN.1 object of CMS EncapsulatedContentInfo. "
          + "At least the content type must be set!");
    }

    boolean indefiniteLength = (blockSize_ > 0);
    ConstructedType sequence = new SEQUENCE(indefiniteLength);
    sequence.addComponent(contentType_);

    if (contentBytes != null) {
      OCTET_STRING eContent;
      if (blockSize_ > 0) {
        eContent = new OCTET_STRING(contentBytes,
                                         blockSize_);
      } else {
        eContent = new OCTET_STRING(contentBytes);
      }
      ASN1Object content = new CON_SPEC(0,
          eContent);
      content.setIndefiniteLength(indefiniteLength);
      sequence.addComponent(content);
    }

    return sequence;
  }

  /**
   * Checks whether this EncapsulatedContentInfo object holds any content.
   * @return false if no content is contained.
   */
  public boolean hasContent() {
    return (contentBytes == null) ? false : true;
  }

  /**
   * Gets the type of the encapsulated content.
   * @return the type of the encapsulated content.
   */
  public ObjectID getContentType() {
    return contentType_;
  }

  /**
   * Gets the encapsulated content as InputStream.
   * @return the encapsulated content as InputStream.
   */
  public InputStream getContentInputStream() {
    return (contentBytes == null) ? null : new ByteArrayInputStream(contentBytes);
  }

  /**
   * Gets the enapuslated content as a byte array.
   * @return the encapsulated content.
   */
  public byte[] getContent() {
    return contentBytes;
  }

  /**
   * Parses a EncapsulatedContentInfo object from the given DER-encoded input stream.
   *
   * @param inputStream the DER-encoded stream to be decoded.
   * @throws CMSParsingException  if parsing fails.
   * @throws java.io.IOException           if an I/O error occurs.
   */
  protected void decode(final DerInputStream inputStream)
      throws CMSParsingException, IOException {
    super.decode(inputStream);

    if (contentData_ != null) {
      ByteArrayOutputStream tmp = new ByteArrayOutputStream(4096);
      Utils.copyStream(contentData_, tmp, null);
      contentBytes = tmp.toByteArray();
    }
  }

} // class EncapsulatedContentInfo

package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;

/** This class represents a CMS EncapsulatedContentInfo object. */
public class EncapsulatedContentInfoStream {

  /** The block size, that is used for encoding the encapsulated content object. */
  protected int blockSize_ = 2048;

  /** The input stream supplying the encapsulated content data.
      It is set when decoding (i.e. <code>decode</code> method) and is
      <code>null</code> if the EncapsulatedContentInfo does not include
      a content OCTET STRING. */
  protected InputStream contentData_;

  /** The ObjectID identifying the encapsulated content type. */
  protected ObjectID contentType_;

  /** Default constructor. This may be used to create a detached objects. */
  protected EncapsulatedContentInfoStream() {
  }

  /**
   * Creates a new CMS EncapsulatedContentInfo object.
   *
   * @param contentType the CMS content type.
   */
  public EncapsulatedContentInfoStream(final ObjectID contentType) {
    this();
    contentType_ = contentType;
    contentData_ = null;
  }

  /**
   * Parses a EncapsulatedContentInfo object from the given DER-encoded input stream.
   *
   * @param contentInfo the encoded EncapsulatedContentInfo.
   * @throws CMSParsingException  if parsing fails.
   * @throws IOException          if an I/O error occurs
   */
  public EncapsulatedContentInfoStream(final InputStream contentInfo)
      throws CMSParsingException, IOException {
    this();
    if (contentInfo instanceof DerInputStream) {
      decode((DerInputStream)contentInfo);
    } else {
      decode(new DerInputStream(contentInfo));
    }
  }

  /**
   * Creates a new CMS EncapsulatedContentInfo object whose content is read
   * from the given input stream.
   *
   * @param content the stream supplying the content data.
   * @param contentType the CMS content type.
   */
  public EncapsulatedContentInfoStream(final InputStream content, final ObjectID contentType) {
    this();
    contentType_ = contentType;
    contentData_ = content;
  }

  /**
   * Returns a textual representation of this EncapsulatedContentInfo
   * object.
   *
   * @param verbose  if <code>true</code>, print more detailed information;
   *                 if <code>false</code> just return the contents class.
   * @return the EncapsulatedContentInfo object as string.
   */
  public String toString(final boolean verbose) {
    StringBuffer buffer = new StringBuffer();

    buffer.append("ContentType: ").append(contentType_.getName()).append(" \n");

    if (contentData_ != null) {
      buffer.append("Content data supplied from input stream.");

    } else {
      buffer.append("no content!");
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
      throw new CMSException("Cannot create ASN.1 object of CMS EncapsulatedContentInfo. "
          + "At least the content type must be set!");
    }

    ConstructedType sequence = new SEQUENCE(true);
    sequence.addComponent(contentType_);

    if (contentData_ != null) {
      OCTET_STRING eContent;
      if (blockSize_ > 0) {
        eContent = new OCTET_STRING(contentData_, blockSize_);
      } else {
        eContent = new OCTET_STRING(contentData_);
      }
      ASN1Object content = new CON_SPEC(0, eContent);
      content.setIndefiniteLength(true);
      sequence.addComponent(content);
    }

    return sequence;
  }

  /**
   * Sets the blocksize for encoding the encapsulated content object if it is to
   * be encoded as OCTET STRING.
   *
   * @param blockSize the block size. If not positive, the content is encoded
   *                  as a single OCTET STRING.
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  /**
   * Checks whether this EncapsulatedContentInfo object holds any content.
   * @return false if no content is contained.
   */
  public boolean hasContent() {
    return (contentData_ == null) ? false : true;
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
    return contentData_;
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
    DerInputStream sequence = inputStream.readSequence();
    contentType_ = sequence.readObjectID();

    //check whether content is present (-1: no further component)
    if (sequence.nextTag() == -1) {
      //EncapsulatedContentInfo does NOT include a content OCTET STRING
      contentData_ = null;
      return;
    } else {
      //EncapsulatedContentInfo does have a context specific content OCTET STRING
      DerInputStream content = sequence.readContextSpecific();
      if (content.nextTag() == ASN.OCTET_STRING.getTag()) {
        contentData_ = Utils.getInnermostStream(content);
      } else {
        throw new CMSParsingException("Next tag no OCTET STRING!");
      }
    }
  }
} // class EncapsulatedContentInfoStream

package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * Generic interface for all CMS content types. This interface describes
 * the representation of the data to be transmitted.
 */
public interface ContentStream {

  /**
   * Returns a textual representation of this Content object.
   *
   * @param verbose  if <code>true</code>, print more detailed information (the
   *                 specific contents);
   *                 if <code>false</code> just return the contents class.
   */
  String toString(boolean verbose);

  /**
   * Returns the ASN.1 encoding of this object.
   *
   * @return  the ASN.1 encoding of this content object.
   * @exception CMSException if ASN.1 encoding fails
   */
  ASN1Object toASN1Object() throws CMSException;


  /**
   * Returns the CMS content type <code>ObjectID</code> of the object.
   *
   * @return  the object ID of the CMS content type.
   */
  ObjectID getContentType();


  /**
   * Returns the default block size for indefinite length encoding.
   *
   * @return the default blocksize for indefinite length content
   *         encoding. A value smaller or equal to zero means the
   *         encoding with fixed length instead of indefinite length.
   */
  int getBlockSize();

  /**
   * Decodes this content object from the given DER-encoded input stream.
   *
   * @param inputStream the DER-encoded stream to be decoded.
   * @throws CMSParsingException if decoding fails.
   * @throws  IOException   if an I/O error occurs.
   */
  void decode(final InputStream inputStream) throws CMSParsingException, IOException;
}

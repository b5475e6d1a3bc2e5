package iaik.smime;

import javax.mail.Part;

/**
 * A content object of an S/MIME message (signed, enveloped, compressed data ...), as returned by
 * the data content handlers of this package.
 */
public interface CryptoContent {

  /**
   * Returns the MIME content type of this content, e.g.
   * "application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m".
   */
  String getContentType();

  /**
   * Sets the headers this content needs on the part holding it (Content-Disposition, file name,
   * Content-Transfer-Encoding).
   *
   * @param part the MimeMessage or body part the content is set on
   */
  void setHeaders(Part part);
}
